/*
 * Draws a black pad with a white border and centre crosshair, and turns a one-finger drag on it
 * into offsets sent to a DragCallback. onTouchEvent keeps a small mode state: a down records the
 * start point and begins dragging, each move while dragging reports the offset from that point,
 * and an up ending an unbroken drag calls onEditCleared.
 */
package com.velvitia.face.follow.facepoint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.touchpad.DragCallback

class TouchPadView: View {

    /**
     * Created on the first onDraw. Its stroke style makes drawRect outline the view rather than
     * fill it.
     */
    var mPaintLine: Paint? = null

    var mCallbackOnDrag: DragCallback? = null

    /**
     * Reused across gestures. It is overwritten on every ACTION_DOWN and read only while mode is
     * MODE_DRAGGING.
     */
    var start: PointF = PointF()

    /**
     * Holds one of the companion's MODE_ constants. Only MODE_DRAGGING lets moves reach the
     * callback.
     */
    var mode: Int = MODE_IDLE;

    constructor(context: Context?) : super(context) {
    }


    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    }

    fun setCallbackOnDrag(callback: DragCallback?) {
        mCallbackOnDrag = callback
    }

    fun initPaint() {
        mPaintLine = Paint();

        (mPaintLine as Paint).setStyle(Paint.Style.STROKE);
        (mPaintLine as Paint).setColor(Color.WHITE);
        (mPaintLine as Paint).setAntiAlias(true);
        (mPaintLine as Paint).setStrokeWidth(3f);
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (mPaintLine == null) {
            initPaint()
        }

        mPaintLine?.let {
            synchronized(it) {
                canvas.drawColor(Color.BLACK);
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), mPaintLine!!);

                // crosshair in the centre of the pad
                val lineLen = 0.03f;
                // Half-lengths are fractions of the view size. On a 400x200 view the horizontal
                // stroke runs from x 188 to 212 at y 100, and the vertical one from y 90 to 110 at
                // x 200.
                val lineLenY = 0.05f;
                val path  = Path()
                path.moveTo(width / 2 - lineLen * width, height / 2.0f);
                path.lineTo(width / 2 + lineLen * width, height / 2.0f);
                path.moveTo(width / 2.0f, height / 2 - lineLenY * height);
                path.lineTo(width / 2.0f, height / 2 + lineLenY * height);
                canvas.drawPath(path, mPaintLine!!);
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Masking drops the pointer-index bits, so pointer down and up events match their
        // constants whichever finger caused them.
        val actionCode = (event.action and MotionEvent.ACTION_MASK);

        when (actionCode) {
            MotionEvent.ACTION_DOWN -> {
                start.set(event.x, event.y)
                mode = MODE_DRAGGING
            }
            // A second finger ends the drag. Later moves send no deltas, and the final ACTION_UP
            // skips onEditCleared.
            MotionEvent.ACTION_POINTER_DOWN -> {
                mode = MODE_POINTER_DOWN;
            }
            MotionEvent.ACTION_MOVE -> {
                when (mode) {
                    MODE_DRAGGING -> {
                        // Deltas are measured from the down point, not the previous move. Down at
                        // (100,50) then move to (130,40) gives onTouchpadDrag(30,-10).
                        mCallbackOnDrag?.onTouchpadDrag(event.x - start.x, event.y - start.y);
                    }
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // After the extra finger lifts, the remaining finger stays idle. Its moves send
                // nothing until a fresh ACTION_DOWN starts a new drag.
                mode = MODE_IDLE
            }
            MotionEvent.ACTION_UP -> {
                if (mode == MODE_DRAGGING) {
                    mCallbackOnDrag?.onEditCleared();
                }
                mode = MODE_IDLE
            }
        }

        return super.onTouchEvent(event)
    }

    companion object {
        const val MODE_IDLE = 0
        const val MODE_DRAGGING = 1
        const val MODE_POINTER_DOWN = 2
    }
}
