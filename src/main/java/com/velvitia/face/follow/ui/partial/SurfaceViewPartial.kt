/*
 * Renders and edits a local face warp on top of the editor view. applyDeformation copies the face
 * rectangle of the base bitmap into mBitmapShader, hands it with mPaintShader to
 * setupBitmapShader, and gives the fragment a FaceShape built from faceData.second. warpFace steps
 * the fragment's column and row offsets. It then passes them to FaceWarper for landmark groups
 * chosen by faceControlMode, together with a centre, radius and spread read from faceData.first.
 * Finally it calls onFrameUpdate, which rebuilds mBitmapDraw as base plus the textured mesh, and
 * invalidates so drawContent paints the result through the view model's matrix. The fragment's
 * row, column, faceControlMode and faceData are the state these methods share.
 */
package com.velvitia.face.follow.ui.partial

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import app.editor.FaceWarpView
import app.alrilin.FaceShape
import app.alrilin.FaceWarper
import fragment.partial.PartialFragment
import kotlin.math.max

class SurfaceViewPartial : FaceWarpView {
    /**
     * Paint used by drawVertices in onFrameUpdate; applyDeformation passes it to setupBitmapShader
     * together with the face crop.
     */
    var mPaintShader = Paint()
    /**
     * Crop of the base bitmap covering faceRect, created by applyDeformation and recycled in
     * clearBitmaps; it stays null until a mirrored face result has been processed.
     */
    var mBitmapShader: Bitmap? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Rebuilds mBitmapDraw from scratch on each call: the base bitmap is copied first so earlier
     * mesh frames do not pile up, and the mesh is layered on top only when the face result is
     * mirrored. Returns without drawing if the view model, either bitmap or the face result is
     * missing.
     */
    override fun onFrameUpdate() {
        val currentViewModel = mViewModel ?: return
        val base = mBitmapBase ?: return
        val draw = mBitmapDraw ?: return
        val faceInfo = currentViewModel.faceResult ?: return
        val canvas = Canvas(draw)
        canvas.drawBitmap(base, 0f, 0f, null)
        canvas.save()
        if (faceInfo.isMirrored) {
            // The clip keeps the mesh inside faceRect, and the translation moves the origin to
            // faceRect's top-left so that vertices are crop-relative: with left 100 and top 50, a
            // vertex at (10, 20) lands at (110, 70) on the bitmap.
            canvas.clipRect(faceInfo.faceRect)
            val matrix = Matrix()
            matrix.postTranslate(faceInfo.faceRect.left.toFloat(), faceInfo.faceRect.top.toFloat())
            canvas.concat(matrix)
            val secondaryLandmarks = faceInfo.secondaryLandmarksSafe ?: return
            // secondaryLandmarks give the drawn positions and landmarkCoords the texture
            // coordinates, read as triangle triples. The count passed is the float-array length,
            // because Canvas.drawVertices counts array values rather than points. No colors or
            // index array are supplied.
            canvas.drawVertices(
                Canvas.VertexMode.TRIANGLES, secondaryLandmarks.size,
                secondaryLandmarks, 0,
                faceInfo.landmarkCoords, 0,
                null, 0,
                null, 0, 0,
                mPaintShader
            )
            // The guide circle is drawn after the mesh, inside the same clip and translation, so
            // its coordinates are crop-relative too.
            drawControlCircles(canvas)
        }
        canvas.restore()
    }

    /**
     * Paints the warped bitmap, or the base when no draw bitmap exists yet, through the view
     * model's matrix; save and restoreToCount keep that matrix from leaking into later drawing.
     */
    override fun drawContent(canvas: Canvas) {
        val currentViewModel = mViewModel ?: return
        val base = mBitmapBase ?: return
        val targetBitmap = mBitmapDraw ?: base
        val layerId = canvas.save()
        canvas.concat(currentViewModel.matrix)
        canvas.drawBitmap(targetBitmap, 0f, 0f, null)
        canvas.restoreToCount(layerId)
    }

    override fun refitImage() {
        // Passes 1.4f to the inherited fitToFace whenever the image is refitted.
        fitToFace(1.4f)
    }

    /**
     * This view needs no extra binding.
     */
    override fun onBindData() = Unit

