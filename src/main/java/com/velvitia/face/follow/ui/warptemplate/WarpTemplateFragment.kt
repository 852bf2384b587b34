/*
 * Drives a face-warp template editing screen, where button taps switch one RecyclerView between a
 * preset list, a saved list and a skin/sketch list by swapping its adapter and its item touch
 * listener. Tapping a template loads a pair of face shapes into templateHistory, either from
 * presets or from the local database, and animates the surface. Tapping a skin or sketch item
 * renders a bitmap on a background coroutine and draws it into the surface bitmaps back on the
 * main thread. setBusy brackets those jobs, and the click handlers return early while viewModel
 * reports busy. The OK button renders the chosen item once more, blends it into the base bitmap,
 * saves an undo step and returns to the Home toolbox.
 */
package com.velvitia.face.follow.ui.warptemplate

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.util.AppSettings
import app.consent.AnimationHelper
import app.consent.FaceDatabase
import app.consent.FileUtil
import app.editor.BaseFragment
import editor.TemplatePresets
import app.gallery3.EffectBoxUtil
import app.gallery3.ItemClickListener
import app.gallery3.RecyclerSelector
import app.alrilin.FacePair
import app.alrilin.FaceShape
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.effectlist.ItemAdapter

class WarpTemplateFragment : BaseFragment(), View.OnClickListener {

    private lateinit var tag: String

    /**
     * Both defaults are restored by applyEditMode, and templateStrength is also reset on every
     * template pick in applyTemplateItem.
     */
    val defaultTemplateStrength = 0.70f
    val defaultSkinStrength = 0.80f

    var currentPage: WarpPage = WarpPage.Home

    // Strength values
    var templateStrength: Float = defaultTemplateStrength
    var skinStrength: Float = defaultSkinStrength
    var sketchStrength: Float = 0.7f

    /**
     * This is the position last tapped in the skin/sketch list; commit uses it to choose the item
     * to render, and resetState seeds it from option slot 3.
     */
    var selectedIndex: Int = 0
    var modified: Boolean = false

    /**
     * applyTemplateItem overwrites both shapes, and the warp surface reads the result.
     */
    var templateHistory: FacePair = FacePair()
    var templateBox: TemplateBox = TemplateBox()
    /**
     * Slot 1 holds the position of a preset pick and slot 2 the position of a saved pick, with the
     * other slot set to -1; slot 3 holds the skin/sketch pick, and mode is set to 1, 2 or 3 by the
     * tab selectors.
     */
    var effectState: EffectBoxUtil.OptionTable = EffectBoxUtil.OptionTable()
    /**
     * Decides which strength applyEditMode resets and which tool button refreshUi highlights.
     */
    var editMode: EditMode = EditMode.Template

    /**
     * The tag is built once per instance from the class, before any view exists.
     */
    init {
        this.tag = AppSettings.buildTag(WarpTemplateFragment::class.java)
    }

    enum class WarpPage {
        Home, Template, Partial, Finetune
    }

    enum class EditMode {
        Template, SkinSketch
    }

    interface OnWarpStatusListener {
        fun onStatusChanged(busy: Boolean, cancellable: Boolean, status: String)
    }

    /**
     * Holds the list state plus two touch listeners; the tab selectors attach only one of the two
     * at a time.
     */
    class TemplateBox : RecyclerSelector<ItemAdapter>() {
        var decoration: ItemClickListener? = null
        var selectionDecoration: ItemClickListener? = null

        /**
         * Both listeners are removed so that the tab switch that follows can add back exactly one;
         * nothing happens if no RecyclerView is bound yet.
         */
        fun removeDecorations() {
            val rv = this.recyclerView ?: return
            this.decoration?.let { rv.removeOnItemTouchListener(it) }
            this.selectionDecoration?.let { rv.removeOnItemTouchListener(it) }
        }
    }

