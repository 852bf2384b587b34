/*
 * Renders a face-warp editor view whose face region is redrawn as textured triangles. prepareWarp
 * copies the base image into mBitmapFinal and cuts the face rectangle into mBitmapWarp, which
 * backs the BitmapShader in mPaintShader. On each frame, drawWarpFrame stacks the base image, then
 * the draw layer at overlay alpha, then redraws the face rectangle as triangles at the current
 * landmark positions. A horizontal drag sets the strength of the active edit mode, writes it to
 * the fragment and face result, and redraws. drawContent shows mBitmapFinal under the view model's
 * matrix, so prepareWarp must run first for a warped result to appear.
 */
package com.velvitia.face.follow.ui.warptemplate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import com.velvitia.face.follow.ui.warptemplate.WarpTemplateFragment.EditMode
import app.editor.FaceWarpView
import app.editor.MainViewModel
import kotlin.math.abs

class SurfaceViewWarpTemplate : FaceWarpView {
    /**
     * Gets the rounded percent text with true while a strength drag runs, and false with empty
     * text when the finger lifts.
     */
    private var mCallback: WarpTemplateFragment.OnWarpStatusListener? = null
    /**
     * Composited output of drawWarpFrame; drawContent falls back to mBitmapBase when this is null
     * or recycled.
     */
    var mBitmapFinal: Bitmap? = null
    /**
     * Face-rectangle-sized texture behind mPaintShader; its pixels are rewritten before each
     * warped draw so the shader samples current content.
     */
    private var mBitmapWarp: Bitmap? = null
    val TEMPLATE: Float = 0.7f
    val SKIN: Float = 0.8f
    /**
     * Alpha follows skinStrength times 255, e.g. 0.8 gives 204, and controls how strongly
     * mBitmapDraw shows over the base.
     */
    var paintOverlay: Paint = Paint()
    var mPaintShader: Paint = Paint()

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(
        context,
        attrs
    )

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    fun setOnCallbackWarpTemplate(cbWarpTemplate: WarpTemplateFragment.OnWarpStatusListener) {
        mCallback = cbWarpTemplate
    }

    override fun onBindData() {}

    override fun onFrameUpdate() {
        // Bails out until the base, draw layer and view model all exist.
        if (mBitmapBase == null || mBitmapDraw == null || mViewModel == null) return
        drawWarpFrame(mViewModel!!)
    }

    /**
     * REPEAT tiling with filtering; texture coordinates passed to drawVertices are in the warp
     * bitmap's face-local space.
     */
    fun createShader(bitmap: Bitmap?) {
        if (bitmap == null) return
        mPaintShader = Paint()
        val shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        mPaintShader.shader = shader
        mPaintShader.isFilterBitmap = true
        mPaintShader.isAntiAlias = false
    }

    /**
     * Returns true only for move events in modes 1, 2 or 3, and only mode 2 changes anything here.
     */
    fun handleTouch(event: MotionEvent): Boolean {
        if (handleMultiTouch(event)) return true
        val viewModel = mViewModel ?: return false
        val fragment = mFragment as? WarpTemplateFragment ?: return false
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // mode 10: finger down, drag not decided yet
                mode = 10
                start.set(event.x, event.y)
            }

            MotionEvent.ACTION_POINTER_UP -> {
                mode = 0
            }

            MotionEvent.ACTION_UP -> {
                mode = 0
                if (mCallback != null) mCallback!!.onStatusChanged(false, false, "")
            }

