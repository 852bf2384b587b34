/*
 * Shows a scrolling list of color presets plus extra items from EffectBoxUtil, previews the
 * selected one on a SurfaceViewFilter, and on OK merges it into the base bitmap and saves an undo
 * step. onCreateView builds the view, setupRecycler creates the adapter and fills it through
 * loadFilterList, and checkAndMakePreview then renders any missing thumbnails in a background
 * coroutine. Taps and swipes both end in applyFilterAt, which records selectedPosition, renders on
 * Dispatchers.Default and hands the result to the surface view on the main thread. setBusy toggles
 * viewModel.isBusy, which blocks taps, button clicks and mode scrolling while a render runs.
 * onDestroyView drops the adapter and RecyclerView references that filterAdapter holds, and the
 * next onCreateView rebuilds them.
 */
package app.filter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.ui.filter.SurfaceViewFilter
import com.velvitia.face.follow.util.AppSettings
import app.consent.FileUtil
import app.editor.BaseFragment
import app.gallery3.EffectBoxUtil
import app.gallery3.ItemClickListener
import app.gallery3.RecyclerSelector
import app.preset.FilterPresets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives the cancel and OK button clicks through onClick and swipes through onSwipe, which the
 * surface view can call after bindCallback(this) in onCreateView.
 */
class FragmentFilter : BaseFragment(), View.OnClickListener, SwipeListener {
    /**
     * Assigned in onCreateView. Its progress goes to surfaceFilter.onDataChanged, and
     * applyFilterAt resets it after each render.
     */
    var seekBar: SeekBar? = null

    var logTag: String = AppSettings.buildTag(FragmentFilter::class.java)
    /**
     * Starting slider value, and the value applyFilterAt sets after rendering an item with id
     * below 3000.
     */
    val sketchProgress: Int = 80
    /**
     * Slider value applyFilterAt sets after rendering an item whose id is 3000 or more.
     */
    val colorProgress: Int = 100

    var filterAdapter: RecyclerSelector<FilterAdapter> = RecyclerSelector()
    /**
     * A value of -1 means nothing is chosen yet, and applyFilterAndClose then does nothing. From
     * -1, a swipe with negative velocity selects index 0, and any other swipe computes -2 and
     * returns.
     */
    var selectedPosition: Int = -1
    var filterName: String = ""

    /**
     * Cast again on each access, and null when surfaceView is not a SurfaceViewFilter, so every
     * caller uses ?. or returns early.
     */
    private val surfaceFilter: SurfaceViewFilter?
        get() = surfaceView as? SurfaceViewFilter

    /**
     * Negative horizontal velocity moves to the next item and any other value to the previous one,
     * with no wrap at either end. With 10 items and selection 9, a swipe with velocityX -1200
     * gives 10 >= 10 and returns. Unlike taps, this path does not check viewModel.isBusy.
     */
    override fun onSwipe(velocityX: Float, velocityY: Float) {
        val adapter = filterAdapter.adapter ?: return

        var pos = selectedPosition
        if (velocityX < 0) {
            pos++
            if (pos >= adapter.itemCount) return
        } else {
            pos--
            if (pos < 0) return
        }
        applyFilterAt(pos)
    }