    /**
     * g is the filter type handed to renderFilter. With i true, as on first start, the current
     * template is re-applied and the swipe guide is shown; otherwise the surface is only
     * refreshed. If the surface is not a SurfaceViewWarpTemplate, nothing runs and busy is never
     * set.
     */
    fun processSkinFilter(g: Int, i: Boolean = false) {
        val surface = surfaceView as? SurfaceViewWarpTemplate ?: return
        setBusy(true, true)
        lifecycleScope.launch(Dispatchers.Default) {
            // Runs on the background thread before rendering, so the strength for the active edit
            // mode is back at its default first.
            applyEditMode()
            val resultBmp = renderFilter(g)
            withContext(Dispatchers.Main) {
                setBusy(false, true)
                // A null result still clears busy, but nothing is drawn.
                if (resultBmp != null) {
                    surface.drawBitmapToDraw(resultBmp)
                    // renderFilter returns a fresh copy of the base bitmap, so recycling it after
                    // drawing leaves the surface bitmaps untouched.
                    resultBmp.recycle()
                    if (i) {
                        templateBox.adapter?.let { applyTemplateItem(it.selectedPosition) }
                        openSwipeGuide()
                    } else {
                        refreshSurface()
                    }
                }
            }
        }
    }

    /**
     * All three bitmaps must exist before busy is set. The sketch is rendered from mBitmapBase and
     * painted over mBitmapDraw.
     */
    private fun processSketchFilter(g: Int) {
        val surface = surfaceView as? SurfaceViewWarpTemplate ?: return
        val targetBmp = surface.mBitmapDraw ?: return
        val workingBmp = surface.mBitmapBase ?: return

        setBusy(true, true)
        lifecycleScope.launch(Dispatchers.Default) {
            applyEditMode()
            val resultBmp = EffectBoxUtil.INSTANCE.renderSketch(context, g, viewModel, workingBmp)
            withContext(Dispatchers.Main) {
                setBusy(false, true)
                if (resultBmp != null) {
                    // The result is drawn at the origin with no paint, so it replaces the pixels
                    // of the draw bitmap that it covers.
                    Canvas(targetBmp).drawBitmap(resultBmp, 0f, 0f, null)
                    resultBmp.recycle()
                    getWarpSurface()?.onFrameUpdate()
                }
            }
        }
    }

    /**
     * Positions at or past itemCount are ignored. For example, an item with id 3002 at position 4
     * sets slot 2 to 4 and slot 1 to -1, then loads its shapes from the database; an item with id
     * 12 loads preset 12 instead.
     */
    fun applyTemplateItem(i: Int) {
        activity ?: return
        val adapter = templateBox.adapter ?: return
        if (adapter.itemCount <= i) return
        val item = adapter.getItem(i) ?: return

        if (item.id >= 3000) {
            effectState.setValueFor(2, i)
            effectState.setValueFor(1, -1)
        } else {
            effectState.setValueFor(1, i)
            effectState.setValueFor(2, -1)
        }

        templateStrength = defaultTemplateStrength

        if (item.id >= 3000) {
            val appCtx = requireActivity().applicationContext
            val db = FaceDatabase(appCtx)
            db.open()
            // Saved items must carry a key, because the non-null assertion throws otherwise; 3 is
            // the same history type that the long-press delete passes.
            val cursor = db.queryLocalHistoryByPath(item.key!!, 3)
            // Only the first row is read, and columns 3 and 7 supply the JSON for the two shapes.
            // If no row matches, templateHistory keeps its previous shapes.
            if (cursor.moveToFirst()) {
                val firstJson = cursor.getString(3)
                val x = cursor.getInt(4)
                val y = cursor.getInt(5)
                val secondJson = cursor.getString(7)
                templateHistory.setFirst(FaceShape(firstJson))
                templateHistory.setSecond(FaceShape(secondJson))
            }
            cursor.close()
            db.close()
        } else {
            TemplatePresets.load(templateHistory, item.id)
        }

        modified = true
        val surface = surfaceView
        // A 500 ms transition on the surface shows the newly loaded shapes.
        surface?.startAnimation(500L)
        surface?.invalidate()
    }

