/*
 * Draws the working bitmap under the view model's matrix. Unless the view model is cropped, it
 * also overlays a mask drawn with a paint whose shader samples mBitmapFinal and whose alpha
 * follows a 0–100 value. onBindData must run first to create mBitmapFinal. syncFromFragment then
 * pulls the source and preview bitmaps from the FragmentHair, copies the preview into mBitmapFinal
 * and rebuilds the paint, while setBitmapMask supplies the mask.
 */
package com.velvitia.face.follow.ui.haircolor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import app.editor.FaceWarpView
import app.obvino.FragmentHair

class SurfaceViewHair : FaceWarpView {
    var mBitmapMask: Bitmap? = null
    var mBitmapFinal: Bitmap? = null
    var mShader: BitmapShader? = null
    var mPaint: Paint? = null

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    fun setBitmapMask(bmp: Bitmap?) {
        // A null mask is ignored and the current one is kept; a new mask replaces the old one,
        // which is recycled.
        bmp ?: return
        recycleBitmap(mBitmapMask)
        mBitmapMask = bmp
    }

    fun drawMaskOntoBase() {
        val base = mBitmapBase ?: return
        val draw = mBitmapDraw ?: return
        // This writes into mBitmapBase itself, which Canvas requires to be mutable.
        val canvas = Canvas(base)
        canvas.drawBitmap(draw, 0f, 0f, null)
        mBitmapMask?.let { mask -> canvas.drawBitmap(mask, 0f, 0f, mPaint) }
    }

    override fun onFrameUpdate() {

    }

    fun setMaskAlpha(value: Int) {
        // Maps 0..100 to alpha 30..160; for example, 50 gives 30 + 65 = 95. Before
        // createMaskShader runs there is no paint, so the value is dropped.
        val alpha = (30 + (value * 130f / 100f)).toInt()
        mPaint?.alpha = alpha
    }

    fun syncFromFragment() {
        val f = mFragment as? FragmentHair ?: return
        val finalBmp = mBitmapFinal ?: return
        mBitmapBase = f.processActivity.sourceBitmap
        mBitmapDraw = f.processActivity.previewBitmap

        val draw = mBitmapDraw ?: return
        Canvas(finalBmp).drawBitmap(draw, 0f, 0f, null)
        createMaskShader()
    }

    fun createMaskShader() {
        val finalBmp = mBitmapFinal ?: return
        val f = mFragment as? FragmentHair ?: return

        mShader = BitmapShader(finalBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        mPaint = Paint().apply {
            isAntiAlias = true
            shader = mShader
            style = Paint.Style.FILL
        }
        // Without a seek bar the value 30 is used, which gives alpha 69.
        setMaskAlpha(f.seekBar?.progress ?: 30)
    }

    override fun clearBitmaps() {
        super.clearBitmaps()
        recycleBitmap(mBitmapMask)
        mBitmapMask = null
        recycleBitmap(mBitmapFinal)
        mBitmapFinal = null
    }

    override fun drawContent(canvas: Canvas) {
        val viewModel = mViewModel ?: return
        val baseBmp = mBitmapBase ?: return
        val drawBmp = mBitmapDraw ?: baseBmp
        // restoreToCount undoes the matrix so that later drawing by the caller is unaffected.
        val saveId=canvas.save()
        canvas.concat(viewModel.matrix)
        canvas.drawBitmap(drawBmp, 0f, 0f, null)

        if (!viewModel.isCropped) {
            mBitmapMask?.let {
                canvas.drawBitmap(it, 0f, 0f, mPaint)
            }

        }

        canvas.restoreToCount(saveId)
    }

    override fun onBindData() {
        val db = mBitmapDraw ?: return
        // The copy is mutable ARGB_8888 so that syncFromFragment can draw into it.
        mBitmapFinal = db.copy(Bitmap.Config.ARGB_8888, true)
    }

    override fun onDataChanged(dataValue: Int) {
        setMaskAlpha(dataValue)
        invalidate()
    }


}
