/*
 * Implements a spot-healing editor on top of FaceWarpView. A touch either grabs the source marker
 * (mPointBaseTexture) or picks a target point. On release, applyBlemish copies square patches
 * around both points, masks a circle, passes them to the native processor and keeps the result as
 * mBitmapBlemish, centered at mTouchBlemishSaved. onFrameUpdate composites mBitmapDraw and that
 * pending patch into mBitmapFinal, and for a mirrored face it re-renders the face rectangle
 * through mPaintShader with drawVertices. drawContent paints mBitmapFinal under the view matrix
 * with the circle markers and a magnifier. Before the next patch is built, the current one is
 * flattened into mBitmapDraw, and commitBlemish copies mBitmapDraw into mBitmapBase.
 */
package com.velvitia.face.follow.ui.blemish

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import app.editor.FaceWarpView
import com.velvitia.face.follow.util.AppSettings
import kotlin.math.pow
import kotlin.math.sqrt
import app.consent.DensityUtil
import blemish.BlemishFragment

class SurfaceViewBlemish : FaceWarpView {

    /**
     * Composited output shown by drawContent; a mutable copy of the base made in initBitmaps, and
     * the target of onFrameUpdate.
     */
    var mBitmapFinal: Bitmap? = null
    /**
     * Face-rectangle sized crop that mPaintShader samples when drawVertices re-renders a mirrored
     * face; it is refilled from the current image before each such draw.
     */
    var mBitmapShader: Bitmap? = null
    /**
     * Magnifier image drawn in screen coordinates while a touch mode is active; it is allocated
     * lazily by updateZoomView.
     */
    var mBitmapZoom: Bitmap? = null
    /**
     * Pending healed patch, a square of side four times the circle radius, not yet flattened into
     * mBitmapDraw; null when there is none.
     */
    var mBitmapBlemish: Bitmap? = null
	var callbackBlemish: BlemishCallback? = null

	val TOUCHMODE_NONE = 0
    val MAX_CIRCLE = 22f
    /**
     * CIRCLE_USER and CIRCLE_BASE_TEXTURE are selectors for selectPaint, not touch modes.
     */
    val CIRCLE_USER = 1
	val CIRCLE_BASE_TEXTURE = 2

	val TOUCHMODE_TOUCH_USER = 1
    val TOUCHMODE_TOUCH_BASE = 2

    /**
     * TOUCHMODE_TOUCH_BASE while the source marker is being dragged, TOUCHMODE_TOUCH_USER while a
     * target is being chosen; reset to NONE on up, cancel or multi-touch.
     */
    var modeTouchBlemish = TOUCHMODE_NONE

    var mPaintShader = Paint()
    var mPaintCircle = Paint()
    var matrixZoom = Matrix()

	/**
	 * Last touch in bitmap coordinates, as produced by mapTouchToBitmap; ACTION_UP reuses the
	 * value from the last down or move.
	 */
	var mTouch = PointF(0f, 0f)
	var mTouchBlemishSaved = PointF(0f, 0f)
    /**
     * Source point in bitmap coordinates from which healing pixels are copied.
     */
    var mPointBaseTexture = PointF(0f, 0f)

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFrameUpdate() {
        val vm = mViewModel ?: return
        val bmpBase = mBitmapBase ?: return
        val bmpDraw = mBitmapDraw ?: return
        // Without mBitmapFinal the frame is composed directly into mBitmapDraw.
        val out = mBitmapFinal ?: bmpDraw

        val canvas = Canvas(out)
        // A cropped model shows the base image only, without the pending patch.
        if (vm.isCropped) {
            canvas.drawBitmap(bmpBase, 0f, 0f, null)
        } else {
            canvas.drawBitmap(bmpDraw, 0f, 0f, null)
            drawBlemishBitmap(canvas)
        }

        canvas.save()
        val face = vm.faceResult
        if (face != null && face.isMirrored) {
            mBitmapShader?.let { shader ->
                Canvas(shader).drawBitmap(out, -face.faceRect.left.toFloat(), -face.faceRect.top.toFloat(), null)
                // Clipping limits the vertex mesh to the face rectangle; the translation maps
                // shader-local coordinates back to bitmap coordinates, and save/restore undo both
                // afterwards.
                canvas.clipRect(face.faceRect)
                val m = Matrix()
                m.postTranslate(face.faceRect.left.toFloat(), face.faceRect.top.toFloat())
                canvas.concat(m)
                val coords = face.secondaryLandmarksSafe
                if (coords != null) {
                    // The mesh uses secondaryLandmarksSafe as vertex positions and landmarkCoords
                    // as texture coordinates into mBitmapShader; coords.size is the float count,
                    // two per vertex.
                    canvas.drawVertices(android.graphics.Canvas.VertexMode.TRIANGLES, coords.size, coords, 0, face.landmarkCoords, 0, null, 0, null, 0, 0, mPaintShader)
                }
            }
        }
        canvas.restore()
    }

