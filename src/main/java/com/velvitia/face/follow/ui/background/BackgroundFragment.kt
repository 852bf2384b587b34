/*
 * Runs a two-mode background tool on a SurfaceViewBackground. With toolMode 1 the user paints,
 * erases and reshapes a mask, and each mask state is written by native.savePBM to a per-stroke
 * undo file that undoMask reads back with loadPBM. With toolMode 2 a filter, a bundled image or a
 * gallery image becomes the lower layer. Heavy work runs on a copy of the mask, in lifecycleScope
 * on Dispatchers.Default, through helper coroutines that receive this fragment. onFirstStart needs
 * the surface's draw bitmap, since it creates the blank mask and its first undo file; commit bakes
 * the result into base and draw and saves an app undo step.
 */
package com.velvitia.face.follow.ui.background

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.brush.BackgroundRenderer
import app.brush.StrokeRecorder
import app.consent.FileUtil
import app.editor.BaseFragment
import app.gallery3.ItemClickListener
import app.gallery3.RecyclerLayouts
import app.gallery3.RecyclerSelector
import com.bumptech.glide.Glide
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.util.AppSettings
import com.velvitia.face.follow.utilglide.Size2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Background tool: step 1 paints the foreground mask (toolMode 1), step 2 replaces the background (toolMode 2). */
class BackgroundFragment : BaseFragment(), View.OnClickListener {
    /**
     * The surface reports each finished mask together with the stroke id it belongs to; here that
     * goes to saveMask.
     */
    interface BitmapMaskListener { fun onMaskBitmap(strokeId: Int, mask: Bitmap) }

    /**
     * 1 means mask painting and 2 means background replacement. It picks the visible toolbox and
     * the one named on leaving, and only 2 allows edge, filter items and commit.
     */
    var toolMode = 1
    /**
     * Hands out stroke ids and keeps the undo list; its first entry is the blank mask saved in
     * onFirstStart.
     */
    val maskUndoManager = StrokeRecorder()
    val surfaceBackground: SurfaceViewBackground? get() = surfaceView as? SurfaceViewBackground
    private val filterRecycler = RecyclerSelector<BackgroundAdapter>()
    private val native get() = AppSettings.defaultNativeProcessor
    private val maskListener = object : BitmapMaskListener {
        override fun onMaskBitmap(strokeId: Int, mask: Bitmap) = saveMask(strokeId, mask)
    }
    /**
     * A null uri, from a cancelled picker, does nothing; otherwise Glide resolves the image as a
     * Size2 into a GalleryBackgroundTarget holding this fragment and the uri.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) Glide.with(this).`as`(Size2::class.java).load(uri).into(GalleryBackgroundTarget(this, uri))
    }

    /**
     * RGB_565 has no alpha and uses two bytes per pixel; every background layer built here is
     * copied to this config.
     */
    fun getBackgroundConfig(): Bitmap.Config = Bitmap.Config.RGB_565

