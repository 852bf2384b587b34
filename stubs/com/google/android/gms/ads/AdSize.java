// Stand-in for the Google Mobile Ads SDK (AdMob): no ads are served.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Width in dp; height is the standard banner (50 dp) or leaderboard (90 dp) height. */
    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, width >= 728 ? 90 : 50);
    }
}
