/*
 * Hosts a background editor on top of FaceWarpView that works in one of two tool modes read from
 * the BackgroundFragment's toolMode. In mode 1 the user paints a mask over the lower bitmap
 * through the fragment's maskUndoManager, and a magnified loupe follows the finger. In mode 2 the
 * user drags and pinches matrixLower to reposition the lower layer beneath the upper bitmap.
 * onTouchEvent routes events to the matching handler, which updates mode, matrixLower or the touch
 * points and then calls invalidate so drawContent repaints. The setters take ownership of the
 * bitmaps passed in and recycle whichever bitmap they replace.
 */
package com.velvitia.face.follow.ui.background

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import app.editor.FaceWarpView
import app.brush.BackgroundRenderer

class SurfaceViewBackground : FaceWarpView {

    // constructors
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Set through setMaskCallback and invoked when a mask stroke is committed on ACTION_UP; it
     * stays null until that setter succeeds.
     */
    private var callback : BackgroundFragment.BitmapMaskListener? = null

    override fun onBindData() {
    }

    override fun onDataChanged(i: Int) {
        super.onDataChanged(i)

    }

    override fun onFrameUpdate() {

    }

    /**
     * Mirrors drawLayered but skips the view model matrix, so it draws in draw-bitmap coordinates
     * onto whatever canvas it is given. It draws nothing when either mBitmapDraw or mBitmapLower
     * is null.
     */
    public  fun drawBackground(canvas : Canvas) {
            val bmp = mBitmapDraw ?: return
            val bmpLower = mBitmapLower ?: return

            val nSave = canvas.save()
            canvas.clipRect(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
            // The inner save confines matrixLower to the lower bitmap, so the upper bitmap is
            // drawn afterwards at maskInfo.origin without that pan or zoom.
            val nSaveLower = canvas.save()

            canvas.concat(matrixLower)
            canvas.drawBitmap(bmpLower, 0f, 0f, null)

            canvas.restoreToCount(nSaveLower)

            canvas.clipRect(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())

            val bmpUpper = bitmapUpper
            if (bmpUpper != null) {
                // Narrows the clip again to the lower bitmap's own size in unscaled coordinates,
                // so the upper bitmap cannot paint past it.
                canvas.clipRect(0, 0, bmpLower.width, bmpLower.height)
                canvas.drawBitmap(bmpUpper, maskInfo.origin.x, maskInfo.origin.y, null) }
            canvas.restoreToCount(nSave)

    }

    /**
     * Releases this view's layer bitmaps on top of whatever the superclass clears.
     */
    override fun clearBitmaps() {
        super.clearBitmaps()
        recycleBitmaps()
    }

    var maskBitmap: Bitmap? = null
        private set
    private var bitmapUpper: Bitmap?=null
    private var zoomBitmap : Bitmap? = null
    var mBitmapLower: Bitmap? =null
    var mBitmapLowerBase : Bitmap? = null
    /**
     * Recycles each layer that is still alive and then nulls every field, so the draw methods
     * return early until new bitmaps arrive. mBitmapDraw is not touched here.
     */
    fun recycleBitmaps() {
        if (maskBitmap != null && !maskBitmap!!.isRecycled) maskBitmap!!.recycle()
        if (mBitmapLower != null && !mBitmapLower!!.isRecycled) mBitmapLower!!.recycle()
        if (bitmapUpper != null && !bitmapUpper!!.isRecycled) bitmapUpper!!.recycle()
        if (zoomBitmap != null && !zoomBitmap!!.isRecycled) zoomBitmap!!.recycle()
        if (mBitmapLowerBase != null && !mBitmapLowerBase!!.isRecycled) mBitmapLowerBase!!.recycle()

        maskBitmap = null
        mBitmapLower = null
        bitmapUpper = null
        zoomBitmap = null
        mBitmapLowerBase = null
    }

    // keeps the lower layer covering the whole draw bitmap
    fun clampMatrix() {
        val bmpOrg = mBitmapDraw ?: return
        val bmpBase = mBitmapLowerBase ?: return

        // Holds two points, top-left (0,0) and bottom-right (width,height) of the base bitmap,
        // which mapPoints converts into draw-bitmap coordinates.
        val matrixValue = FloatArray(4)
        matrixValue[0] = 0f
        matrixValue[1] = 0f
        matrixValue[2] = bmpBase.getWidth().toFloat()
        matrixValue[3] = bmpBase.getHeight().toFloat()
        matrixLower!!.mapPoints(matrixValue)

        var tx = 0f
        var ty = 0f
        // Shifts the layer so its edges reach the draw bitmap's edges. Example: draw width 900 and
        // mapped left/right of -50/850 give tx = 900 - 850 = 50. Mapped left/right of 20/1020 give
        // tx = -20. If the layer is narrower than the draw bitmap, both corrections are added
        // together.
        if (matrixValue[0] > 0) tx = -matrixValue[0]
        if (matrixValue[2] < bmpOrg.width ) tx += (bmpOrg.width - matrixValue[2])
        if (matrixValue[1] > 0) ty = -matrixValue[1]
        if (matrixValue[3] < bmpOrg.height ) ty += (bmpOrg.height - matrixValue[3])

        matrixLower!!.postTranslate(tx, ty)
    }

    /**
     * Mode 2 rendering: vm.matrix maps draw-bitmap space into the view, and the steps are the same
     * as in drawBackground.
     */
    private fun drawLayered(canvas: Canvas) {
        val vm = mViewModel ?: return
        val bmp = mBitmapDraw ?: return
        val bmpLower = mBitmapLower ?: return

        val nSave = canvas.save()
        canvas.concat(vm.matrix)
        canvas.clipRect(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
        val nSaveLower = canvas.save()

        canvas.concat(matrixLower)
        canvas.drawBitmap(bmpLower, 0f, 0f, null)

        canvas.restoreToCount(nSaveLower)

        canvas.clipRect(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())

        val bmpUpper = bitmapUpper
        if (bmpUpper != null) {
            canvas.clipRect(0, 0, bmpLower.width, bmpLower.height)
            canvas.drawBitmap(bmpUpper, maskInfo.origin.x, maskInfo.origin.y, null)
        }
        canvas.restoreToCount(nSave)
    }


    /**
     * Restyled by setMaskBitmap.
     */
    private var paint: Paint = Paint()
    /**
     * Its origin places the upper bitmap in both layered draw paths, and setMaskRect updates it.
     */
    var maskInfo = BackgroundMaskState()

    /**
     * Draws two rings, a faint dark one at radius+1 and a lighter one at radius, so the brush
     * outline stays visible on light and dark pixels alike. The radius is half the mask stroke
     * width, in the canvas's current coordinates.
     */
    private fun drawTouchCircle(canvas: Canvas, touchX: Float, touchY: Float) {
        val f = mFragment as? BackgroundFragment ?: return
        val paOuter = Paint()
        paOuter.style = Paint.Style.STROKE
        paOuter.color = Color.BLACK
        paOuter.strokeWidth = 2f
        paOuter.alpha = 80
        val radius : Float = f.maskUndoManager.strokeWidth / 2
        canvas.drawCircle(touchX, touchY, radius + 1, paOuter)
        paOuter.color = Color.WHITE
        paOuter.alpha = 160
        canvas.drawCircle(touchX, touchY, radius, paOuter)
    }
    /**
     * Mode 1 rendering: with a lower layer it draws that layer plus the mask overlay from
     * maskUndoManager; without one it shows mBitmapDraw. If the lower layer exists but the mask
     * does not, it restores the canvas and stops.
     */
    private fun drawMode1(canvas: Canvas) {
        val vm = mViewModel ?: return
        val f = mFragment as? BackgroundFragment ?: return
        val bmp = mBitmapDraw ?: return

        canvas.save()
        canvas.concat(vm.matrix)

        if (mBitmapLower != null) {
            val bmpMask = maskBitmap ?: run { canvas.restore(); return }

            canvas.drawBitmap(mBitmapLower!!, 0f, 0f, null)

            f.maskUndoManager.draw(canvas, bmpMask, 120)

            if (vm.isSketchOn) {
                val touchX = width / 2f
                val touchY = height / 2f
                drawTouchCircle(canvas, touchX, touchY)
            }

        } else {
            canvas.drawBitmap(bmp, 0f, 0f, null)
        }
        canvas.restore()

        // mode 10 is set by ACTION_DOWN in handleTouchMask, so the loupe only shows while a stroke
        // is active. It sits at the top-left unless the finger is inside that area plus a 10px
        // margin. Example: view width 1000 gives a 370x277 loupe, and a touch at (100,100) moves
        // it to x = 1000 - 370 - 10 = 620.
        if (mode == 10) {
            val bmpZoom = getZoomBitmap() ?: return
            if (width > 0 && mTouchOrg.x < (bmpZoom.width + 10) && mTouchOrg.y < (bmpZoom.height + 10))
                canvas.drawBitmap(bmpZoom, width - bmpZoom.width - 10f, 10f, null)
            else
                canvas.drawBitmap(bmpZoom, 10f, 10f, null)
        }

    }

    /**
     * Created lazily and reused until recycled. Example: width 1080 gives 399 wide and (399*0.75)
     * = 299 high. Returns null before layout, while width or height is still zero.
     */
    private  fun getZoomBitmap() : Bitmap? {
        if (zoomBitmap == null || zoomBitmap!!.isRecycled) {
            if (width != 0 && height != 0) {
                val bitmapWith = (width * 0.37f).toInt();
                val bitmapHeight = (bitmapWith * 0.75f).toInt()
                zoomBitmap = Bitmap.createBitmap(
                    bitmapWith,
                    bitmapHeight,
                    Bitmap.Config.ARGB_8888
                )
            } else
                return null
        }
        return zoomBitmap
    }

    /**
     * Touch position in draw-bitmap coordinates; mTouchOrg keeps the raw view coordinates.
     */
    val mTouch = PointF(0f, 0f)
    val mTouchOrg = PointF(0f, 0f)

    /**
     * Renders the loupe contents into the zoom bitmap. It does nothing if the zoom bitmap, lower
     * layer, mask or fragment is missing.
     */
    private fun drawZoomView() {
        val bmpDst = getZoomBitmap() ?: return
        val bmpSrc = mBitmapLower ?: return
        val bmpMask = maskBitmap ?: return
        val f = mFragment as? BackgroundFragment ?: return

        val matrix = Matrix()

        // reset matrix
        matrix.reset()

        //draw new bitmap.
        val canvas = Canvas(bmpDst)
        canvas.drawColor(Color.parseColor("#efefef"))
        // Translating first puts mTouch at the loupe centre. Example: a 370x277 loupe with mTouch
        // (500,400) translates by (-315,-261.5), and the following 1.5x scale about the centre
        // keeps that point fixed.
        matrix.postTranslate(
            -mTouch.x + bmpDst.width / 2.toFloat(),
            -mTouch.y + bmpDst.height / 2.toFloat()
        )
        matrix.postScale(1.5f, 1.5f, bmpDst.width / 2f, bmpDst.height / 2f)

        val nSave = canvas.save()!!
        canvas.concat(matrix)
        canvas.drawBitmap(bmpSrc, 0f, 0f, null)

        f.maskUndoManager.draw(canvas, bmpMask, 120)


        canvas.restoreToCount(nSave)


        val pa = Paint()
        pa.style = Paint.Style.STROKE
        pa.color = Color.WHITE
        pa.strokeWidth = 2f
        // Insetting by one pixel keeps the right and bottom border strokes inside the bitmap.
        val rect =
            Rect(0, 0, bmpDst.width - 1, bmpDst.height - 1)
        canvas.drawRect(rect, pa)
    }


    /**
     * Any toolMode other than 1 or 2 draws nothing from this view.
     */
    override fun drawContent(canvas: Canvas) {
        val f = mFragment as? BackgroundFragment ?: return
        when (f.toolMode) {
            1 -> drawMode1(canvas)
            2 -> drawLayered(canvas)
        }
    }


    // 마스크 비트맵
    public fun getMaskSize() : Point? {
        // Returns null when no mask has been set.
        val bmp = maskBitmap ?: return null
        return Point(bmp.width, bmp.height)
    }

    /**
     * Maps the lower layer into draw-bitmap coordinates. matrixLowerSaved snapshots it at each
     * gesture start so moves are applied to the snapshot instead of accumulating.
     */
    val matrixLower = Matrix()
    val matrixLowerSaved = Matrix()

    /**
     * The callback is stored only when the fragment is a BackgroundFragment, and setting it resets
     * the mask undo state.
     */
    fun setMaskCallback(callback : BackgroundFragment.BitmapMaskListener) {
        val f = mFragment as? BackgroundFragment ?: return
        this.callback = callback
        f.maskUndoManager.initialize()

    }

    /**
     * Returns false, and so consumes nothing, when the fragment is not a BackgroundFragment.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val f = mFragment as? BackgroundFragment ?: return false
        return when (f.toolMode) {
            1 -> handleTouchMask(event)
            2 -> handleTouchMatrix(event)
            else -> super.onTouchEvent(event)
        }
    }

    /**
     * mode works as a small state machine: 10 is a pending touch, 1 is dragging, 4 is pinching and
     * 0 is idle. invalidate runs after every event.
     */
    private fun handleTouchMatrix(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                mode = 10
                start.set(event.x, event.y)
                matrixLowerSaved.set(matrixLower)
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // oldDist is captured only when entering a pinch, and the pinch starts only if the
                // fingers are more than 10px apart.
                if (mode != 4) oldDist = getFingerDistance(event)
                if (oldDist > 10f && mode != 4) {
                    matrixLowerSaved.set(matrixLower)
                    midpoint(mid, event)
                    mode = 4
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == 10) {
                    // start dragging once the finger has moved far enough
                    val gap = distance(start.x, start.y, event.x, event.y)
                    // Movement of 10px or less is ignored, so a tap does not nudge the layer.
                    if (gap > 10f)
                        mode = 1
                } else if (mode == 1) {
                    // Resets to the snapshot and applies the total offset since ACTION_DOWN, so
                    // repeated moves do not compound.
                    matrixLower!!.set(matrixLowerSaved)
                    matrixLower!!.postTranslate(event.x - start.x, event.y - start.y)
                    clampMatrix()
                } else if (mode == 4) {
                    val newDist: Float = getFingerDistance(event)
                    if (newDist > 5f) {
                        val saveMatrixValues = FloatArray(9)
                        val bmpDst = mBitmapDraw ?: return false
                        val bmpBase = mBitmapLower ?: return false
                        val savedMatrix = Matrix()
                        savedMatrix.set(matrixLowerSaved)
                        savedMatrix.getValues(saveMatrixValues)
                        // The scale is relative to the finger distance when the pinch started, not
                        // to the previous move event.
                        var scale: Float = newDist / this.oldDist

                        val zoom = BackgroundRenderer.computeCoverScale(bmpDst, bmpBase)
                        // Index 0 of getValues is the x-scale entry (MSCALE_X). The pinch ratio is
                        // floored so the total scale never drops below the computeCoverScale
                        // value. Example: cover 1.2 with a saved scale of 2.0 gives a floor of
                        // 0.6, so a 0.5 pinch becomes 0.6 for a total of 1.2.
                        var zoomScale = zoom / saveMatrixValues[0]
                        if (scale < zoomScale)
                            scale = zoomScale

                        savedMatrix.postScale(scale, scale, mid.x, mid.y)
                        matrixLower!!.set(savedMatrix)
                        clampMatrix()
                    }
                }
            }
            MotionEvent.ACTION_UP -> mode = 0

            // Lifting any finger returns to idle, so the remaining finger cannot drag until a
            // fresh ACTION_DOWN.
            MotionEvent.ACTION_POINTER_UP -> {
                mode = 0
            }
        }
        invalidate()
        return true
    }

