/*
 * Warps a bitmap by pushing it through a 64×64 grid mesh with Canvas.drawBitmapMesh, in four
 * modes: push, pull, shrink and enlarge. A touch is mapped into bitmap coordinates to place one
 * guide point with a circle of the current radius. Dragging moves that point, and every mesh
 * vertex is then recomputed from mVerticesSaved into mVerticesApply and redrawn inside a dirty
 * rectangle of mBitmapFinal. On release the stroke can be replayed onto the face landmark points,
 * and the pre-stroke vertices are pushed onto a bounded undo history. start() must run after
 * mBitmapDraw exists, because it builds the mesh and the mutable target bitmap that the touch and
 * draw paths depend on.
 */
package com.velvitia.face.follow.ui.freewarp

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.graphics.withSave
import com.velvitia.face.follow.R
import com.velvitia.face.follow.util.AppSettings
import app.editor.FaceWarpView
import imaging.BitmapUtils
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import app.consent.DensityUtil
import warp.FaceHistoryEntry
import warp.FreeWarpCallback
import warp.MeshHistoryEntry

class SurfaceViewFreeWarp : FaceWarpView {

    /**
     * Mode ids are compared against currentFEMode. A 64×64 grid has 65×65 = 4225 vertices, and
     * each vertex array holds 8450 floats as interleaved x,y pairs.
     */
    companion object {
        val modePush = 0
        val modePull = 1
        val modeShrink = 2
        val modeEnlarge = 3

        val meshCols = 64
        val meshRows = 64
        val meshVertexCount = (meshCols + 1) * (meshRows + 1)

        /**
         * dragScale halves the drag offset again in moveLandmark. historyLimit caps both history
         * lists, and the oldest entry is dropped first.
         */
        val dragScale = 0.5F
        val historyLimit = 10
    }

    /**
     * mBitmapFinal is a mutable ARGB_8888 copy of mBitmapDraw that the mesh is rendered into and
     * that drawContent shows. mBitmapFEHelp holds the help icon chosen by loadHelpBitmap.
     */
    var mBitmapFinal: Bitmap? = null
    var mBitmapFEHelp: Bitmap? = null

    /**
     * Set by warpMesh and warpByOffset, and cleared by selectLandmark and pushMeshHistory. A
     * history snapshot is taken only while it is true.
     */
    var modified: Boolean = false
    var callbackFreeWarp: FreeWarpCallback? = null

    /**
     * mesh vertices
     * */
    var mVertices: FloatArray? = null
    /**
     * mVerticesSaved is the baseline that the current stroke warps from, refreshed from
     * mVerticesApply whenever a guide is placed, so each stroke builds on the earlier ones.
     * mVerticesApply is the array actually drawn.
     */
    var mVerticesSaved: FloatArray? = null
    var mVerticesApply: FloatArray? = null

    /**
     * 가이드 변경 중인가?
     * */
    var guideChanging = false
    var currentFEMode = modePush

    /**
     * Radius is in bitmap pixels and is recomputed from the seek bar by updateRadius.
     */
    var radius = 10.0f
    /**
     * A value of -1 in center marks "no guide". hitTestPoint keeps the original tap position.
     * hitIndexLandmark is -1 when nothing is hit, and is otherwise always 0 because landmarks
     * holds a single point.
     */
    var center = PointF(-1.0f, -1.0f)
    var hitTestPoint = PointF(-1.0f, -1.0f)
    var hitIndexLandmark = 0
    /**
     * landmarks holds the guide's start position and landmarksApply its dragged position.
     * landmarksFaceApply holds face points in bitmap coordinates.
     */
    var landmarks = arrayListOf<PointF>()
    var landmarksApply = arrayListOf<PointF>()
    var landmarksFaceApply = arrayListOf<PointF>()

    var listMeshHistory = arrayListOf<MeshHistoryEntry>()
    var listFaceHistory = arrayListOf<FaceHistoryEntry>()

    var rectDirty = Rect()
    var paintBase = Paint()
    /**
     * FE_MAXSIZE is the radius at full slider. lastZoomDy keeps the last zoom offset so commitEdit
     * can replay it on the face points.
     */
    var FE_MAXSIZE = 20.0f
    var lastZoomDy = 1.0f

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onBindData() {
    }

