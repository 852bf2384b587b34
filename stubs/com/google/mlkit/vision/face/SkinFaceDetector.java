// Stand-in for ML Kit face detection (not served), not a trained detector: face = largest skin-coloured region.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.util.ArrayList;
import java.util.List;

final class SkinFaceDetector implements FaceDetector {
    /** A skin region smaller than this share of the image is no face. */
    private static final float MIN_AREA = 0.02f;
    private final FaceDetectorOptions options;

    SkinFaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /** Completed at once; listeners added without an executor still run later, on the main looper. */
    @Override
    public Task<List<Face>> process(InputImage image) {
        try {
            return Tasks.forResult(detect(image));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public void close() {}

    private List<Face> detect(InputImage image) {
        Bitmap src = image.getBitmapInternal();
        if (src == null) throw new IllegalArgumentException("Only bitmap input is supported");
        int rot = image.getRotationDegrees();
        int fullW = rot % 180 == 0 ? src.getWidth() : src.getHeight();
        int fullH = rot % 180 == 0 ? src.getHeight() : src.getWidth();
        int side = options.performanceMode == FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE ? 240 : 120;
        float s = Math.min(1f, side / (float) Math.max(fullW, fullH));
        Matrix m = new Matrix();
        m.setScale(s, s);
        m.postRotate(rot);
        Bitmap small = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        int w = small.getWidth(), h = small.getHeight();
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        if (small != src) small.recycle();

        boolean[] skin = new boolean[px.length];
        for (int i = 0; i < px.length; i++) skin[i] = isSkin(px[i]);
        // Largest 4-connected skin region and its bounds.
        int[] queue = new int[px.length];
        int best = 0, bl = 0, bt = 0, br = 0, bb = 0;
        for (int start = 0; start < px.length; start++) {
            if (!skin[start]) continue;
            skin[start] = false;
            int head = 0, tail = 0, l = w, t = h, r = -1, b = -1;
            queue[tail++] = start;
            while (head < tail) {
                int p = queue[head++], x = p % w, y = p / w;
                l = Math.min(l, x); r = Math.max(r, x); t = Math.min(t, y); b = Math.max(b, y);
                if (x > 0 && skin[p - 1]) { skin[p - 1] = false; queue[tail++] = p - 1; }
                if (x < w - 1 && skin[p + 1]) { skin[p + 1] = false; queue[tail++] = p + 1; }
                if (y > 0 && skin[p - w]) { skin[p - w] = false; queue[tail++] = p - w; }
                if (y < h - 1 && skin[p + w]) { skin[p + w] = false; queue[tail++] = p + w; }
            }
            if (tail > best) { best = tail; bl = l; bt = t; br = r; bb = b; }
        }
        List<Face> faces = new ArrayList<>();
        if (best == 0 || best < MIN_AREA * px.length) return faces;
        int bw = br - bl + 1;
        int bh = Math.min(bb - bt + 1, Math.round(bw * 1.35f)); // cut the neck below a face-shaped box
        float sx = fullW / (float) w, sy = fullH / (float) h;
        Rect box = new Rect(Math.round(bl * sx), Math.round(bt * sy),
                Math.round((bl + bw) * sx), Math.round((bt + bh) * sy));
        if (box.width() < options.minFaceSize * fullW) return faces;
        List<FaceContour> contours = new ArrayList<>();
        if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL) layContours(box, contours);
        faces.add(new Face(box, contours));
        return faces;
    }

    private static boolean isSkin(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        float cb = 128 - 0.168736f * r - 0.331264f * g + 0.5f * b;
        float cr = 128 + 0.5f * r - 0.418688f * g - 0.081312f * b;
        return Color.alpha(c) > 0 && r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15
                && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }

    /**
     * Typical face proportions in box units (u across, v down). Left and right are the subject's, as in ML
     * Kit: LEFT_* lies on the image's right.
     * The oval starts at the top and runs clockwise (index 18 is the chin); eyes start at the outer
     * left corner and run clockwise over the top (4 top, 8 right, 12 bottom); brows, lips and the
     * nose bottom run left to right.
     */
    private static void layContours(Rect box, List<FaceContour> out) {
        double top = -Math.PI / 2, left = Math.PI;
        out.add(new FaceContour(FaceContour.FACE, ellipse(box, 36, .5f, .5f, .5f, .5f, top)));
        out.add(new FaceContour(FaceContour.RIGHT_EYEBROW_TOP, line(box, 5, .18f, .44f, .34f, -.03f, false)));
        out.add(new FaceContour(FaceContour.RIGHT_EYEBROW_BOTTOM, line(box, 5, .18f, .44f, .37f, -.02f, false)));
        out.add(new FaceContour(FaceContour.LEFT_EYEBROW_TOP, line(box, 5, .56f, .82f, .34f, -.03f, false)));
        out.add(new FaceContour(FaceContour.LEFT_EYEBROW_BOTTOM, line(box, 5, .56f, .82f, .37f, -.02f, false)));
        out.add(new FaceContour(FaceContour.RIGHT_EYE, ellipse(box, 16, .32f, .43f, .1f, .035f, left)));
        out.add(new FaceContour(FaceContour.LEFT_EYE, ellipse(box, 16, .68f, .43f, .1f, .035f, left)));
        out.add(new FaceContour(FaceContour.UPPER_LIP_TOP, line(box, 11, .36f, .64f, .76f, -.03f, false)));
        out.add(new FaceContour(FaceContour.UPPER_LIP_BOTTOM, line(box, 9, .36f, .64f, .76f, -.005f, true)));
        out.add(new FaceContour(FaceContour.LOWER_LIP_TOP, line(box, 9, .36f, .64f, .76f, .005f, true)));
        out.add(new FaceContour(FaceContour.LOWER_LIP_BOTTOM, line(box, 9, .36f, .64f, .76f, .05f, true)));
        out.add(new FaceContour(FaceContour.NOSE_BRIDGE, points(box, .5f, .43f, .5f, .58f)));
        out.add(new FaceContour(FaceContour.NOSE_BOTTOM, points(box, .43f, .63f, .5f, .65f, .57f, .63f)));
        out.add(new FaceContour(FaceContour.RIGHT_CHEEK, points(box, .27f, .6f)));
        out.add(new FaceContour(FaceContour.LEFT_CHEEK, points(box, .73f, .6f)));
    }

    private static PointF at(Rect box, float u, float v) {
        return new PointF(box.left + u * box.width(), box.top + v * box.height());
    }

    private static List<PointF> ellipse(Rect box, int n, float cu, float cv, float ru, float rv, double start) {
        List<PointF> p = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            double a = start + 2 * Math.PI * i / n;
            p.add(at(box, cu + ru * (float) Math.cos(a), cv + rv * (float) Math.sin(a)));
        }
        return p;
    }

    /** n points from u0 to u1 at height v, bowed by bulge in the middle; inner leaves out both ends. */
    private static List<PointF> line(Rect box, int n, float u0, float u1, float v, float bulge, boolean inner) {
        List<PointF> p = new ArrayList<>(n);
        for (int k = 0; k < n; k++) {
            float t = inner ? (k + 1f) / (n + 1) : k / (n - 1f);
            p.add(at(box, u0 + (u1 - u0) * t, v + bulge * (float) Math.sin(Math.PI * t)));
        }
        return p;
    }

    private static List<PointF> points(Rect box, float... uv) {
        List<PointF> p = new ArrayList<>(uv.length / 2);
        for (int i = 0; i < uv.length; i += 2) p.add(at(box, uv[i], uv[i + 1]));
        return p;
    }
}
