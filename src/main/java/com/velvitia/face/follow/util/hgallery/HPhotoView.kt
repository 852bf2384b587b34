/*
 * A custom View that shows a bitmap fitted and centered in the view through mMatrixBG and, in crop
 * mode, lets the user adjust a crop rectangle kept in bitmap pixel coordinates by dragging its
 * handles, dragging the whole rectangle or pinching. detectFace can seed that rectangle around the
 * ML Kit face nearest the image center. Touch positions are mapped back into bitmap space with the
 * inverse of mMatrixBG, so recomputeMatrix (run from onSizeChanged) must have produced a real
 * matrix first. In crop mode the dimmed overlay, grid and handles are painted into the separate
 * mBitmapDraw bitmap after every touch event, and onDraw composites it over mBitmapBase. setBitmap
 * has to come before switching to crop mode, because the crop bitmaps are built from mBitmapBase.
 */
package com.velvitia.face.follow.util.hgallery

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import app.consent.DensityUtil
import app.editor.MoveAnimation
import com.velvitia.face.follow.util.AppSettings

class HPhotoView : View {
    companion object {
        val tag = AppSettings.buildTag(HPhotoView::class.java)

        /**
         * Gesture states for handleTouch: MODE_PRESS on the first finger down, MODE_CROP_DRAG once
         * that finger has moved more than 10 px, MODE_ZOOM once a second finger lands far enough
         * away, and MODE_IDLE when a finger lifts.
         */
        const val MODE_IDLE: Int = 0
        const val MODE_CROP_DRAG: Int = 1
        const val MODE_CROP_RESERVED_2: Int = 2
        const val MODE_CROP_RESERVED_3: Int = 3
        const val MODE_ZOOM: Int = 4
        const val MODE_PRESS: Int = 10

        /**
         * Identify which of the eight hit areas (four corners, four edge midpoints) a touch
         * started on; HANDLE_NONE makes a drag move the whole rectangle instead of resizing it.
         */
        const val HANDLE_NONE = 0
        const val HANDLE_TOP_LEFT = 1
        const val HANDLE_TOP_RIGHT = 2
        const val HANDLE_TOP_CENTER = 3
        const val HANDLE_CENTER_LEFT = 4
        const val HANDLE_BOTTOM_LEFT = 5
        const val HANDLE_BOTTOM_CENTER = 6
        const val HANDLE_BOTTOM_RIGHT = 7
        const val HANDLE_CENTER_RIGHT = 8

        /**
         * Only DRAW_MODE_NORMAL and DRAW_MODE_CROP have branches in onDraw, onTouchEvent and the
         * mode setters.
         */
        const val DRAW_MODE_NORMAL = 0
        const val DRAW_MODE_CROP = 1
        const val DRAW_MODE_CROP_EDIT = 2

        /**
         * Handle hit size in dp; getHandleTouchRadius converts it into bitmap pixels, so the hit
         * area keeps the same on-screen size at any zoom.
         */
        const val HANDLE_SIZE_DP = 25
    }

    var mode = MODE_IDLE

    /**
     * Source image; every crop coordinate is in its pixel space. createCropBitmaps swaps it for an
     * RGB_565 copy and recycles the bitmap that was here, so a bitmap handed to setBitmap must not
     * be reused by the caller once crop mode is turned on.
     */
    var mBitmapBase: Bitmap? = null
    var mCurrentDrawMode = DRAW_MODE_NORMAL

    /**
     * ARGB_8888 overlay the same size as mBitmapBase, present only in crop mode; drawCropOverlay
     * clears and repaints it.
     */
    var mBitmapDraw: Bitmap? = null

    var mEnableAnimation = false

    /**
     * Set to true once face detection finishes, whether or not a face was found.
     */
    var mFaceParsed = false
    /**
     * onDraw draws nothing until recomputeMatrix has run with a non-zero view size.
     */
    var mUpdatedMatrix = false
    var mSelectAll = false
    /**
     * Handle chosen on ACTION_DOWN and cleared on ACTION_UP; drawCropOverlay also paints this
     * handle red.
     */
    var mCurrentTouch = HANDLE_NONE

    /**
     * Screen position where the current press or drag started; move and resize deltas are always
     * measured from here against mRectCropSaved, not step by step.
     */
    var start = PointF()
    var mid = PointF()
    /**
     * Finger spacing in screen pixels when the pinch began.
     */
    var oldDist = 1f

    /**
     * mMatrixBG maps bitmap coordinates to view coordinates; mMatrixBGSaved is the starting point
     * the move animation interpolates from.
     */
    var mMatrixBG = Matrix()
    var mMatrixBGSaved = Matrix()

    /**
     * mRectCrop is the live crop in bitmap pixels; mRectCropSaved is its copy at the start of a
     * gesture, which each move event restores before applying the total delta;
     * mRectCropSelectAllSaved holds the rectangle that toggleSelectAll brings back.
     */
    var mRectCrop = RectF()
    var mRectCropSaved = RectF()
    var mRectCropSelectAllSaved = RectF()

    var mMoveAnimation: MoveAnimation? = MoveAnimation()

    /**
     * (-1, -1) means the original size is unknown, and detectFace then uses a scale of 1.
     */
    var mOriginalSize = Point(-1, -1)

    constructor(context: Context?): super(context) {}
    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {}
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {}

    /**
     * detectFace reports true only when a face was found and the crop set around it; false means
     * no face or a failed detection, and in both cases the crop has been reset to the whole
     * bitmap.
     */
    interface CompleteCallback {
        fun onComplete(success: Boolean)
    }