    /**
     * The radius is computed only on the first layout, when the old size is zero; later size
     * changes keep the current radius.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (oldw != 0 && oldh != 0) return
        if (w != 0 && h != 0) updateRadius(w, h)
    }

    override fun onDataChanged(arg1: Int) {
        updateRadius(width, height)
        invalidate()
    }

    fun hasMeshHistory(): Boolean {
        return listMeshHistory.isNotEmpty()
    }

    fun hasHitLandmark(): Boolean {
        return hitIndexLandmark >= 0
    }

    /**
     * Converts face-local points to bitmap coordinates by adding the face rect's top-left corner.
     * For example, point (10,20) with left 100 and top 50 becomes (110,70). A null argument leaves
     * the existing list untouched.
     */
    fun setFaceLandmarks(allPoints: ArrayList<PointF>?, faceRect: Rect?) {
        if (allPoints == null || faceRect == null) return

        landmarksFaceApply.clear()
        for (i in allPoints.indices) {
            val a = PointF(allPoints[i].x + faceRect.left, allPoints[i].y + faceRect.top)
            landmarksFaceApply.add(a)
        }
    }

    /**
     * Each entry's points are nulled before the list itself is cleared.
     */
    fun clearFaceHistory() {
        for (i in listFaceHistory.indices) {
            listFaceHistory[i].points = null
        }
        listFaceHistory.clear()
    }

    fun clearMeshHistory() {
        for (i in listMeshHistory.indices) {
            listMeshHistory[i].values = null
        }
        listMeshHistory.clear()
    }

    /**
     * Slider progress p gives the fraction 0.06 + 0.0094p; for example, progress 50 gives
     * 0.01×(6+47) = 0.53 of FE_MAXSIZE. If the fragment is not a FragmentFreeWarp or has no seek
     * bar, both FE_MAXSIZE and radius keep their values.
     */
    fun updateRadius(w: Int, h: Int) {
        val fragment = mFragment as? FragmentFreeWarp
        fragment?.let {
            val seekBar = it.seekBar
            if (seekBar != null) {
                var r1 = 0.01f * ((6.0f + 0.94f * seekBar.progress))             // 0.06 ~ 1.00
                if (r1 > 1.0f) r1 = 1.0f
                if (r1 < 0.0f) r1 = 0.0f

                FE_MAXSIZE = BitmapUtils.computeScale(w, h) * 0.35f
                radius = FE_MAXSIZE * r1
            }
        }
    }

    /**
     * When handleMultiTouch reports that it took the event, an active stroke is ended: it is
     * replayed on the face points if previewing and modified, snapshotted, and the guide is
     * cleared.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val vm = mViewModel ?: return false

        if (isAnimating) stopAnimation()
        if (handleMultiTouch(event)) {
            if (hasHitLandmark()) {
                if (vm.previewing && modified) commitEdit()
                pushMeshHistory()
                clearHitState()
            }
            invalidate()
            return true
        }

        var consumed = false
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // 10: guide circle pending, 1: dragging, 0: idle
                mode = 10
                start.set(event.x, event.y)
                vm.startMatrix.set(vm.matrix)

                // A new guide is placed on DOWN only if none is active. With an existing guide, a
                // drag that starts anywhere moves that guide, because moveLandmark works from
                // deltas relative to the drag start.
                if (!hasHitLandmark()) {
                    val ok = addGuideAt(event.x, event.y)
                    if (ok) updateDirtyRect()
                }
                consumed = true
            }

            MotionEvent.ACTION_POINTER_UP -> {
                mode = 0
                consumed = true
            }

            MotionEvent.ACTION_MOVE -> {
                // A touch must travel more than 9 view pixels before dragging begins. start is
                // then reset, so that the slop distance is not added to the warp.
                if (mode == 10 && hasHitLandmark()) {
                    val threshold = 12.0f * 0.75f
                    val moved = distance(start.x, start.y, event.x, event.y)
                    if (moved > threshold) {
                        mode = 1
                        start.set(event.x, event.y)
                        vm.startMatrix.set(vm.matrix)
                    }
                } else if (mode == 1 && hasHitLandmark()) {
                    // Pixel deltas are converted to dp. On a density-3 screen, 30 px becomes 10.
                    // Push and pull then scale by 0.7, and moveLandmark halves the result, so the
                    // guide moves 3.5 bitmap units. Zoom uses the dp dy unscaled.
                    val dx = event.x - start.x
                    val dy = event.y - start.y
                    val density = DensityUtil.dpToPx(context, 10) / 10.0f
                    val dxPt = dx / density
                    val dyPt = dy / density

                    when (currentFEMode) {
                        modePush, modePull -> moveLandmark(0.7f * dxPt, 0.7f * dyPt)
                        modeShrink, modeEnlarge -> applyZoomDelta(dyPt)
                    }
                    // Only the dirty rectangle is re-rendered during a drag.
                    drawWarpedBitmap(rectDirty)
                }
                consumed = true
            }

            MotionEvent.ACTION_UP -> {
                // A tap that never became a drag places the guide again at the release point.
                // After a real drag, the stroke is committed to the face points when previewing,
                // reported, snapshotted and cleared, and then the whole bitmap is redrawn.
                if (mode == 10) {
                    val ok = addGuideAt(event.x, event.y)
                    if (ok) updateDirtyRect()
                } else if (hasHitLandmark()) {
                    if (vm.previewing) commitEdit()

                    callbackFreeWarp?.onFreeWarpChanged(modified)
                    pushMeshHistory()
                    clearHitState()
                    onFrameUpdate()
                }

                mode = 0
                consumed = true
            }

            else -> {
            }
        }

        if (consumed) invalidate()
        return consumed
    }

    /**
     * Snapshots the face points first, then applies the current stroke to them with the face flag
     * set. Zoom modes reuse the last offset stored by applyZoomDelta.
     */
    fun commitEdit() {
        pushFaceHistory()
        when (currentFEMode) {
            modePush, modePull -> {
                warpMesh(true)
            }

            modeShrink, modeEnlarge -> {
                warpByOffset(true, lastZoomDy)
            }
        }
    }