    /**
     * Returns false when the surface, its bitmaps or the selected item are missing, so onClick can
     * fall back to Home itself. It returns true as soon as the job is launched, and the rest of
     * the work finishes asynchronously.
     */
    private fun commit(): Boolean {
        val surface = surfaceView as? SurfaceViewWarpTemplate ?: return false
        val workingBmp = surface.mBitmapBase ?: return false
        val targetBmp = surface.mBitmapDraw ?: return false
        val ctx = requireContext()

        // A new adapter is built only to look up the item at selectedIndex.
        val adapter = EffectBoxUtil.INSTANCE.createItemAdapter(ctx, R.layout.list_item_effect, R.id.listeffect_iv, R.id.listeffect_tv, ArrayList())
        if (selectedIndex >= adapter.itemCount) return false
        val item = adapter.getItem(selectedIndex) ?: return false

        setBusy(true)
        lifecycleScope.launch(Dispatchers.Default) {
            // Ids from 3000 up go to the sketch renderer with the offset removed, so 3004 renders
            // sketch 4; lower ids go through renderFilter unchanged.
            val resultBmp = if (item.id >= 3000) {
                EffectBoxUtil.INSTANCE.renderSketch(context, item.id - 3000, viewModel, workingBmp)
            } else {
                renderFilter(item.id)
            }
            withContext(Dispatchers.Main) {
                setBusy(false)
                refreshUi()
                if (resultBmp != null) {
                    // The result is blended into the base bitmap with the surface's overlay paint,
                    // which makes the edit permanent.
                    Canvas(workingBmp).drawBitmap(resultBmp, 0f, 0f, surface.paintOverlay)
                    resultBmp.recycle()
                }
                // Copies the final composite into the draw bitmap; when mBitmapFinal is null, the
                // draw bitmap is drawn onto itself.
                Canvas(targetBmp).drawBitmap(surface.mBitmapFinal ?: targetBmp, 0f, 0f, null)
                // Cached files are cleared before the undo step records both bitmaps under the
                // template label, and only then does the toolbox switch back to Home.
                viewModel.clearAllFiles(requireContext())
                viewModel.saveUndoStep(requireContext(), resources.getString(R.string.tb_template), workingBmp, targetBmp)
                requestChangeToolBox(R.id.toolbox_warptemplate, ProcessActivity.FragmentName.Home)
            }
        }
        return true
    }