            MotionEvent.ACTION_MOVE -> if (mode == 10) {
                // Uses a 5 pixel slop; start is reset each time it is exceeded, so a vertical move
                // stays in mode 10 but keeps re-anchoring.
                if (distance(start.x, start.y, event.x, event.y) > 5f) {
                    // a horizontal swipe starts a strength drag (mode 2)
                    if (abs(event.x - start.x) > abs(event.y - start.y)) {
                        mode = 2
                        // Seeds sketchStrength from the active mode so the drag adjusts the
                        // current value rather than starting from zero.
                        when (fragment.editMode) {
                            EditMode.Template -> fragment.sketchStrength = fragment.templateStrength
                            EditMode.SkinSketch -> fragment.sketchStrength = fragment.skinStrength
                            else -> {}
                        }
                    }
                    start.set(event.x, event.y)
                }
            } else if (mode == 2 || mode == 1 || mode == 3) {
                if (mode == 2) {
                    val percentHoriz = xPercent(event)
                    // sketchStrength stays fixed during the drag, so each move recomputes from the
                    // seed; e.g. seed 0.5 and xPercent 20 give 0.7, shown as "70%", clamped to
                    // 0..1.
                    var strength: Double = fragment.sketchStrength + (0.01 * percentHoriz)
                    if (strength > 1) strength = 1.0
                    if (strength < 0) strength = 0.0
                    if (mCallback != null) mCallback!!.onStatusChanged(
                        true,
                        false,
                        ((100.0 * strength).toInt()).toString() + "%"
                    )
                    when (fragment.editMode) {
                        EditMode.Template -> {
                            // Stopping the animation sends drawWarpFrame down the non-animated
                            // landmark path after morphTo updates the face.
                            if (isAnimating) animationData.stop()
                            fragment.templateStrength = strength.toFloat()
                            viewModel.faceResult?.morphTo(
                                fragment.templateHistory,
                                fragment.templateStrength.toDouble()
                            )
                        }

                        EditMode.SkinSketch -> {
                            fragment.skinStrength = strength.toFloat()
                            // Skin mode only changes overlay opacity; the face geometry is
                            // untouched.
                            paintOverlay.alpha = (255f * fragment.skinStrength).toInt()
                        }

                        else -> {}
                    }
                    // Recomposites mBitmapFinal immediately; invalidation is left to onTouchEvent.
                    onFrameUpdate()
                }
                return true
            }
        }
        return false
    }

    /**
     * Copies bmp onto the draw layer at the origin without scaling or a paint.
     */
    fun drawBitmapToDraw(bmp: Bitmap) {
        if (mBitmapDraw == null) return
        val c = Canvas(mBitmapDraw!!)
        c.drawBitmap(bmp, 0f, 0f, null)
    }

    /**
     * Warps the draw layer only when the face result is mirrored; otherwise mBitmapDraw just
     * receives the base image.
     */
    fun drawWarpedBitmap() {
        if (mBitmapBase == null) return
        if (mBitmapDraw == null) return
        val c = Canvas(mBitmapDraw!!)
        val sc = c.save()
        c.drawBitmap(mBitmapBase!!, 0f, 0f, null)
        if (mViewModel == null) return
        val bundle = mViewModel!!.faceResult ?: return
        if (bundle.isMirrored) {
            if (mBitmapWarp == null) return
            val tc = Canvas(mBitmapWarp!!)
            // Offsetting by the face origin copies the face region of the current draw layer into
            // the shader's texture.
            tc.drawBitmap(mBitmapDraw!!, (-bundle.faceRect.left).toFloat(), (-bundle.faceRect.top).toFloat(), null)
            c.clipRect(bundle.faceRect)
            val matrix = Matrix()
            // Landmarks are face-local, so this translation places the triangles back over the
            // face rectangle.
            matrix.postTranslate(bundle.faceRect.left.toFloat(), bundle.faceRect.top.toFloat())
            c.concat(matrix)
            val landmarks = bundle.secondaryLandmarksSafe ?: return
            // Vertex count is the float array length; positions come from the landmarks and
            // texture coordinates from landmarkCoords.
            c.drawVertices(
                Canvas.VertexMode.TRIANGLES,
                landmarks.size,
                landmarks,
                0,
                bundle.landmarkCoords,
                0,
                null,
                0,
                null,
                0,
                0,
                mPaintShader
            )
        }
        c.restoreToCount(sc)
    }

    fun prepareWarp() {
        if (mViewModel == null) return
        if (mBitmapBase == null) return
        // Mutable ARGB copy, so drawWarpFrame can draw into it.
        mBitmapFinal = mBitmapBase!!.copy(Bitmap.Config.ARGB_8888, true)
        updateOverlayAlpha()
        val bundle = mViewModel!!.faceResult
        val faceRect = bundle?.faceRect
        // Without an initialized face, no warp texture is made; frames then composite only the
        // base image and overlay.
        if (bundle == null || !bundle.isInitialized || faceRect == null) return
        // e.g. faceRect left 100, top 50, right 300, bottom 250 gives a 200x200 bitmap with the
        // base drawn at (-100, -50).
        val bmp = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.ARGB_8888)
        if (bmp != null) {
            mBitmapWarp = bmp
            val canvasWarp = Canvas(mBitmapWarp!!)
            canvasWarp.drawBitmap(
                mBitmapBase!!,
                (-faceRect.left).toFloat(),
                (-faceRect.top).toFloat(),
                null
            )
            createShader(mBitmapWarp)
        }
    }

    fun drawWarpFrame(vm: MainViewModel) {
        // Cropped state skips compositing, and drawContent shows the plain base image then.
        if (vm.isCropped) return
        if (mBitmapBase == null) return
        if (mBitmapDraw == null) return
        if (mBitmapFinal == null) return
        val fragment = mFragment as? WarpTemplateFragment ?: return
        val canvas = Canvas(mBitmapFinal!!)
        canvas.drawBitmap(mBitmapBase!!, 0f, 0f, null)
        // Overlay goes in before the face copy below, so the warped triangles carry the overlay
        // too.
        canvas.drawBitmap(mBitmapDraw!!, 0f, 0f, paintOverlay)
        canvas.save()
        val bundle = vm.faceResult
        val faceRect = bundle?.faceRect
        if (bundle != null && bundle.isInitialized && mPaintShader != null && faceRect != null) {
            if (mBitmapWarp != null) {
                val c = Canvas(mBitmapWarp!!)
                c.drawBitmap(mBitmapFinal!!, (-faceRect.left).toFloat(), (-faceRect.top).toFloat(), null)
                canvas.clipRect(faceRect)
                val matrix = Matrix()
                matrix.postTranslate(faceRect.left.toFloat(), faceRect.top.toFloat())
                canvas.concat(matrix)
                // While animating, vertices come from warpToFace at animationPercent; otherwise
                // the settled landmarks are used.
                val draw = if (this.isAnimating) bundle.warpToFace(
                    fragment.templateHistory,
                    fragment.templateStrength.toDouble(),
                    animationPercent
                ) else bundle.secondaryLandmarksSafe

                draw?.also {
                    canvas.drawVertices(
                        Canvas.VertexMode.TRIANGLES,
                        draw.size,
                        draw,
                        0,
                        bundle.landmarkCoords,
                        0,
                        null,
                        0,
                        null,
                        0,
                        0,
                        mPaintShader
                    )
                }
            }
        }
        canvas.restore()
    }

    fun updateOverlayAlpha() {
        val fragment = mFragment as? WarpTemplateFragment ?: return
        paintOverlay.alpha = (255f * fragment.skinStrength).toInt()
    }

    override fun refitImage() {
        fitToFace(1.4f)
    }

    override fun drawContent(canvas: Canvas) {
        val vm = mViewModel ?: return
        val bmp = mBitmapBase ?: return
        val finalView = mBitmapFinal ?: bmp
        val sc = canvas.save()
        canvas.concat(vm.matrix)
        // Recycled output or cropped state falls back to the base image.
        if (finalView.isRecycled || vm.isCropped) canvas.drawBitmap(bmp, 0F, 0F, null) else canvas.drawBitmap(finalView, 0F, 0F, null)
        canvas.restoreToCount(sc)
    }

    override fun onAnimationEnd() {
        super.onAnimationEnd()
        if (mViewModel == null) return
        val fragment = mFragment as? WarpTemplateFragment ?: return
        val bundle = mViewModel?.faceResult
        // Commits the final morph at the current template strength once the animation finishes.
        bundle?.morphTo(fragment.templateHistory, fragment.templateStrength.toDouble())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Any touch cancels a running animation before it is handled; returning true keeps the
        // gesture, and invalidate runs only when handled.
        if (this.isAnimating) stopAnimation()
        val handled = handleTouch(event)
        if (handled) invalidate()
        return true
    }
}
