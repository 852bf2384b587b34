/*
 * A face-warp view that draws the working bitmap under the view model's matrix and can overlay the
 * detected face for debugging. warpFaceBitmap copies the face rectangle out of mBitmapBase and
 * hands it to setupBitmapShader with a paint. It then resets mBitmapDraw from the base and draws a
 * landmark triangle mesh with that paint, clipped to the face rectangle, before saving an undo
 * step. drawContent shows mBitmapDraw and falls back to mBitmapBase when mBitmapDraw is null.
 */
package com.velvitia.face.follow.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import app.editor.FaceWarpView
import com.velvitia.face.follow.R

class SurfaceViewHome : FaceWarpView {
    // 调试模式开关：true=叠加绘制人脸框和人脸数据，false=仅绘制图像
    val DEBUG_DRAW = false

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onBindData() {
    }

    override fun onFrameUpdate() {
    }

    /**
     * 绘制调试覆盖层：只显示核心人脸检测数据
     * 包括：人脸边框(白色) + 人脸数据
     * 在图像坐标系绘制
     */
    fun drawDebugOverlay(canvas: Canvas) {
        val vm = mViewModel ?: return
        val faceInfo = vm.getFaceResult() ?: return

        val paint = Paint()
        paint.setStrokeWidth(2f)

        // 绘制人脸边框（白色）
        run {
            paint.setColor(Color.WHITE)
            paint.setStyle(Paint.Style.STROKE)
            canvas.drawRect(faceInfo.getFaceRect(), paint)
        }
        // Face data is drawn relative to the rectangle's top-left, so the canvas is shifted there;
        // drawContent's restoreToCount later undoes the shift.
        val matrix = Matrix()

        matrix.postTranslate(
            faceInfo.getFaceRect().left.toFloat(),
            faceInfo.getFaceRect().top.toFloat()
        )

        canvas.concat(matrix)

        // 绘制完整的人脸数据
        faceInfo.getFaceData()?.getSecond()
            ?.drawFullFace(canvas, Color.WHITE, null, true, true, true, true, true)
    }

    /**
     * 对人脸区域进行网格变形
     * 从basemap中截取人脸区域，变形后绘制到work bitmap的对应位置上
     */
    fun warpFaceBitmap() {
        val vm = mViewModel ?: return
        val targetBitmap = mBitmapBase ?: return
        val targetWorkBitmap = mBitmapDraw ?: return
        val faceInfo = vm.getFaceResult() ?: return

        if (faceInfo.getFaceData() == null) return
        // The warp runs only when the face result reports itself mirrored.
        if (!faceInfo.isMirrored()) return

        val faceRect: Rect = faceInfo.getFaceRect()
        val faceW = faceRect.width()
        val faceH = faceRect.height()
        if (faceW <= 0 || faceH <= 0) return

        val faceBitmap: Bitmap?

        faceBitmap = Bitmap.createBitmap(faceW, faceH, Bitmap.Config.ARGB_8888)

        if (faceBitmap == null) return

        // Negative offsets move the face rectangle's origin to (0,0); with left=100 and top=50,
        // base pixel (100,50) lands at faceBitmap (0,0).
        Canvas(faceBitmap).drawBitmap(
            targetBitmap,
            -faceRect.left.toFloat(),
            -faceRect.top.toFloat(),
            null
        )

        val p = Paint()
        setupBitmapShader(faceBitmap, p)
        Canvas(targetWorkBitmap).also {
        // Copying the whole base first resets everything outside the face before the mesh is
        // redrawn.
        it.drawBitmap(targetBitmap, 0f, 0f, null)
        it.save()
        it.clipRect(faceInfo.getFaceRect())
        val matrix = Matrix()
        matrix.postTranslate(
            faceInfo.getFaceRect().left.toFloat(),
            faceInfo.getFaceRect().top.toFloat()
        )

        // Mesh coordinates are face-local, so a vertex at (0,0) lands at (left, top) of the
        // rectangle.
        it.concat(matrix)

            // Because also is inline, a null here returns from warpFaceBitmap itself, so no undo
            // step is saved.
            val verts = faceInfo.secondaryLandmarksSafe
                ?: return
            // Positions come from verts and texture coordinates from landmarkCoords, which sample
            // the paint's shader; the count is the number of floats, two per vertex.
            it.drawVertices(
                Canvas.VertexMode.TRIANGLES,
                verts.size,
                verts,
                0,
                faceInfo.landmarkCoords,
                0,
                null,
                0,
                null,
                0,
                0,
                p
            )
            it.restore()
        }
        faceBitmap.recycle()
        // Both the base and the warped bitmaps go into the undo step after drawing finishes.
        vm.saveUndoStep(context, resources.getString(R.string.tb_facedetectmanually), targetBitmap, targetWorkBitmap)
    }

    /**
     * 自定义绘制：绘制当前图像，调试模式下叠加人脸检测数据
     */
    public override fun drawContent(canvas: Canvas) {
        val vm = mViewModel ?: return
        val targetBitmap = mBitmapBase ?: return
        val displayBitmap = mBitmapDraw ?: targetBitmap

        // 应用画布变换
        val layerCount = canvas.save()
        canvas.concat(vm.matrix)


        canvas.drawBitmap(displayBitmap, 0f, 0f, null)

        // 调试模式：绘制人脸数据和边框
        if (DEBUG_DRAW) {
            drawDebugOverlay(canvas)
        }

        canvas.restoreToCount(layerCount)
    }


}
