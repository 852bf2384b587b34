/*
 * Draws a face-prop editing surface through the view model's matrix. When a mask tool and the
 * FragmentProp's prop state are present, it paints the face crop of the base bitmap plus three
 * coloured label layers; otherwise it paints just the draw bitmap. refitImage centres the mask
 * tool's face size in the view, scales it to fit and writes that matrix into both the current and
 * start matrices of the view model. drawOverlay works in face-crop coordinates with the crop's
 * top-left at the origin, and adds a shadowed watermark only when its caller passes translated as
 * true.
 */
package com.velvitia.face.follow.ui.prop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import com.velvitia.face.follow.R
import app.editor.FaceWarpView
import prop.fragment.FragmentProp

class SurfaceViewProp : FaceWarpView {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )


    var mBitmapWatermark: Bitmap? = null


    override fun onFrameUpdate() {

    }

    override fun onBindData() {

    }

    override fun refitImage() {
        if (width == 0 || height == 0) {
            return
        }
        val viewMode = mViewModel ?: return
        val virtualEditor = viewMode.getMaskTool() ?: return

        val vSize = virtualEditor.faceSize


        //计算当前 TranslateMatrix
        val matrix = Matrix()
        matrix.reset()
        matrix.postTranslate(
            (width / 2f - vSize.x / 2f),
            (height / 2f - vSize.y / 2f)
        )
        //计算当前 Scale Matrix
        val fitScale =
            (width / vSize.x.toFloat()).coerceAtMost(height / vSize.y.toFloat())
        // With a 1080x1920 view and a 540x540 face size, the scale is min(2, 3.56) = 2, so the
        // face fills the width.
        matrix.postScale(fitScale, fitScale, width / 2f, height / 2f)
        //计算当前 Matrix
        viewMode.getMatrix().set(matrix)
        // Matrix.set copies the same values into both view model matrices, and the change applies
        // at once with no animation.
        viewMode.getStartMatrix().set(matrix)

    }

    fun drawOverlay(canvas: Canvas, translated: Boolean = false) {
        val bitmapBase = mBitmapBase ?: return

        val viewMode = mViewModel ?: return

        val mMaskTool = viewMode.getMaskTool() ?: return

        val currentFragment = mFragment.let { it as? FragmentProp } ?: return

        val faceData = currentFragment.propState ?: return

        // Copies only faceRect out of the base bitmap and places it at the origin at full size, so
        // everything drawn after it is in face-crop coordinates.
        canvas.drawBitmap(
            bitmapBase,
            mMaskTool.faceRect,
            Rect(0, 0, mMaskTool.faceRect.width(), mMaskTool.faceRect.height()),
            null
        )

        // Paints are rebuilt on every call, and the shared square paint is recoloured before each
        // label layer.
        val mPaintSquare = Paint()
        mPaintSquare.style = Paint.Style.FILL_AND_STROKE;

        val mPaintStroke = Paint()
        mPaintStroke.style = Paint.Style.STROKE;
        mPaintStroke.strokeWidth = 4f
        mPaintStroke.color = Color.argb(80, 233, 233, 233)


        val mPaintTextFill = Paint()
        mPaintTextFill.style = Paint.Style.FILL;
        mPaintTextFill.color = Color.argb(255, 255, 255, 255)

        val mPaintTextStroke = Paint()
        mPaintTextStroke.style = Paint.Style.STROKE;
        mPaintTextStroke.strokeWidth = 2.3f
        mPaintTextStroke.color = Color.argb(170, 65, 65, 20)

        // Label text is 30% of the prop state's region height, but never below 30 px.
        val minSize = Math.max(faceData.getRegionHeight() * 0.3f, 30f)

        mPaintTextFill.textSize = minSize
        mPaintTextStroke.textSize = minSize

        mPaintSquare.color = Color.argb(40, 233, 40, 40)
        faceData.drawLabelFirst(
            canvas,
            mPaintStroke,
            mPaintSquare,
            mPaintTextFill,
            mPaintTextStroke
        )

        mPaintSquare.color = Color.argb(40, 40, 40, 233)
        faceData.drawLabelThird(
            canvas,
            mPaintStroke,
            mPaintSquare,
            mPaintTextFill,
            mPaintTextStroke
        )

        // Layers are painted first, third, then second, so the second layer ends up on top where
        // they overlap.
        mPaintSquare.color = Color.argb(40, 255, 40, 255)
        faceData.drawLabelSecond(
            canvas,
            mPaintStroke,
            mPaintSquare,
            mPaintTextFill,
            mPaintTextStroke
        )
        // Watermark text with a shadow in the bottom-right corner
        if (translated) {
            val width = mMaskTool.faceRect.width()
            val height = mMaskTool.faceRect.height()

            val resourceId =
                resources.getDimensionPixelSize(R.dimen.font_size_water_mark)

            // This is integer math: a 600 px wide face with a 40 px dimension gives 600*40/1000 =
            // 24, while a 2000 px face gives 80, which the cap below cuts to 40.
            var waterMarkPixel = mMaskTool.faceRect.width() * resourceId / 1000

            if (waterMarkPixel > resourceId) {
                waterMarkPixel = resourceId
            }
            // The lower bound of 9 is checked last, so it wins even when the dimension itself is
            // below 9.
            if (waterMarkPixel < 9) {
                waterMarkPixel = 9
            }

            val paint1 = Paint()

            val watermarkText = "${resources.getString(R.string.app_name)} - " +
                    "${resources.getString(R.string.app_subtitle)}"

            paint1.textSize = waterMarkPixel.toFloat()
            paint1.textAlign = Paint.Align.RIGHT
            paint1.isAntiAlias = true

            paint1.color = Color.argb(150, 0, 0, 0)

            // A darker copy drawn 1 px right and 1 px down acts as the shadow; it must be drawn
            // before the white text so the text sits on top.
            canvas.drawText(
                watermarkText,
                width - 12f + 1f,
                height.toFloat() - paint1.textSize * 4f / 5f + 1f - (paint1.descent() + paint1.ascent()) / 2f,
                paint1
            )

            paint1.color = Color.argb(180, 255, 255, 255)
            canvas.drawText(
                watermarkText,
                width - 12f,
                height.toFloat() - paint1.textSize * 4f / 5f - (paint1.descent() + paint1.ascent()) / 2f,
                paint1
            )
        }

    }

    override fun drawContent(canvas: Canvas) {
        val viewMode = mViewModel ?: return
        // Drawing falls back to the plain draw bitmap whenever the mask tool or prop state is
        // missing, including when the fragment is not a FragmentProp.
        if (viewMode.getMaskTool() != null && ((mFragment as? FragmentProp))?.propState != null) {
            val xSave = canvas.save()

            canvas.concat(viewMode.getMatrix())

            // Called without translated, so this on-screen path draws no watermark.
            drawOverlay(canvas)

            canvas.restoreToCount(xSave)
            return
        }

        val bitmapDraw = mBitmapDraw ?: return

        val xSave = canvas.save()

        canvas.concat(viewMode.getMatrix())
        canvas.drawBitmap(bitmapDraw, 0f, 0f, null)

        canvas.restoreToCount(xSave)
    }
}
