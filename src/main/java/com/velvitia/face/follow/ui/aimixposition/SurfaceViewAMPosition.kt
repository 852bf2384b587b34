/*
 * A face-warp view that lays a natively processed face image over a base image and lets the user
 * place, erase, blend and add hair to it, one step at a time. The PositionStep stored by
 * setCurrentStep picks both the drawing routine in drawContent and the touch handler in
 * onTouchEvent. The view holds three bitmaps: mBmpTargetBase is a reference copy, mBmpTargetDraw
 * is the image shown and edited, and mBmpTargetExtra is an optional hair layer drawn through
 * paintExtra. Position edits rebuild targetMatrix from scale, rotation, translation and
 * targetDelta around pivot, and saveTransform and restoreTransform snapshot and roll back those
 * values. Erase strokes are mapped into target-image pixels, stored in the view model's
 * positionState, and later written into the draw bitmap by commitDrawBitmap.
 */
package com.velvitia.face.follow.ui.aimixposition

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import app.consent.DensityUtil
import app.consent.FileUtil
import app.editor.FaceWarpView
import com.velvitia.face.follow.ui.aimixposition.AIMixPositionFragment.PositionStep
import com.velvitia.face.follow.util.NativeProcessor

class SurfaceViewAMPosition : FaceWarpView {
    private var fragment: AIMixPositionFragment? = null

    /**
     * Reference copy of the processed face. loadFaceTarget and reloadBitmapTarget fill it,
     * copyDrawToBase replaces it, and commitDrawBitmap reads it as the clean source.
     */
    var mBmpTargetBase: Bitmap? = null
    /**
     * The bitmap drawn in every step. Erase paths, hair merges and transform baking all change
     * this one.
     */
    var mBmpTargetDraw: Bitmap?  = null
    var mBmpTargetExtra : Bitmap? = null //extra result...
    /**
     * When true, drawEraseStep draws the brush circle at the view centre instead of at the last
     * touch point.
     */
    var mUpdatingProgress = false // paint moving circle or not

    /**
     * Maps target-bitmap pixels into base-image pixels. Only updateMatrix rebuilds it, so any
     * change to pivot, scale, rotation, translation or targetDelta is invisible until updateMatrix
     * runs.
     */
    private val targetMatrix = Matrix()
    private val displayMatrix = Matrix()

    private var rotation = 0f
    private var savedRotation = 0f

    private val lastTouchPoint = PointF()
    private var pivot = PointF()
    private var translation = PointF()
    private var savedTranslation = PointF() // to go back to original
    private var scale = PointF(1.0f, 1.0f)
    private var savedScale = PointF(1.0f, 1.0f) // to go back to original

    val targetDelta = Point(0, 0) // delta move by previewOffset
    /**
     * Snapshot of targetDelta taken by saveTransform and put back by restoreTransform.
     */
    private var savedTargetDelta = Point(0, 0)

    private val paint = Paint()

    /**
     * Last erase point in target-bitmap coordinates. It is used to place the brush circle while
     * mode is 10.
     */
    private val pathPoint = PointF()

    private val circlePaint = Paint()
        .apply {
            color = Color.WHITE
            alpha = 170
            strokeWidth = 3f
            style = Paint.Style.FILL_AND_STROKE
        }

    /**
     * Defaults to STEP_POSHOME, so drawing and touch follow the home behaviour until
     * setCurrentStep is called.
     */
    private var currentStep: PositionStep = PositionStep.STEP_POSHOME

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun onBindData() {
        getTAG()
    }

    override fun onFrameUpdate() {
    }

    /**
     * Only the stored step matters, because every branch below is empty. Nothing is redrawn until
     * something else calls invalidate.
     */
    fun setCurrentStep(step: PositionStep) {
        currentStep = step
        when (step) {
            PositionStep.STEP_POSHOME -> {
            }
            PositionStep.STEP_POSITION -> {

            }
            PositionStep.STEP_ERASE -> {

            }
            PositionStep.STEP_BLEND ->{

            }
            PositionStep.STEP_HAIR ->{

            }
            else -> {
            }
        }
    }

    fun setFragment(fragment: AIMixPositionFragment) {
        this.fragment = fragment
    }

