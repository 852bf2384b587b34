// Stand-in for the Kakao AdFit SDK: an empty banner view whose loads never fill.
package com.kakao.adfit.ads.ba;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.kakao.adfit.ads.AdListener;

public class BannerAdView extends FrameLayout {
    /** Error code reported for a request that got no ad. */
    private static final int NO_AD = 302;
    private String clientId;
    private AdListener adListener;
    private boolean destroyed;

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setClientId(String clientId) { this.clientId = clientId; }

    public void setAdListener(AdListener listener) { this.adListener = listener; }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener l = adListener;
            if (l != null && !destroyed) l.onAdFailed(NO_AD);
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
