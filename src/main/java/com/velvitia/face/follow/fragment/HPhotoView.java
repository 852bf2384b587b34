/*
 * Shows one bitmap fitted and centred in the view through displayMatrix, and in crop mode lets the
 * user move, resize or pinch a crop rectangle kept in bitmap pixel coordinates. recomputeMatrix
 * builds the fit-centre matrix after layout, either directly or through startAnimation, which
 * onDraw steps with animateMatrix. setCurrentMode(MODE_CROP) converts the bitmap to RGB_565 and
 * allocates an ARGB overlay of the same size, and drawCropOverlay paints a dimmed mask, border and
 * corner dots onto it. Touch deltas in screen pixels pass through the inverse matrix before they
 * change cropRect. detectFaces places cropRect around the largest face, and saveCroppedImage hands
 * its integer bounds to BitmapCropLoader.
 */
package com.velvitia.face.follow.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import lib.common.base.util.DisplayUtil;
import lib.common.base.util.FaceLayoutStore;
import com.velvitia.face.follow.common.AppSettings;

public class HPhotoView extends View {
	
	/**
	 * Holds a TOUCH_* value: handleTouch goes from DOWN to DRAG after 10 screen pixels, to SCALE
	 * on a second finger, and back to NONE when a finger lifts.
	 */
	int touchState = TOUCH_NONE;
	PointF touchDownPoint = new PointF();
	PointF touchMidPoint = new PointF();
	/**
	 * Finger distance in screen pixels at the start of a pinch; scaleCropRect receives the current
	 * distance minus this value.
	 */
	float pinchSpacing = 1f;
	/**
	 * Chosen by hitTestHandle on ACTION_DOWN and cleared only on ACTION_UP; HANDLE_NONE makes a
	 * drag move the whole rectangle instead of resizing it.
	 */
	int activeHandle = HANDLE_NONE;
	
	public static final int MODE_NORMAL = 0;
	public static final int MODE_CROP = 1; 
	public static final int MODE_CUSTOM = 2;
	
	Bitmap bitmap = null;
	/**
	 * displayMatrix maps bitmap pixels to view pixels; baseMatrix is the start point that
	 * animateMatrix interpolates from.
	 */
	Matrix displayMatrix = new Matrix();
	Matrix baseMatrix = new Matrix();
	int mode = MODE_NORMAL;
	Bitmap overlayBitmap = null;
	/**
	 * cropRectBackup is the rectangle at gesture start; each move restores it and applies the
	 * total delta, so small per-event deltas never accumulate rounding.
	 */
	RectF cropRect = new RectF();
	RectF cropRectBackup = new RectF();
	/**
	 * A non-zero startTime inside animState is what isAnimating treats as a running animation.
	 */
	MatrixAnimState animState = new MatrixAnimState();
	boolean animationEnabled = false;
	
