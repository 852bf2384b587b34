/*
 * Builds the image shown while saving: composeImage draws the edited bitmap into a new ARGB
 * bitmap, twice as wide with the original or base bitmap on the left when compare is set, adds a
 * two-pass text mark unless the view model's isSkinOn is true, then refitImage centers and scales
 * that result. drawContent paints the composed bitmap through the view model matrix and falls back
 * to mBitmapDraw when none exists yet. Each frame update rebuilds the composition.
 */
package com.velvitia.face.follow.ui.save

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import app.editor.FaceWarpView
import com.velvitia.face.follow.R
import com.velvitia.face.follow.util.AppSettings
import com.velvitia.face.follow.util.BitmapUtil

class SurfaceViewSave : FaceWarpView {

    var mBitmapFinal: Bitmap? = null    // bitmap for display during saving

    var mBitmapOriginal: Bitmap? = null
    var compare: Boolean = false

    override fun onFrameUpdate() {
        composeImage()
    }

    /**
     * Initialize the original image bitmap if it is null.
     */
    fun loadOriginalBitmap(originalPath: String, context: Context, activity: Activity) {
        // Loads only when no original is held, so a later path has no effect until clearBitmaps or
        // setBitmapOriginal replaces it.
        if (mBitmapOriginal == null) {
            val tileSize = AppSettings.computeGridSize(activity)
            mBitmapOriginal = BitmapUtil.loadBitmap(context, originalPath, tileSize, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Compose the final image from the drawn image, optionally beside the original, with a watermark
     */
    fun composeImage() {
        val bmpBase = mBitmapBase ?: return
        val bmpDraw = mBitmapDraw ?: return
        val vm = mViewModel ?: return

        // The previous composition goes to recycleBitmap before the new allocation, so each call
        // leaves this view holding at most one composed bitmap.
        recycleBitmap(mBitmapFinal)    // free the old final bmp
        mBitmapFinal = null

        var dw = bmpBase.width
        val dh = bmpBase.height

        if (compare)
            // The width comes from the base bitmap, so with a 800x600 base the canvas is 1600x600
            // and the edited image starts at x 800.
            dw *= 2        // double width for "side by side" comparison

        var bmpFinal: Bitmap? = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888)
        if (bmpFinal == null) {
            return
        }
        mBitmapFinal = bmpFinal
        val canvas = Canvas(bmpFinal!!)

        if (compare) {
            // double wide image composition, side by side
            // 1. the original (or the base image if there is none) on the left
            val bmpLeft = mBitmapOriginal ?: bmpBase
            // Drawn at its own size with no scaling, so only a bitmap sized like the base fills
            // the left half exactly.
            canvas.drawBitmap(bmpLeft, 0f, 0f, null)

            // 2. draw the right image
            canvas.drawBitmap(bmpDraw, bmpBase.width.toFloat(), 0f, null)
        } else {
            // single image composition
            canvas.drawBitmap(bmpDraw, 0f, 0f, null)
        }

        // determine if water mark is shown
        val isSkinOn = vm.isSkinOn
        if (!isSkinOn) {
            val res = resources
            var fontSize = res.getDimensionPixelSize(R.dimen.font_size_water_mark)
            // The mark scales with the edited width per thousand pixels, capped at the dimension
            // and floored at 9, all in integer math: a dimension of 40 and width 500 give 20,
            // while width 2000 gives 80 and keeps 40.
            val maxSize = bmpDraw.width * fontSize / 1000
            if (maxSize <= fontSize) fontSize = maxSize
            if (fontSize < 9) fontSize = 9

            val textPaint = Paint()
            val copyright = res.getString(R.string.app_name) + " - " +
                    res.getString(R.string.app_subtitle)

            textPaint.textSize = fontSize.toFloat()
            textPaint.textAlign = Paint.Align.RIGHT
            textPaint.isAntiAlias = true

            textPaint.color = Color.argb(150, 0, 0, 0)       // black
            // This black pass sits one pixel right and below the white pass drawn next, giving a
            // shadow; subtracting half of descent plus ascent centers the text around four fifths
            // of its size above the bottom edge.
            canvas.drawText(copyright, dw.toFloat() - 12f + 1f, dh.toFloat() - textPaint.textSize * 4f / 5f + 1f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)

            textPaint.color = Color.argb(180, 255, 255, 255)        // white
            canvas.drawText(copyright, dw.toFloat() - 12f, dh.toFloat() - textPaint.textSize * 4f / 5f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
        }

        // Refitting follows each composition because toggling compare changes the bitmap width the
        // display matrix must fit.
        refitImage()
    }

    /**
     * Recompose the final image
     */
    fun redraw2() {
        composeImage()
    }


    /* ************************************************************************ */

    constructor(context: Context?) : super(context) {}

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}

    override fun clearBitmaps() {        // release bitmap memory
        super.clearBitmaps()

        recycleBitmap(mBitmapFinal)
        mBitmapFinal = null

        recycleBitmap(mBitmapOriginal)
        mBitmapOriginal = null
    }

    override fun drawContent(canvas: Canvas) {
        val vm = mViewModel ?: return
        val bmpDraw = mBitmapFinal ?: mBitmapDraw ?: return
        val save = canvas.save()
        canvas.concat(vm.matrix)           // apply drawing matrix
        canvas.drawBitmap(bmpDraw, 0f, 0f, null)
        canvas.restoreToCount(save)
    }

    /**
     * A setter for the original bitmap
     */
    fun setBitmapOriginal(bmp: Bitmap) {
        recycleBitmap(mBitmapOriginal)
        mBitmapOriginal = bmp
    }

    override fun refitImage() {
        if (width == 0 || height == 0) {
            return
        }

        val vm = mViewModel ?: return
        val bmp = mBitmapFinal ?: return
        val bw = bmp!!.width
        val bh = bmp!!.height

        val ret = Matrix()
        ret.reset()
        ret.postTranslate(width / 2f - bw / 2f, height / 2f - bh / 2f)
        // The smaller ratio fits the whole bitmap: a 1080x1920 view and a 1600x600 bitmap give
        // min(0.675, 3.2), so the width fits.
        val scale = Math.min(width / bw.toFloat(), height / bh.toFloat())
        ret.postScale(scale, scale, width / 2f, height / 2f)

        // Only a changed state animates; otherwise both the current and start matrices jump
        // straight to the fit.
        if (vm.isChanged) {
            animateTo(ret)
        } else {
            vm.matrix.set(ret)
            vm.startMatrix.set(ret)
        }
    }

    override fun onBindData() {
    }
}
