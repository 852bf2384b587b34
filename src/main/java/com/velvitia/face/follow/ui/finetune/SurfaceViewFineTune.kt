/*
 * Lets the user pick and drag individual face landmark points over a warped face image, with a
 * pop-up magnifier near the finger. Touch events are routed by onTouchEvent to one of two schemes,
 * chosen by the fragment's useTouchpad flag. The default scheme grabs a point under the finger and
 * drags it. The touchpad scheme selects a point on a tap and pans the image on a drag. Any point
 * edit ends in onFrameUpdate, which redraws the face mesh into mBitmapDraw; drawContent then
 * paints that bitmap through the view model's matrix. updateShaderBitmap must run before
 * onFrameUpdate so that mPaintShader has a texture to draw the mesh with.
 */
package com.velvitia.face.follow.ui.finetune

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import app.consent.DensityUtil
import app.editor.FaceWarpView
import app.alrilin.FacePointCallback
import app.finetune.FragmentFineTune

/**
 * View subclass that keeps two gesture states: the inherited mode (0 idle, 10 pressed, 1 panning)
 * and modeTouchFinetune for landmark editing.
 */
class SurfaceViewFineTune : FaceWarpView {
    var mCallbackFacePointHit: FacePointCallback? = null

    /**
     * Copy of the faceRect region of the base bitmap, used as the texture for the warped mesh.
     */
    var mBitmapShader: Bitmap? = null
    /**
     * Square magnifier image, created lazily by initZoomBitmap and released in clearBitmaps.
     */
    var mBitmapZoom: Bitmap? = null

