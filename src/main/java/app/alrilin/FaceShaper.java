package app.alrilin;

import android.graphics.Matrix;
import android.graphics.PointF;

import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class FaceShaper extends FaceShape {
    public FaceShaper(@Nullable String string) {
        super(string);
    }

    public FaceShaper(@Nullable String string, @Nullable String string2) {
        super(string, string2);
    }

    public FaceShaper(@Nullable FaceLandmarks source) {
        super(source);
    }

    public FaceShaper(@Nullable FaceShape source) {
        super(source);
    }

    public final void warpCheeks(float offset) {
        // Work in the upright frame of the face, then rotate back.
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.postRotate((float)(-faceAngle), noseCenter.x, noseCenter.y);
        // The layout puts x at 2*i and y at 2*i+1, the form Matrix.mapPoints reads and writes in
        // place.
        float[] points = new float[landmarks.size() * 2];
        int index = 0;
        int i = 0;
        int count = landmarks.size();
        while (i < count) {
            Object object = landmarks.get(i);
            // Fails with a NullPointerException if the list holds null, before any point has been
            // moved.
            Intrinsics.checkNotNullExpressionValue(object, "mLandmarks[i]");
            index = i * 2;
            points[index] = ((PointF)object).x;
            points[index + 1] = ((PointF)object).y;
            ++i;
        }
        matrix.mapPoints(points);
        for (index = 56; index < 74; ++index) {
            PointArrays.shiftPoint(points, index, 0.0f, offset);
        }
        float shift = 0.8f * offset;
        PointArrays.shiftPoint(points, 4, 0.0f, shift);
        PointArrays.shiftPoint(points, 10, 0.0f, shift);
        PointArrays.shiftPoint(points, 5, 0.0f, offset);
        PointArrays.shiftPoint(points, 6, 0.0f, offset);
        PointArrays.shiftPoint(points, 7, 0.0f, offset);
        PointArrays.shiftPoint(points, 8, 0.0f, offset);
        PointArrays.shiftPoint(points, 9, 0.0f, offset);
        shift = 0.5f * offset;
        PointArrays.shiftPoint(points, 52, 0.0f, shift);
        PointArrays.shiftPoint(points, 53, 0.0f, shift);
        PointArrays.shiftPoint(points, 54, 0.0f, shift);
        shift = 0.35f * offset;
        PointArrays.shiftPoint(points, 51, 0.0f, shift);
        PointArrays.shiftPoint(points, 55, 0.0f, shift);
        shift = 0.2f * offset;
        PointArrays.shiftPoint(points, 49, 0.0f, shift);
        PointArrays.shiftPoint(points, 50, 0.0f, shift);
        // Indices 49 to 55 were already passed to shiftPoint just above with other factors; this
        // loop calls it on each of them again with 0.3 × offset.
        index = 49;
        while (index < 56) {
            PointArrays.shiftPoint(points, index, 0.0f, 0.3f * offset);
            ++index;
        }
        // The last five indices use the negated offset, so their shift argument has the opposite
        // sign from every call above.
        shift = -offset;
        float lift = 0.3f * shift;
        PointArrays.shiftPoint(points, 18, 0.0f, lift);
        PointArrays.shiftPoint(points, 14, 0.0f, lift);
        lift = shift * 0.6f;
        PointArrays.shiftPoint(points, 15, 0.0f, lift);
        PointArrays.shiftPoint(points, 16, 0.0f, lift);
        PointArrays.shiftPoint(points, 17, 0.0f, lift);
        // postRotate concatenates onto the current matrix, so without this reset the return
        // rotation would compose with the first one and the points would not come back to the
        // face's angle.
        matrix.reset();
        matrix.postRotate((float)faceAngle, noseCenter.x, noseCenter.y);
        matrix.mapPoints(points);
        // The whole landmark set is replaced from the flat array only after every shift is done.
        this.setLandmarksFromFloats(points);
    }

    @Override
    public void adjustNose() {
        int[] indices = contourIndices;
        int base = indices[0];
        float[] points = new float[indices.length * 2];
        Matrix matrix = new Matrix();
        for (int i = 0; i < indices.length; ++i) {
            int landmark = indices[i];
            points[i * 2] = getLandmark(landmark).x;
            points[i * 2 + 1] = getLandmark(landmark).y;
        }
        PointF center = noseCenter;
        Intrinsics.checkNotNull(center);
        double angle = faceAngle;
        matrix.reset();
        matrix.postRotate((float)(-angle), center.x, center.y);
        matrix.mapPoints(points);
        float[] upper = new float[2];
        PointF upperMid = getMidpointLandmark(31, 41);
        Intrinsics.checkNotNull(upperMid);
        upper[0] = upperMid.x;
        upper[1] = upperMid.y;
        // Both reference midpoints go through the same rotation, so their coordinates compare
        // directly with the rotated contour points.
        matrix.mapPoints(upper);
        float[] lower = new float[2];
        PointF lowerMid = getMidpointLandmark(64, 67);
        Intrinsics.checkNotNull(lowerMid);
        lower[0] = lowerMid.x;
        lower[1] = lowerMid.y;
        matrix.mapPoints(lower);
        // Example: x5 = 0, x7 = 100, y7 = 200 and lower y = 100 give dx = 100 and span = 100.
        // Entry 6 then lands at (53, 191), and entries 5 and 9 get y = 152.
        float dx = PointArrays.getX(points, 7, base) - PointArrays.getX(points, 5, base);
        float span = PointArrays.getY(points, 7, base) - lower[1];
        PointArrays.setX(points, 6, base, PointArrays.getX(points, 5, base) + dx * 0.53f);
        PointArrays.setY(points, 6, base, PointArrays.getY(points, 7, base) - span * 0.09f);
        dx = PointArrays.getX(points, 9, base) - PointArrays.getX(points, 7, base);
        PointArrays.setX(points, 8, base, PointArrays.getX(points, 9, base) - dx * 0.53f);
        PointArrays.setY(points, 8, base, PointArrays.getY(points, 7, base) - span * 0.09f);
        // Entries 4 and 10 sit level with lower. Below, their x is placed 70% of the way from
        // entry 5 toward 3, and from 9 toward 11.
        PointArrays.setY(points, 4, base, lower[1]);
        PointArrays.setY(points, 10, base, lower[1]);
        PointArrays.setY(points, 5, base, PointArrays.getY(points, 7, base) - span * 0.48f);
        PointArrays.setY(points, 9, base, PointArrays.getY(points, 7, base) - span * 0.48f);
        span = PointArrays.getX(points, 5, base) - PointArrays.getX(points, 3, base);
        PointArrays.setX(points, 4, base, PointArrays.getX(points, 5, base) - span * 0.7f);
        span = PointArrays.getX(points, 11, base) - PointArrays.getX(points, 9, base);
        PointArrays.setX(points, 10, base, PointArrays.getX(points, 9, base) + span * 0.7f);
        // span now holds the vertical gap from upper to lower. Entries 1 and 13 sit at upper's y,
        // 2 and 12 one third down, 3 and 11 two thirds down. Example: upper y 40 and lower y 100
        // put 2 and 12 at 60, and 3 and 11 at 80.
        span = lower[1] - upper[1];
        PointArrays.setY(points, 1, base, upper[1]);
        PointArrays.setY(points, 13, base, upper[1]);
        dx = PointArrays.getX(points, 3, base) - PointArrays.getX(points, 1, base);
        PointArrays.setX(points, 2, base, PointArrays.getX(points, 3, base) - dx * 0.6f);
        PointArrays.setY(points, 2, base, upper[1] + span / 3.0f);
        dx = PointArrays.getX(points, 13, base) - PointArrays.getX(points, 11, base);
        PointArrays.setX(points, 12, base, PointArrays.getX(points, 11, base) + dx * 0.6f);
        PointArrays.setY(points, 12, base, upper[1] + span / 3.0f);
        PointArrays.setY(points, 3, base, upper[1] + span * 2.0f / 3.0f);
        PointArrays.setY(points, 11, base, upper[1] + span * 2.0f / 3.0f);
        // Entry 16's y is read before its x is replaced. Only its x changes, so span measures from
        // entry 16's own height.
        span = upper[1] - PointArrays.getY(points, 16, base);
        PointArrays.setX(points, 16, base, upper[0]);
        // dx uses the x just written for entry 16. Entries 17 and 15 are therefore placed 52% of
        // the way from the moved 16 toward 18 and toward 14.
        dx = PointArrays.getX(points, 16, base) - PointArrays.getX(points, 18, base);
        PointArrays.setX(points, 17, base, PointArrays.getX(points, 16, base) - dx * 0.52f);
        PointArrays.setY(points, 17, base, upper[1] - span * 0.906f);
        dx = PointArrays.getX(points, 14, base) - PointArrays.getX(points, 16, base);
        PointArrays.setX(points, 15, base, PointArrays.getX(points, 16, base) + dx * 0.52f);
        PointArrays.setY(points, 15, base, upper[1] - span * 0.906f);
        PointArrays.setY(points, 18, base, upper[1] - span * 0.456f);
        PointArrays.setY(points, 14, base, upper[1] - span * 0.456f);
        matrix.reset();
        matrix.postRotate((float)angle, center.x, center.y);
        matrix.mapPoints(points);
        for (int i = 0; i < indices.length; ++i) {
            // Numbers in indices are one above the list position written, so landmark number n is
            // stored at landmarks position n - 1.
            int target = indices[i] - 1;
            float x = points[i * 2];
            float y = points[i * 2 + 1];
            this.landmarks.set(target, new PointF(x, y));
        }
    }

    /**
     * Straightens the mouthIndices points about the midpoint of landmarks 62 and 56. It rotates by
     * the negated getAngleBetweenLandmarks(62, 56) result, and every PointArrays call uses 56 as
     * base. Entries 64, 67 and 71 are moved onto the center x. Most other entries become midpoints
     * or fixed fractions between neighbours, and then the group is rotated back and written into
     * landmarks.
     */
    @Override
    public void adjustMouth() {
        int[] indices = mouthIndices;
        PointF center = getMidpointLandmark(62, 56);
        double angle = getAngleBetweenLandmarks(62, 56);
        float[] points = new float[indices.length * 2];
        Matrix matrix = new Matrix();
        for (int i = 0; i < indices.length; ++i) {
            points[i * 2] = getLandmark(indices[i]).x;
            points[i * 2 + 1] = getLandmark(indices[i]).y;
        }
        matrix.reset();
        Intrinsics.checkNotNull(center);
        matrix.postRotate((float)(-angle), center.x, center.y);
        matrix.mapPoints(points);
        // dy is read before any entry changes, so entry 59 uses the original 58-to-64 height: y59
        // = y58 + dy / 4.
        float dy = PointArrays.getY(points, 64, 56) - PointArrays.getY(points, 58, 56);
        PointArrays.setX(points, 59, 56, (PointArrays.getX(points, 58, 56) + PointArrays.getX(points, 60, 56)) / 2.0f);
        PointArrays.setY(points, 59, 56, PointArrays.getY(points, 58, 56) + dy * 0.25f);
        // These centered x values must be set before the midpoint steps below, because 65 and 63
        // average with 64, and 66 and 68 average with 67.
        PointArrays.setX(points, 64, 56, center.x);
        PointArrays.setX(points, 67, 56, center.x);
        PointArrays.setX(points, 71, 56, center.x);
        PointArrays.setX(points, 57, 56, (PointArrays.getX(points, 56, 56) + PointArrays.getX(points, 58, 56)) / 2.0f);
        PointArrays.setY(points, 57, 56, (PointArrays.getY(points, 56, 56) + PointArrays.getY(points, 58, 56)) / 2.0f);
        PointArrays.setX(points, 61, 56, (PointArrays.getX(points, 60, 56) + PointArrays.getX(points, 62, 56)) / 2.0f);
        PointArrays.setY(points, 61, 56, (PointArrays.getY(points, 60, 56) + PointArrays.getY(points, 62, 56)) / 2.0f);
        PointArrays.setX(points, 65, 56, (PointArrays.getX(points, 56, 56) + PointArrays.getX(points, 64, 56)) / 2.0f);
        PointArrays.setY(points, 65, 56, (PointArrays.getY(points, 56, 56) + PointArrays.getY(points, 64, 56)) / 2.0f);
        PointArrays.setX(points, 63, 56, (PointArrays.getX(points, 64, 56) + PointArrays.getX(points, 62, 56)) / 2.0f);
        PointArrays.setY(points, 63, 56, (PointArrays.getY(points, 64, 56) + PointArrays.getY(points, 62, 56)) / 2.0f);
        PointArrays.setX(points, 66, 56, (PointArrays.getX(points, 56, 56) + PointArrays.getX(points, 67, 56)) / 2.0f);
        PointArrays.setY(points, 66, 56, (PointArrays.getY(points, 56, 56) + PointArrays.getY(points, 67, 56)) / 2.0f);
        PointArrays.setX(points, 68, 56, (PointArrays.getX(points, 67, 56) + PointArrays.getX(points, 62, 56)) / 2.0f);
        PointArrays.setY(points, 68, 56, (PointArrays.getY(points, 67, 56) + PointArrays.getY(points, 62, 56)) / 2.0f);
        // Entries 73 and 72 are placed from 56 toward 71. Example: x56 = 0, x71 = 90, y56 = 0, y71
        // = 100 put 73 at (30, 55) and 72 at (60, 91).
        float dx = PointArrays.getX(points, 71, 56) - PointArrays.getX(points, 56, 56);
        dy = PointArrays.getY(points, 71, 56) - PointArrays.getY(points, 56, 56);
        PointArrays.setX(points, 73, 56, PointArrays.getX(points, 56, 56) + dx / 3.0f);
        PointArrays.setY(points, 73, 56, PointArrays.getY(points, 56, 56) + dy * 0.55f);
        PointArrays.setX(points, 72, 56, PointArrays.getX(points, 56, 56) + dx * 2.0f / 3.0f);
        PointArrays.setY(points, 72, 56, PointArrays.getY(points, 56, 56) + dy * 0.91f);
        // Entries 69 and 70 repeat this from 62 toward 71, with x at one and two thirds of the
        // way. Here dy is y71 minus y62, and the same 0.55 and 0.91 fractions apply.
        dx = PointArrays.getX(points, 62, 56) - PointArrays.getX(points, 71, 56);
        dy = PointArrays.getY(points, 71, 56) - PointArrays.getY(points, 62, 56);
        PointArrays.setX(points, 69, 56, PointArrays.getX(points, 62, 56) - dx / 3.0f);
        PointArrays.setY(points, 69, 56, PointArrays.getY(points, 62, 56) + dy * 0.55f);
        PointArrays.setX(points, 70, 56, PointArrays.getX(points, 62, 56) - dx * 2.0f / 3.0f);
        PointArrays.setY(points, 70, 56, PointArrays.getY(points, 62, 56) + dy * 0.91f);
        matrix.reset();
        matrix.postRotate((float)angle, center.x, center.y);
        matrix.mapPoints(points);
        for (int i = 0; i < indices.length; ++i) {
            int target = indices[i] - 1;
            float x = points[i * 2];
            float y = points[i * 2 + 1];
            this.landmarks.set(target, new PointF(x, y));
        }
    }

    /**
     * Places entries 52 and 54 of noseIndices around entry 53. The work happens in a frame rotated
     * about the midpoint of landmarks 55 and 51, by the negated angle from 51 to 55.
     */
    @Override
    public void adjustNostrils() {
        int[] indices = noseIndices;
        // An empty noseIndices would throw at indices[0] and has nothing to move, so the method
        // returns before that.
        if (indices.length == 0) {
            return;
        }
        int base = indices[0];
        PointF center = getMidpointLandmark(55, 51);
        double angle = getAngleBetweenLandmarks(51, 55);
        float[] points = new float[indices.length * 2];
        Matrix matrix = new Matrix();
        for (int i = 0; i < indices.length; ++i) {
            points[i * 2] = getLandmark(indices[i]).x;
            points[i * 2 + 1] = getLandmark(indices[i]).y;
        }
        matrix.reset();
        Intrinsics.checkNotNull(center);
        matrix.postRotate((float)(-angle), center.x, center.y);
        matrix.mapPoints(points);
        // Absolute gaps fix the direction whatever the point order. 54 never lies right of 53 and
        // 52 never lies left of it, and neither y exceeds 53's. Example: x53 = 50 and x55 = 10
        // give dx = 40 and x54 = 25.2.
        float dx = Math.abs(PointArrays.getX(points, 53, base) - PointArrays.getX(points, 55, base));
        float dy = Math.abs(PointArrays.getY(points, 53, base) - PointArrays.getY(points, 55, base));
        PointArrays.setX(points, 54, base, PointArrays.getX(points, 53, base) - dx * 0.62f);
        PointArrays.setY(points, 54, base, PointArrays.getY(points, 53, base) - dy * 0.31f);
        dx = Math.abs(PointArrays.getX(points, 51, base) - PointArrays.getX(points, 53, base));
        dy = Math.abs(PointArrays.getY(points, 53, base) - PointArrays.getY(points, 51, base));
        PointArrays.setX(points, 52, base, PointArrays.getX(points, 53, base) + dx * 0.62f);
        PointArrays.setY(points, 52, base, PointArrays.getY(points, 53, base) - dy * 0.31f);
        matrix.reset();
        matrix.postRotate((float)angle, center.x, center.y);
        matrix.mapPoints(points);
        for (int i = 0; i < indices.length; ++i) {
            int target = indices[i] - 1;
            float x = points[i * 2];
            float y = points[i * 2 + 1];
            this.landmarks.set(target, new PointF(x, y));
        }
    }
}
