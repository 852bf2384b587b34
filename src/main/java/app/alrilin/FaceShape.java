/*
 * Keeps a 75-point face landmark set and everything needed to draw it on an Android Canvas, pick
 * points from it and reshape it. updateGeometry derives the face angle, sizes and several centre
 * points from fixed landmark numbers, and these derived values go stale until it runs again after
 * the points move. Each adjust method except adjustNostrils works the same way: it rotates a group
 * of points so a reference line is level, edits their coordinates and rotates them back. A tap
 * goes through hitTestLandmark or findNearestEyePoint, which set the selected index and call
 * updateRegion; that fills partType and selectedPoints, and applyRegion then reshapes the matching
 * part. Two eye radii travel with the points as "left,right" text, and the constructors build a
 * shape from strings, point lists, copies or a larger landmark set.
 */
package app.alrilin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import app.consent.DensityUtil;
import kotlin.Triple;
import app.mask.MaskAdapter;

import com.velvitia.face.follow.util.AppSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.Regex;

import kotlin.jvm.JvmField;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Code here treats getLandmark numbers as 1-based and pairs number n with list position n-1, as
 * selectPoints and setPoints show, while mirrorPoint and the write-back loops use landmarks.get
 * and landmarks.set with 0-based positions.
 */
public class FaceShape extends FaceLandmarks {

    /**
     * hasFullLandmarks compares the list size with this value, and selectPoints starts its search
     * for the lowest number from it. pointFlags has exactly this many entries, one per landmark.
     */
    public static final int landmarkCount = 75;

    // Vertical offset applied to eyelid outlines, in unrotated face space
    public static final float eyelidShift = 4.0F;

    /**
     * Static holder whose getters forward to the class's static getters, so they hand out the same
     * shared arrays.
     */
    @NotNull
    public static final Companion Companion = new Companion(null);

    /**
     * Log tag built from this class by the app's tag helper; getTag and Companion.getTag both
     * return it.
     */
    @NotNull
    public static final String TAG = AppSettings.INSTANCE.buildTag(FaceShape.class);

    // Points that are not offered for picking when the wrap mesh is shown
    @NotNull
    public static final int[] outerIndices = {6, 8, 15, 17, 57, 59, 61, 63, 65, 66, 68, 69, 70, 72, 73, 74, 75};

    // Points that are not offered for picking otherwise
    @NotNull
    public static final int[] innerIndices = {21, 28, 39, 40, 63, 64, 65, 66, 66, 67, 68};

