/*
 * Shows a toolbox of face proportion templates and previews the selected one on the drawing
 * surface. When the view is created it resets the edit session's rect scales and loads saved
 * custom entries from preferences into the view model's brush state. It then builds the template
 * list from those entries followed by the built-in presets, and creates a FacePropBitmapData
 * processor over the surface's draw bitmap. Tapping an item writes that template's factors into
 * the edit session's rects, updates the processor's swap and redraws. OK renders the result into
 * the activity's source bitmap and records an undo step, while Cancel and Custom switch to other
 * toolboxes.
 */
package com.velvitia.face.follow.ui.proptemplate

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import app.consent.PrefStore
import app.editor.BaseFragment
import app.face.EditSession
import app.face.FacePropBitmapData
import app.gallery3.PropListAdapter
import app.obdaza.ABTouchListener
import app.gallery3.BaseTemplateAdapter
import app.gallery3.ItemClickListener
import app.gallery3.PropTemplate
import app.gallery3.RecyclerLayouts
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FragmentPropTemplate : BaseFragment() {

    val TAG = " [ FragPTemplate ] "

    /**
     * Set in setupRecyclerView. Its adapter is cast to PropListAdapter on every selection.
     */
    var recyclerView: RecyclerView? = null
    /**
     * Created in initProcessor and stays null if the mask tool or draw bitmap was missing. A null
     * processor turns both apply and swap updates into no-ops. Its bitmaps are recycled in
     * onDestroyView.
     */
    var processor: FacePropBitmapData? = null
    /**
     * Holds the last value seen from isRectsScaled, so the fade is only toggled when that value
     * flips. It starts false, matching the scale reset in onCreateView.
     */
    var changed: Boolean = false

    /**
     * Backs the adapter, and a list position indexes it directly, so a template's id is not its
     * position. Saved templates and their placeholders come before the presets.
     */
    val templates = ArrayList<PropTemplate>()

    /**
     * Commits the preview. It does nothing unless the mask tool reports its rects as scaled. It
     * renders a resized bitmap from the surface's draw bitmap, makes that bitmap the activity's
     * source, clears the view model's files, then saves an undo step.
     */
    private fun applyTemplate() {

        if (viewModel.maskTool?.isRectsScaled() != true) return

        val drawBitmap = (surfaceView as? SurfaceViewPropTemplate)?.mBitmapDraw ?: return
        val newBitmap = processor?.renderResized(drawBitmap) ?: return
        processActivity.replaceSourceBitmap(newBitmap)
        viewModel.clearAllFiles(requireContext())

        // These are read after the replacement, so the undo step holds the bitmaps as they stand
        // once the new source is set. The step is skipped if either bitmap is null.
        val sourceBitmap = processActivity.sourceBitmap
        val previewBitmap = processActivity.previewBitmap
        if (sourceBitmap != null && previewBitmap != null) {
            viewModel.saveUndoStep(
                requireContext(),
                resources.getString(R.string.tb_touchwarp),
                sourceBitmap,
                previewBitmap
            )
        }
        // Face data is cleared whether or not the undo step was saved.
        viewModel.clearFaceData()

    }

    /**
     * Needs both the mask tool and the surface's draw bitmap. If either is missing, the processor
     * field keeps its previous value.
     */
    private fun initProcessor() {
        val maskTool = viewModel.maskTool ?: return
        val drawBitmap = (surfaceView as? SurfaceViewPropTemplate)?.mBitmapDraw ?: return
        val processor = FacePropBitmapData(maskTool)
        this.processor = processor

        // prepareBitmaps runs before the first updateSwap, and selectTemplateAt later calls
        // updateSwap again on the same processor.
        processor.prepareBitmaps()
        processor.updateSwap(drawBitmap)


    }

    /**
     * Adds nothing when brush state has no entries. Otherwise it wraps the saved entries between
     * two placeholders of kind -2 and -1, which selectTemplateAt ignores. Example: with two
     * entries, position 0 is a placeholder, positions 1 and 2 hold ids 0 and 1, position 3 is a
     * placeholder, and the presets start at position 4.
     */
    fun loadSavedTemplates() {
        if (viewModel.brushState.entries.isNotEmpty()) {
            templates.add(
                PropTemplate(
                    -1, "",  -2,
                    floatArrayOf(1f, 1f, 1f, 1f,   1f, 1f, 1f, 1f)
                )
            )
            // Load from "prop_custom" for customizable templates
            for ((idx, pref) in  viewModel.brushState.entries.withIndex()) {
                // The label puts month/day on the first line and 12-hour hour:minute on the
                // second, built from the entry's millisecond date in the device locale.
                val dateString =
                    SimpleDateFormat("MM/dd\nhh:mm", Locale.getDefault()).format(Date(pref.date))
                        ?: (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS).toString()
                // Saved entries use kind 0, their list index as id, and their stored values as the
                // factors.
                templates.add(
                    PropTemplate(
                        idx,
                        dateString,
                        0,
                        pref.values
                    )
                )
            }
            templates.add(
                PropTemplate(
                    -1, "",  -1,
                    floatArrayOf(1f, 1f, 1f, 1f,   1f, 1f, 1f, 1f)
                )
            )
        }
    }

    /**
     * Appends 22 presets with ids 0 to 21 in insertion order, all of kind 1. Each array holds 13
     * factors, so point i goes to the i-th rect in the index table of selectTemplateAt.
     */
    fun loadDefaultTemplates() {
        templates.add(
            PropTemplate(
                0,
                "B1",
                1,
                floatArrayOf(1f     ,1.02f  , 1.03f ,1.02f ,0.99f  ,0.98f ,0.98f ,0.98f ,0.98f ,1.02f ,1f    ,1.02f  ,0.98f)

            ))
        templates.add(
            PropTemplate(
                1,
                "B2",
                1,
                floatArrayOf(0.97f  ,1.01f  , 1.03f ,1.01f ,1.02f  ,0.97f ,0.97f ,0.95f ,0.96000004f ,1.01f ,1f    ,1.01f  ,0.97f)

            ))
        templates.add(
            PropTemplate(
                2,
                "B3",
                1,
                floatArrayOf(0.97f  ,1.02f  , 1.04f ,1.02f ,0.96000004f  ,0.96000004f ,0.98f ,0.95f ,0.96000004f ,0.98f ,0.97f ,0.98f  ,0.96000004f)

            ))
        templates.add(
            PropTemplate(
                3,
                "B4",
                1,
                floatArrayOf(1f     ,0.98f  , 0.99f ,0.98f ,0.99f  ,1.02f ,1.03f ,1.03f ,1.02f ,1.02f ,1.02f ,1.02f  ,1.02f)

            ))
        templates.add(
            PropTemplate(
                4,
                "B5",
                1,
                floatArrayOf(1.04f  ,1.03f  , 1.05f ,1.03f ,1.02f  ,0.98f ,0.97f ,0.90999997f ,1.02f ,1.02f ,0.98f ,1.02f  ,1.02f)

            ))

        templates.add(
            PropTemplate(
                5,
                "E1",
                1,
                floatArrayOf(1f     ,1.02f  , 1.06f ,1.02f ,1f     ,1f    ,1f    ,1f    ,1f    ,1.01f ,1f     ,1f     ,1f)

            ))
        templates.add(
            PropTemplate(
                6,
                "E2",
                1,
                floatArrayOf(1f     ,0.98f  , 1.06f ,0.98f ,1f     ,1f    ,1f    ,1f    ,0.95f ,0.99f ,1f     ,0.99f  ,0.97f)

            ))
        templates.add(
            PropTemplate(
                7,
                "E3",
                1,
                floatArrayOf(1f     ,1.06f  , 1.09f ,1.03f ,1f     ,1f    ,1f    ,1f    ,1f    ,1.06f ,1f     ,1.06f  ,1f)

            ))

        templates.add(
            PropTemplate(
                8,
                "N1",
                1,
                floatArrayOf(1f     ,1f     , 1f    ,1f    ,1.08f  ,1.03f ,1f    ,1f    ,1f    ,1f    ,1.04f ,1f     ,1f)

            ))
        templates.add(
            PropTemplate(
                9,
                "N2",
                1,
                floatArrayOf(1f     ,1f     , 1f    ,1f    ,0.94f  ,0.98f ,1f    ,1f    ,1f    ,1f    ,0.98f ,1f     ,1f)

            ))
        templates.add(
            PropTemplate(
                10,
                "M1",
                1,
                floatArrayOf(1f     ,1f     , 1f    ,1f    ,1f     ,1.03f ,1.07f ,1.02f ,1f    ,1.01f ,1.01f ,1f     ,1f)

            ))
        templates.add(
            PropTemplate(
                11,
                "M2",
                1,
                floatArrayOf(1f     ,1f     , 1f    ,1f    ,1f     ,0.98f ,0.94f ,0.99f ,1f    ,1f    ,1.03f ,1f     ,1f)

            ))

        templates.add(
            PropTemplate(
                12,
                "B6",
                1,
                floatArrayOf(0.93f  ,0.98f  , 1.04f ,0.98f ,0.97f  ,0.97f ,1.02f ,0.96000004f ,0.96000004f ,0.98f ,0.96000004f ,0.98f  ,0.96000004f)

            ))
        templates.add(
            PropTemplate(
                13,
                "B7",
                1,
                floatArrayOf(1f     ,1.02f  , 1.06f ,1.02f ,0.95f  ,0.98f ,1.06f ,0.97f ,1f    ,1f    ,1f    ,1f     ,1f)

            ))
        templates.add(
            PropTemplate(
                14,
                "B8",
                1,
                floatArrayOf(1.02f  ,1f     , 1f    ,1f    ,1.03f  ,1.08f ,1.09f ,1.05f ,1.08f ,1.03f ,1.06f ,1.03f  ,1.08f)

            ))

        templates.add(
            PropTemplate(
                15,
                "B9",
                1,
                floatArrayOf(0.96000004f  ,0.99f  , 1.07f ,1f    ,0.94f  ,0.94f ,0.93f ,1.05f ,1.06f ,1f    ,1.04f ,1f     ,1.06f)

            ))
        templates.add(
            PropTemplate(
                16,
                "B10",
                1,
                floatArrayOf(1.03f  ,1.03f  , 1.08f ,1.03f ,0.98f  ,0.98f ,0.98f ,0.97f ,0.98f ,1.01f ,1.02f ,1.01f  ,0.98f)

            ))

        templates.add(
            PropTemplate(
                17,
                "Z1",
                1,
                floatArrayOf(1f     ,1f     , 1.08f ,0.98f ,0.82f  ,0.83000004f ,1f    ,0.9f  ,0.8f  ,1f    ,1f    ,1f     ,0.81f)

            ))
        templates.add(
            PropTemplate(
                18,
                "Z2",
                1,
                floatArrayOf(1.15f  ,0.95f  , 0.95f ,0.96000004f ,0.93f  ,0.85f ,0.78999996f ,1.1f  ,1.06f ,1.02f ,1f    ,1.02f  ,1.06f)

            ))
        templates.add(
            PropTemplate(
                19,
                "Z3",
                1,
                floatArrayOf(1f     ,1f     , 1f    ,1f    ,0.7f   ,0.63f ,1.1f  ,1.05f ,1f    ,1.04f ,1.05f ,1.05f  ,1f)

            ))
        templates.add(
            PropTemplate(
                20,
                "Z4",
                1,
                floatArrayOf(0.96000004f  ,0.96000004f  , 0.99f ,0.96000004f ,0.95f  ,0.96000004f ,0.95f ,0.91999996f ,1.03f ,1.07f ,1.03f ,1.07f  ,1.03f)

            ))
        templates.add(
            PropTemplate(
                21,
                "Z5",
                1,
                floatArrayOf(1.15f  ,1f     , 0.97f ,0.97f ,0.94f  ,0.96000004f ,0.91999996f ,1.15f ,1.15f ,0.97f ,0.97f ,0.97f  ,1.15f)

            ))

    }

    /**
     * Rebuilds the list from scratch. Clearing first keeps a recreated view from stacking
     * duplicates, and saved templates are loaded before presets so they take the first positions.
     * Brush state must already be filled, which onCreateView does through loadCustomTemplate.
     */
    fun setupRecyclerView(view: View?) {

        if (view == null) return

        templates.clear()

        loadSavedTemplates()
        loadDefaultTemplates()

        recyclerView = view.findViewById(R.id.proptem_recycler)
        recyclerView?.adapter =
            PropListAdapter(
                this.viewModel,
                requireContext(),
                R.layout.list_item_prop_template,
                R.id.item_prop_template_iv,
                R.id.item_prop_template_tv,
                templates
            )
        RecyclerLayouts.setupCenteredLinearLayout(recyclerView!!, requireActivity().windowManager, requireContext())

        recyclerView?.addOnItemTouchListener(
            ItemClickListener(
                requireContext(),
                recyclerView!!,
                object : ItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // Guards the indexing into templates, since selectTemplateAt does no
                        // bounds check of its own.
                        if (position < 0 || position >= templates.size) return
                        // Selection is ignored while isBusy is set.
                        if (viewModel.isBusy) return
                        selectTemplateAt(position)
                    }

                    override fun onItemLongClick(view: View?, position: Int) {
                    }
                })
        )
    }

    /**
     * Refuses to leave while busy; otherwise it swaps this toolbox for the Prop fragment.
     */
    private fun openPropToolbox() {
        if (viewModel.isBusy) return
        requestChangeToolBox(R.id.toolbox_proptemplate, ProcessActivity.FragmentName.Prop)
    }

    private fun handleButtonClick(id: Int) {
        when (id) {
            R.id.proptem_btn_cancel -> {
                openPropToolbox()
            }

            R.id.proptem_btn_ok -> {
                // Apply runs before the switch to Home, so the new source bitmap and undo step are
                // already in place when the switch is requested.
                applyTemplate()
                requestChangeToolBox(R.id.toolbox_proptemplate, ProcessActivity.FragmentName.Home)
            }

            R.id.proptem_btn_custom -> {
                // Scales are reset before leaving, so the ObdaZa screen gets rects without the
                // previewed template's factors.
                viewModel.maskTool?.resetRectScales()
                requestChangeToolBox(
                    R.id.toolbox_proptemplate,
                    ProcessActivity.FragmentName.ObdaZa
                )
            }
        }
    }

    /**
     * Reads the JSON stored under prop_custom into brush state, which loadSavedTemplates reads
     * when the list is built.
     */
    fun loadCustomTemplate() {
        val store = PrefStore(requireActivity().applicationContext)
        val str = store.getString("prop_custom")
        viewModel.brushState.loadJson(str)
    }


    /**
     * The order of steps matters. Rect scales are reset and saved templates loaded before the list
     * is built. The processor is created afterwards from the draw bitmap of the surface that
     * createView set up, and setBusy(false) runs last.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = createView(
            inflater,
            container,
            R.layout.fragment_proptemplate,
            R.id.surface_proptemplate,
            R.id.toolbox_proptemplate
        )

        view?.let {
            it.findViewById<View>(R.id.proptem_btn_cancel)
                .setOnClickListener { handleButtonClick(R.id.proptem_btn_cancel) }
            it.findViewById<View>(R.id.proptem_btn_ok).setOnClickListener { handleButtonClick(R.id.proptem_btn_ok) }
            it.findViewById<View>(R.id.proptem_btn_custom)
                .setOnClickListener { handleButtonClick(R.id.proptem_btn_custom) }
            // The AB button gets a touch listener bound to this fragment; the fade of its
            // container is toggled in selectTemplateAt.
            it.findViewById<View>(R.id.labstemplate_iv_fab_ab).setOnTouchListener(ABTouchListener(this))
        }
        viewModel.maskTool?.resetRectScales()
        loadCustomTemplate()
        setupRecyclerView(view)
        initProcessor()
        setBusy(false)
        return view
    }




    /**
     * Callers must pass a valid position. It returns without changing the highlight if the draw
     * bitmap or mask tool is missing, or if the item is a placeholder with a negative kind.
     */
    fun selectTemplateAt(pos: Int) {

        val drawBitmap = (surfaceView as? SurfaceViewPropTemplate)?.mBitmapDraw ?: return
        val editSession = viewModel.maskTool ?: return
        val template = templates[pos]
        if (template.kind<0) return

        // Maps point i of a template to a rect. The 13 entries line up with the 13 factors of each
        // preset.
        val indices = intArrayOf(EditSession.RECT_FORE_TOP,
            EditSession.RECT_EYEBROW,
            EditSession.RECT_EYE_TOP,
            EditSession.RECT_EYE_BOTTOM,

            EditSession.RECT_SUBOCULAR,
            EditSession.RECT_NOSE,
            EditSession.RECT_LIPS,
            EditSession.RECT_CHIN,

            EditSession.RECT_LEFT_CHEEK,
            EditSession.RECT_LEFT_EYES,
            EditSession.RECT_LEFT_EYE_LOWER,
            EditSession.RECT_RIGHT_EYES,
            EditSession.RECT_RIGHT_CHEEK)

        // Loops over the template's points rather than the index table, so an array with fewer
        // values leaves the remaining rects at their current scale.
        for (i in template.points.indices) {
            val index = indices[i]
            editSession.rects[index].setScale(template.points[i])
        }
        // Example: with changed false, a preset for which isRectsScaled then returns true toggles
        // the fade once and sets changed to true. Picking another such preset keeps the value true
        // and skips the toggle.
        val sketch = editSession.isRectsScaled()
        if (sketch != changed) {
            toggleViewFade(R.id.proptem_lin_fab_ab, sketch)
            changed = sketch
        }
        // The swap is refreshed from the new scales first, then the fit matrix is recomputed and
        // the surface redrawn.
        processor?.updateSwap(drawBitmap)
        (surfaceView as? SurfaceViewPropTemplate)?.computeFitMatrix()
        refreshSurface()
        (recyclerView?.adapter as PropListAdapter).setSelectedPosition(pos)
        val adapter = recyclerView?.adapter ?: return
        RecyclerLayouts.scrollAndSelect(recyclerView ?: return, pos, adapter as BaseTemplateAdapter)
    }

    override fun onFirstStart() {
    }

    /**
     * Goes straight to the Prop toolbox unless busy, by the same path as Cancel.
     */
    override fun initViews() {
        openPropToolbox()
    }

    /**
     * Bitmaps are recycled before the base teardown. The field is not cleared, but a new view
     * replaces it in initProcessor.
     */
    override fun onDestroyView() {
        processor?.recycleBitmaps()
        super.onDestroyView()
    }
}
