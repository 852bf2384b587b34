// Stand-in for the Google Mobile Ads SDK (AdMob): no ads are served.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {}
}
