/*
 * Shows an image that can carry a pasted overlay, and in the EDIT_POSITION step lets the user drag
 * and rotate a final bitmap over a dimmed copy of that image. Both drawing and touch handling
 * branch on the mode of the owning FragmentAIPaste; without one, nothing is drawn and touches are
 * not consumed. Placement is held as a base rectangle (mRectMask), an offset (mDeltaMove) and a
 * rotation (mDegreeMask), which maskMatrix, drawEditPosition, computeMaskRect and
 * createRotatedBitmap all read. saveMask, restoreMask and resetMask snapshot, bring back or clear
 * the offset and rotation, and applyPasteToBitmaps draws the paste bitmap into the underlying
 * bitmaps.
 */
package com.velvitia.face.follow.ui.aipaste

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import app.consent.DensityUtil
import app.editor.FaceWarpView
import kotlin.math.max
import kotlin.math.min

class SurfaceViewAIPaste : FaceWarpView {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )


    /**
     * Snapshot written only by saveMask and read back by restoreMask, together with
     * mLastDeltaMove.
     */
    var mLastDegreeMask = 0f
    var mBitmapFinal: Bitmap? = null
    var mBitmapPaste: Bitmap? = null
    /**
     * Rotation in degrees. Kotlin's % keeps the sign of the dividend, so the value stays strictly
     * between -360 and 360; for example, -30 plus -340 gives -370, which wraps to -10.
     */
    var mDegreeMask = 0f
    var mRectMask = Rect(0, 0, 0, 0)
    /**
     * Offset in bitmap pixels added to mRectMask's position. mDeltaMoveSaved holds the offset at
     * the start of a drag, so each move is applied relative to that value.
     */
    var mDeltaMove = PointF(0f, 0f)
    var mDeltaMoveSaved = PointF(0f, 0f)
    var mLastDeltaMove = PointF(0f, 0f)

    var mSizeGLBitmap = Point()
    var mSizeBaseBitmap = Point()


    override fun onFrameUpdate() {

    }


    override fun onBindData() {
        mBitmapBase?.let {
            // Odd dimensions grow by one and even ones stay as they are; for example, 1081×720
            // becomes 1082×720.
            mSizeGLBitmap.set(
                it.width + it.width % 2,
                it.height + it.height % 2
            ) // Round up to even size
            mSizeBaseBitmap.set(it.width, it.height)
        }
    }

    override fun clearBitmaps() {
        recycleBitmap(mBitmapFinal)
        recycleBitmap(mBitmapPaste)
        super.clearBitmaps()
    }

    override fun drawContent(canvas: Canvas) {
        // The mode is read on every draw, so switching the fragment's step changes the rendering
        // at the next invalidate.
        val fragment = mFragment as? FragmentAIPaste ?: return
        when (fragment.mode) {
            FragmentAIPaste.PasteStep.EDIT_POSITION -> {
                drawEditPosition(canvas)
            }

            else -> {
                drawDefault(canvas)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val fragment = mFragment as? FragmentAIPaste ?: return false
        return when (fragment.mode) {
            FragmentAIPaste.PasteStep.EDIT_POSITION -> {
                onTouchEditPosition(event)
            }

            else -> {
                onTouchDefault(event)
            }
        }
    }

    /**
     * Rotation only, pivoting on the centre of the moved rectangle; the translation comes from
     * where the bitmap is drawn. For example, rect (100,200,300,400) with offset (10,-20) pivots
     * at (210,280).
     */
    val maskMatrix: Matrix
        get() {
            val matrix = Matrix()
            val centerX = mRectMask.left + mDeltaMove.x + mRectMask.width() / 2f
            val centerY = mRectMask.top + mDeltaMove.y + mRectMask.height() / 2f
            matrix.postRotate(mDegreeMask, centerX, centerY)
            return matrix
        }

    //
    // Mask rotate
    //
    fun rotateMask(angle: Float) {
        // Only this mutator invalidates. resetMask and restoreMask leave the redraw to their
        // caller.
        mDegreeMask = (mDegreeMask + angle) % 360
        invalidate()
    }

    fun resetMask() {
        mDegreeMask = 0f
        mDeltaMove.set(0f, 0f)
    }

    fun restoreMask() {
        mDegreeMask = mLastDegreeMask
        mDeltaMove.set(mLastDeltaMove)
    }

    /**
     * Expects at least four entries laid out as left, top, width, height; for example,
     * [50,60,200,100] gives Rect(50,60,250,160). A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    fun setRectFromArray(rects: IntArray) {
        val left = rects[0]
        val top = rects[1]
        val width = rects[2]
        val height = rects[3]
        mRectMask.set(left, top, left + width, top + height)
    }

    /**
     * Takes ownership of bmpFinal and recycles the bitmap it replaces.
     */
    fun setFinalBitmap(bmpFinal: Bitmap) {
        recycleBitmap(mBitmapFinal)
        mBitmapFinal = bmpFinal
        getTAG()
        StringBuilder().append("updateFinalBitmap : isPremultiplied ").append(mBitmapFinal?.isPremultiplied)
    }

    fun setPasteBitmap(bmpPaste: Bitmap) {
        recycleBitmap(mBitmapPaste)
        mBitmapPaste = bmpPaste
    }

    fun saveMask() {
        mLastDegreeMask = mDegreeMask
        mLastDeltaMove.set(mDeltaMove)
    }

    fun recyclePaste() {
        recycleBitmap(mBitmapPaste)
        mBitmapPaste = null
    }

    fun recycleFinal() {
        recycleBitmap(mBitmapFinal)
        mBitmapFinal = null
    }

    /**
     * Draws the paste bitmap at the origin of both bitmaps, so it must share their coordinate
     * space. Returns silently if any of the three is null, and Canvas throws if a target bitmap is
     * immutable.
     */
    fun applyPasteToBitmaps() {
        val baseBmp = mBitmapBase ?: return
        val drawBmp = mBitmapDraw ?: return
        val paste = mBitmapPaste ?: return

        val canvasBase = Canvas(baseBmp)
        canvasBase.drawBitmap(paste, 0f, 0f, null)
        val canvasDraw = Canvas(drawBmp)
        canvasDraw.drawBitmap(paste, 0f, 0f, null)
    }

    //
    // Draw default
    //
    fun drawDefault(canvas: Canvas) {
        val vma = mViewModel ?: return
        val drawBmp = mBitmapDraw ?: return

        val sc = canvas.save()
        // The view-model matrix maps bitmap coordinates to view coordinates, so both bitmaps below
        // are drawn in bitmap pixels.
        canvas.concat(vma.matrix)

        // Draw base bitmap
        canvas.drawBitmap(drawBmp, 0f, 0f, null)

        // Draw paste bitmap on top (if exists)
        mBitmapPaste?.let {
            canvas.drawBitmap(it, 0f, 0f, null)
        }

        canvas.restoreToCount(sc)
    }


    fun drawEditPosition(canvas: Canvas) {
        val vma = mViewModel ?: return

        val drawBmp = mBitmapDraw ?: return

        val sc = canvas.save()
        canvas.concat(vma.matrix)

        // fill src base

        canvas.drawBitmap(drawBmp, 0f, 0f, null)


        // Dim the bitmap area
        canvas.clipRect(0, 0, drawBmp.width, drawBmp.height)
        // The clip set just above stays active until restoreToCount(sc). The dim and the final
        // bitmap are therefore both limited to the bitmap's bounds.
        canvas.drawColor(Color.argb(110, 0, 0, 0))

        // Draw final bitmap at mask position (if exists)
        mBitmapFinal?.let { bmp ->
            val sc1 = canvas.save()
            // The nested save keeps this rotation from leaking into later drawing. When the final
            // bitmap matches the rect size, the pivot falls on its centre.
            canvas.concat(maskMatrix)
            canvas.drawBitmap(
                bmp, (mRectMask.left + mDeltaMove.x).toFloat(),
                (mRectMask.top + mDeltaMove.y).toFloat(), null
            )
            canvas.restoreToCount(sc1)
        }

        canvas.restoreToCount(sc)
    }

    //
    // Create rotate bitmap
    //
    fun createRotatedBitmap(
        bmpFinal: Bitmap,
        baseX: Int, baseY: Int, baseWidth: Int, baseHeight: Int
    ): Bitmap {
        val rectMask = computeMaskRect(baseX, baseY, baseWidth, baseHeight)
        // Only the size of the rotated bound is used here, and that size does not depend on the
        // pivot. For example, a 100×50 bitmap at 90° gives a 50×100 canvas whose centre is
        // (25,50), and the bitmap is drawn at (-25,25) before rotation.
        val bmpRotate = Bitmap.createBitmap(rectMask.width(), rectMask.height(), Bitmap.Config.ARGB_8888)
        val cav = Canvas(bmpRotate)
        cav.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val cx = rectMask.width() / 2f
        val cy = rectMask.height() / 2f
        cav.rotate(mDegreeMask, cx, cy)
        cav.drawBitmap(bmpFinal, cx - bmpFinal.width / 2f, cy - bmpFinal.height / 2f, null)
        return bmpRotate
    }

    //
    // Compute rotated mask bound
    //
    fun computeMaskRect(baseX: Int, baseY: Int, baseWidth: Int, baseHeight: Int): Rect {
        // At zero degrees the plain rectangle is returned without going through the matrix.
        if (mDegreeMask == 0f) return Rect(baseX, baseY, baseX + baseWidth, baseY + baseHeight)

        val mtx = maskMatrix
        val rect = RectF(
            baseX.toFloat(),
            baseY.toFloat(),
            (baseX + baseWidth).toFloat(),
            (baseY + baseHeight).toFloat()
        )
        // Corners in the order top-left, bottom-left, bottom-right, top-right, stored as x,y
        // pairs.
        val pts = floatArrayOf(
            rect.left, rect.top,
            rect.left, rect.bottom,
            rect.right, rect.bottom,
            rect.right, rect.top
        )
        mtx.mapPoints(pts)
        val minX = min(min(pts[0], pts[2]), min(pts[4], pts[6]))
        val maxX = max(max(pts[0], pts[2]), max(pts[4], pts[6]))
        val minY = min(min(pts[1], pts[3]), min(pts[5], pts[7]))
        val maxY = max(max(pts[1], pts[3]), max(pts[5], pts[7]))

        // toInt truncates, so fractional bounds can lose part of a pixel; for example, 10.7 to
        // 60.3 becomes 10 to 60.
        return Rect(minX.toInt(), minY.toInt(), maxX.toInt(), maxY.toInt())
    }


    fun onTouchDefault(event: MotionEvent): Boolean {
        if (isAnimating) stopAnimation()
        // A gesture taken by handleMultiTouch resets mode and is consumed here; anything else goes
        // to the base class.
        val touchPoint = handleMultiTouch(event)
        if (touchPoint) {
            this.mode = 0
            invalidate()
        } else {
            return super.onTouchEvent(event)
        }
        return true
    }


    fun onTouchEditPosition(event: MotionEvent): Boolean {
        if (isAnimating) stopAnimation()

        val isMultiTouch = handleMultiTouch(event)
        val result: Boolean
        if (isMultiTouch) {
            this.mode = 0
            invalidate()
            result = true
        } else {

            // Mode 10 marks a press that has not moved far enough yet, and mode 1 marks an active
            // drag.
            val action = event.action and MotionEvent.ACTION_MASK
            result = when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // Waiting for the drag to start
                    mode = 10
                    start.set(event.x, event.y)
                    mDeltaMoveSaved.set(mDeltaMove)
                    true
                }

                MotionEvent.ACTION_POINTER_UP -> {
                    mode = 0
                    true
                }

                MotionEvent.ACTION_UP -> {
                    mode = 0
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    if (mode == 10) {
                        // The threshold is 9 view pixels. When it is crossed, start and the saved
                        // offset are rebased, so the mask does not jump by the distance already
                        // moved.
                        if (distance(
                                start.x,
                                start.y,
                                event.x,
                                event.y
                            ) > 9f
                        ) {
                            mode = 1
                            start.set(event.x, event.y)
                            mDeltaMoveSaved.set(mDeltaMove)
                        }
                    } else if (mode == 1) {
                        val dx = event.x - start.x
                        val dy = event.y - start.y
                        // mapRadius(1) gives the view scale, which turns view pixels into bitmap
                        // pixels; for example, at zoom 2 a 40 px drag moves the mask 20 px.
                        val zoom = mViewModel?.matrix?.mapRadius(1f) ?: 1f
                        mDeltaMove.x = mDeltaMoveSaved.x + dx / zoom
                        mDeltaMove.y = mDeltaMoveSaved.y + dy / zoom
                        clampDeltaMove()
                    }
                    true
                }

                else -> {
                    // Other actions are not consumed and trigger no redraw.
                    false
                }
            }
        }

        if (result) invalidate()
        return result
    }


    /**
     * Keeps the centre of the moved rectangle inside the bitmap, edges included. For example, with
     * a 500 px wide bitmap and a centre x of 100, an offset of 450 becomes 400, placing the centre
     * exactly at 500.
     */
    fun clampDeltaMove() {
        val drawBmp = mBitmapDraw ?: return
        val center =
            PointF(mRectMask.exactCenterX(), mRectMask.exactCenterY())
        if (center.x + mDeltaMove.x < 0) mDeltaMove.x = -center.x
        if (center.y + mDeltaMove.y < 0) mDeltaMove.y = -center.y
        if (center.x + mDeltaMove.x >= drawBmp.width) mDeltaMove.x = drawBmp.width - center.x
        if (center.y + mDeltaMove.y >= drawBmp.height) mDeltaMove.y = drawBmp.height - center.y
    }



}