    // Checks for existing preview files and generates them if missing
    private fun checkAndMakePreview() {
        // The method returns without calling setBusy when the adapter, the first item or the
        // preview path is missing.
        val adapter = filterAdapter.adapter ?: return
        if (adapter.itemCount == 0) return
        val firstItem = adapter.getItem(0) ?: return
        val path: String = viewModel.getPreviewPath(context) ?: return
        // The path and the id are joined with no separator, so any trailing separator must already
        // be in the returned path. For a path P and id 2 the result is P2.jpg.
        val fileName = path + "${firstItem.id}.jpg"

        if (!FileUtil.INSTANCE.fileExists(fileName)) {
            // If the first file doesn't exist, we assume none have been made
            val bmb = surfaceFilter?.bitmapPreviewBase ?: return
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                // Generate the previews of the color filters
                for (i in 0 until adapter.itemCount) {
                    val item = adapter.getItem(i) ?: continue
                    // Only type 1 items are rendered. Items of any other type are skipped and keep
                    // the image the adapter already gave them.
                    if (item.type != 1) continue
                    // updatePreviewFiles later points each type 1 item at path + id + .jpg, so it
                    // relies on a file of that name existing for each item rendered here.
                    AppSettings.defaultNativeProcessor.makeFilterPreview(
                        bmb, viewModel.getPreviewPath(context),
                        item.id,
                        item.firstParam,
                        item.secondParam,
                        item.thirdParam,
                        item.fourthParam)
                }
                // Recycled only after every preview has been rendered, on the background thread.
                // Nothing later in this file reads bmb.
                bmb.recycle()
                // Update the list on the main thread
                withContext(Dispatchers.Main) {
                    updatePreviewFiles()
                    setBusy(false)
                }
            }
        }
        else {
            updatePreviewFiles()
            setBusy(false)
        }
    }

    /**
     * For each type 1 item, sets imageResId to 0 and imagePath to path + id + .jpg, then redraws
     * the whole list. For a preview path P and id 7 the item shows P7.jpg. Items of other types
     * are left as they are.
     */
    private fun updatePreviewFiles() {
        val adapter = filterAdapter.adapter ?: return
        val path: String = viewModel.getPreviewPath(context) ?: return
        for (i in 0 until adapter.itemCount) {
            val item = adapter.getItem(i) ?: continue
            if (item.type != 1) continue
            val fileName = path + "${item.id}.jpg"
            item.imageResId = 0
            item.imagePath = fileName
        }
        // A full refresh, because any number of rows may have changed.
        adapter.notifyDataSetChanged()
    }

    // Applies the currently selected filter to the original image bitmap
    private fun applyFilterAndClose() {
        // All four surface bitmaps must exist. If any is null the method returns before the busy
        // state is set.
        val filterView = surfaceFilter ?: return
        val bitmap = filterView.mBitmapBase ?: return
        val bitmapDraw = filterView.mBitmapDraw ?: return
        val bitmapDrawFull = filterView.mBitmapFinal ?: return

        if (selectedPosition < 0) return
        val adapter = filterAdapter.adapter ?: return
        val item = adapter.getItem(selectedPosition) ?: return
        // Id 1 is the item for which applyFilterAt only copies the draw layer to the final one, so
        // committing it changes nothing.
        if (item.id == 1) return

        // Ids of 3000 or more go to EffectBoxUtil.renderSketch with the offset removed, so id 3004
        // passes 4. Other ids use the native filter with the item's four parameters.
        val isBirdEye = item.id >= 3000
        setBusy(true, true)
        var bmp: Bitmap? = null
        if (isBirdEye) {
            val modelV = viewModel
            // renderSketch can return null. In that case nothing is drawn below, but the undo step
            // is still saved.
            bmp = EffectBoxUtil.INSTANCE.renderSketch(context, item.id - 3000, modelV, bitmap)
        } else {
            // Unlike applyFilterAt, this render runs synchronously on the calling thread, and it
            // is sized from the base bitmap.
            bmp = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            AppSettings.defaultNativeProcessor.applyFilter(bitmap, bmp, item.firstParam, item.secondParam, item.thirdParam, item.fourthParam)
        }

        if (bmp != null) {
            val c = Canvas(bitmap)
            // The result is drawn onto the base bitmap with the surface view's mPaintAlpha, so the
            // base ends up holding a blend of the original and the filtered pixels.
            c.drawBitmap(bmp, 0f, 0f, filterView.mPaintAlpha)
            // bmp has been copied into bitmap and is not used again, so it is recycled at once.
            bmp.recycle()

            val c2 = Canvas(bitmapDraw)
            // The same paint copies mBitmapFinal over mBitmapDraw, so the draw layer matches the
            // committed result.
            c2.drawBitmap(bitmapDrawFull, 0f, 0f, filterView.mPaintAlpha)
        }

        val ctx = context ?: return
        // Files are cleared before the undo step is saved. The undo step stores both the base
        // bitmap and the draw bitmap under the tb_filter label.
        viewModel.clearAllFiles(ctx)
        val name = resources.getString(R.string.tb_filter)
        viewModel.saveUndoStep(requireContext(), name, bitmap, bitmapDraw)
        setBusy(false, true)
    }

    /**
     * The adapter must be created before loadFilterList, which returns early without it. Taps are
     * ignored while viewModel.isBusy is true.
     */
    private fun setupRecycler(view: View) {
        // Returns before creating the adapter when there is no context or activity. Later methods
        // then find filterAdapter.adapter null and return early.
        val ctx = context ?: return
        val act = activity ?: return
        val itemDefault = ArrayList<Any>()
        // Starts with an empty list, which loadFilterList fills straight afterwards.
        filterAdapter.adapter = FilterAdapter(ctx,
            R.layout.list_item_filter,
            R.id.filter_listfilter_iv,
            R.id.filter_listfilter_tv,
            itemDefault.toMutableList(),
            AppSettings.thumbSize,
            viewModel.timestamp)
        loadFilterList()
        // The RecyclerView is attached only after the list is filled, so centerRecyclerView sees
        // the final item count.
        filterAdapter.recyclerView = view.findViewById(R.id.filter_recyc_list)
        val recycler = filterAdapter.recyclerView ?: return
        recycler.adapter = filterAdapter.adapter
        filterAdapter.centerRecyclerView(act.windowManager, ctx)
        // Item taps come from a touch listener on the RecyclerView, not from the adapter's rows.
        // Long presses do nothing.
        recycler.addOnItemTouchListener(ItemClickListener(ctx, recycler, object : ItemClickListener.OnItemClickListener {
            override fun onItemClick(item: View?, position: Int) {
                if (viewModel.isBusy) return
                applyFilterAt(position)
            }

            override fun onItemLongClick(view: View?, position: Int) = Unit
        }))
    }

    /**
     * In sketch mode, scrolls to the first type 2 item, or to 0 if there is none. In color mode,
     * always scrolls to 0; a selection past index 7 first scrolls to 7.
     */
    private fun scrollToMode(sketch: Boolean) {
        if (viewModel.isBusy) return
        if (sketch) {
            val aFilter = filterAdapter.adapter ?: return
            var position = 0
            val count = aFilter.itemCount
            for (i in 0 until count) {
                val item = aFilter.getItem(i) ?: continue
                // Stops at the first item of type 2. The scan starts at 0 on each call.
                if (item.type == 2) {
                    position = i
                    break
                }
            }
            filterAdapter.recyclerView?.scrollToPosition(position)
            filterAdapter.scrollTo(position)
        }
        else {
            val activeFilter = filterAdapter.adapter
            // Uses the adapter's own selected position, not the selectedPosition field. For
            // example, selection 12 scrolls to 7 and then scrollTo(0) runs, while selection 3 goes
            // straight to scrollTo(0).
            val position = if (activeFilter != null) activeFilter.getSelectedPosition() else 0
            if (position != -1) {
                if ((position >= 0) && position > 7)
                    filterAdapter.recyclerView?.scrollToPosition(7)
            }
            filterAdapter.scrollTo(0)
        }
    }

    // Populates the filter list with all available default filters
    private fun loadFilterList() {
        val adapter = filterAdapter.adapter ?: return
        // Clears the list first, so calling this again does not duplicate entries.
        adapter.clearItems()
        val original = FilterPresets.Original
        // The second argument runs from 1 to 41 down the list. The Original entry is added first,
        // so it sits at index 0.
        adapter.addItem(1, 1, 0, "", "Original", original.firstParam, original.secondParam, original.thirdParam, original.fourthParam)

        val peanuts = FilterPresets.Peanuts
        adapter.addItem(1, 2, 0,"", "Peanuts", peanuts.firstParam, peanuts.secondParam, peanuts.thirdParam, peanuts.fourthParam)

        val lemon = FilterPresets.Lemon
        adapter.addItem(1, 3, 0,"", "Lemon", lemon.firstParam, lemon.secondParam, lemon.thirdParam, lemon.fourthParam)

        val carolina = FilterPresets.Carolina
        adapter.addItem(1, 4, 0,"", "Carolina", carolina.firstParam, carolina.secondParam, carolina.thirdParam, carolina.fourthParam)

        val aqua = FilterPresets.Aqua
        adapter.addItem(1, 5, 0,"", "Aqua", aqua.firstParam, aqua.secondParam, aqua.thirdParam, aqua.fourthParam)

        val coldCity = FilterPresets.ColdCity
        adapter.addItem(1, 6, 0,"", "ColdCity", coldCity.firstParam, coldCity.secondParam, coldCity.thirdParam, coldCity.fourthParam)

        val chili = FilterPresets.Chili
        adapter.addItem(1, 7, 0,"", "Chili", chili.firstParam, chili.secondParam, chili.thirdParam, chili.fourthParam)

        val sunset = FilterPresets.Sunset
        adapter.addItem(1, 8, 0,"", "Sunset", sunset.firstParam, sunset.secondParam, sunset.thirdParam, sunset.fourthParam)

        val columbine = FilterPresets.Columbine
        adapter.addItem(1, 9, 0,"", "Columbine", columbine.firstParam, columbine.secondParam, columbine.thirdParam, columbine.fourthParam)

        val rose = FilterPresets.Rose
        adapter.addItem(1, 10, 0,"", "Rose", rose.firstParam, rose.secondParam, rose.thirdParam, rose.fourthParam)

        val sand = FilterPresets.Sand
        adapter.addItem(1, 11, 0,"", "Sand", sand.firstParam, sand.secondParam, sand.thirdParam, sand.fourthParam)

        val butterCream = FilterPresets.ButterCream
        adapter.addItem(1, 12, 0,"", "ButterCream", butterCream.firstParam, butterCream.secondParam, butterCream.thirdParam, butterCream.fourthParam)

        val carnation = FilterPresets.Carnation
        adapter.addItem(1, 13, 0,"", "Carnation", carnation.firstParam, carnation.secondParam, carnation.thirdParam, carnation.fourthParam)

        val vintageO = FilterPresets.VintageO
        adapter.addItem(1, 14, 0,"", "Vintage_O", vintageO.firstParam, vintageO.secondParam, vintageO.thirdParam, vintageO.fourthParam)

        val ruby = FilterPresets.Ruby
        adapter.addItem(1, 15, 0,"", "Ruby", ruby.firstParam, ruby.secondParam, ruby.thirdParam, ruby.fourthParam)

        val skyblue = FilterPresets.Skyblue
        adapter.addItem(1, 16, 0,"", "Skyblue", skyblue.firstParam, skyblue.secondParam, skyblue.thirdParam, skyblue.fourthParam)

        val forest = FilterPresets.Forest
        adapter.addItem(1, 17, 0,"", "Forest", forest.firstParam, forest.secondParam, forest.thirdParam, forest.fourthParam)

        val evening = FilterPresets.Evening
        adapter.addItem(1, 18, 0,"", "Evening", evening.firstParam, evening.secondParam, evening.thirdParam, evening.fourthParam)

        val lilac = FilterPresets.Lilac
        adapter.addItem(1, 19, 0,"", "Lilac", lilac.firstParam, lilac.secondParam, lilac.thirdParam, lilac.fourthParam)

        val bb = FilterPresets.BB
        adapter.addItem(1, 20, 0,"", "BB", bb.firstParam, bb.secondParam, bb.thirdParam, bb.fourthParam)

        val pure = FilterPresets.Pure
        adapter.addItem(1, 21, 0,"", "Pure", pure.firstParam, pure.secondParam, pure.thirdParam, pure.fourthParam)

        val beige = FilterPresets.Beige
        adapter.addItem(1, 22, 0,"", "Beige", beige.firstParam, beige.secondParam, beige.thirdParam, beige.fourthParam)

        val raspberry = FilterPresets.Raspberry
        adapter.addItem(1, 23, 0,"", "Raspberry", raspberry.firstParam, raspberry.secondParam, raspberry.thirdParam, raspberry.fourthParam)

        val honey = FilterPresets.Honey
        adapter.addItem(1, 24, 0,"", "Honey", honey.firstParam, honey.secondParam, honey.thirdParam, honey.fourthParam)

        val vintage = FilterPresets.Vintage
        adapter.addItem(1, 25, 0,"", "Vintage", vintage.firstParam, vintage.secondParam, vintage.thirdParam, vintage.fourthParam)

        val brighten = FilterPresets.Brighten
        adapter.addItem(1, 26, 0,"", "Brighten", brighten.firstParam, brighten.secondParam, brighten.thirdParam, brighten.fourthParam)

        val lomo = FilterPresets.Lomo
        adapter.addItem(1, 27, 0,"", "Lomo", lomo.firstParam, lomo.secondParam, lomo.thirdParam, lomo.fourthParam)

        val retro = FilterPresets.Retro
        adapter.addItem(1, 28, 0,"", "Retro", retro.firstParam, retro.secondParam, retro.thirdParam, retro.fourthParam)

        val yellowpink = FilterPresets.Yellowpink
        adapter.addItem(1, 29, 0,"", "Yellowpink", yellowpink.firstParam, yellowpink.secondParam, yellowpink.thirdParam, yellowpink.fourthParam)

        val vivid = FilterPresets.Vivid
        adapter.addItem(1, 30, 0,"", "Vivid", vivid.firstParam, vivid.secondParam, vivid.thirdParam, vivid.fourthParam)

        val vivid2 = FilterPresets.Vivid2
        adapter.addItem(1, 31, 0,"", "Vivid2", vivid2.firstParam, vivid2.secondParam, vivid2.thirdParam, vivid2.fourthParam)

        // Peach takes its four parameters from the Original preset.
        adapter.addItem(1, 32, 0,"", "Peach", original.firstParam, original.secondParam, original.thirdParam, original.fourthParam)

        val summer = FilterPresets.Summer
        adapter.addItem(1, 33, 0,"", "Summer", summer.firstParam, summer.secondParam, summer.thirdParam, summer.fourthParam)

        val daylily = FilterPresets.Daylily
        adapter.addItem(1, 34, 0,"", "Daylily", daylily.firstParam, daylily.secondParam, daylily.thirdParam, daylily.fourthParam)

        val bubbleGum = FilterPresets.BubbleGum
        adapter.addItem(1, 35, 0,"", "BubbleGum", bubbleGum.firstParam, bubbleGum.secondParam, bubbleGum.thirdParam, bubbleGum.fourthParam)

        val plum = FilterPresets.Plum
        adapter.addItem(1, 36, 0,"", "Plum", plum.firstParam, plum.secondParam, plum.thirdParam, plum.fourthParam)

        val mustard = FilterPresets.Mustard
        adapter.addItem(1, 37, 0,"", "Mustard", mustard.firstParam, mustard.secondParam, mustard.thirdParam, mustard.fourthParam)

        val lake = FilterPresets.Lake
        adapter.addItem(1, 38, 0,"", "Lake", lake.firstParam, lake.secondParam, lake.thirdParam, lake.fourthParam)

        val autumnflower = FilterPresets.Autumnflower
        adapter.addItem(1, 39, 0,"", "Autumnflower", autumnflower.firstParam, autumnflower.secondParam, autumnflower.thirdParam, autumnflower.fourthParam)

        val dayflower = FilterPresets.Dayflower
        adapter.addItem(1, 40, 0,"", "Dayflower", dayflower.firstParam, dayflower.secondParam, dayflower.thirdParam, dayflower.fourthParam)

        val deepsea = FilterPresets.Deepsea
        adapter.addItem(1, 41, 0,"", "Deepsea", deepsea.firstParam, deepsea.secondParam, deepsea.thirdParam, deepsea.fourthParam)

        // EffectBoxUtil appends its own items after the 41 presets, so those items sit at index 41
        // and beyond.
        EffectBoxUtil.INSTANCE.addFilterItems(adapter)
    }

    override fun initViews() {
        // Does nothing while a render is running. Otherwise it returns to the Home toolbox without
        // saving anything, which is what cancel relies on.
        if (viewModel.isBusy) return
        requestChangeToolBox(R.id.toolbox_filter, ProcessActivity.FragmentName.Home)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If createView returns null, all view setup is skipped, but bindCallback below still runs
        // on whatever surfaceFilter resolves to.
        val view = createView(inflater, container, R.layout.fragment_filter, R.id.surface_filter, null)
        if (view != null) {
            // The recycler must be set up before checkAndMakePreview, which reads the adapter's
            // items.
            setupRecycler(view)
            val b = view.findViewById<View>(R.id.filter_linbtn_cancel)
            b.setOnClickListener(this)
            val b2 = view.findViewById<View>(R.id.filter_linbtn_ok)
            b2.setOnClickListener(this)
            val fab = view.findViewById<View>(R.id.filter_iv_fab_ab)

            // Each touch on this view is passed to handleTouchEvent, and the surface is redrawn
            // after every event.
            fab?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    val e = event ?: return false
                    handleTouchEvent(e)
                    surfaceFilter?.invalidate()
                    return false                    // event not consumed
                }
            })
            view.findViewById<View>(R.id.filter_tvbtn_sketch).setOnClickListener{
                scrollToMode(true)
            }
            view.findViewById<View>(R.id.filter_tvbtn_color).setOnClickListener{
                scrollToMode(false)
            }
            seekBar = view.findViewById(R.id.filter_seekbar)
            // The slider and the surface alpha both start at sketchProgress, so the preview and
            // the slider agree before the first render.
            seekBar?.progress = sketchProgress
            seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    surfaceFilter?.onDataChanged(progress)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    // The flag is true only while the slider is being dragged and is cleared when
                    // the finger lifts.
                    surfaceFilter?.setFlag(true)
                }
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    surfaceFilter?.setFlag(false)
                }
            })
            surfaceFilter?.setAlphaPercent(sketchProgress)
            checkAndMakePreview()
        }
        // Lets the surface view deliver swipes to onSwipe.
        surfaceFilter?.bindCallback(this)
        return view
    }

    private fun applyFilterAt(position: Int)
    {
        // Every prerequisite is checked before selectedPosition changes, so an ignored tap leaves
        // the selection as it was.
        val filterView = surfaceFilter ?: return
        val adapter = filterAdapter.adapter ?: return
        val item = adapter.getItem(position) ?: return
        val bitmapDraw = filterView.mBitmapDraw ?: return
        val bitmap = filterView.mBitmapBase ?: return

        // The selection and the name shown are updated before rendering, so they change even if
        // the sketch render later returns null.
        selectedPosition = position
        filterView.setCurrentFilterName(item.name)
        val isBirdEye = item.id >= 3000
        filterAdapter.scrollTo(position)

        // Id 1 needs no render. The draw layer is copied to the final layer and the view is
        // redrawn without touching the busy state.
        if (item.id == 1) {
            filterView.copyDrawToFinal()
            filterView.invalidate()
            return
        }

        setBusy(true, isBirdEye)

        // Runs in the view lifecycle scope, so the render is cancelled if the view is destroyed
        // first.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            lateinit var bmp: Bitmap

            if (isBirdEye) {
                // On a null sketch, busy is cleared on the main thread before leaving, so the list
                // does not stay locked.
                bmp = EffectBoxUtil.INSTANCE.renderSketch(context, item.id - 3000, viewModel, bitmap) ?: run {
                    withContext(Dispatchers.Main) { setBusy(false, isBirdEye) }
                    return@launch
                }
                // The mesh is applied from the background thread, before the bitmap is handed over
                // on the main thread.
                surfaceFilter?.applyMesh(bmp)

            } else {
                // Sized from the draw layer, whereas applyFilterAndClose sizes its output from the
                // base bitmap.
                bmp = Bitmap.createBitmap(bitmapDraw.width, bitmapDraw.height, Bitmap.Config.ARGB_8888)
                AppSettings.defaultNativeProcessor.applyFilter(bitmapDraw, bmp, item.firstParam, item.secondParam, item.thirdParam, item.fourthParam)
            }
            // The surface view, the busy state and the slider are changed only on the main thread.
            // The bitmap is set before the 1000 animation starts, and the slider then gets 100 for
            // ids of 3000 or more and 80 otherwise.
            withContext(Dispatchers.Main) {
                filterView.setBitmapFinal(bmp)
                setBusy(false, isBirdEye)
                surfaceFilter?.startAnimation(1000)
                seekBar?.progress = if (isBirdEye) colorProgress else sketchProgress
                surfaceFilter?.invalidate()
            }
        }
    }

    /**
     * Clicks are ignored while viewModel.isBusy is true. OK applies the filter before
     * switching the toolbox, so the switch happens after the undo step is saved.
     */
    override fun onClick(view: View?) {
        // Cancel goes through initViews and leaves the images uncommitted.
        if (viewModel.isBusy) return
        when(view?.id) {
            R.id.filter_linbtn_cancel ->
                {
                    initViews()
                }
            R.id.filter_linbtn_ok ->
                {
                    applyFilterAndClose()
                    requestChangeToolBox(R.id.toolbox_filter, ProcessActivity.FragmentName.Home)
                }
        }
    }


    override fun onDestroyView() {
        // References are cleared before super, so filterAdapter keeps no view or adapter after the
        // view is gone. setupRecycler creates them again.
        filterAdapter.recyclerView?.adapter = null
        filterAdapter.recyclerView = null
        filterAdapter.adapter = null
        super.onDestroyView()
    }

    /**
     * Fades in the touch button, enables the sketch and color switch row, and then refreshes the
     * surface frame if the surface is present.
     */
    override fun onFirstStart() {
        toggleViewFade(R.id.filter_lin_fab_ab, true)
        toggleViewEnabled(R.id.filter_lin_sketch_color, true)
        val filterView = surfaceFilter ?: return
        filterView.onFrameUpdate()
    }
}