	static {
		try {
			System.loadLibrary("velvitia_facewarp");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
	
	public HPhotoView(Context context) {
		super(context);
		
	}

	public HPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public HPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
	}
	
	/**
	 * Gates the overlay in drawBitmaps; cleared on entering crop mode and set at the end of
	 * detectFaces, including its fallback paths.
	 */
	boolean faceDetected = false;
	/**
	 * Set by recomputeMatrix; until then onDraw draws nothing.
	 */
	boolean matrixReady = false;
	
	private void drawBitmaps(Canvas c) {
	    if (bitmap == null) {
	        return;
	    }
	    // Drawing at 0,0 works because the canvas already carries displayMatrix, and the overlay
	    // has the bitmap's size, so both line up.
	    c.drawBitmap(bitmap, 0f, 0f, null);
	    if (overlayBitmap != null && faceDetected) {
	        c.drawBitmap(overlayBitmap, 0f, 0f, null);
	    }
	}

	private void drawBaseBitmap(Canvas c) {
	    if (bitmap != null && !bitmap.isRecycled()) {
	        c.drawBitmap(bitmap, 0f, 0f, null);
	    }
	}
	
	/**
	 * Expresses 25 dp in bitmap pixels by mapping a horizontal segment through the inverse matrix;
	 * e.g. 75 px at a matrix scale of 0.5 becomes 150 bitmap pixels.
	 */
	private float getHitRadius()
	{
		float size = DisplayUtil.dpToPx(getContext(), 25);
		Matrix m = new Matrix();
		displayMatrix.invert(m);
		float[] pts = new float[4];
		pts[0] = 0;
		pts[1] = 0;
		pts[2] = size;
		pts[3] = 0f;
		m.mapPoints(pts);
		size = (int) Math.abs(pts[2] - pts[0]);
		return size;
	}
	
	/**
	 * Centred rectangle of 60% per side, e.g. a 1000x800 bitmap gives (200,160)-(800,640); the
	 * backup is set too so the next gesture starts from it.
	 */
	private void resetCropRect() {

	    if (bitmap == null) {
	        return;
	    }

	    float w = bitmap.getWidth() * 0.6f;
	    float h = bitmap.getHeight() * 0.6f;
	    float cx = bitmap.getWidth() / 2f;
	    float cy = bitmap.getHeight() / 2f;

	    cropRect.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
	    cropRectBackup.set(cropRect);
	}
	
	private void drawCropOverlay() {
	    if (bitmap == null || overlayBitmap == null) {
	        return;
	    }

	    Canvas c = new Canvas(overlayBitmap);
	    // The overlay is wiped and redrawn completely on every call.
	    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

	    float size = 2;
	    float[] pts = new float[4];
	    pts[0] = 0;
	    pts[1] = 0;
	    pts[2] = size;
	    pts[3] = 0f;
	    Matrix m = new Matrix();
	    displayMatrix.invert(m);
	    m.mapPoints(pts);
	    // The length of 2 view pixels in bitmap units, so the border keeps a constant on-screen
	    // thickness at any zoom; kept at least 1.
	    float screenPixelSize = Math.abs(pts[2] - pts[0]);

	    if (screenPixelSize < 1f) screenPixelSize = 1f;

	    Paint p = new Paint();
	    p.setColor(Color.BLACK);
	    p.setAlpha(150);
	    c.drawPaint(p);

	    // DST_OUT with an opaque fill erases the dimming inside cropRect, leaving a clear window
	    // over the photo.
	    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	    p.setColor(Color.WHITE);
	    p.setStyle(Paint.Style.FILL);
	    c.drawRect(cropRect, p);

	    // setColor(WHITE) above also reset alpha to 255, so the border is opaque white; the dots
	    // then use alpha 180.
	    p.setXfermode(null);
	    p.setStyle(Paint.Style.STROKE);
	    p.setStrokeWidth(screenPixelSize);
	    c.drawRect(cropRect, p);

	    p.setStyle(Paint.Style.FILL);
	    p.setAlpha(180);
	    {
	        // Because screenPixelSize covers 2 view pixels, corner dots have a radius of about 6
	        // view pixels.
	        float r = screenPixelSize * 3f;
	        c.drawCircle(cropRect.left,  cropRect.top, r, p);
	        c.drawCircle(cropRect.right, cropRect.top, r, p);
	        c.drawCircle(cropRect.left,  cropRect.bottom, r, p);
	        c.drawCircle(cropRect.right, cropRect.bottom, r, p);
	    }

	    float hx = -1, hy = -1;
	    switch (activeHandle) {
	        case HANDLE_TOP_LEFT:     hx = cropRect.left;  hy = cropRect.top;    break;
	        case HANDLE_TOP_RIGHT:    hx = cropRect.right; hy = cropRect.top;    break;
	        case HANDLE_BOTTOM_LEFT:  hx = cropRect.left;  hy = cropRect.bottom; break;
	        case HANDLE_BOTTOM_RIGHT: hx = cropRect.right; hy = cropRect.bottom; break;
	    }
	    // Only corner handles leave hx and hy non-negative, so only a grabbed corner gets the dot
	    // three times larger.
	    if (hx >= 0 && hy >= 0) {
	        float r = screenPixelSize * 3f * 3f;
	        c.drawCircle(hx, hy, r, p);
	    }

	}
	
	
	private void recycleBitmap(Bitmap b) {
	    if (b != null && !b.isRecycled()) {
	        b.recycle();
	    }
	}
	
	/**
	 * Replaces the bitmap given to setBitmap with an RGB_565 copy and recycles that original, so
	 * the caller's bitmap is unusable afterwards; a new ARGB overlay of the same size follows.
	 */
	private void convertToRgb565() {

	    if (bitmap == null) {
	        return;
	    }

	    // 기존 overlayBitmap만 먼저 정리
	    recycleBitmap(overlayBitmap);

	    // 새 RGB_565 비트맵 생성
	    Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.RGB_565);

	    Canvas canvas = new Canvas(newBitmap);
	    canvas.drawBitmap(bitmap, 0f, 0f, null);

	    bitmap.recycle();
	    bitmap = null;

	    bitmap = newBitmap;

	    overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
	}
	