    /**
     * Binds a fresh adapter to the RecyclerView and centres it, then builds both touch listeners
     * without attaching either; selectTab and selectSkinSketchTab attach them later.
     */
    private fun setupRecyclerViews(view: View) {
        val ctx = context ?: return
        val act = activity ?: return
        templateBox.adapter = EffectBoxUtil.INSTANCE.createItemAdapter(requireContext(), R.layout.list_item_effect, R.id.listeffect_iv, R.id.listeffect_tv, ArrayList())

        templateBox.recyclerView = view.findViewById<RecyclerView>(R.id.process_recyc_template)
        val recyclerView = templateBox.recyclerView ?: return
        val adapter = templateBox.adapter ?: return

        recyclerView.adapter = adapter

        val wm = act.windowManager
        templateBox.centerRecyclerView(wm, ctx)

        // This listener serves the preset and saved template tabs, and taps are ignored while
        // viewModel is busy.
        templateBox.decoration = ItemClickListener(ctx, recyclerView, object : ItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View?, i: Int) {
                if (viewModel.isBusy()) return
                val a = templateBox.adapter ?: return
                if (a.itemCount <= i) return
                val item = a.getItem(i) ?: return

                if (item.id >= 3000) {
                    effectState.setValueFor(2, i)
                    effectState.setValueFor(1, -1)
                } else {
                    effectState.setValueFor(1, i)
                    effectState.setValueFor(2, -1)
                }

                applyTemplateItem(i)
                templateBox.setRecyclerViewSelection(i)
            }

            // Long-press opens the edit dialog only for saved items (id at or above 3000), passing
            // history type 3 to match the query in applyTemplateItem.
            override fun onItemLongClick(view: View?, i: Int) {
                val a = templateBox.adapter ?: return
                val item = a.getItem(i) ?: return
                if (item.id >= 3000) {
                    showEditDialogAt(i, 3)
                }
            }
        })

        // This listener serves the skin/sketch tab.
        templateBox.selectionDecoration = ItemClickListener(ctx, recyclerView, object : ItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View?, i: Int) {
                val h = viewModel
                if (h.isBusy()) return
                val a = templateBox.adapter ?: return
                if (i >= a.itemCount) return
                val item = a.getItem(i) ?: return

                val id = item.id
                // For example, id 3001 renders sketch 1, while id 2 runs skin filter 2 without
                // re-applying the template.
                if (id >= 3000) {
                    processSketchFilter(id - 3000)
                } else {
                    processSkinFilter(id, false)
                }

                effectState.setValueFor(3, i)
                selectedIndex = i
                // The selector highlight is cleared, and the adapter's own selected position marks
                // the pick instead.
                templateBox.setRecyclerViewSelection(-1)
                recyclerView.smoothScrollToPosition(i)
                a.setSelectedPosition(i)
            }

            override fun onItemLongClick(view: View?, i: Int) {}
        })
    }

    /**
     * Only the first entry of the edit list (which == 0) acts; the cancel button just closes the
     * dialog.
     */
    private fun showEditDialogAt(i: Int, j: Int) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.app_name)
        builder.setItems(R.array.main_history_edit) { _, which ->
            if (which == 0) {
                handleEditAction(i, j)
            }
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.create()
        builder.show()
    }

    /**
     * Deletes the history row of type j for the item's key, then resets the adapter's key and
     * notifies it so the list redraws.
     */
    private fun handleEditAction(i: Int, j: Int) {
        val adapter = templateBox.adapter ?: return
        val ctx = activity ?: return
        if (i >= adapter.itemCount) return
        val item = adapter.getItem(i) ?: return

        val appCtx = ctx.applicationContext
        val db = FaceDatabase(appCtx)
        db.open()
        db.deleteLocalHistory(item.key, j)
        db.close()

        adapter.setKey(item.key!!)
        adapter.notifyDataSetChanged()
    }

    /**
     * Works on a mutable ARGB_8888 copy of the base bitmap and returns null if any path or the
     * copy is unavailable. The copy is first saved as the main cache; if the output file for this
     * filter type already exists, it is loaded into the copy, otherwise the native skin tune
     * writes it. So a repeated request for the same type reads the file instead of rendering
     * again.
     */
    private fun renderFilter(filterType: Int): Bitmap? {
        val surface = surfaceView as? SurfaceViewWarpTemplate ?: return null
        val workingBmp = surface.mBitmapBase ?: return null
        val srcPath = viewModel.getMainCachePath(context) ?: return null
        val outPath = viewModel.getSkinTunePath(context, filterType) ?: return null
        val tmpPath = viewModel.getTempBasePath(context) ?: return null
        val renderBmp = workingBmp.copy(Bitmap.Config.ARGB_8888, true) ?: return null

        val appCtx = requireContext()
        viewModel.saveMainCache(appCtx, renderBmp)

        if (FileUtil.INSTANCE.fileExists(outPath)) {
            AppSettings.defaultNativeProcessor.loadBitmapFromFile(outPath, renderBmp)
        } else {
            AppSettings.defaultNativeProcessor.startSkinTune(tmpPath, outPath, srcPath, renderBmp, filterType)
        }
        return renderBmp
    }

    fun getWarpSurface(): SurfaceViewWarpTemplate? {
        return surfaceView as? SurfaceViewWarpTemplate
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // createView inflates the layout and binds the surface and toolbox ids; the buttons then
        // route their taps to onClick.
        val view = createView(inflater, container, R.layout.fragment_warptemplate, R.id.surface_warptemplate, R.id.toolbox_warptemplate)

        view?.let { v ->
            v.findViewById<View>(R.id.warptemplate_linbtn_tem_basic)?.setOnClickListener(this)
            v.findViewById<View>(R.id.warptemplate_linbtn_tem_user)?.setOnClickListener(this)
            v.findViewById<View>(R.id.warptemplate_linbtn_cancel)?.setOnClickListener(this)
            v.findViewById<View>(R.id.warptemplate_linbtn_template)?.setOnClickListener(this)
            v.findViewById<View>(R.id.warptemplate_linbtn_skinsketch)?.setOnClickListener(this)
            v.findViewById<View>(R.id.warptemplate_linbtn_ok)?.setOnClickListener(this)
            // Every touch on the comparison button is forwarded to handleTouchEvent and the
            // surface is redrawn; returning false leaves the event unconsumed.
            v.findViewById<View>(R.id.warptemplate_iv_fab_ab)?.setOnTouchListener { _, event ->
                if (event == null) return@setOnTouchListener false
                handleTouchEvent(event)
                getWarpSurface()?.invalidate()
                false
            }

            // The lists are set up before prepareWarp and refreshUi so that the later tab
            // selection finds its adapter and listeners.
            setupRecyclerViews(v)
            getWarpSurface()?.prepareWarp()
            refreshUi()
        }

        // The drawer message appears only while the first flag is true and the option table is
        // active, and it hides when that flag turns false.
        getWarpSurface()?.setOnCallbackWarpTemplate(object : OnWarpStatusListener {
            override fun onStatusChanged(z: Boolean, z1: Boolean, str: String) {
                val view = rootView ?: return
                val drawerMsg = view.findViewById<View>(R.id.warptemplate_lin_drawer_msg) ?: return
                if (z) {
                    if (effectState.isActive()) {
                        if (drawerMsg.visibility == View.GONE) {
                            drawerMsg.visibility = View.VISIBLE
                        }
                        view.findViewById<TextView>(R.id.warptemplate_tv_drawer_msg).text = str
                    }
                } else if (drawerMsg.visibility == View.VISIBLE) {
                    drawerMsg.visibility = View.GONE
                }
            }
        })

        // The screen starts in the idle state.
        setBusy(false)
        return view
    }

    /**
     * The adapter and the list references are dropped so the fragment, which can outlive its view,
     * keeps no hold on the destroyed views.
     */
    override fun onDestroyView() {
        templateBox.recyclerView?.setAdapter(null)
        templateBox.recyclerView = null
        templateBox.adapter = null
        super.onDestroyView()
    }

    /**
     * Both tem_basic and template open tab 1, while tem_user opens tab 3. OK commits, and if
     * commit returns false it goes straight back to Home.
     */
    override fun onClick(view: View?) {
        if (viewModel.isBusy()) return
        val id = view?.id
        when (id) {
            R.id.warptemplate_linbtn_cancel -> initViews()
            R.id.warptemplate_linbtn_tem_basic -> selectTab(1)
            R.id.warptemplate_linbtn_tem_user -> selectTab(3)
            R.id.warptemplate_linbtn_template -> selectTab(1)
            R.id.warptemplate_linbtn_skinsketch -> selectSkinSketchTab()
            R.id.warptemplate_linbtn_ok -> {
                if (!commit()) {
                    requestChangeToolBox(R.id.toolbox_warptemplate, ProcessActivity.FragmentName.Home)
                }
            }
        }
    }

    /**
     * Cancel re-applies the face data, redraws and refits the warped image, and returns to Home,
     * unless viewModel is busy.
     */
    override fun initViews() {
        if (viewModel.isBusy()) return
        applyFaceData()
        getWarpSurface()?.drawWarpedBitmap()
        getWarpSurface()?.refitImage()
        requestChangeToolBox(R.id.toolbox_warptemplate, ProcessActivity.FragmentName.Home)
    }

    override fun onFirstStart() {
        resetState()
    }

    /**
     * The option table is reset and the preset tab is opened, then selectedIndex is seeded from
     * slot 3. The skin filter then runs with i true, so the selected template is re-applied and
     * the swipe guide shows.
     */
    private fun resetState() {
        effectState.reset()
        selectTab(1)
        selectedIndex = effectState.getValueFor(3)
        processSkinFilter(selectedIndex, true)
        toggleViewFade(R.id.warptemplate_lin_fab_ab, true)
    }

    /**
     * Any call sets editMode to Template. An i of 1 loads the preset items with mode 1, 3 loads
     * the saved items with mode 2, and any other value restyles the buttons but loads nothing.
     * Only the template listener is attached afterwards.
     */
    private fun selectTab(i: Int) {
        val view = rootView ?: return
        activity ?: return

        editMode = EditMode.Template
        if (i == 1) {
            view.findViewById<View>(R.id.warptemplate_linbtn_tem_basic).setBackgroundResource(R.drawable.selector_process_templatetop_select)
            view.findViewById<View>(R.id.warptemplate_linbtn_tem_user).setBackgroundResource(R.drawable.selector_process_templatetop)
            view.findViewById<View>(R.id.warptemplate_linbtn_tem_user).setBackgroundResource(R.drawable.selector_process_templatetop)
        } else {
            view.findViewById<View>(R.id.warptemplate_linbtn_tem_basic).setBackgroundResource(R.drawable.selector_process_templatetop)
            view.findViewById<View>(R.id.warptemplate_linbtn_tem_user).setBackgroundResource(R.drawable.selector_process_templatetop_select)
        }

        view.findViewById<View>(R.id.warptemplate_linbtn_template).setBackgroundResource(R.drawable.selector_process_toolbtn_select)
        view.findViewById<View>(R.id.warptemplate_linbtn_skinsketch).setBackgroundResource(R.drawable.selector_process_toolbtn)

        when (i) {
            1 -> {
                effectState.mode = 1
                EffectBoxUtil.INSTANCE.addTemplateItems(templateBox)
            }
            3 -> {
                effectState.mode = 2
                val appCtx = requireActivity().applicationContext
                EffectBoxUtil.INSTANCE.addSavedItems(appCtx, templateBox)
            }
            else -> {}
        }

        templateBox.recyclerView?.let { rv ->
            rv.adapter = templateBox.adapter
        }
        templateBox.setRecyclerViewSelection(effectState.mode, false)
        templateBox.removeDecorations()
        templateBox.decoration?.let { dec ->
            templateBox.recyclerView?.addOnItemTouchListener(dec)
        }
        templateBox.adapter?.notifyDataSetChanged()
    }

    /**
     * Switches to mode 3 with a fresh adapter, and only the skin/sketch listener is attached.
     */
    private fun selectSkinSketchTab() {
        val view = rootView ?: return
        editMode = EditMode.SkinSketch
        effectState.mode = 3

        templateBox.adapter = EffectBoxUtil.INSTANCE.createItemAdapter(requireContext(), R.layout.list_item_effect, R.id.listeffect_iv, R.id.listeffect_tv, ArrayList())
        templateBox.recyclerView?.let { rv ->
            rv.adapter = templateBox.adapter
        }
        templateBox.setRecyclerViewSelection(effectState.mode, false)
        templateBox.removeDecorations()
        templateBox.selectionDecoration?.let { dec ->
            templateBox.recyclerView?.addOnItemTouchListener(dec)
        }

        view.findViewById<View>(R.id.warptemplate_linbtn_template).setBackgroundResource(R.drawable.selector_process_toolbtn)
        view.findViewById<View>(R.id.warptemplate_linbtn_skinsketch).setBackgroundResource(R.drawable.selector_process_toolbtn_select)
    }

    /**
     * Returns early whenever viewModel reports saving, and sets that flag before starting. The
     * guide fades in after 150 ms and fades out 1900 ms later, 2050 ms after the call.
     */
    private fun openSwipeGuide() {
        val view = rootView ?: return
        if (viewModel.isSaving()) return

        viewModel.setSaving(true)
        val guide = view.findViewById<View>(R.id.process_lin_swipe_guide) as LinearLayout
        lifecycleScope.launch(Dispatchers.Default) {
            delay(150L)
            withContext(Dispatchers.Main) {
                AnimationHelper.animateFade(guide, requireActivity().applicationContext, true)
            }
            delay(1900L)
            withContext(Dispatchers.Main) {
                AnimationHelper.animateFade(guide, requireActivity().applicationContext, false)
            }
        }
    }

    /** Restyles the tab buttons for the current edit mode. */
    private fun refreshUi() {
        val view = rootView ?: return
        // Template mode highlights the template button; SkinSketch highlights the other one.
        val template = editMode == EditMode.Template
        view.findViewById<View>(R.id.warptemplate_linbtn_template)?.setBackgroundResource(if (template) R.drawable.selector_process_toolbtn_select else R.drawable.selector_process_toolbtn)
        view.findViewById<View>(R.id.warptemplate_linbtn_skinsketch)?.setBackgroundResource(if (template) R.drawable.selector_process_toolbtn else R.drawable.selector_process_toolbtn_select)
    }

    /**
     * Called from the filter coroutines on a background thread. In SkinSketch mode it also pushes
     * the overlay alpha to the surface, and it does nothing if the surface is of another type.
     */
    fun applyEditMode() {
        when (editMode) {
            EditMode.Template -> templateStrength = defaultTemplateStrength
            EditMode.SkinSketch -> {
                skinStrength = defaultSkinStrength
                val surface = surfaceView as? SurfaceViewWarpTemplate
                surface?.updateOverlayAlpha()
            }
        }
    }
}