    /**
     * Runs ML Kit fast-mode detection on mBitmapBase asynchronously and needs mBitmapBase to be
     * non-null (it uses !!). The listeners are added without an executor, so they run on the main
     * thread. Neither branch redraws the view, so the caller should call refresh after onComplete.
     */
    fun detectFace(activity: Activity, callbackComplete: CompleteCallback) {
        val options: FaceDetectorOptions = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .build()

        // Rotation 0 makes the detector treat the bitmap as upright, so bounding boxes come back
        // directly in mBitmapBase pixels.
        val frameOriginal = InputImage.fromBitmap(mBitmapBase!!, 0)
        val detector = FaceDetection.getClient(options)
        val result: Task<List<Face>> = detector.process(frameOriginal)

        result
            .addOnSuccessListener(OnSuccessListener { filteredList: List<Face?>? ->
                detector.close()
                mFaceParsed = true

                if (filteredList == null || filteredList.size == 0) {
                    resetCropRect()
                    mFaceParsed = true
                    callbackComplete.onComplete(false)
                } else {
                    val imgWidth = frameOriginal.width
                    val imgHeight = frameOriginal.height
                    val center = PointF(imgWidth / 2f, imgHeight / 2f)
                    val temp = PointF()
                    // Pick the face whose center is closest to the image center
                    var nearestTarget: Face? = filteredList[0]
                    // Large starting value for the nearest distance; nearestTarget already
                    // defaults to the first face, so that face is kept if no distance is smaller.
                    var nearest = imgWidth.toDouble() * imgHeight

                    for (i in filteredList.indices) {
                        val item = filteredList[i]
                        // The index syntax calls PointF.set(x, y), so this stores the bounding-box
                        // center in temp; it is not an array write.
                        temp[item!!.boundingBox.centerX() * 1f] = item.boundingBox.centerY() * 1f
                        val length: Double = Math.sqrt(
                            Math.pow(
                                center.x - temp.x.toDouble(),
                                2.0
                            ) + Math.pow(center.y - temp.y.toDouble(), 2.0)
                        )
                        // The comparison is strict, so when two faces are equally close the
                        // earlier one in the list wins.
                        if (nearest > length) {
                            nearest = length
                            nearestTarget = filteredList[i]
                        }
                    }

                    val face0 = nearestTarget!!
                    temp[face0.boundingBox.centerX() * 1f] = face0.boundingBox.centerY() * 1f

                    val margin: Float = 2.1f

                    val offset: Float = 1f

                    // The half-extents widen the box to 2.1 times its width and 2.2 times its
                    // height around the face center. Example: a 100x120 box centered at (300, 400)
                    // gives fRX 105 and fRY 132, so the crop is (195, 268)-(405, 532). An offset
                    // of 1 leaves every value unchanged.
                    val fRX = face0.boundingBox.width() * margin * offset / 2f
                    val fRY = face0.boundingBox.height() * 2.2f * offset / 2f

                    temp.x *= offset
                    temp.y *= offset

                    mRectCrop.set(temp.x - fRX, temp.y - fRY, temp.x + fRX, temp.y + fRY)

                    val gridSize = AppSettings.computeGridSize(activity)

                    var scale = 1f
                    // Ratio between original-size pixels and the detection bitmap's pixels.
                    // Example: an original 4000 wide analysed at 1000 wide gives a scale of 4.
                    if (mOriginalSize.x > 0 && mOriginalSize.y > 0 && imgWidth > 0) {
                        scale = mOriginalSize.x / imgWidth.toFloat()
                    }

                    // Enlarge the crop rect so it is at least one grid cell high in original-size pixels
                    if (mRectCrop.height() * scale < gridSize) {
                        val centerX = mRectCrop.centerX()
                        val centerY = mRectCrop.centerY()

                        // The height is raised to exactly one grid cell and the width keeps the
                        // face box's aspect ratio. Example: gridSize 600, scale 4 and a rect
                        // 80x100 (400 original px high, below 600) becomes 150 high and 120 wide
                        // around the same center.
                        val height = gridSize / scale
                        val width = height * (mRectCrop.width() / mRectCrop.height())

                        mRectCrop.set(
                            centerX - width / 2f, centerY - height / 2f,
                            centerX + width / 2f, centerY + height / 2f
                        )

                        // Only the left and top edges are shifted back in here, which keeps the
                        // size; overflow past the right or bottom is trimmed by clampRectToBitmap
                        // below instead.
                        if (mRectCrop.left < 0f)
                            mRectCrop.offset(-mRectCrop.left, 0f)

                        if (mRectCrop.top < 0f)
                            mRectCrop.offset(0f, -mRectCrop.top)
                    }

                    // Trims the rectangle to the bitmap's last pixel row and column.
                    clampRectToBitmap(mRectCrop)

                    mFaceParsed = true
                    callbackComplete.onComplete(true)
                }
            })
            .addOnFailureListener(OnFailureListener {
                detector.close()

                resetCropRect()

                mFaceParsed = true
                callbackComplete.onComplete(false)
            })
    }