    fun commitBlemish() {
        val bmpBase = mBitmapBase ?: return
        val bmpDraw = mBitmapDraw ?: return

        // Flushes the pending patch first, so that base receives every edit.
        saveBlemishToDraw()
        val canvasBase = Canvas(bmpBase)
        canvasBase.drawBitmap(bmpDraw, 0f, 0f, null)
    }

	fun saveBlemishToDraw() {
        val bmpDraw = mBitmapDraw ?: return
        val canvasDraw = Canvas(bmpDraw)
		// Draws the patch onto mBitmapDraw and then frees it, so a patch is never applied twice.
		drawBlemishBitmap(canvasDraw)
		recycleBlemish()
    }

    fun createZoomBitmap() {
        if (width == 0 || height == 0) return
        recycleBitmap(mBitmapZoom)
        mBitmapZoom = null
        // The magnifier is 37% of the view width at a 4:3 ratio; a 1080 px wide view gives 399 x
        // 299.
        val w = (width * 0.37f).toInt()
        val h = (w * 0.75f).toInt()
		mBitmapZoom = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    }

	fun recycleBlemish() {
        recycleBitmap(mBitmapBlemish)
        mBitmapBlemish = null
    }

	fun drawTextureCircle(canvas: Canvas, x: Float, y: Float, paint: Paint?) {
        if (paint == null) return
        val radius = getCircleSize()
        // Stroke, color and alpha are saved and restored, so the shared paint leaves this call
        // unchanged.
        val strokeBefore = paint.strokeWidth
		val colorBefore = paint.color
		val alphaBefore = paint.alpha
		paint.color = Color.parseColor("#a2920b")
		// The outer halo is drawn at two thirds of the caller's alpha, 2 px wide, with a radius
		// grown by the caller's stroke width: with the base paint at radius 16.5 that is 21.5.
		paint.alpha = alphaBefore * 2 / 3
        paint.strokeWidth = 2f
        canvas.drawCircle(x, y, radius + strokeBefore, paint)
		paint.color = colorBefore
		paint.alpha = alphaBefore
        paint.strokeWidth = strokeBefore
        canvas.drawCircle(x, y, radius, paint)
    }

    private fun drawUserCircle(canvas: Canvas, x: Float, y: Float) {
        val radius = getCircleSize()
		val paint: Paint = selectPaint(CIRCLE_USER)
        val w = paint.strokeWidth
        val c = paint.color
        val a = paint.alpha
        paint.color = Color.BLACK
        // A half-alpha black ring 1 px outside the white ring keeps the marker visible on light
        // skin.
        paint.alpha = a / 2
        canvas.drawCircle(x, y, radius + 1, paint)
        paint.color = c
        paint.alpha = a
        canvas.drawCircle(x, y, radius, paint)
    }