    /**
     * May return null, and every caller then stops without acting.
     */
    private fun path(name: String) = FileUtil.INSTANCE.getCropFilePath(requireContext(), name)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = createView(inflater, container, R.layout.fragment_background, R.id.surface_background, R.id.toolbox_background_region) ?: return null
        for (id in intArrayOf(R.id.background_linbtn_back, R.id.background_linbtn_undo, R.id.background_linbtn_draw, R.id.background_linbtn_erase,
            R.id.background_linbtn_dilate, R.id.background_linbtn_erode, R.id.background_linbtn_outline, R.id.background_linbtn_fill,
            R.id.background_linbtn_next, R.id.background_linbtn_edge, R.id.background_linbtn_gallery, R.id.background_linbtn_ok))
            view.findViewById<View>(id).setOnClickListener(this)
        view.findViewById<SeekBar>(R.id.background_seekbar).setOnSeekBarChangeListener(MaskSeekBarListener(viewModel, this))
        val rv = view.findViewById<RecyclerView>(R.id.background_recycler)
        // Keeps effect ordinals 0..4, filters labelled by name (a name like ABC becomes Abc), and
        // ordinals above 10, images labelled by number (ordinal 11 becomes "1") with their
        // drawable; ordinals 5..10 get no item. The ordinal becomes the item id that selectItem
        // splits at 5.
        val items = BackgroundMaskState.EffectType.values().filter { it.ordinal < 5 || it.ordinal > 10 }.map {
            BackgroundAdapter.BackgroundItem(if (it.ordinal > 10) "${it.ordinal - 10}" else it.name.lowercase().replaceFirstChar { c -> c.uppercase() }, if (it.ordinal > 10) BackgroundMaskState.getBackgroundResource(it.ordinal) else 0, it.ordinal)
        }
        filterRecycler.recyclerView = rv
        filterRecycler.adapter = BackgroundAdapter(requireContext(), R.layout.list_item_effect, R.id.listeffect_tv, R.id.listeffect_iv, items)
        rv.adapter = filterRecycler.adapter
        RecyclerLayouts.setupCenteredLinearLayout(rv, requireActivity().windowManager, requireContext())
        rv.addOnItemTouchListener(ItemClickListener(requireContext(), rv, object : ItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) = selectItem(position)
            override fun onItemLongClick(view: View?, position: Int) {}
        }))
        return view
    }

    override fun onFirstStart() {
        // Without a surface or draw bitmap it returns before setBusy(false).
        val s = surfaceBackground ?: return
        val draw = s.mBitmapDraw ?: return
        s.setMaskCallback(maskListener)
        s.setMaskBitmap(Bitmap.createBitmap(draw.width, draw.height, Bitmap.Config.RGB_565), getBackgroundConfig(), true)
        // Brush size comes from the seek bar's progress, or 30 if the bar is not found.
        maskUndoManager.setBrushSize(requireContext(), rootView?.findViewById<SeekBar>(R.id.background_seekbar)?.progress ?: 30)
        // The blank mask is saved under the first stroke id, so undo always has a state to fall
        // back to.
        s.maskBitmap?.let { saveMask(maskUndoManager.beginStroke(false), it) }
        setBusy(false)
    }

    /** Leaves the tool for the home screen. */
    override fun initViews() {
        if (viewModel.isBusy) return
        // The toolbox id named depends on the mode the tool is in.
        requestChangeToolBox(if (toolMode == 1) R.id.toolbox_background_region else R.id.toolbox_background_background, ProcessActivity.FragmentName.Home)
    }

    /** Each finished stroke (and each mask operation) is kept as an undo file named by its stroke id. */
    private fun saveMask(strokeId: Int, mask: Bitmap) {
        // The coroutine writes this copy, so the file holds the mask as it was at this stroke even
        // while painting goes on.
        val copy = mask.copy(mask.config ?: Bitmap.Config.ARGB_8888, false)
        // With no path, nothing is saved and the undo button is not refreshed.
        val file = path(BackgroundMaskState.getUndoTempFileName(strokeId)) ?: return
        lifecycleScope.launch(Dispatchers.IO) { native.savePBM(copy, file) }
        // This runs right after the launch, before the write has finished.
        refreshUndoButton()
    }

    fun showProgress(show: Boolean) = setBusy(show, true)

    fun updateToolbox(busy: Boolean) {
        showProgress(busy)
        rootView?.findViewById<View>(R.id.toolbox_background_region)?.visibility = if (toolMode == 1) View.VISIBLE else View.GONE
        rootView?.findViewById<View>(R.id.toolbox_background_background)?.visibility = if (toolMode == 2) View.VISIBLE else View.GONE
    }

    fun refreshUndoButton() {
        // Undo shows only with more than one entry, because the first is the starting mask;
        // INVISIBLE keeps the layout in place.
        rootView?.findViewById<View>(R.id.background_linbtn_undo)?.visibility = if (maskUndoManager.strokes.size > 1) View.VISIBLE else View.INVISIBLE
    }

    private fun undoMask() {
        val s = surfaceBackground ?: return
        val old = s.maskBitmap ?: return
        // A negative id means there is nothing to undo.
        val id = maskUndoManager.undo()
        if (id < 0) return
        // The file is read into a fresh bitmap with the current mask's size and config; if loadPBM
        // returns false, the mask stays as it was.
        val b = Bitmap.createBitmap(old.width, old.height, old.config ?: Bitmap.Config.ARGB_8888)
        val file = path(BackgroundMaskState.getUndoTempFileName(id)) ?: return
        if (native.loadPBM(file, b)) s.setMaskBitmap(b, getBackgroundConfig())
        refreshUndoButton()
    }

    /**
     * Works on a copy of the mask and marks the toolbox busy; nothing here clears busy again,
     * which is left to the block.
     */
    private fun runOnMask(block: suspend (Bitmap) -> Unit) {
        val mask = surfaceBackground?.maskBitmap ?: return
        val copy = mask.copy(mask.config ?: Bitmap.Config.ARGB_8888, false)
        updateToolbox(true)
        lifecycleScope.launch(Dispatchers.Default) { block(copy) }
    }

    /**
     * A quarter of the stroke width, at least 1: width 30 gives 7 (7.5 truncated), and width 2
     * gives 0, raised to 1.
     */
    private fun brushRadius() = (maskUndoManager.strokeWidth / 4).toInt().coerceAtLeast(1)

    override fun onClick(v: View?) {
        // While busy, every button in the tool is ignored.
        if (viewModel.isBusy) return
        when (v?.id) {
            // In mode 2, back first asks before discarding; in mode 1 it leaves at once.
            R.id.background_linbtn_back -> if (toolMode == 2) AlertDialog.Builder(requireContext()).setMessage(R.string.background_discard)
                .setPositiveButton(android.R.string.ok, ConfirmDialogClickListener(this)).setNegativeButton(android.R.string.cancel, null).show()
                else initViews()
            R.id.background_linbtn_undo -> undoMask()
            R.id.background_linbtn_draw -> maskUndoManager.mode = StrokeRecorder.MODE_DRAW
            R.id.background_linbtn_erase -> maskUndoManager.mode = StrokeRecorder.MODE_ERASE
            R.id.background_linbtn_dilate -> runOnMask { DilateErodeCoroutine(it, brushRadius(), this).invoke() }
            // The same coroutine erodes when given the negative radius.
            R.id.background_linbtn_erode -> runOnMask { DilateErodeCoroutine(it, -brushRadius(), this).invoke() }
            R.id.background_linbtn_outline -> runOnMask { OutlineCoroutine(it, brushRadius(), this).invoke() }
            // The stroke id is taken on the main thread before the block runs, so the filled mask
            // can be saved under it.
            R.id.background_linbtn_fill -> { val uid = maskUndoManager.beginStroke(false); runOnMask { MaskAreaReallocateCoroutine(it, this, uid).invoke() } }
            R.id.background_linbtn_next -> nextStep()
            R.id.background_linbtn_edge -> edgeStep()
            R.id.background_linbtn_gallery -> pickImage.launch("image/*")
            R.id.background_linbtn_ok -> commit()
        }
    }

    private fun nextStep() {
        val s = surfaceBackground ?: return
        val source = s.mBitmapDraw ?: return
        val view = rootView ?: return
        val base = path(BackgroundMaskState.MASK_BASE_FILE) ?: return
        val current = path(BackgroundMaskState.MASK_CURRENT_FILE) ?: return
        // Hands the helper the base and current mask file paths, the mask info, the draw bitmap
        // and the root view.
        runOnMask { BackgroundRegionNextCoroutine(it, base, current, s.maskInfo, this, source, view).invoke() }
    }

    /** Feathers the cut-out's edge by the brush radius. */
    private fun edgeStep() {
        val s = surfaceBackground ?: return
        val source = s.mBitmapDraw ?: return
        // The edge step applies only in mode 2; the earlier lookups just make it return sooner.
        if (toolMode != 2) return
        val current = path(BackgroundMaskState.MASK_CURRENT_FILE) ?: return
        // Temporary trimap file that the edge coroutine works through.
        val trimap = path("mask_tmp_trimap.pgm") ?: return
        showProgress(true)
        lifecycleScope.launch(Dispatchers.Default) {
            processBackgroundEdgeCoroutine(current, trimap, brushRadius(), this@BackgroundFragment, s.maskInfo, source)
        }
    }

    private fun selectItem(position: Int) {
        val s = surfaceBackground ?: return
        val adapter = filterRecycler.adapter ?: return
        val item = adapter.getItem(position) ?: return
        // Items do nothing outside mode 2 or while busy.
        if (toolMode != 2 || viewModel.isBusy) return
        showProgress(true)
        // Ids 0..4 filter the lower base instead of loading an image; this branch leaves setting
        // the selection to the helper.
        if (item.id < 5) {
            // Returning showProgress(false) clears the progress before stopping.
            val base = s.mBitmapLowerBase ?: return showProgress(false)
            lifecycleScope.launch(Dispatchers.Default) { processBackgroundFilterCoroutine(base, this@BackgroundFragment, item, position, adapter) }
            return
        }
        val draw = s.mBitmapDraw ?: return showProgress(false)
        // Effect and selection are set before the image is decoded.
        s.maskInfo.effect = BackgroundMaskState.EffectType.values()[item.id]
        adapter.setSelectedPosition(position)
        lifecycleScope.launch(Dispatchers.Default) {
            val raw = BitmapFactory.decodeResource(resources, BackgroundMaskState.getBackgroundResource(item.id)) ?: return@launch
            // Scaled to the size computeFitSize gives for the draw and image dimensions, then
            // copied to RGB_565; raw is recycled once scaled.
            val size = BackgroundRenderer.computeFitSize(draw.width, draw.height, raw.width, raw.height)
            val base = Bitmap.createScaledBitmap(raw, size.x, size.y, true).copy(getBackgroundConfig(), true)
            raw.recycle()
            // A second copy becomes the filtered layer, and base stays unfiltered.
            val filtered = base.copy(getBackgroundConfig(), true)
            withContext(Dispatchers.Main) { loadBackgroundFromResourceCoroutine(draw, filtered, s, this@BackgroundFragment, base) }
        }
    }

    /** Loads a picked image at the given size as the new lower layer, filtered with the current effect. */
    fun loadImageFromUri(uri: Uri, width: Int, height: Int) {
        showProgress(true)
        // If there is no surface or mask info, effect falls back to 0.
        val effect = surfaceBackground?.maskInfo?.effect?.ordinal ?: 0
        lifecycleScope.launch(Dispatchers.Default) {
            // submit(...).get() blocks until Glide finishes, which is why this runs off the main
            // thread; any exception yields null, which clears busy.
            val loaded = try { Glide.with(this@BackgroundFragment).asBitmap().load(uri).submit(width, height).get() } catch (e: Exception) { null }
            if (loaded == null) { withContext(Dispatchers.Main) { updateToolbox(false) }; return@launch }
            val base = loaded.copy(getBackgroundConfig(), true)
            val filtered = Bitmap.createBitmap(base.width, base.height, getBackgroundConfig())
            // Image effects (ordinals 5 and up) filter with 0 instead, so only filter ids 0..4
            // reach the native call.
            native.processBackgroundFilter(base, filtered, if (effect < 5) effect else 0)
            withContext(Dispatchers.Main) { loadBackgroundImageCoroutine(this@BackgroundFragment, base, filtered) }
        }
    }

    /** Bakes both layers into the picture, saves an undo step and returns home. */
    private fun commit() {
        val s = surfaceBackground ?: return
        val base = s.mBitmapBase ?: return
        val draw = s.mBitmapDraw ?: return
        if (toolMode != 2) return
        // An ARGB_8888 copy of draw gets the composed background, and is then drawn at 0,0 into
        // both base and draw before it is recycled.
        val out = draw.copy(Bitmap.Config.ARGB_8888, true)
        s.drawBackground(Canvas(out))
        Canvas(base).drawBitmap(out, 0f, 0f, null)
        Canvas(draw).drawBitmap(out, 0f, 0f, null)
        out.recycle()
        // Temporary files are cleared before the undo step is saved from the updated base and
        // draw.
        viewModel.clearAllFiles(requireContext())
        viewModel.saveUndoStep(requireContext(), getString(R.string.tb_background), base, draw)
        requestChangeToolBox(R.id.toolbox_background_background, ProcessActivity.FragmentName.Home)
    }

    /**
     * Give the helper coroutines, which hold only the fragment, its background config and its
     * private filter recycler.
     */
    companion object {
        fun getBackgroundConfig(f: BackgroundFragment): Bitmap.Config = f.getBackgroundConfig()
        fun getFilterRecycler(f: BackgroundFragment): RecyclerSelector<BackgroundAdapter> = f.filterRecycler
    }
}
