/*
 * Turns ML Kit face contours into bands of an image and redraws the image with each band stretched
 * or shrunk by its own scale. The constructor runs computeFeatures, which collects up to fifteen
 * landmark positions and ten distances. Only when all fifteen positions exist does it build
 * thirteen FaceBox bands between consecutive positions: eight full-width bands and five
 * full-height bands. Callers set per-band scales with setRectScale. They then either call measure
 * to get source and target strip coordinates and output sizes, or call process to draw a vertical
 * pass into one bitmap and a horizontal pass into another. process records each drawn strip in
 * verticalSubRects and horizontalSubRects and the final size in outSize, which getDrawRect later
 * reads.
 */
package app.face;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;

import java.util.ArrayList;
import java.util.List;

import java.util.Random;

public final class EditSession {
    /**
     * Indices into rects, in the order buildExtraRects adds boxes: 0 to 7 are full-width bands,
     * each between two consecutive positions among extraPositions 0 to 8, and 8 to 12 are
     * full-height bands between consecutive positions 9 to 14. measure and process pass 0 to 7 to
     * the vertical pass and 8 to 12 to the horizontal pass.
     */
    public static final int RECT_FORE_TOP = 0;
    public static final int RECT_EYEBROW = 1;
    public static final int RECT_EYE_TOP = 2;
    public static final int RECT_EYE_BOTTOM = 3;
    public static final int RECT_SUBOCULAR = 4;
    public static final int RECT_NOSE = 5;
    public static final int RECT_LIPS = 6;
    public static final int RECT_CHIN = 7;
    public static final int RECT_LEFT_CHEEK = 8;
    public static final int RECT_LEFT_EYES = 9;
    public static final int RECT_LEFT_EYE_LOWER = 10;
    public static final int RECT_RIGHT_EYES = 11;
    public static final int RECT_RIGHT_CHEEK = 12;

    /**
     * Minimum size of rects that measure, process and hasVisibleCheek accept; with fewer boxes
     * they return early, because they read every index up to RECT_RIGHT_CHEEK.
     */
    public static final int RECT_COUNT = 13;

    /**
     * Tags for the unscaled strips drawn before the first box and after the last box; addSubRect
     * stores them beside box indices, and 20 and 21 lie outside the box range 0 to 12, so they
     * never share a tag with a box.
     */
    public static final int RECT_HEAD_TOP = 20;
    public static final int RECT_HEAD_BOTTOM = 21;

    /**
     * Scale limits for a box: setRectScale maps slider value 100 to MAX_SCALE and 0 to MIN_SCALE,
     * and getScalePercent uses the same two values to map back, so both directions change together
     * when these values change.
     */
    public static final float MAX_SCALE = 1.5F;
    public static final float MIN_SCALE = 0.5F;

    /**
     * Object through which the static RECT_ getters and scale limits can be reached as instance
     * methods; it holds no state.
     */
    @NonNull
    public static final EffectIndex COMPANION = new EffectIndex();

    /**
     * Detected face whose contours every compute method reads through getContour; a missing
     * contour or point list stops the method that needs it.
     */
    @NonNull
    public final Face face;
    /**
     * Image dimensions in pixels. The same Point object is passed to every FaceBox as its size, so
     * the boxes clip and measure against it rather than against a copy.
     */
    @NonNull
    public final Point imageSize;
    @NonNull
    public final String tag = " [ FacePropData ] ";

    /**
     * Indices into extraPositions, fixed by append order in computeFeatures:
     * computeCenterLandmarks adds 0 to 5, computeLowerFace 6 to 8 and computeSideLandmarks 9 to
     * 14. POS_COUNT of 15 is reached only when all three methods finish, and buildExtraRects
     * builds nothing below that.
     */
    public int POS_FORE_TOP = 0;
    public final int POS_EYEBROW = 1;
    public final int POS_EYE_TOP = 2;
    public final int POS_EYE_BOTTOM = 3;
    public final int POS_SUBOCULAR = 4;

    public final int POS_NOSE = 5;

    public final int POS_LIPS_TOP = 6;
    public final int POS_LIPS_BOTTOM = 7;
    public final int POS_CHIN = 8;

    public final int POS_LEFT_CHEEK = 9;
    public final int POS_LEFT_EYES = 10;
    public final int POS_LEFT_EYE_LOWER = 11;

    public final int POS_RIGHT_EYES = 12;
    public final int POS_RIGHT_EYE_LOWER = 13;
    public final int POS_RIGHT_CHEEK = 14;

    public final int POS_COUNT = 15;

    /**
     * Indices into distances as read by getRatioPercent. distances gets six values at the end of
     * computeCenterLandmarks and up to four from computeLowerFace, so DIST_COUNT of 10 means both
     * reached their last step; DIST_FACE_HEIGHT, at 0, selects the first value
     * computeCenterLandmarks adds.
     */
    public final int DIST_BROW_TO_EYE = 1;
    public final int DIST_EYE_WIDTH = 2;
    public final int DIST_EYE_GAP = 3;
    public final int DIST_NOSE_HEIGHT = 4;
    public final int DIST_LIP_HEIGHT = 5;
    public final int DIST_CHIN_HEIGHT = 6;
    public final int DIST_MOUTH_WIDTH = 7;
    public final int DIST_TEETH = 8;
    public final int DIST_FACE_SIDE = 9;
    public final int DIST_COUNT = 10;
    public int DIST_FACE_HEIGHT = 0;

    /**
     * Final width and height from the last process call, copied from the size its last pass
     * returned; it stays 0,0 until then, and getDrawRect returns an empty Rect while either value
     * is zero.
     */
    @NonNull
    public final Point outSize = new Point();
    /**
     * Extra multiplier on every strip length drawn by process, applied through computeScaledRect
     * together with each box's own scale; measure calls computeRect, which passes 1.0 instead, so
     * its numbers ignore this value.
     */
    public float distanceScale = 1.0F;

    /**
     * Face area in image pixels: the face contour's bounding box, clamped to the image, enlarged
     * 1.8 times about its center and clipped again. unionRect clips to it and getFaceSize reports
     * its size; it stays empty when the contour is missing.
     */
    @NonNull
    public Rect faceRect = new Rect();
    /**
     * Landmark points in image pixels, appended by the three compute methods in the order the POS_
     * indices describe; each FaceBox is built between two neighbors in this list.
     */
    @NonNull
    public ArrayList<PointF> extraPositions = new ArrayList<>();
    /**
     * Landmark distances in image pixels, in append order; getRatioPercent divides one of them by
     * a total formed from two others.
     */
    @NonNull
    public ArrayList<Float> distances = new ArrayList<>();

    /**
     * Points drawn in blue by drawPoints; computeFeatures empties it before recomputing.
     */
    @NonNull
    public ArrayList<PointF> debugPoints = new ArrayList<>();

    /**
     * The thirteen bands in RECT_ order once buildExtraRects succeeds, and empty after
     * construction when it does not; the scales stored on these boxes are what measure and process
     * apply.
     */
    @NonNull
    public ArrayList<FaceBox> rects = new ArrayList<>();

    /**
     * Destination strips of the latest vertical pass in process, each tagged with its box index or
     * RECT_HEAD_TOP/RECT_HEAD_BOTTOM; process clears it first, and getDrawRect looks boxes up here
     * before horizontalSubRects.
     */
    @NonNull
    public ArrayList<IndexedRect> verticalSubRects = new ArrayList<>();

    /**
     * Destination strips of the latest horizontal pass, filled the same way as verticalSubRects;
     * it stays empty when process skips that pass.
     */
    @NonNull
    public ArrayList<IndexedRect> horizontalSubRects = new ArrayList<>();

    /**
     * Static getters for the constants; EffectIndex forwards to them one by one.
     */
    public static final int getRectChin() {
        return RECT_CHIN;
    }

    public static final int getRectEyeTop() {
        return RECT_EYE_TOP;
    }

    public static final int getRectEyebrow() {
        return RECT_EYEBROW;
    }

    public static final int getRectHeadBottom() {
        return RECT_HEAD_BOTTOM;
    }

    public static final int getRectForeTop() {
        return RECT_FORE_TOP;
    }

    public static final int getRectHeadTop() {
        return RECT_HEAD_TOP;
    }

    public static final int getRectLeftEyeLower() {
        return RECT_LEFT_EYE_LOWER;
    }

    public static final int getRectLeftCheek() {
        return RECT_LEFT_CHEEK;
    }

    public static final int getRectLeftEyes() {
        return RECT_LEFT_EYES;
    }

    public static final int getRectLips() {
        return RECT_LIPS;
    }

    public static final int getRectSubocular() {
        return RECT_SUBOCULAR;
    }

    public static final int getRectNose() {
        return RECT_NOSE;
    }

    public static final int getRectRightCheek() {
        return RECT_RIGHT_CHEEK;
    }

    public static final int getRectRightEyes() {
        return RECT_RIGHT_EYES;
    }

    public static final int getRectCount() {
        return RECT_COUNT;
    }

    public static final int getRectEyeBottom() {
        return RECT_EYE_BOTTOM;
    }

    public static final float getMaxScale() {
        return MAX_SCALE;
    }

    public static final float getMinScale() {
        return MIN_SCALE;
    }

    public EditSession(@NonNull Face mFace, @NonNull Point mSize) {
        this.face = mFace;
        this.imageSize = mSize;
        // All positions, distances, boxes and faceRect are computed once here from face and
        // imageSize; later calls work from these results until computeFeatures runs again.
        this.computeFeatures();
        for (PointF it : this.extraPositions) {
            String message = " ==> listExtra " + it;
        }
    }

    /**
     * Example: (2,4) and (6,10) give (4,7); the landmark methods use it to average pairs of
     * contour points.
     */
    public final PointF midpoint(PointF a, PointF b) {
        return new PointF((a.x + b.x) / 2.0F, (a.y + b.y) / 2.0F);
    }