    /**
     * Draws a dashed green circle around the region of the current faceControlMode, using
     * faceData.second. Each radius is the mean of two landmark distances times a per-mode factor:
     * distances 40 and 60 with factor 1.4 give (40 + 60) * 1.4 / 2 = 70. Modes outside 0..7 draw
     * nothing, and the !! accessors throw if a centre cannot be supplied.
     */
    fun drawControlCircles(canvas: Canvas) {
        val currentViewModel = mViewModel ?: return
        val currentFragment = mFragment as? PartialFragment ?: return
        val faceData = currentViewModel.faceResult?.faceData ?: return
        val landmarks = faceData.second ?: return

        // 画笔
        val paint = Paint().apply {
            color = Color.GREEN       // 圆圈颜色
            style = Paint.Style.STROKE
            // Dashes of 5 units and gaps of 5 units, with the pattern shifted by a phase of 1.
            pathEffect =
                DashPathEffect(floatArrayOf(5f, 5f, 5f, 5f), 1f)
            strokeWidth = 2f
        }
        when (currentFragment.faceControlMode) {
            0 -> {
                val radius = ((landmarks.getDistance(31, 35) +
                        landmarks.getDistance(33, 37)) * 1.4f / 2f).toFloat()
                val center = landmarks.leftEyeCenter!!
                canvas.drawCircle(center.x, center.y, radius, paint)
            }
            1 -> {
                val radius =
                    ((landmarks.getDistance(41, 45) + landmarks.getDistance(43, 47)) * 1.4f / 2f).toFloat()
                val center = landmarks.rightEyeCenter!!
                canvas.drawCircle(center.x, center.y, radius, paint)
            }
            2 -> {
                val radius = ((landmarks.getDistance(55, 51) +
                        landmarks.getDistance(54, 50)) * 1.04f / 2f).toFloat()
                val center = landmarks.leftBrowCenter!!
                canvas.drawCircle(center.x, center.y, radius, paint)
            }
            3 -> {
                val radius = ((landmarks.getDistance(56, 62) +
                        landmarks.getDistance(59, 71)) * 1.15f / 2f).toFloat()
                val center = landmarks.rightBrowCenter!!
                canvas.drawCircle(center.x, center.y, radius, paint)
            }
            4 -> {
                val radius = ((landmarks.getDistance(4, 10) +
                        landmarks.getDistance(59, 7)) * 0.83f / 2f).toFloat()
                val center = landmarks.getLandmark(64)!!
                canvas.drawCircle(center.x, center.y, radius, paint)
            }
            5 -> {
                val radius = ((landmarks.getDistance(1, 13) +
                        landmarks.getDistance(4, 10)) * 0.81f / 2f).toFloat()
                val center = landmarks.getMidpointLandmark(50, 49)!!
                canvas.drawCircle(center.x, center.y, radius, paint)
            }
            6 -> {
                val radius = ((landmarks.getDistance(2, 12) +
                        landmarks.getDistance(16, 7)) * 0.81f / 2f).toFloat()
                val center = landmarks.getMidpointLandmark(16, 7)!!
                canvas.drawCircle(center.x, center.y, radius, paint)
            }
            7 -> {
                val radius = ((landmarks.getDistance(18, 17) +
                        landmarks.getDistance(15, 14)) * 1.8f / 2f).toFloat()
                // The centre is the midpoint between landmark 16 and the midpoint of landmarks 18
                // and 14, computed once for x and once for y; the 1.8 factor is the largest of all
                // modes.
                canvas.drawCircle(
                    landmarks.midpoint(
                        landmarks.getMidpointLandmark(18, 14),
                        landmarks.getLandmark(16)
                    ).x,
                    landmarks.midpoint(
                        landmarks.getMidpointLandmark(18, 14),
                        landmarks.getLandmark(16)
                    ).y,
                    radius,
                    paint
                )
            }
        }
    }