    // Circle radius, scaled by the fragment's size bar (50 when it is missing)
    private fun getCircleSize(): Float {
        // mFragment is cast only when it is a BlemishFragment.
        val fragment = if (mFragment != null && mFragment is BlemishFragment) mFragment as BlemishFragment else null
        // With no BlemishFragment the circle is 1 px.
        if (fragment == null) return 1f
        val progress = fragment.getSizeProgressBar()?.progress ?: 50
        // Maps progress 0..100 linearly onto ratio 0.5..1: progress 0 gives 11 px, 50 gives 16.5
        // px, 100 gives 22 px.
        val ratio = (progress * 0.01f * 0.5f + 0.5f).coerceAtMost(1f).coerceAtLeast(0f)
        return MAX_CIRCLE * ratio
    }

	fun drawBlemishBitmap(canvas: Canvas) {
        mBitmapBlemish?.let {
            // Patch offsets of half its size center it on mTouchBlemishSaved; a 66 px patch at
            // (200,300) lands at (167,267).
            canvas.drawBitmap(it, mTouchBlemishSaved.x - (it.width / 2f), mTouchBlemishSaved.y - (it.height / 2f), null)
        }
    }

    fun drawShaderPreview() {
        val vm = mViewModel ?: return
        val bmpBase = mBitmapBase ?: return
        val bmpDraw = mBitmapDraw ?: return
        // Resets mBitmapDraw from mBitmapBase, so edits not yet committed are discarded before the
        // mirrored face is redrawn.
        val canvas = Canvas(bmpDraw)
        canvas.drawBitmap(bmpBase, 0f, 0f, null)

        canvas.save()
        val face = vm.faceResult
        if (face != null && face.isMirrored) {
            mBitmapShader?.let { shader ->
                Canvas(shader).drawBitmap(bmpBase, -face.faceRect.left.toFloat(), -face.faceRect.top.toFloat(), null)
                canvas.clipRect(face.faceRect)
                val m = Matrix()
                m.postTranslate(face.faceRect.left.toFloat(), face.faceRect.top.toFloat())
                canvas.concat(m)
                val coords = face.secondaryLandmarksSafe
                if (coords != null) {
                    canvas.drawVertices(android.graphics.Canvas.VertexMode.TRIANGLES, coords.size, coords, 0, face.landmarkCoords, 0, null, 0, null, 0, 0, mPaintShader)
                }
            }
        }
        canvas.restore()
    }

    fun drawFadingCircle(canvas: Canvas) {
        val bmp = mBitmapBlemish ?: return
        if (bmp.isRecycled) return
        val p = animationPercent
        // The first 40% of the animation moves the ring from the source point to the touch point:
        // at p=0.2, dp=0.5 and the ring sits halfway.
        var dp = p / 0.4
        if (dp > 1.0) dp = 1.0
        val dx = ((mPointBaseTexture.x - mTouch.x) * dp).toFloat()
        val dy = ((mPointBaseTexture.y - mTouch.y) * dp).toFloat()
        val x = mPointBaseTexture.x - dx
        val y = mPointBaseTexture.y - dy
        val paint: Paint = selectPaint(CIRCLE_BASE_TEXTURE)
        // Alpha stays full while the ring travels, then restarts near zero after p=0.4 and ramps
        // back to full at p=1: at p=0.7 the base alpha 120 becomes 60.
        var dalpha = if (p > 0.4) (p - 0.4) / (1 - 0.4) else 1.0
        if (dalpha > 1) dalpha = 1.0
        paint.alpha = (paint.alpha * dalpha).toInt()
        drawTextureCircle(canvas, x, y, paint)
    }

    /**
     * Every call rewrites the one shared mPaintCircle, so callers reselect before each draw; the
     * alpha changed by drawFadingCircle is reset the next time.
     */
    fun selectPaint(circleType: Int): Paint {
        if (circleType == CIRCLE_USER) {
            mPaintCircle.style = Paint.Style.STROKE
            mPaintCircle.color = Color.WHITE
            mPaintCircle.strokeWidth = 2f
            mPaintCircle.alpha = 160
        } else if (circleType == CIRCLE_BASE_TEXTURE) {
            mPaintCircle.style = Paint.Style.STROKE
            mPaintCircle.color = Color.YELLOW
            mPaintCircle.strokeWidth = 5f
            mPaintCircle.alpha = 120
        }
        return mPaintCircle
    }