    /**
     * Debug overlay in image coordinates: each position in extraPositions as a red dot of radius
     * 4, then each debug point as a blue dot of radius 3. One Paint serves both, so the color
     * switch must come after the red loop.
     */
    public final void drawPoints(@NonNull Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(4.0F);
        for (PointF it : this.extraPositions) {
            canvas.drawCircle(it.x, it.y, 4.0F, paint);
        }

        paint.setColor(Color.BLUE);
        for (PointF it : this.debugPoints) {
            canvas.drawCircle(it.x, it.y, 3.0F, paint);
        }
    }

    public final void drawRects(@NonNull Canvas canvas) {
        Paint paint = new Paint();
        // The fixed seed makes the sequence of random colors the same on every call, so a box
        // keeps its color across redraws as long as rects keeps its order.
        Random random = new Random(255);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAlpha(80);
        for (FaceBox it : this.rects) {
            // Each box gets a translucent fill at alpha 80 of 255; setAlpha repeats the alpha
            // already set by argb.
            paint.setColor(Color.argb(80, random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            paint.setAlpha(80);
            canvas.drawRect(it.getRect(), paint);
        }
    }

    public final void describeRects() {
        // Reads the thirteen box scales in RECT_ order and formats them as a Java float-array
        // literal such as {1.0f, 1.25f, ...}; with fewer than thirteen boxes the first missing get
        // throws.
        float s0 = this.rects.get(RECT_FORE_TOP).getScale();
        float s1 = this.rects.get(RECT_EYEBROW).getScale();
        float s2 = this.rects.get(RECT_EYE_TOP).getScale();
        float s3 = this.rects.get(RECT_EYE_BOTTOM).getScale();
        float s4 = this.rects.get(RECT_SUBOCULAR).getScale();
        float s5 = this.rects.get(RECT_NOSE).getScale();
        float s6 = this.rects.get(RECT_LIPS).getScale();
        float s7 = this.rects.get(RECT_CHIN).getScale();
        float s8 = this.rects.get(RECT_LEFT_CHEEK).getScale();
        float s9 = this.rects.get(RECT_LEFT_EYES).getScale();
        float s10 = this.rects.get(RECT_LEFT_EYE_LOWER).getScale();
        float s11 = this.rects.get(RECT_RIGHT_EYES).getScale();
        float s12 = this.rects.get(RECT_RIGHT_CHEEK).getScale();
        String holder = "{" + s0 + "f, " + s1 + "f, " + s2 + "f, " + s3 + "f, " + s4 + "f, " + s5 + "f, " + s6 + "f, " + s7 + "f, " + s8 + "f, " + s9 + "f, " + s10 + "f, " + s11 + "f, " + s12 + "f}";
    }

    /**
     * Empties boxes, distances, positions and both sub-rect lists. Afterwards measure and process
     * return early, since rects has fewer than RECT_COUNT entries, until boxes are added again.
     */
    public final void clearAll() {
        rects.clear();
        distances.clear();
        extraPositions.clear();
        horizontalSubRects.clear();
        verticalSubRects.clear();
    }

    /**
     * Euclidean distance in pixels; for (0,0) and (3,4) it returns 5.
     */
    public final double distance(PointF a, PointF b) {
        return Math.sqrt(Math.pow((double) (b.x - a.x), 2.0) + Math.pow((double) (b.y - a.y), 2.0));
    }

    /**
     * Computes, without drawing, where every strip would come from and go to, plus the resulting
     * sizes. contentSize is the size after the last pass that ran; outputSize is the largest width
     * and height seen across the original size and each pass, so a pass that shrinks does not
     * reduce it. bmpSrc is not read.
     */
    @NonNull
    public final PropResult measure(@NonNull Bitmap bmpSrc) {
        Point contentSize = new Point(this.imageSize.x, this.imageSize.y);
        Point outputSize = new Point(this.imageSize.x, this.imageSize.y);
        // Without all thirteen boxes both value arrays are null and both sizes equal imageSize.
        if (this.rects.size() < RECT_COUNT) {
            return new PropResult(null, null, contentSize, outputSize);
        }
        // Resets every box's scaledRect to its unscaled rect before any strip is computed.
        for (FaceBox o : this.rects) {
            o.syncScaledRect();
        }

        // getRectValues overwrites contentSize with the size after the vertical pass, so the
        // horizontal pass below starts from the stretched height.
        int[] vertical = getRectValues(contentSize, true, RECT_FORE_TOP, RECT_EYEBROW, RECT_EYE_TOP, RECT_EYE_BOTTOM, RECT_SUBOCULAR, RECT_NOSE, RECT_LIPS, RECT_CHIN);
        // Example: imageSize 800 by 1000 and a vertical result of height 1100 make both points 800
        // by 1100; a later horizontal result of width 700 leaves outputSize at 800 by 1100 while
        // contentSize becomes 700 by 1100.
        this.expandSize(contentSize, outputSize);
        int[] horizontal;
        // The horizontal pass runs only when some full-height box has area and a scale other than
        // 1; otherwise horizontalRect stays null and contentSize keeps the vertical result.
        if (this.hasVisibleCheek()) {
            horizontal = getRectValues(contentSize, false, RECT_LEFT_CHEEK, RECT_LEFT_EYES, RECT_LEFT_EYE_LOWER, RECT_RIGHT_EYES, RECT_RIGHT_CHEEK);
            this.expandSize(contentSize, outputSize);
        } else {
            horizontal = null;
        }

        return new PropResult(vertical, horizontal, contentSize, outputSize);
    }

    /**
     * Draws the edited face. The vertical pass copies bmpSrc into bmpDraw with each full-width
     * band resized; when hasVisibleCheek holds, the horizontal pass then copies bmpDraw into
     * bmpFinal with each full-height band resized. Returns true only when the horizontal pass ran,
     * so on false the result is in bmpDraw and bmpFinal is left untouched; false also comes back,
     * with nothing drawn, when rects is incomplete. Drawing past a target bitmap's edge is clipped
     * by the Canvas.
     */
    public final boolean process(@NonNull Bitmap bmpSrc, @NonNull Bitmap bmpDraw, @NonNull Bitmap bmpFinal) {
        if (this.rects.size() < RECT_COUNT) {
            return false;
        }
        // Cleared first so that getDrawRect only sees strips from this call.
        this.verticalSubRects.clear();
        this.horizontalSubRects.clear();
        Canvas cvsRect = new Canvas(bmpDraw);
        Canvas cvsFinal = new Canvas(bmpFinal);
        for (FaceBox o : this.rects) {
            o.syncScaledRect();
        }

        Point faceSize = new Point(this.imageSize);
        boolean validDraw = false;
        FaceBox rectFirst = this.rects.get(RECT_FORE_TOP);
        // The vertical pass works on the original image size; the returned Point keeps its width
        // and takes the total drawn height.
        Point sizeCanvas = this.drawRegion(bmpSrc, cvsRect, this.imageSize, true, RECT_FORE_TOP, RECT_EYEBROW, RECT_EYE_TOP, RECT_EYE_BOTTOM, RECT_SUBOCULAR, RECT_NOSE, RECT_LIPS, RECT_CHIN);
        // The vertical pass keeps the width, so the x bounds of the full-height boxes, taken from
        // the original image, still match columns of bmpDraw; their height is taken from
        // sizeCanvas, the stretched height.
        if (this.hasVisibleCheek()) {
            FaceBox rectLast = this.rects.get(RECT_LEFT_CHEEK);
            int[] indices = new int[]{RECT_LEFT_CHEEK, RECT_LEFT_EYES, RECT_LEFT_EYE_LOWER, RECT_RIGHT_EYES, RECT_RIGHT_CHEEK};
            sizeCanvas = this.drawRegion(bmpDraw, cvsFinal, sizeCanvas, false, indices);
            validDraw = true;
        }

        // outSize takes the size of the last pass that ran, which getOutWidth, getOutHeight and
        // getDrawRect read.
        this.outSize.set(sizeCanvas.x, sizeCanvas.y);
        return validDraw;
    }

    /**
     * Copies one pass of strips from the bitmap hole onto cvsRect and returns the pass's output
     * size. Strips are laid end to end along the pass axis from 0: first the region before the
     * earliest box, then each box in the order of indices at length times scale times
     * distanceScale, then the region after the latest box. Example in a 1000-row image with
     * distanceScale 1: a first box at row 200 leaves a head of rows 0 to 200; that box, 100 rows
     * at scale 1.5, fills 200 to 350, and every later strip moves 50 rows down.
     */
    public final Point drawRegion(Bitmap hole, Canvas cvsRect, Point sizeCanvas, boolean bVertical, int... indices) {
        Point out = new Point(sizeCanvas);
        // Earliest box by top or left edge among those with area; null means no box has area, and
        // the input size is returned with nothing drawn.
        FaceBox rectFirst = this.findFirstRect(bVertical, ArraysKt.toList(indices));
        if (rectFirst == null) {
            return out;
        }
        int len = 0;
        // The head region runs from 0 to the first box's start across the full canvas;
        // computeHeadRect returns null when the box starts within half a pixel of 0, so nothing is
        // drawn before it.
        Rect rRect = rectFirst.computeHeadRect(sizeCanvas);
        if (rRect != null) {
            Rect rTempTo = this.computeScaledRect(rRect, rectFirst.isVertical(), out, 1.0F, 0);
            // len starts from the head's drawn length, so the first box is placed right after it.
            len = this.drawSubRect(cvsRect, hole, rRect, rTempTo, rectFirst.isVertical());
            this.addSubRect(bVertical, rTempTo, RECT_HEAD_TOP);
        }

        // The destination order follows indices, while each source strip comes from the box's own
        // bounds, so strips land in index order even if their sources are out of order.
        for (int rectIdx : indices) {
            FaceBox o = this.rects.get(rectIdx);
            // A box whose rect leaves the image is skipped entirely. A box with zero length still
            // passes, and drawSubRect then returns 0, so len does not move.
            if (o.isInside()) {
                Rect rTempFrom = o.computeRect(sizeCanvas);
                Rect rTempTo = this.computeScaledRect(rTempFrom, o.isVertical(), out, o.getScale(), len);
                len += this.drawSubRect(cvsRect, hole, rTempFrom, rTempTo, o.isVertical());
                this.addSubRect(bVertical, rTempTo, rectIdx);
            }
        }

        FaceBox rectLast = this.findLastRect(bVertical, ArraysKt.toList(indices));
        if (rectLast == null) {
            return out;
        }
        // The foot region runs from the latest box's end to the canvas end and is null when that
        // end is within half a pixel of the canvas edge.
        rRect = rectLast.computeFootRect(sizeCanvas);
        if (rRect != null) {
            Rect rTempTo = this.computeScaledRect(rRect, rectLast.isVertical(), out, 1.0F, len);
            len += this.drawSubRect(cvsRect, hole, rRect, rTempTo, rectLast.isVertical());
            this.addSubRect(bVertical, rTempTo, RECT_HEAD_BOTTOM);
        }

        // Only the pass axis changes; the cross size is taken unchanged from sizeCanvas.
        if (bVertical) {
            out.set(sizeCanvas.x, len);
        } else {
            out.set(len, sizeCanvas.y);
        }

        return out;
    }

    /**
     * Returns the drawn length along the pass axis, measured on the destination, so callers
     * advance len by the resized length. A source of zero length draws nothing and returns 0; a
     * null Paint draws the bitmap with default settings.
     */
    public final int drawSubRect(Canvas cvsRect, Bitmap bmpSrc, Rect rSrc, Rect rDest, boolean bVertical) {
        int len = bVertical ? rSrc.height() : rSrc.width();
        if (len == 0) {
            String message = " drawSub " + rSrc + " now drawn";
            return 0;
        }
        cvsRect.drawBitmap(bmpSrc, rSrc, rDest, (Paint) null);
        return bVertical ? rDest.height() : rDest.width();
    }

    // Widens the range (x = start, y = end) around its center by the given factor.
    public final PointF spanPoints(PointF pos, float volume) {
        // Example: range (10, 20) with volume 1.5 has center 15 and half-length 7.5, giving (7.5,
        // 22.5); a reversed range gives the same result because the half-length uses the absolute
        // difference.
        float v = (pos.x + pos.y) / 2.0F;
        float half = Math.abs(pos.y - pos.x) * volume / 2.0F;
        return new PointF(v - half, v + half);
    }

    // Collects source and target rect values (left, top, width, height) of every drawn strip.
    public final int[] getRectValues(Point sizeCanvas, boolean bVertical, int... indices) {
        // Mirrors drawRegion without drawing, but skips any strip whose destination has no area
        // instead of relying on a zero length from drawSubRect, and uses computeRect, so
        // distanceScale does not apply.
        ArrayList<Integer> vRect = new ArrayList<>();
        // Destination cross sizes come from this copy of the incoming size.
        Point sizeHole = new Point(sizeCanvas);
        FaceBox rectFirst = this.findFirstRect(bVertical, ArraysKt.toList(indices));
        // With no box that has area the result is an empty array and sizeCanvas is left as it was.
        if (rectFirst == null) {
            return CollectionsKt.toIntArray(new ArrayList<>());
        }
        int len = 0;
        Rect rRect = rectFirst.computeHeadRect(sizeCanvas);
        if (rRect != null) {
            Rect rTo = this.computeRect(rRect, rectFirst.isVertical(), sizeHole, 1.0F, 0);
            if (rTo.width() > 0 && rTo.height() > 0) {
                // Head values come first, so the array reads in drawing order: head, then boxes in
                // index order, then foot.
                this.appendRectValues(rRect, rTo, vRect);
                len = this.getRectLength(rTo, bVertical);
            }
        }

        for (int rectIdx : indices) {
            FaceBox o = this.rects.get(rectIdx);
            if (o.isInside()) {
                Rect rFrom = o.computeRect(sizeCanvas);
                Rect rTo = this.computeRect(rFrom, o.isVertical(), sizeHole, o.getScale(), len);
                if (rTo.width() > 0 && rTo.height() > 0) {
                    this.appendRectValues(rFrom, rTo, vRect);
                    len += this.getRectLength(rTo, bVertical);
                }
            }
        }

        FaceBox rectLast = this.findLastRect(bVertical, ArraysKt.toList(indices));
        if (rectLast == null) {
            return CollectionsKt.toIntArray(new ArrayList<>());
        }
        rRect = rectLast.computeFootRect(sizeCanvas);
        if (rRect != null) {
            Rect rTo = this.computeRect(rRect, rectLast.isVertical(), sizeHole, 1.0F, len);
            if (rTo.width() > 0 && rTo.height() > 0) {
                this.appendRectValues(rRect, rTo, vRect);
                len += this.getRectLength(rTo, bVertical);
            }
        }

        // Writes the pass length back into the caller's Point; measure depends on this to learn
        // the pass size.
        if (bVertical) {
            sizeCanvas.set(sizeCanvas.x, len);
        } else {
            sizeCanvas.set(len, sizeCanvas.y);
        }

        return CollectionsKt.toIntArray(vRect);
    }

    /**
     * Destination band for measure: the source length along the pass axis times scale, with no
     * distanceScale.
     */
    public final Rect computeRect(Rect rect, boolean bVertical, Point sizeCanvas, float scale, int len) {
        return this.buildRect(rect, bVertical, sizeCanvas, scale, 1.0F, len);
    }

    /**
     * Destination band for process: the source length times scale times distanceScale.
     */
    public final Rect computeScaledRect(Rect rect, boolean bVertical, Point sizeCanvas, float scale, int len) {
        return this.buildRect(rect, bVertical, sizeCanvas, scale, this.distanceScale, len);
    }

    /**
     * Angle of the line from p1 to p2 in radians, from -π to π; image y grows downward, so a
     * positive angle points below the x axis.
     */
    public final float angleBetween(PointF p1, PointF p2) {
        return (float) Math.atan2((double) (p2.y - p1.y), (double) (p2.x - p1.x));
    }

    public final int getRectLength(Rect rect, boolean bVertical) {
        return bVertical ? rect.height() : rect.width();
    }

    /**
     * Flattens points into x,y pairs for Matrix.mapPoints and returns the mapped pairs in the same
     * order; point i ends at entries 2i and 2i+1.
     */
    public final float[] mapPoints(Matrix matrix, PointF... points) {
        float[] src = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            PointF point = points[i];
            src[i * 2] = point.x;
            src[i * 2 + 1] = point.y;
        }

        float[] dst = new float[points.length * 2];
        matrix.mapPoints(dst, src);
        return dst;
    }

    /**
     * Same layout as mapPoints, taken from a List.
     */
    public final float[] mapPointList(Matrix matrix, List<? extends PointF> points) {
        float[] src = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            src[i * 2] = points.get(i).x;
            src[i * 2 + 1] = points.get(i).y;
        }

        float[] dst = new float[points.size() * 2];
        matrix.mapPoints(dst, src);
        return dst;
    }