    /**
     * Takes a deep copy of the face points so that later in-place warps do not alter the snapshot.
     * An empty face list stores nothing.
     */
    fun pushFaceHistory() {
        val item = FaceHistoryEntry()
        if (landmarksFaceApply.isEmpty()) return
        if (listFaceHistory.size >= historyLimit) listFaceHistory.removeAt(0)

        item.points = ArrayList<PointF>()
        for (i in landmarksFaceApply.indices) {
            val src = landmarksFaceApply[i]
            val p = PointF(src.x, src.y)
            item.points?.add(p)
        }
        listFaceHistory.add(item)
    }

    /**
     * Restores the newest snapshot into the existing PointF objects and then pops it. A size
     * mismatch leaves both the face list and the history unchanged.
     */
    fun undoFaceHistory() {
        if (listFaceHistory.isEmpty()) return

        val src = listFaceHistory[listFaceHistory.size - 1].points ?: return
        if (landmarksFaceApply.size != src.size) return

        for (i in landmarksFaceApply.indices) {
            landmarksFaceApply[i].set(src[i].x, src[i].y)
        }
        listFaceHistory.removeAt(listFaceHistory.size - 1)
    }

    /**
     * With the arrays null, getMeshVerticesApply returns null, and drawWarpedBitmap falls back to
     * an unwarped copy.
     */
    fun resetMeshes() {
        mVertices = null
        mVerticesSaved = null
        mVerticesApply = null
        center.set(-1.0f, -1.0f)
    }

    override fun clearBitmaps() {
        super.clearBitmaps()

        recycleBitmap(mBitmapFinal)
        recycleBitmap(mBitmapFEHelp)

        resetMeshes()

        clearFaceHistory()
        clearMeshHistory()

        landmarks.clear()
        landmarksFaceApply.clear()
        landmarksApply.clear()
    }

    /**
     * Also records the mode. A mode id outside the four constants leaves the help icon null.
     */
    fun loadHelpBitmap(res: Resources, feMode: Int) {
        currentFEMode = feMode
        recycleBitmap(mBitmapFEHelp)
        mBitmapFEHelp = null

        when (feMode) {
            modePush, modePull -> {
                mBitmapFEHelp = BitmapFactory.decodeResource(res, R.drawable.icon40_fw_move_help_w)
            }

            modeShrink, modeEnlarge -> {
                mBitmapFEHelp = BitmapFactory.decodeResource(res, R.drawable.icon40_fw_zoom_help_w)
            }
        }
    }

    /**
     * Vertex i for row y and column x is at i = y×65 + x, with x at index 2i and y at 2i+1. For a
     * 640-wide bitmap, the columns are 640×x/64 = 10 px apart. All three arrays start as the same
     * undistorted grid.
     */
    fun buildMesh(bmpW: Int, bmpH: Int) {
        mVertices = null
        val size = meshVertexCount * 2
        mVertices = FloatArray(size)

        mVerticesSaved = null
        mVerticesSaved = FloatArray(size)

        mVerticesApply = null
        mVerticesApply = FloatArray(size)

        val colsF = meshCols.toFloat()
        val rowsF = meshRows.toFloat()
        val widthF = bmpW.toFloat()
        val heightF = bmpH.toFloat()

        var vIndex = 0
        for (y in 0..meshRows) {
            val fy = heightF * y / rowsF
            for (x in 0..meshCols) {
                val fx = widthF * x / colsF
                if (mVertices != null) mVertices!![(vIndex shl 1)] = fx
                if (mVertices != null) mVertices!![(vIndex shl 1) + 1] = fy

                if (mVerticesSaved != null) mVerticesSaved!![(vIndex shl 1)] = fx
                if (mVerticesSaved != null) mVerticesSaved!![(vIndex shl 1) + 1] = fy

                if (mVerticesApply != null) mVerticesApply!![(vIndex shl 1)] = fx
                if (mVerticesApply != null) mVerticesApply!![(vIndex shl 1) + 1] = fy
                vIndex += 1
            }
        }
    }

