/*
 * Computes the size that fits a bitmap into a 257-pixel square while keeping its aspect: the
 * longer side becomes 257 and the shorter is scaled and truncated, so 1000x500 gives 257x128.
 */
package app.brush;

import android.graphics.Bitmap;
import android.graphics.Point;

public class BitmapScaler {
    public static final int TARGET_SIZE = 257;
    public static final int TARGET_DIMENSION = 257;
    public Point size = new Point();
    public static Point computeScaledSize(Bitmap bitmap) {
        int height = 0;
        int width = 0;

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        if (imageWidth >= imageHeight) {
            width = TARGET_SIZE;
            height = (int) ((float)TARGET_SIZE * (float)bitmap.getHeight() / (float)bitmap.getWidth());
        } else {
            height = TARGET_SIZE;
            width = (int)((float)TARGET_SIZE * (float)bitmap.getWidth() / (float)bitmap.getHeight());
        }

        return new Point(width, height);
    }

}