    /**
     * Builds a band at offset len along the pass axis that spans the whole canvas across it.
     * Example: a vertical source of height 100, scale 1.5, distanceScale 1.2 and len 40 give a
     * length of 180 and Rect(0, 40, width, 220). The int cast truncates, so a length of 180.9
     * becomes 180.
     */
    public final Rect buildRect(Rect rect, boolean bVertical, Point sizeCanvas, float scale, float distanceScale, int len) {
        Rect out;
        if (bVertical) {
            out = new Rect(0, len, sizeCanvas.x, (int) ((float) rect.height() * scale * distanceScale) + len);
        } else {
            out = new Rect(len, 0, (int) ((float) rect.width() * scale * distanceScale) + len, sizeCanvas.y);
        }

        return out;
    }

    /**
     * Eight ints per strip: source left, top, width, height, then destination left, top, width,
     * height; getRectValues output is a run of these groups.
     */
    public final void appendRectValues(Rect rFrom, Rect rTo, ArrayList<Integer> vRect) {
        vRect.add(rFrom.left);
        vRect.add(rFrom.top);
        vRect.add(rFrom.width());
        vRect.add(rFrom.height());
        vRect.add(rTo.left);
        vRect.add(rTo.top);
        vRect.add(rTo.width());
        vRect.add(rTo.height());
    }

    /**
     * Sets every box back to scale 1, after which isRectsScaled and hasVisibleCheek return false.
     */
    public final void resetRectScales() {
        for (FaceBox it : this.rects) {
            it.setScale(1.0F);
        }
    }

    /**
     * Order matters: positions are read by index, so center landmarks must come first, lower face
     * second and sides third, and buildExtraRects needs all fifteen before it adds any box.
     * Positions, distances and debug points are cleared here, but rects is not, so running this
     * again appends a further set of boxes after the existing ones.
     */
    public final void computeFeatures() {
        this.extraPositions.clear();
        this.distances.clear();
        this.debugPoints.clear();
        this.computeCenterLandmarks();
        this.computeLowerFace();
        this.computeSideLandmarks();
        this.buildExtraRects();
        // faceRect depends only on the face contour, not on the boxes.
        this.computeFaceRect();
        int size = this.distances.size();
        for (int i = 0; i < size; i++) {
            float d = this.distances.get(i);
            String message = "[" + i + "] dist : " + d;
        }
    }

    /**
     * Takes effect on the next process call; nothing is redrawn here.
     */
    public final void applyDistanceScale(float scale) {
        this.distanceScale = scale;
    }