    /**
     * The inverse of matrix maps the view touch into bitmap coordinates. If matrix is not
     * invertible, Matrix.invert leaves invertMatrix as the identity, and mTouch then equals the
     * raw point.
     */
    fun updateTouchPoints(matrix: Matrix, x: Float, y: Float) {
        mTouchOrg.set(x, y)
        val invertMatrix = Matrix()
        matrix.invert(invertMatrix)
        val pts = floatArrayOf(x, y)
        invertMatrix.mapPoints(pts)
        mTouch.set(pts[0], pts[1])
    }


    private fun handleTouchMask(event: MotionEvent): Boolean {
        val vm = mViewModel ?: return false
        val f = mFragment as? BackgroundFragment ?: return false

        // A gesture the superclass treats as multi-touch cancels the current stroke. Because mode
        // drops to 0, the later ACTION_UP does not commit it.
        if (handleMultiTouch(event)) {
            mode = 0
            f.maskUndoManager.clearPath()
            invalidate()
            return true
        }
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // mode 10 marks a stroke in progress and also turns on the loupe in drawMode1.
                mode = 10
                f.maskUndoManager.clearPath()

                f.maskUndoManager.addPoint(event.x, event.y, vm.matrix)
                updateTouchPoints(vm.matrix, event.x, event.y)
                drawZoomView()
            }
            MotionEvent.ACTION_MOVE -> {
                f.maskUndoManager.addPoint(event.x, event.y, vm.matrix)

                updateTouchPoints(vm.matrix, event.x, event.y)
                drawZoomView()
            }

