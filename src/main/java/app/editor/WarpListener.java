/*
 * Callbacks an editor screen uses to report loading, cancellation, results, busy state and ad
 * events to its host. DefaultImpls holds static helpers that fill in default arguments from a bit
 * mask, then forward to the listener: bit 2 forces delayed to true and bit 1 forces resultCode to
 * 0. A non-null superCall makes either helper throw UnsupportedOperationException instead.
 */
package app.editor;

import com.velvitia.face.follow.ProcessActivity;

import org.jetbrains.annotations.NotNull;

public interface WarpListener
{
    void onLoadingChanged(boolean loading);

    void onProcessCancelled();

    void onProcessResult(@NotNull ProcessActivity.FragmentName fragmentName);

    void requestSetBusy(boolean busy, boolean delayed);

    void onAdInterstitialClosed(int resultCode);

    void onAdLoaded(boolean loaded);

    public static final class DefaultImpls {
        public static void requestSetBusy$default(WarpListener listener, boolean busy, boolean delayed, int defaultMask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: requestSetBusy");
            } else {
                // Example: a mask of 2 with delayed false still calls requestSetBusy(busy, true).
                if ((defaultMask & 2) != 0) {
                    delayed = true;
                }

                listener.requestSetBusy(busy, delayed);
            }
        }

        public static void onAdInterstitialClosed$default(WarpListener listener, int resultCode, int defaultMask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onAdInterstitialClosed");
            } else {
                if ((defaultMask & 1) != 0) {
                    resultCode = 0;
                }

                listener.onAdInterstitialClosed(resultCode);
            }
        }
    }
}
