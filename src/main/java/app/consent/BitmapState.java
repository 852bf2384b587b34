/*
 * Holds a bitmap together with a point, each replaceable through its setter; the bitmap is null
 * and the point is (-1, -1) until they are set.
 */
package app.consent;

import android.graphics.Bitmap;
import android.graphics.Point;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BitmapState {
    @Nullable
    public Bitmap bitmap;
    @NotNull
    public Point point = new Point(-1,-1);

    public final void setBitmap(@Nullable Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    public final void setPoint( @NotNull Point point) {
        this.point = point;
    }

    @Nullable
    public final Bitmap getBitmap() {
        return this.bitmap;
    }
    @NotNull
    public final Point getPoint() {
        return this.point;
    }
}
