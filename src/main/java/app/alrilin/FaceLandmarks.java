/*
 * Keeps a face's landmark points in one mutable list and supports three kinds of work on it. It
 * loads and exports the points as comma-separated integer text, as int or float arrays, or as
 * points mapped through Android matrices. It draws outlines, dots and crosses onto a Canvas. It
 * edits the points by touch: hitTestLandmark picks a landmark near a tap, adjustSelectedPoint
 * moves it relative to the saved touch point, applyRegion smooths the curves of the picked region,
 * and commitSelectedPoint or clearSelection ends the selection. Most loaders and whole-list edits
 * end in updateDerivedPoints, which refills the face measurements only when exactly 77 points are
 * present; otherwise those fields stay null or keep older values. getLandmark returns the stored
 * PointF itself, so drawing and smoothing code reads and writes the live points.
 */
package app.alrilin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.Regex;

import app.consent.DensityUtil;

import kotlin.jvm.JvmField;
import kotlin.jvm.JvmOverloads;

/**
 * Holds the 2D facial landmark points of a face (77 points) together with values derived from them,
 * and draws, hit-tests and edits these points.
 *
 * Landmark indices are 1-based (1..77): landmark {@code p} is stored at list position {@code p - 1}.
 */
public class FaceLandmarks {
    /**
     * Number of points updateDerivedPoints and hasFullLandmarks require; any other list size
     * leaves the derived face fields untouched.
     */
    public static final int LANDMARK_COUNT = 77;

    public final double WEIGHT_A = 0.125 ;
    public final double WEIGHT_B = 0.2   ;
    public final double WEIGHT_C = 0.13  ;
    public final double WEIGHT_D = 0.19  ;
    public final double WEIGHT_E =  0.14 ;
    public final double WEIGHT_F = 0.192 ;
    public final double WEIGHT_G = 0.22  ;
    public final double WEIGHT_H = 0.235  ;
    public final double WEIGHT_I = 0.135  ;
    public final double WEIGHT_J = 0.19  ;
    public final double WEIGHT_K = 0.129 ;
    public final double WEIGHT_L =  0.157;
    public final double WEIGHT_M = 0.3;
    public final double WEIGHT_N = 0.3 ;
    public final double WEIGHT_O = 2.0  ;

    /**
     * Offset last subtracted by offsetAllLandmarks, truncated to int, so a caller can add it back
     * to map points to the earlier space.
     */
    public int originX, originY;
    /**
     * Filled only by updateDerivedPoints: the width is the distance between landmarks 3 and 11,
     * the height the distance between 15 and 7, and the angle is in degrees.
     */
    @JvmField
    public double faceAngle , faceWidth , faceHeight;
    /**
     * Null until updateDerivedPoints first runs with 77 landmarks; each holds a new PointF
     * computed from landmark midpoints, not a reference into the list.
     */
    @JvmField
    public @Nullable PointF leftEyeCenter , rightEyeCenter , leftBrowCenter , rightBrowCenter , noseCenter , betweenEyes;
    /**
     * Stored as doubles from the ints given to setSourceSize; copyFrom casts them back to int when
     * copying.
     */
    @JvmField
    public double sourceWidth, sourceHeight, sourceOrientation ;
    /**
     * Set only through setAnchor or copyFrom; no other method here reads them.
     */
    @JvmField
    public  int anchorX, anchorY;

    public int regionIndex; // region of the selected landmark, one of REGION_*
    public static final int REGION_NONE = 0;
    public static final int REGION_CONTOUR = 1;
    public static final int REGION_LEFT_BROW  =  2;
    public static final int REGION_NOSE  =  3;
    public static final int REGION_RIGHT_BROW  =  4;
    public static final int REGION_RIGHT_EYE  =  5;
    public static final int REGION_OUTER_LIP  =  6;
    public static final int REGION_INNER_LIP  =  7;

    public static final @NotNull Companion Companion = new Companion();

    /**
     * True only for exactly LANDMARK_COUNT points, the same test updateDerivedPoints uses before
     * it computes anything.
     */
    public boolean hasFullLandmarks() {
        return landmarks != null && (landmarks.size() == LANDMARK_COUNT);
    }

    /**
     * Constructor / creates a new FaceLandmarks object
     */
    public FaceLandmarks() {
    }

    /** Keeps every landmark at least 10 pixels inside a {@code width} x {@code height} area. */
    public final void clampLandmarks(int width, int height) {
        // Each coordinate is pushed into [margin, size - margin]; for width 100, x = 5 becomes 10
        // and x = 95 becomes 90. When the size is below 20 both checks fire and the upper bound
        // wins: for width 15, x = 3 becomes 10 and then 5.
        int margin = 10 ;
        for (int i = 0 ; i < landmarks.size() ; i++) {
            PointF p = landmarks.get(i);

            if (p.x<=margin) p.x = margin ;
            if (p.x>=width-margin) p.x = width-margin ;
            if (p.y<=margin) p.y = margin ;
            if (p.y>=height-margin) p.y = height-margin ;
        }
    }


    /** Draw landmarks into the passed Canvas as red points. */
    @JvmOverloads
    public final void drawLandmarks(@NotNull Canvas canvas) {
        // Uses no offset, so points are drawn at their stored coordinates with a radius of 3
        // pixels.
        drawLandmarks(canvas, Color.RED, 0, 0);
    }
    @JvmOverloads
    public final void drawLandmarks(@NotNull Canvas canvas,
                              int color) {
        drawLandmarks(canvas, color, 0, 0);
    }

    @JvmOverloads
    public final void drawLandmarks(@NotNull Canvas canvas,
                              int color,
                              float offsetX) {
        drawLandmarks(canvas, color, offsetX, 0);
    }
    /**
     * Draws every stored point regardless of count; the offsets only shift the drawn circles and
     * never change the landmarks.
     */
    @JvmOverloads
    public final void drawLandmarks(@NotNull Canvas canvas,
                              int color,
                              float offsetX,
                              float offsetY) {
        Paint p = new Paint() ;
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);

