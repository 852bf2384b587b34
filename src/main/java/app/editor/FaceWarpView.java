/*
 * Shows a bitmap through the view model's matrix and lets the user pan and pinch-zoom it, while
 * subclasses do the actual drawing. Each gesture snapshots the live matrix into the start matrix
 * and rebuilds the live one from that snapshot on every move, so offsets never compound. Fitting
 * to the whole image or to a detected face either sets both matrices directly or, when the view
 * model reports changes, starts a move that onDraw interpolates each frame. A separate timed
 * animation keeps onDraw calling onFrameUpdate and invalidating until it expires. While no view
 * model is set, drawing, touch and fitting do nothing.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.alrilin.FaceInfoBundle;

import com.velvitia.face.follow.util.AppSettings;


import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FaceWarpView extends View
{
    /**
     * Values held in mode; onTouchEvent itself only ever assigns MODE_NONE, MODE_DRAG and
     * MODE_ZOOM.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_DRAG = 1;
    public static final int MODE_EDIT = 2;
    public static final int MODE_WARP = 3;
    public static final int MODE_ZOOM = 4;
    /**
     * Minimum spacing in pixels between two fingers before a second pointer switches onTouchEvent
     * into zoom; closer pointers leave the drag running.
     */
    public static final int MIN_ZOOM_DISTANCE = 10;

    @NotNull
    public static final Companion Companion = new Companion();

    /**
     * Tag string built from this class by AppSettings and returned by getTAG.
     */
    @NotNull
    public final String tag = AppSettings.INSTANCE.buildTag(FaceWarpView.class);

    /**
     * Current single-touch gesture mode, one of the MODE_ constants; ACTION_MOVE acts only in
     * MODE_DRAG or MODE_ZOOM.
     */
    public int mode;

    /**
     * Position of the first finger at ACTION_DOWN; drag offsets, distanceFromStart and the percent
     * helpers all measure from it.
     */
    @NotNull
    public PointF start = new PointF();

    // Zoom data
    @NotNull
    public PointF mid = new PointF();
    /**
     * Finger spacing captured when a pinch begins; each move scales by current spacing over this
     * value, e.g. fingers going from 200 to 300 px apart give 1.5.
     */
    public float oldDist = 1f;

    // Animation data
    @NotNull
    public AnimationData animationData = new AnimationData();

    /**
     * Owns the live matrix and the start matrix shared by gestures, fitting and the move
     * animation.
     */
    @Nullable
    public MainViewModel viewModel;

    /**
     * Source image whose size drives fitBitmapToView, fitToFace and the square preview.
     */
    @Nullable
    public Bitmap bitmapBase;

    @Nullable
    public Bitmap bitmapDraw;

    /**
     * Owning fragment stored by bind and handed back by getFragment.
     */
    @Nullable
    public BaseFragment baseFragment;

    /**
     * Target matrix and start time of the fit move; a startTime of 0 means no move is in progress.
     */
    @NotNull
    public MoveAnimation moveAnimation = new MoveAnimation();

    /**
     * State for the two-finger gesture in handleMultiTouch, kept apart from mode, start, mid and
     * oldDist.
     */
    @NotNull
    public MultiTouch multiTouch = new MultiTouch();

    /**
     * Called on every onDraw after the matrix has been advanced for this frame.
     */
    public abstract void drawContent(@NotNull Canvas canvas);
    /**
     * Called each frame while the timed animation runs, and by onDataChanged and setFlag before
     * they invalidate.
     */
    public abstract void onFrameUpdate();
    /**
     * Called by bind once all four bindings are stored.
     */
    public abstract void onBindData();

    /**
     * Hook run by onSizeChanged after refitImage, only when the view goes from a zero width or
     * height to a nonzero size.
     */
    public void onEmptySize() {

    }
    /// <summary>
    /// Start the animation
    /// </summary>
    public void animateTo(@Nullable Matrix toMatrix) {
        // Without a view model there is no matrix to move from, so the call is dropped.
        if (viewModel == null) return;

        // Snapshot the current matrix as the start of the move. updateAnimation reads it from the
        // start matrix until the move ends, and drag and zoom also write that matrix.
        viewModel.getStartMatrix().set(viewModel.getMatrix());
        // A nonzero start time is what marks the move as running; onDraw then calls
        // updateAnimation each frame until 250 ms pass.
        moveAnimation.startTime = System.currentTimeMillis();
        // A null toMatrix makes the target the identity matrix, since Matrix.set treats null as
        // identity.
        moveAnimation.matrix.set(toMatrix);
    }

    /// <summary>
    /// Stop the animation
    /// </summary>
    public void stopAnimation() {
        // Only a running timed animation is stopped and reported; a pending move animation is left
        // alone.
        if (this.isAnimating()) {
            animationData.stop();
            onAnimationEnd();
        }
    }

    // The fragment is cast without checking it against T
    @SuppressWarnings("unchecked")
    public final <T> T getFragment() {
        if (getMFragment() != null) {
            return (T) getMFragment();
        }

        return null;
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
    }

    /**
     * Interpolates translation and scale linearly from the start matrix toward the target by
     * elapsed time; skew and perspective entries stay those of the start matrix.
     */
    public void updateAnimation() {
        long totalTime = System.currentTimeMillis() - moveAnimation.startTime;
        // The move animation always runs for 250 ms
        if (totalTime > 250L) {
            // Past the end the exact target is applied, and reset zeroes startTime so isMoving
            // turns false.
            viewModel.getMatrix().set(moveAnimation.matrix);
            moveAnimation.reset();
            return;
        }

        float[] targetValues = new float[9];
        float[] currentValues = new float[9];

        viewModel.getStartMatrix().getValues(currentValues);
        moveAnimation.matrix.getValues(targetValues);
        // Deltas come from the fixed start snapshot, not the live matrix, so each frame sets an
        // absolute position instead of compounding.
        float dx = targetValues[Matrix.MTRANS_X] - currentValues[Matrix.MTRANS_X];
        float dy = targetValues[Matrix.MTRANS_Y] - currentValues[Matrix.MTRANS_Y];
        float sx = targetValues[Matrix.MSCALE_X] - currentValues[Matrix.MSCALE_X];
        float sy = targetValues[Matrix.MSCALE_Y] - currentValues[Matrix.MSCALE_Y];

        // Example: dx = 100 with 125 ms elapsed places the translation 100 * 125 / 250 = 50 px
        // past the start.
        currentValues[Matrix.MTRANS_X] += dx * totalTime / 250f;
        currentValues[Matrix.MTRANS_Y] += dy * totalTime / 250f;
        currentValues[Matrix.MSCALE_X] += sx * totalTime / 250f;
        currentValues[Matrix.MSCALE_Y] += sy * totalTime / 250f;

        viewModel.getMatrix().setValues(currentValues);
    }

    public void checkAnimationEnd() {
        // isExpired stops the data when time runs out, so onAnimationEnd fires once and later
        // frames no longer see it running.
        if (animationData.isExpired()) {
            onAnimationEnd();
        }
    }

    public void clearBitmaps() {
        // Only drops the references; neither bitmap is recycled here.
        bitmapBase = null;
        bitmapDraw = null;
    }

    /**
     * Renders the base bitmap centre-cropped into a new square of AppSettings BMP_SIZE pixels,
     * creating a fresh bitmap on each call; null when the base is missing or recycled.
     */
    @Nullable
    public final Bitmap getBitmapPreviewBase() {
        if (bitmapBase == null || bitmapBase.isRecycled()) return null;

        int BMP_SIZE = AppSettings.INSTANCE.getBMP_SIZE();
        final Bitmap bitmapPreview = Bitmap.createBitmap(BMP_SIZE, BMP_SIZE, Bitmap.Config.ARGB_8888);

        final Matrix matrix = new Matrix();
        // Centres the image on the square first, then scales about the square's centre.
        matrix.postTranslate(bitmapPreview.getWidth() / 2f - bitmapBase.getWidth() / 2f, bitmapPreview.getHeight() / 2f - bitmapBase.getHeight() / 2f);

        // The larger ratio fills the square and crops the overflow; e.g. a 1000x500 image into 500
        // px gives max(0.5, 1.0) = 1.0, cutting 250 px from each side.
        float scale = Math.max(bitmapPreview.getWidth() / (float) bitmapBase.getWidth(), bitmapPreview.getHeight() / (float) bitmapBase.getHeight());
        matrix.postScale(scale, scale, (bitmapPreview.getWidth() / 2f), bitmapPreview.getHeight() / 2f);

        final Canvas canvas = new Canvas(bitmapPreview);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(bitmapBase, 0, 0, null);
        canvas.restore();
        return bitmapPreview;
    }

    /**
     * The move animation takes precedence over the timed one when both are active; either keeps
     * the view invalidating so the next frame runs.
     */
    @Override
    public final void onDraw(@NotNull Canvas canvas) {
        super.onDraw(canvas);

        if (viewModel == null) {
            return;
        }

        boolean changed = false;
        if (isMoving()) {
            updateAnimation();
            changed = true;
        } else if (isAnimating()) {
            // changed stays true even on the frame the timed animation ends, so one more frame is
            // drawn after it.
            checkAnimationEnd();
            changed = true;
            onFrameUpdate();
        }

        drawContent(canvas);

        if (changed) {
            invalidate();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Skips same-size calls and zero sizes, so refitting only happens when there is a real
        // area to fit into.
        if ((oldw != w || oldh != h) && w != 0 && h != 0) {
            refitImage();
            if (oldw == 0 || oldh == 0) {
                onEmptySize();
            }
        }
    }

    /**
     * Pan and pinch zoom from raw events. Each move rebuilds the live matrix from the start-matrix
     * snapshot, so offsets and ratios are measured from the gesture's start. Returns true for
     * every event once a view model is bound, so the view keeps the whole gesture.
     */
    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event) {
        if (viewModel == null) {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_DRAG;
                viewModel.getStartMatrix().set(viewModel.getMatrix());
                start.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The baseline is re-measured only when not already zooming, so a third finger
                // does not reset the pinch.
                if (mode != MODE_ZOOM) {
                    oldDist = getFingerDistance(event);
                }
                if (oldDist > MIN_ZOOM_DISTANCE) {
                    if (mode != MODE_ZOOM) {
                        viewModel.getStartMatrix().set(viewModel.getMatrix());
                        midpoint(mid, event);
                        mode = MODE_ZOOM;
                    }
                }
                break;
            // Lifting any finger ends the gesture; the remaining finger does nothing until a fresh
            // ACTION_DOWN.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mode = MODE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    // Example: start at (100, 100) and finger now at (130, 90) translates the
                    // snapshot by (30, -10).
                    viewModel.getMatrix().set(viewModel.getStartMatrix());
                    viewModel.getMatrix().postTranslate(event.getX() - start.x, event.getY() - start.y);
                    redraw();
                } else if (mode == MODE_ZOOM) {
                    float fingerDistance = getFingerDistance(event);
                    if (fingerDistance > 1f) {
                        // Example: a pinch begun 200 px apart and now 100 px apart gives scale 0.5
                        // about mid.
                        float scale = fingerDistance / oldDist;
                        viewModel.getMatrix().set(viewModel.getStartMatrix());
                        viewModel.getMatrix().postScale(scale, scale, mid.x, mid.y);
                        redraw();
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Two-finger pan and zoom applied to the matrix captured when the second finger landed,
     * panning by 90% of the midpoint's travel. Returns true while that gesture is active so a
     * caller can tell whether it consumed the event. It does not invalidate the view itself.
     */
    public boolean handleMultiTouch(@NotNull MotionEvent event) {
        if (viewModel == null) {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                multiTouch.setState(MultiTouch.STATE_IDLE);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch.setState(MultiTouch.STATE_ACTIVE);
                // Baseline midpoint, spacing and matrix; every later move is computed from these,
                // not from the previous move.
                midpoint(multiTouch.getStartMid(), event);
                multiTouch.setScale(getFingerDistance(event));
                multiTouch.getMatrix().set(viewModel.getMatrix());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                multiTouch.setState(MultiTouch.STATE_IDLE);
                break;
            case MotionEvent.ACTION_MOVE:
                if (multiTouch.getState() == MultiTouch.STATE_ACTIVE) {
                    float fingerDistance = getFingerDistance(event);

                    midpoint(multiTouch.getCurrentMid(), event);

                    // Example: fingers going from 100 to 150 px apart with the midpoint moved 20
                    // px right give scale 1.5 and dx = 18.
                    if (fingerDistance > 5f) {
                        float scale = fingerDistance / multiTouch.getScale();
                        float dx = multiTouch.getDeltaX(0.90f);
                        float dy = multiTouch.getDeltaY(0.90f);

                        // Translation is applied before scaling about the start midpoint, so the
                        // pan distance is scaled as well.
                        viewModel.getMatrix().set(multiTouch.getMatrix());
                        viewModel.getMatrix().postTranslate(dx, dy);
                        viewModel.getMatrix().postScale(scale, scale, multiTouch.getStartMid().x, multiTouch.getStartMid().y);
                    }

                }
                break;
            default:
                break;
        }

        return multiTouch.getState() == MultiTouch.STATE_ACTIVE;
    }

    @NotNull
    public final String getTAG() {
        return tag;
    }

    /**
     * Whatever flags holds, every call runs onFrameUpdate and redraws.
     */
    public void onDataChanged(int flags) {
        onFrameUpdate();
        this.invalidate();
    }

    /**
     * Euclidean distance computed in double, then narrowed to float.
     */
    public float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow((double) x1 - x2, 2) + Math.pow((double) y1 - y2, 2));
    }

    /**
     * Straight-line distance of the primary pointer from start.
     */
    public float distanceFromStart(@NotNull MotionEvent motionEvent) {
        float x = this.start.x - motionEvent.getX();
        double y = this.start.y - motionEvent.getY();
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Horizontal move from start as a percentage of view width, times 3.5 / 2; e.g. 100 px on a
     * 1000 px view gives 10 * 1.75 = 17.5.
     */
    public float xPercent(@NotNull MotionEvent motionEvent) {
        float x = motionEvent.getX() - this.start.x;

        return 100 * x / this.getWidth() * 3.5f / 2;
    }

    /**
     * Vertical counterpart of xPercent, measured against the view height.
     */
    public float yPercent(@NotNull MotionEvent motionEvent) {
        float y = motionEvent.getY() - this.start.y;

        return 100 * y / this.getHeight() * 3.5f / 2;
    }

    /**
     * Angle in degrees, 0 to 360, of the vector from pointer 1 to pointer 0, counter-clockwise as
     * seen on screen; pointer 0 straight above pointer 1 gives 90. A distance of 0 or below the
     * real spacing makes acos return NaN.
     */
    public float getAngle(@NotNull MotionEvent motionEvent, float distance) {
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        float angleElement = (float) Math.acos((double) x / distance);
        double angle;

        if (-y > 0) {
            angle = Math.toDegrees(angleElement);
        } else {
            angle = Math.toDegrees(Math.PI * 2 - angleElement);
        }

        return (float) angle;
    }

    /**
     * Sets the view model's sketch flag, then refreshes as onDataChanged does; a no-op without a
     * view model.
     */
    public void setFlag(boolean flag) {
        if (viewModel == null) {
            return;
        }

        viewModel.setSketchOn(flag);
        onFrameUpdate();
        this.invalidate();
    }

    public final void redraw() {
        this.invalidate();
    }

    public boolean isAnimating() {
        return animationData.isRunning();
    }

    /**
     * Does not invalidate by itself, so frames begin only once something redraws the view.
     */
    public void startAnimation(long duration) {
        animationData.start(duration);
    }


    /**
     * Fraction 0 to 1 of the timed animation elapsed, or 1 when none is running.
     */
    public double getAnimationPercent() {
        return animationData.getProgress();
    }

    public boolean isMoving() {
        return moveAnimation != null && moveAnimation.startTime != 0;
    }

    public final boolean isBitmapInvalid(@Nullable Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }


    /**
     * Spacing of the first two pointers; the event must carry at least two, as on
     * ACTION_POINTER_DOWN or a two-finger move.
     */
    public final float getFingerDistance(@NotNull MotionEvent motionEvent) {
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        double y = motionEvent.getY(0) - motionEvent.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Fit used on size changes; by default it fits the whole bitmap.
     */
    public void refitImage() {
        fitBitmapToView();
    }

    public final void recycleBitmap(@Nullable Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Centres the base bitmap and scales it to fit wholly inside the view, then animates there
     * when the view model reports changes or applies it at once otherwise.
     */
    public final void fitBitmapToView()  {
        if (getWidth() == 0 || getHeight() == 0) return;
        if (viewModel == null) return;
        if (bitmapBase == null) return;

        int imageWidth = bitmapBase.getWidth();
        int imageHeight = bitmapBase.getHeight();
        float scale;

        Matrix matrix = new Matrix();
        matrix.reset();

        matrix.postTranslate(getWidth()/2f - imageWidth/2f, getHeight()/2f - imageHeight/2f);
        // The smaller ratio keeps the whole image visible; e.g. a 2000x1000 image in a 1000x1000
        // view gets 0.5, leaving 250 px bands above and below.
        scale = Math.min((float) getWidth() / (float) imageWidth, (float) getHeight() / (float) imageHeight);

        matrix.postScale(scale, scale, getWidth()/2f, getHeight()/2f);


        if (viewModel.isChanged()) {
            animateTo(matrix);
        } else {
            // Setting both matrices keeps the next gesture's snapshot in line with what is shown.
            viewModel.getMatrix().set(matrix);
            viewModel.getStartMatrix().set(matrix);
        }
    }

    /**
     * Zooms so the face rectangle, scaled by scaleX, fills the view as far as its aspect allows,
     * centred on the face. Falls back to the whole-image fit when face data is incomplete,
     * isMirrored is false, or the face would need less zoom than that fit; with no face result at
     * all nothing changes.
     */
    public void fitToFace(float scaleX)    {
        if (getWidth() == 0 || getHeight() == 0) return;
        if (viewModel == null) return;
        if (bitmapBase == null) return;

        FaceInfoBundle faceInfo = viewModel.getFaceResult();
        if (faceInfo == null) {
            return;
        }

        if (!faceInfo.isInitialized() || faceInfo.getFaceRect() == null || !faceInfo.isMirrored()) {
            fitBitmapToView();
            return;
        }

        // scaleX sizes only the rectangle used for the zoom; centring uses the unscaled face
        // centre.
        float faceRectWidth = faceInfo.getFaceRect().width() * scaleX;
        float faceRectHeight = faceInfo.getFaceRect().height() * scaleX;

        // Example: a 200x300 face with scaleX 2 in a 1080x1920 view gives min(2.7, 3.2) = 2.7.
        float scaleFit = Math.min((float) getWidth() / faceRectWidth, (float) getHeight() / faceRectHeight);

        float scale = Math.min((float) getWidth() / bitmapBase.getWidth(), (float) getHeight() / bitmapBase.getHeight());
        if (scale > scaleFit) {
            fitBitmapToView();
            return;
        }

        Matrix matrix = new Matrix();
        matrix.reset();

        // The face centre is moved to the view centre before scaling about that centre, so the
        // face stays centred.
        matrix.postTranslate(getWidth()/2f - faceInfo.getFaceRect().centerX(), getHeight()/2f - faceInfo.getFaceRect().centerY());
        matrix.postScale(scaleFit, scaleFit, getWidth()/2f, getHeight()/2f);

        if (viewModel.isChanged()) {
            animateTo(matrix);
        } else {
            viewModel.getMatrix().set(matrix);
            viewModel.getStartMatrix().set(matrix);
        }
    }

    public final void setupBitmapShader(@NotNull Bitmap bitmap, @NotNull Paint paint) {
        // Replaces any earlier shader on paint; shapes drawn with it are filled with the bitmap
        // tiled in both directions.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint.setShader(shader);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(false);
    }

    /**
     * Writes the midpoint of the first two pointers into point in place, so mid and the MultiTouch
     * points keep their own objects.
     */
    public final void midpoint(@NotNull PointF point, @NotNull MotionEvent motionEvent) {
        float x = motionEvent.getX(0) + motionEvent.getX(1);
        float y = motionEvent.getY(0) + motionEvent.getY(1);
        point.set(x / 2, y / 2);
    }

    public FaceWarpView(@Nullable Context context) {
        super(context);
    }

    public FaceWarpView(@Nullable Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceWarpView(@Nullable Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    public final MainViewModel getMViewModel() {
        return this.viewModel;
    }

    public final void setMViewModel(@Nullable MainViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Nullable
    public final Bitmap getMBitmapBase() {
        return this.bitmapBase;
    }

    public final void setMBitmapBase(@Nullable Bitmap bitmapBase) {
        this.bitmapBase = bitmapBase;
    }

    @Nullable
    public final Bitmap getMBitmapDraw() {
        return this.bitmapDraw;
    }

    public final void setMBitmapDraw(@Nullable Bitmap bitmapDraw) {
        this.bitmapDraw = bitmapDraw;
    }

    @Nullable
    public final BaseFragment getMFragment() {
        return this.baseFragment;
    }

    public final void setMFragment(@Nullable BaseFragment baseFragment) {
        this.baseFragment = baseFragment;
    }

    @NotNull
    public final MoveAnimation getMMoveAnimation$facewarp_release() {
        return this.moveAnimation;
    }

    public final void setMMoveAnimation$facewarp_release(@NotNull MoveAnimation moveAnimation) {
        this.moveAnimation = moveAnimation;
    }

    @NotNull
    public final PointF getStart() {
        return this.start;
    }

    public final void setStart(@NotNull PointF value) {
        this.start = value;
    }

    @NotNull
    public final MultiTouch getMMultiTouch$facewarp_release() {
        return this.multiTouch;
    }

    public final void setMMultiTouch$facewarp_release(@NotNull MultiTouch multiTouch) {
        this.multiTouch = multiTouch;
    }

    public void bind(@NotNull BaseFragment baseFragment, @Nullable MainViewModel viewModel, @Nullable Bitmap bitmapBase, @Nullable Bitmap bitmapDraw) {
        // If viewModel or bitmapBase is null, the call is ignored entirely: earlier bindings stay
        // and onBindData is not called. bitmapDraw may be null.
        if (viewModel == null || bitmapBase == null) {
            return;
        }

        // The fragment is stored before onBindData so the hook can reach it through getFragment.
        this.baseFragment = baseFragment;
        this.viewModel = viewModel;
        this.bitmapBase = bitmapBase;
        this.bitmapDraw = bitmapDraw;

        onBindData();
    }

    public final int getMode() {
        return this.mode;
    }

    public final void setMode(int value) {
        this.mode = value;
    }

    @NotNull
    public final PointF getMid() {
        return this.mid;
    }

    public final void setMid(@NotNull PointF value) {
        this.mid = value;
    }

    public final float getOldDist() {
        return this.oldDist;
    }

    public final void setOldDist(float value) {
        this.oldDist = value;
    }

    @NotNull
    public final AnimationData getMAnimationData$facewarp_release() {
        return this.animationData;
    }

    public final void setMAnimationData$facewarp_release(@NotNull AnimationData animationData) {
        this.animationData = animationData;
    }


    public static final class Companion {
    }

    /**
     * Clock for the timed animation: start records time and duration, isExpired and getProgress
     * compare elapsed time with them, and stop clears both.
     */
    public static final class AnimationData {
        public boolean running;
        public long startTime;
        /**
         * Default 400 ms applies only until start supplies a duration.
         */
        public long duration = 400L;

        public final boolean isExpired() {
            // Stops as a side effect, so only the first call after expiry returns true.
            if (this.running && System.currentTimeMillis() - this.startTime > this.duration) {
                this.stop();
                return true;
            } else {
                return false;
            }
        }

        public final boolean isRunning() {
            return this.running;
        }

        public final void setRunning(boolean running) {
            this.running = running;
        }

        public final long getDuration() {
            return this.duration;
        }

        public final void setDuration(long duration) {
            this.duration = duration;
        }

        public final long getStartTime() {
            return this.startTime;
        }

        public final void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public final void start(long duration) {
            this.startTime = System.currentTimeMillis();
            this.running = true;
            this.duration = duration;
        }

        public final void stop() {
            this.running = false;
            this.startTime = 0L;
        }

        public final double getProgress() {
            if (!this.running) return 1.0D;
            // Example: 100 ms into a 400 ms run gives 0.25; the result is clamped to 0..1.
            double p = (double)(System.currentTimeMillis() - this.startTime) / (double)this.duration;
            if (p > (double)1.0F) {
                p = (double)1.0F;
            }
            return p < (double)0.0F ? (double)0.0F : p;
        }
    }

    /**
     * Snapshot for handleMultiTouch: midpoint, finger spacing and matrix when the second finger
     * landed, plus the latest midpoint.
     */
    public static final class MultiTouch {
        @NotNull
        public static final Companion Companion = new Companion();
        public static final int STATE_IDLE = 0;
        public static final int STATE_ACTIVE = 1;
        @NotNull
        public PointF startMid = new PointF();
        @NotNull
        public PointF currentMid = new PointF();
        public int state;
        /**
         * Holds the starting finger spacing, not a zoom factor; zoom is current spacing over this
         * value.
         */
        public float scale = 1.0F;
        @NotNull
        public Matrix matrix = new Matrix();


        @NotNull
        public final PointF getStartMid() {
            return this.startMid;
        }

        public final void setStartMid(@NotNull PointF startMid) {
            this.startMid = startMid;
        }

        @NotNull
        public final PointF getCurrentMid() {
            return this.currentMid;
        }

        public final void setCurrentMid(@NotNull PointF currentMid) {
            this.currentMid = currentMid;
        }

        public final int getState() {
            return this.state;
        }

        public final void setState(int state) {
            this.state = state;
        }

        @NotNull
        public final Matrix getMatrix() {
            return this.matrix;
        }

        public final void setMatrix(@NotNull Matrix matrix) {
            this.matrix = matrix;
        }

        public final float getScale() {
            return this.scale;
        }

        public final void setScale(float scale) {
            this.scale = scale;
        }

        /**
         * Midpoint travel since the gesture began, damped by ratio; handleMultiTouch passes 0.90.
         */
        public final float getDeltaX(float ratio) {
            return (currentMid.x - startMid.x) * ratio;
        }
        public final float getDeltaY(float ratio) {
            return (currentMid.y - startMid.y) * ratio;
        }

        public static final class Companion {
            public Companion() {
            }
        }
    }
}
