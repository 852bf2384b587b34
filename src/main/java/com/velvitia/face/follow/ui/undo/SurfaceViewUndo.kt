/*
 * Renders an editable face warp for an undo screen, keeping a base bitmap, a working draw bitmap
 * and a composited final bitmap. Face state comes from the UndoFragment's bundle. When that bundle
 * is mirrored, createShaderBitmap crops the face rect out of mBitmapDraw into a texture.
 * onFrameUpdate then paints mBitmapDraw into mBitmapFinal and draws a triangle mesh textured by
 * that crop over it. undo and applyUndoItem restore a bundle first, then rebuild the shader, then
 * call onFrameUpdate.
 */
package com.velvitia.face.follow.ui.undo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import app.editor.FaceWarpView
import app.editor.MainViewModel
import app.alrilin.FaceInfoBundle
import undo.UndoFragment

class SurfaceViewUndo : FaceWarpView {
	/**
	 * Composited output shown by drawContent; it stays null until undo makes it a mutable copy of
	 * mBitmapBase, and saveState, applyUndoItem and onFrameUpdate do nothing while it is null.
	 */
	var mBitmapFinal: Bitmap? = null
	/**
	 * Texture cropped from mBitmapDraw and bound into mPaintShader; this class recycles it before
	 * replacing it and in clearBitmaps.
	 */
	var mBitmapShader: Bitmap? = null
	var mPaintShader = Paint()

