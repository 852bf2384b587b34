/*
 * Records freehand brush and eraser strokes on a mask bitmap, in bitmap coordinates. Touch points
 * pass through toLocalPoint, which inverts the image view's matrix, and addPoint extends the
 * pending path. endStroke finishes the path, paints it into the bitmap with the mode's paint,
 * stores a copy in the bounded strokes history and resets the path. draw previews the pending path
 * over the bitmap before it is committed, and undo steps the history back.
 */
package app.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.ArrayList;

import app.consent.DensityUtil;

public class StrokeRecorder {
    public static final String TAG = "[BackgroundBrushInfo]";
    public static final int MAX_STROKES = 15;

    public Paint paint;
    public ArrayList<Stroke> strokes;
    public int strokeId;

    public Path path;
    public static final int MODE_NONE = 0;
    public static final int MODE_DRAW = 1;
    public static final int MODE_ERASE = 2;
    public int mode;
    public final static int DEFAULT_STROKE_WIDTH = 30;
    public float strokeWidth = DEFAULT_STROKE_WIDTH;


    public PointF lastPoint;

    public class Stroke {
        public int id;
        public int mode;
        public Path path;

        public Stroke(int id, int mode, Path path) {
            this.id = id;
            this.mode = mode;
            this.path = path;
        }
    }

    public StrokeRecorder() {
        strokes = new ArrayList<>();
        path = new Path();
        mode = MODE_DRAW;
        lastPoint = new PointF();
        strokeWidth = DEFAULT_STROKE_WIDTH;
        strokeId = 0;

        initialize();
    }

    /**
     * The first point after a reset starts the path with moveTo; each later point adds a quadratic
     * segment whose control point is the previous point.
     */
    public void addPoint(float x, float y, Matrix imageViewMatrix) {
        PointF point = toLocalPoint(x, y, imageViewMatrix);
        if (path.isEmpty()) {
            path.moveTo(point.x, point.y);
        } else {
            path.quadTo(lastPoint.x, lastPoint.y, point.x, point.y);
        }
        lastPoint.set(point);
    }

    // Returns -1 without recording when removeOld is set and strokes already exist
    public int beginStroke(boolean removeOld) {
        if (removeOld && !strokes.isEmpty()) {
            return -1;
        }
        int strokeId = nextStrokeId();
        // The placeholder entry has mode 0, MODE_NONE, and an empty path.
        strokes.add(new Stroke(strokeId, 0, new Path()));
        trimHistory();
        return strokeId;
    }

    public void clearPath() {
        path.reset();
    }

    public int endStroke(float x, float y, Matrix matrix, Bitmap bitmap) {
        PointF point = toLocalPoint(x, y, matrix);
        path.lineTo(point.x, point.y);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = createPaint();
        canvas.drawPath(path, paint);

        int strokeId = nextStrokeId();
        // A copy is stored because path is reset and reused for the next stroke.
        strokes.add(new Stroke(strokeId, this.mode, new Path(path)));
        trimHistory();

        path.reset();
        return strokeId;
    }

    public void draw(Canvas canvas, Bitmap bitmap, int alpha) {
        if (bitmap == null) return;

        boolean isPathEmpty = path.isEmpty();
        Paint bitmapPaint = new Paint();
        bitmapPaint.setAlpha(alpha);

        if (isPathEmpty) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        } else if (mode == MODE_ERASE) {
            RectF rectF = new RectF();
            Paint eraserPaint = createPaint();
            path.computeBounds(rectF, true);
            // The eraser's CLEAR mode acts only inside an offscreen layer holding the bitmap, so
            // it removes bitmap pixels without clearing what the canvas already showed beneath.
            int saveCount = canvas.saveLayer(0, 0, bitmap.getWidth(), bitmap.getHeight(), new Paint());
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.drawPath(path, eraserPaint);
            canvas.restoreToCount(saveCount);
        } else {
            Paint drawPaint = createPaint();
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.drawPath(path, drawPaint);
        }
    }

    public Paint getPaint() {
        return paint;
    }

    public final PointF toLocalPoint(float x, float y, Matrix imageViewMatrix) {
        Matrix matrix = new Matrix();
        // If the matrix cannot be inverted, invert leaves the new identity matrix as it is, and
        // the point comes back unchanged.
        imageViewMatrix.invert(matrix);

        float[] points = new float[]{x, y};
        matrix.mapPoints(points);

        return new PointF(points[0], points[1]);
    }

    public final Paint createPaint() {
        Paint paint;
        // Draw mode and MODE_NONE hand out the shared paint itself, so changes to it persist;
        // erase mode returns a copy set to the CLEAR transfer mode.
        if (mode == MODE_DRAW) {
            paint = this.paint;
        } else if (mode == MODE_ERASE) {
            paint = new Paint(this.paint);
            paint.setColor(Color.WHITE);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint = this.paint;
        }
        return paint;
    }


    // Ids wrap back to 0 after MAX_STROKES
    public final int nextStrokeId() {
        // Starting from 0 after initialize, successive calls return 1, 2 and so on up to 15, then
        // 0 on the sixteenth call.
        strokeId++;
        if (strokeId > MAX_STROKES) {
            strokeId = 0;
        }
        return strokeId;
    }

    public int getLastStrokeId() {
        return strokes.isEmpty() ? -1 : strokes.get(strokes.size() - 1).id;
    }


    public void initialize() {
        strokeId = 0;
        path.reset();
        strokes.clear();

        paint = new Paint();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public boolean containsStroke(int strokeId) {
        for (Stroke stroke : strokes) {
            if (stroke.id == strokeId) {
                return true;
            }
        }
        return false;
    }


    /**
     * Maps progressValue linearly to 5 dp at 0, 30 dp at 50 and 55 dp at 100, truncated before
     * DensityUtil.dpToPx converts it to pixels.
     */
    public void setBrushSize(Context context, int progressValue) {
        float p = progressValue * 0.01f;
        strokeWidth = DensityUtil.dpToPx(context, (int) ((50 * p) + 5));
        paint.setStrokeWidth(strokeWidth);
    }

    public final void trimHistory() {
        if (strokes.isEmpty()) return;
        // Drops only the oldest entry, so calling this after every single add holds the history at
        // MAX_STROKES, 15 entries.
        if (strokes.size() > MAX_STROKES) {
            strokes.remove(0);
        }
    }

    public int undo() {
        // The earliest remaining stroke is never removed, so undo stops at one entry; strokeId is
        // set to the new last id so numbering continues from there.
        if (strokes.size() > 1) {
            strokes.remove(strokes.size() - 1);
        }
        if (strokes.isEmpty())
            return -1;
        else {
            strokeId = strokes.get(strokes.size() - 1).id;
            return strokeId;
        }
    }
}