    fun isNearBaseTexture(x: Float, y: Float): Boolean {
        val vm = mViewModel ?: return false
        // The marker is mapped from bitmap to screen space, because the raw event coordinates are
        // in screen pixels.
        val dst = floatArrayOf(mPointBaseTexture.x, mPointBaseTexture.y)
        vm.matrix.mapPoints(dst)
        // Hit radius is 18 dp in screen space, so it does not change with zoom.
        val threshold = DensityUtil.dpToPx(context, 18)
        val distance = sqrt((x - dst[0]).toDouble().pow(2.0) + (y - dst[1]).toDouble().pow(2.0))
        return distance < threshold
    }

    fun initBitmaps() {
        val vm = mViewModel ?: return
        val base = mBitmapBase ?: return
        val draw = mBitmapDraw ?: return
        Canvas(draw).drawBitmap(base, 0f, 0f, null)
        // Later composites write into this copy, leaving mBitmapBase untouched.
        mBitmapFinal = base.copy(Bitmap.Config.ARGB_8888, true)

        val face = vm.faceResult
        if (face != null) {
            if (face.isMirrored) {
                mBitmapShader = Bitmap.createBitmap(face.faceRect.width(), face.faceRect.height(), Bitmap.Config.ARGB_8888)?.also {
                    Canvas(it).drawBitmap(base, -face.faceRect.left.toFloat(), -face.faceRect.top.toFloat(), null)
                    // setupBitmapShader binds the crop to mPaintShader before any drawVertices
                    // call uses it.
                    setupBitmapShader(it, mPaintShader)

                    // Initial base texture point at landmark 75
                    val faceData = face.faceData
                    val landmarks = faceData?.second
                    landmarks?.getLandmark(75)?.let { p ->
                        mPointBaseTexture.set(face.faceRect.left + p.x, face.faceRect.top + p.y)
                    }
                }
            } else {
                // A face that is not mirrored starts the marker at 65% width and half height; with
                // no face result at all, the marker keeps its previous value.
                mPointBaseTexture.set(draw.width * 0.65f, draw.height * 0.5f)
            }
        }
        // The touch point starts at the image center, where drawContent draws the idle user
        // circle.
        mTouch.set(base.width / 2f, base.height / 2f)
    }

    fun applyBlemish() {
        val draw = mBitmapDraw ?: return
        // Flattens the previous patch first, so the new source and target pixels already include
        // it.
        saveBlemishToDraw()
        
        // Buffers are twice the circle diameter: a 16.5 px radius gives side 66 and center 33.
        val side = (getCircleSize() * 2f * 2f).toInt()
        val b1 = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val b2 = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val mask = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        
        // Center points in square buffers
        Canvas(b1).drawBitmap(draw, -mPointBaseTexture.x + (b2.width/2f), -mPointBaseTexture.y + (b2.height/2f), null) // Source: BASE
        Canvas(b2).drawBitmap(draw, -mTouch.x + (b2.width/2f), -mTouch.y + (b2.height/2f), null) // Target: USER
        
        val cm = Canvas(mask)
        // The mask is black with a hard-edged white disk of the current radius at the center.
        cm.drawColor(Color.BLACK)
        Paint().apply { 
            style = Paint.Style.FILL
            color = Color.WHITE
            isAntiAlias = false // binary mask
        }.also { cm.drawCircle(mask.width/2f, mask.height/2f, getCircleSize(), it) }
        
        // b1 holds pixels around the source point, b2 pixels around the target; the result is read
        // back from b2.
        AppSettings.defaultNativeProcessor.blemish(b1, b2, mask, side/2, side/2)
        
        recycleBlemish()
        // The result is copied into a fresh bitmap, so the temporary buffers can be freed.
        mBitmapBlemish = Bitmap.createBitmap(b2.width, b2.height, Bitmap.Config.ARGB_8888)?.let {
            Canvas(it).also { cl -> 
                cl.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                cl.drawBitmap(b2, 0f, 0f, null)
            }
            it
        } ?: return
        
        b1.recycle(); b2.recycle(); mask.recycle()
        // Records where the patch belongs, because mTouch changes with the next touch.
        mTouchBlemishSaved.set(mTouch.x, mTouch.y)
    }

