/*
 * Shows a bitmap scaled to fit and centered, draws face landmarks over it, and lets the user drag
 * them in image coordinates through three steps. Touches are mapped back through the inverse view
 * matrix. In step 1 a touch grabs the eye group nearer to landmark 39 or 40, in step 2 it grabs
 * the mouth group, and in step 3 it hit-tests one landmark. stepStart is retaken at each step
 * change so that refitToEyes can compare the old and new eye positions. initialFace is the
 * baseline that resetAdjustments restores.
 */
package com.velvitia.face.follow.facepoint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.alrilin.FacePointCallback
import app.alrilin.FaceShape
import app.alrilin.ToggleViewModel

/**
 * Face-point adjust view in three steps: 1 eyes (each eye moves with its brow), 2 mouth, 3 single
 * points. Leaving step 1 refits the rest of the face to the moved eyes. In step 3 with the touchpad
 * on, a tap only selects a point and the touchpad moves it (panView).
 */
class FacePointImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * advanceStep and revertStep keep this between 1 and 3.
     */
    var mCurrentStep = 1
    var mFaceInfoMod = FaceShape()
    private var initialFace: FaceShape? = null
    private var stepStart: FaceShape? = null
    private var bitmap: Bitmap? = null
    private val viewMatrix = Matrix()
    private val inverse = Matrix()
    /**
     * This is the image-to-view scale. Dividing by it keeps stroke width, dot radius and pad
     * motion constant on screen.
     */
    private var scale = 1f
    private var viewModel: ToggleViewModel? = null
    private var callback: FacePointCallback? = null
    /**
     * Holds the landmark index from the last step-3 hit test, or -1 for none.
     */
    private var selected = -1
    /**
     * These landmarks move together on ACTION_MOVE. While it is null, moves are ignored.
     */
    private var dragGroup: IntArray? = null
    private val last = PointF()
    /**
     * Stores the point's position when the current pad gesture began. Pad offsets are applied to
     * this position rather than added up.
     */
    private var panBase: PointF? = null
    private val density = resources.displayMetrics.density
    private val paintPoint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0, 230, 118) }
    private val paintSelected = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 64, 129) }
    private val paintLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE }

    private val leftEye = (19..24) + (31..39)
    private val rightEye = (25..30) + (40..48)
    private val mouth = (56..73).toList()

    fun setImageBitmap(bmp: Bitmap?) {
        bitmap = bmp
        updateMatrix()
        invalidate()
    }

    fun setViewModel(vm: ToggleViewModel) {
        viewModel = vm
    }

    fun setCallbackFacePointHit(cb: FacePointCallback) {
        callback = cb
    }

    /** A detected face starts at the fine-tune step; a default face at the eyes step. */
    fun initFacePoints(face: FaceShape, detected: Boolean) {
        mFaceInfoMod = face
        initialFace = FaceShape(face)
        stepStart = FaceShape(face)
        mCurrentStep = if (detected) 3 else 1
        clearHitTest()
    }

    fun advanceStep() {
        // The refit must run before stepStart is replaced, because it maps from the snapshot taken
        // when step 1 began.
        if (mCurrentStep == 1) refitToEyes()
        if (mCurrentStep < 3) mCurrentStep++
        stepStart = FaceShape(mFaceInfoMod)
        clearHitTest()
    }

    fun revertStep() {
        if (mCurrentStep > 1) mCurrentStep--
        stepStart = FaceShape(mFaceInfoMod)
        clearHitTest()
    }

    fun resetAdjustments() {
        // Restores the whole face, not just the current step, and restarts the step from it.
        initialFace?.let { mFaceInfoMod.copyFrom(it); stepStart = FaceShape(it) }
        clearHitTest()
    }

    fun updateFaceInfoSize() {
        // Does nothing until a bitmap is set, since anchoring and clamping use its pixel size.
        val b = bitmap ?: return
        mFaceInfoMod.setAnchor(b.width, b.height)
        mFaceInfoMod.clampLandmarks(b.width, b.height)
        mFaceInfoMod.updateDerivedPoints()
    }

    fun panView(x: Float, y: Float) {
        // After the finger lifts, selected stays set only while the view model is enabled, so at
        // other times pad moves are ignored.
        if (selected < 0) return
        val p = mFaceInfoMod.getLandmark(selected)
        val base = panBase ?: PointF(p.x, p.y).also { panBase = it }
        // The pad moves the point at a third of the finger's distance, for precise placing.
        p.set(base.x + x / scale / 3f, base.y + y / scale / 3f)
        invalidate()
    }

    fun endPan() {
        panBase = null
    }

    fun clearHitTest() {
        selected = -1
        dragGroup = null
        panBase = null
        invalidate()
    }

    /** Moves everything but the eyes and brows by the similarity that took the pupils to their new places. */
    private fun refitToEyes() {
        val s = stepStart ?: return
        val a = s.getLandmark(39); val b = s.getLandmark(40)
        val c = mFaceInfoMod.getLandmark(39); val d = mFaceInfoMod.getLandmark(40)
        val m = Matrix()
        // setPolyToPoly returns false when no transform fits the points, and then the face stays
        // as it is.
        if (!m.setPolyToPoly(floatArrayOf(a.x, a.y, b.x, b.y), 0, floatArrayOf(c.x, c.y, d.x, d.y), 0, 2)) return
        // Eye and brow points keep the user's placement. All other landmarks are mapped from the
        // snapshot, not from their current spot.
        for (i in 1..mFaceInfoMod.landmarks.size) {
            if (i in leftEye || i in rightEye) continue
            val p = s.getLandmark(i)
            val f = floatArrayOf(p.x, p.y)
            m.mapPoints(f)
            mFaceInfoMod.getLandmark(i).set(f[0], f[1])
        }
        mFaceInfoMod.updateDerivedPoints()
    }

    private fun updateMatrix() {
        val b = bitmap ?: return
        if (width == 0 || height == 0) return
        // Fit-center example: a 1000x500 bitmap in a 500x500 view gives scale 0.5. The image is
        // then 250 tall and is moved down by (500 - 250) / 2 = 125.
        scale = minOf(width / b.width.toFloat(), height / b.height.toFloat())
        viewMatrix.setScale(scale, scale)
        viewMatrix.postTranslate((width - b.width * scale) / 2f, (height - b.height * scale) / 2f)
        // The inverse turns touch coordinates into bitmap pixels for onTouchEvent.
        viewMatrix.invert(inverse)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // width and height are 0 before layout, so the matrix is only valid once this has run.
        updateMatrix()
    }

    private fun visiblePoints(): List<Int> = when (mCurrentStep) {
        1 -> leftEye + rightEye
        2 -> mouth
        else -> (1..mFaceInfoMod.landmarks.size).toList()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val b = bitmap ?: return
        if (b.isRecycled) return
        canvas.save()
        canvas.concat(viewMatrix)
        canvas.drawBitmap(b, 0f, 0f, null)
        // The overlay needs at least 75 landmarks, the same limit onTouchEvent checks.
        if (mFaceInfoMod.landmarks.size >= 75) {
            // Dividing by scale cancels the canvas zoom, so lines are 1.5 dp and dots 3 dp on
            // screen.
            paintLine.strokeWidth = 1.5f * density / scale
            val loops = when (mCurrentStep) {
                // Each loop repeats its first index at the end to close the outline.
                1 -> listOf(intArrayOf(31, 32, 33, 34, 35, 36, 37, 38, 31), intArrayOf(41, 42, 43, 44, 45, 46, 47, 48, 41))
                2 -> listOf(intArrayOf(56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 56))
                else -> listOf(intArrayOf(*(1..18).toList().toIntArray(), 1), intArrayOf(31, 32, 33, 34, 35, 36, 37, 38, 31),
                    intArrayOf(41, 42, 43, 44, 45, 46, 47, 48, 41), intArrayOf(56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 56))
            }
            for (l in loops) canvas.drawPath(mFaceInfoMod.createPath(*l), paintLine)
            val r = 3f * density / scale
            for (i in visiblePoints()) {
                val p = mFaceInfoMod.getLandmark(i)
                canvas.drawCircle(p.x, p.y, if (i == selected) r * 1.6f else r, if (i == selected) paintSelected else paintPoint)
            }
        }
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null || mFaceInfoMod.landmarks.size < 75) return false
        val pt = floatArrayOf(event.x, event.y)
        inverse.mapPoints(pt)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                last.set(pt[0], pt[1])
                when (mCurrentStep) {
                    1 -> {
                        val l = mFaceInfoMod.getLandmark(39); val r = mFaceInfoMod.getLandmark(40)
                        val dl = Math.hypot((pt[0] - l.x).toDouble(), (pt[1] - l.y).toDouble())
                        val dr = Math.hypot((pt[0] - r.x).toDouble(), (pt[1] - r.y).toDouble())
                        // The nearer of landmarks 39 and 40 picks the group, and a tie goes to
                        // leftEye.
                        dragGroup = (if (dl <= dr) leftEye else rightEye).toIntArray()
                    }
                    2 -> dragGroup = mouth.toIntArray()
                    else -> {
                        selected = mFaceInfoMod.hitTestLandmark(context, pt[0], pt[1], scale, null)
                        panBase = null
                        // With the touchpad on, the hit, including -1, goes to the callback. No
                        // drag group is set, so the finger itself does not move the point.
                        if (viewModel?.enabled == true) callback?.onFacePointHit(selected)
                        dragGroup = if (selected >= 0 && viewModel?.enabled != true) intArrayOf(selected) else null
                    }
                }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                val g = dragGroup ?: return true
                // Uses the change since the previous event, so each point in the group shifts by
                // the same amount.
                val dx = pt[0] - last.x; val dy = pt[1] - last.y
                for (i in g) mFaceInfoMod.getLandmark(i).offset(dx, dy)
                last.set(pt[0], pt[1])
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragGroup = null
                // With the touchpad on, the selection survives the lift so that panView can keep
                // moving it.
                if (viewModel?.enabled != true) selected = -1
                invalidate()
            }
        }
        return true
    }
}