    /**
     * The previous hair layer goes to recycleBitmap before the new one is stored. The view then
     * releases bmp itself through recycleHairExtra, recycleBitmaps, setTargetBitmaps or onDestroy.
     */
    fun setTargetHairExtraBitmap(bmp: Bitmap){
        recycleHairExtra()
        mBmpTargetExtra = bmp
    }

    fun recycleHairExtra(){
        recycleBitmap(mBmpTargetExtra)
        mBmpTargetExtra = null
    }

    /**
     * Rebuilds the matrix but does not invalidate, so the new offset shows on the next redraw.
     */
    fun setTargetDeltaXY(deltaXY: Point) {
        targetDelta.set(deltaXY.x, deltaXY.y)
        updateMatrix()
    }

    /**
     * Rotation adds up: two calls with 15 give 30 degrees around the current pivot.
     */
    fun rotateBy(degree: Float) {
        rotation += degree
        updateMatrix()
        invalidate()
    }

    /**
     * 인공신경망처리본을 base기준에서 어긋나지 않게 출력결과를 얻는다.
     */
    fun loadFaceTarget(defaultFaceValue : Int, drawNow : Boolean = true) {
        // Returns without changes when there is no view model or no mask. Otherwise it decodes
        // faceData, runs the native face-type pass into a new draw bitmap of the same size, and
        // copies the result into a fresh base bitmap.
        val _viewModel = mViewModel ?: return
        val mask = _viewModel.maskValues ?: return
        val faceData = _viewModel.faceData
        recycleBitmap(mBmpTargetBase)
        mBmpTargetBase = null

        recycleBitmap(mBmpTargetDraw)
        mBmpTargetDraw = null

        //input image
        val bRef = BitmapFactory.decodeFile(faceData)

        //prepare - use original size
        val w = bRef.width
        val h = bRef.height
        val w0 = bRef.width
        val h0 = bRef.height
        mBmpTargetDraw = Bitmap.createBitmap(w0, h0, Bitmap.Config.ARGB_8888)

        // The native call writes into mBmpTargetDraw, so the decoded source can be released right
        // after it.
        NativeProcessor.getInstance().nativeAIMixFaceType(bRef, mBmpTargetDraw!!, defaultFaceValue, mask)
        recycleBitmap(bRef)

        mBmpTargetBase = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(mBmpTargetBase!!)
        canvas.drawBitmap(mBmpTargetDraw!!, 0f, 0f, null)

        // Records the path so reloadBitmapTarget can find it again through lastImagePath.
        _viewModel.positionState.addImage(faceData)
        // 204 of 255 is 80 percent opacity for the overlay drawn with paint.
        paint.alpha = 204
        // Example: touchPoint (500, 400) and previewOffset (20, -10) give pivot (480, 410).
        // updateMatrix then adds (20, -10), so the pivot lands back on the touch point.
        targetDelta.set(_viewModel.previewOffset.x, _viewModel.previewOffset.y)
        // The pivot is stored before updateMatrix, so this matrix already uses the new pivot.
        setPivot((_viewModel.touchPoint.x - targetDelta.x).toFloat(), (_viewModel.touchPoint.y - targetDelta.y).toFloat())
        updateMatrix()

        if (drawNow)
            invalidate()
    }

    /**
     * Clears bmp, then paints srcBitmap through targetMatrix, writing the current scale, rotation
     * and translation into the pixels. The result is in base-image space, so bmp should be the
     * size of the base image.
     */
    fun drawTransformed(bmp : Bitmap, srcBitmap : Bitmap? = mBmpTargetDraw) {
        if (srcBitmap == null) return

        bmp.eraseColor(Color.TRANSPARENT)

        val cb = Canvas(bmp)

        cb.concat(targetMatrix)

        cb.drawBitmap(srcBitmap, 0f, 0f, null)
    }