    /**
     * Returns early without a view model or a draw bitmap; the callback is still stored in that
     * case. Face landmarks are loaded only while previewing.
     */
    fun start(cbFragment: FreeWarpCallback) {
        callbackFreeWarp = cbFragment

        val vm = this.mViewModel ?: return
        val bmp = mBitmapDraw ?: return
        mBitmapFinal = bmp.copy(Bitmap.Config.ARGB_8888, true)

        resetMeshes()
        clearHitState()
        buildMesh(bmp.width, bmp.height)

        val res = resources
        loadHelpBitmap(res, modePush)

        val isFace = vm.previewing
        if (isFace) {
            val pts = vm.faceResult?.faceData?.second?.landmarks
            val rectFace = vm.faceResult?.faceRect
            setFaceLandmarks(pts, rectFace)
        }
    }

    /**
     * If a guide is active with an uncommitted warp, only that stroke is discarded by restoring
     * apply from saved. Otherwise the latest face and mesh history entries are undone. The return
     * value is the number of mesh history entries left.
     */
    fun commitWarp(): Int {
        val saved = mVerticesSaved ?: return 0
        val apply = mVerticesApply ?: return 0
        if (saved.size != apply.size) return 0

        if (hasHitLandmark() && modified) {
            for (i in apply.indices) apply[i] = saved[i]
        } else {
            undoFaceHistory()
            undoMeshHistory()
        }

        clearHitState()
        return listMeshHistory.size
    }

    /**
     * Returns the drawn vertices only when the grid array exists with the length expected for a
     * 64×64 mesh.
     */
    fun getMeshVerticesApply(): FloatArray? {
        val v = mVertices
        if ((v != null) && (mVerticesApply != null) && (v.size == meshVertexCount * 2)) {
            return mVerticesApply
        }
        return null
    }

    /**
     * Renders the base bitmap through the mesh into mBitmapFinal, optionally clipped to a
     * rectangle. Without valid vertices, it copies the base bitmap unwarped.
     */
    fun drawWarpedBitmap(rect: Rect?) {
        val base = mBitmapDraw ?: return
        val canvas = Canvas(mBitmapFinal ?: return)

        if (rect != null) canvas.clipRect(rect)
        val verts = getMeshVerticesApply()
        if (verts != null) {
            val colors: IntArray? = null
            val paint = Paint()
            paint.isFilterBitmap = true
            paint.isAntiAlias = false
            canvas.drawBitmapMesh(base, meshCols, meshRows, verts, 0, colors, 0, paint)
        } else {
            canvas.drawBitmap(base, 0.0f, 0.0f, null)
        }
    }

    /**
     * Skipped while an animation runs.
     */
    override fun onFrameUpdate() {
        if (!isAnimating) drawWarpedBitmap(null)
    }

    /**
     * When cropped, the unwarped base is shown without a guide. Otherwise the warped bitmap is
     * drawn first and the guide is drawn over it, all in bitmap coordinates through vm.matrix.
     */
    override fun drawContent(canvas: Canvas) {
        val vm = mViewModel ?: return
        val bmBase = mBitmapDraw ?: return
        val bmDraw = mBitmapFinal ?: return

        canvas.withSave {
            canvas.concat(vm.matrix)
            if (vm.cropped) {
                canvas.drawBitmap(bmBase, 0.0f, 0.0f, null)
                return@withSave
            }

            canvas.drawBitmap(bmDraw, 0.0f, 0.0f, null)

            drawFeedback(canvas, vm.matrix, width / 2, height / 2, bmBase.width, isAnimating, animationPercent)
        }
    }