    fun mapTouchToBitmap(x: Float, y: Float) {
        val vm = mViewModel ?: return
        val inverse = Matrix()
        // The inverse view matrix turns screen coordinates into bitmap coordinates.
        vm.matrix.invert(inverse)
        val pts = floatArrayOf(x, y)
        inverse.mapPoints(pts)
        mTouch.set(pts[0], pts[1])
    }

	fun clearBlemish() {
        recycleBlemish()
    }

    /**
     * The superclass frees its own bitmaps first; each field here is then set to null, so the lazy
     * creation and hasBlemish see the release.
     */
    override fun clearBitmaps() {
        super.clearBitmaps()
        recycleBitmap(mBitmapFinal)
        mBitmapFinal = null
        recycleBitmap(mBitmapShader)
        mBitmapShader = null
        recycleBitmap(mBitmapZoom)
        mBitmapZoom = null
        recycleBitmap(mBitmapBlemish)
        mBitmapBlemish = null
    }

    override fun drawContent(canvas: Canvas) {
        val vm = mViewModel ?: return
        val draw = mBitmapDraw ?: return
        // Falls back to mBitmapDraw until initBitmaps has created the final bitmap.
        val out = mBitmapFinal ?: draw

        val saveCount = canvas.save()
        canvas.concat(vm.matrix)

        if (vm.isCropped) {
            canvas.drawBitmap(draw, 0f, 0f, null)
        } else {
            canvas.drawBitmap(out, 0f, 0f, null)
            
            // While the marker is dragged it follows the finger; otherwise it stays at the stored
            // source point.
            if (modeTouchBlemish == TOUCHMODE_TOUCH_BASE) {
                drawTextureCircle(canvas, mTouch.x, mTouch.y, selectPaint(CIRCLE_BASE_TEXTURE))
            } else {
                drawTextureCircle(canvas, mPointBaseTexture.x, mPointBaseTexture.y, selectPaint(CIRCLE_BASE_TEXTURE))
            }

            if (modeTouchBlemish == TOUCHMODE_TOUCH_USER) {
                drawUserCircle(canvas, mTouch.x, mTouch.y)
            } else if (vm.isSketchOn) {
                drawUserCircle(canvas, draw.width / 2f, draw.height / 2f)
            }

            if (isAnimating) drawFadingCircle(canvas)
        }

        // The magnifier is drawn after the restore, so it stays in screen pixels regardless of
        // zoom.
        canvas.restoreToCount(saveCount)

        mBitmapZoom?.let {
            if (modeTouchBlemish == TOUCHMODE_TOUCH_BASE || modeTouchBlemish == TOUCHMODE_TOUCH_USER) {
                val sw = width.toFloat()
                // If the gesture started under the top-left magnifier slot, the magnifier moves 10
                // px from the right edge so it does not cover the finger.
                if (sw > 0 && start.x < it.width + 10f && start.y < (10 + it.height)) {
                    canvas.drawBitmap(it, sw - it.width - 10f, 10f, null)
                } else {
                    canvas.drawBitmap(it, 10f, 10f, null)
                }
            }
        }
    }