    /**
     * Builds faceRect from the face contour; when the contour or its points are missing faceRect
     * is left unchanged.
     */
    public final void computeFaceRect() {
        // Starts inverted, with left and top at the image size and right and bottom at 0, so the
        // first point sets all four sides.
        RectF r = new RectF((float) this.imageSize.x, (float) this.imageSize.y, 0.0F, 0.0F);
        FaceContour faceLandmarks = this.face.getContour(1);
        if (faceLandmarks != null) {
            List<PointF> points = faceLandmarks.getPoints();
            if (points != null) {
                for (PointF point : points) {
                    if (point.x < r.left) {
                        r.left = point.x;
                    }

                    if (point.y < r.top) {
                        r.top = point.y;
                    }

                    if (point.x > r.right) {
                        r.right = point.x;
                    }

                    if (point.y > r.bottom) {
                        r.bottom = point.y;
                    }
                }

                // Clamps to the image before enlarging, so the enlargement is centered on the
                // visible part of the face.
                if (r.left < 0.0F) {
                    r.left = 0.0F;
                }

                if (r.right > (float) this.imageSize.x) {
                    r.right = (float) this.imageSize.x;
                }

                if (r.top < 0.0F) {
                    r.top = 0.0F;
                }

                if (r.bottom > (float) this.imageSize.y) {
                    r.bottom = (float) this.imageSize.y;
                }

                // Example: a clamped box from x 100 to 300 has center 200 and half-width 200 × 1.8
                // / 2 = 180, so it becomes 20 to 380 before clipping.
                float centerX = r.centerX();
                float centerY = r.centerY();
                float halfWidth = r.width() * 1.8F / 2.0F;
                float halfHeight = r.height() * 1.8F / 2.0F;
                r.left = centerX - halfWidth;
                r.right = centerX + halfWidth;
                r.top = centerY - halfHeight;
                r.bottom = centerY + halfHeight;
                Rect visible = new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
                Rect clipped = new Rect();
                // Clips the enlarged box to the image. With an empty point list the box stays
                // inverted, setIntersect finds no overlap and leaves clipped at 0,0,0,0, so
                // faceRect becomes empty.
                clipped.setIntersect(visible, new Rect(0, 0, this.imageSize.x, this.imageSize.y));
                this.faceRect.set(clipped);
            }
        }
    }

    public final void setDistanceScale(float scale) {
        this.distanceScale = scale;
    }

    /**
     * Stores the given Rect itself, so later changes by the caller show up here.
     */
    public final void setFaceRect(@NonNull Rect rect) {
        this.faceRect = rect;
    }

    /**
     * Replaces the box list with the caller's list; measure and process need at least RECT_COUNT
     * entries in RECT_ order.
     */
    public final void setRects(@NonNull ArrayList<FaceBox> list) {
        this.rects = list;
    }

    /**
     * Appends positions 9 to 14: one extreme face point, two points from each eye contour, and
     * another extreme face point, in that order. buildExtraRects builds the five full-height boxes
     * between these neighbors, so their order along x decides whether those boxes collapse as
     * flipped.
     */
    public final void computeSideLandmarks() {
        FaceContour faceLandmarks = this.face.getContour(1);
        if (faceLandmarks == null) {
            return;
        }
        List<PointF> listFace = faceLandmarks.getPoints();
        if (listFace == null) {
            return;
        }
        // Leftmost of the listed face contour points by x; findMinPoint returns (0,0) when none
        // lies left of the image's right edge.
        PointF faceLeft = this.findMinPoint(listFace, false, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32);
        this.extraPositions.add(new PointF(faceLeft.x, faceLeft.y));

        FaceContour leftEyeLandmarks = this.face.getContour(7); // the subject's right eye: the one on the image's left
        if (leftEyeLandmarks == null) {
            return;
        }
        List<PointF> listLeftEye = leftEyeLandmarks.getPoints();
        if (listLeftEye == null) {
            return;
        }
        // Points 0 and 8 of each eye contour become box edges; a contour with fewer than nine
        // points makes get throw.
        this.extraPositions.add(new PointF(listLeftEye.get(0).x, listLeftEye.get(0).y));
        this.extraPositions.add(new PointF(listLeftEye.get(8).x, listLeftEye.get(8).y));

        FaceContour rightEyeLandmarks = this.face.getContour(6);
        if (rightEyeLandmarks == null) {
            return;
        }
        List<PointF> listRightEye = rightEyeLandmarks.getPoints();
        if (listRightEye == null) {
            return;
        }
        this.extraPositions.add(new PointF(listRightEye.get(0).x, listRightEye.get(0).y));
        this.extraPositions.add(new PointF(listRightEye.get(8).x, listRightEye.get(8).y));
        // Rightmost of the listed face points by x; findMaxPoint returns (0,0) when none has x
        // above 0.
        PointF faceRight = this.findMaxPoint(listFace, false, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3);
        this.extraPositions.add(new PointF(faceRight.x, faceRight.y));
    }

    // Adds the vertical positions from forehead to nose and the upper-face distances.
    public final void computeCenterLandmarks() {
        // An early return leaves fewer than six positions here, which keeps extraPositions below
        // POS_COUNT and so stops box building; distances are only added once every contour is
        // present.
        FaceContour faceLandmarks = this.face.getContour(1);
        if (faceLandmarks == null) {
            return;
        }
        List<PointF> listFace = faceLandmarks.getPoints();
        if (listFace == null) {
            return;
        }
        // Position 0 is the topmost of the listed face contour points.
        PointF foreTop = this.findMinPoint(listFace, true, 0, 1, 2, 3, 4, 5, 6, 7, 8, 35, 34, 33, 32, 31, 30, 29, 28);
        this.extraPositions.add(foreTop);

        FaceContour leftBrowLandmarks = this.face.getContour(2);
        if (leftBrowLandmarks == null) {
            return;
        }
        List<PointF> listLEyebrow = leftBrowLandmarks.getPoints();
        if (listLEyebrow == null) {
            return;
        }
        PointF leftBrowTop = this.findMinPoint(listLEyebrow, true, 0, 1, 2, 3, 4);

        FaceContour rightBrowLandmarks = this.face.getContour(4);
        if (rightBrowLandmarks == null) {
            return;
        }
        List<PointF> listREyebrow = rightBrowLandmarks.getPoints();
        if (listREyebrow == null) {
            return;
        }
        PointF rightBrowTop = this.findMinPoint(listREyebrow, true, 0, 1, 2, 3, 4);
        // Position 1 is the higher of the two brow tops in the image, whichever brow that is.
        this.extraPositions.add(this.pickMinPoint(leftBrowTop, rightBrowTop, true));

        FaceContour leftEyeLandmarks = this.face.getContour(6);
        if (leftEyeLandmarks == null) {
            return;
        }
        List<PointF> listLeftEye = leftEyeLandmarks.getPoints();
        if (listLeftEye == null) {
            return;
        }
        // Each span is the eye's vertical extent widened by 1.5 about its middle, so position 2
        // sits above and position 3 below the raw eye contour.
        PointF leftEyeSpan = this.getEyeVerticalSpan(listLeftEye);

        FaceContour rightEyeLandmarks = this.face.getContour(7);
        if (rightEyeLandmarks == null) {
            return;
        }
        List<PointF> listRightEye = rightEyeLandmarks.getPoints();
        if (listRightEye == null) {
            return;
        }
        PointF rightEyeSpan = this.getEyeVerticalSpan(listRightEye);
        // Positions 2 and 3 share one x, the midpoint of two eye contour points, and take the
        // highest top and the lowest bottom of the two widened spans.
        PointF eyesCenter = this.midpoint(listLeftEye.get(8), listRightEye.get(0));
        this.extraPositions.add(new PointF(eyesCenter.x, Math.min(leftEyeSpan.x, rightEyeSpan.x)));
        this.extraPositions.add(new PointF(eyesCenter.x, Math.max(leftEyeSpan.y, rightEyeSpan.y)));

        FaceContour bridgeLandmarks = this.face.getContour(12);
        if (bridgeLandmarks == null) {
            return;
        }
        List<PointF> listNoseBridge = bridgeLandmarks.getPoints();
        if (listNoseBridge == null) {
            return;
        }
        PointF bridgeMid = this.midpoint(listNoseBridge.get(0), listNoseBridge.get(1));
        // Position 4 is never above position 3: it takes whichever is lower in the image of the
        // eye bottom and the midpoint of bridge points 0 and 1.
        float subocularY = Math.max(Math.max(leftEyeSpan.y, rightEyeSpan.y), bridgeMid.y);
        this.extraPositions.add(new PointF(bridgeMid.x, subocularY));

        FaceContour noseLandmarks = this.face.getContour(13);
        if (noseLandmarks == null) {
            return;
        }
        List<PointF> listNose = noseLandmarks.getPoints();
        if (listNose == null) {
            return;
        }
        // Position 5 is the lowest of nose contour points 0 to 2.
        PointF noseBottom = this.findMaxPoint(listNose, true, 0, 1, 2);
        this.extraPositions.add(new PointF(noseBottom.x, noseBottom.y));

        // The six distances are appended in this order: the average of two face contour segment
        // lengths, brow middle to a face point midpoint, brow middle to eye midpoint, the larger
        // eye height times 1.1, eye-bottom midpoint to bridge midpoint, and bridge midpoint to
        // nose point 1.
        double sideSum = this.distance(listFace.get(0), listFace.get(17)) + this.distance(listFace.get(35), listFace.get(19));
        this.distances.add((float) (sideSum / 2.0F));

        PointF browMid = this.midpoint(listLEyebrow.get(2), listREyebrow.get(2));
        float dForehead = (float) this.distance(browMid, this.midpoint(listFace.get(0), listFace.get(35)));
        this.distances.add(dForehead);

        float dBrowToEye = (float) this.distance(browMid, this.midpoint(listLeftEye.get(4), listRightEye.get(4)));
        this.distances.add(dBrowToEye);

        double leftEyeHeight = this.distance(listLeftEye.get(4), listLeftEye.get(12));
        float dEye = (float) (Math.max(leftEyeHeight, this.distance(listRightEye.get(4), listRightEye.get(12))) * 1.1F);
        this.distances.add(dEye);

        float dSubocular = (float) this.distance(this.midpoint(listLeftEye.get(12), listRightEye.get(12)), bridgeMid);
        this.distances.add(dSubocular);

        float dNose = (float) this.distance(bridgeMid, listNose.get(1));
        this.distances.add(dNose);
    }