    /**
     * With no guide but a guide change or animation in progress, the circle is centred on the view
     * centre mapped back into bitmap coordinates, to preview the radius. With no guide otherwise,
     * nothing is drawn and an empty rect is returned. In pull mode, the inner circle is shifted by
     * the drag offset. The stroke fades once the animation passes 55%.
     */
    fun drawFeedback(
        canvas: Canvas,
        matrix: Matrix,
        view_cx: Int,
        view_cy: Int,
        bmpWidth: Int,
        isAnimationOn: Boolean,
        percentAnimation: Double
    ): RectF {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        paint.color = Color.WHITE

        var cx = 0f
        var cy = 0f
        var lx = 0f
        var ly = 0f

        if ((center.x < 0.0f) && (guideChanging || isAnimationOn)) {
            val inv = Matrix()
            matrix.invert(inv)

            val arr = floatArrayOf(view_cx.toFloat(), view_cy.toFloat())
            inv.mapPoints(arr)
            cx = arr[0]
            cy = arr[1]
        } else if ((center.x < 0.0f) || (center.y < 0.0f)) {
            return RectF(0.0f, 0.0f, 0.0f, 0.0f)
        } else {
            cx = center.x
            cy = center.y
            if (currentFEMode == modePull) {
                if (landmarks.isNotEmpty()) {
                    if (hitIndexLandmark >= 0) {
                        if (hitIndexLandmark < landmarks.size) {
                            if (landmarks.size == landmarksApply.size) {
                                lx = landmarksApply[hitIndexLandmark].x - landmarks[hitIndexLandmark].x
                                ly = landmarksApply[hitIndexLandmark].y - landmarks[hitIndexLandmark].y
                            }
                        }
                    }
                }
            }
        }

        if (isAnimationOn && (percentAnimation > 0.55)) {
            val ai = AppSettings.computeAlpha(percentAnimation, 0.55)
            paint.alpha = ai
        }

        canvas.drawCircle(cx, cy, radius, paint)
        if ((currentFEMode == modePull) || (currentFEMode == modeEnlarge)) {
            canvas.drawCircle(lx + cx, ly + cy, radius / 2.0f, paint)
        }

        val rectFeedback = buildFeedbackRect(cx, cy, radius, bmpWidth)
        return rectFeedback
    }

    /**
     * Packs a position into a RectF rather than bounds: left is x shifted by the radius toward the
     * image centre, top is y, and right is 1 or 2 for the side. For example, x = 100, r = 50 and
     * width 1000 give (150, y, 1, 0).
     */
    fun buildFeedbackRect(feedbackX: Float, feedbackY: Float, feMaxSize1: Float, imgW: Int): RectF {
        if (feedbackX < (imgW / 2.0f)) return RectF(feedbackX + feMaxSize1, feedbackY, 1.0f, 0.0f)
        return RectF(feedbackX - feMaxSize1, feedbackY, 2.0f, 0.0f)
    }

    /**
     * Turning the flag off refreshes the dirty rect and starts an 800 ms animation that fades the
     * preview circle.
     */
    override fun setFlag(flag: Boolean) {
        val vm = mViewModel ?: return
        vm.sketchOn = flag
        guideChanging = flag
        if (!flag) {
            updateDirtyRect()
            this.startAnimation(800)
        }
        invalidate()
    }

    /**
     * Used for the zoom modes. With the flag set, the face points are warped from their current
     * positions. Otherwise, every vertex is recomputed from the saved baseline into the apply
     * array, so repeated moves replace each other rather than accumulate.
     */
    fun warpByOffset(onZalleTix: Boolean, dy: Float) {
        val vertices: FloatArray? = mVertices
        val verticesApply: FloatArray? = mVerticesApply
        val verticesSaved: FloatArray? = mVerticesSaved

        if (vertices == null) return
        if (verticesApply == null) return
        if (verticesSaved == null) {
            return
        }

        if (landmarks.isEmpty()) return
        if (hitIndexLandmark < 0) return
        if (landmarks.size <= hitIndexLandmark) return
        if (landmarks.size != landmarksApply.size) return

        val cx = landmarks[hitIndexLandmark].x
        val cy = landmarks[hitIndexLandmark].y

        landmarksApply[hitIndexLandmark].y = cy + dy

        val radius1 = radius
        val radius2 = radius1 / 2.0f
        val rect = RectF(cx - radius1, cy - radius1, cx + radius1, cy + radius1)

        if (onZalleTix) {
            for (i in landmarksFaceApply.indices) {
                val moved = warpShrinkPoint(rect, landmarksFaceApply[i].x, landmarksFaceApply[i].y, cx, cy, dy, radius2)
                landmarksFaceApply[i].x = moved.x
                landmarksFaceApply[i].y = moved.y
            }
        } else {
            var vIndex = 0
            while (vIndex < vertices.size / 2) {
                val moved = warpShrinkPoint(
                    rect,
                    verticesSaved[vIndex shl 1],
                    verticesSaved[(vIndex shl 1) + 1],
                    cx, cy,
                    dy,
                    radius2
                )
                verticesApply[vIndex shl 1] = moved.x
                verticesApply[(vIndex shl 1) + 1] = moved.y
                vIndex++
            }
        }
        modified = true
    }