    // 0 idle, 10 pressed, 1 moving
    var modeTouchFinetune = 0
    /**
     * Last screen position passed to updateZoomBitmap; drawContent draws the magnifier here.
     */
    var lastZoom = PointF()
    var mPaintShader = Paint()
    /**
     * Set back to true on every updateShaderBitmap call; when false, onFrameUpdate skips the
     * landmark overlay.
     */
    var drawFaceLine = true
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )


    /**
     * Fits the view to the face using a factor of 0.9.
     */
    override fun refitImage() {
        val w = 0.9f
        fitToFace(w)
    }

    override fun onBindData() {

    }

    /**
     * An index of -1 means no selection; the frame is rebuilt so the overlay stops showing the
     * point.
     */
    fun resetFacePoint() {
        val vm = (this.mViewModel ?: return)
        val lm = vm.faceResult?.faceData?.second ?: return
        lm.selectedIndex = -1
        onFrameUpdate()
        invalidate()
    }

    fun setCallbackFacePointHit(callback: FacePointCallback) {
        mCallbackFacePointHit = callback
    }

    /**
     * Nudges the selected point by a screen-space delta, converted and damped by applyOffset, then
     * redraws.
     */
    fun moveBy(x: Float, y: Float) {
        applyOffset(x, y)
        onFrameUpdate()
        invalidate()
    }

    /**
     * Default scheme: pressing on a landmark grabs it and moving drags it, while pressing
     * elsewhere and moving pans the image. Returns false, so the event is not consumed, when there
     * is no view model, face result or landmark data.
     */
    fun handleTouchDefault(event: MotionEvent): Boolean {
        val vm = this.mViewModel ?: return false
        val faceResult = vm.faceResult ?: return false
        val lm = faceResult.faceData?.second ?: return false

        // Pinch and other multi-touch gestures take priority. If a point was being edited, the
        // drag state is cleared and the point is committed so the gesture does not keep moving it.
        if (handleMultiTouch(event)) {
            if (lm.selectedIndex >= 0) {
                modeTouchFinetune = 0
                hasFacePoint()
                onFrameUpdate()
            }
            invalidate()
            return true
        }

        when ((event.action and MotionEvent.ACTION_MASK)) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                modeTouchFinetune = 0
                if (hasFacePoint()) {
                    onFrameUpdate()
                    invalidate()
                }
                return true
            }

            MotionEvent.ACTION_DOWN -> {
                // Hit testing happens only when no gesture is in progress. The touch is mapped
                // through the inverse view matrix into bitmap pixels, then shifted by the faceRect
                // origin into face-local coordinates. The average of scale X (index 0) and scale Y
                // (index 4) is also passed; for example, a uniform zoom of 2 gives 2.
                if (mode == 0) {
                    val matrix = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
                    vm.matrix.getValues(matrix)

                    val inv = android.graphics.Matrix()
                    vm.matrix.invert(inv)
                    val pt = floatArrayOf(event.x, event.y)
                    inv.mapPoints(pt)
                    val rect = faceResult.faceRect
                    val idx = lm.hitTestLandmark(
                        context,
                        pt[0] - rect.left,
                        pt[1] - rect.top,
                        (matrix[0] + matrix[4]) / 2f,
                        null
                    )
                    if (idx >= 0) {
                        // 10 marks a press on a landmark that has not moved yet.
                        modeTouchFinetune = 10
                        onFrameUpdate()
                        updateZoomBitmap(event.x, event.y)
                    }
                }
                // Set even after a landmark hit, so that a pan in the 0 branch below can only
                // start when no point was grabbed.
                mode = 10
                vm.startMatrix.set(vm.matrix)
                start.set(event.x, event.y)
            }

            MotionEvent.ACTION_MOVE -> {
                when (modeTouchFinetune) {
                    0 -> {
                        // A press becomes a pan only after the finger moves more than 10 px from
                        // the start. The matrix is then rebuilt from the snapshot plus the total
                        // delta, so repeated move events do not add up.
                        if (mode == 10) {
                            if (distance(
                                    start.x,
                                    start.y,
                                    event.x,
                                    event.y
                                ) > 10.0
                            ) mode = 1
                        }
                        if (mode == 1) {
                            vm.matrix.set(vm.startMatrix)
                            vm.matrix.postTranslate(event.x - start.x, event.y - start.y)
                        }
                    }

                    10 -> {
                        // Past the 10 px threshold the drag starts. The start is reset to the
                        // current position so the point does not jump by the threshold distance.
                        if (distance(
                                start.x,
                                start.y,
                                event.x,
                                event.y
                            ) > 10.0
                        ) {
                            modeTouchFinetune = 1
                            start.set(event.x, event.y)
                        }
                    }

                    1 -> {
                        // Offset is measured from where the drag began, not from the previous
                        // event.
                        applyOffset(event.x - start.x, event.y - start.y)
                        onFrameUpdate()
                    }
                }
                // The magnifier follows the finger on every move, whether the gesture is a drag or
                // a pan.
                updateZoomBitmap(event.x, event.y)
                invalidate()
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                mode = 0
                lm.clearSelection()
                // The frame is rebuilt only if a point was actually touched, so the cleared
                // selection disappears from the overlay.
                if (modeTouchFinetune != 0) onFrameUpdate()
                modeTouchFinetune = 0
            }

            else -> return true
        }
        invalidate()
        return true
    }

    /**
     * Touchpad scheme: every drag pans the image, and a tap that stays within 10 px selects the
     * landmark under the finger when it is released.
     */
    fun handleTouchFinetune(event: MotionEvent): Boolean {
        val vm = this.mViewModel ?: return false
        val faceResult = vm.faceResult ?: return false
        val lm = faceResult.faceData?.second ?: return false

        if (this.handleMultiTouch(event)) {
            invalidate()
            return true
        }

        when ((event.action and MotionEvent.ACTION_MASK)) {
            MotionEvent.ACTION_POINTER_DOWN -> modeTouchFinetune = 0

            MotionEvent.ACTION_DOWN -> {
                mode = 10
                modeTouchFinetune = 10
                vm.startMatrix.set(vm.matrix)
                start.set(event.x, event.y)
            }

            MotionEvent.ACTION_MOVE -> {
                when (mode) {
                    10 -> if (distance(start.x, start.y, event.x, event.y) > 10.0) mode =
                        1

                    1 -> {
                        vm.matrix.set(vm.startMatrix)
                        vm.matrix.postTranslate(event.x - start.x, event.y - start.y)
                    }
                }
                // Once the gesture becomes a pan it can no longer count as a tap, so nothing is
                // hit tested on release.
                if (modeTouchFinetune == 10 && mode == 1) {
                    modeTouchFinetune =
                        1
                }
            }

            MotionEvent.ACTION_UP -> {
                mode = 0
                // Uses the same screen-to-face-local mapping as handleTouchDefault, but on
                // release. The callback fires, and the frame is rebuilt, only when the hit index
                // differs from the current selection.
                if (modeTouchFinetune == 10) {
                    val matrix = FloatArray(9)
                    vm.matrix.getValues(matrix)

                    val inv = android.graphics.Matrix()
                    vm.matrix.invert(inv)
                    val pt = floatArrayOf(event.x, event.y)
                    inv.mapPoints(pt)
                    val rect = faceResult.faceRect
                    val currentIndex = lm.selectedIndex
                    val newIndex = lm.hitTestLandmark(
                        context,
                        pt[0] - rect.left,
                        pt[1] - rect.top,
                        (matrix[0] + matrix[4]) / 2f,
                        null
                    )
                    if (newIndex != currentIndex) {
                        mCallbackFacePointHit?.onFacePointHit(newIndex)
                        onFrameUpdate()
                    }
                }
                modeTouchFinetune = 0
            }

            MotionEvent.ACTION_POINTER_UP -> {
                mode = 0
                modeTouchFinetune = 0
            }

            else -> return true
        }
        invalidate()
        return true
    }

    /**
     * Centres the magnifier horizontally on (x, y) and places its bottom edge 40 dp above that
     * point, so the finger does not cover it.
     */
    fun drawZoomBitmap(canvas: Canvas, x: Float, y: Float) {
        val bmpZoom = mBitmapZoom
        if (bmpZoom == null || bmpZoom.isRecycled) return

        canvas.drawBitmap(
            bmpZoom,
            x - bmpZoom.width / 2f,
            y - bmpZoom.height - DensityUtil.dpToPx(context, 40),
            null
        )
    }

    /**
     * Does nothing for face results whose isMirrored is not true. Otherwise it crops the faceRect
     * region out of the base bitmap and installs it as the shader texture on mPaintShader.
     */
    fun updateShaderBitmap() {
        val vm = this.mViewModel ?: return
        val faceResult = vm.faceResult
        drawFaceLine = true
        if (faceResult?.isMirrored == true) {
            val bmp = mBitmapBase ?: return
            val w = faceResult.faceRect.width()
            val h = faceResult.faceRect.height()
            mBitmapShader = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) ?: return
            Canvas(mBitmapShader!!).drawBitmap(
                bmp,
                -faceResult.faceRect.left.toFloat(),
                -faceResult.faceRect.top.toFloat(),
                null
            )
            setupBitmapShader(mBitmapShader!!, mPaintShader)
        }
    }

    /**
     * Rebuilds mBitmapDraw from scratch: a full copy of the base image, then, clipped to faceRect,
     * the warped triangle mesh. The mesh uses secondaryLandmarksSafe as vertex positions and
     * landmarkCoords as texture coordinates into the shader bitmap. Skipped entirely while the
     * view model is cropped.
     */
    override fun onFrameUpdate() {
        val vm = this.mViewModel ?: return
        val out = this.mBitmapDraw ?: return
        val bmp = this.mBitmapBase ?: return
        val faceResult = vm.faceResult ?: return
        val lm = faceResult.faceData?.second ?: return
        if (vm.isCropped) return
        val canvas = Canvas(out)
        canvas.drawBitmap(bmp, 0f, 0f, null)
        canvas.save()
        if (faceResult?.isMirrored == true) {
            canvas.clipRect(faceResult.faceRect)

            // The mesh and texture coordinates are face-local, so translating by the faceRect
            // origin places them over the matching area of the full image.
            val matrix = android.graphics.Matrix()
            matrix.postTranslate(
                faceResult.faceRect.left.toFloat(),
                faceResult.faceRect.top.toFloat()
            )

            canvas.concat(matrix)
            val tris = faceResult.secondaryLandmarksSafe ?: return

            canvas.drawVertices(
                Canvas.VertexMode.TRIANGLES,
                tris.size,
                tris,
                0,
                faceResult.landmarkCoords,
                0,
                null,
                0,
                null,
                0,
                0,
                mPaintShader
            )
            if (drawFaceLine) {
                // Overlays the landmark lines and points on top of the warped mesh, passing the
                // current selection.
                lm.drawFullFace(canvas, lm.selectedIndex, null, true, true, true, true, true)
            }
        }
        canvas.restore()
    }

    /**
     * Returns before layout, while the width is 0. For example, a width of 1080 gives a 432 × 432
     * magnifier.
     */
    private fun initZoomBitmap() {
        if (this.width == 0) return
        val zs = (this.width * 0.4f).toInt()
        recycleBitmap(mBitmapZoom)
        mBitmapZoom = Bitmap.createBitmap(zs, zs, Bitmap.Config.ARGB_8888)
    }

    /**
     * Renders the magnifier centred on the landmark's touchPoint rather than on the finger. The
     * translation moves touchPoint, plus the faceRect origin into bitmap space, to the centre of
     * the zoom bitmap. The image is then scaled to 95% of the view's current scale around that
     * centre; for example, a view scale of 2 gives 1.9.
     */
    fun updateZoomBitmap(x: Float, y: Float) {
        val vm = this.mViewModel ?: return
        if (mBitmapZoom == null) {
            initZoomBitmap()
        }
        val bmpZoom = mBitmapZoom ?: return
        val faceResult = vm.faceResult ?: return
        val lm = faceResult.faceData?.second ?: return
        val faceResult2 = vm.faceResult ?: return
        val touchPoint = lm.touchPoint
        val out = this.mBitmapDraw ?: return
        lastZoom.set(x, y)
        val matrixTemp = android.graphics.Matrix()
        val matrixRect = android.graphics.Matrix()
        val pt = floatArrayOf(
            0f,
            0f,
            out.width.toFloat(),
            out.height.toFloat(),
            x,
            y
        )

        vm.matrix.invert(matrixTemp)
        matrixTemp.mapPoints(pt)
        val mt = FloatArray(9)
        vm.matrix.getValues(mt)
        val s = mt[Matrix.MSCALE_X]
        val sy = mt[Matrix.MSCALE_Y]
        matrixRect.reset()
        matrixRect.postTranslate(
            (-faceResult2.faceRect.left
                    - touchPoint.x
                    + bmpZoom.width / 2f),
            (-faceResult2.faceRect.top
                    - touchPoint.y
                    + bmpZoom.height / 2f),
        )
        matrixRect.postScale(
            s - s * 0.05f,
            sy - sy * 0.05f,
            bmpZoom.width / 2f,
            bmpZoom.height / 2f
        )

        val canvas = Canvas(bmpZoom)
        canvas.clipRect(0, 0, bmpZoom.width, bmpZoom.height)
        val count = canvas.save()
        canvas.concat(matrixRect)
        // drawColor fills the whole clip, so any area outside the drawn image shows as black.
        canvas.drawColor(Color.BLACK)
        canvas.drawBitmap(out, 0f, 0f, null)
        canvas.restoreToCount(count)
        // Semi-transparent white border, inset by 1 px so the 2 px stroke stays inside the bitmap.
        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.isAntiAlias = true
        paint.color = Color.WHITE
        paint.alpha = 180
        canvas.drawRect(
            1f, 1f,
            bmpZoom.width - 1f, bmpZoom.height - 1f, paint
        )
    }

    /**
     * Without a FragmentFineTune host, touches are not consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val fragment = mFragment as? FragmentFineTune ?: return false
        return if (fragment.useTouchpad) {
            handleTouchFinetune(event)
        } else {
            handleTouchDefault(event)
        }
    }

    /**
     * Shows the warped result when it exists and falls back to the base image otherwise. The
     * magnifier appears only in the default scheme and only while a point is selected.
     */
    override fun drawContent(canvas: Canvas) {
        val vm = this.mViewModel ?: return
        var out = this.mBitmapBase ?: return
        if (this.mBitmapDraw != null) {
            out = this.mBitmapDraw!!
        }
        val faceResult = vm.faceResult
        val lm = faceResult?.faceData?.second
        val selectedIndex = lm?.selectedIndex ?: -1
        val fragment = mFragment as? FragmentFineTune ?: return
        val count = canvas.save()
        canvas.concat(vm.matrix)
        canvas.drawBitmap(out, 0f, 0f, null)
        canvas.restoreToCount(count)
        if (selectedIndex >= 0 && !fragment.useTouchpad) {
            drawZoomBitmap(canvas, lastZoom.x, lastZoom.y)
        }
    }

    /**
     * The return value records whether a point was selected before the commit; the commit runs in
     * either case.
     */
    fun hasFacePoint(): Boolean {
        val lm = (mViewModel?.faceResult ?: return false).faceData?.second ?: return false

        val ret = lm.selectedIndex >= 0
        lm.commitSelectedPoint()
        return ret
    }

    /**
     * Converts a screen delta into bitmap pixels by mapping both the origin and the delta through
     * the inverse matrix and subtracting them, which cancels the translation. The result is damped
     * by 0.8. For example, at scale 2 a 10 px drag becomes 5 bitmap px, then 4.
     */
    fun applyOffset(x: Float, y: Float) {
        val vm = this.mViewModel ?: return
        val faceResult = vm.faceResult ?: return
        val matrix = android.graphics.Matrix()
        vm.matrix.invert(matrix)
        val out = floatArrayOf(0f, 0f, x, y)
        matrix.mapPoints(out)
        val f = 0.8f
        val dx = (out[2] - out[0]) * f
        val dy = (out[3] - out[1]) * f
        faceResult.faceData?.second?.adjustSelectedPoint(dx, dy)
    }

    /**
     * The fields are set to null after recycling so updateZoomBitmap creates a new magnifier on
     * its next call.
     */
    override fun clearBitmaps() {
        super.clearBitmaps()
        recycleBitmap(mBitmapShader)
        mBitmapShader = null
        recycleBitmap(mBitmapZoom)
        mBitmapZoom = null
    }

    /**
     * Returns quietly when there is no view model or face result.
     */
    fun finishEdit() {
        val vm = this.mViewModel ?: return
        val faceResult = vm.faceResult ?: return
        faceResult.faceData?.second?.fetchSelectedPoint()
    }
}
