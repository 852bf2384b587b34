/*
 * Holds a pair of drawing frames and overlay helpers built around an EditSession. prepareBitmaps
 * sizes two RGB_565 frames from the session's face boxes and image size. updateSwap then has the
 * session process an input into those frames and records which frame holds the result, and
 * getActiveBitmap returns that frame. renderResized is a separate path: it runs one or two native
 * resize passes into a new ARGB_8888 bitmap, and it recycles the shared frames first, so
 * prepareBitmaps must run again before updateSwap does anything. The draw methods paint face-box
 * and region overlays, with percentage labels, onto a caller's canvas.
 */
package app.face;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.velvitia.face.follow.util.AppSettings;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FacePropBitmapData {
    @NotNull
    public static final Companion Companion = new Companion();
    public static final float scale = 1.1f;
    /**
     * Created together by prepareBitmaps with the same size and config, and set to null together
     * by recycleBitmaps; the public setters can break that pairing.
     */
    @Nullable
    public Bitmap bitmapFirst;
    @Nullable
    public Bitmap bitmapSecond;
    @NotNull
    public final EditSession faceProp;
    /**
     * Picks the frame getActiveBitmap returns: false gives bitmapFirst, true gives bitmapSecond.
     * It is set from EditSession.process in updateSwap, or through setSwapped.
     */
    public boolean swapped;
    @NotNull
    public final String tag;

    public static final class Companion {
        public Companion() {
        }

        public final float getScale() {
            return FacePropBitmapData.scale;
        }
    }

    public FacePropBitmapData(@NotNull EditSession editSession) {
        this.faceProp = editSession;
        this.tag = " [FacePropBitmapData] ";
    }

    @NotNull
    public final String getTag() {
        return this.tag;
    }

    /**
     * Returns true only when a new pair of frames was allocated; on either false path the fields
     * keep whatever they held before.
     */
    public final boolean prepareBitmaps() {
        ArrayList<EditSession.FaceBox> faceBoxes = this.faceProp.getRects();
        // With fewer than 13 boxes this returns false before touching the existing bitmaps, so a
        // previous pair stays usable.
        if (faceBoxes.size() < EditSession.COMPANION.getRectCount()) {
            return false;
        }
        float fWidth = 0.0f;
        float fHeight = 0.0f;
        // Vertical boxes add to the height total and all others add to the width total, so each
        // box grows only one axis.
        for (EditSession.FaceBox faceBox : faceBoxes) {
            if (faceBox.isVertical()) {
                fHeight += faceBox.getRect().height();
            } else {
                fWidth += faceBox.getRect().width();
            }
        }
        EditSession.EffectIndex effectIndex = EditSession.COMPANION;
        // Only the summed face extent is multiplied by the max scale; the rest of the size is kept as
        // is. Example: fWidth 200, max scale 1.5, size.x 1000, distanceScale 0.5 gives (300 + 800) *
        // 0.5 = 550.
        int width = (int) ((fWidth * effectIndex.getMaxScale() + (this.faceProp.getImageSize().x - fWidth)) * this.faceProp.getDistanceScale());
        int height = (int) ((fHeight * effectIndex.getMaxScale() + (this.faceProp.getImageSize().y - fHeight)) * this.faceProp.getDistanceScale());
        // A zero or negative size skips allocation and keeps the old frames. For example, a
        // distanceScale of 0 gives width 0.
        if (width > 0 && height > 0) {
            // The old pair is recycled before replacement, so its pixel memory is released now
            // rather than left for the garbage collector.
            recycleBitmaps();
            Bitmap.Config config = Bitmap.Config.RGB_565;
            this.bitmapFirst = Bitmap.createBitmap(width, height, config);
            this.bitmapSecond = Bitmap.createBitmap(width, height, config);
            return true;
        }
        return false;
    }

    /**
     * Skips bitmaps that are null or already recycled, so repeated calls do no further work; both
     * fields end up null in every case.
     */
    public final void recycleBitmaps() {
        Bitmap bitmap = this.bitmapFirst;
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        this.bitmapFirst = null;
        Bitmap bitmap2 = this.bitmapSecond;
        if (bitmap2 != null && !bitmap2.isRecycled()) {
            bitmap2.recycle();
        }
        this.bitmapSecond = null;
    }

    @Nullable
    public final Bitmap renderResized(@NotNull Bitmap bitmap) {
        Bitmap remapped;
        // measure supplies the index data for both resize passes and the two sizes. A missing
        // vertical pass or an empty output size returns null before the shared frames are touched.
        EditSession.PropResult result = this.faceProp.measure(bitmap);
        if (result.getVerticalRect() == null || result.getOutputSize().x <= 0 || result.getOutputSize().y <= 0) {
            return null;
        }
        // From here on the pair used by updateSwap is gone, and updateSwap stays idle until
        // prepareBitmaps runs again.
        recycleBitmaps();
        Bitmap resized = Bitmap.createBitmap(result.getOutputSize().x, result.getOutputSize().y, Bitmap.Config.ARGB_8888);
        // Both intermediates have outputSize. remapped is allocated even when only one pass runs,
        // and in that case it is recycled without being drawn.
        if (resized == null || (remapped = Bitmap.createBitmap(result.getOutputSize().x, result.getOutputSize().y, Bitmap.Config.ARGB_8888)) == null) {
            return null;
        }
        // stays true when the result has no horizontal pass, so only the first resize is used
        boolean singlePass = true;
        AppSettings.INSTANCE.getDefaultNativeProcessor().nativeResize(bitmap, resized, result.getVerticalRect());
        int[] indices = result.getHorizontalRect();
        if (indices != null) {
            // The horizontal strips drive a second resize from the first pass output into remapped.
            AppSettings.INSTANCE.getDefaultNativeProcessor().nativeResize(resized, remapped, indices);
            singlePass = false;
        }
        // The output uses contentSize, not outputSize, and content is drawn unscaled at the origin. Larger
        // content is clipped, and uncovered pixels stay transparent.
        Bitmap output = Bitmap.createBitmap(result.getContentSize().x, result.getContentSize().y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Whichever intermediate is not drawn is recycled, and the drawn one is recycled after
        // drawing, so only output survives and it belongs to the caller.
        if (!singlePass) {
            resized.recycle();
            canvas.drawBitmap(remapped, 0.0f, 0.0f, (Paint) null);
            remapped.recycle();
        } else {
            remapped.recycle();
            canvas.drawBitmap(resized, 0.0f, 0.0f, (Paint) null);
            resized.recycle();
        }
        return output;
    }

    /**
     * Fills the union of the session's rects for index A, passing true through to unionRect, and
     * strokes only the top and bottom edges. The label is placed with the right edge of its text
     * 20 px inside region.right and its baseline one text-height above region.bottom. Example:
     * right 500, bottom 300 and text bounds of 60 by 20 put the baseline at (420, 279). The text
     * is measured with paintText, then drawn twice at the same point, stroke first, so the fill
     * lies on top of its outline.
     */
    public final void drawLabelFirst(@NotNull Canvas canvas, @NotNull Paint paintLine, @NotNull Paint paintRect, @NotNull Paint paintText, @NotNull Paint paintTextStroke) {
        EditSession editSession = this.faceProp;
        EditSession.EffectIndex effectIndex = EditSession.COMPANION;
        Rect region = editSession.unionRect(true, effectIndex.getIndexA());
        canvas.drawRect(region, paintRect);
        PointF pointF = new PointF(region.left, region.top);
        PointF pointF2 = new PointF(region.right, region.top);
        canvas.drawLine(pointF.x, pointF.y, pointF2.x, pointF2.y, paintLine);
        PointF pointF3 = new PointF(region.right, region.bottom);
        PointF pointF4 = new PointF(region.left, region.bottom);
        canvas.drawLine(pointF3.x, pointF3.y, pointF4.x, pointF4.y, paintLine);
        String label = this.faceProp.formatPercent(effectIndex.getIndexA());
        Rect rect = new Rect();
        paintText.getTextBounds(label, 0, label.length(), rect);
        canvas.drawText(label, (region.right - rect.width()) - 20.0f, (region.bottom - rect.height()) - 1.0f, paintTextStroke);
        canvas.drawText(label, (region.right - rect.width()) - 20.0f, (region.bottom - rect.height()) - 1.0f, paintText);
    }

    /**
     * Same drawing as drawLabelFirst, but for the region and percentage of index B.
     */
    public final void drawLabelSecond(@NotNull Canvas canvas, @NotNull Paint paintLine, @NotNull Paint paintRect, @NotNull Paint paintText, @NotNull Paint paintTextStroke) {
        EditSession editSession = this.faceProp;
        EditSession.EffectIndex effectIndex = EditSession.COMPANION;
        Rect region = editSession.unionRect(true, effectIndex.getIndexB());
        canvas.drawRect(region, paintRect);
        PointF pointF = new PointF(region.left, region.top);
        PointF pointF2 = new PointF(region.right, region.top);
        canvas.drawLine(pointF.x, pointF.y, pointF2.x, pointF2.y, paintLine);
        PointF pointF3 = new PointF(region.right, region.bottom);
        PointF pointF4 = new PointF(region.left, region.bottom);
        canvas.drawLine(pointF3.x, pointF3.y, pointF4.x, pointF4.y, paintLine);
        String label = this.faceProp.formatPercent(effectIndex.getIndexB());
        Rect rect = new Rect();
        paintText.getTextBounds(label, 0, label.length(), rect);
        canvas.drawText(label, (region.right - rect.width()) - 20.0f, (region.bottom - rect.height()) - 1.0f, paintTextStroke);
        canvas.drawText(label, (region.right - rect.width()) - 20.0f, (region.bottom - rect.height()) - 1.0f, paintText);
    }

    /**
     * Same drawing as drawLabelFirst, but for the region and percentage of index C.
     */
    public final void drawLabelThird(@NotNull Canvas canvas, @NotNull Paint paintLine, @NotNull Paint paintRect, @NotNull Paint paintText, @NotNull Paint paintTextStroke) {
        EditSession editSession = this.faceProp;
        EditSession.EffectIndex effectIndex = EditSession.COMPANION;
        Rect region = editSession.unionRect(true, effectIndex.getIndexC());
        canvas.drawRect(region, paintRect);
        PointF pointF = new PointF(region.left, region.top);
        PointF pointF2 = new PointF(region.right, region.top);
        canvas.drawLine(pointF.x, pointF.y, pointF2.x, pointF2.y, paintLine);
        PointF pointF3 = new PointF(region.right, region.bottom);
        PointF pointF4 = new PointF(region.left, region.bottom);
        canvas.drawLine(pointF3.x, pointF3.y, pointF4.x, pointF4.y, paintLine);
        String label = this.faceProp.formatPercent(effectIndex.getIndexC());
        Rect rect = new Rect();
        paintText.getTextBounds(label, 0, label.length(), rect);
        canvas.drawText(label, (region.right - rect.width()) - 20.0f, (region.bottom - rect.height()) - 1.0f, paintTextStroke);
        canvas.drawText(label, (region.right - rect.width()) - 20.0f, (region.bottom - rect.height()) - 1.0f, paintText);
    }

    /**
     * i must be a valid index into getRects(), or get throws. Vertical boxes get top and
     * bottom edges, others get left and right edges.
     */
    public final void drawFaceBox(@NotNull Canvas canvas, int i) {
        // Both paints are built on every call: a translucent fill for the box and a 4 px light
        // stroke for its two edges.
        Paint paint = new Paint();
        paint.setColor(Color.argb(40, 255, 40, 255));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(4.0f);
        paint2.setColor(Color.argb(150, 233, 233, 233));
        // The drawn rect comes from getDrawRect(i), while the orientation is read from
        // getRects().get(i), so the same index must be valid for both.
        Rect faceRect = this.faceProp.getDrawRect(i);
        boolean mirrored = this.faceProp.getRects().get(i).isVertical();
        canvas.drawRect(faceRect, paint);
        PointF pointF = new PointF(faceRect.left, faceRect.top);
        // For vertical boxes the first line runs along the top edge; otherwise it runs down the
        // left edge.
        PointF pointF2 = mirrored ? new PointF(faceRect.right, faceRect.top) : new PointF(faceRect.left, faceRect.bottom);
        canvas.drawLine(pointF.x, pointF.y, pointF2.x, pointF2.y, paint2);
        PointF pointF3 = new PointF(faceRect.right, faceRect.bottom);
        // The second line starts at the bottom-right corner and runs to bottom-left or top-right,
        // giving the edge opposite the first one.
        PointF pointF4 = mirrored ? new PointF(faceRect.left, faceRect.bottom) : new PointF(faceRect.right, faceRect.top);
        canvas.drawLine(pointF3.x, pointF3.y, pointF4.x, pointF4.y, paint2);
    }

    /**
     * No-op until both frames exist. Otherwise swapped takes whatever process reports (true: the result is in the second frame).
     */
    public final void updateSwap(@NotNull Bitmap bitmap) {
        if (this.bitmapFirst == null || this.bitmapSecond == null) {
            return;
        }
        EditSession editSession = this.faceProp;
        Bitmap first = this.bitmapFirst;
        Bitmap second = this.bitmapSecond;
        // The session gets the input and both frames and decides where the result lands; this
        // class only stores its answer.
        this.swapped = editSession.process(bitmap, first, second);
    }

    @Nullable
    public final Bitmap getActiveBitmap() {
        // Returns null when the frames were never prepared or have been recycled, whatever the
        // value of swapped.
        return this.swapped ? this.bitmapSecond : this.bitmapFirst;
    }

    @Nullable
    public final Bitmap getBitmapFirst() {
        return this.bitmapFirst;
    }

    @Nullable
    public final Bitmap getBitmapSecond() {
        return this.bitmapSecond;
    }

    @NotNull
    public final EditSession getFaceProp() {
        return this.faceProp;
    }

    public final boolean isSwapped() {
        return this.swapped;
    }

    /**
     * Height of the same index-A region that drawLabelFirst outlines, widened from int to float.
     */
    public final float getRegionHeight() {
        return this.faceProp.unionRect(true, EditSession.COMPANION.getIndexA()).height();
    }

    /**
     * Replacing a frame here does not recycle the bitmap it displaces.
     */
    public final void setBitmapFirst(@Nullable Bitmap bitmap) {
        this.bitmapFirst = bitmap;
    }

    public final void setBitmapSecond(@Nullable Bitmap bitmap) {
        this.bitmapSecond = bitmap;
    }

    public final void setSwapped(boolean swapped) {
        this.swapped = swapped;
    }
}