    /**
     * Writes into mBitmapBase in place: the base copy at full opacity, then the draw bitmap at
     * paintExtra alpha. It does nothing if any of the three bitmaps is missing.
     */
    fun composeBitmaps(){
        val tgtBitmap = mBitmapBase ?: return
        val srcBase = mBmpTargetBase ?: return
        val srcDraw = mBmpTargetDraw ?: return

        val tgtCanvas = Canvas(tgtBitmap)

        tgtCanvas.drawBitmap(srcBase, 0f, 0f, null)
        tgtCanvas.drawBitmap(srcDraw, 0f, 0f, paintExtra)
    }

    /**
     * Returns a new bitmap the size of mBitmapBase. It holds the draw bitmap at full opacity plus
     * the hair layer at paintExtra alpha. mBitmapBase itself is not painted in, so areas the draw
     * bitmap leaves empty stay transparent.
     */
    fun createComposite(): Bitmap?{
        val base = mBitmapBase ?: return null
        val srcDraw = mBmpTargetDraw ?: return null

        val tgtBitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)

        val tgtCanvas = Canvas(tgtBitmap)
        tgtCanvas.drawBitmap(srcDraw, 0f, 0f, null)
        mBmpTargetExtra?.let{
            tgtCanvas.drawBitmap(it, 0f, 0f, paintExtra)
        }