    private fun updateZoomView() {
        val out = mBitmapFinal ?: return
        if (modeTouchBlemish != TOUCHMODE_TOUCH_BASE && modeTouchBlemish != TOUCHMODE_TOUCH_USER) return
        if (mBitmapZoom == null) createZoomBitmap()
        val zoom = mBitmapZoom ?: return
        matrixZoom.reset()
        val canvas = Canvas(zoom)
        canvas.drawColor(Color.parseColor("#efefef"))
        // Centers mTouch in the magnifier, then scales 1.5x about the center: a 399 px wide view
        // shows about 266 bitmap px.
        matrixZoom.postTranslate(-mTouch.x + (zoom.width / 2f), -mTouch.y + (zoom.height / 2f))
        matrixZoom.postScale(1.5f, 1.5f, zoom.width / 2f, zoom.height / 2f)
        val saveCount = canvas.save()
        canvas.concat(matrixZoom)
        canvas.drawBitmap(out, 0f, 0f, null)
        if (modeTouchBlemish == TOUCHMODE_TOUCH_USER) drawUserCircle(canvas, mTouch.x, mTouch.y)
        else if (modeTouchBlemish == TOUCHMODE_TOUCH_BASE) drawTextureCircle(canvas, mTouch.x, mTouch.y, selectPaint(CIRCLE_BASE_TEXTURE))
        canvas.restoreToCount(saveCount)
        var p = Paint(); p.style = Paint.Style.STROKE; p.color = Color.WHITE; p.strokeWidth = 2f
        // The inset of 1 px keeps the 2 px border inside the bitmap.
        var r = Rect(); r.set(0, 0, zoom.width - 1, zoom.height - 1)
        canvas.drawRect(r, p)
    }

    override fun onBindData() {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A gesture the superclass takes over as multi-touch cancels any blemish mode.
        if (handleMultiTouch(event)) {
            modeTouchBlemish = TOUCHMODE_NONE; invalidate(); return true
        }
        // Masking with 0xff strips the pointer index, so pointer actions match their base
        // constants.
        var action = event.action and 0xff
        var dirty = false
        when (action) {
            MotionEvent.ACTION_DOWN -> { 
                dirty = true; 
                start.set(event.x, event.y);
                mapTouchToBitmap(event.x, event.y)
                // The superclass mode is set to 10 for the whole gesture and back to 0 when it
                // ends.
                mode = 10
                // If touching the existing Yellow Base marker, pick Base. Otherwise, new White User dot.
                modeTouchBlemish = if (isNearBaseTexture(event.x, event.y)) TOUCHMODE_TOUCH_BASE else TOUCHMODE_TOUCH_USER
                updateZoomView() 
            }
            MotionEvent.ACTION_UP -> { 
                if (modeTouchBlemish == TOUCHMODE_TOUCH_USER) {
                    // The patch must be built before onFrameUpdate, so the frame and the
                    // fading-circle animation show it; the callback is sent last.
                    applyBlemish()
                    onFrameUpdate()
                    startAnimation(500); 
                    callbackBlemish?.onBlemishCommit(true)
                } else if (modeTouchBlemish == TOUCHMODE_TOUCH_BASE) {
                    // Releasing a dragged marker moves the source point to the last mapped touch,
                    // without healing.
                    mPointBaseTexture.set(mTouch)
                    onFrameUpdate()
                }
                mode = 0; 
                modeTouchBlemish = TOUCHMODE_NONE; dirty = true 
            }
            MotionEvent.ACTION_MOVE -> { dirty = true; mapTouchToBitmap(event.x, event.y); updateZoomView() }
            // Extra pointers and cancel end the gesture with no patch and no marker move.
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> { mode = 0; modeTouchBlemish = TOUCHMODE_NONE; dirty=true }
        }
        if (dirty) invalidate()
        // Unhandled actions return false and are not consumed.
        return dirty
    }

    fun hasBlemish() = mBitmapBlemish != null
	fun setOnCallbackBlemish(callbackParent: BlemishCallback) {
		this.callbackBlemish = callbackParent
	}

    override fun refitImage() {
        // Refitting delegates to fitToFace with factor 1.3.
        fitToFace(1.3f)
    }
}