    public final void computeLowerFace() {
        // Appends three positions and up to four distances; an early return leaves both short.
        FaceContour upperLandmarks = this.face.getContour(8);
        if (upperLandmarks == null) {
            return;
        }
        List<PointF> listUpper = upperLandmarks.getPoints();
        if (listUpper == null) {
            return;
        }
        FaceContour insideUpperLandmarks = this.face.getContour(9);
        if (insideUpperLandmarks == null) {
            return;
        }
        List<PointF> listInUpper = insideUpperLandmarks.getPoints();
        if (listInUpper == null) {
            return;
        }
        PointF pTop = this.findMinPoint(listUpper, true, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        // The lip top is raised by a tenth of the vertical gap between two lip contour points.
        // Example: points at y 410 and 420 give an offset of 1, so a top at y 400 becomes 399.
        float topOffset = Math.abs(listInUpper.get(4).y - listUpper.get(5).y) * 0.1F;
        this.extraPositions.add(new PointF(pTop.x, pTop.y - topOffset));

        FaceContour lowerLandmarks = this.face.getContour(11);
        if (lowerLandmarks == null) {
            return;
        }
        List<PointF> listLower = lowerLandmarks.getPoints();
        if (listLower == null) {
            return;
        }
        FaceContour insideLowerLandmarks = this.face.getContour(10);
        if (insideLowerLandmarks == null) {
            return;
        }
        List<PointF> listInLower = insideLowerLandmarks.getPoints();
        if (listInLower == null) {
            return;
        }
        PointF pBottom = this.findMaxPoint(listLower, true, 0, 1, 2, 3, 4, 5, 6, 7, 8);
        // The lip bottom is lowered by a quarter of the vertical gap between point 4 of the two
        // lower contours. Example: a gap of 12 pixels moves a bottom at y 500 to 503.
        float bottomOffset = Math.abs(listLower.get(4).y - listInLower.get(4).y) * 0.25F;
        this.extraPositions.add(new PointF(pBottom.x, pBottom.y + bottomOffset));

        FaceContour faceLandmarks = this.face.getContour(1);
        if (faceLandmarks == null) {
            return;
        }
        List<PointF> listFace = faceLandmarks.getPoints();
        if (listFace == null) {
            return;
        }
        // Position 8 is the lowest of the listed face contour points.
        PointF pChin = this.findMaxPoint(listFace, true, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26);
        this.extraPositions.add(new PointF(pChin.x, pChin.y));

        FaceContour noseLandmarks = this.face.getContour(13);
        if (noseLandmarks == null) {
            return;
        }
        List<PointF> listNoseBottom = noseLandmarks.getPoints();
        if (listNoseBottom == null) {
            return;
        }
        // Distances appended in this order: nose point 1 to upper contour point 5, the midpoint of
        // upper points 4 and 6 to lower point 4, inner upper point 4 to inner lower point 4, and
        // lower point 4 to face point 18.
        float dNose = (float) this.distance(listNoseBottom.get(1), listUpper.get(5));
        this.distances.add(dNose);

        PointF pTopMid = this.midpoint(listUpper.get(4), listUpper.get(6));
        float dLip = (float) this.distance(pTopMid, listLower.get(4));
        this.distances.add(dLip);

        float dTeeth = (float) this.distance(listInUpper.get(4), listInLower.get(4));
        this.distances.add(dTeeth);

        FaceContour chinLandmarks = this.face.getContour(1);
        if (chinLandmarks == null) {
            return;
        }
        List<PointF> listChinFace = chinLandmarks.getPoints();
        if (listChinFace == null) {
            return;
        }
        float dChin = (float) this.distance(listLower.get(4), listChinFace.get(18));
        this.distances.add(dChin);
    }

    // Maps a 0..100 slider value to a scale: 50 is 1.0, lower values go toward MIN_SCALE, higher toward MAX_SCALE.
    public final void setRectScale(int rectIndex, int percent) {
        // An index past the end is ignored and the scale stays as it was.
        if (rectIndex >= this.rects.size()) {
            return;
        }
        float scale = 1.0F;
        // Examples: 75 gives 1 + 0.5 × 25/50 = 1.25, 25 gives 0.5 × 25/50 + 0.5 = 0.75, and 0
        // gives 0.5. Values outside 0 to 100 are not clamped, so 150 gives 2.0.
        if (percent > 50) {
            // With the current limits these guards never return; they stop the mapping only if the
            // limits are changed so that no room lies above or below 1.
            if (MAX_SCALE <= 1.0F) {
                return;
            }
            scale = 1.0F + (MAX_SCALE - 1.0F) * ((float) (percent - 50) / 50.0F);
        } else if (percent != 50) {
            if (MIN_SCALE >= 1.0F || MIN_SCALE < 0.0F) {
                return;
            }
            scale = (1.0F - MIN_SCALE) * ((float) percent / 50.0F) + MIN_SCALE;
        }

        this.rects.get(rectIndex).setScale(scale);
    }

    /**
     * Returns one vertical band's share of a face total as a percentage. Each RECT_ index from
     * FORE_TOP to CHIN reads the next distance: elements 1 to 6 and 9 directly, and RECT_LIPS
     * element 7 minus element 8. The total is element 0 minus element 8. Example: a total of 200 −
     * 10 = 190 and a part of 38 give 20. Other indices, or fewer than DIST_COUNT distances, give
     * 0.
     */
    public final float getRatioPercent(int rectIndex) {
        float ratio = 0.0F;
        if (this.distances.size() < DIST_COUNT) {
            return 0.0F;
        }

        float total = this.distances.get(DIST_FACE_HEIGHT) - this.distances.get(DIST_TEETH);
        float part;
        if (rectIndex == RECT_FORE_TOP) {
            part = this.distances.get(DIST_BROW_TO_EYE);
        } else if (rectIndex == RECT_EYEBROW) {
            part = this.distances.get(DIST_EYE_WIDTH);
        } else if (rectIndex == RECT_EYE_TOP) {
            part = this.distances.get(DIST_EYE_GAP);
        } else if (rectIndex == RECT_EYE_BOTTOM) {
            part = this.distances.get(DIST_NOSE_HEIGHT);
        } else if (rectIndex == RECT_SUBOCULAR) {
            part = this.distances.get(DIST_LIP_HEIGHT);
        } else if (rectIndex == RECT_NOSE) {
            part = this.distances.get(DIST_CHIN_HEIGHT);
        } else if (rectIndex == RECT_LIPS) {
            part = this.distances.get(DIST_MOUTH_WIDTH) - this.distances.get(DIST_TEETH);
        } else if (rectIndex == RECT_CHIN) {
            part = this.distances.get(DIST_FACE_SIDE);
        } else {
            return ratio * 100.0F;
        }

        // A total of 0 makes this float division return infinity or NaN instead of throwing.
        ratio = part / total;
        return ratio * 100.0F;
    }

    /**
     * Sums getRatioPercent over the given indices and formats one decimal with a percent sign; for
     * example, 20 and 13.4 give "33.4%". String.format uses the default locale, so the decimal
     * separator can differ.
     */
    @NonNull
    public final String formatPercent(@NonNull int... posIdx) {
        float percent = 0.0F;
        for (int it : posIdx) {
            percent += this.getRatioPercent(it);
        }

        return String.format("%.1f%%", percent);
    }

    /**
     * Inverse of setRectScale: 1.25 gives (0.25 × 50 / 0.5) + 50 = 75 and 0.75 gives 0.25 × 50 /
     * 0.5 = 25. The int cast truncates, so a float result of 74.99 reports 74; an index past the
     * end reports 50.
     */
    public final int getScalePercent(int rectIndex) {
        if (rectIndex >= this.rects.size()) {
            return 50;
        }
        int percent = 50;
        float scale = this.rects.get(rectIndex).getScale();
        if (scale != 1.0F) {
            float value;
            if (scale < 1.0F) {
                value = (scale - MIN_SCALE) * 50.0F / (1.0F - MIN_SCALE);
            } else {
                value = (scale - 1.0F) * 50.0F / (MAX_SCALE - 1.0F) + 50;
            }
            percent = (int) value;
        }
        return percent;
    }

    /**
     * Scale as a whole percent with a space before the sign, e.g. 1.25 gives "125 %", truncated by
     * the int cast; an index past the end gives "100%" without the space.
     */
    @NonNull
    public final String getScaleText(int rectIndex) {
        if (rectIndex >= this.rects.size()) {
            return "100%";
        }
        return (int) (this.rects.get(rectIndex).getScale() * 100.0F) + " %";
    }

    /**
     * Area of one box in the last process output: the full-width band of its vertical strip or the
     * full-height band of its horizontal strip, whichever list holds it first. A box with no
     * recorded strip falls back to its own rect laid across outSize, which uses image positions,
     * and gets an empty Rect when invisible. Before process, or for an index out of range, the
     * result is empty.
     */
    @NonNull
    public final Rect getDrawRect(int rectIndex) {
        if (this.outSize.x > 0 && this.outSize.y > 0) {
            if (rectIndex >= 0 && rectIndex < this.rects.size()) {
                for (IndexedRect subRectVert : this.verticalSubRects) {
                    if (subRectVert.getIndex() == rectIndex) {
                        return new Rect(0, subRectVert.getRect().top, this.outSize.x, subRectVert.getRect().bottom);
                    }
                }
                for (IndexedRect subRectHor : this.horizontalSubRects) {
                    if (subRectHor.getIndex() == rectIndex) {
                        return new Rect(subRectHor.getRect().left, 0, subRectHor.getRect().right, this.outSize.y);
                    }
                }
                FaceBox o = this.rects.get(rectIndex);
                Rect rect = o.computeRect(this.outSize);
                if (o.isVisible()) {
                    return o.isVertical() ? new Rect(0, rect.top, this.outSize.x, rect.bottom) : new Rect(rect.left, 0, rect.right, this.outSize.y);
                }
                return new Rect(0, 0, 0, 0);
            }
            return new Rect(0, 0, 0, 0);
        }
        return new Rect(0, 0, 0, 0);
    }

    /**
     * visible is false only for a box whose start lies at or past the far image edge, or one
     * changed through setVisible.
     */
    public final boolean isRectVisible(int rectIndex) {
        if (rectIndex >= 0 && rectIndex < this.rects.size()) {
            return this.rects.get(rectIndex).isVisible();
        }
        return false;
    }

    /**
     * Size of faceRect, returned as a new Point so callers cannot change faceRect through it.
     */
    @NonNull
    public final Point getFaceSize() {
        Point size = new Point();
        this.faceRect.width();
        this.faceRect.height();
        size.x = this.faceRect.width();
        size.y = this.faceRect.height();
        return size;
    }

    /**
     * Union of the given boxes' rects, clipped to faceRect and, with bOffset, shifted into
     * faceRect's own coordinates. Example: faceRect 100,50–500,650 and a union 0,200–800,300 give
     * 100,200–500,300, or 0,150–400,250 after the offset. idx must hold at least one index;
     * without overlap setIntersect leaves out at 0,0,0,0 before any offset.
     */
    @NonNull
    public final Rect unionRect(boolean bOffset, @NonNull int... idx) {
        Rect union = new Rect(this.rects.get(idx[0]).getRect());
        for (int index : idx) {
            union.union(this.rects.get(index).getRect());
        }

        Rect out = new Rect();
        out.setIntersect(this.faceRect, union);
        if (bOffset) {
            out.offset(-this.faceRect.left, -this.faceRect.top);
        }

        return out;
    }

    /**
     * One scale per box in rects order, so entry i matches RECT_ index i.
     */
    @NonNull
    public final float[] getScales() {
        ArrayList<Float> rectScales = new ArrayList<>();
        for (FaceBox it : this.rects) {
            rectScales.add(it.getScale());
        }

        return CollectionsKt.toFloatArray(rectScales);
    }

    /**
     * Box with the largest bottom or right edge among the listed boxes that have area; on a tie
     * the earlier index wins because only a strictly larger edge replaces it. Returns null when
     * none has area.
     */
    public final FaceBox findLastRect(boolean bVertical, List<Integer> indices) {
        int index = -1;
        float rPrev = 0.0F;
        for (Integer number : indices) {
            int idx = number;
            FaceBox rectCurrent = this.rects.get(idx);
            if (rectCurrent.getBounds().width() > 0.0F && rectCurrent.getBounds().height() > 0.0F) {
                float rCurrent;
                if (bVertical) {
                    rCurrent = rectCurrent.getBounds().bottom;
                } else {
                    rCurrent = rectCurrent.getBounds().right;
                }

                if (rCurrent > rPrev) {
                    index = idx;
                    rPrev = rCurrent;
                }
            }
        }

        if (index >= 0 && index <= POS_COUNT) {
            return this.rects.get(index);
        }
        return null;
    }

    /**
     * Box with the smallest top or left edge among the listed boxes that have area; ties keep the
     * earlier index, and null means no box has area. The search starts at the image extent, so a
     * box must start before the far image edge to count.
     */
    public final FaceBox findFirstRect(boolean bVertical, List<Integer> indices) {
        float rPrev = (float) (bVertical ? this.imageSize.y : this.imageSize.x);
        int index = -1;
        for (Integer number : indices) {
            int idx = number;
            FaceBox rectCurrent = this.rects.get(idx);
            if (rectCurrent.getBounds().width() > 0.0F && rectCurrent.getBounds().height() > 0.0F) {
                float rCurrent;
                if (bVertical) {
                    rCurrent = rectCurrent.getBounds().top;
                } else {
                    rCurrent = rectCurrent.getBounds().left;
                }

                if (rCurrent < rPrev) {
                    index = idx;
                    rPrev = rCurrent;
                }
            }
        }

        if (index >= 0 && index <= POS_COUNT) {
            return this.rects.get(index);
        }
        return null;
    }

    /**
     * Returns a copy of the listed point with the largest y or x. The running maximum starts at 0,
     * so points at or before 0 never win, and the result is (0,0) when none is positive or the
     * list is empty or null. Each index must exist in the list.
     */
    public final PointF findMaxPoint(List<? extends PointF> points, boolean bVertical, int... indices) {
        float max = 0.0F;
        if (points != null && !points.isEmpty()) {
            PointF pos = new PointF(0.0F, 0.0F);
            for (int idx : indices) {
                PointF pTrans = points.get(idx);
                if (bVertical) {
                    if (max < pTrans.y) {
                        pos.set(pTrans.x, pTrans.y);
                        max = pTrans.y;
                    }
                } else {
                    if (max < pTrans.x) {
                        pos.set(pTrans.x, pTrans.y);
                        max = pTrans.x;
                    }
                }
            }

            return pos;
        }
        return new PointF(0.0F, 0.0F);
    }

    // Returns a copy of whichever point lies higher (vertical) or further left.
    public final PointF pickMinPoint(PointF p1, PointF p2, boolean bVertical) {
        // On equal coordinates p2 is returned, since only a strictly smaller p1 wins.
        if (bVertical) {
            return p1.y < p2.y ? new PointF(p1.x, p1.y) : new PointF(p2.x, p2.y);
        }
        return p1.x < p2.x ? new PointF(p1.x, p1.y) : new PointF(p2.x, p2.y);
    }

    /**
     * Mirror of findMaxPoint: the minimum starts at the image height or width, so only points
     * before that edge can win, and (0,0) comes back when none does or the list is null or empty.
     */
    public final PointF findMinPoint(List<? extends PointF> points, boolean bVertical, int... indices) {
        if (points != null && !points.isEmpty()) {
            PointF pos = new PointF(0.0F, 0.0F);
            float min = bVertical ? (float) this.imageSize.y : (float) this.imageSize.x;
            for (int idx : indices) {
                PointF pTrans = points.get(idx);
                if (bVertical) {
                    if (min > pTrans.y) {
                        pos.set(pTrans.x, pTrans.y);
                        min = pTrans.y;
                    }
                } else {
                    if (min > pTrans.x) {
                        pos.set(pTrans.x, pTrans.y);
                        min = pTrans.x;
                    }
                }
            }

            return pos;
        }
        return new PointF(0.0F, 0.0F);
    }

    /**
     * Takes x,y pairs as produced by mapPoints and returns (min, max) of the y values or the x
     * values. Example: pairs (5,30) and (8,10) with bVertical give (10, 30). An empty array leaves
     * min at the image extent and max at 0, so (0,0) is returned; an odd trailing value is
     * ignored.
     */
    public final PointF getRange(boolean bVertical, float[] fArrPos) {
        float rMin = (float) (bVertical ? this.imageSize.y : this.imageSize.x);
        int count = fArrPos.length / 2;
        float rMax = 0.0F;
        for (int i = 0; i < count; i++) {
            float rCurr = bVertical ? fArrPos[i * 2 + 1] : fArrPos[i * 2];
            if (rMin > rCurr) {
                rMin = rCurr;
            }

            if (rMax < rCurr) {
                rMax = rCurr;
            }
        }

        if (rMin > rMax) {
            return new PointF(0.0F, 0.0F);
        }
        return new PointF(rMin, rMax);
    }

    // Vertical extent of an eye contour (x = top, y = bottom), widened by 1.5.
    public final PointF getEyeVerticalSpan(List<? extends PointF> eyePoints) {
        // Top comes from contour points 0 to 8 and bottom from 8 to 15 plus 0, so the two halves
        // share points 0 and 8 and the contour needs sixteen points. Example: top 100 and bottom
        // 120 give (95, 125).
        PointF top = this.findMinPoint(eyePoints, true, 0, 1, 2, 3, 4, 5, 6, 7, 8);
        PointF bottom = this.findMaxPoint(eyePoints, true, 8, 9, 10, 11, 12, 13, 14, 15, 0);
        return this.spanPoints(new PointF(top.y, bottom.y), 1.5F);
    }

    public final int getOutHeight() {
        return this.outSize.y;
    }

    public final int getOutWidth() {
        return this.outSize.x;
    }

    public final float getDistanceScale() {
        return this.distanceScale;
    }

    @NonNull
    public final Face getFace() {
        return this.face;
    }

    @NonNull
    public final ArrayList<FaceBox> getRects() {
        return this.rects;
    }

    @NonNull
    public final Rect getFaceRect() {
        return this.faceRect;
    }

    @NonNull
    public final Point getImageSize() {
        return this.imageSize;
    }

    // True when any of the horizontal rects has an area and a changed scale.
    public final boolean hasVisibleCheek() {
        if (this.rects.size() < RECT_COUNT) {
            return false;
        }
        return this.rects.get(RECT_LEFT_CHEEK).hasArea()
                || this.rects.get(RECT_LEFT_EYES).hasArea()
                || this.rects.get(RECT_LEFT_EYE_LOWER).hasArea()
                || this.rects.get(RECT_RIGHT_EYES).hasArea()
                || this.rects.get(RECT_RIGHT_CHEEK).hasArea();
    }

    /**
     * Records a destination strip only when it has area, so zero-length boxes, heads and feet
     * leave no entry and getDrawRect falls back for them.
     */
    public final void addSubRect(boolean bVertical, Rect rRect, int index) {
        if (rRect.width() > 0 && rRect.height() > 0) {
            IndexedRect subRect = new IndexedRect(rRect, index);
            if (bVertical) {
                this.verticalSubRects.add(subRect);
            } else {
                this.horizontalSubRects.add(subRect);
            }
        }
    }

    @NonNull
    public final String getTag() {
        return this.tag;
    }

    /**
     * Builds thirteen boxes, each between two neighboring positions: eight full-width ones from
     * positions 0 to 8 and five full-height ones from positions 9 to 14. With fewer than POS_COUNT
     * positions it adds nothing, which later makes measure and process return early.
     */
    public final void buildExtraRects() {
        if (this.extraPositions.size() < POS_COUNT) {
            return;
        }
        // Each box takes the earlier position as r1 and the later as r2; when a landmark does not
        // lie before its successor along the axis, the box is marked flipped and collapses to zero
        // length.
        this.rects.add(new FaceBox(this.extraPositions.get(this.POS_FORE_TOP), this.extraPositions.get(this.POS_EYEBROW), this.imageSize, true));
        this.rects.add(new FaceBox(this.extraPositions.get(this.POS_EYEBROW), this.extraPositions.get(this.POS_EYE_TOP), this.imageSize, true));
        this.rects.add(new FaceBox(this.extraPositions.get(this.POS_EYE_TOP), this.extraPositions.get(this.POS_EYE_BOTTOM), this.imageSize, true));
        this.rects.add(new FaceBox(this.extraPositions.get(this.POS_EYE_BOTTOM), this.extraPositions.get(this.POS_SUBOCULAR), this.imageSize, true));
        this.rects.add(new FaceBox(this.extraPositions.get(this.POS_SUBOCULAR), this.extraPositions.get(this.POS_NOSE), this.imageSize, true));
        this.rects.add(new FaceBox(this.extraPositions.get(this.POS_NOSE), this.extraPositions.get(this.POS_LIPS_TOP), this.imageSize, true));
        this.rects.add(new FaceBox(this.extraPositions.get(this.POS_LIPS_TOP), this.extraPositions.get(this.POS_LIPS_BOTTOM), this.imageSize, true));
        this.rects.add(new FaceBox(this.extraPositions.get(this.POS_LIPS_BOTTOM), this.extraPositions.get(this.POS_CHIN), this.imageSize, true));
        this.rects.add(new FaceBox(this.extraPositions.get(this.POS_LEFT_CHEEK), this.extraPositions.get(this.POS_LEFT_EYES), this.imageSize, false));
        this.rects.add(new FaceBox(this.extraPositions.get(this.POS_LEFT_EYES), this.extraPositions.get(this.POS_LEFT_EYE_LOWER), this.imageSize, false));
        this.rects.add(new FaceBox(this.extraPositions.get(this.POS_LEFT_EYE_LOWER), this.extraPositions.get(this.POS_RIGHT_EYES), this.imageSize, false));
        this.rects.add(new FaceBox(this.extraPositions.get(this.POS_RIGHT_EYES), this.extraPositions.get(this.POS_RIGHT_EYE_LOWER), this.imageSize, false));
        this.rects.add(new FaceBox(this.extraPositions.get(this.POS_RIGHT_EYE_LOWER), this.extraPositions.get(this.POS_RIGHT_CHEEK), this.imageSize, false));
    }

    /**
     * Grows cNew to the larger value on each axis; example: cOld 700 by 1100 and cNew 800 by 1000
     * leave cNew at 800 by 1100. cOld is never changed.
     */
    public final void expandSize(Point cOld, Point cNew) {
        if (cOld.x > cNew.x) {
            cNew.x = cOld.x;
        }

        if (cOld.y > cNew.y) {
            cNew.y = cOld.y;
        }
    }

    /**
     * True as soon as any box has a scale other than 1; an empty list gives false.
     */
    public final boolean isRectsScaled() {
        for (FaceBox it : this.rects) {
            if (it.getScale() != 1.0F) {
                return true;
            }
        }
        return false;
    }

    /**
     * One band of the image between two landmark coordinates along a single axis: full-width rows
     * between two y values when vertical, full-height columns between two x values otherwise.
     * bounds holds the band in image pixels, clipped to size; scale is the factor the passes apply
     * to its length, and scaledRect is an int copy of the band that syncScaledRect refreshes.
     */
    public static final class FaceBox {
        @NonNull
        public final String tag = " [ RectData ] ";
        /**
         * Set to false only when the band starts at or past the far image edge, or through
         * setVisible; getDrawRect and toString read it, while the passes go by bounds and
         * isInside.
         */
        public boolean visible = true;
        public float scale = 1.0F;
        /**
         * Integer copy of the band read by the computeScaled methods; it is set from getRect at
         * construction and by syncScaledRect, and scale is not applied to it in this class.
         */
        @NonNull
        public Rect scaledRect = new Rect();
        public final boolean vertical;
        /**
         * Image size used for clipping and for the full cross extent, as passed to the
         * constructor; EditSession passes its own imageSize object.
         */
        @NonNull
        public final Point size;
        /**
         * True when the two coordinates arrived in reverse or equal order; mergeWith and
         * collapseAgainst compare it between boxes.
         */
        public boolean flipped;
        /**
         * Band extent in image pixels, kept as floats so landmark positions stay exact until
         * computeRect truncates them.
         */
        @NonNull
        public final RectF bounds;

        /**
         * Example, vertical with size 800 by 1000: r1.y 120 and r2.y 300 give bounds
         * (0,120)–(800,300); r1.y 950 and r2.y 1200 clip to (0,950)–(800,1000); r1.y 300 and r2.y
         * 120 give flipped bounds (0,120)–(800,120).
         */
        public FaceBox(@NonNull PointF r1, @NonNull PointF r2, @NonNull Point size, boolean vertical) {
            this.vertical = vertical;
            this.size = size;
            if (vertical) {
                // Equal coordinates also count as flipped. The points are swapped so r1 holds the
                // smaller one. A flipped box ends with zero-length bounds, which findFirstRect and
                // findLastRect pass over.
                if (!(r1.y < r2.y)) {
                    this.flipped = true;
                    PointF temp = r2;
                    r2 = r1;
                    r1 = temp;
                }

                if (r1.y >= (float) size.y) {
                    this.visible = false;
                    this.bounds = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
                } else {
                    // If both coordinates are negative, min clamps to 0 while max stays negative,
                    // so the band's length is negative and findFirstRect and findLastRect skip it.
                    float min = r1.y < 0.0F ? 0.0F : r1.y;
                    float max = !(r2.y < (float) size.y) ? (float) size.y : r2.y;
                    this.bounds = new RectF(0.0F, min, (float) size.x, max);
                }
            } else {
                if (!(r1.x < r2.x)) {
                    this.flipped = true;
                    PointF temp = r2;
                    r2 = r1;
                    r1 = temp;
                }

                if (r1.x >= (float) size.x) {
                    this.visible = false;
                    this.bounds = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
                } else {
                    float min = r1.x < 0.0F ? 0.0F : r1.x;
                    float max = !(r2.x < (float) size.x) ? (float) size.x : r2.x;
                    this.bounds = new RectF(min, 0.0F, max, (float) size.y);
                }
            }

            // A reversed pair collapses to zero extent along the main axis.
            if (this.flipped) {
                if (vertical) {
                    this.bounds.set(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.top);
                } else {
                    this.bounds.set(this.bounds.left, this.bounds.top, this.bounds.left, this.bounds.bottom);
                }
            }

            this.scaledRect.set(this.getRect());
        }

        public final void setFlipped(boolean flipped) {
            this.flipped = flipped;
        }

        public final void setScale(float scale) {
            this.scale = scale;
        }

        public final void setScaledRect(@NonNull Rect rect) {
            this.scaledRect = rect;
        }

        /**
         * Clamps each edge of bounds into 0 to size, so a box reaching outside the image is cut to
         * it; an inverted box stays inverted.
         */
        public final void clampBounds() {
            if (this.bounds.left < 0.0F) {
                this.bounds.left = 0.0F;
            }

            if (this.bounds.left > (float) this.size.x) {
                this.bounds.left = (float) this.size.x;
            }

            if (this.bounds.top < 0.0F) {
                this.bounds.top = 0.0F;
            }

            if (this.bounds.top > (float) this.size.y) {
                this.bounds.top = (float) this.size.y;
            }

            if (this.bounds.right < 0.0F) {
                this.bounds.right = 0.0F;
            }

            if (this.bounds.right > (float) this.size.x) {
                this.bounds.right = (float) this.size.x;
            }

            if (this.bounds.bottom < 0.0F) {
                this.bounds.bottom = 0.0F;
            }

            if (this.bounds.bottom > (float) this.size.y) {
                this.bounds.bottom = (float) this.size.y;
            }
        }

        /**
         * With matching orientation and flip state, moves this band off rectCompare. Unflipped,
         * both edges are pushed to at least rectCompare's end, so this 100–200 against 50–150
         * becomes 150–200. Flipped, both are pulled to at most rectCompare's start. Boxes that
         * differ in either flag are left unchanged.
         */
        public final void mergeWith(@NonNull FaceBox rectCompare) {
            if (rectCompare.vertical == this.vertical && rectCompare.flipped == this.flipped) {
                float rPrev = this.vertical ? rectCompare.bounds.top : rectCompare.bounds.left;
                float rNext = this.vertical ? rectCompare.bounds.bottom : rectCompare.bounds.right;
                float rTopPrev = this.vertical ? this.bounds.top : this.bounds.left;
                float rTopNext = this.vertical ? this.bounds.bottom : this.bounds.right;
                float rBottomPrev;
                if (this.flipped) {
                    rTopPrev = rTopPrev > rPrev ? rPrev : rTopPrev;
                    rBottomPrev = rTopNext > rPrev ? rPrev : rTopNext;
                } else {
                    rTopPrev = rTopPrev < rNext ? rNext : rTopPrev;
                    rBottomPrev = rTopNext < rNext ? rNext : rTopNext;
                }

                if (this.vertical) {
                    this.bounds.top = rTopPrev;
                    this.bounds.bottom = rBottomPrev;
                } else {
                    this.bounds.left = rTopPrev;
                    this.bounds.right = rBottomPrev;
                }
            }
        }

        /**
         * With matching orientation and opposite flip states, collapses this band to zero length:
         * at its start when rectStart is flipped, at its end otherwise. Returns whether it
         * collapsed.
         */
        public final boolean collapseAgainst(@NonNull FaceBox rectStart) {
            if (rectStart.vertical == this.vertical && rectStart.flipped != this.flipped) {
                if (this.vertical) {
                    if (rectStart.flipped) {
                        this.bounds.bottom = this.bounds.top;
                    } else {
                        this.bounds.top = this.bounds.bottom;
                    }
                } else if (rectStart.flipped) {
                    this.bounds.right = this.bounds.left;
                } else {
                    this.bounds.left = this.bounds.right;
                }

                return true;
            }
            return false;
        }

        @Nullable
        public final Rect getFootRect() {
            return this.computeFootRect(this.size);
        }

        /**
         * Region from the band's end to the canvas end, spanning the canvas across; null when the
         * end lies within half a pixel of the canvas edge, so a sub-pixel remainder is not drawn.
         */
        @Nullable
        public final Rect computeFootRect(@NonNull Point sizeCanvas) {
            if (this.vertical) {
                if (this.bounds.bottom > (float) sizeCanvas.y - 0.5F) {
                    return null;
                }
                return new Rect(0, (int) this.bounds.bottom, sizeCanvas.x, sizeCanvas.y);
            }
            if (this.bounds.right > (float) sizeCanvas.x - 0.5F) {
                return null;
            }
            return new Rect((int) this.bounds.right, 0, sizeCanvas.x, sizeCanvas.y);
        }

        @Nullable
        public final Rect getHeadRect() {
            return this.computeHeadRect(this.size);
        }

        /**
         * Region from the canvas start to the band's start; null when the start is below 0.5,
         * which covers bands starting at 0.
         */
        @Nullable
        public final Rect computeHeadRect(@NonNull Point sizeCanvas) {
            if (this.vertical) {
                if (this.bounds.top < 0.5F) {
                    return null;
                }
                return new Rect(0, 0, sizeCanvas.x, (int) this.bounds.top);
            }
            if (this.bounds.left < 0.5F) {
                return null;
            }
            return new Rect(0, 0, (int) this.bounds.left, sizeCanvas.y);
        }

        public final boolean isVisible() {
            return this.visible;
        }

        @NonNull
        public final RectF getBounds() {
            return this.bounds;
        }

        public final boolean isFlipped() {
            return this.flipped;
        }

        public final float getScale() {
            return this.scale;
        }

        @NonNull
        public final Rect getScaledRect() {
            return this.scaledRect;
        }

        @NonNull
        public final Point getSize() {
            return this.size;
        }

        public final boolean isVertical() {
            return this.vertical;
        }

        @NonNull
        public final Rect getRect() {
            return this.computeRect(this.size);
        }

        /**
         * The int casts truncate toward zero, so bounds 120.7 to 300.9 give rows 120 to 300.
         */
        @NonNull
        public final Rect computeRect(@NonNull Point sizeCanvas) {
            if (this.vertical) {
                return new Rect(0, (int) this.bounds.top, sizeCanvas.x, (int) this.bounds.bottom);
            }
            return new Rect((int) this.bounds.left, 0, (int) this.bounds.right, sizeCanvas.y);
        }

        @Nullable
        public final Rect getScaledFootRect() {
            return this.computeScaledFootRect(this.size);
        }

        /**
         * Like computeFootRect but from scaledRect, with an exact integer comparison instead of
         * the half-pixel margin.
         */
        @Nullable
        public final Rect computeScaledFootRect(@NonNull Point sizeCanvas) {
            if (this.vertical) {
                if (this.scaledRect.bottom >= sizeCanvas.y) {
                    return null;
                }
                return new Rect(0, this.scaledRect.bottom, sizeCanvas.x, sizeCanvas.y);
            }
            if (this.scaledRect.right >= sizeCanvas.x) {
                return null;
            }
            return new Rect(this.scaledRect.right, 0, sizeCanvas.x, sizeCanvas.y);
        }

        @Nullable
        public final Rect getScaledHeadRect() {
            return this.computeScaledHeadRect(this.size);
        }

        /**
         * Like computeHeadRect but from scaledRect; null when its start is 0 or less.
         */
        @Nullable
        public final Rect computeScaledHeadRect(@NonNull Point sizeCanvas) {
            if (this.vertical) {
                if (this.scaledRect.top <= 0) {
                    return null;
                }
                return new Rect(0, 0, sizeCanvas.x, this.scaledRect.top);
            }
            if (this.scaledRect.left <= 0) {
                return null;
            }
            return new Rect(0, 0, this.scaledRect.left, sizeCanvas.y);
        }

        @NonNull
        public final Rect getScaledSpan() {
            return this.computeScaledSpan(this.size);
        }

        @Override
        @NonNull
        public String toString() {
            String text;
            if (this.visible) {
                text = "rect : " + this.bounds + ", isVertical : " + this.vertical + ", head : " + this.getHeadRect() + ", foot : " + this.getFootRect();
            } else {
                text = " rect: Not Visible";
            }
            return text;
        }

        /**
         * scaledRect's range along the axis, stretched across the canvas on the other axis.
         */
        @NonNull
        public final Rect computeScaledSpan(@NonNull Point sizeCanvas) {
            if (this.vertical) {
                return new Rect(0, this.scaledRect.top, sizeCanvas.x, this.scaledRect.bottom);
            }
            return new Rect(this.scaledRect.left, 0, this.scaledRect.right, sizeCanvas.y);
        }

        @NonNull
        public final String getTag() {
            return this.tag;
        }

        /**
         * Compares the unscaled rect with the image; Rect.contains tests only the inner rect's
         * edge positions, so a zero-length band within the image counts as inside and is passed on
         * to drawing.
         */
        public final boolean isInside() {
            Rect bounds = new Rect(0, 0, this.size.x, this.size.y);
            return bounds.contains(this.getRect());
        }

        /**
         * Needs positive width and height and a scale other than 1, so an unscaled band never
         * counts; hasVisibleCheek relies on this to decide whether the horizontal pass runs.
         */
        public final boolean hasArea() {
            Rect rc = this.getRect();
            return rc.width() > 0 && rc.height() > 0 && this.scale != 1.0F;
        }

        /**
         * Overwrites scaledRect in place with the unscaled rect, discarding any earlier value;
         * measure and process call it on every box first.
         */
        public final void syncScaledRect() {
            this.scaledRect.set(this.getRect());
        }

        public final void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    /**
     * Pairs a drawn destination strip with the box index or head/foot tag it came from; it stores
     * the Rect it is given.
     */
    public static final class IndexedRect {
        @NonNull
        public final Rect rect;
        public final int index;

        public IndexedRect(@NonNull Rect mRect, int index) {
            this.rect = mRect;
            this.index = index;
        }

        @NonNull
        public final Rect getRect() {
            return this.rect;
        }

        public final int getIndex() {
            return this.index;
        }

        @Override
        @NonNull
        public String toString() {
            return "  " + this.index + " : " + this.rect;
        }
    }

    /**
     * Instance wrapper over the static getters, reached through COMPANION, plus three groups of
     * vertical box indices.
     */
    public static final class EffectIndex {
        public EffectIndex() {
        }

        public final int getRectChin() {
            return EditSession.getRectChin();
        }

        public final int getRectEyeTop() {
            return EditSession.getRectEyeTop();
        }

        public final int getRectEyebrow() {
            return EditSession.getRectEyebrow();
        }

        public final int getRectHeadBottom() {
            return EditSession.getRectHeadBottom();
        }

        public final int getRectForeTop() {
            return EditSession.getRectForeTop();
        }

        public final int getRectHeadTop() {
            return EditSession.getRectHeadTop();
        }

        public final int getRectLeftEyeLower() {
            return EditSession.getRectLeftEyeLower();
        }

        public final int getRectLeftCheek() {
            return EditSession.getRectLeftCheek();
        }

        public final int getRectLeftEyes() {
            return EditSession.getRectLeftEyes();
        }

        public final int getRectLips() {
            return EditSession.getRectLips();
        }

        public final int getRectSubocular() {
            return EditSession.getRectSubocular();
        }

        public final int getRectNose() {
            return EditSession.getRectNose();
        }

        public final int getRectRightCheek() {
            return EditSession.getRectRightCheek();
        }

        public final int getRectRightEyes() {
            return EditSession.getRectRightEyes();
        }

        public final int getRectCount() {
            return EditSession.getRectCount();
        }

        public final int getRectEyeBottom() {
            return EditSession.getRectEyeBottom();
        }

        public final float getMaxScale() {
            return EditSession.getMaxScale();
        }

        public final float getMinScale() {
            return EditSession.getMinScale();
        }

        // The face's vertical thirds: forehead; brows to nose base; philtrum to chin.
        public final int[] getIndexA() {
            return new int[]{RECT_FORE_TOP};
        }

        public final int[] getIndexB() {
            return new int[]{RECT_EYEBROW, RECT_EYE_TOP, RECT_EYE_BOTTOM, RECT_SUBOCULAR};
        }

        public final int[] getIndexC() {
            return new int[]{RECT_NOSE, RECT_LIPS, RECT_CHIN};
        }
    }

    /**
     * Output of measure: strip values as eight ints per strip, with verticalRect null when the
     * boxes are incomplete and horizontalRect null when no horizontal pass applies. The
     * constructor copies both sizes into its own Points.
     */
    public static final class PropResult {
        @Nullable
        public final int[] verticalRect;
        @Nullable
        public int[] horizontalRect;
        @NonNull
        public Point contentSize = new Point();
        @NonNull
        public Point outputSize = new Point();

        public PropResult(@Nullable int[] verticalRect, @Nullable int[] horizontalRect, @NonNull Point cSize, @NonNull Point mSize) {
            this.verticalRect = verticalRect;
            this.horizontalRect = horizontalRect;
            this.contentSize.set(cSize.x, cSize.y);
            this.outputSize.set(mSize.x, mSize.y);
        }

        @NonNull
        public final Point getContentSize() {
            return this.contentSize;
        }

        @Nullable
        public final int[] getHorizontalRect() {
            return this.horizontalRect;
        }

        @NonNull
        public final Point getOutputSize() {
            return this.outputSize;
        }

        @Nullable
        public final int[] getVerticalRect() {
            return this.verticalRect;
        }

        /**
         * These setters store the given Point itself, unlike the constructor, which copies values
         * into its own Points.
         */
        public final void setContentSize(@NonNull Point size) {
            this.contentSize = size;
        }

        public final void setHorizontalRect(@Nullable int[] values) {
            this.horizontalRect = values;
        }

        public final void setOutputSize(@NonNull Point size) {
            this.outputSize = size;
        }
    }
}