	public void recomputeMatrix() {

	    // Returns early while the view has no size or no bitmap, leaving matrixReady unchanged.
	    if (getWidth() == 0 || getHeight() == 0 || bitmap == null) {
	        return;
	    }

	    int bw = bitmap.getWidth();
	    int bh = bitmap.getHeight();
	    FaceLayoutStore.log("recompute Matrix mBitmapBase [%d/%d], view [%d/%d]"
	                , bw, bh, getWidth(), getHeight());

	    Matrix m = new Matrix();
	    m.reset();

	    // 중앙 정렬
	    m.postTranslate(
	            getWidth() / 2 - bitmap.getWidth() / 2,
	            getHeight() / 2 - bitmap.getHeight() / 2);

	    // fit-center scale
	    float sx = (float) getWidth() / bw;
	    float sy = (float) getHeight() / bh;
	    float scale = Math.min(sx, sy);

	    // Scaling about the view centre keeps the bitmap centred; in the example sx = 1.08 and sy
	    // = 3.84, so 1.08 fills the width with a 1080x540 image.
	    m.postScale(scale, scale, getWidth() / 2, getHeight() / 2);

	    // When animating, displayMatrix is left as is and only the target is stored; onDraw moves
	    // toward it.
	    if (animationEnabled) {
	        startAnimation(m);
	    } else {
	        displayMatrix.set(m);
	        baseMatrix.set(m);
	    }

	    matrixReady = true;
	}
	
	/**
	 * Linear interpolation over 250 ms of only the translation (indices 2, 5) and scale (0, 4)
	 * entries from baseMatrix to the target; at 125 ms each is halfway. Past the duration it snaps
	 * to the target and resets the state.
	 */
	public void animateMatrix() {

	    long now = System.currentTimeMillis();
	    long delta = now - animState.startTime;
	    long duration = 250;

	    if (delta > duration) {
	        displayMatrix.set(animState.targetMatrix);
	        animState.reset();
	        return;
	    }

	    float[] cur = new float[9];
	    float[] end = new float[9];

	    baseMatrix.getValues(cur);
	    animState.targetMatrix.getValues(end);

	    cur[2] += (end[2] - cur[2]) * delta / duration;
	    cur[5] += (end[5] - cur[5]) * delta / duration;
	    cur[0] += (end[0] - cur[0]) * delta / duration;
	    cur[4] += (end[4] - cur[4]) * delta / duration;

	    displayMatrix.setValues(cur);
	}
	