    /**
     * Builds a fit-center matrix: move the bitmap center onto the view center, then scale about
     * the view center by the smaller of the two size ratios so the whole bitmap fits. Example: a
     * 2000x1000 bitmap in a 1000x1000 view translates by (-500, 0) and scales by 0.5, so it covers
     * x 0..1000 and y 250..750.
     */
    fun recomputeMatrix() {
        // Before layout the size is 0; onSizeChanged calls this again once real dimensions exist.
        if (getWidth() == 0 || getHeight() == 0) return

        val bitmap = mBitmapBase ?: return
        val bitmapWidth = bitmap.getWidth()
        val bitmapHeight = bitmap.getHeight()
        val viewWidth = getWidth()
        val viewHeight = getHeight()

        val m = Matrix()
        m.reset()

        m.postTranslate((getWidth() / 2f) - (bitmap.getWidth() / 2f), (getHeight() / 2f) - (bitmap.getHeight() / 2f))

        val scale = Math.min(
            viewWidth.toFloat() / bitmapWidth.toFloat(),
            viewHeight.toFloat() / bitmapHeight.toFloat()
        )
        m.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f)

        // With animation on, mMatrixBG is left unchanged here; the target goes into mMoveAnimation
        // and onDraw steps toward it on each frame.
        if (mEnableAnimation)
            startMoveAnimation(m)
        else {
            mMatrixBG.set(m)
            mMatrixBGSaved.set(m)
        }

