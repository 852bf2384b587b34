package com.velvitia.face.follow.ui.aimixposition

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import app.editor.BaseFragment
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R

/**
 * AI mix, second step: the mixed face from the AI mix home is placed on the photo (drag, pinch),
 * parts of it erased, its opacity set, and OK draws it into the photo as an undo step.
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
        view?.findViewById<View>(R.id.amposition_linbtn_cancel)?.setOnClickListener { initViews() }
        view?.findViewById<View>(R.id.amposition_linbtn_ok)?.setOnClickListener { applyPosition() }
        view?.findViewById<View>(R.id.amposition_linbtn_erase)?.setOnClickListener {
            setStep(if (step == PositionStep.STEP_ERASE) PositionStep.STEP_POSITION else PositionStep.STEP_ERASE)
        }
        view?.findViewById<View>(R.id.amposition_linbtn_undo)?.setOnClickListener {
            viewModel.positionState.undo()
            positionView?.invalidate()
        }
        view?.findViewById<SeekBar>(R.id.amposition_seek_alpha)?.apply {
            progress = alphaPercent()
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    positionView?.setPaintAlpha(progress)
                    positionView?.invalidate()
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        }
        return view
    }

    override fun onFirstStart() {
        positionView?.loadFaceTarget(selectedFaceValue)
        setStep(PositionStep.STEP_POSITION)
    }

    private fun setStep(newStep: PositionStep) {
        step = newStep
        positionView?.setCurrentStep(newStep)
        rootView?.findViewById<View>(R.id.amposition_linbtn_erase)?.setBackgroundResource(
            if (newStep == PositionStep.STEP_ERASE) R.drawable.selector_process_toolbtn_select else R.drawable.selector_process_toolbtn)
        positionView?.invalidate()
    }

    fun onEraseStrokeFinished() {
        positionView?.invalidate()
    }

    /** Back to the AI mix home without changing the photo. */
    override fun initViews() {
        if (viewModel.isImageLoaded) return
        positionView?.recycleBitmaps()
        requestChangeToolBox(R.id.toolbox_amposition, ProcessActivity.FragmentName.AIPaste)
    }

    private fun applyPosition() {
        if (viewModel.isImageLoaded) return
        val sv = positionView ?: return
        val base = sv.mBitmapBase ?: return
        val draw = sv.mBitmapDraw ?: return
        sv.commitDrawBitmap()
        sv.resetDrawBitmap()
        val placed = sv.createComposite() ?: return
        Canvas(base).drawBitmap(placed, 0f, 0f, Paint().apply { alpha = sv.paintExtra.alpha })
        placed.recycle()
        Canvas(draw).drawBitmap(base, null, Rect(0, 0, draw.width, draw.height), Paint(Paint.FILTER_BITMAP_FLAG))
        sv.recycleBitmaps()
        viewModel.positionState.clearAll()
        viewModel.saveUndoStep(requireContext(), resources.getString(R.string.tb_template), base, draw)
        requestChangeToolBox(R.id.toolbox_amposition, ProcessActivity.FragmentName.Home)
    }
}
