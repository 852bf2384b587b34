package app.consent;

import android.content.Context;

/** Converts density-independent pixels to pixels of the given context's screen. */
public final class DensityUtil {
    private DensityUtil() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
