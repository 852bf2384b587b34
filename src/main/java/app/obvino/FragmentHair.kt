/*
 * Runs the hair-recolor tool: it builds a native hair mask for the base image, tints it with a
 * chosen color and one of six filters, then either saves the result as an undo step or returns to
 * the Home toolbox. onCreateView wires the buttons and slider, then loadNativeHairMask builds an
 * ALPHA_8 mask off the main thread and hands it to SurfaceViewHair before calling applyHairColor.
 * filterIndex picks matching entries in filterProgress and hairModes, and the field red is the
 * tint, so color picks and filter picks both end in applyHairColor. viewModel.isBusy, set through
 * setBusy, blocks input while the mask loads or a commit runs.
 */
package app.obvino

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import app.colorpicker.ColorPickerDialog
import app.editor.BaseFragment
import app.alrilin.FaceShape
import com.velvitia.face.follow.HamProcessing
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.ui.haircolor.SurfaceViewHair
import com.velvitia.face.follow.util.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FragmentHair : BaseFragment() {
    var seekBar: SeekBar? = null
    var filterIndex = 0 // 필터 번호
    /**
     * Opacity the slider jumps to when a filter is picked, so choosing filter 4 (index 3) sets the
     * slider to 65.
     */
    val filterProgress = intArrayOf(35, 65, 35, 65, 65, 35) // 필터 별 투명도
    /**
     * Parallel to filterProgress: index 3 sends mode 4 to nativeApplyHairColor. Both arrays hold
     * six entries, one per filter button, so filterIndex must stay within 0..5.
     */
    val hairModes = intArrayOf(13, 1, 9, 3, 4, 10) // 필터 별 네이티브 처리 번호
    /**
     * Packed ARGB tint; applyHairColor splits it into channels for the native call and
     * updateColorSwatch paints it onto the swatch.
     */
    var red = Color.rgb(120, 0, 220)
    /**
     * blue and green are passed into ColorPickerDialog and overwritten by its callback in
     * openColorPicker.
     */
    var blue = 220
    var green = Color.rgb(120, 0, 220)

    /**
     * Returns false without starting anything when the surface view or either bitmap is missing;
     * otherwise it bakes the result into mBitmapDraw and finishes the save in a coroutine.
     */
    private fun commitHair(): Boolean {
        val mSurfaceViewHair = surfaceView as? SurfaceViewHair ?: return false

        // This runs before the copy below, so whatever it writes into mBitmapBase is what reaches
        // mBitmapDraw.
        mSurfaceViewHair.drawMaskOntoBase()
        val baseBitmap = mSurfaceViewHair.mBitmapBase ?: return false
        val drawBitmap = mSurfaceViewHair.mBitmapDraw ?: return false

        Canvas(drawBitmap).drawBitmap(baseBitmap, 0f, 0f, null)

        // Wipes the working tint bitmap to fully transparent pixels.
        mSurfaceViewHair.mBitmapFinal?.also {
            Canvas(it).apply { drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR) }
        }
        setBusy(true)

        lifecycleScope.launch(Dispatchers.Main) {
            // In preview, the face data is rebuilt from the stored landmarks so it matches the
            // committed image; any missing landmark or rect value only skips this block.
            if (viewModel.isPreviewing) run preview@{
                val points = ArrayList<PointF>()
                val faceLandmarks =  viewModel.faceResult?.faceData?.second?.landmarks ?: return@preview
                val rect = viewModel.faceResult?.faceRect ?: return@preview

                for (landmark in faceLandmarks) {
                    // Landmarks are relative to the face rect, so (10, 20) with rect left 100 and
                    // top 50 becomes (110, 70) in image coordinates.
                    points.add(PointF(landmark.x + rect.left, landmark.y + rect.top))
                }
                viewModel.faceResult?.initFromLandmarks(points, baseBitmap.width, baseBitmap.height)

                viewModel.faceResult?.buildOutline()

                viewModel.faceResult?.faceData?.second?.also {
                    viewModel.setSkinResult(null)
                    viewModel.setSkinResult(FaceShape(it))
                }
            }
            // Cleanup and the undo save run even when the preview block exits early, because
            // return@preview only leaves the run block.
            viewModel.deleteMaskFiles(requireContext())
            viewModel.clearAllFiles(requireContext())
            viewModel.saveUndoStep(
                requireContext(),
                resources.getString(R.string.tb_haircolor),
                baseBitmap,
                drawBitmap
            )

            setBusy(false)
            requestChangeToolBox(R.id.toolbox_hair, ProcessActivity.FragmentName.Home)
        }
        // true only means the save has started; the coroutine switches to Home itself once it
        // finishes.
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View? {
        val view = createView(
            inflater,
            container,
            R.layout.fragment_hair,
            R.id.surface_hair,
            R.id.toolbox_hair
        )

        if (view != null) {
            view.findViewById<View>(R.id.hair_linbtn_cancel)
                .setOnClickListener(View.OnClickListener { handleToolClick(R.id.hair_linbtn_cancel) })
            view.findViewById<View>(R.id.hair_linbtn_ok)
                .setOnClickListener(View.OnClickListener { handleToolClick(R.id.hair_linbtn_ok) })
            view.findViewById<View>(R.id.hair_linbtn_color)
                .setOnClickListener(View.OnClickListener { handleToolClick(R.id.hair_linbtn_color) })
            view.findViewById<View>(R.id.hair_linbtn_filter1)
                .setOnClickListener(View.OnClickListener { handleToolClick(R.id.hair_linbtn_filter1) })
            view.findViewById<View>(R.id.hair_linbtn_filter2)
                .setOnClickListener(View.OnClickListener { handleToolClick(R.id.hair_linbtn_filter2) })
            view.findViewById<View>(R.id.hair_linbtn_filter3)
                .setOnClickListener(View.OnClickListener { handleToolClick(R.id.hair_linbtn_filter3) })
            view.findViewById<View>(R.id.hair_linbtn_filter4)
                .setOnClickListener(View.OnClickListener { handleToolClick(R.id.hair_linbtn_filter4) })
            view.findViewById<View>(R.id.hair_linbtn_filter5)
                .setOnClickListener(View.OnClickListener { handleToolClick(R.id.hair_linbtn_filter5) })
            view.findViewById<View>(R.id.hair_linbtn_filter6)
                .setOnClickListener(View.OnClickListener { handleToolClick(R.id.hair_linbtn_filter6) })
            seekBar = view.findViewById(R.id.hair_seekbar)
            // Matches the default filterIndex of 0.
            seekBar?.progress = filterProgress[0]
            seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Slider moves are forwarded to the surface view only while idle, so a drag
                    // during mask loading or saving changes nothing.
                    if (!viewModel.isBusy) {
                        val sv = surfaceView as? SurfaceViewHair
                        if (sv != null) sv.onDataChanged(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    if (!viewModel.isBusy) {
                        val sv = surfaceView as? SurfaceViewHair
                        // setFlag(true) at drag start and setFlag(false) at drag end bracket every
                        // onDataChanged call from one drag.
                        sv?.setFlag(true)
                    }
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    if (!viewModel.isBusy) {
                        val sv = surfaceView as? SurfaceViewHair
                        sv?.setFlag(false)
                    }
                }
            })
            view.findViewById<View>(R.id.hair_linbtn_ab)
                .setOnTouchListener(object : View.OnTouchListener {
                    // Returns false so the view's own touch handling still runs after
                    // handleTouchEvent and the redraw.
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        if (event == null) return false
                        handleTouchEvent(event)
                        (surfaceView as? SurfaceViewHair)?.invalidate()
                        return false
                    }
                })
        }

        // These two run before the mask load, and each returns early when rootView is null.
        updateColorSwatch()
        refreshFilterButtons()
        loadNativeHairMask()
        return view
    }

    private fun returnHome() {
        if (viewModel.isBusy) return
        requestChangeToolBox(R.id.toolbox_hair, ProcessActivity.FragmentName.Home)
    }

    private fun handleToolClick(id: Int) {
        // While viewModel.isBusy is true, the buttons, slider and returnHome all ignore
        // input.
        if (viewModel.isBusy) return
        when (id) {
            R.id.hair_linbtn_cancel -> returnHome()
            // A false result from commitHair means nothing was saved, so the tool goes straight to
            // Home.
            R.id.hair_linbtn_ok -> if (!commitHair()) requestChangeToolBox(R.id.toolbox_hair, ProcessActivity.FragmentName.Home)
            R.id.hair_linbtn_color -> openColorPicker()
            R.id.hair_linbtn_filter1 -> selectFilter(0)
            R.id.hair_linbtn_filter2 -> selectFilter(1)
            R.id.hair_linbtn_filter3 -> selectFilter(2)
            R.id.hair_linbtn_filter4 -> selectFilter(3)
            R.id.hair_linbtn_filter5 -> selectFilter(4)
            R.id.hair_linbtn_filter6 -> selectFilter(5)
        }
    }

    /**
     * Rechecks all six buttons, so the previously selected one loses its highlight when
     * filterIndex changes.
     */
    fun refreshFilterButtons() {
        val root = rootView ?: return
        val filterIds = intArrayOf(
            R.id.hair_linbtn_filter1,
            R.id.hair_linbtn_filter2,
            R.id.hair_linbtn_filter3,
            R.id.hair_linbtn_filter4,
            R.id.hair_linbtn_filter5,
            R.id.hair_linbtn_filter6
        )
        for (i in 0..5) {
            if (filterIndex == i) root.findViewById<View>(filterIds[i])
                .setBackgroundResource(R.drawable.selector_process_toolbtn_select)
            else root.findViewById<View>(filterIds[i])
                .setBackgroundResource(R.drawable.selector_process_toolbtn)
        }
    }

    fun updateColorSwatch() {
        val root = rootView ?: return
        val colorView = root.findViewById<ImageView>(R.id.hair_iv_color)

        // Both branches tint the swatch background with red using SRC_OVER; the BlendMode API is
        // only used from Android Q upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val background = colorView.background
            background.colorFilter = BlendModeColorFilter(red, BlendMode.SRC_OVER)
        } else {
            colorView.background.setColorFilter(
                red,
                PorterDuff.Mode.SRC_OVER
            )
        }
    }

    /**
     * Returns silently when the surface view or either bitmap is missing, so a color or filter
     * pick before the mask is ready does nothing.
     */
    fun applyHairColor() {
        val sv = surfaceView as? SurfaceViewHair ?: return
        val drawBitmap = sv.mBitmapDraw ?: return
        val maskBitmap = sv.mBitmapFinal ?: return

        // The native call works on this fresh copy of mBitmapDraw in mBitmapFinal, not on
        // mBitmapDraw itself.
        Canvas(maskBitmap).drawBitmap(drawBitmap, 0f, 0f, null)

        AppSettings.defaultNativeProcessor.nativeApplyHairColor(
            maskBitmap, hairModes[filterIndex],
            Color.red(red), Color.green(red), Color.blue(red)
        )

        // Uses the slider's current value and falls back to the filter default only when there is
        // no slider, e.g. 35 for filterIndex 0.
        sv.setMaskAlpha(seekBar?.progress ?: filterProgress[filterIndex])
        refreshSurface()
    }

    /**
     * The callback stores color in red, its second argument in green and its third, converted to
     * Int, in blue, then refreshes the swatch and reapplies the tint.
     */
    fun openColorPicker() {
        ColorPickerDialog(
            layoutInflater, green, blue
        ).apply {
            setOnColorChangedListener { color, red, green ->
                red.let {
                    this@FragmentHair.red = color
                    this@FragmentHair.blue = green.toInt()
                    this@FragmentHair.green = it
                }
                updateColorSwatch()

                applyHairColor()
            }
        }.show(requireContext(), resources.getString(R.string.color))
    }

    override fun onFirstStart() {
    }

    override fun initViews() {
        // This leaves for Home right away unless viewModel.isBusy is true.
        returnHome()
    }

    /**
     * Marks the fragment busy and syncs the surface view before reading mBitmapBase. The native
     * segmentation runs on Dispatchers.Default and writes into an ALPHA_8 bitmap the same size as
     * the base.
     */
    fun loadNativeHairMask() {
        val sv = surfaceView as? SurfaceViewHair ?: return
        setBusy(true)
        sv.syncFromFragment()

        val baseBitmap = sv.mBitmapBase ?: return
        lifecycleScope.launch(Dispatchers.Default) {
            val hairBitmap =
                Bitmap.createBitmap(baseBitmap.width, baseBitmap.height, Bitmap.Config.ALPHA_8)

            AppSettings.defaultNativeProcessor.nativeProcessHair(
                HamProcessing.getDataFileInLocalDir(requireContext()).absolutePath,
                baseBitmap,
                hairBitmap
            )

            // The mask hand-off, tint and busy reset happen on the main thread, where the surface
            // view and slider are touched.
            withContext(Dispatchers.Main) {
                sv.mBitmapMask = hairBitmap
                applyHairColor()
                setBusy(false)
            }
        }
    }

    /**
     * Picking filter 2 (index 1) highlights its button, moves the slider to 65 and reapplies the
     * tint with native mode 1.
     */
    fun selectFilter(f: Int) {
        filterIndex = f
        refreshFilterButtons()
        val seek = seekBar
        // setProgress also fires onProgressChanged, which passes 65 to onDataChanged when idle,
        // before applyHairColor sets the mask alpha.
        seek?.setProgress(filterProgress[filterIndex])
        applyHairColor()
    }

    companion object {
        const val DEFAULT_SIZE = 30
    }
}
