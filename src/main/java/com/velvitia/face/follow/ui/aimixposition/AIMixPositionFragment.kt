package com.velvitia.face.follow.ui.aimixposition

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import app.consent.FileUtil
import app.editor.BaseFragment
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.ui.aipaste.FragmentAIPaste

/**
 * AI mix, second step: the mixed face from the AI mix home is moved, rotated and scaled on the photo,
 * parts of it erased, its face type picked, the photo's hair laid over it, its strength set, and OK
 * draws it into the photo as an undo step.
 */
class AIMixPositionFragment : BaseFragment() {
    enum class PositionStep { STEP_POSHOME, STEP_POSITION, STEP_ERASE, STEP_BLEND, STEP_HAIR, STEP_FACETYPE }

    companion object {
        /** Starting opacity of the placed face, in percent. */
        fun alphaPercent(): Int = 80
    }

    /** Face type given to the face-type pass when the target is loaded. */
    var selectedFaceValue = 0
    private var step = PositionStep.STEP_POSHOME

    private val positionView: SurfaceViewAMPosition?
        get() = surfaceView as? SurfaceViewAMPosition

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = createView(inflater, container, R.layout.fragment_amposition, R.id.surface_amposition, R.id.toolbox_amposition)
        positionView?.setFragment(this)
        val clicks = mapOf<Int, () -> Unit>(
            R.id.amposition_linbtn_cancel to { initViews() }, R.id.amposition_linbtn_ok to { applyPosition() },
            R.id.amposition_linbtn_position to { setStep(PositionStep.STEP_POSITION) },
            R.id.amposition_linbtn_erase to { setStep(PositionStep.STEP_ERASE) },
            R.id.amposition_linbtn_undo to { viewModel.positionState.undo(); positionView?.commitDrawBitmap(); positionView?.invalidate() },
            R.id.amposition_linbtn_rotate_left to { positionView?.rotateBy(-5f) },
            R.id.amposition_linbtn_rotate_right to { positionView?.rotateBy(5f) },
            R.id.amposition_linbtn_facetype to { nextFaceType() }, R.id.amposition_linbtn_hair to { toggleHair() },
            R.id.amposition_linbtn_blend to { startBlend() })
        clicks.forEach { (id, f) -> view?.findViewById<View>(id)?.setOnClickListener { f() } }
        seek(view, R.id.amposition_seek_alpha, alphaPercent()) { positionView?.setPaintAlpha(it); positionView?.invalidate() }
        seek(view, R.id.amposition_seek_scale_x, 50) { positionView?.setScaleAxis(it, false) }
        seek(view, R.id.amposition_seek_scale_y, 50) { positionView?.setScaleAxis(it, true) }
        seek(view, R.id.amposition_seek_brush, 50, { positionView?.setUpdatingFlag(it) }) { positionView?.setBlendStrength(it) }
        return view
    }

    private fun seek(view: View?, id: Int, start: Int, tracking: (Boolean) -> Unit = {}, onChange: (Int) -> Unit) {
        view?.findViewById<SeekBar>(id)?.apply {
            progress = start
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = onChange(progress)
                override fun onStartTrackingTouch(seekBar: SeekBar?) = tracking(true)
                override fun onStopTrackingTouch(seekBar: SeekBar?) = tracking(false)
            })
        }
    }

    override fun onFirstStart() {
        positionView?.loadFaceTarget(selectedFaceValue)
        setStep(PositionStep.STEP_POSITION)
    }

    /** Steps on the target before it is placed: move/rotate/scale, erase, face type. Hair and blend follow placing. */
    private fun setStep(newStep: PositionStep) {
        step = newStep
        positionView?.setCurrentStep(newStep)
        val root = rootView ?: return
        mapOf(R.id.amposition_linbtn_position to PositionStep.STEP_POSITION, R.id.amposition_linbtn_erase to PositionStep.STEP_ERASE,
            R.id.amposition_linbtn_facetype to PositionStep.STEP_FACETYPE, R.id.amposition_linbtn_hair to PositionStep.STEP_HAIR,
            R.id.amposition_linbtn_blend to PositionStep.STEP_BLEND).forEach { (id, s) ->
            root.findViewById<View>(id)?.setBackgroundResource(if (s == newStep) R.drawable.selector_process_toolbtn_select else R.drawable.selector_process_toolbtn)
            if (s < PositionStep.STEP_BLEND || s == PositionStep.STEP_FACETYPE) root.findViewById<View>(id)?.apply { isEnabled = !placed; alpha = if (placed) .4f else 1f }
        }
        root.findViewById<View>(R.id.amposition_lin_position)?.visibility = if (newStep == PositionStep.STEP_POSITION) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.amposition_lin_erase)?.visibility = if (newStep == PositionStep.STEP_ERASE) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.amposition_lin_blend)?.visibility = if (newStep == PositionStep.STEP_BLEND) View.VISIBLE else View.GONE
        positionView?.invalidate()
    }

    /** The next face type (1..8, the regions nativeAIMixFaceType keeps) reloads the target; strokes and placement stay. */
    private fun nextFaceType() {
        selectedFaceValue = selectedFaceValue % 8 + 1
        rootView?.findViewById<TextView>(R.id.amposition_linbtn_facetype)?.text =
            "Face: " + FragmentAIPaste.FaceType.values()[selectedFaceValue].name.substringAfter('_').lowercase().replace('_', ' ')
        positionView?.loadFaceTarget(selectedFaceValue)
        setStep(PositionStep.STEP_FACETYPE)
    }

    private var placed = false

    /** Bakes erase strokes and the move/rotate/scale into a photo-sized face; the transform goes back to none. */
    private fun place(sv: SurfaceViewAMPosition) {
        if (placed) return
        sv.commitDrawBitmap()
        sv.resetDrawBitmap()
        sv.restoreTransform()
        viewModel.positionState.clearAll()
        placed = true
    }

    /** The photo's own hair (the hair mask AI Mix saved for it) laid over the placed face, or taken off again. */
    private fun toggleHair() {
        val sv = positionView ?: return
        val base = sv.mBitmapBase ?: return
        place(sv)
        if (step == PositionStep.STEP_HAIR && sv.mBmpTargetExtra != null) sv.recycleHairExtra()
        else BitmapFactory.decodeFile(FileUtil.INSTANCE.getTmpHairMaskPath(requireContext(), "0"))?.let { mask ->
            val hair = base.copy(Bitmap.Config.ARGB_8888, true)
            Canvas(hair).drawBitmap(mask, null, Rect(0, 0, hair.width, hair.height), Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) })
            mask.recycle()
            sv.setTargetHairExtraBitmap(hair)
        }
        setStep(PositionStep.STEP_HAIR)
    }

    /** Photo under the placed face (with hair) for the blend step; its slider sets the face's strength. */
    private fun startBlend(): Boolean {
        val sv = positionView ?: return false
        if (step == PositionStep.STEP_BLEND) return true
        val base = sv.mBitmapBase ?: return false
        place(sv)
        val face = sv.createComposite() ?: return false
        sv.setTargetBitmaps(base.copy(Bitmap.Config.ARGB_8888, true), face, rootView?.findViewById<SeekBar>(R.id.amposition_seek_alpha)?.progress ?: alphaPercent())
        setStep(PositionStep.STEP_BLEND)
        return true
    }

    fun onEraseStrokeFinished() {
        positionView?.invalidate()
    }

    /** Back to the AI mix home without changing the photo. */
    override fun initViews() {
        if (viewModel.isBusy) return
        positionView?.recycleBitmaps()
        requestChangeToolBox(R.id.toolbox_amposition, ProcessActivity.FragmentName.AIPaste)
    }

    private fun applyPosition() {
        if (viewModel.isBusy) return
        val sv = positionView ?: return
        val draw = sv.mBitmapDraw ?: return
        if (!startBlend()) return
        sv.composeBitmaps()
        val base = sv.mBitmapBase ?: return
        Canvas(draw).drawBitmap(base, null, Rect(0, 0, draw.width, draw.height), Paint(Paint.FILTER_BITMAP_FLAG))
        sv.recycleBitmaps()
        viewModel.positionState.clearAll()
        viewModel.clearAllFiles(requireContext())
        viewModel.saveUndoStep(requireContext(), resources.getString(R.string.tb_template), base, draw)
        requestChangeToolBox(R.id.toolbox_amposition, ProcessActivity.FragmentName.Home)
    }
}