    // Centre of the warped area for the given control mode.
    fun getControlPoint(index: Int): PointF? {
        // Reads faceData.first, whereas drawControlCircles reads faceData.second. Returns null
        // when there is no view model, face data or first set, and warpFace then stops early.
        val currentViewModel = mViewModel ?: return null
        val faceData = currentViewModel.faceResult?.faceData ?: return null
        val landmarks = faceData.first ?: return null
        // Any index outside 0..7 falls to the else branch, which takes the midpoint of two
        // landmark midpoints.
        return when (index) {
            0 -> landmarks.getMidpointLandmark(31, 35)
            1 -> landmarks.getMidpointLandmark(41, 45)
            2 ->
                landmarks.midpoint(
                    landmarks.getMidpointLandmark(50, 49),
                    landmarks.getMidpointLandmark(54, 52)
                )
            3 -> landmarks.getMidpointLandmark(56, 62)
            4 -> landmarks.getMidpointLandmark(53, 59)
            5 ->
                PointF(landmarks.getLandmark(53)!!.x, landmarks.getLandmark(53)!!.y)

            6 ->
                landmarks.midpoint(
                    landmarks.getMidpointLandmark(31, 41),
                    landmarks.getMidpointLandmark(56, 62)
                )
            7 -> landmarks.getMidpointLandmark(2, 12)
            else ->
                landmarks.midpoint(
                    landmarks.getMidpointLandmark(35, 45),
                    landmarks.getMidpointLandmark(56, 62)
                )
        }
    }

    // Radius of the warped area for the given control mode.
    fun getControlRadius(index: Int): Float {
        // Falls back to 0.1f when face data is missing. Each mode scales one landmark distance: a
        // distance of 200 between landmarks 31 and 35 gives 200 * 0.15 = 30 for modes 0 and 1,
        // which share one formula.
        val currentViewModel = mViewModel ?: return 0.1f
        val faceData = currentViewModel.faceResult?.faceData ?: return 0.1f
        val landmarks = faceData.first ?: return 0.1f
        return when (index) {
            0, 1 ->
                (landmarks.getDistance(31, 35) * 0.15f)
            2 ->
                (landmarks.getDistance(55, 51) * 0.12f)
            3 ->
                (landmarks.getDistance(56, 62) * 0.12f)
            4 ->
                (landmarks.getDistance(5, 9) * 0.073f)
            5 ->
                (landmarks.getDistance(4, 10) * 0.04f)
            6 ->
                (landmarks.getDistance(2, 12) * 0.03f)
            7 ->
                (landmarks.getDistance(18, 14) * 0.03f)
            else ->
                (landmarks.getDistance(35, 45) * 0.08f)
        }.toFloat()
    }

    // Falloff spread of the warp for the given control mode.
    fun getControlSpread(index: Int): Float {
        // Uses the same fallback and mode layout as getControlRadius. Modes 0 to 3 take the larger
        // of two distances, so max(30, 36) * 0.2 = 7.2 for modes 0 and 1. Modes 4, 5 and 6 share
        // the same 0.03 scaling of the 35–56 distance.
        val currentViewModel = mViewModel ?: return 0.1f
        val faceData = currentViewModel.faceResult?.faceData ?: return 0.1f
        val landmarks = faceData.first ?: return 0.1f
        return when (index) {
            0, 1 ->
                (max(landmarks.getDistance(33, 37), landmarks.getDistance(43, 47)) * 0.2f).toFloat()
            2 ->
                (max(landmarks.getDistance(50, 54), landmarks.getDistance(49, 52)) * 0.2f).toFloat()
            3 ->
                (max(landmarks.getDistance(58, 72), landmarks.getDistance(60, 70)) * 0.25f).toFloat()
            4 ->
                (landmarks.getDistance(35, 56) * 0.03f)
            5 ->
                (landmarks.getDistance(35, 56) * 0.03f)
            6 ->
                (landmarks.getDistance(35, 56) * 0.03f)
            7 ->
                (landmarks.getDistance(17, 1) * 0.03f)
            else ->
                (landmarks.getDistance(35, 56) * 0.08f)
        }.toFloat()
    }

    /**
     * Switches the edited region: it stores the mode, zeroes the accumulated offsets, then
     * replaces the fragment's FaceShape with one built from faceData.second. The offsets are
     * zeroed even when face data is missing, because resetPosition runs before that check.
     */
    fun setCurrentFaceControlMode(mode: Int) {
        val currentViewModel = mViewModel ?: return
        val currentFragment = mFragment as? PartialFragment ?: return
        currentFragment.faceControlMode = mode
        resetPosition()
        val faceData = currentViewModel.faceResult?.faceData?.second ?: return
        currentFragment.faceData = null
        currentFragment.faceData = FaceShape(faceData)
    }

