// Stand-in for the Google Mobile Ads SDK (AdMob): an empty banner view whose loads never fill.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
