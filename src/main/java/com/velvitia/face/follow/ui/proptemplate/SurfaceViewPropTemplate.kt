package com.velvitia.face.follow.ui.proptemplate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import app.editor.FaceWarpView
import imaging.BitmapUtils

class SurfaceViewPropTemplate : FaceWarpView {
    /**
     * The matrix to draw the view with no image zoom
     */
    private var baseMatrix: Matrix? = null
    private var savedMatrix: Matrix = Matrix()

    override fun drawContent(canvas: Canvas) {
        val vm = mViewModel ?: return        // shorthand

        if (vm.isCropped)
            drawBaseBitmap(canvas!!)
        else {
            val bmpBase = mBitmapBase ?: return
            val frag = mFragment as? FragmentPropTemplate ?: return

            if (bmpBase.isRecycled) {
                return
            }
            // Any running animation is stopped before the uncropped image is drawn.
            if (isAnimating) {
                stopAnimation()
            }

            val save = canvas!!.save()
            canvas.concat(vm.matrix)           // apply drawing matrix

            val mask = vm.maskTool
            val processor = frag.processor
            val warpedBitmap = processor?.activeBitmap

            // The warped result is drawn, clipped to the mask bounds, only when both the mask and
            // an active bitmap exist. Otherwise the unwarped base is shown.
            if (mask != null && warpedBitmap != null) {
                canvas.clipRect(0, 0, mask.outWidth, mask.outHeight)
                canvas.drawBitmap(warpedBitmap, 0f, 0f, null)
            } else {
                canvas.drawBitmap(bmpBase, 0f, 0f, null)
            }
            canvas.restoreToCount(save)
        }
    }

    override fun refitImage() {
        computeFitMatrix()
    }

    override fun onFrameUpdate() {

    }

    /**
     * Get the image matrix to display a Bitmap in the center of this View
     * @return fitting matrix
     */
    private fun getBaseBitmapMatrix(): Matrix? {
        val ret = Matrix()
        ret.reset()

        // Null means no fit can be computed yet.
        if (width == 0 || height == 0) {
            return null
        }

        val bmpBase = mBitmapBase ?: return null
        val bw = bmpBase.width
        val bh = bmpBase.height

        // Centres the bitmap first. Scaling about the view centre afterwards keeps it centred.
        ret.postTranslate(width / 2.0f - bw / 2.0f, height / 2.0f - bh / 2.0f)

        // BitmapUtils.fitScale picks the scale from the two per-axis ratios.
        val scale = BitmapUtils.fitScale(width / bw.toFloat(), height / bh.toFloat())
        ret.postScale(scale, scale, width / 2.0f, height / 2.0f)

        return ret
    }

    /**
     * Compute the matrix for centering and fitting the display
     */
    fun computeFitMatrix() {
        // The fit is sized to the mask tool, not to mBitmapBase, so the warp area fills the view.
        if (width == 0 || height == 0 || mBitmapBase == null) {
            return
        }

        val vm = mViewModel ?: return

        if (mBitmapBase == null) return
        val mask = vm.maskTool ?: return
        val bw = mask.outWidth
        val bh = mask.outHeight

        val ret = Matrix()
        ret.reset()

        ret.postTranslate(width / 2.0f - bw / 2.0f, height / 2.0f - bh / 2.0f)

        val scale = BitmapUtils.fitScale(width / bw.toFloat(), height / bh.toFloat())
        ret.postScale(scale, scale, width / 2.0f, height / 2.0f)

        animateTo(ret)
        // Kept so resetMatrix has the last fit target to return to.
        savedMatrix.set(ret)
    }

    fun resetMatrix() {
        val vm = mViewModel ?: return
        val destMatrix = Matrix()
        // Copied so the animation target is separate from savedMatrix. The view animates from
        // the current transform to the saved fit.
        destMatrix.set(savedMatrix)
        animateTo(destMatrix)
    }

    /**
     * Draws the base bitmap with the base display matrix.
     */
    fun drawBaseBitmap(canvas: Canvas) {
        val matrix = baseMatrix ?: return
        val bmpBase = mBitmapBase ?: return

        if (bmpBase.isRecycled) return

        val save = canvas.save()
        canvas.concat(matrix)           // apply drawing matrix
        canvas.drawBitmap(bmpBase, 0f, 0f, null)
        canvas.restoreToCount(save)
    }

    /* ************************************************************************ */

    constructor(context: Context?) : super(context) {}

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}

    override fun onEmptySize() {
        super.onEmptySize()

        // compute base display matrix if it is null
        if (baseMatrix == null) {
            baseMatrix = getBaseBitmapMatrix()
        }
    }

    override fun onBindData() {

    }
}