    /**
     * Points outside the circle's bounding box are returned unchanged. Each moved point keeps its
     * direction from the centre; only its distance changes to d − dy×factor, and the signs of vx
     * and vy restore the quadrant lost by asin of |vx|/d.
     */
    fun warpShrinkPoint(
        rectN: RectF?,
        x: Float,
        y: Float,
        cx: Float,
        cy: Float,
        dy: Float,
        r2: Float
    ): PointF {
        val result = PointF(0.0f, 0.0f)

        if (!rectN!!.contains(x, y)) {
            result.set(x, y)
            return result
        }

        val lam_dist = sqrt(((cx - x) * (cx - x)) + ((cy - y) * (cy - y)))
        // In shrink mode, the factor d/r is folded at 0.5 so that it peaks at half the radius, and
        // scaled by 0.8. For example, r = 100, d = 50 and dy = 20 give a factor of 0.4 and a new
        // distance of 42. A point exactly at the centre is left unchanged.
        if ((currentFEMode == modeShrink) && (lam_dist <= radius) && (lam_dist != 0.0f)) {
            val vx = x - cx
            val vy = y - cy
            val angle = asin(abs(vx / lam_dist))
            var factor = lam_dist / radius
            if (factor > 0.5f) factor = 1.0f - factor
            factor *= 0.8f
            if (factor < 0.0f) factor = 0.0f
            if (factor > 1.0f) factor = 1.0f
            val distAdjusted = lam_dist - dy * factor
            var nx = (sin(angle) * distAdjusted).toFloat()
            var ny = (cos(angle) * distAdjusted).toFloat()
            if (vx < 0.0f) nx = -nx
            if (vy < 0.0f) ny = -ny
            result.set(cx + nx, cy + ny)
            return result
        } else if ((currentFEMode == modeEnlarge) && (lam_dist >= r2)) {
            if (lam_dist >= radius) {
                result.set(x, y)
                return result
            }

            val vx = x - cx
            val vy = y - cy
            val angle = asin(abs(vx / lam_dist))
            var factor = (lam_dist - r2) / (radius - r2)
            if (factor > 0.5f) factor = 1.0f - factor
            factor *= 0.8f
            if (factor < 0.0f) factor = 0.0f
            if (factor > 1.0f) factor = 1.0f
            val distAdjusted = lam_dist - dy * factor
            var nx = (sin(angle) * distAdjusted).toFloat()
            var ny = (cos(angle) * distAdjusted).toFloat()
            if (vx < 0.0f) nx = -nx
            if (vy < 0.0f) ny = -ny
            result.set(cx + nx, cy + ny)
            return result
        } else if ((currentFEMode == modeShrink) || (currentFEMode == modeEnlarge)) {
            result.set(x, y)
        }

        return result
    }

    /**
     * The dp delta is scaled by 0.01, clamped to ±1, and multiplied by a quarter of the radius.
     * For example, 40 dp with r = 100 gives 0.4 × 25 = 10, and the magnitude never exceeds r/4.
     */
    fun applyZoomDelta(deltaPixels: Float) {
        lastZoomDy = 0.01f * deltaPixels
        if (lastZoomDy > 1.0f) lastZoomDy = 1.0f
        if (lastZoomDy < -1.0f) lastZoomDy = -1.0f
        lastZoomDy = lastZoomDy * (radius * 0.25f)
        warpByOffset(false, lastZoomDy)
    }

    /**
     * Push uses a linear falloff of 1 − d/r; for example, r = 100 and d = 25 move the point by
     * 0.75 of the offset. Pull moves points inside r/2 by the full offset and falls off linearly
     * across the outer ring; d = 75 gives 0.5.
     */
    fun warpPushPoint(
        rectN: RectF?,
        x: Float,
        y: Float,
        cx: Float,
        cy: Float,
        dx: Float,
        dy: Float,
        r2: Float
    ): PointF {
        var factor = 0f
        val result = PointF(0.0f, 0.0f)

        if (currentFEMode == modePush) {
            if (rectN!!.contains(x, y)) {
                val dist = sqrt(((cx - x) * (cx - x)) + ((cy - y) * (cy - y)))
                if (dist > radius) {
                    result.set(x, y)
                    return result
                }
                factor = 1.0f - (dist / radius)
                if (factor < 0.0f) factor = 0.0f
                if (factor > 1.0f) factor = 1.0f
                result.set(x + dx * factor, y + dy * factor)
                return result
            } else {
                result.set(x, y)
                return result
            }
        } else if (currentFEMode == modePull) {
            if (rectN!!.contains(x, y)) {
                val dist = sqrt(((cx - x) * (cx - x)) + ((cy - y) * (cy - y)))
                if (dist < r2) {
                    result.set(x + dx, y + dy)
                    return result
                } else if (dist < radius) {
                    factor = 1.0f - ((dist - r2) / (radius - r2))
                    if (factor < 0.0f) factor = 0.0f
                    if (factor > 1.0f) factor = 1.0f
                    result.set(x + dx * factor, y + dy * factor)
                    return result
                } else {
                    result.set(x, y)
                    return result
                }
            } else {
                result.set(x, y)
                return result
            }
        }

        return result
    }