        return tgtBitmap
    }

    /**
     * copy -  draw => base
     */
    fun copyDrawToBase(){
        // The old base is released before it is replaced by a bitmap made from the current draw
        // bitmap.
        val drawFace = mBmpTargetDraw ?: return
        recycleBitmap(mBmpTargetBase)
        mBmpTargetBase = null
        mBmpTargetBase = Bitmap.createBitmap(drawFace)
    }

    /**
     * Paints the hair layer into the draw bitmap permanently, then refreshes the base so both hold
     * the merged result. The draw bitmap must be mutable for the Canvas.
     */
    fun mergeHairIntoDraw() {
        val tgtCanvas = mBmpTargetDraw ?: return
        val srcExtra = mBmpTargetExtra ?: return

        Canvas(tgtCanvas).also{
            it.drawBitmap(srcExtra, 0f, 0f, paintExtra)
        }
        copyDrawToBase()
    }

    /**
     * Releases and clears all three target bitmaps, the same as onDestroy.
     */
    fun recycleBitmaps() {
        recycleBitmap(mBmpTargetBase)
        mBmpTargetBase = null
        recycleBitmap(mBmpTargetDraw)
        mBmpTargetDraw = null
        recycleBitmap(mBmpTargetExtra)
        mBmpTargetExtra = null
    }

    /**
     * The hair layer is released along with the old base and draw bitmaps. alpha is a percentage
     * from 0 to 100 that setPaintAlpha converts for paintExtra.
     */
    fun setTargetBitmaps(bmpTargetBase : Bitmap, bmpTargetDraw : Bitmap, alpha : Int) {
        recycleBitmaps()
        mBmpTargetBase = bmpTargetBase
        mBmpTargetDraw = bmpTargetDraw
        this.setPaintAlpha(alpha)
        this.invalidate()
    }

    /**
     * Rebuilds the bitmaps from the last image path in positionState. If that path is the
     * temporary base-target path, the native pass runs again using the fragment's
     * selectedFaceValue (0 without a fragment) and the mask. Otherwise the decoded file becomes
     * the base directly.
     */
    fun reloadBitmapTarget() {
        val _viewModel = mViewModel ?: return
        val faceData = _viewModel.positionState.lastImagePath ?: return

        val drawHistory = _viewModel.positionState.dataList.lastOrNull()

        recycleBitmap(mBmpTargetBase)
        mBmpTargetBase = null
        recycleBitmap(mBmpTargetDraw)
        mBmpTargetDraw = null

        val bRefDraw = BitmapFactory.decodeFile(faceData)
        mBmpTargetDraw = Bitmap.createBitmap(bRefDraw.width, bRefDraw.height, Bitmap.Config.ARGB_8888)

        getTAG() + "[reloadBitmapTarget] : ${faceData}"

        if(faceData == FileUtil.INSTANCE.getTmpBaseTargetPath(context)){
            val fragment = mFragment as? AIMixPositionFragment

            val defaultFaceValue = fragment?.selectedFaceValue ?: 0
            val maskValues = _viewModel.maskValues ?: return

            NativeProcessor.getInstance().nativeAIMixFaceType(bRefDraw, mBmpTargetDraw!!, defaultFaceValue, maskValues)
            //prepare - use original size
            recycleBitmap(bRefDraw)
            val w = mBmpTargetDraw!!.width ; val h = mBmpTargetDraw!!.height
            mBmpTargetBase = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(mBmpTargetBase!!)
            canvas.drawBitmap(mBmpTargetDraw!!, 0f, 0f, null)
        }else{
            mBmpTargetBase = bRefDraw
        }
    }

    /**
     * Only stores the pivot. The matrix picks it up on the next updateMatrix.
     */
    fun setPivot(xx: Float, yy: Float) = pivot.set(xx, yy)

    /**
     * The order is scale about the pivot, then rotate about the pivot, then translate. Example:
     * scale (1.2, 1) with pivot (100, 100) moves (200, 100) to (220, 100). A 90 degree rotation
     * turns that into (100, 220). Translation (5, 0) plus delta (20, -10) gives (125, 210).
     */
    private fun updateMatrix() {
        targetMatrix.reset()
        targetMatrix.postScale(scale.x, scale.y, pivot.x, pivot.y)
        targetMatrix.postRotate(rotation, pivot.x, pivot.y)
        targetMatrix.postTranslate(translation.x + targetDelta.x, translation.y + targetDelta.y)
    }

    /**
     * The pivot is not restored, and there is no invalidate. Before any saveTransform, this
     * returns to zero rotation, zero translation, zero delta and unit scale.
     */
    fun restoreTransform() {
        rotation = savedRotation
        translation.set(savedTranslation)
        targetDelta.set(savedTargetDelta.x, savedTargetDelta.y)
        scale.set(savedScale)
        updateMatrix()
    }

    fun setUpdatingFlag(updating: Boolean) {
        mUpdatingProgress = updating
        invalidate()
    }

    /**
     * Copies the values into separate objects, so later edits do not change the snapshot.
     */
    fun saveTransform() {
        savedRotation = rotation
        savedTranslation.set(translation)
        savedTargetDelta.set(targetDelta.x, targetDelta.y)
        savedScale.set(scale)
    }

    override fun refitImage() {
        fitToFace(1.3f)
    }

    //composite canvas
    private fun drawPositionHome(canvas: Canvas) {
        // The base goes through the view model matrix first. The target then goes through that
        // matrix plus targetMatrix, which is why targetMatrix works in base-image pixels. save and
        // restore keep both matrices off later drawing.
        val _viewModel = mViewModel ?: return
        val bitmapComp = mBitmapBase ?: return

        canvas.save()

        //base matrix
        val matrix = _viewModel.matrix
        //base - transformed
        canvas.concat(matrix)
        canvas.drawBitmap(bitmapComp, 0f, 0f, null)

        //target - transformed by the target matrix
        mBmpTargetDraw?.let {
            canvas.concat(targetMatrix)
            canvas.drawBitmap(it, 0f, 0f, paint)
        }

        canvas.restore()
    }


    /**
     * Radius is half of 10 percent of width plus height, scaled from 0.5 to 1.5 by strength.
     * Example: a 1000x800 base with strength 50 gives 90, strength 0 gives 45, and strength 100
     * gives 135. The erase circle then uses half of this size.
     */
    fun setBlendStrength(blendStrength: Int){
        val refBitmap = mBmpTargetBase ?: return

        val radius = (refBitmap.width + refBitmap.height) * 0.1f / 2 * (0.5f + blendStrength * 0.01f)

        mViewModel?.positionState?.updateBrushSize(radius)
    }

    fun setPaintAlpha(value : Int){
        // Converts a percentage to the 0..255 range and clamps it. For example, 40 becomes 102 and
        // 120 becomes 306, which is clamped to 255.
        val intValue = (value.toFloat() / 100 * 255).toInt()
        val normValue = when {
            intValue < 0 -> 0
            intValue > 255 -> 255
            else -> intValue
        }
        paintExtra.alpha = normValue
        getTAG() + "  [ updateSeekbarPaintExtra : ${value} ]"
    }


    /**
     * Only one axis changes per call, so uneven stretching is possible.
     */
    fun setScaleAxis(value: Int, isVertical: Boolean) {
        val scaleFactor = progressToScale(value)

        // True changes scale.y and false changes scale.x. The other axis keeps its value.
        if (isVertical) {
            scale.y = scaleFactor
        } else {
            scale.x = scaleFactor
        }
        updateMatrix()
        invalidate()
    }


    /**
     * Maps 0..100 linearly onto 0.5..1.5 and clamps values outside that range. For example, 50
     * gives 1.0 and 25 gives 0.75.
     */
    private fun progressToScale(progress: Int): Float {
        return when {
            progress < 0 -> 0.5f  // Min zoom out (50%)
            progress > 100 -> 1.5f // Max zoom in (150%)
            else -> 0.5f + (progress / 100f) * (1.5f - 0.5f)
        }
    }

    /**
     * Draws the same layers as drawPositionHome.
     */
    private fun drawPositionStep(canvas: Canvas) {
        val bitmapComp = mBitmapBase ?: return
        val _viewModel = mViewModel ?: return
        canvas.save()

        //base matrix
        val matrix = _viewModel.matrix
        canvas.concat(matrix)
        canvas.drawBitmap(bitmapComp, 0f, 0f, null)

        //target - transformed by the target matrix
        mBmpTargetDraw?.let {
            canvas.concat(targetMatrix)
            canvas.drawBitmap(it, 0f, 0f, paint)
        }

        canvas.restore()
    }

    /**
     * Alpha comes from alphaPercent when the view is built and is later set by setPaintAlpha.
     * Dither, anti-alias and bitmap filtering are off, so scaled pixels are not smoothed.
     */
    val paintExtra = Paint().apply{
        alpha = ((AIMixPositionFragment.alphaPercent().toDouble() / 100) * 255).toInt()
        isDither = false
        isAntiAlias = false
        isFilterBitmap = false
    }

    /**
     * The draw bitmap is painted without targetMatrix, so it lines up only when it is already in
     * base-image space. The hair layer sits on top at paintExtra alpha.
     */
    private fun drawContentHair(canvas: Canvas){
        val _viewModel = mViewModel ?: return
        val bitmapComp = mBitmapBase ?: return
        canvas.save()

        val matrix = _viewModel.matrix
        canvas.concat(matrix)
        canvas.drawBitmap(bitmapComp, 0f, 0f, null)

        mBmpTargetDraw?.let{
            canvas.drawBitmap(it, 0f, 0f, null)
            mBmpTargetExtra?.let { hair ->
                canvas.drawBitmap(hair, 0f, 0f, paintExtra)
            }
        }

        canvas.restore()
    }

    /**
     * The outer save count is kept because the inner save may be restored inside the branch.
     * restoreToCount unwinds whatever is left either way.
     */
    private fun drawEraseStep(canvas: Canvas) {
        val bitmapComp = mBitmapBase ?: return
        val _viewModel = mViewModel ?: return
        val saveCount = canvas.save()

        //base matrix
        val matrix = _viewModel.matrix
        canvas.concat(matrix)
        canvas.drawBitmap(bitmapComp, 0f, 0f, null)

        mBmpTargetDraw?.let {
            canvas.save()
            canvas.concat(targetMatrix)

            // positionState draws the in-progress stroke into the draw bitmap before that bitmap
            // is painted.
            _viewModel.positionState.drawCurrentPath(it)

            canvas.drawBitmap(it, 0f, 0f, paint)

            if (mUpdatingProgress) {
                // Dropping targetMatrix here leaves only the view model matrix. The circle is then
                // placed in base-image space at the point under the view centre.
                canvas.restore()

                val srcPoint = floatArrayOf(width / 2f, height / 2f)
                val dstPoint = floatArrayOf(0f, 0f)

                val inverseMatrix = Matrix()
                // Map the view centre back into image space
                _viewModel.matrix.invert(inverseMatrix)
                inverseMatrix.mapPoints(dstPoint, srcPoint)
                getTAG() + " cx : ${srcPoint[0]}, ${srcPoint[1]}, dst: ${dstPoint[0]}, ${dstPoint[1]}"
                canvas.drawCircle(
                    dstPoint[0],
                    dstPoint[1],
                    _viewModel.positionState.brushSize / 2f,
                    circlePaint
                )
            } else if (mode == 10) {
                canvas.drawCircle(
                    pathPoint.x,
                    pathPoint.y,
                    _viewModel.positionState.brushSize / 2f,
                    circlePaint
                )
            }
        }

        canvas.restoreToCount(saveCount)
    }

    /**
     * Draws the base at full opacity and the draw bitmap over it at paintExtra alpha. Neither uses
     * targetMatrix, and nothing is drawn unless both bitmaps exist.
     */
    private fun drawBlendStep(canvas: Canvas) {
        val _viewModel = mViewModel ?: return
        val bitmapTarget = mBmpTargetBase ?: return
        val bitmapDraw = mBmpTargetDraw ?: return //ai result
        canvas.save()

        val matrix = _viewModel.matrix
        canvas.concat(matrix)
        canvas.drawBitmap(bitmapTarget, 0f, 0f, null)
        canvas.drawBitmap(bitmapDraw, 0f, 0f, paintExtra)
        canvas.restore()
    }


    /**
     * Any step not listed, such as STEP_FACETYPE, draws like the position step.
     */
    override fun drawContent(canvas: Canvas) {
        when (currentStep) {
            PositionStep.STEP_POSHOME -> drawPositionHome(canvas)
            PositionStep.STEP_POSITION -> drawPositionStep(canvas)
            PositionStep.STEP_HAIR -> drawContentHair(canvas)
            PositionStep.STEP_ERASE -> drawEraseStep(canvas)
            PositionStep.STEP_BLEND -> drawBlendStep(canvas)
            else -> drawPositionStep(canvas)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        // STEP_POSHOME, STEP_HAIR and any other unlisted step fall through to onPositionTouch.
        val handled = when (currentStep) {
            PositionStep.STEP_POSITION -> {
                onPositionTouch(event)
            }
            PositionStep.STEP_ERASE -> {
                onEraseTouch(event)
            }
            PositionStep.STEP_BLEND -> {
                onBlendTouch(event)
            }
            PositionStep.STEP_FACETYPE -> {
                onFaceTypeTouch(event)
            }
            else -> {
                onPositionTouch(event)
            }
        }

        return handled
    }

    /**
     * Consumes every event without acting on it.
     */
    private fun onFaceTypeTouch(paramMotionEvent: MotionEvent): Boolean {
        return true
    }

    /**
     * Handles only multi-touch gestures. It returns true even when nothing was handled, so the
     * event stream keeps coming to this view.
     */
    private fun onBlendTouch(event: MotionEvent): Boolean{
        var handled = false

        if (handleMultiTouch(event)) {
            handled = true
        }

        if(handled)
            invalidate()

        return true
    }

    /**
     * Multi-touch gestures win first. A single finger starts in mode 10 and becomes a drag (mode
     * 1) once it moves more than 9 px from start.
     */
    private fun onPositionTouch(event: MotionEvent): Boolean {
        var handled = false

        if (handleMultiTouch(event)) {
            handled = true
        }

        if (handled) {
            invalidate()
            return true
        }

        val x = event.x
        val y = event.y
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                mode = 10
                lastTouchPoint.set(x, y)
                handled = true
            }

            MotionEvent.ACTION_MOVE -> {
                if (mode == 10) {
                    val dis = distance(start.x, start.y, x, y)
                    if (dis > 9) {
                        mode = 1
                        lastTouchPoint.set(x, y)
                    }
                } else if (mode == 1) {
                    val dx = x - lastTouchPoint.x
                    val dy = y - lastTouchPoint.y

                    // unitMovedPx is pixels per dp, so translation grows in dp units. At density 3
                    // it is 3, and a 30 px finger move adds 10 to translation.
                    val unitMovedPx = DensityUtil.dpToPx(context, 10) / 10f
                    translation.x += dx / unitMovedPx // 1 unit per 10dp
                    translation.y += dy / unitMovedPx
                    lastTouchPoint.set(x, y)
                    updateMatrix()
                }
                handled = true
            }

            // Lifting a finger ends the gesture without touching translation.
            MotionEvent.ACTION_UP -> {
                mode = 0
                handled = true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                mode = 0
                handled = true
            }
        }

        if (handled) {
            invalidate()
        }
        return handled
    }

    /**
     * Multi-touch gestures return early, before any path point is added. Single-finger points go
     * from screen coordinates into draw-bitmap coordinates, so paths line up with the bitmap
     * whatever the zoom and placement.
     */
    private fun onEraseTouch(event: MotionEvent): Boolean {
        val _viewModel = mViewModel ?: return false
        var handled = false
        if (handleMultiTouch(event)) {
            invalidate()
            return true
        }

        val path = _viewModel.positionState.currentPath

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                mode = 10

                val invertMatrix = Matrix()
                val modelMatrix = Matrix(_viewModel.matrix)
                // preConcat applies targetMatrix first and the view model matrix second, matching
                // the order used when drawing. Inverting that maps the screen back to target
                // pixels.
                modelMatrix.preConcat(targetMatrix)
                modelMatrix.invert(invertMatrix)

                val points = floatArrayOf(event.x, event.y)
                invertMatrix.mapPoints(points)

                path.moveTo(points[0], points[1])
                pathPoint.set(points[0], points[1])
                handled = true
            }

            MotionEvent.ACTION_MOVE -> {
                val points = floatArrayOf(event.x, event.y)
                val invertMatrix = Matrix()
                val modelMatrix = Matrix(_viewModel.matrix)
                modelMatrix.preConcat(targetMatrix)
                modelMatrix.invert(invertMatrix)

                invertMatrix.mapPoints(points)
                path.lineTo(points[0], points[1])
                pathPoint.set(points[0], points[1])
                handled = true
            }

            MotionEvent.ACTION_UP -> {
                mode = 0
                // The stroke is closed in positionState before the fragment is told, so the
                // fragment sees it as finished.
                _viewModel.positionState.finishCurrentPath()
                val fragment = mFragment as? AIMixPositionFragment?
                fragment?.onEraseStrokeFinished()
                handled = true
            }

            // A second finger lifting resets the mode but does not finish the path.
            MotionEvent.ACTION_POINTER_UP -> {
                mode = 0
                handled = true
            }
        }

        if (handled) {
            invalidate()
        }
        return handled
    }

    /**
     * Releases and clears the three target bitmaps this view owns. mBitmapBase is not touched
     * here.
     */
    fun onDestroy() {
        recycleBitmap(mBmpTargetBase)
        mBmpTargetBase = null
        recycleBitmap(mBmpTargetDraw)
        mBmpTargetDraw = null
        recycleBitmap(mBmpTargetExtra)
        mBmpTargetExtra = null
    }

    /**
     * Writes the current transform into a new base-sized draw bitmap. drawTransformed reads the
     * old draw bitmap before it is released. The base bitmap is released and left null.
     */
    fun resetDrawBitmap() {
        val refBitmap = mBitmapBase ?: return

        recycleBitmap(mBmpTargetBase)
        mBmpTargetBase = null

        val tgtBitmap = Bitmap.createBitmap(refBitmap.width, refBitmap.height, Bitmap.Config.ARGB_8888)
        drawTransformed(tgtBitmap)

        recycleBitmap(mBmpTargetDraw)
        mBmpTargetDraw = tgtBitmap
    }

    /**
     * Needs both base and draw. The two bitmaps must share a size, since the base is copied at the
     * origin without scaling.
     */
    fun commitDrawBitmap() {
        val tgtBitmap = mBmpTargetBase ?: return
        val tgtDrawBitmap = mBmpTargetDraw ?: return

        // Draw is cleared and gets the base pixels first, then the recorded erase paths are drawn on top.
        tgtDrawBitmap.eraseColor(Color.TRANSPARENT)
        val tgtCanvas = Canvas(tgtDrawBitmap)
        tgtCanvas.drawBitmap(tgtBitmap,0f,0f, null)
        mViewModel?.let{
            val observable : DrawHistory = it.positionState
            observable.drawPathsTo(tgtDrawBitmap)
        }
    }
}