        mUpdatedMatrix = true
    }

    // Distance between the first two pointers
    fun spacing(event: MotionEvent): Float {
        // Needs at least two pointers in the event; getX(1) and getY(1) read the second one.
        val x = event.getX(0) - event.getX(1)
        val y = (event.getY(0) - event.getY(1)).toDouble()
        return Math.sqrt(x * x + y * y).toFloat()
    }

    /**
     * Records the current matrix as the animation's start and stamps the start time; if
     * mMoveAnimation is null nothing is animated.
     */
    private fun startMoveAnimation(m: Matrix) {
        mMatrixBGSaved.set(mMatrixBG)
        mMoveAnimation?.let {
            it.startTime = System.currentTimeMillis()
            it.matrix.set(m)
        }
    }

    /**
     * The first call saves the current crop and selects the whole bitmap; the next call restores
     * the saved crop. The width and height are reduced by 1 so the edges sit on the last pixel.
     */
    fun toggleSelectAll(): Unit {
        val bitmap = mBitmapBase ?: return

        if (!mSelectAll)
        {
            mRectCropSelectAllSaved.set(mRectCrop)
            mRectCrop.set(
                0f, 0f,
                bitmap.getWidth() - 1f, bitmap.getHeight() - 1f
            )
        }
        else
            mRectCrop.set(mRectCropSelectAllSaved)

        mSelectAll = !mSelectAll

        refresh()
    }

    // Interpolates translation and scale from the saved matrix to the target over 250 ms
    fun updateMoveAnimation(): Unit {
        val mv = mMoveAnimation ?: return

        // Elapsed time decides the blend fraction. Example: at dt 125 a translate x moving from 0
        // to 100 becomes 50.
        val dt: Long = System.currentTimeMillis() - mv.startTime
        // After 250 ms the matrix snaps to the target and the animation is reset, which ends the
        // redraw loop in onDraw.
        if (dt > 250L)
        {
            mMatrixBG.set(mv.matrix)
            mv.reset()
            return
        }

        val src = FloatArray(9)
        val dest = FloatArray(9)
        mMatrixBGSaved.getValues(src)
        mv.matrix.getValues(dest)

        // Only the translate and scale entries are blended; skew and perspective entries come from
        // the saved matrix until the final snap.
        src[Matrix.MTRANS_X] = src[Matrix.MTRANS_X] +
                (dest[Matrix.MTRANS_X] - src[Matrix.MTRANS_X]) *
                    dt / 250L
        src[Matrix.MTRANS_Y] = src[Matrix.MTRANS_Y] +
                (dest[Matrix.MTRANS_Y] - src[Matrix.MTRANS_Y]) *
                    dt / 250L

        src[Matrix.MSCALE_X] = src[Matrix.MSCALE_X] +
                (dest[Matrix.MSCALE_X] - src[Matrix.MSCALE_X]) *
                    dt / 250L
        src[Matrix.MSCALE_Y] = src[Matrix.MSCALE_Y] +
                (dest[Matrix.MSCALE_Y] - src[Matrix.MSCALE_Y]) *
                    dt / 250L

        mMatrixBG.setValues(src)
    }

    /**
     * Repaints the overlay only in DRAW_MODE_CROP; in other modes mBitmapDraw is left as it is.
     */
    fun refreshCropOverlay(): Unit {
        if (mCurrentDrawMode == DRAW_MODE_CROP)
            drawCropOverlay()
    }

    fun refresh(): Unit {
        refreshCropOverlay()
        invalidate()
    }

    /**
     * Maps the touch into bitmap space and tests it against the hit squares in a fixed order: the
     * four corners, then top center, center left, center right and bottom center. The first match
     * wins, so on a small rectangle whose squares overlap, corners take priority over edge
     * midpoints.
     */
    fun determineTouchHandle(event: MotionEvent): Unit {
        val handleTouchRadius = getHandleTouchRadius()

        val inverse = Matrix()
        mMatrixBG.invert(inverse)
        val transformedTouch = floatArrayOf(event.getX(), event.getY())
        inverse.mapPoints(transformedTouch)

        val rect = RectF()
        val left = mRectCrop.left
        val top = mRectCrop.top
        val right = mRectCrop.right
        val bottom = mRectCrop.bottom

        // Cleared first so that a touch outside every hit square falls through to moving the whole
        // rectangle.
        mCurrentTouch = HANDLE_NONE

        if (isTouchInsideHandle(
                handleTouchRadius, left, top,
                transformedTouch[0], transformedTouch[1]
            )
        ) {
            mCurrentTouch = HANDLE_TOP_LEFT
        } else if (isTouchInsideHandle(
                handleTouchRadius, right, top,
                transformedTouch[0], transformedTouch[1]
            )
        ) {
            mCurrentTouch = HANDLE_TOP_RIGHT
        } else if (isTouchInsideHandle(
                handleTouchRadius, left, bottom,
                transformedTouch[0], transformedTouch[1]
            )
        ) {
            mCurrentTouch = HANDLE_BOTTOM_LEFT
        } else if (isTouchInsideHandle(
                handleTouchRadius, right, bottom,
                transformedTouch[0], transformedTouch[1]
            )
        ) {
            mCurrentTouch = HANDLE_BOTTOM_RIGHT
        } else {
            val xCenter = (left + right) / 2f
            if (isTouchInsideHandle(
                    handleTouchRadius, xCenter, top,
                    transformedTouch[0], transformedTouch[1]
                )
            ) {
                mCurrentTouch = HANDLE_TOP_CENTER
            } else {
                val yCenter = (top + bottom) / 2f

                if (isTouchInsideHandle(
                        handleTouchRadius, left, yCenter,
                        transformedTouch[0], transformedTouch[1]
                    )
                )
                    mCurrentTouch = HANDLE_CENTER_LEFT
                else if (isTouchInsideHandle(
                        handleTouchRadius, right, yCenter,
                        transformedTouch[0], transformedTouch[1]
                    )
                )
                    mCurrentTouch = HANDLE_CENTER_RIGHT
                else if (isTouchInsideHandle(
                        handleTouchRadius, xCenter, bottom,
                        transformedTouch[0], transformedTouch[1]
                    )
                ) {
                    mCurrentTouch = HANDLE_BOTTOM_CENTER
                }
            }
        }
    }

    /**
     * Converts the handle size into bitmap pixels by mapping a horizontal segment of that length
     * through the inverse matrix and measuring its length. Example: a 75 px handle at matrix scale
     * 0.5 becomes 150 bitmap px. The full size is used as the radius, so the hit square is twice
     * that wide.
     */
    fun getHandleTouchRadius(): Float {
        val sizeHandlePx = DensityUtil.dpToPx(getContext(), HANDLE_SIZE_DP)

        val inverse = Matrix()
        mMatrixBG.invert(inverse)
        val realHandleSize = floatArrayOf(0f, 0f, sizeHandlePx.toFloat(), 0f)
        inverse.mapPoints(realHandleSize)

        val realHandleRadius = Math.abs(realHandleSize[2] - realHandleSize[0])

        return realHandleRadius
    }

    /**
     * Selects the whole bitmap and copies it into mRectCropSaved, so the next gesture starts from
     * it as well.
     */
    fun resetCropRect() {
        val bitmap: Bitmap = mBitmapBase ?: return
        mRectCrop.set(0f, 0f, bitmap.getWidth() - 1f, bitmap.getHeight().toFloat())
        mRectCropSaved.set(mRectCrop)
    }

    private fun isTouchInsideHandle(
        radius: Float,
        x: Float,
        y: Float,
        tx: Float,
        ty: Float
    ): Boolean {
        // Square test on both axes, not a circular distance check.
        return tx >= x - radius && tx <= x + radius &&
                ty >= y - radius && ty <= y + radius
    }

    /**
     * Gesture state machine for crop mode. Each move event first restores the rectangle saved when
     * the gesture began and then applies the total offset since start, so clamping and rounding do
     * not build up across events.
     */
    fun handleTouch(event: MotionEvent): Boolean {
        when (event.getAction() and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                mode = MODE_PRESS
                // Index syntax on PointF calls set(x, y) and records where the press began.
                start[event.getX()] = event.getY()

                determineTouchHandle(event)
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // The spacing is captured only when the pinch starts, so a third finger does not
                // reset the baseline during a zoom.
                if (mode != MODE_ZOOM) oldDist = spacing(event)

                // Ignores a second finger closer than 10 px, where the spacing is too small to
                // serve as a baseline.
                if (oldDist > 10f && mode != MODE_ZOOM) {
                    mRectCropSaved.set(mRectCrop)
                    computeMidPoint(mid, event)
                    mode = MODE_ZOOM
                }
            }

            MotionEvent.ACTION_MOVE -> {
                synchronized(mMatrixBG) {
                    if (mode == MODE_PRESS) {
                        val dist = distance(
                            start.x, start.y, event.getX(), event.getY()
                        )

                        // A 10 px slop tells a tap from a drag; start is moved to where the slop
                        // was crossed so the rectangle does not jump by that distance.
                        if (dist > 10f) {
                            mode = MODE_CROP_DRAG
                            start[event.getX()] = event.getY()

                            mRectCropSaved.set(mRectCrop)
                        }
                    } else if (mode == MODE_CROP_DRAG)
                    {
                        mRectCrop.set(mRectCropSaved)

                        if (mCurrentTouch == HANDLE_NONE)
                            moveCropRect(event.getX() - start.x, event.getY() - start.y)
                        else
                            resizeCropRect(event.getX() - start.x, event.getY() - start.y)
                    } else if (mode == MODE_ZOOM) {
                        val newDist = spacing(event)

                        if (newDist > 1f) {
                            mRectCrop.set(mRectCropSaved)
                            // The change in finger spacing in screen pixels is the amount of
                            // growth. Example: fingers moving from 200 to 300 px apart give 100,
                            // which at matrix scale 0.5 becomes 200 bitmap px, or 100 px added on
                            // each side.
                            val scale = newDist - oldDist
                            scaleCropRect(scale)
                        }
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                mode = MODE_IDLE
                // Commits the final rectangle as the base for the next gesture.
                mRectCropSaved.set(mRectCrop)

                mCurrentTouch = HANDLE_NONE
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // MODE_IDLE has no ACTION_MOVE branch, so the remaining finger does nothing until
                // a new ACTION_DOWN.
                mode = MODE_IDLE
            }
        }
        // The overlay is repainted after every event, including ones that change nothing.
        refreshCropOverlay()
        invalidate()
        // Returning true keeps the view receiving the rest of the gesture.
        return true
    }

    /**
     * Mapping both (0,0) and the delta through the inverse matrix and subtracting cancels the
     * translation, leaving the screen delta in bitmap pixels. The minimum size is 15% of the
     * bitmap on each axis; example: a 1000x800 bitmap gives a minimum of 150x120.
     */
    private fun resizeCropRect(deltaX: Float, deltaY: Float)
    {
        val inverse = Matrix()
        mMatrixBG.invert(inverse)
        val transformedDelta = floatArrayOf(0f, 0f, deltaX, deltaY)
        inverse.mapPoints(transformedDelta)

        val transformedDeltaX = transformedDelta[2] - transformedDelta[0]
        val transformedDeltaY = transformedDelta[3] - transformedDelta[1]

        val scaleFactor = 0.15f

        val minimumSizeWidth: Float = mBitmapBase!!.getWidth() * scaleFactor
        val minimumSizeHeight: Float = mBitmapBase!!.getHeight() * scaleFactor

        var update_left = false
        var update_right = false
        var update_top = false
        var update_bottom = false

        if (mCurrentTouch == HANDLE_NONE) {
            return
        } else if (mCurrentTouch == HANDLE_TOP_LEFT) {
            update_top = true
            update_left = true
        } else if (mCurrentTouch == HANDLE_TOP_RIGHT) {
            update_top = true
            update_right = true
        } else if (mCurrentTouch == HANDLE_TOP_CENTER) {
            update_top = true
        } else if (mCurrentTouch == HANDLE_CENTER_LEFT) {
            update_left = true
        } else if (mCurrentTouch == HANDLE_BOTTOM_LEFT) {
            update_bottom = true
            update_left = true
        } else if (mCurrentTouch == HANDLE_BOTTOM_RIGHT) {
            update_bottom = true
            update_right = true
        } else if (mCurrentTouch == HANDLE_CENTER_RIGHT) {
            update_right = true
        } else if (mCurrentTouch == HANDLE_BOTTOM_CENTER) {
            update_bottom = true
        }

        // The minimum-size correction moves the edge being dragged, never the opposite one.
        // Example: dragging the left edge until the width would be 100 on that bitmap sets left to
        // right minus 150.
        if (update_left) {
            mRectCrop.left += transformedDeltaX
            if (mRectCrop.width() < minimumSizeWidth)
                mRectCrop.left = mRectCrop.right - minimumSizeWidth
        }

        if (update_top) {
            mRectCrop.top += transformedDeltaY
            if (mRectCrop.height() < minimumSizeHeight)
                mRectCrop.top = mRectCrop.bottom - minimumSizeHeight
        }

        if (update_right) {
            mRectCrop.right += transformedDeltaX
            if (mRectCrop.width() < minimumSizeWidth)
                mRectCrop.right = mRectCrop.left + minimumSizeWidth
        }

        if (update_bottom) {
            mRectCrop.bottom += transformedDeltaY
            if (mRectCrop.height() < minimumSizeHeight)
                mRectCrop.bottom = mRectCrop.top + minimumSizeHeight
        }

        // Finally the edges are trimmed to the bitmap, from 0 up to width or height minus 1.
        if (mRectCrop.left < 0) {
            mRectCrop.left = 0f
        }
        if (mRectCrop.top < 0) {
            mRectCrop.top = 0f
        }
        if (mRectCrop.right >= mBitmapBase!!.getWidth()) {
            mRectCrop.right = mBitmapBase!!.getWidth() - 1f
        }
        if (mRectCrop.bottom >= mBitmapBase!!.getHeight()) {
            mRectCrop.bottom = mBitmapBase!!.getHeight() - 1f
        }
    }

    /**
     * Moves the rectangle by the drag delta in bitmap pixels; keepRectInBounds then shifts it back
     * inside, so its size never changes during a move.
     */
    private fun moveCropRect(deltaX: Float, deltaY: Float)
    {
        val inverse = Matrix()
        mMatrixBG.invert(inverse)
        val transformedDelta = floatArrayOf(0f, 0f, deltaX, deltaY)
        inverse.mapPoints(transformedDelta)

        val transformedDeltaX = transformedDelta[2] - transformedDelta[0]
        val transformedDeltaY = transformedDelta[3] - transformedDelta[1]

        mRectCrop.offset(transformedDeltaX, transformedDeltaY)
        keepRectInBounds(mRectCrop)
    }

    /**
     * Grows or shrinks the rectangle by the same amount on all four sides, using only the x part
     * of the mapped delta, so a negative delta shrinks it. Example: a mapped delta of 200 moves
     * each edge outward by 100.
     */
    private fun scaleCropRect(deltaX: Float) {
        val inverse = Matrix()
        mMatrixBG.invert(inverse)
        val transformedDelta = floatArrayOf(0f, 0f, deltaX, 0f)
        inverse.mapPoints(transformedDelta)

        val transformedDeltaX = transformedDelta[2] - transformedDelta[0]

        val halfDelta = transformedDeltaX / 2f
        mRectCrop.left -= halfDelta
        mRectCrop.top -= halfDelta
        mRectCrop.right += halfDelta
        mRectCrop.bottom += halfDelta

        val scaleFactor = 0.15f
        val minimumSizeWidth: Float = mBitmapBase!!.getWidth() * scaleFactor
        val minimumSizeHeight: Float = mBitmapBase!!.getHeight() * scaleFactor

        val centerX = mRectCrop.centerX()
        val centerY = mRectCrop.centerY()

        // The minimum size is applied around the current center so that pinching in shrinks
        // symmetrically.
        if (mRectCrop.width() < minimumSizeWidth) {
            mRectCrop.left = centerX - minimumSizeWidth / 2f
            mRectCrop.right = centerX + minimumSizeWidth / 2f
        }

        if (mRectCrop.height() < minimumSizeHeight) {
            mRectCrop.top = centerY - minimumSizeHeight / 2f
            mRectCrop.bottom = centerY + minimumSizeHeight / 2f
        }

        if (mRectCrop.left < 0) {
            mRectCrop.left = 0f
        }
        if (mRectCrop.top < 0) {
            mRectCrop.top = 0f
        }
        if (mRectCrop.right >= mBitmapBase!!.getWidth()) {
            mRectCrop.right = mBitmapBase!!.getWidth() - 1f
        }
        if (mRectCrop.bottom >= mBitmapBase!!.getHeight()) {
            mRectCrop.bottom = mBitmapBase!!.getHeight() - 1f
        }
    }

    /**
     * Shifts the rectangle instead of trimming it, which keeps its size; the right and bottom
     * limits compare against the full width and height.
     */
    private fun keepRectInBounds(rect: RectF): Unit {
        if (rect.left < 0)
            rect.offset(-rect.left, 0f)

        if (rect.top < 0)
            rect.offset(0f, -rect.top)

        if (rect.right > mBitmapBase!!.getWidth()) {
            rect.offset(mBitmapBase!!.getWidth() - rect.right, 0f)
        }

        if (rect.bottom > mBitmapBase!!.getHeight()) {
            rect.offset(0f, mBitmapBase!!.getHeight() - rect.bottom)
        }
    }

    /**
     * Trims rather than shifts, so the rectangle can shrink; does nothing if no bitmap is set.
     */
    private fun clampRectToBitmap(rect: RectF) {
        val bitmap: Bitmap = mBitmapBase ?: return

        if (rect.left < 0)
            rect.left = 0f

        if (rect.top < 0)
            rect.top = 0f

        if (rect.right >= bitmap.getWidth()) {
            rect.right = bitmap.getWidth() - 1f
        }

        if (rect.bottom >= bitmap.getHeight()) {
            rect.bottom = bitmap.getHeight() - 1f
        }
    }

    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        return Math.sqrt(
            Math.pow(x1.toDouble() - x2, 2.0)
                    + Math.pow(y1.toDouble() - y2, 2.0)
        ).toFloat()
    }

    /**
     * The handle in mCurrentTouch is drawn red and all the others white.
     */
    private fun setHandlePaint(handle: Int, paint: Paint): Unit {
        paint.setColor(if (handle == mCurrentTouch) Color.RED else Color.WHITE)
    }

    /**
     * Draws the base bitmap and then layers the overlay on top of it, with the canvas already set
     * to bitmap coordinates by onDraw.
     */
    private fun drawCropMode(canvas: Canvas): Unit {
        if (mBitmapBase == null)
            return

        // Falls back to the base bitmap itself when no overlay exists.
        val maskedImage = if (mBitmapDraw == null) mBitmapBase else mBitmapDraw

        canvas.drawBitmap(mBitmapBase!!, 0f, 0f, null)

        // 2. saveLayer()를 호출하여 별도의 합성 레이어 생성
        // saveLayer는 이후 그려지는 모든 것(mask)을 별도의 레이어에 그리도록 합니다.
        val sc: Int = canvas.saveLayer(
            0f, 0f,
            mBitmapBase!!.getWidth().toFloat(), mBitmapBase!!.getHeight().toFloat(), null
        )

        // 3. 레이어에 마스크를 그립니다.
        canvas.drawBitmap(maskedImage!!, 0f, 0f, null)

        // 4. restoreToCount()를 호출하여 합성 레이어를 베이스 위에 그립니다.
        canvas.restoreToCount(sc)
    }

    private fun recycleBitmap(bitmap: Bitmap?) {
        // Skips null and already recycled bitmaps, so it is safe to call more than once on the
        // same field.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle()
        }
    }

    private fun isMoveAnimating(): Boolean {
        // Any non-zero start time counts as a running animation; a null animation counts as idle.
        return (mMoveAnimation?.startTime ?: 0L) != 0L
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Rebuilds the overlay freed in onDetachedFromWindow; this also replaces mBitmapBase with
        // another RGB_565 copy.
        if (mCurrentDrawMode == DRAW_MODE_CROP && mBitmapDraw == null) {
            createCropBitmaps()
            refreshCropOverlay()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Only the overlay is freed here; mBitmapBase is kept for a later reattach.
        recycleBitmap(mBitmapDraw)
        mBitmapDraw = null
    }

    override fun onDraw(canvas: Canvas): Unit {
        super.onDraw(canvas)

        if (!mUpdatedMatrix)
            return

        if (mBitmapBase == null)
            return

        val saveId = canvas.save()
        // Concatenating the matrix lets all drawing below use bitmap pixel coordinates from (0,
        // 0).
        canvas.concat(mMatrixBG)

        // The canvas already holds the matrix from before this step, so each animated frame shows
        // the previous step and the invalidate below asks for the next one.
        val animationRunning = isMoveAnimating()
        if (animationRunning)
            updateMoveAnimation()

        when (mCurrentDrawMode) {
            DRAW_MODE_NORMAL ->
                drawOriginal(canvas)
            DRAW_MODE_CROP -> drawCropMode(canvas)
        }

        canvas.restoreToCount(saveId)
        if (animationRunning)
            invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Recomputes only on a real change to a non-zero size; a new bitmap on its own does not
        // trigger this.
        if ((oldw != w || oldh != h) &&
            w != 0 && h != 0
        )
            recomputeMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are handled only in crop mode, but the method returns true in every mode, so the
        // view always consumes them.
        when (mCurrentDrawMode) {
            DRAW_MODE_NORMAL -> {
            }
            DRAW_MODE_CROP -> {
                handleTouch(event)
            }
        }

        return true
    }

    /**
     * Midpoint of the first two pointers, in screen coordinates.
     */
    fun computeMidPoint(point: PointF, event: MotionEvent): Unit {
        point.set(
            (event.getX(0) + event.getX(1)) / 2,
            (event.getY(0) + event.getY(1)) / 2
        )
    }

    // Creates the ARGB overlay bitmap and replaces the base with an RGB_565 copy
    private fun createCropBitmaps(): Unit {
        if (mBitmapBase == null)
            return

        recycleBitmap(mBitmapDraw)
        mBitmapDraw = null

        // The overlay starts as a copy of the base; drawCropOverlay clears it before its first
        // paint.
        mBitmapDraw = Bitmap.createBitmap(
            mBitmapBase!!.getWidth(), mBitmapBase!!.getHeight(),
            Bitmap.Config.ARGB_8888
        )

        // RGB_565 has no alpha channel and uses fewer bytes per pixel than ARGB_8888.
        val base = Bitmap.createBitmap(
            mBitmapBase!!.getWidth(), mBitmapBase!!.getHeight(),
            Bitmap.Config.RGB_565
        )

        val canvas = Canvas(mBitmapDraw!!)
        canvas.drawBitmap(mBitmapBase!!, 0f, 0f, null)

        val cropCanvas = Canvas(base)
        cropCanvas.drawBitmap(mBitmapBase!!, 0f, 0f, null)

        // The previous base is recycled here, so any outside reference to it can no longer be
        // drawn.
        if (mBitmapBase != null && !mBitmapBase!!.isRecycled()) {
            mBitmapBase!!.recycle()
        }
        mBitmapBase = base
    }

    /**
     * A null bitmap is ignored. The previous bitmap is not recycled, and neither the matrix nor
     * the view is refreshed here.
     */
    fun setBitmap(newBitmap: Bitmap?): Unit {
        if (newBitmap == null)
            return

        mBitmapBase = newBitmap

        resetCropRect()
    }

    /**
     * Switching to normal frees the overlay; each switch to crop rebuilds both bitmaps, paints the
     * overlay and redraws.
     */
    fun setCurrentMode(newMode: Int): Unit {
        mCurrentDrawMode = newMode

        when(mCurrentDrawMode) {
            DRAW_MODE_NORMAL -> {
                recycleBitmap(mBitmapDraw)
                mBitmapDraw = null
            }
            DRAW_MODE_CROP -> {
                createCropBitmaps()

                refreshCropOverlay()
            }
        }

        invalidate()
    }

    /**
     * Same bitmap handling as setCurrentMode, but it neither paints the overlay nor invalidates;
     * the caller has to call refresh.
     */
    fun setCurrentModeForCropEdit(newMode: Int): Unit {
        mCurrentDrawMode = newMode

        when(mCurrentDrawMode) {
            DRAW_MODE_NORMAL -> {
                recycleBitmap(mBitmapDraw)
                mBitmapDraw = null
            }
            DRAW_MODE_CROP -> {
                createCropBitmaps()
            }
        }
    }

    fun setOriginalSize(ptOriginalSize: Point): Unit {
        mOriginalSize.set(ptOriginalSize.x, ptOriginalSize.y)
    }

    fun setEnableAnimation(enable: Boolean): Unit {
        mEnableAnimation = enable
    }

    /**
     * Frees both bitmaps; recomputeMatrix, onDraw and the crop helpers then return early until
     * setBitmap is called again.
     */
    fun releaseBitmaps(): Unit {
        recycleBitmap(mBitmapBase)
        mBitmapBase = null

        recycleBitmap(mBitmapDraw)
        mBitmapDraw = null
    }

    private fun drawOriginal(canvas: Canvas) {
        if (mBitmapBase == null)
            return

        // Draw the base image
        canvas.drawBitmap(mBitmapBase!!, 0f, 0f, null)

        // After setCurrentMode(DRAW_MODE_NORMAL) the overlay is null, so normally only the base is
        // drawn.
        if (mBitmapDraw != null)
            canvas.drawBitmap(mBitmapDraw!!, 0f, 0f, null)
    }

    // Draws the dimmed mask with the crop window cut out, grid lines and corner handles
    private fun drawCropOverlay() {
        if (mBitmapDraw == null)
            return

        if (mBitmapDraw!!.isRecycled())
            return

        val maskCanvas = Canvas(mBitmapDraw!!)

        // CLEAR wipes the whole overlay to transparent before it is repainted.
        maskCanvas.drawColor(
            Color.TRANSPARENT,
            PorterDuff.Mode.CLEAR
        )

        // Converts a 2 screen px line width into bitmap pixels so lines look the same at any zoom,
        // with at least 1. Example: at matrix scale 0.25 it becomes 8 bitmap px.
        val lineThickness: FloatArray = floatArrayOf(0f, 0f, 2f, 0f)

        val inverse = Matrix()
        mMatrixBG.invert(inverse)
        inverse.mapPoints(lineThickness)
        var thickness: Float = Math.abs(lineThickness[2] - lineThickness[0])

        if (thickness < 1f)
            thickness = 1f

        val overlayPaint = Paint().apply {
            color = Color.BLACK
            // Alpha 150 over black dims the area outside the crop.
            alpha = 150
        }

        maskCanvas.drawPaint(overlayPaint)
        // DST_OUT with an opaque fill erases the dimming inside the crop rectangle, so that part
        // of the image shows at full brightness.
        overlayPaint.setXfermode(
            PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        )

        overlayPaint.setColor(Color.WHITE)
        overlayPaint.setStyle(Paint.Style.FILL)

        maskCanvas.drawRect(mRectCrop, overlayPaint)

        // The mode is reset so the border and all later lines paint normally instead of erasing.
        overlayPaint.setXfermode(null)
        overlayPaint.style = Paint.Style.STROKE
        overlayPaint.strokeWidth = thickness * 1.5f
        maskCanvas.drawRect(mRectCrop, overlayPaint)

        // Two horizontal and two vertical lines at one third and two thirds divide the crop into a
        // 3x3 grid.
        overlayPaint.setStrokeWidth(thickness)
        overlayPaint.setColor(Color.argb(150, 255, 255, 255))
        maskCanvas.drawLine(
            mRectCrop.left, mRectCrop.top + mRectCrop.height() / 3f,
            mRectCrop.right, mRectCrop.top + mRectCrop.height() / 3f,
            overlayPaint
        )

        maskCanvas.drawLine(
            mRectCrop.left, mRectCrop.top + mRectCrop.height() * 2f / 3f,
            mRectCrop.right, mRectCrop.top + mRectCrop.height() * 2f / 3f,
            overlayPaint
        )

        maskCanvas.drawLine(
            mRectCrop.left + mRectCrop.width() / 3,
            mRectCrop.top,
            mRectCrop.left + mRectCrop.width() / 3,
            mRectCrop.bottom, overlayPaint
        )

        maskCanvas.drawLine(
            mRectCrop.left + mRectCrop.width() * 2f / 3f,
            mRectCrop.top,
            mRectCrop.left + mRectCrop.width() * 2f / 3f,
            mRectCrop.bottom, overlayPaint
        )

        // Corner arm lengths scale with the crop: 8% of its width for horizontal arms and 8% of
        // its height for vertical ones, drawn three times as thick as the grid.
        val handleLength = mRectCrop.width() * 0.08f
        val handleWidth = mRectCrop.height() * 0.08f
        overlayPaint.strokeWidth = thickness * 3f

        setHandlePaint(HANDLE_TOP_LEFT, overlayPaint)
        // The horizontal arm starts half a stroke width beyond the corner so it covers the square
        // end of the vertical arm.
        maskCanvas.drawLine(
            mRectCrop.left - overlayPaint.strokeWidth / 2f,
            mRectCrop.top,
            mRectCrop.left + handleLength,
            mRectCrop.top, overlayPaint
        )
        maskCanvas.drawLine(
            mRectCrop.left, mRectCrop.top,
            mRectCrop.left, mRectCrop.top + handleWidth,
            overlayPaint
        )

        setHandlePaint(HANDLE_TOP_RIGHT, overlayPaint)
        maskCanvas.drawLine(
            mRectCrop.right + overlayPaint.strokeWidth / 2f,
            mRectCrop.top,
            mRectCrop.right - handleLength,
            mRectCrop.top, overlayPaint
        )
        maskCanvas.drawLine(
            mRectCrop.right, mRectCrop.top,
            mRectCrop.right, mRectCrop.top + handleWidth,
            overlayPaint
        )

        setHandlePaint(HANDLE_BOTTOM_LEFT, overlayPaint)
        maskCanvas.drawLine(
            mRectCrop.left - overlayPaint.strokeWidth / 2f,
            mRectCrop.bottom,
            mRectCrop.left + handleLength,
            mRectCrop.bottom, overlayPaint
        )
        maskCanvas.drawLine(
            mRectCrop.left, mRectCrop.bottom,
            mRectCrop.left, mRectCrop.bottom - handleWidth,
            overlayPaint
        )

        setHandlePaint(HANDLE_BOTTOM_RIGHT, overlayPaint)
        maskCanvas.drawLine(
            mRectCrop.right + overlayPaint.strokeWidth / 2f,
            mRectCrop.bottom,
            mRectCrop.right - handleLength,
            mRectCrop.bottom, overlayPaint
        )
        maskCanvas.drawLine(
            mRectCrop.right, mRectCrop.bottom,
            mRectCrop.right, mRectCrop.bottom - handleWidth,
            overlayPaint
        )
    }
}
