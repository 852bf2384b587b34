/*
 * Shows a bitmap fitted and centered in the view, optionally mirrored left to right. refitImage
 * builds a fresh matrix from the flip flag and both sizes, then either animates to it or writes it
 * into the view model's matrix and startMatrix. drawContent draws mBitmapDraw through that same
 * matrix. toggleFlip flips the flag and refits, while flipHorizontal instead mirrors the current
 * matrix in place.
 */
package com.velvitia.face.follow.ui.flip

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.util.AttributeSet
import app.editor.FaceWarpView
import kotlin.math.min

class SurfaceViewFlip : FaceWarpView {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    var flip = false

    override fun onBindData() {}

    override fun onFrameUpdate() {}

    fun flipHorizontal() {
        val mvm = mViewModel ?: return
        if (width == 0 || height == 0) {
            return
        }
        // Mirroring about the view center keeps the image in place on screen, and startMatrix is
        // synced to the mirrored result.
        mvm.matrix.postScale(-1f, 1f, width / 2f, height / 2f)
        mvm.startMatrix.set(mvm.matrix)
    }

    fun toggleFlip() {
        flip = !flip
        refitImage()
        invalidate()
    }

    override fun refitImage() {
        if (width == 0 || height == 0) return
        val mvm = this.mViewModel ?: return
        val baseBitmap = this.mBitmapBase ?: return

        val bitmapWidth = baseBitmap.width
        val bitmapHeight = baseBitmap.height

        val matrix = Matrix()
        matrix.reset()
        if (flip) {
            matrix.postScale(-1f, 1f, bitmapWidth / 2f, bitmapHeight / 2f)
        }
        // check rectangle at the bitmap at each edge
        val points = floatArrayOf(
            0f, 0f,
            bitmapWidth.toFloat(), 0f,
            bitmapWidth.toFloat(), bitmapHeight.toFloat(),
            0f, bitmapHeight.toFloat()
        )
        // Mirroring about the bitmap center leaves the corners in the same box, so the measured
        // bound equals the bitmap size whether or not flip is set.
        matrix.mapPoints(points)
        val bound = measurePoints(points) ?: return
        matrix.postTranslate(
            width / 2f - bitmapWidth / 2f,
            height / 2f - bitmapHeight / 2f
        )
        // This is a fit-inside scale about the view center: a 1000x500 bitmap in a 500x500 view
        // gets min(0.5, 1.0) = 0.5.
        val ratio = min(
            width / bound.x,
            height / bound.y
        )
        matrix.postScale(ratio, ratio, width / 2f, height / 2f)

        if (mvm.isChanged) {
            animateTo(matrix)
        } else {
            mvm.matrix.set(matrix)
            mvm.startMatrix.set(matrix)
        }
    }

    /**
     * Returns the width and height of the box around the x,y pairs. The first pair seeds all four
     * extremes, and an empty array gives 0 by 0.
     */
    fun measurePoints(tmp: FloatArray): PointF? {
        var minx = 0f
        var maxx = 0f
        var miny = 0f
        var maxy = 0f
        val result = PointF(0f, 0f)
        val count = tmp.size / 2
        for (i in 0 until count) {
            val x = tmp[i * 2]
            val y = tmp[i * 2 + 1]
            if (i == 0) {
                maxy = y
                miny = maxy
                maxx = x
                minx = maxx
            }
            if (minx > x) minx = x
            else if (maxx < x) maxx = x

            if (miny > y) miny = y
            else if (maxy < y) maxy = y
        }
        result.x = maxx - minx
        result.y = maxy - miny
        return result
    }

    override fun drawContent(canvas: Canvas) {
        val mvm = this.mViewModel ?: return
        val bitmap: Bitmap = this.mBitmapDraw ?: return
        // Restoring to the saved count keeps the matrix from affecting later drawing.
        val n = canvas.save()
        canvas.concat(mvm.matrix)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        canvas.restoreToCount(n)
    }
}
