// Stand-in for the ML Kit face-mesh engine (not served): runs the face-detection stand-in with contours and
// lays the 468 mesh points from them: region points (ZalleTix.REGION_INDICES) along the matching contours,
// the rest spread over the face oval fitted to the box. No triangles.
package com.google.mlkit.vision.facemesh.internal;

import android.graphics.PointF;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import app.zalletix.ZalleTix;
import app.zalletix.ZalleTixDetector;
import app.zalletix.ZalleTixDetectorOptions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.PointF3D;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FaceMeshDetectorFactory {
    private static final FaceMeshDetectorFactory INSTANCE = new FaceMeshDetectorFactory();
    static final int POINTS = 468;

    public static FaceMeshDetectorFactory getInstance() { return INSTANCE; }

    public ZalleTixDetector create() { return create(new ZalleTixDetectorOptions.Builder().build()); }

    public ZalleTixDetector create(ZalleTixDetectorOptions options) {
        return new ZalleTixDetector() {
            @Override public void close() {}

            @NonNull @Override public Task<List<ZalleTix>> detectInImage(@NonNull MlImage image) {
                // MlImage input is never processed here; the task always fails with an
                // IllegalArgumentException.
                return Tasks.forException(new IllegalArgumentException("Only bitmap input is supported"));
            }

            @NonNull @Override public Task<List<ZalleTix>> detectInFrame(@NonNull InputImage frame) {
                // Ignores the given options: unlike ML Kit's mesh model, points come from the
                // contours the skin-colour detector behind FaceDetection.getClient lays out.
                FaceDetectorOptions o = new FaceDetectorOptions.Builder().setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL).build();
                return FaceDetection.getClient(o).process(frame).continueWith(t -> {
                    List<ZalleTix> out = new ArrayList<>();
                    for (Face f : t.getResult()) if (f.getContour(FaceContour.FACE) != null) out.add(new ZalleTix(mesh(f)));
                    return out;
                });
            }
        };
    }

    static FaceMeshResult mesh(Face f) {
        Rect box = f.getBoundingBox();
        PointF[] pts = new PointF[POINTS];
        // Unassigned points: a sunflower spread over 0.85 of the oval fitted to the box.
        float cx = box.exactCenterX(), cy = box.exactCenterY();
        for (int i = 0; i < POINTS; i++) {
            double r = 0.85 * Math.sqrt((i + 0.5) / POINTS), a = i * 2.399963;
            pts[i] = new PointF(cx + (float) (r * Math.cos(a)) * box.width() / 2f, cy + (float) (r * Math.sin(a)) * box.height() / 2f);
        }
        lay(pts, 1, c(f, FaceContour.FACE), false);
        lay(pts, 2, c(f, FaceContour.RIGHT_EYEBROW_TOP), false);
        lay(pts, 3, c(f, FaceContour.RIGHT_EYEBROW_BOTTOM), false);
        lay(pts, 4, c(f, FaceContour.LEFT_EYEBROW_TOP), true);
        lay(pts, 5, c(f, FaceContour.LEFT_EYEBROW_BOTTOM), true);
        lay(pts, 6, c(f, FaceContour.RIGHT_EYE), false);
        lay(pts, 7, c(f, FaceContour.LEFT_EYE), false);
        lay(pts, 8, c(f, FaceContour.UPPER_LIP_TOP), false);
        lay(pts, 9, c(f, FaceContour.UPPER_LIP_BOTTOM), false);
        lay(pts, 10, c(f, FaceContour.LOWER_LIP_TOP), false);
        lay(pts, 11, c(f, FaceContour.LOWER_LIP_BOTTOM), false);
        List<PointF> nose = new ArrayList<>(c(f, FaceContour.NOSE_BRIDGE));
        List<PointF> bottom = c(f, FaceContour.NOSE_BOTTOM);
        if (!bottom.isEmpty()) nose.add(bottom.get(bottom.size() / 2));
        lay(pts, 12, nose, false);
        List<PointF3D> list = new ArrayList<>(POINTS);
        for (PointF p : pts) list.add(PointF3D.from(p.x, p.y, 0f));
        // Unlike ML Kit, every point's depth is 0 and no triangles are given.
        return new FaceMeshResult(new Rect(box), list, Collections.emptyList());
    }

    private static List<PointF> c(Face f, int type) {
        FaceContour c = f.getContour(type);
        return c == null ? Collections.emptyList() : c.getPoints();
    }

    /** Places a region's indices evenly by arc length along the contour polyline. */
    private static void lay(PointF[] pts, int region, List<PointF> line, boolean reverse) {
        if (line.isEmpty()) return;
        List<PointF> l = new ArrayList<>(line);
        if (reverse) Collections.reverse(l);
        boolean closed = region == 1 || region == 6 || region == 7;
        if (closed) l.add(l.get(0));
        float[] d = new float[l.size()];
        for (int i = 1; i < d.length; i++) d[i] = d[i - 1] + (float) Math.hypot(l.get(i).x - l.get(i - 1).x, l.get(i).y - l.get(i - 1).y);
        List<Integer> idx = ZalleTix.REGION_INDICES.get(region);
        int n = idx.size();
        for (int k = 0; k < n; k++) {
            // Closed contours (oval, eyes) split the length by n so the last index stops short of
            // the start; open ones by n−1, so with 5 indices over length 100 s runs 0, 25, 50, 75,
            // 100.
            float s = d[d.length - 1] * k / (closed ? n : Math.max(1, n - 1));
            int j = Arrays.binarySearch(d, s);
            if (j < 0) j = -j - 2;
            j = Math.max(0, Math.min(j, d.length - 2 < 0 ? 0 : d.length - 2));
            PointF a = l.get(j), b = l.get(Math.min(j + 1, l.size() - 1));
            float seg = d.length > 1 ? d[Math.min(j + 1, d.length - 1)] - d[j] : 0f, t = seg > 0 ? (s - d[j]) / seg : 0f;
            pts[idx.get(k)] = new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
        }
    }
}
