/*
 * Drives a three-step face paste screen: the user picks a source face from bundled samples or
 * gallery crops, picks which facial region to transfer, and can then move or rotate the pasted
 * mask before committing it to the edited photo. The fragment coordinates GLBackgroundView, which
 * detects faces on the base and target bitmaps and reports back through a callback posted on the
 * main handler, with SurfaceViewAIPaste, which holds the base, mask and paste bitmaps and their
 * geometry, and a shared native processor that builds masks and blends the paste. Mode goes from
 * FACE_SELECT to FACE_TYPE when the GL view reports a drawn frame, and from FACE_TYPE to
 * EDIT_POSITION by the edit button. OK or cancel moves it back, and updateViews redraws the
 * toolbars after each change. viewModel.isBusy gates the click and toolbar handlers, so each long
 * step sets busy before it starts and a later callback or coroutine clears it.
 */
package com.velvitia.face.follow.ui.aipaste

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.editor.BaseFragment
import app.consent.FileUtil
import app.consent.ImagePickerIntents
import utils.ImageSizing
import app.consent.PrefStore
import app.consent.UriUtil
import app.alrilin.FaceShape
import app.gallery3.ItemClickListener
import app.gallery3.RecyclerLayouts
import com.velvitia.face.follow.HamProcessing
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.util.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import adapters.FaceTypeAdapter
import adapters.MaskAdapter
import java.io.File

class FragmentAIPaste : BaseFragment() {

    private val logTag = " [ FragmentAIPaste ] "

    // ---- UI ----
    private var glBackground:       GLBackgroundView? = null
    /**
     * Set by the first onTargetSize callback so the base bitmap is pushed to the GL view only once
     * per fragment instance.
     */
    private var surfaceReady        = false
    private var faceListView:       RecyclerView? = null
    private var faceTypeView:       RecyclerView? = null

    // ---- Handler ----
    private val mainHandler = Handler(Looper.getMainLooper())

    // ---- Data ----
    private val faces     = ArrayList<AiPasteConfig>()
    /**
     * Region choices shown in FACE_TYPE mode; each entry's index holds a FaceType ordinal, not its
     * list position.
     */
    private val faceTypes = ArrayList<AiPasteConfig>()

    // ---- State ----
    var mode             = PasteStep.FACE_SELECT
    /**
     * Ordinal of the FaceType last passed to processPaste; reused when the mask is pasted again
     * after position editing, and matched against faceTypes to highlight a row.
     */
    var selectedFaceType = FaceType.FACE_INSIDE.ordinal

    enum class PasteStep { FACE_SELECT, FACE_TYPE, EDIT_POSITION }

    // Activity result launcher for the gallery picker
    private val galleryLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A false result comes only from failures found before the background work is
                // launched; a missing face is reported later from inside that coroutine.
                if (!loadGalleryUri(result.data)) {
                    setBusy(false)
                    AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                        .setMessage(R.string.error_filenotfound)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
        }

    // ===================================================================
    // Constants & Enums
    // ===================================================================

    enum class FaceType {
        FACE_NONE, FACELINE_ALL, FACE_INSIDE, FACE_EYE_EYEBROW,
        FACE_EYES, FACE_NOSE, FACE_MOUTH, FACE_EYE_NOSE, FACE_NOSE_MOUTH
    }

    /**
     * These names tie together the native processor setup, the temporary source path and the scan
     * for saved crops, so renaming either one stops existing files from being found.
     */
    companion object {
        private val tmpImageName = "paste_tmp_image.jpg"
        private val mixPrefix    = "mix_"

        fun getTmpImageName(): String = tmpImageName
        fun getMixPrefix():    String = mixPrefix
    }

    // ===================================================================
    // Fragment Lifecycle
    // ===================================================================

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The native processor is set up here and torn down in onDestroyView, so its lifetime
        // follows the view; if the files directory is unavailable, setup is skipped without
        // notice.
        initNativeProcessor()

        // createView comes from BaseFragment and may return null, in which case no listeners,
        // lists or GL callbacks are set up.
        val v = createView(inflater, container, R.layout.fragment_aipaste, R.id.surface_aipaste, null)

        if (v != null) {
            // Wire toolbar buttons to this class's own handler
            v.findViewById<View>(R.id.aipaste_linbtn_cancel).setOnClickListener   { onToolbarButton(R.id.aipaste_linbtn_cancel) }
            v.findViewById<View>(R.id.aipaste_linbtn_ok).setOnClickListener        { onToolbarButton(R.id.aipaste_linbtn_ok) }
            v.findViewById<View>(R.id.aipaste_linbtn_edit_mask).setOnClickListener { onToolbarButton(R.id.aipaste_linbtn_edit_mask) }
            v.findViewById<View>(R.id.aipaste_linbtn_ok).setOnClickListener        { onToolbarButton(R.id.aipaste_linbtn_ok) }
            v.findViewById<View>(R.id.aipaste_linbtn_gallery).setOnClickListener   { onToolbarButton(R.id.aipaste_linbtn_gallery) }
            v.findViewById<View>(R.id.aipaste_linbtn_delete_added_image).setOnClickListener { onToolbarButton(R.id.aipaste_linbtn_delete_added_image) }
            v.findViewById<View>(R.id.aipaste_linbtn_rotate_left).setOnClickListener       { onToolbarButton(R.id.aipaste_linbtn_rotate_left) }
            v.findViewById<View>(R.id.aipaste_linbtn_rotate_right).setOnClickListener      { onToolbarButton(R.id.aipaste_linbtn_rotate_right) }

            // updateViews, reached from the GL callbacks, casts both list adapters without a null
            // check, so the lists are built before glBackground and its callbacks exist.
            setupFaceList(v)
            setupFaceTypeList(v)
            glBackground = v.findViewById(R.id.glsurface_glbackground)
            setupGlCallbacks()
        }

