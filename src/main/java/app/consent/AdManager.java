/*
 * Places one banner ad from either the AdMob or the AdFit SDK into a given LinearLayout, and loads
 * and shows AdMob interstitials. The constructor picks the network from the requested type,
 * records it in state and loads that banner into the container. For the variant types, a banner
 * load failure calls refreshBanner, which hides the current banner and moves to whatever
 * resolveAdState derives from state. Interstitials are loaded through setCallback or
 * showInterstitial into the interstitial field; the loading flag blocks parallel requests, and the
 * full-screen callback clears the ad and starts a new load after each dismissal or show failure.
 */
package app.consent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.velvitia.face.follow.util.AppSettings;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

import app.editor.WarpListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdManager
{
    public static final int INTERVAL_NONE = 0;
    public static final int STATE_NONE = 0;
    public static final int STATE_ADMOB = 1;
    public static final int STATE_ADFIT = 2;
    public static final int STATE_SWAP = 3;
    public static final int TYPE_ADMOB = 1;
    public static final int TYPE_ADFIT = 2;
    public static final int TYPE_ADMOB_VARIANT = 11;
    public static final int TYPE_ADFIT_VARIANT = 12;
    public static final int TYPE_RANDOM = 20;

    @NotNull
    public static final Companion COMPANION = new Companion();
    @NotNull
    public static final String TAG = AppSettings.INSTANCE.buildTag(AdManager.class);

    @Nullable
    public WarpListener callback;
    @Nullable
    public AdView admobView;
    @Nullable
    public InterstitialAd interstitial;
    /**
     * Set when an interstitial starts showing, not when it closes; stays 0 until the first show,
     * and isIntervalElapsed measures from it.
     */
    public long lastClosedTime;
    /**
     * True from the start of an interstitial request until either load callback runs;
     * loadInterstitialAd skips new requests while it is set.
     */
    public boolean loading;
    /**
     * Stamped by showInterstitial right after show is called; isInterstitialCooldownOver measures
     * its 120 second gap from here.
     */
    public long lastInterstitialTime;
    @NotNull
    public final String logTag;
    @NotNull
    public LinearLayout container;
    @NotNull
    public Context context;
    @NotNull
    public Activity activity;
    /**
     * Replaced in the constructor; only the values 11 and 12 make failed banner loads trigger
     * refreshBanner.
     */
    public int adType = TYPE_ADFIT;
    public boolean personalizedAds = true;
    /**
     * Which network's banner is current (STATE_ADMOB or STATE_ADFIT); pauseBanner and resumeBanner
     * act only on the view matching it, and it stays STATE_NONE if the constructor gets an unknown
     * type.
     */
    public int state;
    @Nullable
    public BannerAdView adfitView;

    /**
     * 広告種別に応じてバナーを読み込む
     */
    public AdManager(@NotNull Context context, @NotNull Activity activity, @NotNull LinearLayout container,
                      int type, boolean l, boolean force) {
        logTag = AppSettings.INSTANCE.buildTag(AdManager.class);
        this.context = context;
        this.container = container;
        this.activity = activity;
        // Shuffling a two-element list and taking index 0 picks each variant type with equal
        // chance; all other type values pass through unchanged.
        if(type == TYPE_RANDOM){
            List<Integer> list123 = new ArrayList<>();
            list123.add(TYPE_ADFIT_VARIANT);
            list123.add(TYPE_ADMOB_VARIANT);
            Collections.shuffle(list123);
            type = list123.get(0);
        }
        adType = type;
        this.personalizedAds = l;
        // Force overrides even the random pick and sets the non-variant AdMob type, so banner
        // failures will not trigger refreshBanner.
        if(force){
            adType = TYPE_ADMOB;
        }
        // A type outside the four handled cases loads no banner and leaves state at STATE_NONE.
        switch (adType) {
            case TYPE_ADMOB:
            case TYPE_ADMOB_VARIANT:
                state = STATE_ADMOB;
                if (this.container != null) {
                    String yuid = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
                    loadAdmobBanner(yuid, container);
                }
                break;
            case TYPE_ADFIT:
            case TYPE_ADFIT_VARIANT:
                state = STATE_ADFIT;
                if (this.container != null) {
                    String yuid = "YOUR_ADFIT_CLIENT_ID";
                    loadAdfitBanner(yuid, container);
                }
                break;
        }
        new StringBuilder().append("mAdType : ").append(adType);
    }

    /**
     * Static accessors that let the nested listener classes read and write this instance's fields
     * through the reference they hold.
     */
    public static final WarpListener getCallback(AdManager this_$this ){
        return this_$this.callback;
    }

    public static final int getState(AdManager this_$this ){
        return this_$this.state;
    }

    public static final String getDefaultTag1(){
        return TAG;
    }
    public static final boolean isVariantAdTypeOf(AdManager this_$this ){
        return this_$this.isVariantAdType();
    }
    public static final void triggerLoadInterstitial(AdManager this$0 ){
        this$0.loadInterstitialAd();
    }
    public static final void triggerRefreshBanner(AdManager this$0 ){
        this$0.refreshBanner();
    }
    public static final void setInterstitial(AdManager this$0 ,  InterstitialAd iad){
        this$0.interstitial = iad;
    }
    public static final void setLoading(AdManager this$0 ,  boolean loading){
        this$0.loading = loading;
    }

    public static final void setLastClosedTime(AdManager this$0 ,  long time){
        this$0.lastClosedTime = time;
    }

    /**
     * Bit 1 of mask discards the given interval and uses INTERVAL_NONE; for example mask 1 with 5
     * minutes checks only whether an interstitial has been shown. The last argument is ignored.
     */
    public static boolean isIntervalElapsed(AdManager this$0, int intervalMinutes, int mask, Object dummy) {
        if ((mask & 1) != 0) {
            intervalMinutes = 0;
        }
        return this$0.isIntervalElapsed(intervalMinutes);
    }


    /**
     * 120秒経過したかの判定
     */
    public final boolean isInterstitialCooldownOver()
    {
        boolean result = false;
        InterstitialAd ad = interstitial;
        if (ad == null) {
            return false;
        } else {
            // Whole seconds are compared after integer division, so 120999 ms gives 120 s and
            // still returns false; with lastInterstitialTime still 0, a loaded ad counts as past
            // the cooldown.
            long ms = System.currentTimeMillis() - lastInterstitialTime;
            long seconds = ms / (long)1000;
            if (seconds > (long)120) {
                result = true;
            }
            return result;
        }
    }

    /**
     * Each call builds a new BannerAdView, stores it in adfitView and appends it to the layout, so
     * callers check adfitView first to avoid stacking views. Nothing happens when context is null.
     */
    public final void loadAdfitBanner(String clientId, LinearLayout layout)
    {
        Context ctx = this.context;
        if (ctx == null) {
            return;
        }

            BannerAdView view = new BannerAdView(ctx, (AttributeSet)null, 0);
            adfitView = view;
            view.setClientId(clientId);
            view.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdFailed(int code) {
                    // Only a variant type whose current banner is AdFit reacts to a failure; AdFit
                    // then hands over to refreshBanner.
                    if (getState(AdManager.this) == STATE_ADFIT && isVariantAdTypeOf(AdManager.this)) {
                        triggerRefreshBanner(AdManager.this);
                    }
                    AdManager.this.getLogTag();

                    new StringBuilder().append("ADAM failed : ").append(code);
                }
            });
            layout.addView(view);
            view.loadAd();

    }

    /**
     * Builds a new AdView, adds it to the container and loads it with the same request shape as
     * buildAdRequest; the ad size must be set before loadAd.
     */
    public final void loadAdmobBanner(String yuid, LinearLayout container) {
            admobView = new AdView(context);
            AdView adView = admobView;
            // The container may still report width 0 before it is laid out; computeAdSize then
            // falls back to the window width.
            adView.setAdSize(computeAdSize(container));
            adView.setAdUnitId(yuid);

            adView.setAdListener(new Admob(AdManager.this));

            container.addView(adView);

            AdRequest adRequest;
            if (personalizedAds) {
                adRequest = new AdRequest.Builder().build();
            } else {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
            adView.loadAd(adRequest);

    }

    /**
     * Banner listener that reacts only to load failures: for variant types, error codes 0 and 3
     * call refreshBanner and every other code leaves the failed banner in place.
     */
    private static class Admob extends com.google.android.gms.ads.AdListener {
        final AdManager this_$this;

        Admob( AdManager this_$this) {
            this.this_$this = this_$this;
        }

        @Override
        public void onAdFailedToLoad(@NotNull LoadAdError adError) {
            super.onAdFailedToLoad(adError);
            if (isVariantAdTypeOf(this_$this)) {
                int code = adError.getCode();
                if (code == 0 || code == 3) {
                    this_$this.refreshBanner();
                }
            }

        }
    }


    /**
     * コールバック処理設定
     * @param  cbProcess          処理
     */
    public final void setCallback(@NotNull WarpListener cbProcess)
    {
        // The interstitial request starts before the listener is stored; the listener is used only
        // when a shown interstitial is dismissed.
        this.loadInterstitialAd();
        this.callback = cbProcess;
    }

    /**
     * 広告バナー解放処理
     */
    public final void releaseAds(boolean l) {
        // Destroys and drops both banner views and empties the container, but leaves state
        // unchanged; because the view fields are null afterwards, a later refreshBanner builds a
        // new view instead of resuming one.
        BannerAdView adfit = this.adfitView;
         if(adfit!=null)adfit.destroy();
        this.adfitView = null;
        BaseAdView admob = this.admobView;
        if (admob!=null)admob.destroy();

        this.admobView = null;
        ViewGroup root = this.container;
        if (root!=null) root.removeAllViews();
        System.gc();


    }

    /**
     * With personalizedAds off, the "npa" = "1" extras for AdMobAdapter request non-personalized
     * ads; loadInterstitialAd uses this for every interstitial request.
     */
    public final AdRequest buildAdRequest() {
        AdRequest adRequest;
        if (this.personalizedAds) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        return adRequest;

    }

    /**
     * Converts the container width from pixels to dp by dividing by the screen density, e.g. 1080
     * px at density 2.625 gives 411 dp, and asks for an anchored adaptive banner of that width.
     */
    public final AdSize computeAdSize(LinearLayout layout) {

        // Below API level 30 the width comes from the default Display's metrics; from R on it
        // comes from the current WindowMetrics bounds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Display display;

             display = this.activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = (new DisplayMetrics());
            display.getMetrics(outMetrics);
            float density = outMetrics.density;
            float uwidth = layout.getWidth();
            if (uwidth == 0.0F) {
                uwidth = (float)outMetrics.widthPixels;
            }
            int adWidth = (int)(uwidth / density);
            AdSize adSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this.context, adWidth);
            return adSize;
        } else {

            WindowMetrics windowMetrics = this.activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();

            float density = this.activity.getResources().getDisplayMetrics().density;
            float width = layout.getWidth();
            if (width == 0.0F) {
                width = (float)bounds.width();
            }

            int adWidth = (int)(width / density);
            AdSize adSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this.context, adWidth);
            return adSize;
        }
    }

    /**
     * Maps the requested value: TYPE_ADMOB (1) gives STATE_SWAP (3), TYPE_ADFIT (2) gives
     * STATE_ADMOB (1), and anything else is returned as is. Current only decides between two equal
     * outcomes, so the result is always the mapped target. refreshBanner passes state for both
     * arguments, relying on the state and type constants sharing numbers.
     */
    public final int resolveAdState(int current, int requested) {
        int target;
        switch(requested) {
            case TYPE_ADMOB:
                target = STATE_SWAP;
                break;
            case TYPE_ADFIT:
                target = STATE_ADMOB;
                break;
            default:
                target = requested;
        }

        int result;
        if (current == target) {
            result = current;
        } else {
            result = target;
        }

        return result;
    }

    @NotNull
    public final String getLogTag() {
        return this.logTag;
    }

    public final boolean isVariantAdType() {
        boolean variant = true;
        boolean result;
        // True only for the two variant types, 11 and 12.
        if (this.adType != AdManager.TYPE_ADMOB_VARIANT && this.adType != AdManager.TYPE_ADFIT_VARIANT) {
            result = false;
        } else {
            result = variant;
        }

        return result;
    }

    /**
     * Returns false while no interstitial is loaded. With INTERVAL_NONE it returns true once any
     * interstitial has started showing. Otherwise it needs more whole seconds since lastClosedTime
     * than the interval: 3 minutes is 180 s, so 181 s are needed. A lastClosedTime of 0 always
     * passes.
     */
    public final boolean isIntervalElapsed(int intervalMinutes) {
        boolean elapsed = false;
        InterstitialAd ad = this.interstitial;
        if (ad == null) {
            return false;
        } else {
            boolean result;
            if (intervalMinutes == INTERVAL_NONE) {
                result = elapsed;
                if (this.lastClosedTime > (long)0) {
                    result = true;
                }
                return result;
            } else {
                result = elapsed;
                long  now = System.currentTimeMillis();
                int minutes = intervalMinutes;
                long interval = minutes * 60;
                if (((now - this.lastClosedTime) / (long)1000) > interval) {
                    result = true;
                }
                return result;
            }
        }
    }

    public final void loadInterstitialAd() {
        // The flag is cleared by both outcomes in InternalInterstitialAdLoadCallback, so a failed
        // load does not block later requests.
        if (!this.loading) {
            this.loading = true;
            AdRequest adRequest = this.buildAdRequest();
            String yuid = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
            InternalInterstitialAdLoadCallback callback = new InternalInterstitialAdLoadCallback(this);

            InterstitialAd.load(context, yuid, adRequest, callback);
        }

    }

    /**
     * From AdFit the resolved state is AdMob: the AdFit view is hidden and paused but stays in the
     * container, and an AdMob banner is loaded or resumed. From AdMob the resolved value is
     * STATE_SWAP, which no case matches, so the banner is left hidden and paused and state stays
     * the same.
     */
    public final void refreshBanner() {
        LinearLayout container = this.container;
        if (container != null) {
            this.pauseBanner(false);
            int resolved = resolveAdState(state, state);
            String admobId = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
            String adfitId = "YOUR_ADFIT_CLIENT_ID";

            switch (resolved) {
                case STATE_ADFIT:
                    state = STATE_ADFIT;
                    if (this.adfitView == null) {
                        loadAdfitBanner(adfitId, container);
                    } else {
                        this.resumeBanner();
                    }
                    break;
                case STATE_ADMOB:
                    state = STATE_ADMOB;
                    if (this.admobView == null) {
                        loadAdmobBanner(admobId, container);
                    } else {
                        this.resumeBanner();
                    }
                    break;
            }
        }
    }

    /**
     * With keepVisible false the view is set to GONE, so it also stops taking layout space in the
     * container.
     */
    public final void pauseBanner(boolean keepVisible) {
        switch (this.state) {
            case STATE_ADFIT:
                BannerAdView adfit = this.adfitView;
                if (adfit != null) {
                    if (!keepVisible) {
                        adfit.setVisibility(View.GONE);
                    }
                    adfit.pause();
                }
                break;
            case STATE_ADMOB:
                AdView admob = this.admobView;
                if (admob != null) {
                    if (!keepVisible) {
                        admob.setVisibility(View.GONE);
                    }
                    admob.pause();
                }
                break;
        }
    }

    /**
     * Shows and resumes only the view for the current state; a null view does nothing, so a banner
     * removed by releaseAds is not rebuilt here.
     */
    public final void resumeBanner() {
        switch (this.state) {
            case STATE_ADFIT:
                BannerAdView adfit = this.adfitView;
                if (adfit != null) {
                    adfit.setVisibility(View.VISIBLE);
                    adfit.resume();
                }
                break;
            case STATE_ADMOB:
                AdView admob = this.admobView;
                if (admob != null) {
                    admob.setVisibility(View.VISIBLE);
                    admob.resume();
                }
                break;
        }
    }

    /** True while the activity is shown in portrait. */
    public final boolean isPortrait() {
        return activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Without a loaded ad this only starts a load and returns, so the caller's current attempt
     * shows nothing. The callback is attached before show so that dismissal and failure events are
     * received.
     */
    public final void showInterstitial() {
        InterstitialAd ad = this.interstitial;
        if (ad == null) {
            this.loadInterstitialAd();
        } else {
            InterstitialAd current = this.interstitial;
            if (current != null) {
                FullScreenContentCallback contentCallback = new InternalFullScreenContentCallback(this);
                current.setFullScreenContentCallback(contentCallback);
            }

            InterstitialAd toShow = this.interstitial;
            if ( toShow != null) {
                toShow.show(activity);
            }

            this.lastInterstitialTime = System.currentTimeMillis();
        }
    }

    /**
     * Dismissal and show failure both drop the used ad and request a new one, so the next
     * showInterstitial finds a fresh ad once loading has finished.
     */
    private static final class InternalFullScreenContentCallback extends FullScreenContentCallback {
        final AdManager this_$this;

        InternalFullScreenContentCallback(AdManager this_$this) {
            this.this_$this = this_$this;
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            setInterstitial(this_$this, null);
            triggerLoadInterstitial(this_$this);
            WarpListener listener = getCallback(this_$this);
            if (listener != null) {
                WarpListener.DefaultImpls.onAdInterstitialClosed$default(listener, 0, 1, (Object)null);
            }

        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NotNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            setInterstitial(this_$this, null);
            triggerLoadInterstitial(this_$this);
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // lastClosedTime is stamped when the ad appears, so isIntervalElapsed counts from the
            // start of the interstitial.
            setLastClosedTime(this_$this, System.currentTimeMillis());
            super.onAdShowedFullScreenContent();
        }
    }


    /**
     * Both outcomes clear loading; on failure interstitial stays null, so showInterstitial will
     * start another load.
     */
    private static final class InternalInterstitialAdLoadCallback extends InterstitialAdLoadCallback {
        final AdManager this_$this;

        InternalInterstitialAdLoadCallback(AdManager this_$this) {
            this.this_$this = this_$this;
        }

        @Override
        public void onAdFailedToLoad(@NotNull LoadAdError adError) {
            super.onAdFailedToLoad(adError);
            setInterstitial(this_$this, null);
            setLoading(this_$this, false);
        }

        @Override
        public void onAdLoaded(@NotNull InterstitialAd ad) {
            super.onAdLoaded(ad);
            setInterstitial(this_$this, ad);
            setLoading(this_$this, false);
        }
    }

    /**
     * Gives static-style access to TAG through getDefaultTag1.
     */
    public static final class Companion {
        public Companion() {
        }

        @NotNull
        public final String getTAG() {
            return AdManager.getDefaultTag1();
        }
    }
}