    /**
     * The offset is the dragged position minus the original guide point. A zero radius returns
     * early, because pull's falloff divides by radius − r/2.
     */
    fun warpMesh(onZalleTix: Boolean) {
        val vertices: FloatArray? = mVertices
        val verticesApply: FloatArray? = mVerticesApply
        val verticesSaved: FloatArray? = mVerticesSaved

        if (vertices == null) return
        if (verticesApply == null) return
        if (verticesSaved == null) {
            return
        }

        if (landmarks.isEmpty()) return
        if (hitIndexLandmark < 0) return
        if (landmarks.size <= hitIndexLandmark) return
        if (landmarks.size != landmarksApply.size) return

        if (radius == 0.0f) {
            return
        }
        val cx = landmarks[hitIndexLandmark].x
        val cy = landmarks[hitIndexLandmark].y
        val dx = landmarksApply[hitIndexLandmark].x - cx
        val dy = landmarksApply[hitIndexLandmark].y - cy

        val radius1 = radius
        val radius2 = radius1 / 2.0f
        val rect = RectF(cx - radius1, cy - radius1, cx + radius1, cy + radius1)

        if (onZalleTix) {
            if (landmarksFaceApply.isNotEmpty()) {
                for (i in landmarksFaceApply.indices) {
                    val moved = warpPushPoint(rect, landmarksFaceApply[i].x, landmarksFaceApply[i].y, cx, cy, dx, dy, radius2)
                    landmarksFaceApply[i].x = moved.x
                    landmarksFaceApply[i].y = moved.y
                }
            }
        } else {
            var vIndex = 0
            while (vIndex < vertices.size / 2) {
                val moved = warpPushPoint(rect, verticesSaved[vIndex shl 1], verticesSaved[(vIndex shl 1) + 1], cx, cy, dx, dy, radius2)
                verticesApply[vIndex shl 1] = moved.x
                verticesApply[(vIndex shl 1) + 1] = moved.y
                vIndex++
            }
        }
        modified = true
    }

    /**
     * The indexed assignment on center resolves to PointF.set(px, py). Only one landmark exists,
     * at index 0, and its apply copy starts equal to it.
     */
    fun selectLandmark(px: Float, py: Float, bmWidth: Int, bmHeight: Int) {
        if ((px < 0.0f) || (py < 0.0f) || (px >= bmWidth) || (py >= bmHeight)) return

        center[px] = py
        landmarks.clear()
        landmarks.add(PointF(px, py))
        copyLandmarksToApply()
        hitTestPoint.set(px, py)
        hitIndexLandmark = 0
        modified = false
    }

    fun clearHitTestPoint() {
        hitTestPoint.set(-1.0f, -1.0f)
    }

    /**
     * Snapshots mVerticesSaved, which still holds the state from before the stroke, so that an
     * undo returns to the state preceding the latest stroke.
     */
    fun pushMeshHistory() {
        if (!modified) {
            return
        }

        val src = mVerticesSaved ?: return
        val dim = src.size
        if (dim == 0) {
            return
        }

        if (listMeshHistory.size >= historyLimit) listMeshHistory.removeAt(0)
        val item = MeshHistoryEntry()

        item.values = FloatArray(dim)
        for (i in 0..<dim) {
            if (item.values != null) src[i].also {
                item.values!![i] = it
            }
        }

        listMeshHistory.add(item)
        modified = false
    }

    /**
     * Only the drawn array is restored here. The next addGuideAt copies it into mVerticesSaved
     * before any further warp.
     */
    fun undoMeshHistory() {
        if (listMeshHistory.size == 0) 
            return

        val src =  listMeshHistory[listMeshHistory.size - 1].values ?: return
        val dest = mVerticesApply ?: return

        if (dest.isEmpty()) return
        if (src.size != dest.size) return

        for (i in dest.indices) dest[i] = src[i]
        listMeshHistory.removeAt(listMeshHistory.size - 1)
    }

