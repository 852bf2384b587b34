/*
 * Shows a photo with a filtered copy blended over it at an adjustable opacity, shows the current
 * filter name as a fading caption while an animation runs, and forwards fling gestures to a
 * listener. bindCallback copies mBitmapDraw into the mutable mBitmapFinal and builds the gesture
 * detector that onTouchEvent feeds, so touches do nothing until it has run. drawContent paints
 * both bitmaps under the view model's matrix. onDataChanged turns a percent into the overlay
 * paint's alpha and redraws. applyMesh warps the face region of a given bitmap in place.
 */
package com.velvitia.face.follow.ui.filter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import app.editor.FaceWarpView
import app.filter.FragmentFilter
import app.filter.SwipeListener
import com.velvitia.face.follow.R

class SurfaceViewFilter : FaceWarpView {
    override fun onFrameUpdate() {

    }


    /**
     * Does nothing unless a view model with a mirrored face result exists. It copies the face
     * rectangle into its own bitmap, passes that bitmap and a paint to setupBitmapShader, and then
     * draws a triangle mesh back onto bmp inside the same rectangle.
     */
    fun applyMesh(bmp: Bitmap) {
        val model = mViewModel ?: return
        val faceInfo = model.faceResult ?: return
        if (!faceInfo.isMirrored) return
        val faceRes = faceInfo.faceRect
        // 1. create Face piece
        val faceBitmap =
            Bitmap.createBitmap(faceRes.width(), faceRes.height(), Bitmap.Config.ARGB_8888) ?: return
        val canvas = Canvas(faceBitmap)
        // Shifting by the negative face origin puts the rectangle's corner at (0,0) of faceBitmap;
        // a rect starting at (120, 80) draws bmp offset by (-120, -80).
        canvas.drawBitmap(bmp, -faceRes.left.toFloat(), -faceRes.top.toFloat(), null)
        // 2. create Mask Paint
        val paint = Paint()

        setupBitmapShader(faceBitmap, paint)

        // 3. draw face on the photo
        val bitmapEditCanvas = Canvas(bmp)
        bitmapEditCanvas.save()
        bitmapEditCanvas.clipRect(faceRes)
        val matrix = Matrix()
        // The translation maps face-local mesh coordinates back to photo coordinates, and the clip
        // keeps the mesh from painting outside the face rectangle.
        matrix.postTranslate(faceRes.left.toFloat(), faceRes.top.toFloat())
        bitmapEditCanvas.concat(matrix)
        val srcLandmarks = faceInfo.secondaryLandmarksSafe ?: return
        val dstLandmarks = faceInfo.landmarkCoords

        // The vertex count is the length of the float array, so it counts x and y values
        // separately. srcLandmarks give the positions where triangles are drawn, and dstLandmarks
        // give the texture coordinates sampled through the paint.
        bitmapEditCanvas.drawVertices(
            Canvas.VertexMode.TRIANGLES,
            srcLandmarks.size,
            srcLandmarks,
            0,
            dstLandmarks,
            0,
            null,
            0,
            null,
            0,
            0,
            paint
        )

        bitmapEditCanvas.restore()
        faceBitmap.recycle()
    }


    /**
     * Also recycles the blended overlay, so drawContent falls back to the base bitmap until a new
     * one is set.
     */
    override fun clearBitmaps() {
        super.clearBitmaps()
        recycleBitmap(mBitmapFinal)
        mBitmapFinal = null
    }


    /**
     * The previous overlay is recycled before bmp replaces it, so the view takes ownership of bmp.
     */
    fun setBitmapFinal(bmp: Bitmap) {
        recycleBitmap(mBitmapFinal)
        mBitmapFinal = bmp
    }

    var mBitmapFinal: Bitmap? = null
    var mPaintAlpha: Paint = Paint()

    var callbackFilter: SwipeListener? = null
    var gestureDetector: GestureDetector? = null

    /**
     * The copy is mutable, so copyDrawToFinal can draw into it. If mBitmapDraw is null, this
     * returns before the detector is built.
     */
    fun bindCallback(cbFilter: SwipeListener) {
        callbackFilter = cbFilter
        val bitmapRes = mBitmapDraw ?: return
        mBitmapFinal = bitmapRes.copy(Bitmap.Config.ARGB_8888, true)

        val context = context ?: return
        gestureDetector = GestureDetector(context, object : GestureDetector.OnGestureListener {
            override fun onDown(event: MotionEvent): Boolean {
                return false
            }

            override fun onShowPress(event: MotionEvent) {
            }

            override fun onSingleTapUp(event: MotionEvent): Boolean {
                return false
            }

            override fun onScroll(
                event1: MotionEvent?,
                event2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                return false
            }

            override fun onLongPress(event: MotionEvent) {

            }

            override fun onFling(
                event1: MotionEvent?,
                event2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Velocities are passed on unchanged in pixels per second. Returning true marks
                // the fling as consumed.
                callbackFilter?.onSwipe(velocityX, velocityY)
                return true
            }
        })

    }