	constructor(context: Context?) : super(context) {
	}

	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
	}

	constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
	}

	override fun onBindData() {
	}

	/**
	 * Does nothing unless the bundle is mirrored. The negative offsets move the face rect to the
	 * origin: a 200x240 rect at (120, 80) yields a 200x240 bitmap holding source pixels x 120..319
	 * and y 80..319.
	 */
	fun createShaderBitmap() {
		val fragment = mFragment as? UndoFragment ?: return
		val bundle = fragment.getAlriLin() ?: return

		if (bundle.isMirrored()) {
			val mBitmapDraw = mBitmapDraw ?: return

			recycleBitmap(mBitmapShader)
			mBitmapShader = null
			mBitmapShader = Bitmap.createBitmap(
				bundle.getFaceRect().width(),
				bundle.getFaceRect().height(),
				Bitmap.Config.ARGB_8888,
				) ?: return

			var canvas = Canvas(mBitmapShader!!)
			canvas.drawBitmap(
				mBitmapDraw,
				-bundle.getFaceRect().left.toFloat(),
				-bundle.getFaceRect().top.toFloat(),
				null,
				)

			setupBitmapShader(mBitmapShader!!, mPaintShader)
		}
	}

	fun undo() {
		val fragment = mFragment as? UndoFragment ?: return
		val model = mViewModel ?: return
		val mBitmapBase = mBitmapBase ?: return
		val mBitmapDraw = mBitmapDraw ?: return

		// Resets the working bitmap to the base and starts a fresh final copy; only the first
		// history entry is restored, and only when history is non-empty.
		var canvas = Canvas(mBitmapDraw)
		canvas.drawBitmap(mBitmapBase, 0f, 0f, null)
		mBitmapFinal = mBitmapBase.copy(Bitmap.Config.ARGB_8888, true)

		if (model.undoHistory.size > 0) {
			val undoItem = model.undoHistory[0]
			fragment.setAlriLin(
				FaceInfoBundle(undoItem.faceWidth, undoItem.faceHeight, undoItem.dataArray, undoItem.dataArrayApply, undoItem.faceRect, undoItem.isSelected)
			)
			// Rebuilt after setAlriLin so the crop uses the restored face rect.
			createShaderBitmap()
			if (fragment.getAlriLin()?.isMirrored() == true) {
				fragment.getAlriLin()?.buildOutline()
			}
			onFrameUpdate()
		}
	}

	/**
	 * Reads the face bundle from the view model rather than the fragment, and crops from
	 * mBitmapBase into a local shader bitmap that it recycles at the end.
	 */
	fun rebuildDrawBitmap() {
		val model = mViewModel ?: return
		val mBitmapBase = mBitmapBase ?: return
		val mBitmapDraw = mBitmapDraw ?: return
		val bundle = model.getFaceResult() ?: return
		if (bundle.isMirrored()) {
			val shaderBitmap =
				Bitmap.createBitmap(
					bundle.getFaceRect().width(),
					bundle.getFaceRect().height(),
					Bitmap.Config.ARGB_8888,
					) ?: return
			var canvas = Canvas(shaderBitmap!!)
			canvas.drawBitmap(
				mBitmapBase,
				-bundle.getFaceRect().left.toFloat(),
				-bundle.getFaceRect().top.toFloat(),
				null,
				)
			var paintShader = Paint()
			setupBitmapShader(shaderBitmap, paintShader)

			canvas = Canvas(mBitmapDraw)
			canvas.drawBitmap(mBitmapBase, 0f, 0f, null)

			// Clipping to the face rect and translating by its top-left lets the mesh coordinates
			// be local to the rect, matching the cropped texture.
			canvas.save()
			canvas.clipRect(bundle.getFaceRect())
			val matrix = Matrix()
			matrix.postTranslate(bundle.getFaceRect().left.toFloat(), bundle.getFaceRect().top.toFloat())
			canvas.concat(matrix)

			val vr = bundle.getSecondaryLandmarksSafe() ?: return
			// For drawVertices, the vertex count is the number of floats, two per vertex, so
			// vr.size is passed directly; texture coordinates come from getLandmarkCoords.
			canvas.drawVertices(
				Canvas.VertexMode.TRIANGLES,
				vr.size,
				vr,
				0,
				  bundle.getLandmarkCoords(),
				  0,
				null,
				0,
				null,
				  0,
				  0,
				paintShader,
			)
			canvas.restore()
			shaderBitmap.recycle()
		} else {
			var canvas = Canvas(mBitmapDraw)
			canvas.drawBitmap(mBitmapBase, 0f, 0f, null)
		}
	}

	/**
	 * The order matters: mBitmapBase takes the current draw bitmap before mBitmapDraw is
	 * overwritten with the warped final, so the committed warp becomes the new working image.
	 */
	fun saveState() {
		val fragment = mFragment as? UndoFragment ?: return
		val model = mViewModel ?: return
		val mBitmapBase = mBitmapBase ?: return
		val mBitmapDraw = mBitmapDraw ?: return
		val mBitmapFinal = mBitmapFinal ?: return
		val bundle = fragment.getAlriLin() ?: return
		model.setFaceResult(FaceInfoBundle(bundle))
		model.setPreviewing(bundle.isMirrored())
		var canvas = Canvas(mBitmapBase)
		canvas.drawBitmap(mBitmapDraw, 0f, 0f, null)
		canvas = Canvas(mBitmapDraw)
		canvas.drawBitmap(mBitmapFinal, 0f, 0f, null)
	}

	/**
	 * Writes bmp into both the working and final bitmaps, so the restored image shows even if the
	 * later frame update returns early.
	 */
	fun applyUndoItem(undoItem: MainViewModel.UndoEntry, bmp: Bitmap) {
		val fragment = mFragment as? UndoFragment ?: return
		val mBitmapDraw = mBitmapDraw ?: return
		val mBitmapFinal = mBitmapFinal ?: return

		var canvas = Canvas(mBitmapDraw)
		canvas.drawBitmap(bmp, 0f, 0f, null)
		canvas = Canvas(mBitmapFinal)
		canvas.drawBitmap(bmp, 0f, 0f, null)

		fragment.setAlriLin(
			FaceInfoBundle(undoItem.faceWidth, undoItem.faceHeight, undoItem.dataArray, undoItem.dataArrayApply, undoItem.faceRect, undoItem.isSelected)
		)
		// Must follow the drawing of bmp and setAlriLin, because the shader is cropped from
		// mBitmapDraw using the new face rect.
		createShaderBitmap()
		if (fragment.getAlriLin()?.isMirrored() == true) {
			fragment.getAlriLin()?.buildOutline()
		}

		onFrameUpdate()
		invalidate()
	}

	/**
	 * Returns early when the face data or its second part is null. Each call starts over from
	 * mBitmapDraw, so warps do not stack across frames; when not mirrored, the final bitmap equals
	 * the draw bitmap.
	 */
	override fun onFrameUpdate() {
		val fragment = mFragment as? UndoFragment ?: return
		val mBitmapDraw = mBitmapDraw ?: return
		val mBitmapFinal = mBitmapFinal ?: return
		val bundle = fragment.getAlriLin() ?: return

		val faceData = bundle.getFaceData()
		if (faceData == null || faceData.getSecond() == null) return

		var canvas = Canvas(mBitmapFinal)
		canvas.drawBitmap(mBitmapDraw, 0f, 0f, null)
		canvas.save()

		// Warp the face region with the shader paint on top of the draw bitmap
		if (bundle.isMirrored()) {
			canvas.clipRect(bundle.getFaceRect())
			val matrix = Matrix()
			matrix.postTranslate(bundle.getFaceRect().left.toFloat(), bundle.getFaceRect().top.toFloat())
			canvas.concat(matrix)
			val vr = bundle.getSecondaryLandmarksSafe() ?: return

			canvas.drawVertices(
				Canvas.VertexMode.TRIANGLES,
				vr.size,
				vr,
				0,
				  bundle.getLandmarkCoords(),
				  0,
				null,
				0,
				null,
				  0,
				  0,
				mPaintShader,
			)
		}
		canvas.restore()
	}

	public override fun clearBitmaps() {
		super.clearBitmaps()
		recycleBitmap(mBitmapFinal)
		mBitmapFinal = null
		recycleBitmap(mBitmapShader)
		mBitmapShader = null
	}

	override fun drawContent(canvas: Canvas) {
		val model = mViewModel ?: return
		val mBitmapBase = mBitmapBase ?: return
		// Falls back to the base bitmap before undo has created mBitmapFinal.
		val bmpToDraw = mBitmapFinal ?: mBitmapBase
		val saveCount = canvas.save()
		// The view model's matrix maps bitmap coordinates to view coordinates; restoreToCount
		// undoes only this concat.
		canvas.concat(model.getMatrix())
		canvas.drawBitmap(bmpToDraw, 0f, 0f, null)
		canvas.restoreToCount(saveCount)
	}
}