        for (int i = 0 ; i <landmarks.size(); i ++) {
            PointF curPoint = landmarks.get(i);
            canvas.drawCircle(curPoint.x+offsetX, curPoint.y+offsetY,3, p);
        }
    }


    /**
     * Draws the upper arc 31 to 35 and the lower arc 35 back to 31 as two open paths from
     * buildPath, each in the shadow paint first so the main paint lies on top, then marks the two
     * corner landmarks with dots of radius scale_viewer.
     */
    public void drawLeftEye(@NotNull Canvas canvas, float scale_viewer,
                         @NotNull Paint paint, @NotNull Paint paint_shadow, @NotNull Paint paint_dot) {
        // draw left eye path
        canvas.drawPath(buildPath(31, 32, 33, 34, 35), paint_shadow);
        canvas.drawPath(buildPath(31, 32, 33, 34, 35), paint);
        canvas.drawPath(buildPath(35, 36, 37, 38, 31), paint_shadow);
        canvas.drawPath(buildPath(35, 36, 37, 38, 31), paint);

        drawLandmarkCircle(canvas, scale_viewer, 31, paint_dot);
        drawLandmarkCircle(canvas, scale_viewer, 35, paint_dot);
    }

    /**
     * Same scheme as drawLeftEye on landmarks 41 to 48: two arcs meeting at 41 and 45, shadow pass
     * before the main pass, and dots at the two meeting points.
     */
    public void drawRightEye(@NotNull Canvas canvas, float scale_viewer,
                             @NotNull Paint paint, @NotNull Paint paint_shadow, @NotNull Paint paint_dot) {
        // draw right eye path
        canvas.drawPath(buildPath(41, 42, 43, 44, 45), paint_shadow);
        canvas.drawPath(buildPath(41, 42, 43, 44, 45), paint);
        canvas.drawPath(buildPath(45, 46, 47, 48, 41), paint_shadow);
        canvas.drawPath(buildPath(45, 46, 47, 48, 41), paint);

        drawLandmarkCircle(canvas, scale_viewer, 41, paint_dot);
        drawLandmarkCircle(canvas, scale_viewer, 45, paint_dot);
    }

    /**
     * Same two-pass scheme on the loop 60 to 66 and back through 73 to 77, with dots at the
     * joining landmarks 60 and 66.
     */
    public void drawMouth(@NotNull Canvas canvas, float scale_viewer,
                          @NotNull Paint paint, @NotNull Paint paint_shadow, @NotNull Paint paint_dot) {
        // draw mouth path
        canvas.drawPath(buildPath(60, 61, 62, 63, 64, 65, 66), paint_shadow);
        canvas.drawPath(buildPath(60, 61, 62, 63, 64, 65, 66), paint);
        canvas.drawPath(buildPath(66, 73, 74, 75, 76, 77, 60), paint_shadow);
        canvas.drawPath(buildPath(66, 73, 74, 75, 76, 77, 60), paint);

        drawLandmarkCircle(canvas, scale_viewer, 60, paint_dot);
        drawLandmarkCircle(canvas, scale_viewer, 66, paint_dot);
    }

    /**
     * Same two-pass scheme on the loop 55 to 59 and back through 51, 50 and 49, with dots at 59
     * and 55.
     */
    public void drawLowerLip(@NotNull Canvas canvas, float scale_viewer,
                          @NotNull Paint paint, @NotNull Paint paint_shadow, @NotNull Paint paint_dot) {
        // draw lower lip path
        canvas.drawPath(buildPath(55, 56, 57, 58, 59), paint_shadow);
        canvas.drawPath(buildPath(55, 56, 57, 58, 59), paint);
        canvas.drawPath(buildPath(59, 51, 50, 49, 55), paint_shadow);
        canvas.drawPath(buildPath(59, 51, 50, 49, 55), paint);

        drawLandmarkCircle(canvas, scale_viewer, 59, paint_dot);
        drawLandmarkCircle(canvas, scale_viewer, 55, paint_dot);
    }

    /**
     * Load the landmarks from a data {@code String} formatted as {@code x1,y1,x2,y2,...}.
     *
     * @param clx    subtracted from every x coordinate
     * @param ctop   subtracted from every y coordinate
     * @return the number of loaded landmarks
     */
    public final int loadLandmarksFromString(@Nullable String s, int clx, int ctop)  {
            // Null or empty input returns 0 and leaves the existing landmarks untouched, because
            // the list is only cleared after this check.
            if (s == null || s.length() == 0) return 0;

            // Splitting on every comma means spaces or other non-digit characters reach
            // Integer.valueOf, which throws NumberFormatException; by then the list has been
            // cleared, so it keeps only the points parsed so far.
            List<String> list = new Regex("\\,").split(s, 0);
            landmarks.clear();

            // An odd trailing value is dropped by the integer division, so "1,2,3" yields one
            // point.
            int total = list.size() / 2;

            for (int i = 0; i < total; i++) {
                // For "10,20,30,40" with clx 5 and ctop 10 this adds (5,10) and (25,30) and the
                // method returns 2.
                PointF p = new PointF(Integer.valueOf(list.get(i * 2)) - clx, Integer.valueOf(list.get(i * 2 + 1)) - ctop);

                landmarks.add(p) ;
            }

            updateDerivedPoints();

        return landmarks.size();
    }

    /**
     * Parses like loadLandmarksFromString but scales each coordinate from an orgW x orgH space to
     * targetW x targetH instead of offsetting it.
     */
    public final int loadScaledLandmarksFromString(@Nullable String s, int orgW, int orgH, int targetW, int targetH)  {
            if (s == null || s.length() == 0) return 0;

            List<String> list = new Regex("\\,").split(s, 0);

            // Float division keeps fractional ratios: orgW 1000 and targetW 500 give 0.5, while
            // integer division would give 0.
            float fax = (float) targetW / (float) orgW;
            float fay = (float) targetH / (float) orgH;

            landmarks.clear();

            int total = list.size() / 2;

            for (int i = 0; i < total; i++) {
                // The scaled values are truncated toward zero, so with factor 0.5 an x of 333
                // becomes 166 rather than 166.5.
                PointF p = new PointF((int) (Integer.valueOf(list.get(i * 2)) * fax), (int) (Integer.valueOf(list.get(i * 2 + 1)) * fay));

                landmarks.add(p);
            }

            updateDerivedPoints();


        return landmarks.size();
    }

    /**
     * Get the landmark with the given 1-based index; index 0 is read as the first landmark.
     *
     * @param arrayIndex the landmark index
     */
    public final @NotNull PointF getLandmark(int arrayIndex) {
        // An empty list returns a new (0,0) point not stored anywhere, so writes to it are lost;
        // otherwise the stored object is returned.
        if (landmarks.size() == 0) return new PointF(0,0);

        // Positive numbers are 1-based, and 0 is used as position 0 unchanged, so 0 and 1 both
        // return the first landmark; a negative number reaches ArrayList.get and throws.
        int pos = (arrayIndex > 0) ? arrayIndex - 1 : arrayIndex;
        return landmarks.get(pos);
    }
    /**
     * Get a copy of a landmark, shifted by the positive parts of {@code left_top}.
     *
     * @param arrayIndex the landmark index
     */
    public final @Nullable PointF getLandmarkRelativeTo(int arrayIndex, @NotNull PointF left_top) {
        if (landmarks.size() == 0) return null;

        int pos = (arrayIndex > 0) ? arrayIndex - 1 : arrayIndex;

        PointF p = new PointF (landmarks.get(pos).x, landmarks.get(pos).y);
        // Only positive offsets are subtracted: for landmark (100,100) and left_top (-5,20) the
        // result is (100,80). The stored landmark is not changed because p is a new PointF.
        if (left_top.x >0) p.x -= left_top.x;
        if (left_top.y >0) p.y -= left_top.y;

        return p;
    }
    /**
     * Returns getLandmarkRelativeTo's copy shifted by (x, y); for landmark (100,100), left_top
     * (10,10) and offset (3,-2) it returns (93,88).
     */
    public final @Nullable PointF getLandmarkRelativeToOffset(int arrayIndex, @NotNull PointF left_top, int x,int y) {
        PointF p = getLandmarkRelativeTo(arrayIndex, left_top) ;

        p.x += x;
        p.y += y;
        return p;
    }

    /** Get the angle in degrees between two landmarks. */
    public final double getAngleBetweenLandmarks(int l1, int l2) {
        PointF p1 = getLandmark(l1);
        PointF p2 = getLandmark(l2);

        // atan2 of the vector from l2 to l1 in degrees, in the range -180 to 180: l1 at (10,0) and
        // l2 at (0,0) give 0, swapping them gives 180. With y pointing down on screen, positive
        // angles turn clockwise.
        double angleRadians = Math.atan2((double) p1.y - p2.y, (double) p1.x - p2.x);

        return angleRadians * 180.0 / Math.PI;
    }

    /** Get the angle in degrees between two PointFs. */
    public final double angleBetweenPoints(@NotNull PointF pLeft, @NotNull PointF pRight) {
        // Unlike getAngleBetweenLandmarks the vector runs from the first argument to the second,
        // so passing the same two points in the same order to both methods gives angles that
        // differ by 180 degrees.
        return Math.atan2(pRight.y - pLeft.y, pRight.x - pLeft.x) * 180 / Math.PI;
    }

    /** Get a PointF representing the visual center of the mouth. */
    public final @NotNull PointF getMouthCenter() {
        Rect lipRect = getBoundingRect(55, 59);
        // getBoundingRect stores the width and height in right and bottom, so left + right / 2 is
        // the horizontal center; the division is on ints, so left 100 and width 41 give 120.
        float mcX = lipRect.left + lipRect.right / 2;
        float mcY = lipRect.top + lipRect.bottom / 2;

        return new PointF(mcX, mcY);
    }

    /**
     * Get the height of the face with the face rotation ({@code faceAngle}) undone.
     */
    public final float getRotatedFaceHeight() {
        // Create matrix for rotating points about noseCenter
        Matrix m = new Matrix();
        m.reset();
        m.postRotate((float) -faceAngle, noseCenter.x, noseCenter.y);

        float faceHeightReal;
        // The first point is between landmarks 31 and 41, the second between 68 and 71; only their
        // mapped y values are compared.
        PointF p1 = getMidpointLandmark(31, 41);
        PointF p2 = getMidpointLandmark(68, 71);

        float[] tPoints = {p1.x, p1.y,  p2.x, p2.y};
        m.mapPoints(tPoints);

        // vertical distance between the two rotated points
        faceHeightReal = Math.abs(tPoints[3] - tPoints[1]);
        return faceHeightReal;
    }

    /**
     * Get a {@code PointF} representing a midpoint between two landmarks.
     *
     * @param p1 landmark index 1
     * @param p2 landmark index 2
     */
    public final @NotNull PointF getMidpointLandmark(int p1, int p2) {
        if (landmarks.size() == 0) return new PointF(0,0);

        // Applies the same 1-based conversion as getLandmark, so index 0 and 1 both mean the first
        // point.
        p1 = (p1 > 0) ? p1 - 1 : p1;
        p2 = (p2 > 0) ? p2 - 1 : p2;

        return midpoint(landmarks.get(p1), landmarks.get(p2));
    }


    /**
     * Get the selected landmark, or {@code null} when none is selected.
     */
    public @Nullable PointF getCurrentLandmark() {
        // Only a negative index means no selection here; an index of 0 returns the first landmark,
        // while commitSelectedPoint, fetchSelectedPoint and adjustSelectedPoint treat 0 as no
        // selection.
        if (selectedIndex < 0) return null;
        return getLandmark(selectedIndex);
    }

    /** Get the index of the selected landmark. */
    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /** Get the coordinates of the touch point as a {@code PointF}. */
    public final @NotNull PointF getTouchPoint() {
        // Returns the live touch point object, so later hit tests, fetches and clearSelection
        // change what the caller holds.
        return touchPoint;
    }

    /** Scale all landmarks. */
    public void scaleLandmarks(float scaleX, float scaleY) {
        for (int i = 0 ; i < landmarks.size() ; i ++)
        {
            // Each scaled coordinate is truncated to an int, so scaling by 0.5 and then by 2 can
            // lose a pixel: 5 becomes 2 and then 4.
            landmarks.get(i).x = (int) (landmarks.get(i).x * scaleX);
            landmarks.get(i).y = (int) (landmarks.get(i).y * scaleY);
        }
        updateDerivedPoints();
    }

    /**
     * Copy landmarks from the passed {@code FaceLandmarks}, provided as {@code fi} param.
     */
    public final void copyFrom(@NotNull FaceLandmarks fi) {
        landmarks.clear();

        for (int i = 0 ; i < fi.landmarks.size() ; i ++) {
            // Each point is a new PointF, so later edits on either object do not affect the other.
            PointF pointF = new PointF(fi.landmarks.get(i).x, fi.landmarks.get(i).y);
            landmarks.add(pointF) ;
        }

        // Copies the source size, orientation and anchor as well; origin, selection and touch
        // point are not copied.
        setSourceSize((int)fi.sourceWidth, (int)fi.sourceHeight, (int)fi.sourceOrientation) ;
        setAnchor(fi.anchorX, fi.anchorY) ;

        updateDerivedPoints();
    }

    /**
     * Returns a {@code Rect} holding the min x and min y of the landmarks {@code a} to {@code b}
     * as left and top, and their width and height (coerced with 10) as right and bottom.
     */
    public final @Nullable Rect getBoundingRect(int a, int b) {
        if (landmarks.size() == 0) return null;

        // -1 marks an unset bound; a point at exactly x = -1 is seen as unset and is overwritten
        // by the next point.
        int min_x = -1, min_y = -1, max_x = -1, max_y = -1;
        int i = a;
        if (a <= b) {
            do {
                PointF p = getLandmark(i);
                // Check min bounds
                if (min_x == -1 || min_x > p.x) min_x = (int) p.x;
                if (min_y == -1 || min_y > p.y) min_y = (int) p.y;

                // Check max bounds
                if (max_x == -1 || max_x < p.x) max_x = (int) p.x;
                if (max_y == -1 || max_y < p.y) max_y = (int) p.y;
                // The range is inclusive and 1-based through getLandmark. When a > b the loop is
                // skipped and the result is Rect(-1,-1,10,10).
                if (i == b) break ;

                i++;
            } while (true);
        }
        // Right and bottom hold width and height, each at least 10: for x values from 100 to 104
        // the result has left 100 and right 10. Rect.width() of this result is therefore right
        // minus left, not the landmark width.
        int wm = RangesKt.coerceAtLeast(max_x - min_x, 10);
        int hm = RangesKt.coerceAtLeast(max_y - min_y, 10);

        return new Rect(min_x, min_y, wm, hm);
    }

    /**
     * Subtract an offset from the landmarks within the specified index range.
     *
     * @param lt top-left coordinates (x,y)
     * @param start landmark start index
     * @param end landmark end index
     */
    public final void offsetLandmarkRange(@NotNull PointF lt, int start, int end) {
        if (start<=end) {
            do {
                // start and end are 1-based and inclusive with no 0 conversion, so a start of 0
                // reads position -1 and throws; when start > end no point moves but the derived
                // values are still recomputed.
                landmarks.get(start-1).x -= lt.x;
                landmarks.get(start-1).y -= lt.y;

                if (start == end) break;
                start++;

            } while (true);
        }

        updateDerivedPoints();
    }

    /**
     * Subtract an offset from all landmarks and remember it as the origin.
     *
     * @param lt top-left coordinates (x,y)
     */
    public final void offsetAllLandmarks(@NotNull PointF lt) {
        int sz = landmarks.size();

        for (int i = 0 ; i < sz ; i ++) {
            landmarks.get(i).x -= lt.x;
            landmarks.get(i).y -= lt.y;
        }

        // The offset is truncated, so a float offset of (10.7, 3.2) moves the points by the full
        // amounts but records the origin as (10, 3).
        originX = (int) lt.x;
        originY = (int) lt.y;

        updateDerivedPoints();
    }

    /**
     * Draws the open path through landmarks 6, 7 and 8, starting halfway between 6 and 7, in two
     * passes with the shadow paint underneath, then dots at 6 and 8.
     */
    public void drawContourSegment(@NotNull Canvas canvas, float scale_viewer, @NotNull Paint paint, @NotNull Paint paint_shadow, @NotNull Paint paint_dot) {
        // draw contour path
        canvas.drawPath(buildPath(6, 7, 8), paint_shadow);
        canvas.drawPath(buildPath(6, 7, 8), paint);
        drawLandmarkCircle(canvas, scale_viewer, 6, paint_dot);
        drawLandmarkCircle(canvas, scale_viewer, 8, paint_dot);
    }

    /**
     * Starts at the midpoint of the first two landmarks and then draws lines through every listed
     * landmark, including the first, so for 6, 7, 8 the path runs from halfway between 6 and 7
     * back to 6 and then on to 7 and 8.
     */
    public @NotNull Path buildPath(@NotNull int ... idx){
        Path p = new Path();

        // With fewer than two indices there is no starting midpoint, so an empty Path is returned
        // rather than null.
        if (idx.length<2) return p ;

        // starting center point
        PointF lp = getMidpointLandmark(idx[0], idx[1]);

        p.moveTo(lp.x, lp.y);

        // Callers that repeat the first two indices at the end, as the overlay does, close the
        // loop so that the first landmark becomes an inner corner that CornerPathEffect rounds
        // like the others.
        for (int i = 0 ; i < idx.length ; i++) {
            PointF pp = getLandmark(idx[i]);
            p.lineTo(pp.x, pp.y);
        }

        return p ;
    }

    /** Builds a path through the given points, starting at the midpoint of the first two. */
    public final @Nullable Path buildPathFromPoints(@NotNull PointF ... pts){
        if (pts.length<2) return null ;

        Path p = new Path();

        // starting center point
        PointF first = pts[0];
        PointF second = pts[1];
        // Uses the given points directly, not landmark numbers, and returns null for fewer than
        // two points where buildPath returns an empty path.
        PointF lp = new PointF((first.x + second.x) / 2.0f, (first.y + second.y) / 2.0f);

        p.moveTo(lp.x, lp.y);

        for (PointF pp : pts) {
            p.lineTo(pp.x, pp.y);
        }

        return p ;
    }

    // Method to smooth any of the eyes paths and match them to the first and last point on the path
    public final void smoothEyeCurves() {

        // LEFT EYE
        PointArrays.INSTANCE.smoothPoint( getLandmark(35), getLandmark(34), getLandmark(33), 0.5f, 0.72f) ;
        // Each call passes the stored landmark objects from getLandmark, so whatever smoothPoint
        // writes into them goes straight into the landmark list; the two float factors differ per
        // arc.
        PointArrays.INSTANCE.smoothPoint( getLandmark(33), getLandmark(32), getLandmark(31), 0.5f, 0.22000003f) ;

        PointArrays.INSTANCE.smoothPoint( getLandmark(35), getLandmark(36), getLandmark(37), 0.5f, 0.73f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(37), getLandmark(38), getLandmark(31), 0.5f, 0.38f) ;

        // RIGHT EYE
        PointArrays.INSTANCE.smoothPoint( getLandmark(41), getLandmark(42), getLandmark(43), 0.5f, 0.78f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(43), getLandmark(44), getLandmark(45), 0.5f, 0.27999997f) ;

        PointArrays.INSTANCE.smoothPoint( getLandmark(41), getLandmark(48), getLandmark(47), 0.5f, 0.62f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(47), getLandmark(46), getLandmark(45), 0.5f, 0.26999998f) ;

    }

    // Smooths the contour points around landmarks 3 and 11
    public final void smoothContourCurves() {
        // Passes the neighbors 2 and 4 of landmark 3 and the neighbors 12 and 10 of landmark 11,
        // each with factors 0.5 and 0.5.
        PointArrays.INSTANCE.smoothPoint( getLandmark(2), getLandmark(3), getLandmark(4), 0.5f, 0.5f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(12), getLandmark(11), getLandmark(10), 0.5f, 0.5f) ;
    }

    // Smooths the points of landmarks 60 to 77
    public final void smoothLipCurves() {
        // Each triple is an end landmark (60 or 66), a middle landmark and a third point on the
        // same arc; every call uses the factors 0.5 and 0.5.
        PointArrays.INSTANCE.smoothPoint( getLandmark(60), getLandmark(61), getLandmark(62), 0.5f, 0.5f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(64), getLandmark(65), getLandmark(66), 0.5f, 0.5f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(60), getLandmark(77), getLandmark(76), 0.5f, 0.5f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(74), getLandmark(73), getLandmark(66), 0.5f, 0.5f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(60), getLandmark(69), getLandmark(68), 0.5f, 0.5f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(68), getLandmark(67), getLandmark(66), 0.5f, 0.5f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(60), getLandmark(70), getLandmark(71), 0.5f, 0.5f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(71), getLandmark(72), getLandmark(66), 0.5f, 0.5f) ;
    }

    // Smooths the points of landmarks 49 to 59
    public final void smoothMouthCurves() {
        // Landmarks 59, 55 and 57 occur in several triples, so the order of the calls decides
        // which updated values later calls read. The last two calls use 0.45 and 0.55 instead of
        // 0.5.
        PointArrays.INSTANCE.smoothPoint( getLandmark(51), getLandmark(50), getLandmark(49), 0.5f, 0.5f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(59), getLandmark(53), getLandmark(55), 0.5f, 0.5f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(59), getLandmark(52), getLandmark(57), 0.45f, 0.45f) ;
        PointArrays.INSTANCE.smoothPoint( getLandmark(57), getLandmark(54), getLandmark(55), 0.55f, 0.55f) ;

    }

    /**
     * Landmark numbers here and in the arrays below are 1-based, the same numbering getLandmark,
     * hitTestLandmark and selectedIndex use.
     */
    public static final @NotNull int[] AUXILIARY_INDICES = new int[]{29, 30, 39, 40, 52, 53, 54};
    /**
     * 3 and 11 appear here and have a 1 at positions 2 and 10 of FLAG_INDICES, which is 0-based,
     * so both are drawn as small gray dots.
     */
    public static final @NotNull int[] SECONDARY_INDICES = new int[]{3, 11, 29, 30, 32, 34, 36, 38, 39, 40, 42, 44, 46, 48, 50, 52, 53, 54, 61, 65, 67, 69, 70, 72, 73, 77};
    /**
     * The seven region arrays checked by updateRegion do not overlap and together cover landmarks
     * 1 to 73, so selecting 74 to 77 leaves regionIndex at REGION_NONE.
     */
    public static final @NotNull int[] CONTOUR_INDICES = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    public static final @NotNull int[] LEFT_BROW_INDICES = new int[]{19, 20, 21, 22, 23, 24};
    public static final @NotNull int[] NOSE_BRIDGE_INDICES = new int[]{31, 32, 33, 34, 35, 36, 37, 38, 39};
    public static final @NotNull int[] RIGHT_EYE_INDICES = new int[]{40, 41, 42, 43, 44, 45, 46, 47, 48};
    public static final @NotNull int[] RIGHT_BROW_INDICES = new int[]{25, 26, 27, 28, 29, 30};
    public static final @NotNull int[] OUTER_LIP_INDICES = new int[]{49, 50, 51, 52, 53, 54, 55};
    public static final @NotNull int[] INNER_LIP_INDICES = new int[]{56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73};
    public static final @NotNull int[] EYE_INDICES = new int[]{31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48};
    public static final @NotNull int[] NOSE_INDICES = new int[]{39, 40};
    // 1 = landmark is drawn as a small gray dot in the overlay, 0 = as a white dot
    public static final @NotNull int[] FLAG_INDICES = new int[]{0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
            1, 0, 1, 0, 1, 1, 0, 1, 1, 0, 0, 0, 1};

    /**
     * Load landmarks using a set of integer coordinates formatted as {@code (x1, y1, x2, y2, ...)}.
     *
     * @param landmarks integer coordinates
     */
    public final void setLandmarksFromInts(@NotNull int[] landmarks) {
        this.landmarks.clear();
        for (int i = 0; i < (landmarks.length / 2); i++) {
            // Values are taken in pairs as (x, y); an odd trailing value is ignored, and the
            // derived fields are recomputed afterward.
            PointF p = new PointF(landmarks[i * 2],    landmarks[i * 2 + 1]);
            this.landmarks.add(p) ;
        }

        updateDerivedPoints();
    }

    /**
     * The landmark points, in index order.
     */
    @JvmField
    public @NotNull ArrayList<PointF> landmarks = new ArrayList<>();
    public @NotNull PointF touchPoint = new PointF() ;
    public int selectedIndex = -1 ;

    /**
     * Same as setLandmarksFromInts, but each float is truncated toward zero first, so 12.9 becomes
     * 12 and -0.5 becomes 0.
     */
    public final void setLandmarksFromFloats(@NotNull float[] landmarks) {
        this.landmarks.clear();
        for (int i = 0; i < (landmarks.length / 2); i++) {
            PointF p = new PointF((int)landmarks[i * 2],(int)landmarks[i * 2 + 1]);
            this.landmarks.add(p) ;
        }

         updateDerivedPoints();
    }

    /** Returns a new FaceLandmarks holding these landmarks mapped by {@code m}. */
    public final @NotNull FaceLandmarks createTransformed(@NotNull Matrix m) {
        FaceLandmarks result = new FaceLandmarks();
        float[] mappoints = new float[landmarks.size() * 2];
        for (int i = 0 ; i < landmarks.size() ; i ++) {
            // The source points are truncated before mapping and the mapped points are truncated
            // again by setLandmarksFromFloats. The new object gets only the mapped points and its
            // derived values, and this object is left unchanged.
            mappoints[i * 2] = (int) landmarks.get(i).x;
            mappoints[i * 2 + 1] = (int) landmarks.get(i).y;
        }
        m.mapPoints(mappoints);
        result.setLandmarksFromFloats(mappoints);
        return result;
    }

    /** Rotates the landmarks {@code start} to {@code end} by {@code angle} degrees about {@code pc}. */
    public final void rotateLandmarkRange(@NotNull PointF pc, float angle, int start, int end) {
        // start and end are 1-based and inclusive; a range of 5 to 8 moves 4 points.
        int count = end - start + 1;
        float[] mappoints = new float[count * 2];
        for (int i = 0 ; i < count ; i ++) {
            // A start of 0 makes i = 0 and i = 1 both read the first landmark, because getLandmark
            // maps both 0 and 1 to position 0.
            mappoints[i * 2] = getLandmark(i + start).x;
            mappoints[i * 2 + 1] = getLandmark(i + start).y;
        }

        Matrix m = new Matrix();
        m.reset();
        m.postRotate(angle, pc.x, pc.y);
        m.mapPoints(mappoints);

        for (int i = 0 ; i < count ; i ++) {
            // Rotated coordinates are truncated to ints and written into the stored points. The
            // derived fields keep their earlier values because updateDerivedPoints is not called
            // here.
            getLandmark(i + start).x = (int) mappoints[i * 2];
            getLandmark(i + start).y = (int) mappoints[i * 2 + 1];
        }
    }

    /**
     * Returns a new point halfway between the two, for example (2,4) for (0,0) and (4,8); neither
     * argument is changed.
     */
    public final @NotNull PointF midpoint(@Nullable PointF p1, @Nullable PointF p2) {
        float x1 = p1.x;
        float x2 = p2.x;
        float y1 = p1.y;
        float y2 = p2.y;
        return new PointF((x1 + x2) / 2, (y1 + y2) / 2);
    }

    /** Recomputes the derived face values when all 77 landmarks are present. */
    public void updateDerivedPoints() {
        // The first test is implied by the second; nothing is computed unless the list holds
        // exactly 77 points.
        if (landmarks.size() != 0 && landmarks.size() == LANDMARK_COUNT) {
            // getDistance is Euclidean, so landmark 3 at (100,200) and landmark 11 at (300,200)
            // give a faceWidth of 200.
            faceWidth = getDistance(3, 11);
            faceHeight = getDistance(15, 7);

            PointF p1 = getLandmark(29);
            PointF p2 = getLandmark(30);
            // The angle of the vector from landmark 30 to landmark 29 in degrees: 29 at (200,100)
            // and 30 at (100,100) give 0, and 29 lying lower on screen than 30 gives a positive
            // value.
            faceAngle = Math.atan2((double) p1.y - p2.y, (double) p1.x - p2.x) * 180.0 / Math.PI;

            leftEyeCenter = getMidpointLandmark(31, 35);
            rightEyeCenter = getMidpointLandmark(41, 45);
            betweenEyes = getMidpointLandmark(31, 41);

            // leftBrowCenter takes its x from the midpoint of 59 and 55 and its y from the
            // midpoint of 50 and 57; rightBrowCenter below is the midpoint of 63 and 75.
            float lbx = getMidpointLandmark(59, 55).x;
            float lby = getMidpointLandmark(50, 57).y;
            leftBrowCenter = new PointF(lbx, lby);

            float rbx = getMidpointLandmark(63, 75).x;
            float rby = getMidpointLandmark(63, 75).y;
            rightBrowCenter = new PointF(rbx, rby);

            // The midpoint of two midpoints, between 33 and 43 and between 76 and 74;
            // getRotatedFaceHeight rotates about this point.
            noseCenter = midpoint(getMidpointLandmark(33, 43), getMidpointLandmark(76, 74));
        }
    }

    /**
     * Returns 0 for an empty list. Indices follow the 1-based rule of getLandmark, and landmarks
     * at (0,0) and (3,4) give 5.
     */
    public final double getDistance(int l1, int l2) {
        if (landmarks.size() == 0) return 0;

        l1 = (l1 > 0) ? l1 - 1 : l1;
        l2 = (l2 > 0) ? l2 - 1 : l2;
        PointF p1 =  landmarks.get(l1);
        double x1 = p1.x,

                y1 = p1.y;
        PointF p2 =  landmarks.get(l2);
        double x2 = p2.x,
                y2 = p2.y;

        double a2 = Math.pow(x1 - x2, 2);
        double b2 = Math.pow(y1 - y2, 2);

        double res = Math.sqrt(a2 + b2);
        return res;
    }

    public final void normalizeToString(int[] iPoints) {
        int lx = -1, ty = -1, bx = -1, by = -1;
        for (int i = 0; i < iPoints.length / 2; i++) {
            int x = iPoints[i * 2];
            int y = iPoints[i * 2 + 1];

            if (lx == -1 || lx > x) lx = x;
            if (bx == -1 || bx < x) bx = x;
            if (ty == -1 || ty > y) ty = y;
            if (by == -1 || by < y) by = y;
        }
        String res = "" ;

        for (int i = 0; i < iPoints.length / 2; i++) {
            int x = iPoints[i * 2] - lx ;
            int y = iPoints[i * 2 + 1] - ty ;

            if (res.length()>0) res += ",";
            res += x+","+y ;
        }
     }

    /**
     * Draws a small red cross at a certain coordinate.
     *
     * @param canvas    the canvas to draw into
     * @param pt        the coordinate point
     */
    public final void drawCross(@NotNull Canvas canvas, @NotNull PointF pt) {
        // Draws two 6-pixel lines crossing at pt, 3 pixels each way; the stroke width sets their
        // thickness, and FILL style has no effect on lines.
        int wh = 3;

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.RED);
        p.setStrokeWidth(1.3f);
        p.setAntiAlias(true);

        canvas.drawLine(pt.x - wh, pt.y, pt.x + wh, pt.y, p);
        canvas.drawLine(pt.x, pt.y - wh, pt.x, pt.y + wh, p);
    }

    /**
     * Writes each point as truncated ints joined by commas, for example "5,10,25,30"; an empty
     * list gives "". The output can be read back by loadLandmarksFromString with clx and ctop of
     * 0.
     */
    public  final @NotNull String toLandmarkString() {
        String str = "" ;
        for (int i = 0 ; i < landmarks.size() ; i ++) {
           PointF curPoint = landmarks.get(i);
           if (str.length()!=0) str = str + ",";
           str = str + (int)curPoint.x + "," +  (int)curPoint.y;
        }

        return str;
    }

    /**
     * Sets {@code m_output} to {@code matrix} followed by the inverse of {@code matrix_bg} and returns
     * the landmarks mapped by it as {@code x1,y1,x2,y2,...}.
     */
    public  final @NotNull String toMatrixString(@Nullable Matrix matrix, @NotNull Matrix matrix_bg, @NotNull Matrix m_output) {
        float[] gMatrix = new float[landmarks.size() * 2];
        Matrix inverse = new Matrix();
        // If matrix_bg cannot be inverted, Android's invert leaves inverse unchanged, so it stays
        // the identity and only matrix is applied.
        matrix_bg.invert(inverse);
        // A null matrix makes Android's Matrix.set reset m_output to the identity. postConcat then
        // applies the inverse after matrix, and the caller receives the combined transform in
        // m_output.
        m_output.set(matrix);
        m_output.postConcat(inverse);

        for (int i = 0; i < landmarks.size(); i++) {
            gMatrix[i * 2] = landmarks.get(i).x;
            gMatrix[i * 2 + 1] = landmarks.get(i).y;
        }

        m_output.mapPoints(gMatrix);

        String str = "" ;
        for (int i = 0 ; i < gMatrix.length ; i++) {
            if (str.length()!=0) str = str + ",";
            str = str + (i % 2 == 0 ? (int)gMatrix[i] : (int)gMatrix[i]);
        }
        return str;
    }

    /**
     * Draws translucent outlines for the selected feature groups first, then a dot for every
     * landmark except those in grays and excluded_point, and finally a cross over excluded_point
     * when it is positive.
     */
    public void drawLandmarkOverlay(@NotNull Canvas canvas, int excluded_point, @Nullable int[] grays, boolean draw_contour, boolean draw_left_eye, boolean draw_right_eye, boolean draw_mouth, boolean draw_lower_lip) {
        Paint p = new Paint();
        p.setStrokeWidth(1);
        p.setColor(Color.WHITE);
        p.setDither(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        // Rounds corners with a radius of 8 pixels, so the outline curves through landmarks
        // instead of showing sharp joins.
        p.setPathEffect(new CornerPathEffect(8));

        // Facial Features
        p.setAntiAlias(true);
        // Alpha 100 out of 255 makes the outline about 40 percent opaque; setAlpha is called after
        // setColor because setting the color also resets the alpha.
        p.setAlpha(100);

        // Draw face outline and eyes/brows/lips
        if (draw_contour)
            canvas.drawPath(buildPath(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 1, 2), p);

        // draw_left_eye draws the closed loops 17 to 22 and 23 to 28, and draw_right_eye draws the
        // loops 31 to 38 and 41 to 48.
        if (draw_left_eye) {
            canvas.drawPath(buildPath(19, 20, 21, 22, 17, 18, 19, 20), p);
            canvas.drawPath(buildPath(23, 28, 27, 26, 25, 24, 23, 28), p);
        }

        if (draw_right_eye) {
            canvas.drawPath(buildPath(31, 32, 33, 34, 35, 36, 37, 38, 31, 32), p);
            canvas.drawPath(buildPath(41, 42, 43, 44, 45, 46, 47, 48, 41, 42), p);
        }

        if (draw_mouth)
            canvas.drawPath(buildPath(49, 50, 51, 59, 58, 57, 56, 55, 49, 50), p);

        if (draw_lower_lip) {
            // The lower lip option draws two closed loops: the outer ring 60 to 66 and back
            // through 73 to 77, and the inner ring 60, 69, 68, 67, 66, 72, 71, 70.
            canvas.drawPath(buildPath(60, 61, 62, 63, 64, 65, 66, 73, 74, 75, 76, 77, 60, 61), p);
            canvas.drawPath(buildPath(60, 69, 68, 67, 66, 72, 71, 70, 60, 69), p);
        }

        p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        Paint bp = new Paint();
        bp.setStyle(Paint.Style.STROKE);
        bp.setColor(Color.BLACK);

        Paint g = new Paint();
        g.setStyle(Paint.Style.FILL);
        g.setColor(Color.LTGRAY);

        int fSize = landmarks.size();
        for (int fIndex = 0; fIndex < fSize; fIndex++) {
            // Landmarks whose 1-based number is listed in grays get no dot at all; a null grays
            // skips this check.
            if (grays != null) {
                boolean gray = false;
                for (final int gl : grays) {
                    if (gl == fIndex + 1) {
                        gray = true;
                        break;
                    }
                }
                if (gray) continue;
            }
            // The excluded landmark gets no dot because the red cross is drawn over it at the end.
            if (fIndex + 1 == excluded_point) continue;

            PointF fp = getLandmark(fIndex + 1);

            // Draw landmarks
            if (FLAG_INDICES[fIndex] == 0) {
                // A flag of 0 gives a white dot of radius 2 inside a black ring of radius 3, and a
                // flag of 1 gives a light gray dot of radius 1. FLAG_INDICES is read at 0-based
                // position fIndex, so it must have an entry for every landmark drawn.
                canvas.drawCircle(fp.x, fp.y, 3, bp);
                canvas.drawCircle(fp.x, fp.y, 2, p);
            } else {
                canvas.drawCircle(fp.x, fp.y, 1, g);
            }
        }

        // Zero or a negative value means no cross; a positive value is read through getLandmark,
        // which also returns a point for an empty list.
        int act = excluded_point ;
        if (act>0) {

            PointF fp = getLandmark(act);
            if (fp == null) return;
            drawCross(canvas, fp);
        }
    }

    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public final void setOriginX(int originX) {
        this.originX = originX;
    }

    public final void setOriginY(int originY) {
        this.originY = originY;
    }

    /**
     * Keeps the caller's object itself rather than a copy, so later hit tests, fetches and
     * clearSelection write into it.
     */
    public final void setTouchPoint(@NotNull PointF point) {
        this.touchPoint = point;
    }

    public final int getOriginX() {
        return this.originX;
    }
    public final int getOriginY() {
        return this.originY;
    }

    /**
     * The ints are widened to doubles; copyFrom truncates them back to int.
     */
    public final void setSourceSize(int srcW, int srcH, int srcO) {
        sourceWidth = srcW ;
        sourceHeight = srcH ;
        sourceOrientation = srcO ;
    }
    public final void setAnchor(int anchorX, int anchorY) {
        this.anchorX = anchorX ;
        this.anchorY = anchorY ;
    }

    /**
     * Sets {@link #regionIndex} from the region that contains the selected landmark.
     */
    public void updateRegion() {
        // Setting REGION_NONE for a negative index is followed by the array checks, which cannot
        // match because every region array holds only positive numbers, so the final assignment
        // also yields REGION_NONE.
        if (selectedIndex < 0) regionIndex = REGION_NONE;
        // The first array that contains selectedIndex sets regionIndex and stops the checks; since
        // the arrays do not overlap, their order does not change the result.
        if (matchesRegion(CONTOUR_INDICES, REGION_CONTOUR)) return;
        if (matchesRegion(LEFT_BROW_INDICES, REGION_LEFT_BROW)) return;
        if (matchesRegion(NOSE_BRIDGE_INDICES, REGION_NOSE)) return;
        if (matchesRegion(RIGHT_BROW_INDICES, REGION_RIGHT_BROW)) return;

        if (matchesRegion(RIGHT_EYE_INDICES, REGION_RIGHT_EYE)) return;
        if (matchesRegion(OUTER_LIP_INDICES, REGION_OUTER_LIP)) return;
        if (matchesRegion(INNER_LIP_INDICES, REGION_INNER_LIP)) return;

        regionIndex = REGION_NONE;
    }

    /**
     * REGION_NOSE and REGION_RIGHT_EYE both run the eye smoothing; the brow regions and
     * REGION_NONE change nothing. Call updateRegion or hitTestLandmark first so regionIndex
     * matches the current selection.
     */
    public void applyRegion() {
        // a landmark was moved; smooth the curves of its region
        switch (regionIndex) {
            case REGION_CONTOUR: smoothContourCurves(); break;
            case REGION_NOSE:
            case REGION_RIGHT_EYE: smoothEyeCurves(); break;
            case REGION_OUTER_LIP:  smoothMouthCurves(); break;
            case REGION_INNER_LIP:  smoothLipCurves(); break;
        }
    }


    /**
     * Moves the selected landmark to the touch point and then clears the selection. An index of 0
     * or below does nothing, and the derived face values are not recomputed.
     */
    public final void commitSelectedPoint() {
        int st = selectedIndex ;
        if (st <= 0) return ;

        final PointF gl = getLandmark( st );
        if (gl == null) return ;

        // Copies the values, so later changes to touchPoint do not move the landmark.
        gl.x = touchPoint.x ;
        gl.y = touchPoint.y ;

        clearSelection();
    }

    /**
     * Copies the landmark at {@link #selectedIndex} into the touch point.
     */
    public final void fetchSelectedPoint() {
        int st = selectedIndex ;
        if (st <= 0) return ;

        final PointF gl = getLandmark(st);
        if (gl == null) return ;

        // Copies the values into the existing touchPoint object instead of replacing it, so
        // references from getTouchPoint or setTouchPoint see the change.
        touchPoint.x = gl.x ;
        touchPoint.y = gl.y ;
    }

    /**
     * Places the selected landmark at touchPoint plus half of (x, y): a touch point of (100,50)
     * and offsets (20,-10) give (110,45). Because touchPoint stays fixed, passing the total drag
     * offset each time gives the same result as a single call.
     */
    public final void adjustSelectedPoint(float x, float y) {
        int st = selectedIndex ;
        if (st <= 0) return ;

        final PointF gl = getLandmark( st );
        if (gl == null) return ;

        // Halving the offset makes the landmark move half as far as the offset given.
        gl.x = touchPoint.x + x/2 ;
        gl.y = touchPoint.y + y/2 ;
    }

    /**
     * -1 is the shared no-selection marker; touchPoint is changed in place, so earlier references
     * to it also read (-1,-1).
     */
    public final void clearSelection() {
        selectedIndex = -1 ;
        touchPoint.set(-1, -1);
    }

    /**
     * Selects the first landmark (not in {@code gray_points}) whose touch square contains the point,
     * stores it in the touch point and updates the region.
     *
     * @return the selected landmark index, or -1 when none was hit
     */
    public int hitTestLandmark(@Nullable Context context, float _fx, float _fy, float dragCoef, @Nullable int[] gray_points) {
                  Rect rclip = new Rect() ;

                // The hit radius starts from DensityUtil.dpToPx for 12, named dp8 though it is
                // computed from 12.
                float dp8 = DensityUtil.dpToPx( context,  12);

                // A dragCoef of 1.82 or less gives taps of at most 1, so the radius stays
                // unscaled; larger values shrink it.
                float taps = dragCoef * 0.55f;

                // reduce sensitivity when large
                 float dragGracefulPixels = (taps >1) ?  dp8 / taps :  dp8 ;


                // With taps of 2.2 (dragCoef 4) and a dpToPx result of 24, the radius is about
                // 10.9 pixels; the floor of 1 keeps the square from collapsing when dragCoef is
                // very large.
                if (dragGracefulPixels <1) dragGracefulPixels = 1 ; // minimum 1px on touch

                for (int index = 0; index < landmarks.size(); index += 1) {
                    if (gray_points != null) {
                        int found_gl = index + 1 ;
                        boolean found = false ;
                        for ( final int gl : gray_points) {
                            if (gl == found_gl) {
                                found = true;
                                break;
                            }
                        }
                        if (found) continue; // skip locked points
                    }
                    PointF array_lj = getLandmark(index + 1);

                    float jj = array_lj.x ;
                    float kk = array_lj.y ;

                    // The square spans twice the radius around the landmark, with its edges
                    // truncated to ints.
                    rclip.set( ((int)(jj-dragGracefulPixels)),
                               ((int)(kk-dragGracefulPixels)),
                               ((int)(jj+dragGracefulPixels)),
                               ((int)(kk+dragGracefulPixels))
                    );

                    // Android's Rect.contains includes the left and top edges but not the right
                    // and bottom, and the touch coordinates are truncated first. Landmarks are
                    // tried in index order, so where squares overlap the lowest-numbered landmark
                    // wins.
                    if (rclip.contains((int)_fx,(int)_fy)) {
                        touchPoint.set(array_lj.x, array_lj.y);
                        selectedIndex = index + 1;

                        updateRegion();

                        return (index+1);
                    }
                }

                // A miss clears the selection the same way clearSelection does and sets
                // regionIndex to REGION_NONE through updateRegion.
                touchPoint.set(-1, -1);
                selectedIndex = -1 ;
                updateRegion();
        return -1 ;
    }
    /**
     * Check whether the selected landmark is one of {@code pointsArray}; if so, set
     * {@link #regionIndex} to {@code regionReturn}.
     *
     * @param pointsArray a reference collection of points
     * @param regionReturn the region index
     * @return {@code true} if the selected landmark is in the collection, {@code false} if not
     */
    public boolean matchesRegion(@NotNull int[] pointsArray, int regionReturn) {
        // Sets regionIndex as a side effect when a match is found and leaves it unchanged
        // otherwise; updateRegion relies on this.
        for (final int curPoint : pointsArray) {
            if (selectedIndex == curPoint) {
                regionIndex = regionReturn;
                return true;
            }
        }
        return false;
    }
    /**
     * Draws a filled circle whose radius is scale_viewer pixels at the landmark; getLandmark never
     * returns null, so the check below does not stop the drawing.
     */
    public final void drawLandmarkCircle(@NotNull Canvas canvas, float scale_viewer, int index, @NotNull Paint paint_dot) {
        PointF p = getLandmark(index);
        if (p==null) return ;
        canvas.drawCircle(p.x, p.y, scale_viewer, paint_dot);
    }

    /**
     * Maps every landmark through applied_matrix and then through the inverse of user_matrix,
     * replacing the list with truncated results and recomputing the derived values.
     */
    public void transformWithMatrices(@NotNull Matrix applied_matrix, @NotNull Matrix user_matrix) {

        Matrix apinv = new Matrix();
        Matrix uninv = new Matrix();

        // If a matrix cannot be inverted, Android's invert leaves the target as the identity, so
        // that step changes nothing.
        applied_matrix.invert ( apinv  ) ;
        user_matrix.invert(uninv) ;

        // applied matrix followed by the inverse of the user matrix
        Matrix m = new Matrix();
        m.reset();

        // postConcat applies each matrix after the ones before it, so the points go through
        // applied_matrix first and through the inverse second.
        m.postConcat ( applied_matrix ) ;
        m.postConcat ( uninv ) ;

        float[] mappoints = new float[landmarks.size()*2];
        for (int i = 0 ; i <landmarks.size() ; i ++)
        {
            mappoints[i * 2 ] = landmarks.get(i).x ;
            mappoints[i * 2 + 1] = landmarks.get(i).y;
        }
        m.mapPoints(mappoints);

        // setLandmarksFromFloats clears the list and adds new PointF objects, so references held
        // to the old points no longer follow the landmarks.
        setLandmarksFromFloats ( mappoints ) ;
     }

    /**
     * Each getter returns the shared static array itself, not a copy, so writing into a returned
     * array changes it for updateRegion, drawLandmarkOverlay and every other user.
     */
    public static final class Companion {
        public final @NotNull int[] getNoseIndices() {
            return NOSE_INDICES;
        }

        public final @NotNull int[] getEyeIndices() {
            return EYE_INDICES;
        }

        public final @NotNull int[] getContourIndices() {
            return CONTOUR_INDICES;
        }

        public final @NotNull int[] getFlagIndices() {
            return FLAG_INDICES;
        }

        public final @NotNull int[] getLeftBrowIndices() {
            return LEFT_BROW_INDICES;
        }

        public final @NotNull int[] getNoseBridgeIndices() {
            return NOSE_BRIDGE_INDICES;
        }

        public final @NotNull int[] getInnerLipIndices() {
            return INNER_LIP_INDICES;
        }

        public final @NotNull int[] getOuterLipIndices() {
            return OUTER_LIP_INDICES;
        }

        public final @NotNull int[] getSecondaryIndices() {
            return SECONDARY_INDICES;
        }

        public final @NotNull int[] getAuxiliaryIndices() {
            return AUXILIARY_INDICES;
        }

        public final @NotNull int[] getRightBrowIndices() {
            return RIGHT_BROW_INDICES;
        }

        public final @NotNull int[] getRightEyeIndices() {
            return RIGHT_EYE_INDICES;
        }

        public Companion() {}
    }

}