    /**
     * Overwrites the overlay with the base image at the origin. Does nothing if either bitmap is
     * missing.
     */
    fun copyDrawToFinal() {
        val bitmapRes = mBitmapDraw ?: return
        val bitmapEdit = mBitmapFinal ?: return
        val canvas = Canvas(bitmapEdit)
        canvas.drawBitmap(bitmapRes, 0f, 0f, null)
    }

    /**
     * Maps 0–100 to 0–255 with truncation and clamping: 50 gives 127, 150 clamps to 255, and -10
     * clamps to 0.
     */
    fun setAlphaPercent(level: Int) {
        var alpha = (level * 255f / 100f).toInt()
        if (alpha > 0xFF) {
            alpha = 0xFF
        }
        if (alpha < 0) {
            alpha = 0
        }

        mPaintAlpha.alpha = alpha
    }

    override fun onDataChanged(data: Int) {
        setAlphaPercent(data)
        onFrameUpdate()

        invalidate()
    }

    fun setCurrentFilterName(filterName: String) {
        (mFragment as? FragmentFilter)?.filterName = filterName ?: return
        stopAnimation()
    }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    override fun onBindData() {
    }

    override fun drawContent(canvas: Canvas) {
        val model = this.mViewModel ?: return
        val fragment = mFragment as? FragmentFilter ?: return
        val bitmapRes = mBitmapDraw ?: return
        // Without a separate overlay, the base bitmap is drawn twice.
        val bitmapEdit: Bitmap = mBitmapFinal ?: bitmapRes

        val countSaved = canvas.save()
        canvas.concat(model.matrix)
        canvas.drawBitmap(bitmapRes, 0f, 0f, null)
        val shouldCrop = model.isCropped()
        // When the model is cropped, only the base image is shown.
        if (!shouldCrop) {
            canvas.drawBitmap(bitmapEdit, 0f, 0f, mPaintAlpha)
        }

        val isAnimating: Boolean = isAnimating()
        if (isAnimating && fragment.filterName.isNotEmpty()) {
            val animatingPercent = animationPercent
            var alpha = 255
            // fade the name out over the last 30% of the animation
            if (animatingPercent > 0.7) {
                var rate = 255.0 / (1 - 0.7)
                alpha = 255 - (rate * (animatingPercent - 0.7)).toInt()
                if (alpha < 0) {
                    alpha = 0
                }
                if (alpha > 255) {
                    alpha = 255
                }
            }
            // size
            val textSize = resources.getDimensionPixelSize(R.dimen.font_size_filter_name)
            // Scales the text size to the image width per 1000 pixels, capped at the dimension and
            // floored at 9. A 40 px size on a 500 px wide image gives 20.
            val textSizeScale = bitmapRes.width * textSize / 1000

            val textSizeFit = textSizeScale.coerceAtMost(textSize).coerceAtLeast(9)
            // draw text
            val paint = Paint()
            // A grey outline at a third of the opacity, offset by 1 pixel right and down, acts as
            // a shadow under the white text.
            paint.setARGB(alpha / 3, 88, 88, 88)
            paint.style = Paint.Style.STROKE
            paint.textAlign = Paint.Align.LEFT
            paint.textSize = textSizeFit.toFloat()
            val rect = Rect()
            paint.getTextBounds(
                fragment.filterName,
                0,
                fragment.filterName.length,
                rect
            )

            // Subtracting the bounds' centre centres the text horizontally and places its vertical
            // centre at one fifth of the image height.
            canvas.drawText(
                fragment.filterName,
                (bitmapRes.width / 2 - rect.exactCenterX()) + 1f,
                (bitmapRes.height / 5 - rect.exactCenterY()) + 1f,
                paint
            )
            val paintText = Paint()
            paintText.setARGB(alpha, 255, 255, 255)
            paintText.style = Paint.Style.FILL
            paintText.textAlign = Paint.Align.LEFT
            paintText.textSize = textSizeFit.toFloat()
            canvas.drawText(
                fragment.filterName,
                bitmapRes.width / 2 - rect.exactCenterX(),
                bitmapRes.height / 5 - rect.exactCenterY(),
                paintText
            )
        }

        // Undoes the model matrix so later drawing on this canvas is not transformed.
        canvas.restoreToCount(countSaved)
    }

    /**
     * Always returns true so the view keeps receiving the whole gesture stream for fling
     * detection.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector?.onTouchEvent(event)
        return true
    }
}
