/*
 * Draws a face-warp editing surface. When the view model reports a crop, it paints the draw bitmap
 * under a cached base matrix. Otherwise it uses the view model's matrix and shows the fragment's
 * warper output, clipped to the mask tool's output size, with an optional face box. The base
 * matrix is built from the base bitmap in onEmptySize, while refitImage builds a separate fit and
 * hands it to animateTo. Both matrices centre the content and take the smaller of the horizontal
 * and vertical scales, so the content stays inside the view.
 */
package com.velvitia.face.follow.ui.obdaza

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import app.editor.FaceWarpView
import app.face.FacePropBitmapData
import kotlin.math.max
import app.obdaza.FragmentObdaZa

class SurfaceViewObdaZa : FaceWarpView {
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Fit used only by the cropped drawing path. It stays null until onEmptySize gets a non-null
     * result and is not recomputed once set.
     */
    private var baseMatrix: Matrix? = null

    /**
     * Returns null until the view has a size and a base bitmap. It fits the base bitmap, enlarged
     * by FacePropBitmapData.scale, centred in the view.
     */
    private fun getBaseBitmapMatrix(): Matrix? {

        val xMatrix = Matrix()
        xMatrix.reset()

        if (width == 0 || height == 0) {
            return null
        }

        val bitmapBase = mBitmapBase ?: return null

        val bitmapWidth = bitmapBase.width
        val bitmapHeight = bitmapBase.height


        xMatrix.postTranslate(
            (width / 2f - bitmapWidth / 2f),
            (height / 2f - bitmapHeight / 2f),
        )

        // Worked example: a 1000x2000 view, a 500x500 bitmap and a scale of 2 give min(1000/1000,
        // 2000/1000) = 1, so the bitmap is drawn at its own size while a box twice as large fits.
        val minScale = (width / (bitmapWidth * FacePropBitmapData.scale)).coerceAtMost(
            height / (bitmapHeight * FacePropBitmapData.scale),
        )

        xMatrix.postScale(minScale, minScale, width / 2f, height / 2f)

        return xMatrix
    }

    override fun onFrameUpdate() {

    }

    override fun onEmptySize() {
        super.onEmptySize()
        // Only the first successful computation is kept, so later size callbacks do not move the
        // cropped image.
        if (baseMatrix == null) {
            baseMatrix = getBaseBitmapMatrix()
        }
    }

    override fun onBindData() {

    }

    override fun refitImage() {
        fitBitmapMatrix()
    }

    fun fitBitmapMatrix() {
        if (width == 0 || height == 0) {
            return
        }

        val bitmapBase = mBitmapBase ?: return

        val viewModel = mViewModel ?: return

        val mMaskTool = viewModel.getMaskTool() ?: return

        // These locals shadow the view's width and height, so the view size is read through
        // this.width and this.height below.
        val height = mMaskTool.outHeight
        val width = mMaskTool.outWidth

        val xMatrix = Matrix()
        xMatrix.reset()

        xMatrix.postTranslate((this.width / 2f - width / 2f), (this.height / 2f - height / 2f))

        // Each axis divides by the larger of the scaled base bitmap and the mask output, so both
        // fit. For example, a 1080x1920 view, a 1000x1000 bitmap at scale 1 and an 800x1200 output
        // give min(1080/1000, 1920/1200) = 1.08.
        val fitScale = (this.width / max(bitmapBase.width * FacePropBitmapData.scale, width.toFloat()))
            .coerceAtMost(
                this.height / max(
                    bitmapBase.height * FacePropBitmapData.scale,
                    height.toFloat()
                )
            )

        xMatrix.postScale(fitScale, fitScale, this.width / 2f, this.height / 2f)

        // The fit is not stored here; it only goes to animateTo.
        animateTo(xMatrix)
    }


    override fun drawContent(canvas: Canvas) {
        val _b = mBitmapDraw ?: return
        val viewModel = mViewModel ?: return

        val xSave = canvas.save()

        // The canvas is already saved at this point, so a fragment of another type restores it
        // before returning to keep save and restore balanced.
        val _fragment = (mFragment as? FragmentObdaZa) ?: return canvas.restoreToCount(xSave)

        if (_b.isRecycled) {
            canvas.restoreToCount(xSave)
            return
        }

        // region crop
        if (viewModel.isCropped()) {

            // The cropped path ignores the view model's matrix, and if baseMatrix is still null
            // the bitmap is drawn untransformed.
            baseMatrix?.let { canvas.concat(it) }

            canvas.drawBitmap(_b, 0f, 0f, null)
            canvas.restoreToCount(xSave)
            return
        }

        canvas.concat(viewModel.getMatrix())

        val maskTool = viewModel.getMaskTool()

        val bitmap = _fragment.warper?.getActiveBitmap()

        if (maskTool != null && bitmap != null) {
            // Clipping to the mask output size keeps the active bitmap and the face box from
            // painting beyond that area.
            canvas.clipRect(0, 0, maskTool.outWidth, maskTool.outHeight)

            val selectedEffect = _fragment.selectedEffect

            canvas.drawBitmap(bitmap, 0f, 0f, null)

            // A negative selectedEffect means no face box is drawn.
            if (selectedEffect >= 0) {
                _fragment.warper?.drawFaceBox(canvas, selectedEffect)
            }

        } else {
            canvas.drawBitmap(_b, 0f, 0f, null)
        }

        canvas.restoreToCount(xSave)
    }
}