            MotionEvent.ACTION_UP -> {
                if (mode == 10) {
                    val bmpMask = maskBitmap ?: return false
                    // endStroke receives the final point, the view matrix and the mask, and the
                    // bitmap it returns goes to the callback together with that mask.
                    val bitmap = f.maskUndoManager.endStroke(
                        event.x,
                        event.y,
                        vm.matrix,
                        bmpMask
                    )
                    callback?.onMaskBitmap(bitmap, bmpMask)
                }



                mode = 0

            }
        }
        invalidate()
        return true
    }

    /**
     * Switches to layered mode 2 and takes ownership of both bitmaps, recycling the previous mask,
     * lower and upper bitmaps.
     */
    public fun setBackgroundModeBitmaps(bmpLower: Bitmap, bmpUpper: Bitmap) {
        val f = mFragment  as? BackgroundFragment ?: return
        if (maskBitmap !=null && !maskBitmap!!.isRecycled) maskBitmap!!.recycle()
        if (mBitmapLower !=null && !mBitmapLower!!.isRecycled) mBitmapLower!!.recycle()
        if (bitmapUpper !=null && !bitmapUpper!!.isRecycled) bitmapUpper!!.recycle()

        f.toolMode = 2

        mBitmapLower = bmpLower
        bitmapUpper = bmpUpper

        invalidate()
    }

    public fun setBackgroundModeLowerBitmap(bmpLower: Bitmap) {

        if (mBitmapLower !=null && !mBitmapLower!!.isRecycled) mBitmapLower!!.recycle()
        mBitmapLower = bmpLower

        invalidate()
    }

    /**
     * No invalidate here: this bitmap is read only by clampMatrix for its size, not drawn.
     */
    public fun setBackgroundModeLowerBaseBitmap(bmpLowerBase : Bitmap) {

        if (mBitmapLowerBase !=null && !mBitmapLowerBase!!.isRecycled) mBitmapLowerBase!!.recycle()
        mBitmapLowerBase = bmpLowerBase
    }

    public fun setBackgroundModeUpperBitmap(bmpUpper: Bitmap) {

        if (bitmapUpper !=null && !bitmapUpper!!.isRecycled) bitmapUpper!!.recycle()
        bitmapUpper = bmpUpper

        invalidate()
    }

    public fun setMaskRect(rects : IntArray) {
        maskInfo.setRect(rects)
    }

    /**
     * Takes ownership of the mask and switches to mode 1. If the lower layer is missing, or
     * addLayer discards it, a fresh copy of mBitmapDraw is made in bgFormat.
     */
    public fun setMaskBitmap(bmp: Bitmap, bgFormat:Bitmap.Config, addLayer: Boolean = false) {
        val bmpDst = mBitmapDraw ?: return
        val f = mFragment as? BackgroundFragment ?: return
        if (maskBitmap != null && !maskBitmap!!.isRecycled) maskBitmap!!.recycle()
        maskBitmap = bmp

        if (addLayer) {
            if (mBitmapLower != null && !mBitmapLower!!.isRecycled)
                mBitmapLower!!.recycle()
            mBitmapLower = null
        }

        if (mBitmapLower == null) {
            mBitmapLower = Bitmap.createBitmap(bmpDst.width, bmpDst.height, bgFormat)
            val bmpBase = mBitmapLower ?: return
            val canvas = Canvas(bmpBase)
            canvas.drawBitmap(bmpDst, 0f, 0f, null)


        }

        // A new 30px semi-transparent white stroke paint replaces the previous one on each call.
        paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.color = Color.WHITE
        paint.strokeWidth = 30f
        paint.alpha = 120
        f.toolMode = 1
        invalidate()
    }


}
