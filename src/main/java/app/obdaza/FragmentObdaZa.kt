/*
 * Lets the user pick one of thirteen face regions, resize it with a seek bar and commit the warped
 * picture. onCreateView wires the buttons, clears the mask tool's rect scales and builds a
 * FacePropBitmapData warper over the surface's draw bitmap. Each bar move stores a scale for
 * selectedEffect in viewModel.maskTool, has the warper redraw the surface bitmap and repaints. OK
 * renders the result, replaces the activity's source bitmap, records and persists the scales, then
 * resets them and saves an undo step. selectedEffect is the shared state that every handler reads,
 * and -1 means no region.
 */
package app.obdaza

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import app.consent.PrefStore
import app.editor.BaseFragment
import app.face.EditSession
import app.face.FacePropBitmapData
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.ui.obdaza.SurfaceViewObdaZa

class FragmentObdaZa : BaseFragment() {
    /**
     * Holds an EditSession RECT_ constant taken from selectEffect, or -1; the seek listener, the
     * percent label and the button highlight all read it.
     */
    var selectedEffect: Int = -1

    val logTag = " [ FragPCustom ] "
    /**
     * Set only by prepareWarper; stays null when the mask tool or surface bitmap was missing, and
     * then bar moves still store scales but nothing is redrawn and applyEffect returns early.
     */
    var warper: FacePropBitmapData? = null
    var seekBar: SeekBar? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When createView gives null, no listeners are attached, but the scale reset and warper
        // setup below still run.
        val rootView = createView(
            inflater, container, R.layout.fragment_obdaza,
            R.id.surface_obdaza, R.id.toolbox_obdaza)