    fun clearHitState() {
        center.set(-1.0f, -1.0f)
        landmarks.clear()
        landmarksApply.clear()

        clearHitTestPoint()
        hitIndexLandmark = -1
    }

    /**
     * Maps view coordinates to bitmap coordinates through the inverted view matrix. A point inside
     * the bitmap becomes the guide, and the current warp becomes the new baseline; a point outside
     * clears the guide.
     */
    fun addGuideAt(x: Float, y: Float): Boolean {
        val vm = mViewModel ?: return false

        val imgW = mBitmapBase?.width ?: return false
        val imgH = mBitmapBase?.height ?: return false

        val inv = Matrix()
        vm.matrix.invert(inv)

        val pt = floatArrayOf(x, y)
        inv.mapPoints(pt)

        val qx = pt[0]
        val qy = pt[1]

        if ((qx >= 0.0f) && (qy >= 0.0f) && (qx < imgW) && (qy < imgH)) {
            selectLandmark(pt[0], pt[1], imgW, imgH)
            copyApplyToSaved()
            return true
        }

        clearHitState()
        return false
    }

    /**
     * Takes the circle's bounds padded by 10% and clamps them to the bitmap. For example, center
     * (50,50) with r = 100 gives a left of −60, which is clamped to 0.
     */
    fun updateDirtyRect() {
        mBitmapFinal ?: return

        if (!hasHitLandmark()) return

        val kRadius = radius * 1.1f
        val left0 = (center.x - kRadius).toInt()
        val top0 = (center.y - kRadius).toInt()
        val right0 = (center.x + kRadius).toInt()
        val bottom0 = (center.y + kRadius).toInt()

        rectDirty.left = left0
        rectDirty.top = top0
        rectDirty.right = right0
        rectDirty.bottom = bottom0

        if (rectDirty.left < 0) rectDirty.left = 0
        if (rectDirty.top < 0) rectDirty.top = 0

        // The right and bottom edges are clamped to width − 1 and height − 1.
        if (rectDirty.right >= mBitmapFinal!!.width) rectDirty.right = mBitmapFinal!!.width - 1
        if (rectDirty.bottom >= mBitmapFinal!!.height) rectDirty.bottom = mBitmapFinal!!.height - 1
    }

    /**
     * Returns the stored PointF itself, so callers that change it change the list in place.
     */
    fun getLandmarkAt(landmark: ArrayList<PointF>, idx: Int): PointF? {
        if (idx < 0) return null
        if (landmark.size <= idx) {
            return null
        }
        val xy = landmark[idx]
        return xy
    }

    fun copyApplyToSaved() {
        val src = mVerticesApply
        val dst = mVerticesSaved ?: return

        if (src == null) return
        if (src.size != dst.size) return

        for (i in src.indices) dst[i] = src[i]
    }

    fun copyLandmarksToApply() {
        landmarksApply.clear()
        for (i in landmarks.indices) {
            val src = landmarks[i]
            val p = PointF(src.x, src.y)
            landmarksApply.add(p)
        }
    }

    /**
     * Drops the active guide, swaps the help icon, and starts a 600 ms animation so that the
     * preview circle appears at the view centre.
     */
    fun setCurrentMode(feMode: Int) {
        clearHitState()
        val res = resources
        loadHelpBitmap(res, feMode)
        startAnimation(600)
        invalidate()
    }

    /**
     * Positions the guide at the original tap point plus half the total drag, not incrementally,
     * because the deltas are measured from the drag start.
     */
    fun moveLandmark(dx: Float, dy: Float) {
        val ptAfter = getLandmarkAt(landmarksApply, hitIndexLandmark) ?: return

        val nx = hitTestPoint.x + dx * dragScale
        val ny = hitTestPoint.y + dy * dragScale
        ptAfter.set(nx, ny)
        warpMesh(false)
    }

    /**
     * Each face point is drawn as a filled white dot with radius 2 in the current canvas
     * coordinates, and only while previewing.
     */
    fun drawFaceLandmarks(canvas: Canvas) {
        val vm = mViewModel ?: return
        if (!vm.previewing) return

        if (landmarksFaceApply.isEmpty()) 
            return

        val paint = Paint()
        paint.setStrokeWidth(3.0f)
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL

        for (i in landmarksFaceApply.indices) {
            canvas.drawCircle(landmarksFaceApply[i].x, landmarksFaceApply[i].y, 2.0f, paint)
        }
    }
}