	public void refreshCropOverlay() {

	    // MODE_CUSTOM falls through both checks, so only crop mode repaints the overlay.
	    if (mode == MODE_NORMAL) return;

	    if (mode == MODE_CROP) {
	        drawCropOverlay();
	    }
	}
	
	
	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    // The overlay is rebuilt in onAttachedToWindow when the view returns in crop mode.
	    recycleBitmap(overlayBitmap);
	    overlayBitmap = null;
	}
	
	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    if (mode == MODE_CROP && bitmap != null && overlayBitmap == null) {
	        overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
	        refreshCropOverlay();
	    }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

	    super.onDraw(canvas);

	    if (!matrixReady) return;

	    int save = canvas.save();
	    // The matrix is applied before animateMatrix updates it, so each frame shows the previous
	    // step and the next invalidate shows the new one.
	    canvas.concat(displayMatrix);

	    boolean running = false;
	    if (isAnimating()) {
	        animateMatrix();
	        running = true;
	    }

	    // MODE_CUSTOM draws no bitmap at all.
	    switch (mode) {
	        case MODE_NORMAL:
	            drawBaseBitmap(canvas);
	            break;

	        case MODE_CROP:
	            drawBitmaps(canvas);
	            break;
	    }

	    canvas.restoreToCount(save);

	    // Keeps requesting frames while the animation runs; the frame after it finishes issues one
	    // last invalidate and then stops.
	    if (running) {
	        invalidate();
	    }
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);

	    // Rebuilds the matrix only for a real change to a non-zero size.
	    if (oldw != w || oldh != h) {
	        if (w != 0 && h != 0) {
	            recomputeMatrix();
	        }
	    }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    if (mode == MODE_CROP) {
	        handleTouch(ev);
	    }
	    // Returns true in every mode, so the view keeps receiving the rest of each gesture.
	    return true;
	}
	
	
	/**
	 * Does not rebuild the matrix or redraw; the new bitmap shows only after recomputeMatrix runs,
	 * either directly or through a size change.
	 */
	public void setBitmap(Bitmap bitmap) {
	    this.bitmap = bitmap;
	}
	
	
	/**
	 * Each entry into crop mode converts the bitmap again and allocates a fresh overlay, but the
	 * overlay stays hidden until detectFaces sets faceDetected.
	 */
	public void setCurrentMode(int m) {
	    mode = m;

	    switch (mode) {
	        case MODE_NORMAL:
	            recycleBitmap(overlayBitmap);
	            overlayBitmap = null;
	            break;

	        case MODE_CROP:
	            faceDetected = false;
	            convertToRgb565();
	            refreshCropOverlay();
	            break;
	    }

	    invalidate();
	}
	
	
	
	/**
	 * Same mode switch without repainting the overlay or invalidating, so refresh must follow to
	 * show the result.
	 */
	public void setCurrentModeForCropEdit(int m) {
	    mode = m;

	    switch (mode) {
	        case MODE_NORMAL:
	            recycleBitmap(overlayBitmap);
	            overlayBitmap = null;
	            break;

	        case MODE_CROP:
	            faceDetected = false;
	            convertToRgb565();
	            break;
	    }
	}
	
	public void setEnableAnimation(boolean en) {
	    animationEnabled = en;
	}
	
	public boolean isAnimating() {
	    if(animState == null) return false;
	    return animState.startTime != 0;
	}
	
	
	
	final static int TOUCH_NONE = 0;
	final static int TOUCH_DRAG = 1;
	final static int TOUCH_STATE_2 = 2;
	final static int TOUCH_STATE_3 = 3;
	final static int TOUCH_SCALE = 4;
	final static int TOUCH_DOWN = 10;

	/**
	 * Values 1, 2, 5 and 7 are corners; 3, 4, 6 and 8 are edge midpoints, which resizeCropRect
	 * maps to single edges.
	 */
	final static int HANDLE_NONE = 0;
	final static int HANDLE_TOP_LEFT = 1;
	final static int HANDLE_TOP_RIGHT = 2;
	final static int HANDLE_TOP = 3;
	final static int HANDLE_LEFT = 4;
	final static int HANDLE_BOTTOM_LEFT = 5;
	final static int HANDLE_BOTTOM = 6;
	final static int HANDLE_BOTTOM_RIGHT = 7;
	final static int HANDLE_RIGHT = 8;

	final static int TOUCH_RADIUS_DP = 25;
	
	private boolean handleTouch(MotionEvent event) {

	    // After any action the overlay is repainted and the view invalidated, even for
	    // ACTION_DOWN.
	    int action = event.getAction();

	    switch (action & MotionEvent.ACTION_MASK) {

	        case MotionEvent.ACTION_DOWN:
	            touchState = TOUCH_DOWN;
	            touchDownPoint.set(event.getX(), event.getY());

	            hitTestHandle(event);
	            break;

	        case MotionEvent.ACTION_POINTER_DOWN:

	            // Spacing is measured only when no pinch is running; a pinch starts only when the
	            // fingers are more than 10 px apart, otherwise the state is unchanged.
	            if (touchState != TOUCH_SCALE) {
	                pinchSpacing = getPointerSpacing(event);
	            }

	            if (pinchSpacing > 10f) {
	                if (touchState != TOUCH_SCALE) {
	                    // 초기 상태 저장
	                    cropRectBackup.set(cropRect);
	                    getPointerMidPoint(touchMidPoint, event);
	                    touchState = TOUCH_SCALE;

	                }
	            }
	            break;

	        // The masked value of any non-final pointer lifting; the pinch ends in TOUCH_NONE and
	        // the remaining finger does nothing until a new ACTION_DOWN.
	        case MotionEvent.ACTION_POINTER_1_UP:

	            touchState = TOUCH_NONE;
	            break;

	        case MotionEvent.ACTION_UP:
	            touchState = TOUCH_NONE;
	            activeHandle = HANDLE_NONE;
	            break;

	        case MotionEvent.ACTION_MOVE:

	            synchronized (displayMatrix) {

	                // The down point is reset when the 10 px threshold is crossed, so those first
	                // 10 px of motion are never applied to the rectangle.
	                if (touchState == TOUCH_DOWN) {
	                    if (getDistance(
	                            touchDownPoint.x, touchDownPoint.y,
	                            event.getX(), event.getY()) > 10) {

	                        touchState = TOUCH_DRAG;
	                        touchDownPoint.set(event.getX(), event.getY());
	                        // 기준 cropRect 백업
	                        cropRectBackup.set(cropRect);
	                    }

	                } else if (touchState == TOUCH_DRAG) {
	                    // 항상 기준 상태에서 계산
	                    cropRect.set(cropRectBackup);

	                    // With no handle grabbed the rectangle moves; otherwise the grabbed edges
	                    // resize it, both from the backed-up state.
	                    if (activeHandle == HANDLE_NONE) {
	                        moveCropRect(
	                                event.getX() - touchDownPoint.x,
	                                event.getY() - touchDownPoint.y);

	                    } else {
	                        resizeCropRect(
	                                event.getX() - touchDownPoint.x,
	                                event.getY() - touchDownPoint.y);
	                    }

	                } else if (touchState == TOUCH_SCALE) {

	                    float spacing = getPointerSpacing(event);
	                    // The difference from the starting spacing is the growth, so spreading the
	                    // fingers enlarges the rectangle and pinching shrinks it.
	                    if (spacing > 1f) {
	                        // 항상 기준 상태에서 계산
	                        cropRect.set(cropRectBackup);
	                        scaleCropRect(spacing - pinchSpacing);
	                    }
	                }
	            }
	            break;
	    }

	    refreshCropOverlay();
	    invalidate();

	    return true;
	}

	
	protected float getDistance(float x1, float y1, float x2, float y2) {
        return (float)Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }
	
	/**
	 * Converts the change in finger spacing to bitmap units and spreads it half per side; e.g.
	 * +100 px at matrix scale 2 gives 50 bitmap pixels, so each side moves 25. The 15% minimum is
	 * applied about the centre before clipping to the bitmap.
	 */
	private void scaleCropRect(float diff) {

	    Matrix inv = new Matrix();
	    displayMatrix.invert(inv);

	    float[] pts = new float[] { 0, 0, diff, 0 };
	    inv.mapPoints(pts);

	    float delta = (pts[2] - pts[0]) / 2f;

	    // 중심 고정 확장
	    cropRect.left   -= delta;
	    cropRect.top    -= delta;
	    cropRect.right  += delta;
	    cropRect.bottom += delta;

	    // ===== 최소 크기 =====
	    float minW = bitmap.getWidth()  * 0.15f;
	    float minH = bitmap.getHeight() * 0.15f;

	    float cx = cropRect.centerX();
	    float cy = cropRect.centerY();

	    if (cropRect.width() < minW) {
	        float half = minW / 2f;
	        cropRect.left  = cx - half;
	        cropRect.right = cx + half;
	    }

	    if (cropRect.height() < minH) {
	        float half = minH / 2f;
	        cropRect.top    = cy - half;
	        cropRect.bottom = cy + half;
	    }

	    // ===== bitmap 밖으로 나가면 안됨 (중심 고정 X)
	    if (cropRect.left < 0) cropRect.left = 0;
	    if (cropRect.top  < 0) cropRect.top  = 0;
	    if (cropRect.right  >= bitmap.getWidth())  cropRect.right  = bitmap.getWidth()  - 1;
	    if (cropRect.bottom >= bitmap.getHeight()) cropRect.bottom = bitmap.getHeight() - 1;
	}

	
	/**
	 * Mapping two points and subtracting cancels the translation, leaving only scale; a 30 px drag
	 * at scale 1.5 moves the rectangle 20 bitmap pixels.
	 */
	private void moveCropRect(float dx, float dy) {

	    Matrix invertMatrix = new Matrix();
	    displayMatrix.invert(invertMatrix);

	    float[] cropPt = new float[4];

	    cropPt[0] = 0f;
	    cropPt[1] = 0f;
	    cropPt[2] = dx;
	    cropPt[3] = dy;

	    invertMatrix.mapPoints(cropPt);

	    dx = cropPt[2] - cropPt[0];
	    dy = cropPt[3] - cropPt[1];

	    cropRect.offset(dx, dy);

	    shiftCropRectInside(cropRect);
	}
	
	/**
	 * Slides the rectangle back without resizing it; left is checked before right, so a rectangle
	 * wider than the bitmap ends aligned to the right edge.
	 */
	private void shiftCropRectInside(RectF r) {

	    // bitmap 이동만 막고 크기 변화는 허용
	    if (r.left < 0)    r.offset(-r.left, 0);
	    if (r.top  < 0)    r.offset(0, -r.top);

	    if (r.right > bitmap.getWidth())
	        r.offset(bitmap.getWidth() - r.right, 0);

	    if (r.bottom > bitmap.getHeight())
	        r.offset(0, bitmap.getHeight() - r.bottom);
	}
	
	
	
	/**
	 * The touch is mapped into bitmap coordinates and tested against square zones of getHitRadius;
	 * corners are tested first, so they win where zones overlap, then edge midpoints, and anything
	 * else means move.
	 */
	private void hitTestHandle(MotionEvent event) {

	    float r = getHitRadius();
	    Matrix inv = new Matrix();
	    displayMatrix.invert(inv);

	    float[] pt = new float[2];
	    pt[0] = event.getX();
	    pt[1] = event.getY();

	    inv.mapPoints(pt);

	    RectF rect = new RectF();

	    float l = cropRect.left;
	    float t = cropRect.top;
	    float rt = cropRect.right;
	    float b = cropRect.bottom;

	    // 각 핸들 좌표 계산

	    if (isPointNearHandle(r, l, t, pt[0], pt[1])) {
	        activeHandle = HANDLE_TOP_LEFT;
	    } else if (isPointNearHandle(r, rt, t, pt[0], pt[1])) {
	        activeHandle = HANDLE_TOP_RIGHT;
	    } else if (isPointNearHandle(r, l, b, pt[0], pt[1])) {
	        activeHandle = HANDLE_BOTTOM_LEFT;
	    } else if (isPointNearHandle(r, rt, b, pt[0], pt[1])) {
	        activeHandle = HANDLE_BOTTOM_RIGHT;
	    } else {
	        float midx=(l+rt)/2f, midy=(t+b)/2f;
	        if (isPointNearHandle(r, midx, t, pt[0], pt[1])) {
		        activeHandle = HANDLE_TOP;
		    } else if (isPointNearHandle(r, l, midy, pt[0], pt[1])) {
		        activeHandle = HANDLE_LEFT;
		    } else if (isPointNearHandle(r, rt, midy, pt[0], pt[1])) {
		        activeHandle = HANDLE_RIGHT;
		    } else if (isPointNearHandle(r, midx, b, pt[0], pt[1])) {
		        activeHandle = HANDLE_BOTTOM;
		    } else activeHandle = HANDLE_NONE;
	    }

	}
	
	/**
	 * A square of side 2 * radius around the handle, not a circle.
	 */
	private boolean isPointNearHandle(float radius, float cx, float cy, float x, float y) {
	    return x >= cx - radius && x <= cx + radius &&
	           y >= cy - radius && y <= cy + radius;
	}
	
	/**
	 * Reads pointers 0 and 1; it is called only on ACTION_POINTER_DOWN or in TOUCH_SCALE, which
	 * lasts only while two fingers are down.
	 */
	protected float getPointerSpacing(MotionEvent event) { // 두 손가락 사이의 거리
        float sx = event.getX(0) - event.getX(1);
        float sy = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(sx * sx + sy * sy);
    }
    protected void getPointerMidPoint(PointF point, MotionEvent event) {
        float sx = event.getX(0) + event.getX(1);
        float sy = event.getY(0) + event.getY(1);
        point.set(sx / 2, sy / 2);
    }
    
    /**
     * Each moved edge is pushed back to keep 15% of the bitmap size; e.g. width 1000 gives minW
     * 150, so dragging left from 100 to 220 with right at 300 stops left at 150. Edges are then
     * clipped to the bitmap.
     */
    private void resizeCropRect(float dx, float dy) {

	    Matrix invertMatrix = new Matrix();
	    displayMatrix.invert(invertMatrix);

	    float[] cropPt = new float[4];

	    cropPt[0] = 0f;
	    cropPt[1] = 0f;
	    cropPt[2] = dx;
	    cropPt[3] = dy;

	    invertMatrix.mapPoints(cropPt);

	    dx = cropPt[2] - cropPt[0];
	    dy = cropPt[3] - cropPt[1];

	    boolean left   = false;
	    boolean right  = false;
	    boolean top    = false;
	    boolean bottom = false;

	    float minW = bitmap.getWidth()  * 0.15f;
	    float minH = bitmap.getHeight() * 0.15f;

	    switch (activeHandle) {

	        case HANDLE_TOP_LEFT:
	            left = true; top = true;
	            break;

	        case HANDLE_TOP_RIGHT:
	            top = true; right = true;
	            break;

	        case HANDLE_BOTTOM_LEFT:
	            left = true; bottom = true;
	            break;

	        case HANDLE_BOTTOM_RIGHT:
	            right = true; bottom = true;
	            break;

	        case HANDLE_LEFT:
	            left = true;
	            break;

	        case HANDLE_RIGHT:
	            right = true;
	            break;

	        case HANDLE_TOP:
	            top = true;
	            break;

	        case HANDLE_BOTTOM:
	            bottom = true;
	            break;

	        // No edge is chosen, so cropRect stays at the backup restored by the caller.
	        case HANDLE_NONE:
	            return;
	    }

	    // ===== 좌=====
	    if (left) {
	        cropRect.left += dx;
	        if (cropRect.width() < minW) {
	            cropRect.left = cropRect.right - minW;
	        }
	    }

	    if (top) {
	        cropRect.top += dy;
	        if (cropRect.height() < minH) {
	            cropRect.top = cropRect.bottom - minH;
	        }
	    }

	    if (right) {
	        cropRect.right += dx;
	        if (cropRect.width() < minW) {
	            cropRect.right = cropRect.left + minW;
	        }
	    }

	    if (bottom) {
	        cropRect.bottom += dy;
	        if (cropRect.height() < minH) {
	            cropRect.bottom = cropRect.top + minH;
	        }
	    }

	    // 이미지 범위 제한
	    if (cropRect.left < 0) cropRect.left = 0;
	    if (cropRect.top  < 0) cropRect.top  = 0;
	    if (cropRect.right  >= bitmap.getWidth())  cropRect.right  = bitmap.getWidth()  - 1;
	    if (cropRect.bottom >= bitmap.getHeight()) cropRect.bottom = bitmap.getHeight() - 1;
	}
	
	/**
	 * Snapshots the current matrix as the start; nothing advances until onDraw runs and sees the
	 * non-zero startTime.
	 */
	public void startAnimation(Matrix target) {
	    baseMatrix.set(displayMatrix);
	    animState.startTime = System.currentTimeMillis();
	    animState.targetMatrix.set(target);
	}
	
	/**
	 * Returns false on any null input or when the loader yields no bitmap. cropRect is truncated
	 * to ints and passed with the displayed bitmap size and the EXIF rotation, and the loaded
	 * bitmap is recycled after saving.
	 */
	public boolean saveCroppedImage(Activity a, String pathSrc, String pathOut) {

	    if(a == null) return false;
	    if(pathSrc == null) return false;
	    if(bitmap == null) return false;
	    if(pathOut == null) return false;

	    int exifRotation  = AppSettings.getExifRotation(a);

	    RectF r = cropRect;

	    Rect rect = new Rect();
	    rect.set((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);

	    Bitmap b = BitmapCropLoader.loadCropped(pathSrc,
	                                           bitmap.getWidth(), bitmap.getHeight(),
	                                           rect, exifRotation);

	    if(b == null) return false;

	    AppSettings.instance();
	    AppSettings.imageManager.saveImage(b, pathOut);

	    b.recycle();

	    return true;
	}
	
	public void detectFaces(Activity a) {

	    if(a != null) {
	        Bitmap bmp = bitmap;
	    }

	    // Scales so the longer side is at most 400 px and never enlarges; e.g. 2000x1500 becomes
	    // 400x300.
	    float scale = 400 / (float)Math.max(bitmap.getWidth(),  bitmap.getHeight());

	    if(scale > 1.0) scale = 1.0f;

	    // ===== 이미지 가로사이즈가 홀수일 때 1만큼 더 해준다. =====
	    int scaleWidth  = (int)(bitmap.getWidth()  * scale);
	    int scaleHeight = (int)(bitmap.getHeight() * scale);
	    // Android's FaceDetector needs an even width and RGB_565 input, which is why crop mode
	    // converts the bitmap; e.g. 301x200 keeps scale 1 and becomes 302 wide.
	    if (scaleWidth % 2 != 0) {
	    	scaleWidth += 1;
		}
	    Bitmap resizedBitmap = Bitmap.createScaledBitmap(
	                                                     bitmap, scaleWidth, scaleHeight, true);

	    FaceDetector.Face[] faces = new FaceDetector.Face[3];
	    int numFaces = 0;

	    try {
	        // ===== Face detect 수행 =====
	        FaceDetector fd = new FaceDetector(
	                                           resizedBitmap.getWidth(), resizedBitmap.getHeight(), 3);
	        numFaces = fd.findFaces(resizedBitmap, faces);

	    } catch (Exception e) {
	        // ===== 예외 발생 시 기본 처리 =====
	        FaceLayoutStore.log("setFace(): " + e.toString());

	        // If detection throws, a centred default rectangle is used and the overlay is still
	        // enabled.
	        resetCropRect();
	        faceDetected = true;
	        return;
	    }

	    resizedBitmap.recycle();

	    // ===== 가장 큰 얼굴 선택 =====
	    int faceIndex = 0;
	    float eyesDistance = 0.0f;
	    float dx, dy;

	    // Picks the face with the widest eye spacing; with no faces the loop is skipped and index
	    // 0 is never read.
	    for(int i = 0; i < numFaces; i++) {

	        PointF tmpPoint = new PointF();
	        faces[i].getMidPoint(tmpPoint);

	        if(faces[i].eyesDistance() > eyesDistance) {
	            eyesDistance = faces[i].eyesDistance();
	            faceIndex = i;
	        }
	    }

	    if(numFaces == 0) {
	        resetCropRect();

	    } else {

	        // r maps detector coordinates back to the bitmap; eye spacing 40 at scale 0.2 is 200
	        // px, giving half sizes of 460 by 660 around the face midpoint and a downward shift of
	        // 99 px.
	        float r = 1.0f / scale;

	        PointF tmpPoint = new PointF();

	        // ===== 자르기 영역 크기 계산 =====
	        dx = faces[faceIndex].eyesDistance() * r * 2.3f;
	        dy = faces[faceIndex].eyesDistance() * r * 3.3f;

	        faces[faceIndex].getMidPoint(tmpPoint);

	        tmpPoint.x *= r;
	        tmpPoint.y *= r;

	        // ===== 자르기 영역 설정 =====
	        cropRect.set(
	            tmpPoint.x - dx,
	            tmpPoint.y - dy,
	            tmpPoint.x + dx,
	            tmpPoint.y + dy
	        );

	        // ===== 얼굴 기준 아래로 이동 =====
	        cropRect.offset(0, 0.15f * dy);

	        // ===== bitmap 범위 벗어나지 않게 보정 =====
	        clampCropRect(cropRect);
	    }

	    faceDetected = true;
	}
	
	/**
	 * Clips each edge on its own, so the rectangle may shrink, with no minimum applied; right and
	 * bottom stop at size - 1.
	 */
	private void clampCropRect(RectF r) {

	    if(bitmap == null) return;

	    if(r.left < 0) r.left = 0;
	    if(r.top  < 0) r.top  = 0;

	    if(r.right >= bitmap.getWidth())
	        r.right = bitmap.getWidth() - 1;

	    if(r.bottom >= bitmap.getHeight())
	        r.bottom = bitmap.getHeight() - 1;
	}
	
	/**
	 * detectFaces and setCurrentModeForCropEdit neither repaint the overlay nor invalidate, so
	 * this is the call that shows their result.
	 */
	public void refresh() {
	    refreshCropOverlay();
	    invalidate();
	}
}