        if(null != rootView) {
            rootView.findViewById<View>(R.id.obdaza_btn_cancel)
                .setOnClickListener { onCancelClick(it) }
            rootView.findViewById<View>(R.id.obdaza_btn_template)
                .setOnClickListener { onTemplateClick(it) }

            rootView.findViewById<View>(R.id.obdaza_btn_ok)
                .setOnClickListener { handleActionButton(R.id.obdaza_btn_ok) }
            rootView.findViewById<View>(R.id.obdaza_btn_fore_head)
                .setOnClickListener { selectEffect(R.id.obdaza_btn_fore_head) }
            rootView.findViewById<View>(R.id.obdaza_btn_eyebrow)
                .setOnClickListener { selectEffect(R.id.obdaza_btn_eyebrow) }
            rootView.findViewById<View>(R.id.obdaza_btn_eye)
                .setOnClickListener { selectEffect(R.id.obdaza_btn_eye) }
            rootView.findViewById<View>(R.id.obdaza_btn_subocular)
                .setOnClickListener { selectEffect(R.id.obdaza_btn_subocular) }
            rootView.findViewById<View>(R.id.obdaza_btn_nose)
                .setOnClickListener { selectEffect(R.id.obdaza_btn_nose) }
            rootView.findViewById<View>(R.id.obdaza_btn_philtrum)
                .setOnClickListener { selectEffect(R.id.obdaza_btn_philtrum) }
            rootView.findViewById<View>(R.id.obdaza_btn_mouth)
                .setOnClickListener { selectEffect(R.id.obdaza_btn_mouth) }
            rootView.findViewById<View>(R.id.obdaza_btn_chin)
                .setOnClickListener { selectEffect(R.id.obdaza_btn_chin) }
            rootView.findViewById<View>(R.id.obdaza_btn_lcheek)
                .setOnClickListener { selectEffect(R.id.obdaza_btn_lcheek) }
            rootView.findViewById<View>(R.id.obdaza_btn_leye)
                .setOnClickListener { selectEffect(R.id.obdaza_btn_leye) }
            rootView.findViewById<View>(R.id.obdaza_btn_interocular)
                .setOnClickListener { selectEffect(R.id.obdaza_btn_interocular) }
            rootView.findViewById<View>(R.id.obdaza_btn_reye)
                .setOnClickListener { selectEffect(R.id.obdaza_btn_reye) }
            rootView.findViewById<View>(R.id.obdaza_btn_rcheek)
                .setOnClickListener { selectEffect(R.id.obdaza_btn_rcheek) }

            seekBar = rootView.findViewById(R.id.obdaza_seek)
            // This is set before the listener is attached, so it fires no callback; 50 is also
            // selectEffect's fallback when the mask tool is null.
            seekBar?.progress = 50
            seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(p0: SeekBar?, value: Int, p2: Boolean) {
                    // With no region selected, moving the bar changes nothing.
                    if (selectedEffect < 0) return

                    val surface = this@FragmentObdaZa.surfaceView as? SurfaceViewObdaZa ?: return
                    val bitmap = surface.mBitmapDraw ?: return

                    // The scale is stored before redrawing, and updatePercentText reads its label
                    // back from the mask tool, so it must run after this write.
                    viewModel.maskTool?.setRectScale(selectedEffect, value)
                    warper?.updateSwap(bitmap)
                    (this@FragmentObdaZa.surfaceView as? SurfaceViewObdaZa)?.fitBitmapMatrix()
                    refreshSurface()
                    updatePercentText()
                }

                override fun onStartTrackingTouch(p0: SeekBar?) {}
                override fun onStopTrackingTouch(p0: SeekBar?) {}

            })
            // Touch handling for this button is handed to ABTouchListener together with this
            // fragment.
            rootView.findViewById<View>(R.id.obdaza_linbtn_ab)
                .setOnTouchListener(ABTouchListener(this@FragmentObdaZa))
        }

        // Clears every rect scale each time the view is built, so scales left from an earlier
        // visit are dropped before the warper draws.
        viewModel.maskTool?.resetRectScales()

        prepareWarper()
        updateSeekVisibility()

        slideInToolbox(false)
        setBusy(false)
        return rootView
    }

    override fun onDestroyView() {
        // The warper's bitmaps are released before the base class tears the view down.
        warper?.recycleBitmaps()
        super.onDestroyView()
    }

    override fun initViews() {
        showPropToolbox()
    }

    override fun onFirstStart() {

    }

    fun onCancelClick(view: View) {
        handleActionButton(R.id.obdaza_btn_cancel)
    }

    fun onTemplateClick(view: View) {
        handleActionButton(R.id.obdaza_btn_template)
    }

    private fun showPropToolbox() {
        // Toolbox switches are ignored while the view model is busy.
        if (viewModel.isBusy) return
        requestChangeToolBox(R.id.toolbox_obdaza, ProcessActivity.FragmentName.Prop)
    }

    private fun handleActionButton(id: Int) {
        when (id) {
            R.id.obdaza_btn_cancel -> showPropToolbox()
            // If applyEffect returns early, for example because nothing was scaled, the switch to
            // the Home toolbox still happens.
            R.id.obdaza_btn_ok -> {
                applyEffect()
                requestChangeToolBox(R.id.toolbox_obdaza, ProcessActivity.FragmentName.Home)
            }
            // Cancel leaves the scales in the mask tool, whereas Template clears them before
            // leaving.
            R.id.obdaza_btn_template -> {
                viewModel.maskTool?.resetRectScales()
                requestChangeToolBox(R.id.toolbox_obdaza, ProcessActivity.FragmentName.PropTemplate)
            }
        }
    }

    private fun applyEffect() {
        val engine = viewModel.maskTool ?: return
        // Returns without touching the image when no rect has a changed scale.
        if (!engine.isRectsScaled()) return

        val surface = surfaceView as? SurfaceViewObdaZa ?: return
        val bitmap = surface.mBitmapDraw ?: return
        val result = warper?.renderResized(bitmap)?: return

        // The scales are read for the history entry after the image swap but before
        // resetRectScales below, which would otherwise record the reset values.
        processActivity.replaceSourceBitmap(result)
        val tool = viewModel.maskTool ?: return
        viewModel.brushState.addData(
            System.currentTimeMillis(),
            0,
            tool.getScales()
        )

        // The brush history is written to preferences as JSON under the key prop_custom after each
        // apply.
        val prefStore = PrefStore(requireActivity().applicationContext)

        // This stores the data after addData(), so it holds the state just recorded.
        prefStore.putString("prop_custom", viewModel.brushState.toJson())

        // The reset must follow getScales and toJson so that both still see the applied values.
        viewModel.maskTool?.resetRectScales()

        viewModel.clearAllFiles(requireContext())

        // The undo step is saved only when both bitmaps are non-null, and it is labelled with the
        // tb_touchwarp string.
        val oldUrl = processActivity.sourceBitmap
        val newUrl = processActivity.previewBitmap
        if (oldUrl != null && newUrl != null)
            viewModel.saveUndoStep(
                requireContext(), resources.getString(R.string.tb_touchwarp),
                oldUrl, newUrl
            )

        viewModel.clearFaceData()
    }

    fun selectEffect(id: Int) {
        if (viewModel.isBusy) return

        // Maps a button id to its region constant, and any other id gives -1.
        val newEffect = when (id) {
            R.id.obdaza_btn_fore_head -> EditSession.RECT_FORE_TOP
            R.id.obdaza_btn_eyebrow -> EditSession.RECT_EYEBROW
            R.id.obdaza_btn_eye -> EditSession.RECT_EYE_TOP
            R.id.obdaza_btn_subocular -> EditSession.RECT_SUBOCULAR
            R.id.obdaza_btn_nose -> EditSession.RECT_NOSE
            R.id.obdaza_btn_philtrum -> EditSession.RECT_EYE_BOTTOM
            R.id.obdaza_btn_mouth -> EditSession.RECT_LIPS
            R.id.obdaza_btn_chin -> EditSession.RECT_CHIN
            R.id.obdaza_btn_lcheek -> EditSession.RECT_LEFT_CHEEK
            R.id.obdaza_btn_leye -> EditSession.RECT_LEFT_EYES
            R.id.obdaza_btn_interocular -> EditSession.RECT_LEFT_EYE_LOWER
            R.id.obdaza_btn_reye -> EditSession.RECT_RIGHT_EYES
            R.id.obdaza_btn_rcheek -> EditSession.RECT_RIGHT_CHEEK
            else -> -1
        }

        // Tapping the part that is already selected deselects it
        if (newEffect == selectedEffect) {
            // Tapping the nose twice goes RECT_NOSE, then -1; the surface is repainted here
            // because the block at the end is skipped when nothing is selected.
            selectedEffect = -1
            refreshSurface()
        } else {
            selectedEffect = newEffect
        }

        updateSeekVisibility()
        updateToolButtons()

        if (selectedEffect >= 0) {
            // The bar takes the region's stored percent; if that differs from the current
            // progress, onProgressChanged fires, writes the same value back and redraws.
            seekBar?.progress = viewModel.maskTool?.getScalePercent(selectedEffect) ?: 50
            updatePercentText()
            refreshSurface()
        }
    }

    fun updatePercentText() {
        // When the view is gone or no region is selected, the label keeps its old text.
        val tvPercent = rootView?.findViewById<TextView>(R.id.obdaza_tv_percent) ?: return
        if (selectedEffect < 0) return
        val label = viewModel.maskTool?.getScaleText(selectedEffect) ?: return
        tvPercent.text = label
    }

    fun prepareWarper() {
        val engine = viewModel.maskTool ?: return
        // Any early return leaves warper as it was, possibly null.
        val surface = surfaceView as? SurfaceViewObdaZa ?: return
        val bitmap = surface.mBitmapDraw ?: return
        val prepared = FacePropBitmapData(engine)
        // Bitmaps are prepared before the warper is assigned; updateSwap then draws the current
        // scales into the surface bitmap before the matrix is refit.
        prepared.prepareBitmaps()
        warper = prepared
        warper?.updateSwap(bitmap)

        (surfaceView as? SurfaceViewObdaZa)?.fitBitmapMatrix()
    }

    fun updateSeekVisibility() {
        val engine = viewModel.maskTool ?: return
        val root = rootView ?: return

        // The label and the bar are always shown or hidden together; INVISIBLE keeps their layout
        // space.
        if (engine.isRectVisible(selectedEffect)) {
            root.findViewById<View>(R.id.obdaza_tv_percent).visibility = View.VISIBLE
            root.findViewById<View>(R.id.obdaza_seek).visibility = View.VISIBLE
        }
        else {
            root.findViewById<View>(R.id.obdaza_tv_percent).visibility = View.INVISIBLE
            root.findViewById<View>(R.id.obdaza_seek).visibility = View.INVISIBLE
        }
    }

    fun updateToolButtons() {
        val root = rootView ?: return
        // buttonIds and imageIds are parallel: index i pairs a button with its region in the same
        // order as selectEffect's mapping, so both must keep equal length and order.
        val buttonIds = intArrayOf(
            R.id.obdaza_btn_fore_head,
            R.id.obdaza_btn_eyebrow,
            R.id.obdaza_btn_eye,
            R.id.obdaza_btn_subocular,
            R.id.obdaza_btn_nose,
            R.id.obdaza_btn_philtrum,
            R.id.obdaza_btn_mouth,
            R.id.obdaza_btn_chin,
            R.id.obdaza_btn_lcheek,
            R.id.obdaza_btn_leye,
            R.id.obdaza_btn_interocular,
            R.id.obdaza_btn_reye,
            R.id.obdaza_btn_rcheek
        )
        val imageIds = intArrayOf(
            EditSession.RECT_FORE_TOP,
            EditSession.RECT_EYEBROW,
            EditSession.RECT_EYE_TOP,
            EditSession.RECT_SUBOCULAR,
            EditSession.RECT_NOSE,
            EditSession.RECT_EYE_BOTTOM,
            EditSession.RECT_LIPS,
            EditSession.RECT_CHIN,
            EditSession.RECT_LEFT_CHEEK,
            EditSession.RECT_LEFT_EYES,
            EditSession.RECT_LEFT_EYE_LOWER,
            EditSession.RECT_RIGHT_EYES,
            EditSession.RECT_RIGHT_CHEEK
        )

        // RECT_CHIN matches imageIds at index 7, which gives the chin button; with no match
        // selectedId stays -1 and every button gets the plain background.
        var selectedId = -1
        for (index in imageIds.indices) {
            if (selectedEffect == imageIds[index]) {
                selectedId = buttonIds[index]
                break
            }
        }

        for (buttonId in buttonIds) {
            if (buttonId == selectedId) root.findViewById<View>(buttonId)
                .setBackgroundResource(R.drawable.selector_process_toolbtn_select)
            else root.findViewById<View>(buttonId).setBackgroundResource(R.drawable.selector_process_toolbtn)
        }
    }
}