        updateViews()
        return v
    }

    override fun onDestroyView() {
        // The callback is removed first so GL results arriving during teardown do not touch views
        // that are being released.
        glBackground?.setCallback(null, null)
        faceListView?.adapter = null
        faceTypeView?.adapter = null
        faceListView = null
        faceTypeView = null

        // Releases the native state created by initNativeProcessor.
        AppSettings.defaultNativeProcessor.TLGLDestroy()
        super.onDestroyView()
    }

    // ===================================================================
    // UI Setup
    // ===================================================================

    private fun setupFaceList(v: View) {
        // The list is rebuilt from scratch with samples first and previously saved crops after, so
        // samples always hold the leading positions that insertFileFace relies on.
        faces.clear()
        createSampleFaces()
        loadSavedFaces()

        faceListView = v.findViewById(R.id.aipaste_recyc_face_list)
        faceListView?.adapter = MaskAdapter(
            requireContext(), R.layout.list_item_paste,
            R.id.paste_list_iv, R.id.paste_list_tv, faces
        )
        RecyclerLayouts.setupCenteredLinearLayout(faceListView!!, requireActivity().windowManager, requireContext())

        faceListView?.addOnItemTouchListener(
            ItemClickListener(requireContext(), faceListView!!, object : ItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    // Taps while busy are dropped, so a second load cannot start before the
                    // previous detection result arrives.
                    if (viewModel.isBusy) return
                    val adapter = (faceListView ?: return).adapter as MaskAdapter
                    adapter.setSelectedPosition(position)
                    // Highlights the row and starts face detection on the chosen image; the
                    // TARGET_DETECT_RESULT callback clears busy later.
                    loadFaceImage(position)
                }
                override fun onItemLongClick(view: View?, position: Int) {
                    if (viewModel.isBusy) return
                    // Only gallery-derived entries can be deleted; confirmDeleteSingle ignores
                    // samples.
                    confirmDeleteSingle(position)
                }
            })
        )
    }

    private fun setupFaceTypeList(v: View) {
        faceTypes.clear()
        // List order differs from enum order: FACE_NOSE has ordinal 5 but sits at list position 3,
        // so lookups go through index and never through position.
        addFaceType(FaceType.FACE_INSIDE.ordinal,         R.drawable.icon52_paste_faceinside,   "Face Inside")
        addFaceType(FaceType.FACE_EYE_EYEBROW.ordinal,    R.drawable.icon52_paste_eye_eyebrow,  "Eye/Eyebrow")
        addFaceType(FaceType.FACE_EYES.ordinal,           R.drawable.icon52_paste_eyes,         "Eyes")
        addFaceType(FaceType.FACE_NOSE.ordinal,           R.drawable.icon52_paste_nose,         "Nose")
        addFaceType(FaceType.FACE_MOUTH.ordinal,          R.drawable.icon52_paste_mouth,        "Mouth")
        addFaceType(FaceType.FACELINE_ALL.ordinal,        R.drawable.icon52_paste_faceall,      "Face Line")
        addFaceType(FaceType.FACE_EYE_NOSE.ordinal,       R.drawable.icon52_paste_eye_nose,     "Eye/Nose")
        addFaceType(FaceType.FACE_NOSE_MOUTH.ordinal,     R.drawable.icon52_paste_nose_mouth,   "NoseMouth")

        faceTypeView = v.findViewById(R.id.aipaste_recyc_face_type)
        faceTypeView?.adapter = FaceTypeAdapter(
            requireContext(), R.layout.list_item_partial, R.id.listpartial_iv, R.id.listpartial_tv, faceTypes
        )
        RecyclerLayouts.setupCenteredLinearLayout(faceTypeView!!, requireActivity().windowManager, requireContext())

        faceTypeView?.addOnItemTouchListener(
            ItemClickListener(requireContext(), faceTypeView!!, object : ItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    if (viewModel.isBusy) return
                    val adapter = (faceTypeView ?: return).adapter as FaceTypeAdapter
                    adapter.setSelectedPosition(position)
                    // Passes the FaceType ordinal rather than the tapped position, and actionAll
                    // true rebuilds the mask for the new region.
                    processPaste(true, faceTypes[position].index)
                }
                override fun onItemLongClick(view: View?, position: Int) {}
            })
        )
    }

    private fun addFaceType(position: Int, selectedId: Int, name: String) {
        val db = AiPasteConfig()
        db.index = position
        db.selectedId = selectedId
        db.sampleName = name
        faceTypes.add(db)
    }

    // ===================================================================
    // Face Data Management
    // ===================================================================

    private fun createSampleFaces() {
        // Seven bundled images; each gets an index equal to its list position and an empty path,
        // so deleteFaceAt and clearAllFaces never delete a file for them.
        val sampleIds = intArrayOf(
            R.drawable.sample1, R.drawable.sample3, R.drawable.sample4,
            R.drawable.sample5, R.drawable.sample6, R.drawable.sample7, R.drawable.sample8
        )
        for (i in sampleIds.indices) {
            val db = AiPasteConfig()
            db.sampleName = "Sample${i + 1}"
            db.index = i
            db.selectedId = sampleIds[i]
            db.samplePath = ""
            db.sourceType = AiPasteConfig.SourceType.SAMPLE
            faces.add(db)
        }
    }

    private fun loadSavedFaces() {
        // Without a files directory, no saved crops are added and only samples are shown.
        val appPath = FileUtil.INSTANCE.getFilesDirectory(requireContext())?.absolutePath ?: return
        val mixImgMap = FileUtil.INSTANCE.findFilesWithPrefix(appPath, getMixPrefix())
        for ((key, value) in mixImgMap) {
            val db = AiPasteConfig()
            db.sampleName = FileUtil.INSTANCE.formatDate(key)
            db.index = key.toInt()
            db.selectedId = 0
            db.samplePath = value
            db.sourceType = AiPasteConfig.SourceType.FILEPATH
            faces.add(db)
        }
    }

    fun clearAllFaces() {
        // Only FILEPATH entries with a non-empty path own files on disk; samples are skipped.
        for (db in faces) {
            if (db.sourceType == AiPasteConfig.SourceType.FILEPATH && db.samplePath.isNotEmpty())
                FileUtil.INSTANCE.deleteFile(db.samplePath)
        }
        faces.clear()
        // Restores the seven samples so the list is not left empty after a bulk delete.
        createSampleFaces()
        faceListView?.adapter?.notifyDataSetChanged()
    }

    fun deleteFaceAt(position: Int) {
        // Out-of-range positions are ignored, including a position captured by a confirmation
        // dialog after the list has changed.
        if (position < 0 || position >= faces.size) return
        val db = faces[position]
        // Samples carry an empty path, so only gallery-derived files are removed from disk.
        if (db.samplePath.isNotEmpty()) FileUtil.INSTANCE.deleteFile(db.samplePath)
        faces.removeAt(position)
        faceListView?.adapter?.notifyDataSetChanged()
    }

    // ===================================================================
    // Bitmap Loading
    // ===================================================================

    private fun loadSampleBackground(resId: Int) {
        val glb = glBackground ?: return
        // Sample resources go to detection as decoded, while file images pass through padToEven
        // first.
        val bmp = android.graphics.BitmapFactory.decodeResource(resources, resId)
        glb.detectTargetFace(bmp)
    }

    private fun loadBackgroundFile(path: String) {
        val glb = glBackground ?: return
        // A file that fails to decode leaves the GL view unchanged.
        val bmp = BitmapFactory.decodeFile(path) ?: return
        glb.detectTargetFace(padToEven(bmp))
    }

    // ===================================================================
    // Bitmap Helpers
    // ===================================================================

    /** Pads bitmap to even width/height if needed. */
    private fun padToEven(bmp: Bitmap): Bitmap {
        // Example: a 101x200 bitmap gives evenW 102 and evenH 200, and the extra column keeps the
        // zeroed fill of the new bitmap.
        val evenW = bmp.width + (bmp.width % 2)
        val evenH = bmp.height + (bmp.height % 2)
        if (evenW != bmp.width || evenH != bmp.height) {
            // The padded copy is RGB_565, so any alpha in the source is dropped.
            val padded = Bitmap.createBitmap(evenW, evenH, Bitmap.Config.RGB_565)
            Canvas(padded).drawBitmap(bmp, 0f, 0f, null)
            // The input is recycled only when a copy was made, so callers must not reuse the
            // bitmap they passed in once a padded result comes back.
            bmp.recycle()
            return padded
        }
        return bmp
    }

    private fun getTmpImagePath(): String? {
        val appPath = FileUtil.INSTANCE.getFilesDirectory(requireContext())?.absolutePath ?: return null
        // This is the same path handed to the native processor in initNativeProcessor and passed
        // again by computeFaceMask.
        return appPath + File.separator + getTmpImageName()
    }

    private fun initNativeProcessor() {
        val appPath = FileUtil.INSTANCE.getFilesDirectory(requireContext())?.absolutePath ?: return
        val dataurl = HamProcessing.getDataFileInLocalDir(requireContext()).absolutePath
        val tmpSrcFilePath = appPath + File.separator + getTmpImageName()
        // Both paths are given to native code once per view; computeFaceMask later passes the same
        // temporary path to nativeTLGLGetFinalBitmap2.
        AppSettings.defaultNativeProcessor.nativeTLGLInit(dataurl, tmpSrcFilePath)
    }

    private fun insertFileFace(path: String) {
        // The timestamp serves as both the date label and the index; toInt keeps only the low 32
        // bits of the millisecond value.
        val ts = System.currentTimeMillis()
        val db = AiPasteConfig()
        db.sampleName = FileUtil.INSTANCE.formatDate(ts)
        db.index = ts.toInt()
        db.selectedId = 0
        db.samplePath = path
        db.sourceType = AiPasteConfig.SourceType.FILEPATH

        // Insert before the first added image, or append after the samples
        var pos = faces.size
        // Example: with seven samples followed by two saved crops, pos becomes 7 and the newest
        // crop appears right after the samples; with no crops, pos stays at size and the entry is
        // appended.
        for (i in faces.indices) {
            if (faces[i].sourceType != AiPasteConfig.SourceType.SAMPLE) { pos = i; break }
        }
        if (pos >= faces.size) faces.add(db) else faces.add(pos, db)
        faceListView?.adapter?.notifyDataSetChanged()
    }

    private fun pushPasteBitmap() {
        // Runs only once the surface view is a SurfaceViewAIPaste holding a drawn bitmap.
        val svp = surfaceView as? SurfaceViewAIPaste ?: return
        val bitmapDraw = svp.mBitmapDraw ?: return
        val sizeGLBitmap = svp.mSizeGLBitmap
        // Copies the current edited image at the GL bitmap size for base face detection; a
        // BASE_DETECT_RESULT of 0 then leads to showFaceNotFound(true).
        val bmp = Bitmap.createBitmap(sizeGLBitmap.x, sizeGLBitmap.y, Bitmap.Config.RGB_565)
        Canvas(bmp).drawBitmap(bitmapDraw, 0f, 0f, null)
        glBackground?.detectBaseFace(bmp)
    }

    /** Enforce even dimensions on target bitmaps. */
    private fun setBackgroundBitmap(bmp: Bitmap) {
        val glb = glBackground ?: return
        // Used for gallery crops, whose sizes may be odd.
        glb.detectTargetFace(padToEven(bmp))
    }

    private fun startFaceTypeMode() {
        // setBusy(false) must come before processPaste, which returns at once while busy.
        changeMode(PasteStep.FACE_TYPE)
        setBusy(false)
        // Each entry into FACE_TYPE starts with the FACE_INSIDE region, the first row of
        // faceTypes.
        processPaste(true, FaceType.FACE_INSIDE.ordinal)
    }

    fun confirmEdit() {
        // In FACE_TYPE, OK commits. In EDIT_POSITION, OK pastes the current mask again at its
        // moved position and returns to FACE_TYPE. FACE_SELECT has nothing to confirm.
        when (mode) {
            PasteStep.FACE_TYPE -> commitAndChangeToolbox()
            PasteStep.EDIT_POSITION -> {
                (surfaceView as? SurfaceViewAIPaste)?.recyclePaste()
                // actionAll false keeps the edited mask rectangle and offset instead of rebuilding
                // the mask through native code.
                processPaste(false, selectedFaceType)
            }
            else -> {}
        }
    }

    // ===================================================================
    // Paste Processing
    // ===================================================================

    private fun loadGalleryUri(data: Intent?): Boolean {
        if (data == null) return false
        val uri = data.data ?: return false
        val dm = resources.displayMetrics
        // Example: density 3.0 on a 1080x2340 screen gives ratio 1/3 and a 360x780 crop target; a
        // density at or below 1 keeps full size.
        val thumbRatio = if (dm.density > 1f) 1.0 / dm.density else 1.0
        val dist_wid = (dm.widthPixels * thumbRatio).toInt()
        val dist_hei = (dm.heightPixels * thumbRatio).toInt()

        val cr = requireActivity().contentResolver
        // The prefix becomes part of the saved crop's file name.
        val prefix = UriUtil.INSTANCE.getFileNamePrefix(uri, cr, 21) ?: return false

        // src_wid and src_hei recover the source size from the saved bitmap and the preview scale,
        // and detected ratios are later multiplied by them.
        val preview = ImageSizing.loadPreview(requireContext(), uri, 256, 256) ?: return false
        val prep = ImageSizing.saveOriginal(preview.bitmap, requireContext(), uri)
        val prepBmp = prep.bitmap ?: return false
        val src_wid = prepBmp.width * preview.scale
        val src_hei = prepBmp.height * preview.scale

        // Detection and cropping run off the main thread; the method returns true as soon as the
        // coroutine is launched, before any result is known.
        lifecycleScope.launch(Dispatchers.Default) {
            val rotImg = ImageSizing.rotateCWMaintainSquareWarn(prepBmp, prep.scale, false, false)

            // Load Face Rect
            val rect_info = AppSettings.defaultNativeProcessor.nativeTLGLGetDetectFaceRect(rotImg)
            // The rotated copy serves only detection and is recycled right after.
            rotImg.recycle()

            // rect_info holds four x,y corner pairs; a sum of zero or below is read as no face
            // found.
            var rect_sum = 0f; for (i in 0 until 8) rect_sum += rect_info[i]
            if (rect_sum > 0f) {
                val rotRect = FloatArray(8)
                val rotated = ImageSizing.rotateCoords(rect_info, -prep.scale.toFloat(), 0.5f, 0.5f)
                // [핵심] 비율 좌표에 실제 src_wid/hei 곱해서 픽셀 절대좌표로 변환
                for (i in 0..3) { rotRect[i*2] = rotated[i*2] * src_wid; rotRect[i*2+1] = rotated[i*2+1] * src_hei }

                val cropDefault = ImageSizing.createCrop(requireContext(), uri, rotRect, prep.scale,  src_wid,  src_hei, false, 1,1, dist_wid, dist_hei, false, false)
                withContext(Dispatchers.Main) {
                    val cropBmp = cropDefault.bitmap ?: return@withContext
                    // Example: prefix IMG and a 480x640 crop give mix_IMG_480_640.jpg, which
                    // loadSavedFaces finds by its prefix on the next view creation.
                    val cropFname = "${getMixPrefix()}${prefix}_${cropBmp.width}_${cropBmp.height}.jpg"
                    val appPath = FileUtil.INSTANCE.getFilesDirectory(requireContext())?.absolutePath
                    if (appPath != null) FileUtil.INSTANCE.saveJpeg(appPath + File.separator + cropFname, cropBmp)
                    insertFileFace(appPath + File.separator + cropFname)
                    // Sends the crop for target detection; TARGET_DETECT_RESULT clears busy.
                    setBackgroundBitmap(cropBmp)
                }
            } else {
                // With no face, busy is cleared and the dialog is shown while the user stays on
                // the face list.
                withContext(Dispatchers.Main) { setBusy(false); showFaceNotFound(false) }
            }
        }
        return true
    }

    private fun processPaste(actionAll: Boolean, faceType: Int) {
        // Returns while busy, which is why callers holding busy clear it before calling.
        if (viewModel.isBusy) return
        val svp = surfaceView as? SurfaceViewAIPaste ?: return
        val bitmapDraw  = svp.mBitmapDraw ?: return
        val sizeGLBitmap = svp.mSizeGLBitmap
        val delta_move   = svp.mDeltaMove
        // Geometry is captured on the main thread before the work moves to a background coroutine.
        val degree       = svp.mDegreeMask

        selectedFaceType = faceType
        if (actionAll) {
            // Rebuilds the mask bitmap and rectangle for the chosen region; when false, the mask
            // already held by the surface view is reused.
            computeFaceMask(faceType)
        }

        // Read after computeFaceMask, which replaces mBitmapFinal.
        val bitmapFinal = svp.mBitmapFinal ?: return
        val r = svp.mRectMask
        // maskRect is left, top, width, height, the same layout computeFaceMask receives from
        // native code.
        val maskRect = intArrayOf(r.left, r.top, r.width(), r.height())

        setBusy(true)
        // Releases the previous paste result before a new full-size ARGB bitmap is allocated.
        svp.recyclePaste()
        System.gc()

        // Native code blends into this fresh copy, so mBitmapDraw itself is left untouched.
        val bmp = Bitmap.createBitmap(sizeGLBitmap.x, sizeGLBitmap.y, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawBitmap(bitmapDraw, 0f, 0f, null)

        lifecycleScope.launch(Dispatchers.Default) {
            // An unrotated mask is placed at its rectangle shifted by the drag offset.
            if (degree == 0f) {
                AppSettings.defaultNativeProcessor.nativeTLGLProcessPaste2(
                    bmp, bitmapFinal,
                    (maskRect[0] + delta_move.x).toInt(), (maskRect[1] + delta_move.y).toInt(),
                    maskRect[2], maskRect[3]
                )
            } else {
                // A rotated mask has a different bounding size, so it is placed by its centre:
                // rect (100, 200, 80, 60) with offset (10, -5) has centre (150, 225), and a 100x90
                // rotated bitmap then starts at (100, 180).
                val bmpRotate = svp.createRotatedBitmap(
                    bitmapFinal, maskRect[0], maskRect[1], maskRect[2], maskRect[3]
                )
                val ptPos = PointF(
                    maskRect[0] + maskRect[2] / 2f + delta_move.x,
                    maskRect[1] + maskRect[3] / 2f + delta_move.y
                )
                AppSettings.defaultNativeProcessor.nativeTLGLProcessPaste2(
                    bmp, bmpRotate,
                    (ptPos.x - bmpRotate.width / 2f).toInt(),
                    (ptPos.y - bmpRotate.height / 2f).toInt(),
                    bmpRotate.width, bmpRotate.height
                )
                bmpRotate.recycle()
            }
            withContext(Dispatchers.Main) {
                // The surface view receives the blended bitmap back on the main thread.
                svp.setPasteBitmap(bmp); svp.invalidate()
                setBusy(false)
                // After position editing, the user returns to region selection; a region tap is
                // already in FACE_TYPE.
                if (!actionAll) changeMode(PasteStep.FACE_TYPE)
            }
        }
    }

    private fun loadFaceImage(position: Int) {
        if (viewModel.isBusy) return
        if (position < 0 || position >= faces.size) return
        val db = faces[position]
        // Busy is cleared by the TARGET_DETECT_RESULT callback once the GL view finishes
        // detection.
        setBusy(true)
        if (db.sourceType == AiPasteConfig.SourceType.SAMPLE) {
            loadSampleBackground(db.selectedId)
        } else if (db.sourceType == AiPasteConfig.SourceType.FILEPATH) {
            loadBackgroundFile(db.samplePath)
        }
    }

    // ===================================================================
    // UI Event Handlers
    // ===================================================================

    private fun onToolbarButton(buttonId: Int) {
        if (viewModel.isBusy) return
        when (buttonId) {
            // Cancel steps back one mode; see initViews.
            R.id.aipaste_linbtn_cancel   -> initViews()
            R.id.aipaste_linbtn_delete_added_image -> confirmDeleteAdded()
            // saveMask takes a snapshot so that cancelling position editing can bring it back
            // through restoreMask.
            R.id.aipaste_linbtn_edit_mask        -> { (surfaceView as? SurfaceViewAIPaste)?.saveMask(); changeMode(PasteStep.EDIT_POSITION); (surfaceView as? SurfaceViewAIPaste)?.invalidate() }
            R.id.aipaste_linbtn_gallery          -> openGallery()
            R.id.aipaste_linbtn_ok               -> confirmEdit()
            R.id.aipaste_linbtn_rotate_left      -> (surfaceView as? SurfaceViewAIPaste)?.rotateMask(-1f)
            R.id.aipaste_linbtn_rotate_right     -> (surfaceView as? SurfaceViewAIPaste)?.rotateMask(+1f)
        }
    }

    // ===================================================================
    // GL Callbacks
    // ===================================================================

    private fun setupGlCallbacks() {
        val glb = glBackground ?: return
        glb.setCallback(object : GLBackgroundView.Callback {
            override fun onSurfaceReady() {
            }
            override fun onTargetSize(w: Int, h: Int) {
                // onTargetSize can fire more than once; the flag limits the base push to the first
                // report.
                if (!surfaceReady) {
                    surfaceReady = true
                    pushPasteBitmap()
                }
            }
            override fun onResult(request: GLBackgroundView.ResultCode, extra: Int) {
                when (request) {
                    GLBackgroundView.ResultCode.ON_DRAW_FRAME_RESULT -> {
                        // Only extra == 1 advances to FACE_TYPE; other values are ignored.
                        if (extra == 1) {
                            startFaceTypeMode()
                        }
                    }
                    GLBackgroundView.ResultCode.BASE_DETECT_RESULT -> {
                        // 0 means no face in the edited photo; the dialog's OK runs initViews,
                        // which in FACE_SELECT destroys GL data and leaves the screen.
                        setBusy(false)
                        if (extra == 0) { showFaceNotFound(true) }
                    }
                    GLBackgroundView.ResultCode.TARGET_DETECT_RESULT -> {
                        // 0 means no face in the picked image; the dialog only informs, and the
                        // list stays open.
                        setBusy(false)
                        if (extra == 0) { showFaceNotFound(false) }
                    }
                    GLBackgroundView.ResultCode.DESTROY_GL_DATA_RESULT -> {
                        // Final step of both cancelling from FACE_SELECT and committing: with the
                        // GL data gone, control returns to the Home toolbox.
                        setBusy(false)
                        requestChangeToolBox(R.id.toolbox_aipaste, ProcessActivity.FragmentName.Home)
                    }
                    else -> {}
                }
            }
        }, mainHandler)
    }

    // ===================================================================
    // Mode Management
    // ===================================================================

    private fun changeMode(c: PasteStep) {
        mode = c
        updateViews()
    }

    private fun confirmDeleteAdded() {
        if (viewModel.isBusy) return
        AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
            .setMessage(R.string.delete_added_msg)
            .setPositiveButton(android.R.string.ok) { _, _ -> clearAllFaces() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmDeleteSingle(position: Int) {
        if (position < 0 || position >= faces.size) return
        val db = faces[position]
        // Samples cannot be deleted, so a long press on one shows nothing.
        if (db.sourceType != AiPasteConfig.SourceType.FILEPATH) return
        AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
            .setMessage(R.string.delete_single_img_msg)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> deleteFaceAt(position) }
            .show()
    }

    private fun showFaceNotFound(isFromInit: Boolean) {
        val builder = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
            .setMessage(R.string.face_not_found)
        if (isFromInit) {
            // After a failed base detection the screen cannot continue, so OK leaves through
            // initViews.
            builder.setPositiveButton(android.R.string.ok) { _, _ -> initViews() }
        } else {
            builder.setPositiveButton(android.R.string.ok, null)
        }
        builder.show()
    }

    private fun openGallery() {
        val ctx = requireActivity().applicationContext
        val prefs = PrefStore(ctx)
        // The stored value is the next time the notice may appear, not the time it was last shown.
        val nextDate = prefs.getLong("paste_gallery_date")
        val now = System.currentTimeMillis()

        // The notice shows once that time has passed; OK postpones it by one day and
        // dont_show_again by fourteen days.
        if (now - nextDate > 0) {
            val noticeView = View.inflate(requireContext(), R.layout.paste_gallery_notice, null)
            AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                .setView(noticeView)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    prefs.putLong("paste_gallery_date", System.currentTimeMillis() + 1000L * 60 * 60 * 24)
                    launchGalleryPicker()
                }
                .setNeutralButton(R.string.dont_show_again) { _, _ ->
                    prefs.putLong("paste_gallery_date", System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 14)
                    launchGalleryPicker()
                }
                .create().show()
        } else {
            launchGalleryPicker()
        }
    }

    private fun launchGalleryPicker() {
        // Only the intent is used; the second value of the pair is ignored.
        val (intent, _) = ImagePickerIntents.INSTANCE.resolvePickerIntent(requireActivity(), false)
        galleryLauncher.launch(intent)
    }

    // ===================================================================
    // UI Update
    // ===================================================================

    private fun updateTitle() {
        val v = rootView ?: return
        val titleBox = v.findViewById<View>(R.id.aipaste_lin_title)
        val titleTV  = v.findViewById<TextView>(R.id.aipaste_tv_desc)
        when (mode) {
            PasteStep.FACE_TYPE     -> titleTV.setText(R.string.ptitle_face_type)
            PasteStep.EDIT_POSITION -> titleTV.setText(R.string.ptitle_edit_pos)
            PasteStep.FACE_SELECT   -> titleTV.setText(R.string.ptitle_face_sel)
            else                    -> titleTV.setText(R.string.app_name)
        }
    }

    /**
     * Shows exactly one of the face list, region list and edit panel per mode, and sets the
     * toolbar buttons to match.
     */
    private fun updateViews() {
        val v = rootView ?: return
        when (mode) {
            PasteStep.FACE_TYPE -> {
                v.findViewById<View>(R.id.aipaste_lin_face_list_box).visibility = View.GONE
                v.findViewById<View>(R.id.aipaste_lin_face_type_box).visibility = View.VISIBLE
                v.findViewById<View>(R.id.aipaste_lin_edit_mask_box).visibility = View.GONE
                v.findViewById<View>(R.id.aipaste_linbtn_cancel).visibility = View.VISIBLE
                v.findViewById<View>(R.id.aipaste_linbtn_delete_added_image).visibility = View.GONE
                v.findViewById<View>(R.id.aipaste_linbtn_edit_mask).visibility = View.VISIBLE
                v.findViewById<View>(R.id.aipaste_linbtn_ok).visibility   = View.VISIBLE
                // Example: selectedFaceType 5 (FACE_NOSE) maps to row 3; a value absent from the
                // list falls back to row 0.
                var selectedPos = 0
                for (i in faceTypes.indices) {
                    if (faceTypes[i].index == selectedFaceType) { selectedPos = i; break }
                }
                val adapter = faceTypeView?.adapter as FaceTypeAdapter
                adapter.setSelectedPosition(selectedPos)
            }
            PasteStep.EDIT_POSITION -> {
                v.findViewById<View>(R.id.aipaste_lin_face_list_box).visibility = View.GONE
                v.findViewById<View>(R.id.aipaste_lin_face_type_box).visibility = View.GONE
                v.findViewById<View>(R.id.aipaste_lin_edit_mask_box).visibility = View.VISIBLE
                v.findViewById<View>(R.id.aipaste_linbtn_cancel).visibility = View.VISIBLE
                v.findViewById<View>(R.id.aipaste_linbtn_delete_added_image).visibility = View.GONE
                // INVISIBLE rather than GONE keeps the button's space, so the toolbar layout does
                // not shift.
                v.findViewById<View>(R.id.aipaste_linbtn_edit_mask).visibility = View.INVISIBLE
                v.findViewById<View>(R.id.aipaste_linbtn_ok).visibility   = View.VISIBLE
            }
            // Clearing the selection leaves no face row highlighted until the user picks one.
            PasteStep.FACE_SELECT -> {
                v.findViewById<View>(R.id.aipaste_lin_face_list_box).visibility = View.VISIBLE
                v.findViewById<View>(R.id.aipaste_lin_face_type_box).visibility = View.GONE
                v.findViewById<View>(R.id.aipaste_lin_edit_mask_box).visibility = View.GONE
                v.findViewById<View>(R.id.aipaste_linbtn_cancel).visibility = View.VISIBLE
                v.findViewById<View>(R.id.aipaste_linbtn_delete_added_image).visibility = View.VISIBLE
                v.findViewById<View>(R.id.aipaste_linbtn_edit_mask).visibility = View.GONE
                v.findViewById<View>(R.id.aipaste_linbtn_ok).visibility   = View.GONE
                (faceListView?.adapter as MaskAdapter).setSelectedPosition(-1)
            }
            else -> {}
        }
        updateTitle()
    }

    // ===================================================================
    // Init / Apply
    // ===================================================================

    override fun onFirstStart() {}

    /**
     * Per mode, cancel does this: FACE_TYPE drops the target and the mask and returns to the list,
     * EDIT_POSITION restores the saved mask and returns to FACE_TYPE, and FACE_SELECT destroys GL
     * data and leaves once DESTROY_GL_DATA_RESULT arrives.
     */
    override fun initViews() {
        if (viewModel.isBusy) return
        val glb = glBackground ?: return
        when (mode) {
            PasteStep.FACE_TYPE -> {
                selectedFaceType = FaceType.FACE_INSIDE.ordinal
                (surfaceView as? SurfaceViewAIPaste)?.resetMask()
                glb.removeTargetTexture()
                (surfaceView as? SurfaceViewAIPaste)?.recyclePaste()
                changeMode(PasteStep.FACE_SELECT)
            }
            PasteStep.EDIT_POSITION -> {
                (surfaceView as? SurfaceViewAIPaste)?.restoreMask()
                changeMode(PasteStep.FACE_TYPE)
                (surfaceView as? SurfaceViewAIPaste)?.invalidate()
            }
            PasteStep.FACE_SELECT -> {
                // Busy stays set until the DESTROY_GL_DATA_RESULT callback clears it.
                setBusy(true)
                glb.destroyGlData()
            }
            else -> {}
        }
    }

    private fun commitAndChangeToolbox() {
        val svp = surfaceView as? SurfaceViewAIPaste ?: return
        val glb = glBackground ?: return
        // Merges the paste into the surface view's bitmaps before they are read below.
        svp.applyPasteToBitmaps()
        val bmpBase = svp.mBitmapBase ?: return
        val bmpDraw = svp.mBitmapDraw ?: return
        setBusy(true)
        lifecycleScope.launch(Dispatchers.Main) {
            // All commit work, including the GL teardown that leaves the screen, runs only in
            // preview mode.
            if (viewModel.isPreviewing) {
                val pts = ArrayList<PointF>()
                val lmPts = viewModel.faceResult?.faceData?.second ?: return@launch
                val rect = viewModel.faceResult?.faceRect ?: return@launch
                for (pt in lmPts.landmarks) {
                    // Landmarks are relative to the face rectangle; adding its top-left gives
                    // full-image coordinates, so (20, 30) in a rect at (100, 50) becomes (120,
                    // 80).
                    pts.add(PointF(pt.x + rect.left, pt.y + rect.top))
                }
                viewModel.faceResult?.initFromLandmarks(pts, bmpBase.width, bmpBase.height)
                viewModel.faceResult?.buildOutline()
                val buildLandmarks = viewModel.faceResult?.faceData?.second
                if (buildLandmarks != null) {
                    viewModel.skinResult = null
                    viewModel.skinResult = FaceShape(buildLandmarks)
                }
                // Old mask and intermediate files are cleared before the new base and draw bitmaps
                // are saved as an undo step.
                viewModel.deleteMaskFiles(requireContext())
                viewModel.clearAllFiles(requireContext())
                val undo_title = resources.getString(R.string.tb_template)
                viewModel.saveUndoStep(requireContext(), undo_title, bmpBase, bmpDraw)
                // Teardown ends in DESTROY_GL_DATA_RESULT, which clears busy and returns to Home.
                glb.destroyGlData()
            }
        }
    }

    // ===================================================================
    // Native Processor
    // ===================================================================

    private fun computeFaceMask(faceType: Int) {
        // Asks native code for the region's rectangle at GL bitmap size, allocates a bitmap of
        // exactly that width and height, and has native code fill it from the temporary source
        // image.
        val svp = surfaceView as? SurfaceViewAIPaste ?: return
        val tmpSrcFilePath = getTmpImagePath() ?: return
        val sizeGLBitmap = svp.mSizeGLBitmap
        // The old final bitmap is released before the new one replaces it.
        svp.recycleFinal()

        // r holds left, top, width, height; processPaste later reads it back through mRectMask.
        val r = AppSettings.defaultNativeProcessor.nativeTLGLGetMaskRect(faceType, sizeGLBitmap.x, sizeGLBitmap.y)
        val bmp = Bitmap.createBitmap(r[2], r[3], Bitmap.Config.ARGB_8888)
        AppSettings.defaultNativeProcessor.nativeTLGLGetFinalBitmap2(tmpSrcFilePath, faceType, bmp, r[0], r[1], r[2], r[3])

        svp.setFinalBitmap(bmp)
        svp.setRectFromArray(r)
    }
}