    /**
     * Outline landmarks 1 to 18. Selecting one gives partType 1. adjustNose lays out this list
     * with 1 as its base, drawFullFace draws it as the perimeter, and centerOnTarget bounds the
     * face by this range.
     */
    @NotNull
    @JvmField
    public static final int[] contourIndices = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};

    /**
     * Landmarks 19 to 24, region mode 2. adjustBrow(true) evens the x spacing of these points.
     */
    @NotNull
    public static final int[] leftBrowIndices = {19, 20, 21, 22, 23, 24};

    /**
     * Outline 31-38 plus pupil 39, region mode 3. adjustEye finds landmark n at slot (n - 31) * 2,
     * so the list has to stay consecutive.
     */
    @NotNull
    public static final int[] leftEyeIndices = {31, 32, 33, 34, 35, 36, 37, 38, 39};

    /**
     * Pupil 40 followed by outline 41-48, region mode 5. adjustEye(false) uses 40 as its base, so
     * this list also has to stay consecutive.
     */
    @NotNull
    public static final int[] rightEyeIndices = {40, 41, 42, 43, 44, 45, 46, 47, 48};

    /**
     * Landmarks 25 to 30, region mode 4, evened by adjustBrow(false).
     */
    @NotNull
    public static final int[] rightBrowIndices = {25, 26, 27, 28, 29, 30};

    /**
     * Landmarks 49 to 55, region mode 6, which applyRegion hands to adjustNostrils.
     */
    @NotNull
    @JvmField
    public static final int[] noseIndices = {49, 50, 51, 52, 53, 54, 55};

    /**
     * Landmarks 56 to 73, region mode 7. adjustMouth indexes its flat array with 56 as base, so
     * the entries must remain consecutive.
     */
    @NotNull
    @JvmField
    public static final int[] mouthIndices = {56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73};

    /**
     * Both eye outlines with the two pupils between them. findNearestEyePoint tests the points in
     * this order and takes the first hit, and drawEyeOutlines marks them when pupils are not
     * shown.
     */
    @NotNull
    public static final int[] eyeIndices = {31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48};

    /**
     * Landmark 39 is the centre used with leftEyeRadius and 40 the centre used with
     * rightEyeRadius. updateGeometry also measures faceAngle along the line from 39 to 40.
     */
    @NotNull
    public static final int[] pupilIndices = {39, 40};

    // 1 marks a landmark that is drawn as a small secondary dot
    @NotNull
    public static final int[] pointFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // 0=none, 1=contour, 2=left brow, 3=left eye, 4=right brow, 5=right eye, 6=nose, 7=mouth
    public int partType;
    /**
     * Radius of the circle around landmark 39. initDefaultRadii sets it when it is zero,
     * scaleLandmarks scales it by scaleY, and getScalePercent and setEyeScale read and set it as a
     * percentage of the 31-35 distance.
     */
    public float leftEyeRadius;
    /**
     * Same role as leftEyeRadius for landmark 40, measured against the 41-45 distance.
     */
    public float rightEyeRadius;
    /**
     * Copies of the points in the last matched region, filled by selectPoints; later edits to
     * landmarks do not reach these copies.
     */
    @NotNull
    public ArrayList<PointF> selectedPoints = new ArrayList<>();
    // Lowest landmark number of the selected part, -1 when nothing is selected
    public int selectedIndex2 = -1;
    /**
     * Three floats carried with the shape. Constructors start them at zero and the copy
     * constructor duplicates them; otherwise they are only read and replaced through getShift and
     * setShift.
     */
    @NotNull
    public Triple<Float, Float, Float> shift;

    /**
     * Leaves the landmark list to the superclass and only sets shift. The radii stay 0 until
     * something sets them or updateGeometry runs on a non-empty list.
     */
    public FaceShape() {
        shift = new Triple<>(0.0F, 0.0F, 0.0F);
    }

    public static final String getTag() {
        return TAG;
    }

    /**
     * Bridge for a Kotlin call with default arguments. Bit 2 of mask drops offx to 0 and bit 4
     * drops offy to 0, so mask 6 draws the labels exactly at the points. A non-null superCall is
     * rejected with an exception.
     */
    public static void drawPointNumbersDefault(FaceShape shape, Canvas canvas, int offx, int offy, int mask, Object superCall) {
        if (superCall != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: debug_draw_number");
        }
        shape.drawPointNumbers(canvas, (mask & 2) != 0 ? 0 : offx, (mask & 4) != 0 ? 0 : offy);
    }

    /**
     * Returns the shared static array itself rather than a copy, so a caller that writes into it
     * changes what every drawing and hit-test routine sees; the other index getters behave the
     * same.
     */
    public static final int[] getPupilIndices() {
        return pupilIndices;
    }

    public static final int[] getEyeIndices() {
        return eyeIndices;
    }

    public static final int[] getLeftBrowIndices() {
        return leftBrowIndices;
    }

    public static final int[] getLeftEyeIndices() {
        return leftEyeIndices;
    }

    public static final int[] getInnerIndices() {
        return innerIndices;
    }

    public static final int[] getOuterIndices() {
        return outerIndices;
    }

    public static final int[] getRightBrowIndices() {
        return rightBrowIndices;
    }

    public static final int[] getRightEyeIndices() {
        return rightEyeIndices;
    }

    /**
     * Takes a 0-based list position, unlike getLandmark, and overwrites that point in place with
     * otherPoint reflected across the vertical line x = centerPoint.x. y is copied unchanged and
     * centerPoint.y is not read. With centre x 540 and other x 500, the new x is 580.
     */
    public final void mirrorPoint(int index, PointF centerPoint, PointF otherPoint) {
        float mirroredX = centerPoint.x + (centerPoint.x - otherPoint.x);
        landmarks.get(index).set(mirroredX, otherPoint.y);
    }

    /**
     * Draws the 18 eye points where they land after rotating by minus faceAngle around
     * betweenEyes, so the dots show the level layout rather than the image positions. betweenEyes
     * and faceAngle come from the last updateGeometry.
     */
    public final void drawEyePoints(@NotNull Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        float[] pointsFloatNew = new float[eyeIndices.length * 2];
        Matrix m = new Matrix();
        m.reset();
        // Negating the angle undoes the tilt measured from landmark 39 to 40.
        float degcw = (float) -faceAngle;
        m.postRotate(degcw, betweenEyes.x, betweenEyes.y);
        int cnt = eyeIndices.length;
        for (int i = 0; i < cnt; i++) {
            int idx = eyeIndices[i];
            int idxnext = i * 2;
            pointsFloatNew[idxnext] = getLandmark(idx).x;
            pointsFloatNew[idxnext + 1] = getLandmark(idx).y;
        }
        // mapPoints rewrites the interleaved x,y array in place, so the same array is read back
        // for drawing.
        m.mapPoints(pointsFloatNew);
        cnt = eyeIndices.length;
        for (int i = 0; i < cnt; i++) {
            int idx = i * 2;
            canvas.drawCircle(pointsFloatNew[idx], pointsFloatNew[idx + 1], 3.0F, paint);
        }
    }

    public final void drawLandmarkPoints(@NotNull Canvas canvas) {
        int len = landmarks.size() * 2;
        float[] pointsFloatNew = new float[len];
        Matrix m = new Matrix();
        m.reset();
        float degcw = (float) -faceAngle;
        m.postRotate(degcw, noseCenter.x, noseCenter.y);
        int cnt = landmarks.size();
        for (int i = 0; i < cnt; i++) {
            // i + 1 because getLandmark numbers start at 1.
            PointF npt = getLandmark(i + 1);
            int idxnext = i * 2;
            pointsFloatNew[idxnext] = npt.x;
            pointsFloatNew[idxnext + 1] = npt.y;
        }
        m.mapPoints(pointsFloatNew);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        int half = len / 2;
        for (int i = 0; i < half; i++) {
            int idx = i * 2;
            canvas.drawCircle(pointsFloatNew[idx], pointsFloatNew[idx + 1], 2.0F, paint);
        }
    }

    /**
     * Stores a copy, so the caller can reuse and change its PointF. The FaceLandmarks constructor
     * relies on this when it fills one scratch point for two different landmarks.
     */
    public final void addPoint(PointF point) {
        PointF npoint = new PointF(point.x, point.y);
        landmarks.add(npoint);
    }

    public final void compareLandmarkHeights(@NotNull float[] tmp, float value, int first, int second, int base, float ratio) {
        float firstY = tmp[(first - base) * 2 + 1];
        float secondY = tmp[(second - base) * 2 + 1];
    }

    /**
     * Appends a copy of landmark number index from another set, growing this list by one. The
     * conversion constructor uses it to lay the points down in order.
     */
    public final void copyPoint(FaceLandmarks lms, int index) {
        PointF pt = lms.getLandmark(index);
        PointF npt = new PointF(pt.x, pt.y);
        landmarks.add(npt);
    }

    /**
     * Produces the "left,right" text that parseRadii reads back; radii 12.5 and 13.0 give
     * "12.5,13.0".
     */
    @NotNull
    public final String getRadiiString() {
        return leftEyeRadius + "," + rightEyeRadius;
    }

    /**
     * Adds the i-th delta to the i-th point in place. An empty list, or one whose size differs
     * from the landmark count, leaves everything untouched. Fed with diffPoints(other), it moves
     * every point onto other: (10,10) plus delta (5,-2) becomes (15,8). Derived fields are not
     * refreshed here.
     */
    public final void offsetPoints(@NotNull List<? extends PointF> pf_list) {
        if (pf_list.isEmpty() || pf_list.size() != landmarks.size()) return;
        for (int dr = landmarks.size(), i = 0; i < dr; i++) {
            PointF pt = pf_list.get(i);
            landmarks.get(i).offset(pt.x, pt.y);
        }
    }

    /**
     * The upper path runs from 31 to 35 and the lower path from 35 back to 31. Each is drawn first
     * with the shadow paint and then with the main paint, so the main stroke ends on top. Corner
     * landmarks 31 and 35 get dots.
     */
    @Override
    public void drawLeftEye(@NotNull Canvas canvas, float scale, @NotNull Paint paint, @NotNull Paint paint_shadow, @NotNull Paint paint_dot) {
        int toe = 31, instep = 32, heel = 33, mid = 34, toe2 = 35, instep2 = 36, heel2 = 37, mid2 = 38;
        Path path = buildPath(toe, instep, heel, mid, toe2);
        canvas.drawPath(path, paint_shadow);
        canvas.drawPath(path, paint);
        path = buildPath(toe2, instep2, heel2, mid2, toe);
        canvas.drawPath(path, paint_shadow);
        canvas.drawPath(path, paint);
        drawLandmarkCircle(canvas, scale, toe, paint_dot);
        drawLandmarkCircle(canvas, scale, toe2, paint_dot);
    }

    /**
     * Recomputes derived values from fixed landmark numbers, so the list must already hold those
     * numbers. An empty list returns early and keeps the old values.
     */
    public final void updateGeometry() {
        if (landmarks.isEmpty()) return;

        // The width runs between landmarks 3 and 11 and the height between 16 and 7. drawFullFace
        // sizes its dots from faceWidth.
        faceWidth = getDistance(3, 11);
        faceHeight = getDistance(16, 7);
        PointF lm1 = getLandmark(40);
        PointF lm2 = getLandmark(39);
        // Angle in degrees of the line from pupil 39 to pupil 40. With 39 at (100,200) and 40 at
        // (200,210), atan2(10,100) gives about 5.7. A positive value means 40 sits lower on a
        // y-down canvas.
        faceAngle = Math.atan2((double) lm1.y - lm2.y, (double) lm1.x - lm2.x) * 180.0 / Math.PI;
        leftEyeCenter = getMidpointLandmark(31, 35);
        rightEyeCenter = getMidpointLandmark(41, 45);
        betweenEyes = getMidpointLandmark(31, 41);
        // leftBrowCenter is the midpoint of the 49-50 and 52-54 midpoints. rightBrowCenter takes x
        // from the 56-62 midpoint and y from the 59-71 midpoint.
        PointF center = midpoint(getMidpointLandmark(50, 49), getMidpointLandmark(54, 52));
        leftBrowCenter = new PointF(center.x, center.y);
        rightBrowCenter = new PointF(getMidpointLandmark(62, 56).x, getMidpointLandmark(59, 71).y);
        noseCenter = midpoint(getMidpointLandmark(33, 43), getMidpointLandmark(72, 70));
        // If either radius is 0, both are recomputed, so a shape loaded without radii gets
        // defaults on its first update; a non-zero pair is kept.
        if (leftEyeRadius == 0.0F || rightEyeRadius == 0.0F) initDefaultRadii();
    }

    /**
     * The first path walks from corner 56 through 57-61 to corner 62, and the second returns
     * through 69-73 to 56. Shadow paint goes first so the main stroke stays visible, and both
     * corners get dots.
     */
    @Override
    public void drawMouth(@NotNull Canvas canvas, float scale, @NotNull Paint paint, @NotNull Paint paint_shadow, @NotNull Paint paint_dot) {
        int toe = 56, instep = 57, heel = 58, heel2 = 59, hip = 60, instep2 = 61, toe2 = 62;
        Path path = buildPath(toe, instep, heel, heel2, hip, instep2, toe2);
        canvas.drawPath(path, paint_shadow);
        canvas.drawPath(path, paint);
        int toe3 = 69, instep3 = 70, heel3 = 71, heel4 = 72, hip2 = 73;
        path = buildPath(toe2, toe3, instep3, heel3, heel4, hip2, toe);
        canvas.drawPath(path, paint_shadow);
        canvas.drawPath(path, paint);
        drawLandmarkCircle(canvas, scale, toe, paint_dot);
        drawLandmarkCircle(canvas, scale, toe2, paint_dot);
    }

    /**
     * Fits the face outline into a width-by-height target and moves it by its offset from
     * ptTargetCenterFace. Nothing happens on an empty list.
     */
    public final void centerOnTarget(int width, int height, @NotNull PointF ptTargetCenterFace) {
        if (landmarks.size() == 0) return;
        // The right and bottom of the returned rect are added to its left and top to form the
        // working rect used below.
        Rect current = getBoundingRect(1, 18);
        int x = current.left;
        int y = current.top;
        int newW = current.right;
        int newH = current.bottom;
        current = new Rect(x, y, x + newW, y + newH);
        int lw = current.width();
        int lh = current.height();
        // Each axis only ever shrinks, and only when the rect is larger than the target. A
        // 1200-wide outline in a 1000-wide target gives 1000/1200, about 0.833, while a 900-wide
        // one keeps 1. The two factors are independent, so the aspect ratio can change.
        float scalew = lw > width ? width / (float) lw : 1f;
        float scaleh = lh > height ? height / (float) lh : 1f;
        if (scalew != 1f || scaleh != 1f) scaleLandmarks(scalew, scaleh);
        // The int cast drops the fraction. The working rect is moved by this gap and then tested
        // against the target bounds.
        int mx = (int) (noseCenter.x - ptTargetCenterFace.x);
        int my = (int) (noseCenter.y - ptTargetCenterFace.y);
        current.offset(mx, my);
        // keep the shifted face inside the target bounds
        if (current.left < 0) mx = mx - current.left;
        // With width 1000, a moved rect whose right edge is at 1030 reduces mx by 30; a left edge
        // at -20 raises it by 20. When both ends overflow, both corrections apply.
        if (current.right >= width) mx = mx - (current.right - width);
        if (current.top < 0) my = my - current.top;
        if (current.bottom >= height) my = my - (current.bottom - height);
        PointF diff = new PointF(mx, my);
        // offsetAllLandmarks applies the final integer shift to every landmark.
        offsetAllLandmarks(diff);
    }

    /**
     * Traces 51 to 55 and then 55 through 50 and 49 back to 51, shadow first, with dots on the two
     * ends, 55 and 51.
     */
    @Override
    public void drawLowerLip(@NotNull Canvas canvas, float scale, @NotNull Paint paint, @NotNull Paint paint_shadow, @NotNull Paint paint_dot) {
        int toe = 51, instep = 52, heel = 53, mid = 54, toe2 = 55, instep2 = 50, heel2 = 49;
        Path path = buildPath(toe, instep, heel, mid, toe2);
        canvas.drawPath(path, paint_shadow);
        canvas.drawPath(path, paint);
        path = buildPath(toe2, instep2, heel2, toe);
        canvas.drawPath(path, paint_shadow);
        canvas.drawPath(path, paint);
        drawLandmarkCircle(canvas, scale, toe2, paint_dot);
        drawLandmarkCircle(canvas, scale, toe, paint_dot);
    }

    /**
     * Writes each landmark's number beside it. The pre-increment inside the loop both advances the
     * loop and makes the labels run from 1, matching getLandmark.
     */
    public final void drawPointNumbers(@NotNull Canvas canvas, int offx, int offy) {
        int ix, n;
        PointF pt;
        Paint paint;

        paint = new Paint();
        paint.setTextSize(11f);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        for (ix = 0, n = landmarks.size(); ix < n; ) {
            pt = getLandmark(++ix);
            float cx = pt.x;
            float cy = pt.y;
            canvas.drawText(String.valueOf(ix), cx + (float) offx, cy + (float) offy, paint);
        }
    }

    /**
     * Mirror of drawLeftEye for outline 41-48, with dots on corners 41 and 45.
     */
    @Override
    public void drawRightEye(@NotNull Canvas canvas, float scale, @NotNull Paint paint, @NotNull Paint paint_shadow, @NotNull Paint paint_dot) {
        int toe = 41, instep = 42, heel = 43, mid = 44, toe2 = 45, instep2 = 46, heel2 = 47, mid2 = 48;
        Path path = buildPath(toe, instep, heel, mid, toe2);
        canvas.drawPath(path, paint_shadow);
        canvas.drawPath(path, paint);
        path = buildPath(toe2, instep2, heel2, mid2, toe);
        canvas.drawPath(path, paint_shadow);
        canvas.drawPath(path, paint);
        drawLandmarkCircle(canvas, scale, toe, paint_dot);
        drawLandmarkCircle(canvas, scale, toe2, paint_dot);
    }

    public final void drawOverlay(@NotNull Canvas canvas) {
    }

    /**
     * Straight-line distance between two numbered landmarks; (0,0) and (3,4) give 5.
     */
    public final float pointDistance(int lm1, int lm2) {
        PointF pt1 = getLandmark(lm1);
        PointF pt2 = getLandmark(lm2);
        return (float) Math.sqrt(Math.pow(pt1.x - pt2.x, 2) + Math.pow(pt1.y - pt2.y, 2));
    }

    /**
     * Marks the listed landmarks, skipping numbers beyond the current list size and skipping
     * indexTop, which callers draw as a cross instead. The flagged numbers are 32, 34, 36, 38, 42,
     * 44, 46 and 48.
     */
    public final void drawIndexedPoints(Canvas canvas, int[] indices, int indexTop) {
        Paint whiteFill = new Paint();
        whiteFill.setStyle(Paint.Style.FILL);
        whiteFill.setColor(Color.WHITE);

        Paint blackStroke = new Paint();
        blackStroke.setStyle(Paint.Style.STROKE);
        blackStroke.setColor(Color.BLACK);

        Paint grayFill = new Paint();
        grayFill.setStyle(Paint.Style.FILL);
        grayFill.setColor(Color.LTGRAY);
        for (int i : indices) {
            int index = i - 1;
            if (index >= landmarks.size() || i == indexTop)
                continue;
            PointF pt = getLandmark(i);

            // An unflagged point gets a black ring of radius 3 under a white dot of radius 2; a
            // flagged one gets a 1-pixel grey dot.
            if (pointFlags[index] == 0) {
                canvas.drawCircle(pt.x, pt.y, 3f, blackStroke);
                canvas.drawCircle(pt.x, pt.y, 2f, whiteFill);
            } else {
                canvas.drawCircle(pt.x, pt.y, 1f, grayFill);
            }
        }
    }

    /**
     * Draws either the two pupil circles or the two eye outlines, then point marks for the
     * matching list, then a cross on indexTop when it is positive.
     */
    public final void drawEyeOutlines(@NotNull Canvas canvas, int indexTop, boolean drawIndex, boolean drawPupils) {
        Paint paint_eye = new Paint();
        paint_eye.setStrokeWidth(1f);
        paint_eye.setColor(Color.WHITE);
        paint_eye.setDither(true);
        paint_eye.setStyle(Paint.Style.STROKE);
        paint_eye.setStrokeJoin(Paint.Join.ROUND);
        paint_eye.setStrokeCap(Paint.Cap.ROUND);
        paint_eye.setAntiAlias(true);
        // Alpha 100 of 255 keeps the outline partly transparent over the image.
        paint_eye.setAlpha(100);
        int[] indices;
        if (drawPupils) {
            indices = pupilIndices;
            Paint paint_pupil = new Paint();
            paint_pupil.setColor(Color.GREEN);
            paint_pupil.setStyle(Paint.Style.STROKE);
            // Green two-on, two-off dashes with phase 1; the circles use leftEyeRadius around 39
            // and rightEyeRadius around 40.
            paint_pupil.setPathEffect(new DashPathEffect(new float[]{2f, 2f, 2f, 2f}, 1f));
            paint_pupil.setStrokeWidth(2f);
            PointF pt = getLandmark(39);
            canvas.drawCircle(pt.x, pt.y, leftEyeRadius, paint_pupil);
            pt = getLandmark(40);
            canvas.drawCircle(pt.x, pt.y, rightEyeRadius, paint_pupil);
        } else {
            indices = eyeIndices;
            // Repeating 31 and 32 at the end closes the loop. createPath starts between 31 and 32,
            // so the final segment from 31 to 32 passes back over that start.
            Path path_eyes = createPath(31, 32, 33, 34, 35, 36, 37, 38, 31, 32);
            canvas.drawPath(path_eyes, paint_eye);
            path_eyes = createPath(41, 42, 43, 44, 45, 46, 47, 48, 41, 42);
            canvas.drawPath(path_eyes, paint_eye);
        }
        drawIndexedPoints(canvas, indices, indexTop);
        if (indexTop > 0) {
            PointF pf2 = getLandmark(indexTop);
            if (pf2 == null) return;
            drawCross(canvas, pf2);
        }
    }

    /**
     * Draws the whole face with every part outlined. The point marks hide innerIndices, or
     * outerIndices when isWrap is set; these are the same lists findNearestLandmark ignores when
     * picking.
     */
    public final void drawZalleTix(@NotNull Canvas canvas, int indexTop, boolean isWrap) {
        int[] indices = (innerIndices);
        if (isWrap) indices = (outerIndices);
        drawFullFace(canvas, indexTop, indices, true, true, true, true, true);
    }

    /**
     * Outlines the requested parts, then marks every landmark that is neither excluded nor
     * indexTop, and finally draws a cross on indexTop.
     */
    public final void drawFullFace(@NotNull Canvas canvas, int indexTop, @Nullable int[] excludeIndices, boolean drawPerimeter, boolean drawBrows, boolean drawEyes, boolean drawNose, boolean drawMouth) {
        Paint paint_edges = new Paint();
        paint_edges.setStrokeWidth(1f);
        paint_edges.setColor(Color.WHITE);
        paint_edges.setDither(true);
        paint_edges.setStyle(Paint.Style.STROKE);
        paint_edges.setStrokeJoin(Paint.Join.ROUND);
        paint_edges.setStrokeCap(Paint.Cap.ROUND);
        // CornerPathEffect(8) rounds each corner of the polylines with radius 8.
        paint_edges.setPathEffect(new CornerPathEffect(8f));
        paint_edges.setAntiAlias(true);
        paint_edges.setAlpha(100);

        Path path;
        if (drawPerimeter) {
            // Closed perimeter through 1-18; the trailing 1,2 finish the loop at the starting
            // midpoint, as in drawEyeOutlines.
            path = createPath(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 1, 2);
            canvas.drawPath(path, paint_edges);
        }
        if (drawBrows) {
            // Each brow path starts between its last and first points, 24 and 19 or 30 and 25 in
            // ring order, and repeats them to close.
            path = createPath(24, 19, 20, 21, 22, 23, 24, 19);
            canvas.drawPath(path, paint_edges);
            path = createPath(25, 26, 27, 28, 29, 30, 25, 26);
            canvas.drawPath(path, paint_edges);
        }
        if (drawEyes) {
            path = createPath(31, 32, 33, 34, 35, 36, 37, 38, 31, 32);
            canvas.drawPath(path, paint_edges);
            path = createPath(41, 42, 43, 44, 45, 46, 47, 48, 41, 42);
            canvas.drawPath(path, paint_edges);
        }
        if (drawNose) {
            // The nose path visits 49, then 51-55, then 50, back to 49 and on to 51.
            path = createPath(49, 51, 52, 53, 54, 55, 50, 49, 51);
            canvas.drawPath(path, paint_edges);
        }
        if (drawMouth) {
            // The outer mouth ring is 56-65; the inner ring is 56, 66-68, 62, 69-73. Each repeats
            // its first two numbers to close.
            path = createPath(56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 56, 57);
            canvas.drawPath(path, paint_edges);
            path = createPath(56, 66, 67, 68, 62, 69, 70, 71, 72, 73, 56, 66);
            canvas.drawPath(path, paint_edges);
        }

        Paint paint_landmark = new Paint();
        paint_landmark.setStyle(Paint.Style.FILL);
        paint_landmark.setColor(Color.WHITE);
        Paint paint_shadow = new Paint();
        paint_shadow.setStyle(Paint.Style.FILL);
        paint_shadow.setColor(Color.BLACK);
        paint_shadow.setAlpha(150);
        Paint paint_dot = new Paint();
        paint_dot.setStyle(Paint.Style.FILL);
        paint_dot.setColor(Color.LTGRAY);
        // dot size grows with the face width
        float rx = (float) faceWidth / 280f;
        if (rx < 1f) rx = 1f;
        float r = 1f;
        r *= rx;
        // With faceWidth 560, rx is 2, so flagged dots get radius 2, the white fill 3 and its
        // black shadow 3.6. Any faceWidth below 280 keeps the base radius of 1.
        float rs = r * 1.5f;
        float ro = r * 1.8f;
        int count = landmarks.size();
        PointF pf2;
        // pointFlags is indexed by list position, so this loop needs the list to hold no more than
        // its 75 entries.
        for (int i = 0; i < count; i++) {
            if (excludeIndices != null) {
                boolean track = false;
                // Linear scan of the exclusion list against the 1-based number.
                for (int idx : excludeIndices) {
                    if (idx == i + 1)
                        track = true;
                }
                if (track)
                    continue;
            }
            if (i + 1 == indexTop) continue;
            PointF pf = getLandmark(i + 1);
            if (pointFlags[i] == 0) {
                // The larger dark circle goes first so the white dot on top keeps a dark rim.
                canvas.drawCircle(pf.x, pf.y, ro, paint_shadow);
                canvas.drawCircle(pf.x, pf.y, rs, paint_landmark);
            } else {
                canvas.drawCircle(pf.x, pf.y, r, paint_dot);
            }
        }
        if (indexTop > 0) {
            pf2 = getLandmark(indexTop);
            if (pf2 == null) return;
            drawCross(canvas, pf2);
        }
    }

    // Mirrors the shape horizontally around the image center, swapping left and right landmarks
    public final void mirrorPoints(int width, int height) {
        // mirrorPoint reads only x from this centre, so the reflection is across the image's
        // vertical centre line.
        PointF centerPoint = new PointF(width / 2.0F, height / 2.0F);
        // The copy is taken first because the pairs are swapped: entry 0 is written from entry 12
        // and later entry 12 from entry 0, which needs the old value. Entries mapped to themselves
        // (6, 15, 52, 58, 63, 66, 70, 73, 74) only get their x reflected.
        List<PointF> cp = new ArrayList<>();
        int i, CNUM2 = landmarks.size();
        for (i = 0; i < CNUM2; i++) {
            PointF sg = new PointF();
            sg.set(landmarks.get(i));
            cp.add(sg);
        }
        // Positions here are 0-based. Outline landmarks 1-13 swap end for end (1 with 13, 2 with
        // 12, and so on) with 7 fixed, and 14-18 swap the same way around a fixed 16.
        mirrorPoint(0, centerPoint, cp.get(12));
        mirrorPoint(1, centerPoint, cp.get(11));
        mirrorPoint(2, centerPoint, cp.get(10));
        mirrorPoint(3, centerPoint, cp.get(9));
        mirrorPoint(4, centerPoint, cp.get(8));
        mirrorPoint(5, centerPoint, cp.get(7));
        mirrorPoint(6, centerPoint, cp.get(6));
        mirrorPoint(7, centerPoint, cp.get(5));
        mirrorPoint(8, centerPoint, cp.get(4));
        mirrorPoint(9, centerPoint, cp.get(3));
        mirrorPoint(10, centerPoint, cp.get(2));
        mirrorPoint(11, centerPoint, cp.get(1));
        mirrorPoint(12, centerPoint, cp.get(0));
        mirrorPoint(13, centerPoint, cp.get(17));
        mirrorPoint(14, centerPoint, cp.get(16));
        mirrorPoint(15, centerPoint, cp.get(15));
        mirrorPoint(16, centerPoint, cp.get(14));
        mirrorPoint(17, centerPoint, cp.get(13));
        // Brows: landmark 19 takes 26, 20-23 take 27-30, 24 takes 25, and 25-30 take the reverse,
        // so the two brows exchange sides.
        mirrorPoint(18, centerPoint, cp.get(25));
        mirrorPoint(19, centerPoint, cp.get(26));
        mirrorPoint(20, centerPoint, cp.get(27));
        mirrorPoint(21, centerPoint, cp.get(28));
        mirrorPoint(22, centerPoint, cp.get(29));
        mirrorPoint(23, centerPoint, cp.get(24));
        mirrorPoint(24, centerPoint, cp.get(23));
        mirrorPoint(25, centerPoint, cp.get(18));
        mirrorPoint(26, centerPoint, cp.get(19));
        mirrorPoint(27, centerPoint, cp.get(20));
        mirrorPoint(28, centerPoint, cp.get(21));
        mirrorPoint(29, centerPoint, cp.get(22));
        // Eye outlines 31-38 and 41-48 trade places and pupils 39 and 40 swap. Reflecting both
        // pupils this way makes faceAngle come out with the opposite sign once it is recomputed.
        mirrorPoint(30, centerPoint, cp.get(40));
        mirrorPoint(31, centerPoint, cp.get(41));
        mirrorPoint(32, centerPoint, cp.get(42));
        mirrorPoint(33, centerPoint, cp.get(43));
        mirrorPoint(34, centerPoint, cp.get(44));
        mirrorPoint(35, centerPoint, cp.get(45));
        mirrorPoint(36, centerPoint, cp.get(46));
        mirrorPoint(37, centerPoint, cp.get(47));
        mirrorPoint(38, centerPoint, cp.get(39));
        mirrorPoint(39, centerPoint, cp.get(38));
        mirrorPoint(40, centerPoint, cp.get(30));
        mirrorPoint(41, centerPoint, cp.get(31));
        mirrorPoint(42, centerPoint, cp.get(32));
        mirrorPoint(43, centerPoint, cp.get(33));
        mirrorPoint(44, centerPoint, cp.get(34));
        mirrorPoint(45, centerPoint, cp.get(35));
        mirrorPoint(46, centerPoint, cp.get(36));
        mirrorPoint(47, centerPoint, cp.get(37));
        // Nose: 49 and 50 swap, 51 with 55, 52 with 54, and 53 stays fixed.
        mirrorPoint(48, centerPoint, cp.get(49));
        mirrorPoint(49, centerPoint, cp.get(48));
        mirrorPoint(50, centerPoint, cp.get(54));
        mirrorPoint(51, centerPoint, cp.get(53));
        mirrorPoint(52, centerPoint, cp.get(52));
        mirrorPoint(53, centerPoint, cp.get(51));
        mirrorPoint(54, centerPoint, cp.get(50));
        // Mouth: 56 with 62, 57 with 61, 58 with 60, 59 fixed; 63 with 65, 64 fixed; 66 with 68,
        // 67 fixed; 69 with 73, 70 with 72, 71 fixed. Landmarks 74 and 75 are only reflected.
        mirrorPoint(55, centerPoint, cp.get(61));
        mirrorPoint(56, centerPoint, cp.get(60));
        mirrorPoint(57, centerPoint, cp.get(59));
        mirrorPoint(58, centerPoint, cp.get(58));
        mirrorPoint(59, centerPoint, cp.get(57));
        mirrorPoint(60, centerPoint, cp.get(56));
        mirrorPoint(61, centerPoint, cp.get(55));
        mirrorPoint(62, centerPoint, cp.get(64));
        mirrorPoint(63, centerPoint, cp.get(63));
        mirrorPoint(64, centerPoint, cp.get(62));
        mirrorPoint(65, centerPoint, cp.get(67));
        mirrorPoint(66, centerPoint, cp.get(66));
        mirrorPoint(67, centerPoint, cp.get(65));
        mirrorPoint(68, centerPoint, cp.get(72));
        mirrorPoint(69, centerPoint, cp.get(71));
        mirrorPoint(70, centerPoint, cp.get(70));
        mirrorPoint(71, centerPoint, cp.get(69));
        mirrorPoint(72, centerPoint, cp.get(68));
        mirrorPoint(73, centerPoint, cp.get(73));
        mirrorPoint(74, centerPoint, cp.get(74));
        // Recomputes the angle and centres from the mirrored points.
        updateDerivedPoints();
    }

    // Reads "left,right" eye radii
    public final void parseRadii(@Nullable String sr) {
        // A null or empty string leaves both radii as they were.
        if (sr == null || sr.length() == 0) return;
        // Splits on each comma; a limit of 0 means no limit for Kotlin's Regex.split.
        List<String> rads = new Regex("\\,").split(sr, 0);
        // Fewer than two fields changes nothing, and fields after the second are ignored;
        // "12.5,13" gives 12.5 and 13.0.
        if (rads.size() < 2) return;
        // Float.valueOf throws NumberFormatException on non-numeric text. A bad second field
        // throws after the left radius has already been set.
        leftEyeRadius = Float.valueOf(rads.get(0));
        rightEyeRadius = Float.valueOf(rads.get(1));
    }

    /**
     * Builds an open five-point polyline along one lid, moved eyelidShift away from the eye: upper
     * lids move up and lower lids down in the frame where the eye line is level. The offset
     * therefore stays perpendicular to the eye line on a tilted face.
     */
    @NotNull
    public final Path createEyelidPath(boolean upperEyelid, boolean isLeft) {
        Matrix matrix = new Matrix();
        Matrix m2 = new Matrix();
        PointF center;
        int[] toklas;
        if (isLeft) {
            // Both lids run from corner 31 to corner 35: the upper one through 32-34, the lower
            // one through 38, 37 and 36.
            center = getMidpointLandmark(31, 35);
            if (upperEyelid)
                toklas = new int[]{31, 32, 33, 34, 35};
            else
                toklas = new int[]{31, 38, 37, 36, 35};
        } else {
            center = getMidpointLandmark(41, 45);
            if (upperEyelid)
                toklas = new int[]{41, 42, 43, 44, 45};
            else
                toklas = new int[]{41, 48, 47, 46, 45};
        }
        matrix.reset();
        // The pivot is the midpoint of the two corners, and the angle is faceAngle from the last
        // updateGeometry.
        matrix.postRotate((float) -faceAngle, center.x, center.y);
        float[] pointsFloat = new float[toklas.length * 2];
        for (int i = 0, i3 = toklas.length; i < i3; i++) {
            int i2 = i * 2;
            pointsFloat[i2] = getLandmark(toklas[i]).x;
            pointsFloat[i2 + 1] = getLandmark(toklas[i]).y;
        }
        matrix.mapPoints(pointsFloat);
        // move the lid away from the eye while the face is upright
        for (int i = 0, i3 = toklas.length; i < i3; i++) {
            int idx = i * 2 + 1;
            if (upperEyelid)
                pointsFloat[idx] -= eyelidShift;
            else
                pointsFloat[idx] += eyelidShift;
        }

        // A pure rotation is always invertible, so m2 undoes the first rotation and returns the
        // moved points to image space.
        matrix.invert(m2);
        m2.mapPoints(pointsFloat);

        Path returnPath = new Path();
        returnPath.reset();
        // The path is not closed, so callers get each lid as an open line.
        returnPath.moveTo(pointsFloat[0], pointsFloat[1]);
        for (int i = 1, stop = toklas.length; i < stop; i++) {
            int tr = i * 2;
            returnPath.lineTo(pointsFloat[tr], pointsFloat[tr + 1]);
        }
        return (returnPath);
    }

    /**
     * Only meaningful while pupil 39 or 40 is selected. It returns the radius as a truncated
     * percentage of that eye's corner distance: 15 over a 60-wide eye gives 25. Any other
     * selection, or none, yields 50.
     */
    public final int getScalePercent() {
        int rval;
        if (getSelectedIndex() < 0)
            return 50;
        if (getSelectedIndex() == 39)
            rval = (int) (leftEyeRadius * 100.0 / getDistance(31, 35));
        else if (getSelectedIndex() == 40)
            rval = (int) (rightEyeRadius * 100.0 / getDistance(41, 45));
        else
            return 50;
        return rval;
    }

    /**
     * Returns, per list position, the other shape's point minus this one. The other shape needs at
     * least as many points, and offsetPoints can apply the result.
     */
    @NotNull
    public final List<PointF> diffPoints(@NotNull FaceShape fi_apply) {
        List<PointF> pointFList = new ArrayList<>();
        for (int pcount = landmarks.size(), i = 0; i < pcount; i++) {
            PointF diff = new PointF(0f, 0f);
            PointF pco = landmarks.get(i);
            PointF pci = fi_apply.landmarks.get(i);
            diff.x = pci.x - pco.x;
            diff.y = pci.y - pco.y;
            pointFList.add(diff);
            new StringBuilder().append("-> ").append(i).append(" [").append(diff.x).append(", ").append(diff.y).append("]");
        }
        return pointFList;
    }

    /**
     * Square bounding the pupil circle around 39 or 40. The extra 1 on right and bottom lets the
     * truncated rect reach the far edge: centre (100.4,50.7) with radius 10 gives left 90, top 40,
     * right 111, bottom 61.
     */
    @NotNull
    public final Rect getPupilRect(boolean isLeft) {
        float radius;
        PointF center;
        if (isLeft) {
            radius = leftEyeRadius;
            center = getLandmark(39);
        } else {
            radius = rightEyeRadius;
            center = getLandmark(40);
        }
        float x = center.x;
        float y = center.y;
        return new Rect((int) (x - radius), (int) (y - radius), (int) (x + radius + 1.0F), (int) (y + radius + 1.0F));
    }

    @NotNull
    public final Triple<Float, Float, Float> getShift() {
        return shift;
    }

    public final float getLeftEyeRadius() {
        return leftEyeRadius;
    }

    public final float getRightEyeRadius() {
        return rightEyeRadius;
    }

    /**
     * Finds the tapped landmark among those not ignored, preferring the closest within a short run
     * of candidates. It records that landmark as the selection, updates the region and returns its
     * 1-based number, or -1 on a miss.
     */
    @Override
    public int hitTestLandmark(@Nullable Context context, float tappedX, float tappedY, float imgScale, @Nullable int[] ignoreIndices) {
        Rect touchArea = new Rect();
        // Touch radius is 12 dp in pixels, divided by imgScale × 0.55 when that product exceeds 1,
        // and never below 1. At 3 px per dp that is 36 px; with imgScale 4 the divisor is 2.2,
        // giving about 16.4.
        float r = DensityUtil.dpToPx(context, 12);
        float yay = imgScale * 0.550f;
        if (yay > 1.0f) r = r / yay;
        float radius = r < 1.0f ? 1.0f : r;
        PointF npt = new PointF(-1, -1);

        double distmax = -1;
        int found = -1;
        // once a hit is found, only a few more landmarks are examined
        int scanrange = 8;

        for (int lmindex = 0, lmn = landmarks.size(); lmindex < lmn; lmindex++) {
            boolean skip = false;
            if (ignoreIndices != null) {
                for (int idx : ignoreIndices) {
                    if (idx == lmindex + 1) {
                        skip = true;
                        break;
                    }
                }
            }
            if (!skip) {
                PointF lm = getLandmark(lmindex + 1);
                float lmX = lm.x;
                float lmY = lm.y;
                // Square box around the landmark, compared with the tap after truncating both to
                // int.
                touchArea.set((int) (lmX - radius), (int) (lmY - radius), (int) (lmX + radius), (int) (lmY + radius));
                boolean hit = touchArea.contains((int) tappedX, (int) tappedY);
                if (hit) {
                    double distance = Math.sqrt(Math.pow(tappedX - lm.x, 2) + Math.pow(tappedY - lm.y, 2));
                    // Among hits, the smaller Euclidean distance wins; found < 0 lets the first
                    // hit through.
                    if (found < 0 || distance < distmax) {
                        npt.set(lm.x, lm.y);
                        new StringBuilder().append("--> index: ").append(lmindex + 1).append(", dist: ").append(distance)
                                .append(", point (").append(lm.x).append(", ").append(lm.y).append(")");
                        distmax = distance;
                        found = lmindex + 1;
                    }
                }
            }
            // The counter starts dropping on the iteration of the first hit. The search therefore
            // covers that landmark and the next seven, ignored ones included, before stopping, so
            // a closer hit further down the list is not seen.
            if (found >= 0) scanrange--;
            if (scanrange <= 0) break;
        }
        if (found >= 0) {
            // The selection is recorded before updateRegion, which reads it to choose partType and
            // selectedPoints.
            getTouchPoint().set(npt.x, npt.y);
            setSelectedIndex(found);
            updateRegion();
            return found;
        }
        // On a miss, the touch point and selection become -1, and updateRegion then sets partType
        // to 0.
        getTouchPoint().set(-1f, -1f);
        setSelectedIndex(-1);
        updateRegion();
        return -1;
    }

    /**
     * Returns new points rotated by degcw around pc and leaves inputArray's points untouched.
     * Positive degrees turn clockwise on a y-down canvas.
     */
    @NotNull
    public final ArrayList<PointF> rotatePoints(float degcw, @NotNull PointF pc, @NotNull ArrayList<PointF> inputArray) {
        ArrayList<PointF> rotArray = new ArrayList<>();
        float[] coords = new float[inputArray.size() * 2];
        for (int pCount = inputArray.size(), i = 0; i < pCount; i++) {
            int fi = i * 2;
            coords[fi] = inputArray.get(i).x;
            coords[fi + 1] = inputArray.get(i).y;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degcw, pc.x, pc.y);
        matrix.mapPoints(coords);
        for (int pCount = inputArray.size(), i = 0; i < pCount; i++) {
            int npi = i * 2;
            rotArray.add(new PointF(coords[npi], coords[npi + 1]));
        }
        return rotArray;
    }

    /**
     * Mirroring, scaling, setPoints and several constructors refresh the derived values through
     * here.
     */
    @Override
    public void updateDerivedPoints() {
        updateGeometry();
    }

    @NotNull
    public final ArrayList<PointF> getSelectedPoints() {
        return selectedPoints;
    }

    /**
     * True only for exactly 75 points; a null list counts as not full.
     */
    @Override
    public boolean hasFullLandmarks() {
        return landmarks != null && landmarks.size() == landmarkCount;
    }

    public final int getSelectedIndex2() {
        return selectedIndex2;
    }

    /**
     * Dispatches on partType as last set by updateRegion. 1 hands the whole shape to
     * MaskAdapter.applyContour; 2 and 4 run adjustBrow for the left and right brow; 3 and 5 run
     * adjustEye; 6 runs adjustNostrils; 7 runs adjustMouth; 0 does nothing. Derived fields are not
     * refreshed afterwards.
     */
    @Override
    public void applyRegion() {
        switch (partType) {
            case 1:
                MaskAdapter.INSTANCE.applyContour(this);
                break;
            case 2:
                adjustBrow(true);
                break;
            case 3:
                adjustEye(true);
                break;
            case 4:
                adjustBrow(false);
                break;
            case 5:
                adjustEye(false);
                break;
            case 6:
                adjustNostrils();
                break;
            case 7:
                adjustMouth();
                break;
            default:
                break;
        }
    }

    /**
     * Deep copy, so the caller may change the points without touching selectedPoints.
     */
    @NotNull
    public final ArrayList<PointF> copySelectedPoints() {
        ArrayList<PointF> copies = new ArrayList<>();
        for (PointF pt : selectedPoints) {
            copies.add(new PointF(pt.x, pt.y));
        }
        return copies;
    }

    /**
     * Closed polygon through the numbered landmarks, each moved by minus pt_shift: landmark
     * (120,80) with shift (100,50) lands at (20,30). Fewer than two numbers give null, not an
     * empty path.
     */
    @Nullable
    public final Path createShiftedPath(@NotNull PointF pt_shift, @NotNull int... ppl) {
        Path returnPath = new Path();
        // With EVEN_ODD fill, overlapping areas of a self-crossing outline alternate between
        // inside and outside.
        returnPath.setFillType(Path.FillType.EVEN_ODD);
        if (ppl.length < 2)
            return null;

        PointF pt = getLandmark(ppl[0]);
        returnPath.moveTo(pt.x - pt_shift.x, pt.y - pt_shift.y);
        for (int i = 1, i2 = ppl.length; i < i2; i++) {
            pt = getLandmark(ppl[i]);
            returnPath.lineTo(pt.x - pt_shift.x, pt.y - pt_shift.y);
        }
        returnPath.close();
        return (returnPath);
    }

    /**
     * Same as createShiftedPath, except every point goes through m; m itself is only read.
     */
    @Nullable
    public final Path createTransformedPath(@NotNull Matrix m, @NotNull int... ppl) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        if (ppl.length < 2)
            return null;
        float[] pointsFloat = new float[ppl.length * 2];
        PointF pt;
        for (int i = 0, i2 = ppl.length; i < i2; i++) {
            pt = getLandmark(ppl[i]);
            int i3 = i * 2;
            pointsFloat[i3] = pt.x;
            pointsFloat[i3 + 1] = pt.y;
        }
        m.mapPoints(pointsFloat);
        path.moveTo(pointsFloat[0], pointsFloat[1]);
        for (int i = 1, i2 = ppl.length; i < i2; i++) {
            int idx = i * 2;
            path.lineTo(pointsFloat[idx], pointsFloat[idx + 1]);
        }
        path.close();
        return (path);
    }

    // Starts at the midpoint of the first two landmarks so that a closed outline has no visible seam
    @NotNull
    public final Path createPath(@NotNull int... idx) {
        Path path = new Path();
        // Fewer than two numbers yield an empty path, unlike the null returned by the shifted and
        // transformed builders.
        if (idx.length < 2)
            return path;
        PointF pt;

        PointF startPoint = getMidpointLandmark(idx[0], idx[1]);
        path.moveTo(startPoint.x, startPoint.y);
        // The first lineTo runs from the midpoint back to idx[0]. The path is left open, so
        // callers repeat the first two numbers to close a loop.
        for (int i : idx) {
            pt = getLandmark(i);
            path.lineTo(pt.x, pt.y);
        }
        return path;
    }

    /**
     * Flattens points into x,y pairs for Matrix.mapPoints: (1,2) and (3,4) give {1,2,3,4}.
     */
    public final float[] toFloatArray(PointF... pfs) {
        float[] result = new float[pfs.length * 2];
        for (int index = 0; index < pfs.length; index++) {
            PointF pf = pfs[index];
            result[index * 2] = pf.x;
            result[index * 2 + 1] = pf.y;
        }
        return result;
    }

    /**
     * Picks through hitTestLandmark, ignoring outerIndices when isOuter is set and innerIndices
     * otherwise.
     */
    public final int findNearestLandmark(@Nullable Context context, float tapX, float tapY, float scale_image, boolean isOuter) {
        int[] edgeIndex;
        if (isOuter) edgeIndex = outerIndices;
        else edgeIndex = innerIndices;
        return hitTestLandmark(context, tapX, tapY, scale_image, edgeIndex);
    }

    /**
     * Eye-only picking with an 8 dp radius, scaled the same way as in hitTestLandmark. It takes
     * the first hit in list order rather than the nearest, checks only pupils when isPupil is set,
     * and clears the selection on a miss.
     */
    public final int findNearestEyePoint(@Nullable Context context, float tapX, float tapY, float scale_image, boolean isEyes, boolean isPupil) {
        Rect touchArea = new Rect();
        float r = DensityUtil.dpToPx(context, 8);
        float yay = scale_image * 0.550f;
        if (yay > 1.0f) r = r / yay;
        float radius = r < 1.0f ? 1.0f : r;

        int[] list;
        if (isPupil)
            list = pupilIndices;
        else
            list = eyeIndices;
        for (int i : list) {
            if (i - 1 >= landmarks.size())
                continue;
            PointF pt = getLandmark(i);
            float lmX = pt.x;
            float lmY = pt.y;
            touchArea.set((int) (lmX - radius), (int) (lmY - radius), (int) (lmX + radius), (int) (lmY + radius));
            boolean hit = touchArea.contains((int) tapX, (int) tapY);
            if (hit) {
                getTouchPoint().set(pt.x, pt.y);
                setSelectedIndex(i);
                updateRegion();
                return i;
            }
        }
        getTouchPoint().set(-1f, -1f);
        setSelectedIndex(-1);
        updateRegion();
        return -1;
    }

    /**
     * Multiplies every coordinate in place. Both radii follow scaleY only, so scaleX 0.5 and
     * scaleY 0.8 turn radius 10 into 8. Derived values are recomputed at the end.
     */
    @Override
    public void scaleLandmarks(float scaleX, float scaleY) {
        for (int i = 0, n = landmarks.size(); i < n; i++) {
            landmarks.get(i).x *= scaleX;
            landmarks.get(i).y *= scaleY;
        }
        leftEyeRadius *= scaleY;
        rightEyeRadius *= scaleY;
        updateDerivedPoints();
    }

    /**
     * Sets each default radius to 1.1 times the distance from the pupil to landmark 33 or 43; a
     * distance of 20 gives 22.
     */
    public final void initDefaultRadii() {
        leftEyeRadius = (float) (getDistance(39, 33) * 1.1);
        rightEyeRadius = (float) (getDistance(40, 43) * 1.1);
    }

    public void adjustAllParts() {
        adjustEye(true);
        adjustEye(false);
        adjustNose();
        adjustBrow(true);
        adjustBrow(false);
        adjustNostrils();
        adjustMouth();
    }

    // Spreads the eye outline evenly along the eye axis; the lid heights are reshaped unless a curve point is being dragged
    public void adjustEye(boolean isLeft) {
        // These are the intermediate outline points. Selecting one of them sets direct, which
        // keeps every y as dragged and only re-spaces x.
        int[] curve = {32, 34, 36, 38};
        int[] curveRight = {42, 44, 46, 48};
        int[] toklas;
        int leftIdx;
        int rightIdx;
        if (isLeft) {
            toklas = leftEyeIndices;
            leftIdx = 35;
            rightIdx = 31;
        } else {
            toklas = rightEyeIndices;
            leftIdx = 41;
            rightIdx = 45;
            curve = curveRight;
        }
        boolean direct = false;
        for (int pt : curve) {
            if (getSelectedIndex() == pt) {
                direct = true;
                break;
            }
        }
        // base is the first number in the list, so landmark n sits at slot (n - base) * 2.
        int base = toklas[0];
        float[] fw = new float[toklas.length * 2];
        Matrix matrix = new Matrix();
        for (int indx = 0; indx < toklas.length; indx++) {
            int lmidx = toklas[indx];
            int aidx = indx * 2;
            fw[aidx] = getLandmark(lmidx).x;
            fw[aidx + 1] = getLandmark(lmidx).y;
        }
        // The pivot and angle come from the eye corners, 31 and 35 or 45 and 41, so the reshaping
        // happens with the eye line level.
        PointF start = getMidpointLandmark(rightIdx, leftIdx);
        double angle = getAngleBetweenLandmarks(rightIdx, leftIdx);
        matrix.reset();
        matrix.postRotate((float) -angle, start.x, start.y);
        matrix.mapPoints(fw);
        // Left eye: with corner 35 at x 100 and corner 31 at x 160, the width is 60. That puts 36
        // and 34 at 115, 37 and 33 at 130, and 38 and 32 at 145 in the level frame.
        if (isLeft) {
            int i35 = (35 - base) * 2;
            float startX = fw[i35];
            float width = Math.abs(fw[(31 - base) * 2] - startX);
            int i36 = (36 - base) * 2;
            fw[i36] = startX + 0.25F * width;
            int i34 = (34 - base) * 2;
            fw[i34] = fw[i36];
            int i37 = (37 - base) * 2;
            fw[i37] = startX + 0.5F * width;
            int i33 = (33 - base) * 2;
            fw[i33] = fw[i37];
            int i38 = (38 - base) * 2;
            fw[i38] = startX + width * 0.75F;
            int i32 = (32 - base) * 2;
            fw[i32] = fw[i38];
            // cornerY is the height of 35, and 33 and 37 keep their heights, which set the top and
            // bottom openings. A top opening of 20 puts 34 at 14.4 and 32 at 16.2 above the
            // corner; a bottom opening of 10 puts 36 at 7.3 and 38 at 6.2 below it.
            if (!direct) {
                float cornerY = fw[i35 + 1];
                float topHeight = cornerY - fw[i33 + 1];
                float bottomHeight = fw[i37 + 1] - cornerY;
                // Selecting 37 leaves 34 and 32 alone, and selecting 33 leaves 36 and 38 alone.
                if (getSelectedIndex() != 37) {
                    fw[i34 + 1] = cornerY - 0.72F * topHeight;
                    fw[i32 + 1] = cornerY - topHeight * 0.81F;
                }
                if (getSelectedIndex() != 33) {
                    fw[i36 + 1] = 0.73F * bottomHeight + cornerY;
                    fw[i38 + 1] = cornerY + bottomHeight * 0.62F;
                }
                Math.abs(fw[i35 + 1] - fw[i34 + 1]);
                Math.abs(fw[i35 + 1] - fw[i32 + 1]);
                Math.abs(fw[i36 + 1] - fw[i35 + 1]);
                Math.abs(fw[i38 + 1] - fw[i35 + 1]);
            }
        } else {
            // The right eye measures from corner 41 toward 45, placing 48 and 42 at a quarter, 47
            // and 43 at half and 46 and 44 at three quarters. The same height rules apply, keyed
            // to 47 and 43.
            float startX = fw[(41 - base) * 2];
            int i45 = (45 - base) * 2;
            float width = Math.abs(fw[i45] - startX);
            int i48 = (48 - base) * 2;
            fw[i48] = startX + 0.25F * width;
            int i42 = (42 - base) * 2;
            fw[i42] = fw[i48];
            int i47 = (47 - base) * 2;
            fw[i47] = 0.5F * width + startX;
            int i43 = (43 - base) * 2;
            fw[i43] = fw[i47];
            int i46 = (46 - base) * 2;
            fw[i46] = startX + width * 0.75F;
            int i44 = (44 - base) * 2;
            fw[i44] = fw[i46];
            if (!direct) {
                float cornerY = fw[i45 + 1];
                float topHeight = cornerY - fw[i43 + 1];
                float bottomHeight = fw[i47 + 1] - cornerY;
                if (getSelectedIndex() != 47) {
                    fw[i44 + 1] = cornerY - 0.72F * topHeight;
                    fw[i42 + 1] = cornerY - topHeight * 0.81F;
                }
                if (getSelectedIndex() != 43) {
                    fw[i46 + 1] = 0.73F * bottomHeight + cornerY;
                    fw[i48 + 1] = cornerY + bottomHeight * 0.62F;
                }
            }
        }
        // Rotating back by the same angle around the same pivot returns the corners and the pupil
        // to where they were, up to rounding.
        matrix.reset();
        matrix.postRotate((float) angle, start.x, start.y);
        matrix.mapPoints(fw);
        for (int indx = 0; indx < toklas.length; indx++) {
            int ptnum = toklas[indx] - 1;
            PointF npt = new PointF(fw[indx * 2], fw[indx * 2 + 1]);
            // set stores new PointF objects, so references obtained earlier through getLandmark
            // keep the old positions.
            landmarks.set(ptnum, npt);
        }
    }

    /**
     * Levels the brow along its end points, evens the x spacing of the middle points and rotates
     * back; y values are untouched.
     */
    public void adjustBrow(boolean isLeft) {
        int[] brow = {19, 20, 21, 22, 23, 24};
        int[] right = {25, 26, 27, 28, 29, 30};
        PointF start;
        double a;
        int indx2;
        if (isLeft) {
            // The left brow takes its pivot and angle from ends 24 and 21; the right brow uses 25
            // and 28.
            start = getMidpointLandmark(24, 21);
            a = getAngleBetweenLandmarks(24, 21);
            // indx2 is the first number of the chosen array and serves as the base for the
            // PointArrays accessors.
            indx2 = 19;
        } else {
            start = getMidpointLandmark(25, 28);
            a = getAngleBetweenLandmarks(25, 28);
            indx2 = 25;
            brow = right;
        }
        float[] fw = new float[brow.length * 2];
        Matrix matrix = new Matrix();
        for (int indx = 0; indx < brow.length; indx++) {
            int browindx = brow[indx];
            int aidx = indx * 2;
            fw[aidx] = getLandmark(browindx).x;
            fw[aidx + 1] = getLandmark(browindx).y;
        }
        matrix.reset();
        matrix.postRotate((float) -a, start.x, start.y);
        matrix.mapPoints(fw);
        // spread the inner brow points evenly between the brow ends
        if (isLeft) {
            // With 21 at x 50 and 24 at x 110, the gap is 60: 20 and 22 go to 70, and 19 and 23 to
            // 90.
            float br_diff = PointArrays.getX(fw, 24, indx2) - PointArrays.getX(fw, 21, indx2);
            PointArrays.setX(fw, 20, indx2, PointArrays.getX(fw, 21, indx2) + br_diff / 3f);
            PointArrays.setX(fw, 22, indx2, PointArrays.getX(fw, 21, indx2) + br_diff / 3f);
            PointArrays.setX(fw, 19, indx2, PointArrays.getX(fw, 21, indx2) + br_diff * 2f / 3f);
            PointArrays.setX(fw, 23, indx2, PointArrays.getX(fw, 21, indx2) + br_diff * 2f / 3f);
        } else {
            // Right brow: 26 and 30 go a third of the way from 25 to 28, and 27 and 29 two thirds.
            float br_diff = PointArrays.getX(fw, 28, indx2) - PointArrays.getX(fw, 25, indx2);
            PointArrays.setX(fw, 26, indx2, PointArrays.getX(fw, 25, indx2) + br_diff / 3f);
            PointArrays.setX(fw, 30, indx2, PointArrays.getX(fw, 25, indx2) + br_diff / 3f);
            PointArrays.setX(fw, 27, indx2, PointArrays.getX(fw, 25, indx2) + br_diff * 2f / 3f);
            PointArrays.setX(fw, 29, indx2, PointArrays.getX(fw, 25, indx2) + br_diff * 2f / 3f);
        }
        matrix.reset();
        matrix.postRotate((float) a, start.x, start.y);
        matrix.mapPoints(fw);
        for (int indx = 0; indx < brow.length; indx++) {
            int browindx = brow[indx] - 1;
            PointF brpt = new PointF(fw[indx * 2], fw[indx * 2 + 1]);
            landmarks.set(browindx, brpt);
        }
    }

    // Lays out the face contour relative to the eye line and the mouth
    public void adjustNose() {
        int[] contour = contourIndices;
        int base = contour[0];
        float[] fw = new float[contour.length * 2];
        Matrix matrix = new Matrix();
        for (int indx = 0; indx < contour.length; indx++) {
            int lmidx = contour[indx];
            int aidx = indx * 2;
            fw[aidx] = getLandmark(lmidx).x;
            fw[aidx + 1] = getLandmark(lmidx).y;
        }
        PointF start = noseCenter;
        double a = faceAngle;
        matrix.reset();
        matrix.postRotate((float) -a, start.x, start.y);
        matrix.mapPoints(fw);
        // The eye reference (midpoint of 31 and 41) and the mouth reference (midpoint of 64 and
        // 67) go through the same rotation, so every comparison happens in the level frame.
        float[] eyesCenterLeft = new float[2];
        PointF npt = getMidpointLandmark(31, 41);
        eyesCenterLeft[0] = npt.x;
        eyesCenterLeft[1] = npt.y;
        matrix.mapPoints(eyesCenterLeft);
        float[] mouthCenter = new float[2];
        npt = getMidpointLandmark(64, 67);
        mouthCenter[0] = npt.x;
        mouthCenter[1] = npt.y;
        matrix.mapPoints(mouthCenter);
        // Points 6 and 8 sit 53% of the way from 5 and 9 toward 7 in x, and 9% of the 7-to-mouth
        // height above 7. Points 5 and 9 rise 48% of that height, and 4 and 10 move to mouth
        // level. Landmark 7 itself never moves.
        float diffx = PointArrays.getX(fw, 7, base) - PointArrays.getX(fw, 5, base);
        float diffy = PointArrays.getY(fw, 7, base) - mouthCenter[1];
        PointArrays.setX(fw, 6, base, PointArrays.getX(fw, 5, base) + diffx * .53f);
        PointArrays.setY(fw, 6, base, PointArrays.getY(fw, 7, base) - .09f * diffy);
        diffx = PointArrays.getX(fw, 9, base) - PointArrays.getX(fw, 7, base);
        PointArrays.setX(fw, 8, base, PointArrays.getX(fw, 9, base) - diffx * .53f);
        PointArrays.setY(fw, 8, base, PointArrays.getY(fw, 7, base) - .09f * diffy);
        PointArrays.setY(fw, 4, base, mouthCenter[1]);
        PointArrays.setY(fw, 10, base, mouthCenter[1]);
        PointArrays.setY(fw, 5, base, PointArrays.getY(fw, 7, base) - diffy * .48f);
        PointArrays.setY(fw, 9, base, PointArrays.getY(fw, 7, base) - diffy * .48f);
        // With eye level 200 and mouth level 350, 1 and 13 go to 200, 2 and 12 to 250, and 3 and
        // 11 to 300.
        diffy = mouthCenter[1] - eyesCenterLeft[1];
        PointArrays.setY(fw, 1, base, eyesCenterLeft[1]);
        PointArrays.setY(fw, 13, base, eyesCenterLeft[1]);
        PointArrays.setY(fw, 2, base, eyesCenterLeft[1] + diffy / 3f);
        PointArrays.setY(fw, 12, base, eyesCenterLeft[1] + diffy / 3f);
        PointArrays.setY(fw, 3, base, eyesCenterLeft[1] + diffy * 2f / 3f);
        PointArrays.setY(fw, 11, base, eyesCenterLeft[1] + diffy * 2f / 3f);
        // Landmark 16 moves to the eye reference x. With eye level 200 and 16 at 60, 15 and 17
        // land at about 73.2 and 14 and 18 at about 136.2. Points 15 and 17 also move in x, each
        // 52% of the way from 16 toward 14 or 18.
        float diffnose = eyesCenterLeft[1] - PointArrays.getY(fw, 16, base);
        PointArrays.setX(fw, 16, base, eyesCenterLeft[0]);
        diffx = PointArrays.getX(fw, 16, base) - PointArrays.getX(fw, 18, base);
        PointArrays.setX(fw, 17, base, PointArrays.getX(fw, 16, base) - diffx * .52f);
        PointArrays.setY(fw, 17, base, eyesCenterLeft[1] - .906f * diffnose);
        diffx = PointArrays.getX(fw, 14, base) - PointArrays.getX(fw, 16, base);
        PointArrays.setX(fw, 15, base, PointArrays.getX(fw, 16, base) + diffx * .52f);
        PointArrays.setY(fw, 15, base, eyesCenterLeft[1] - .906f * diffnose);
        PointArrays.setY(fw, 18, base, eyesCenterLeft[1] - diffnose * .456f);
        PointArrays.setY(fw, 14, base, eyesCenterLeft[1] - diffnose * .456f);
        matrix.reset();
        matrix.postRotate((float) a, start.x, start.y);
        matrix.mapPoints(fw);
        for (int indx = 0; indx < contour.length; indx++) {
            int ptnum = contour[indx] - 1;
            PointF npt2 = new PointF(fw[indx * 2], fw[indx * 2 + 1]);
            landmarks.set(ptnum, npt2);
        }
        PointArrays arr = PointArrays.INSTANCE;
        // The smoothing reads the points just stored, so it must follow the write-back. It covers
        // both sides of the outline from 1 and 13 down to 7.
        arr.smoothCurve(getLandmark(1), getLandmark(2), getLandmark(3), 0.38f, 0.5f);
        arr.smoothCurve(getLandmark(3), getLandmark(4), getLandmark(5), 0.4f, 0.5f);
        arr.smoothCurve(getLandmark(5), getLandmark(6), getLandmark(7), 0.53f, 0.7f);
        arr.smoothCurve(getLandmark(13), getLandmark(12), getLandmark(11), 0.38f, 0.5f);
        arr.smoothCurve(getLandmark(11), getLandmark(10), getLandmark(9), 0.4f, 0.5f);
        arr.smoothCurve(getLandmark(9), getLandmark(8), getLandmark(7), 0.53f, 0.7f);
    }

    /**
     * Levels the mouth on the line from corner 62 to corner 56 and rebuilds the inner points from
     * the corners and a few anchors.
     */
    public void adjustMouth() {
        int[] mouth = mouthIndices;
        PointF start = getMidpointLandmark(62, 56);
        double a = getAngleBetweenLandmarks(62, 56);
        float[] fw = new float[mouth.length * 2];
        Matrix matrix = new Matrix();
        for (int indx = 0; indx < mouth.length; indx++) {
            int mindx = mouth[indx];
            int aidx = indx * 2;
            fw[aidx] = getLandmark(mindx).x;
            fw[aidx + 1] = getLandmark(mindx).y;
        }
        matrix.reset();
        matrix.postRotate((float) -a, start.x, start.y);
        matrix.mapPoints(fw);
        // Landmark 59 goes midway between 58 and 60 in x, and a quarter of the way from the height
        // of 58 to that of 64; it uses 64 before 64 moves.
        float diffx = PointArrays.getY(fw, 64, 56) - PointArrays.getY(fw, 58, 56);
        PointArrays.setX(fw, 59, 56, (PointArrays.getX(fw, 58, 56) + PointArrays.getX(fw, 60, 56)) / 2f);
        PointArrays.setY(fw, 59, 56, PointArrays.getY(fw, 58, 56) + diffx * .25f);
        // start is the rotation pivot, so the rotation leaves it in place and its x is valid in
        // the level frame. This centres 64, 67 and 71 between the corners.
        PointArrays.setX(fw, 64, 56, start.x);
        PointArrays.setX(fw, 67, 56, start.x);
        PointArrays.setX(fw, 71, 56, start.x);
        PointArrays.setX(fw, 57, 56, (PointArrays.getX(fw, 56, 56) + PointArrays.getX(fw, 58, 56)) / 2f);
        PointArrays.setY(fw, 57, 56, (PointArrays.getY(fw, 56, 56) + PointArrays.getY(fw, 58, 56)) / 2f);
        PointArrays.setX(fw, 61, 56, (PointArrays.getX(fw, 60, 56) + PointArrays.getX(fw, 62, 56)) / 2f);
        PointArrays.setY(fw, 61, 56, (PointArrays.getY(fw, 60, 56) + PointArrays.getY(fw, 62, 56)) / 2f);
        // 65, 63, 66 and 68 become midpoints between a corner and the moved 64 or 67, so they
        // follow the centring above.
        PointArrays.setX(fw, 65, 56, (PointArrays.getX(fw, 56, 56) + PointArrays.getX(fw, 64, 56)) / 2f);
        PointArrays.setY(fw, 65, 56, (PointArrays.getY(fw, 56, 56) + PointArrays.getY(fw, 64, 56)) / 2f);
        PointArrays.setX(fw, 63, 56, (PointArrays.getX(fw, 64, 56) + PointArrays.getX(fw, 62, 56)) / 2f);
        PointArrays.setY(fw, 63, 56, (PointArrays.getY(fw, 64, 56) + PointArrays.getY(fw, 62, 56)) / 2f);
        PointArrays.setX(fw, 66, 56, (PointArrays.getX(fw, 56, 56) + PointArrays.getX(fw, 67, 56)) / 2f);
        PointArrays.setY(fw, 66, 56, (PointArrays.getY(fw, 56, 56) + PointArrays.getY(fw, 67, 56)) / 2f);
        PointArrays.setX(fw, 68, 56, (PointArrays.getX(fw, 67, 56) + PointArrays.getX(fw, 62, 56)) / 2f);
        PointArrays.setY(fw, 68, 56, (PointArrays.getY(fw, 67, 56) + PointArrays.getY(fw, 62, 56)) / 2f);
        // 73 and 72 sit a third and two thirds of the way in x from 56 toward 71, at 55% and 91%
        // of the height change. With 56 at (0,0) and 71 at (60,30) in the level frame, that gives
        // (20,16.5) and (40,27.3). 69 and 70 repeat this from 62.
        diffx = PointArrays.getX(fw, 71, 56) - PointArrays.getX(fw, 56, 56);
        float diffy = PointArrays.getY(fw, 71, 56) - PointArrays.getY(fw, 56, 56);
        PointArrays.setX(fw, 73, 56, PointArrays.getX(fw, 56, 56) + diffx / 3f);
        PointArrays.setY(fw, 73, 56, PointArrays.getY(fw, 56, 56) + diffy * .55f);
        PointArrays.setX(fw, 72, 56, PointArrays.getX(fw, 56, 56) + diffx * 2f / 3f);
        PointArrays.setY(fw, 72, 56, PointArrays.getY(fw, 56, 56) + diffy * .91f);
        diffx = PointArrays.getX(fw, 62, 56) - PointArrays.getX(fw, 71, 56);
        diffy = PointArrays.getY(fw, 71, 56) - PointArrays.getY(fw, 62, 56);
        PointArrays.setX(fw, 69, 56, PointArrays.getX(fw, 62, 56) - diffx / 3f);
        PointArrays.setY(fw, 69, 56, PointArrays.getY(fw, 62, 56) + .55f * diffy);
        PointArrays.setX(fw, 70, 56, PointArrays.getX(fw, 62, 56) - diffx * 2f / 3f);
        PointArrays.setY(fw, 70, 56, PointArrays.getY(fw, 62, 56) + diffy * .91f);
        matrix.reset();
        matrix.postRotate((float) a, start.x, start.y);
        matrix.mapPoints(fw);
        for (int indx = 0; indx < mouth.length; indx++) {
            int ptnum = mouth[indx] - 1;
            PointF npt = new PointF(fw[indx * 2], fw[indx * 2 + 1]);
            landmarks.set(ptnum, npt);
        }
    }

    /**
     * Passes the two halves of the nose run, 55-54-53 and 51-52-53, to PointArrays.smoothCurve
     * with factors 0.4 and 0.6; derived values are not refreshed.
     */
    public void adjustNostrils() {
        PointArrays arr = PointArrays.INSTANCE;
        arr.smoothCurve(getLandmark(55), getLandmark(54), getLandmark(53), 0.4f, 0.6f);
        arr.smoothCurve(getLandmark(51), getLandmark(52), getLandmark(53), 0.4f, 0.6f);
    }

    // Recomputes landmarks 74 and 75 from the eye and mouth landmarks in upright face space
    public final void updateCenterPoints() {
        Matrix m = new Matrix();
        PointF pf1 = getLandmark(36), pf2 = getLandmark(56), pf3 = getLandmark(46), pf4 = getLandmark(62);
        float[] fw = toFloatArray(pf1, pf2, pf3, pf4);
        m.reset();
        m.postRotate((float) -faceAngle, noseCenter.x, noseCenter.y);
        m.mapPoints(fw);
        PointF eyes = new PointF(), mouth = new PointF();
        eyes.x = fw[0];
        eyes.y = (fw[1] + fw[3]) / 2f;
        mouth.x = fw[4];
        mouth.y = (fw[5] + fw[7]) / 2f;
        fw = new float[]{eyes.x, eyes.y, mouth.x, mouth.y};
        m.reset();
        m.postRotate((float) faceAngle, noseCenter.x, noseCenter.y);
        m.mapPoints(fw);
        eyes.set(fw[0], fw[1]);
        mouth.set(fw[2], fw[3]);
        PointF lm74 = getLandmark(74);
        PointF lm75 = getLandmark(75);
        // set writes into the existing PointF objects for 74 and 75, so the list must already hold
        // 75 points.
        lm74.set(eyes);
        lm75.set(mouth);
    }

    // Rotates all landmarks around the face center so that the face angle becomes the given one
    public final void rotateToAngle(double angle) {
        if (landmarks.size() == 0) return;
        double delta = angle - faceAngle;
        Matrix m = new Matrix();
        m.reset();
        m.postRotate((float) delta, noseCenter.x, noseCenter.y);
        float[] fw = new float[landmarks.size() * 2];
        for (int i = 0, n = landmarks.size(); i < n; i++) {
            PointF pt = landmarks.get(i);
            fw[i * 2] = pt.x;
            fw[i * 2 + 1] = pt.y;
        }
        m.mapPoints(fw);
        // setLandmarksFromFloats receives the rotated interleaved array.
        setLandmarksFromFloats(fw);
    }

    /**
     * Copies the region's points (1-based numbers) into selectedPoints and records the lowest
     * number, starting the search from 75. The brow list 19-24 gives 19; an empty list leaves 75.
     */
    public final void selectPoints(int[] indices) {
        selectedPoints.clear();
        int drindx = 75;
        for (int idx : indices) {
            selectedPoints.add(new PointF(landmarks.get(idx - 1).x, landmarks.get(idx - 1).y));
            if (idx < drindx) drindx = idx;
        }
        selectedIndex2 = drindx;
    }

    /**
     * Deep-copies the points, source size, anchor and radii of fc, then recomputes derived values.
     * shift is not copied here.
     */
    public final void copyFrom(@NotNull FaceShape fc) {
        landmarks.clear();
        for (int i = 0, n = fc.landmarks.size(); i < n; i++) {
            PointF npoint = new PointF(fc.landmarks.get(i).x, fc.landmarks.get(i).y);
            landmarks.add(npoint);
        }
        setSourceSize((int) fc.sourceWidth, (int) fc.sourceHeight, (int) fc.sourceOrientation);
        setAnchor(fc.anchorX, fc.anchorY);
        leftEyeRadius = fc.leftEyeRadius;
        rightEyeRadius = fc.rightEyeRadius;
        updateGeometry();
    }

    /**
     * Inverse of getScalePercent for the selected pupil: 25 percent of a 60-wide eye sets the
     * radius to 15. Other selections change nothing.
     */
    public final void setEyeScale(int scale_percent) {
        double prop = scale_percent / 100.0;
        if (getSelectedIndex() == 39)
            leftEyeRadius = (float) (getDistance(31, 35) * prop);
        else if (getSelectedIndex() == 40)
            rightEyeRadius = (float) (getDistance(41, 45) * prop);
    }

    @Override
    public void updateRegion() {
        final int MODE_CONTOUR = 1;
        final int MODE_EYEBROW_LEFT = 2;
        final int MODE_EYE_LEFT = 3;
        final int MODE_EYEBROW_RIGHT = 4;
        final int MODE_EYE_RIGHT = 5;
        final int MODE_NOSTRILS = 6;
        final int MODE_MOUTH = 7;

        // No selection clears partType. None of the lists holds a negative number, so the matches
        // below also fail.
        if (getSelectedIndex() < 0) {
            partType = 0;
        }
        // The lists do not overlap, so at most one can match, and numbers 74 and 75 belong to
        // none. When nothing matches, selectedPoints and selectedIndex2 keep their previous
        // contents.
        if (matchesRegion(leftBrowIndices, MODE_EYEBROW_LEFT)) return;
        else if (matchesRegion(contourIndices, MODE_CONTOUR)) return;
        else if (matchesRegion(leftEyeIndices, MODE_EYE_LEFT)) return;
        else if (matchesRegion(rightBrowIndices, MODE_EYEBROW_RIGHT)) return;
        else if (matchesRegion(rightEyeIndices, MODE_EYE_RIGHT)) return;
        else if (matchesRegion(noseIndices, MODE_NOSTRILS)) return;
        else if (matchesRegion(mouthIndices, MODE_MOUTH)) return;
        else partType = 0;
    }

    public final void setShift(@NotNull Triple<Float, Float, Float> shift) {
        this.shift = shift;
    }

    @Override
    public boolean matchesRegion(@NotNull int[] region, int mode) {
        for (int index : region) {
            if (getSelectedIndex() == index) {
                partType = mode;
                selectPoints(region);
                return true;
            }
        }
        return false;
    }

    // Copies the listed landmarks (1-based numbers) from a flat x,y array
    public final void setPoints(@NotNull float[] landmarks1, @NotNull List<Integer> list_mod) {
        // landmarks1 uses the full layout, with the x of landmark n at slot (n - 1) * 2: updating
        // landmark 5 reads slots 8 and 9. Points are written in place, and derived values are
        // refreshed once at the end.
        for (int i = 0, n = list_mod.size(); i < n; i++) {
            int index = list_mod.get(i);
            PointF lm = getLandmark(index);
            int k = (index - 1) * 2;
            lm.x = landmarks1[k];
            lm.y = landmarks1[k + 1];
        }
        updateDerivedPoints();
    }

    public final void setLeftEyeRadius(float leftEyeRadius) {
        this.leftEyeRadius = leftEyeRadius;
    }

    public final void setRightEyeRadius(float rightEyeRadius) {
        this.rightEyeRadius = rightEyeRadius;
    }

    /**
     * Draws the short contour run 6-7-8, shadow first, with dots on 6 and 8.
     */
    @Override
    public void drawContourSegment(@NotNull Canvas canvas, float scale, @NotNull Paint paint, @NotNull Paint paint_shadow, @NotNull Paint paint_dot) {
        int toe = 6, instep = 7, heel = 8;
        Path path = buildPath(toe, instep, heel);
        canvas.drawPath(path, paint_shadow);
        canvas.drawPath(path, paint);
        drawLandmarkCircle(canvas, scale, toe, paint_dot);
        drawLandmarkCircle(canvas, scale, heel, paint_dot);
    }

    /**
     * Stores the caller's list itself, so later changes made by either side are shared.
     */
    public final void setSelectedPoints(@NotNull ArrayList<PointF> selectedPoints) {
        this.selectedPoints = selectedPoints;
    }

    public final void setSelectedIndex2(int selectedIndex2) {
        this.selectedIndex2 = selectedIndex2;
    }

    /**
     * Loads the points from text and the radii from sr. The radii stay 0 if sr is null, empty or
     * has fewer than two fields, and this constructor does not call updateGeometry itself.
     */
    public FaceShape(@Nullable String lms, @Nullable String sr) {
        loadLandmarksFromString(lms, 0, 0);
        parseRadii(sr);
        shift = new Triple<>(0f, 0f, 0f);
    }

    /**
     * Loads the points, sets default radii from them, then derives the geometry. initDefaultRadii
     * runs first, so updateGeometry keeps those radii.
     */
    public FaceShape(@Nullable String str) {
        loadLandmarksFromString(str, 0, 0);
        initDefaultRadii();
        updateGeometry();
        shift = new Triple<>(0f, 0f, 0f);
    }

    /**
     * Duplicates shift component by component, then copyFrom copies the rest.
     */
    public FaceShape(@NotNull FaceShape fi) {
        shift = new Triple<>(fi.shift.getFirst(), fi.shift.getSecond(), fi.shift.getThird());
        copyFrom(fi);
    }

    /**
     * srcW and srcH go straight into anchorX and anchorY. reqW and reqH act as scale factors and
     * are applied only when both are non-zero; 0.5 and 0.5 halve every coordinate.
     */
    public FaceShape(@NotNull String lms, int srcW, int srcH, float reqW, float reqH) {
        anchorX = srcW;
        anchorY = srcH;
        loadLandmarksFromString(lms, 0, 0);
        if (reqW != 0f && reqH != 0f)
            scaleLandmarks(reqW, reqH);
        shift = new Triple<>(0f, 0f, 0f);
    }

    /**
     * Default-argument bridge: mask bit 8 zeroes reqW and bit 0x10 zeroes reqH, and either zero
     * skips the scaling.
     */
    public FaceShape(String lms, int srcW, int srcH, float reqW, float reqH, int mask, DefaultConstructorMarker marker) {
        this(lms, srcW, srcH, (mask & 8) != 0 ? 0.0F : reqW, (mask & 0x10) != 0 ? 0.0F : reqH);
    }

    public FaceShape(@NotNull ArrayList<PointF> orig_points, int srcW, int srcH) {
        // Sets the anchor, copies the points, then derives geometry; the radii start at 0, so a
        // non-empty list gets default radii.
        setAnchor(srcW, srcH);
        landmarks.clear();
        for (int i = 0, n = orig_points.size(); i < n; i++) {
            // copy so that the caller's points are not shared
            PointF point = new PointF(orig_points.get(i).x, orig_points.get(i).y);
            landmarks.add(point);
        }
        updateDerivedPoints();
        shift = new Triple<>(0f, 0f, 0f);
    }

    // Builds the 75-point shape from another landmark set
    public FaceShape(@NotNull FaceLandmarks fi) {
        // Converts a larger set. Source 1-13 become 1-13 and a new 14 is made beside 13; source
        // 14-16 become 15-17 and a new 18 is made beside 1. Source 17-28 become 19-30, 31-48 stay
        // 31-48, source 49, 51 and 55-59 become 49-55, and source 60-77 become 56-73. Landmarks 74
        // and 75 are computed last.
        Matrix m = new Matrix();
        landmarks.clear();
        PointF pt = new PointF();
        for (int i = 1; i < 14; i++) copyPoint(fi, i);
        // The new 14 takes its x 20% of the 13-14 x gap back from 13 and its y from the 13-14
        // midpoint. With 13 at x 300 and 14 at x 340, that x is 292.
        pt.x = fi.getLandmark(13).x - Math.abs(fi.getLandmark(13).x - fi.getLandmark(14).x) * .2f;
        pt.y = fi.getMidpointLandmark(13, 14).y;
        // addPoint stores a copy, so reusing pt for the next made-up point does not change this
        // one.
        addPoint(pt);
        copyPoint(fi, 14);
        copyPoint(fi, 15);
        copyPoint(fi, 16);
        // The new 18 follows the same rule from source 1 toward 16, moving 20% of that x gap away
        // from 1.
        pt.x = fi.getLandmark(1).x + Math.abs(fi.getLandmark(1).x - fi.getLandmark(16).x) * .2f;
        pt.y = fi.getMidpointLandmark(1, 16).y;
        addPoint(pt);
        for (int i = 17; i < 29; i++) copyPoint(fi, i);
        for (int i = 31; i < 49; i++) copyPoint(fi, i);
        copyPoint(fi, 49);
        copyPoint(fi, 51);
        copyPoint(fi, 55);
        copyPoint(fi, 56);
        copyPoint(fi, 57);
        copyPoint(fi, 58);
        copyPoint(fi, 59);
        for (int i = 60; i < 78; i++) copyPoint(fi, i);
        PointF pl = fi.getLandmark(36);
        PointF pr = fi.getLandmark(60);
        PointF lt = fi.getLandmark(46);
        PointF rt = fi.getLandmark(66);
        float[] npf = toFloatArray(pl, pr, lt, rt);
        m.reset();
        m.postRotate((float) -fi.faceAngle, fi.noseCenter.x, fi.noseCenter.y);
        m.mapPoints(npf);
        PointF eyes = new PointF();
        eyes.x = npf[0];
        eyes.y = (npf[1] + npf[3]) / 2f;
        PointF mouth = new PointF();
        mouth.x = npf[4];
        mouth.y = (npf[5] + npf[7]) / 2f;
        npf = new float[]{eyes.x, eyes.y, mouth.x, mouth.y};
        m.reset();
        m.postRotate((float) fi.faceAngle, fi.noseCenter.x, fi.noseCenter.y);
        m.mapPoints(npf);
        eyes.set(npf[0], npf[1]);
        mouth.set(npf[2], npf[3]);
        addPoint(eyes);
        addPoint(mouth);
        // Derives geometry from the finished 75 points. The radii are still 0 here, so
        // updateGeometry fills them with defaults.
        updateDerivedPoints();
        shift = new Triple<>(0f, 0f, 0f);
    }

    /**
     * Gives object-style access to the index arrays and the tag; each getter returns the same
     * shared value as the matching static getter.
     */
    public static final class Companion {
        /**
         * Marker constructor that delegates to the no-argument one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final int[] getPupilIndices() {
            return FaceShape.getPupilIndices();
        }

        @NotNull
        public final int[] getEyeIndices() {
            return FaceShape.getEyeIndices();
        }

        @NotNull
        public final int[] getLeftBrowIndices() {
            return FaceShape.getLeftBrowIndices();
        }

        @NotNull
        public final int[] getLeftEyeIndices() {
            return FaceShape.getLeftEyeIndices();
        }

        @NotNull
        public final int[] getInnerIndices() {
            return FaceShape.getInnerIndices();
        }

        @NotNull
        public final int[] getOuterIndices() {
            return FaceShape.getOuterIndices();
        }

        @NotNull
        public final int[] getRightBrowIndices() {
            return FaceShape.getRightBrowIndices();
        }

        @NotNull
        public final int[] getRightEyeIndices() {
            return FaceShape.getRightEyeIndices();
        }

        @NotNull
        public final String getTag() {
            return FaceShape.getTag();
        }

        public Companion() {
        }
    }
}