    /**
     * For a mirrored result, a bitmap the size of faceRect receives the base drawn at (-left,
     * -top). Its (0, 0) is therefore faceRect's top-left, which matches the translation
     * onFrameUpdate applies. Non-mirrored results skip the crop but still get a FaceShape.
     */
    fun applyDeformation() {
        val currentViewModel = mViewModel ?: return
        val currentFragment = mFragment as? PartialFragment ?: return
        val base = mBitmapBase ?: return
        val faceInfo = currentViewModel.faceResult
        if (faceInfo != null && faceInfo.isMirrored) {
            val newBitmap =
                Bitmap.createBitmap(
                    faceInfo.faceRect.width(),
                    faceInfo.faceRect.height(),
                    Bitmap.Config.ARGB_8888
                )
            if (newBitmap != null) {
                mBitmapShader = newBitmap
                Canvas(newBitmap).drawBitmap(
                    base,
                    -faceInfo.faceRect.left.toFloat(),
                    -faceInfo.faceRect.top.toFloat(),
                    null
                )
                setupBitmapShader(newBitmap, mPaintShader)
            }
        }
        val shape = currentViewModel.faceResult?.faceData?.second ?: return
        currentFragment.faceData = FaceShape(shape)
    }

    /**
     * Applies one warp step: mode 0 and 2 move column by +3 and -3, and mode 1 and 3 move row by
     * +3 and -3. Any other mode keeps the offsets and reapplies them. FaceWarper always receives
     * the running totals rather than the step, with centre, radius and spread computed before the
     * step.
     */
    fun warpFace(mode: Int) {
        val currentViewModel = mViewModel ?: return
        val currentFragment = mFragment as? PartialFragment ?: return
        val faceData = currentViewModel.faceResult?.faceData ?: return
        val faceFrame = currentFragment.faceData ?: return
        val centerPoint = getControlPoint(currentFragment.faceControlMode) ?: return
        val maxRadius = getControlRadius(currentFragment.faceControlMode)
        val spreadRatio = getControlSpread(currentFragment.faceControlMode)
        when (mode) {
            0 -> currentFragment.column = currentFragment.column + 3
            1 -> currentFragment.row = currentFragment.row + 3
            2 -> currentFragment.column = currentFragment.column - 3
            3 -> currentFragment.row = currentFragment.row - 3
        }
        // Scaled offsets use toInt, which truncates toward zero. With row 9, 0.65 * 9 = 5.85
        // becomes 5, and with column 9, 0.1 * 9 = 0.9 becomes 0, so the smaller-share groups only
        // start receiving non-zero offsets after several steps.
        when (currentFragment.faceControlMode) {
            0 -> {
                // The first group in each mode gets the full column and row. Later calls pass
                // fractions of them, or zero for an axis, to further landmark groups.
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    currentFragment.column,
                    currentFragment.row,
                    maxRadius,
                    spreadRatio.toFloat(),
                    35, 34, 33, 32, 31, 38, 37, 36
                )
                // The next two groups get 0.65 and 0.4 of the row with zero column, and landmark
                // 74 gets only a tenth of the column.
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    0,
                    (0.65 * currentFragment.row).toInt(),
                    maxRadius,
                    spreadRatio.toFloat(),
                    21,
                    22,
                    23,
                    24
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    0,
                    (0.4 * currentFragment.row).toInt(),
                    maxRadius,
                    spreadRatio.toFloat(),
                    19,
                    20
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    (0.1 * currentFragment.column).toInt(),
                    0,
                    maxRadius,
                    spreadRatio.toFloat(),
                    74
                )
            }
            1 -> {
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    currentFragment.column,
                    currentFragment.row,
                    maxRadius,
                    spreadRatio.toFloat(),
                    45, 44, 43, 42, 41, 48, 47, 46
                )
                // Follows the same shape as mode 0 with different indices: one group at 0.4 of the
                // row, and landmark 75 at a tenth of the column.
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    0,
                    (0.4 * currentFragment.row).toInt(),
                    maxRadius,
                    spreadRatio.toFloat(),
                    25,
                    26,
                    27,
                    28,
                    29,
                    30
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    (0.1 * currentFragment.column).toInt(),
                    0,
                    maxRadius,
                    spreadRatio.toFloat(),
                    75
                )
            }
            2 -> {
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    currentFragment.column,
                    currentFragment.row,
                    maxRadius,
                    spreadRatio.toFloat(),
                    49, 51, 52, 53, 54, 55, 50
                )
                // Landmarks 74 and 75 both receive a tenth of the column here.
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    (0.1 * currentFragment.column).toInt(),
                    0,
                    maxRadius,
                    spreadRatio.toFloat(),
                    74, 75
                )
            }
            3 -> {
                // A single call moves all twelve listed landmarks with the full offsets.
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    currentFragment.column,
                    currentFragment.row,
                    maxRadius,
                    spreadRatio.toFloat(),
                    71, 70, 69, 62, 61, 60, 59, 58, 57, 56, 73, 72
                )

            }
            4 -> {
                // The column share falls across the groups as 1, 0.6, 0.2 and 0.17. The row goes
                // in full to the first three groups and at 0.2 to the last.
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    currentFragment.column,
                    currentFragment.row,
                    maxRadius,
                    spreadRatio.toFloat(),
                    6, 7, 8
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    (0.6 * currentFragment.column).toInt(),
                    currentFragment.row,
                    maxRadius,
                    spreadRatio.toFloat(),
                    5, 9
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    (0.2 * currentFragment.column).toInt(),
                    currentFragment.row,
                    maxRadius,
                    spreadRatio.toFloat(),
                    4, 10
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    (0.17 * currentFragment.column).toInt(),
                    (0.2 * currentFragment.row).toInt(),
                    maxRadius,
                    spreadRatio.toFloat(),
                    56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73
                )
            }
            5 -> {
                // Six calls in total: the first group gets both full offsets and landmarks 6, 7
                // and 8 get only the row. The remaining groups get shares between 0.2 and 0.4 on
                // one or both axes.
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    currentFragment.column,
                    currentFragment.row,
                    maxRadius,
                    spreadRatio.toFloat(),
                    3, 4, 5, 9, 10, 11
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    0,
                    currentFragment.row,
                    maxRadius,
                    spreadRatio.toFloat(),
                    6,
                    7,
                    8
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    (0.3 * currentFragment.column).toInt(),
                    0,
                    maxRadius,
                    spreadRatio.toFloat(),
                    1,
                    2,
                    12,
                    13
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    (0.2 * currentFragment.column).toInt(),
                    (0.4 * currentFragment.row).toInt(),
                    maxRadius,
                    spreadRatio.toFloat(),
                    56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    (0.2 * currentFragment.column).toInt(),
                    (0.2 * currentFragment.row).toInt(),
                    maxRadius,
                    spreadRatio.toFloat(),
                    49, 50, 51, 52, 53, 54, 55
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    (0.3 * currentFragment.column).toInt(),
                    0,
                    maxRadius,
                    spreadRatio.toFloat(),
                    74, 75
                )
            }
            6 -> {
                // Indices 19 to 75 get the full offsets, and indices 1 to 18 get 0.6 of the column
                // and 0.8 of the row.
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    currentFragment.column,
                    currentFragment.row,
                    maxRadius,
                    spreadRatio.toFloat(),
                    19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37,
                    38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56,
                    57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    (0.6 * currentFragment.column).toInt(),
                    (0.8 * currentFragment.row).toInt(),
                    maxRadius,
                    spreadRatio.toFloat(),
                    1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18
                )
            }
            7 -> {
                // Three groups with shares of 1, 0.5 and 0.3, applied equally to both axes.
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    currentFragment.column,
                    currentFragment.row,
                    maxRadius,
                    spreadRatio.toFloat(),
                    18, 17, 16, 15, 14
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    (0.5 * currentFragment.column).toInt(),
                    (0.5 * currentFragment.row).toInt(),
                    maxRadius,
                    spreadRatio.toFloat(),
                    19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 1, 13
                )
                FaceWarper.INSTANCE.warpLandmarks(
                    faceData,
                    faceFrame,
                    centerPoint,
                    (0.3 * currentFragment.column).toInt(),
                    (0.3 * currentFragment.row).toInt(),
                    maxRadius,
                    spreadRatio.toFloat(),
                    31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 2, 12
                )

            }
        }
        // Rebuilds mBitmapDraw from the warped data, and invalidate then schedules drawContent.
        // Modes outside 0..7 skip every warp call but still redraw.
        onFrameUpdate()
        invalidate()
    }

    /**
     * Sets row to 0 and copies it into column, so both end at 0. Nothing changes if the fragment
     * is not a PartialFragment.
     */
    fun resetPosition() {
        val currentFragment = mFragment as? PartialFragment ?: return
        currentFragment.row = 0
        currentFragment.column = currentFragment.row
    }

    /**
     * Releases the inherited bitmaps first, then the face crop held by this view.
     */
    override fun clearBitmaps() {
        super.clearBitmaps()
        recycleBitmap(mBitmapShader)
    }
}
