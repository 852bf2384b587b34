/*
 * Runs a multi-step face-mixing screen. The photo currently shown becomes the source, and a hair
 * mask and face mesh are computed on it. The user then picks a target face from bundled samples or
 * from gallery images saved earlier, and both faces are handed to a GL renderer. Taps and list
 * selections lead into ML Kit face detection, a ZalleTix mesh detector and queue calls on
 * GLRendererView. Results come back through Task listeners, or through message codes that are
 * passed into renderer calls and handled on a main-looper Handler; both advance the Step state.
 * Work that needs the GL view waits for its first size report. The view model's busy flag blocks
 * most user actions while an async stage runs.
 */
package com.velvitia.face.follow.ui.aimixhome

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SeekBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import app.zalletix.ZalleTixDetection
import app.zalletix.ZalleTixDetector
import app.zalletix.ZalleTixDetectorOptions
import com.velvitia.face.follow.HamProcessing
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.util.BitmapUtil
import com.velvitia.face.follow.util.NativeProcessor
import app.consent.FileUtil
import app.consent.ImagePickerIntents
import app.consent.UriUtil
import app.editor.BaseFragment
import app.gallery2.HGalleryUtil
import app.gallery3.ItemClickListener
import app.gallery3.RecyclerLayouts
import capture.CaptureFinishData
import geometry.FaceGeometry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException

/**
 * Each view instance starts in onCreateView, which resets glideReady, builds the UI and leaves the
 * view model busy until the first async stage clears it.
 */
class FragmentAMHome : BaseFragment() {

    // work that has to wait until the GL surface reports its size
    private var pendingZalleTix = false
    /**
     * Set when the view is created after the skin step and the surface has no size yet;
     * onSizeChanged clears it and calls saveTargetImage once.
     */
    private var pendingSaveTarget = false
    /**
     * Set on the first surface size report of each view; cleared when the view is created.
     */
    private var glideReady = false

    /**
     * Nullable, and every renderer call goes through ?., so queued work is skipped silently when
     * the view is absent.
     */
    private var glRenderer: GLRendererView? = null
    /**
     * initHandler in onCreateView must run before setupGlRenderer passes this to the renderer;
     * touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var handler: Handler

    /**
     * setStep maps each value to one visible panel: TARGET_SEL shows the face list, MODE_SEL the
     * mode buttons, FACESYNC the sliders, and STEP_INIT shows none of them.
     */
    enum class Step {
        STEP_INIT,
        STEP_TARGET_SEL,
        STEP_MODE_SEL,
        STEP_FACESYNC,
        STEP_FACEREGION
    }

    fun getCurrentStep(): Step = currentStep
    fun getGlRenderer(): GLRendererView? = glRenderer

    /**
     * Changes only the stored state; unlike setStep, it does not update any panels or nav buttons.
     */
    fun setCurrentStep(v: Step) {
        currentStep = v
    }

    fun setGlRenderer(w: GLRendererView?) {
        glRenderer = w
    }

    fun getFileNamePrefix(): String = fileNamePrefix
    fun getLogTag(): String = logTag

    private val logTag = " [ AMHome ] "
    private var recyclerFaces: RecyclerView? = null
    private var currentStep = Step.STEP_INIT
    /**
     * Sample entries always come first, followed by saved file entries; insertTarget relies on
     * this order. The adapter is given this same list object, so it is cleared and added to in
     * place rather than replaced.
     */
    private var faceList = ArrayList<AiMixParams>()

    /**
     * Used both to name gallery targets saved in detectFaces and to find them again in
     * loadFileFaces, so the two must stay in step.
     */
    private val fileNamePrefix = "aimix_"

    /**
     * The message codes are compared in handleMessage; the two defaults of 90 are the starting
     * slider values and the values restored when going back from FACESYNC.
     */
    companion object {
        const val MSG_CAPTURE = 101
        const val MSG_MODE = 102
        const val MSG_FACESYNC = 103
        const val MSG_TARGET = 104

        const val DEFAULT_FACESYNC = 90
        const val DEFAULT_TEETH_ALPHA = 90

        fun getMsgCapture(): Int = MSG_CAPTURE
        fun getMsgMode(): Int = MSG_MODE
        fun getMsgFaceSync(): Int = MSG_FACESYNC
        fun getMsgTarget(): Int = MSG_TARGET

        fun getDefaultFaceSync(): Int = DEFAULT_FACESYNC
        fun getDefaultTeethAlpha(): Int = DEFAULT_TEETH_ALPHA
    }

    /**
     * Registered in a property initializer, that is, during fragment construction, which the
     * Activity Result API requires to happen before the fragment is started.
     */
    private val galleryLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult -> onGalleryResult(result) }

    private fun initHandler() {
        // Bound to the main looper, so handleMessage always runs on the UI thread, whatever thread
        // posts the message.
        handler = Handler(Looper.getMainLooper()) { msg -> handleMessage(msg) }
    }

    /**
     * Returning false for an unknown code lets the Handler fall back to its own handleMessage.
     * CAPTURE copies the preview offset, bounds and face data into the view model and asks the
     * activity to switch to AIPosition. MODE turns sketch mode on or off depending on the ratio
     * carried in the message. FACESYNC goes to MODE_SEL in automatic mode (eye on) and to FACESYNC
     * in manual mode.
     */
    private fun handleMessage(msg: Message): Boolean {
        var handled = true
        if (msg.what == getMsgCapture()) {
            // The cast throws ClassCastException if the sender put anything other than
            // CaptureFinishData in obj.
            val b: CaptureFinishData = msg.obj as CaptureFinishData

            viewModel.previewOffset.set(b.x, b.y)
            viewModel.thumbRect.set(b.bounds)
            viewModel.maskValues = b.faceData
            setBusy(false)
            getActivityOrNull()?.onProcessResult(ProcessActivity.FragmentName.AIPosition)
        } else if (msg.what == getMsgMode()) {
            // obj must be a boxed Float, checked by FaceGeometry.isRatioInRange.
            val f: Float = msg.obj as Float
            viewModel.setSketchOn(FaceGeometry.isRatioInRange(f))
            setStep(Step.STEP_MODE_SEL)
        } else if (msg.what == getMsgTarget()) {
            setStep(Step.STEP_TARGET_SEL)
            setBusy(false)
        } else if (msg.what == getMsgFaceSync()) {
            if (viewModel.isEyeOn()) {
                setStep(Step.STEP_MODE_SEL)
            } else {
                setStep(Step.STEP_FACESYNC)
            }
            setBusy(false)
        } else {
            handled = false
        }
        return handled
    }

    /**
     * Adds seven entries. The label and index come from the loop position, and selectedIndex holds
     * the drawable resource id that selectFaceItem later decodes. For example, i = 2 gives index
     * 2, label "Sample3" and the sample4 drawable.
     */
    private fun loadSampleFaces() {
        val samples = intArrayOf(
            R.drawable.sample1,
            R.drawable.sample3,
            R.drawable.sample4,
            R.drawable.sample5,
            R.drawable.sample6,
            R.drawable.sample7,
            R.drawable.sample8)
        val size: Int = samples.size
        for (i in 0..<size) {
            val newEntry = AiMixParams()
            newEntry.setFilePath("Sample" + (i + 1))
            newEntry.setIndex(i)
            newEntry.setSelectedIndex(samples[i])
            newEntry.setBasePath("")
            newEntry.setSourceType(AiMixParams.SourceType.SAMPLE)
            faceList.add(newEntry)
        }
    }

    /**
     * Each map key is turned into both a date label and an Int index, and each value is the full
     * path used later by decodeFileImage. If there is no files directory, nothing is added.
     */
    private fun loadFileFaces() {
        val dir: File? = FileUtil.INSTANCE.getFilesDirectory(requireContext())
        val imageDir: String = dir?.absolutePath ?: return
        val ret = FileUtil.INSTANCE.findFilesWithPrefix(imageDir, fileNamePrefix)
        for (entry in ret.entries) {
            val item = AiMixParams()
            item.setFilePath(FileUtil.INSTANCE.formatDate(entry.key))
            item.setIndex(entry.key.toInt())
            item.setSelectedIndex(0)
            item.setBasePath(entry.value)
            item.setSourceType(AiMixParams.SourceType.FILEPATH)
            faceList.add(item)
        }
    }


    /**
     * Clearing first keeps a re-created view from showing duplicates, since loadSampleFaces and
     * loadFileFaces only append.
     */
    private fun setupFaceList(root: View) {
        faceList.clear()
        loadSampleFaces()
        loadFileFaces()
        recyclerFaces = root.findViewById(R.id.amhome_recycler_face)
        recyclerFaces?.adapter =
            AdapterFace(requireContext(), R.layout.list_item_amface,
                R.id.amface_list_iv,
                R.id.amface_list_tv, faceList)
        // Throws if the layout lacks amhome_recycler_face; the later ?. calls assume it succeeded.
        val facesRef: RecyclerView = recyclerFaces!!
        RecyclerLayouts.setupGridLayout(facesRef, requireActivity().windowManager, requireContext(), 5)
        recyclerFaces?.addItemDecoration(FaceSpacing(5, 1, true))
        recyclerFaces?.let { _ ->
            recyclerFaces?.addOnItemTouchListener(
                ItemClickListener(requireContext(), recyclerFaces!!,
                    object : ItemClickListener.OnItemClickListener {
                        override fun onItemClick(view: View?, position: Int) {
                            // Taps are ignored while busy.
                            if (viewModel.isBusy()) return
                            // Marks the tapped row as selected in the adapter before detection
                            // starts, so the highlight appears at once.
                            val faces = recyclerFaces ?: return
                            (faces.adapter as AdapterFace).setSelectedPosition(position)
                            selectFaceItem(position)
                        }

                        override fun onItemLongClick(view: View?, position: Int) {}
                    }
                ))
        }
    }

    override fun onFirstStart() {}

    /**
     * There are two paths. If skin is already applied, only the target drawing is restored, either
     * now or at the first size report. Otherwise the step resets to INIT, the preview is copied in
     * as the new source, and hair mask plus mesh detection start, deferred until the GL surface
     * has a size.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (viewModel.isSkinApplied()) {
            if (!glideReady) pendingSaveTarget = true else saveTargetImage()
            updateNavButtons()
            return
        }

        setStep(Step.STEP_INIT)
        // The shown photo, with every earlier edit, becomes the source AI Mix works on and back keeps.
        getActivityOrNull()?.run { previewBitmap?.let { replaceSourceBitmap(it.copy(Bitmap.Config.ARGB_8888, true)) } }
        // Called after replaceSourceBitmap so the activity reloads the bitmap that was just set.
        getActivityOrNull()?.loadSourceBitmap()

        if (!glideReady) {
            pendingZalleTix = true
        } else {
            runPendingZalleTix()
        }
    }

    /**
     * A plain OK dialog that changes no state; callers clear busy before showing it.
     */
    private fun showFaceNotFoundDialog() {
        val dialog = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
            .setMessage(R.string.face_not_found)
            .setPositiveButton(android.R.string.ok, null)
        dialog.show()
    }

    /**
     * Anything other than RESULT_OK with a non-null data Uri is ignored. Busy is set before the
     * async size query, and each failure path in processImageSize and loadScaledImage clears it
     * again.
     */
    private fun onGalleryResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                val uri = data.data
                if (uri != null) {
                    setBusy(true)
                    processImageSize(uri)
                }
            }
        }
    }

    /**
     * postScale(-1, 1) flips horizontally. createBitmap removes the negative translation, so the
     * result has the same size and starts at 0,0.
     */
    private fun mirrorBitmap(bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.postScale(-1f, 1f)

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Uses ML Kit default options and only the first face. With addFace and a Uri, the picked
     * image is first saved as a JPEG named prefix + name + "_" + width + "_" + height, for example
     * an 800x600 bitmap ends in "_800_600.jpg", and is inserted into the list. The yaw sign is
     * then compared with isSharpOn, and the bitmap is mirrored when they differ, before it is
     * saved as the temporary target and sent to detectMesh.
     */
    private fun detectFaces(bitmap: Bitmap, addFace: Boolean = false, uriAddFace: Uri? = null) {
        val detectorOptions = FaceDetectorOptions.Builder().build()
        val image = InputImage.fromBitmap(bitmap, 0)
        val detector = FaceDetection.getClient(detectorOptions)

        val result = detector.process(image)
        result.addOnSuccessListener { faces ->
            if (faces.isNotEmpty()) {
                if (addFace) {
                    if (uriAddFace != null) {
                        val fileName = UriUtil.INSTANCE.getFileNamePrefix(uriAddFace, requireActivity().contentResolver, 21)
                        val basePath = FileUtil.INSTANCE.getFilesDirectory(requireContext())?.absolutePath
                        if (fileName != null && basePath != null) {
                            val path = basePath + File.separator + fileNamePrefix + fileName + "_" + bitmap.width + "_" + bitmap.height + ".jpg"
                            FileUtil.INSTANCE.saveJpeg(path, bitmap)
                            insertTarget(path)
                        }
                    }
                }

                // Negative yaw counts as looking right; for example, -12 gives true and +5 gives
                // false.
                val faceLooksRight = faces[0].headEulerAngleY < 0.0f

                val filePath: String = FileUtil.INSTANCE.getTmpBaseTargetPath(requireContext()) ?: return@addOnSuccessListener
                // The old temporary target is deleted so that saveWebp writes a fresh file at the
                // same path.
                FileUtil.INSTANCE.deleteFile(filePath)

                // the image is kept as is when its facing matches, otherwise it is mirrored
                if (faceLooksRight == viewModel.isSharpOn()) {
                    FileUtil.INSTANCE.saveWebp(filePath, bitmap)
                    detectMesh(bitmap)
                } else {
                    val flipped = mirrorBitmap(bitmap)
                    // The unflipped bitmap is recycled here; only the flipped copy is used
                    // afterward.
                    bitmap.recycle()
                    FileUtil.INSTANCE.saveWebp(filePath, flipped)
                    detectMesh(flipped)
                }
            } else {
                // no face
                setBusy(false)
                showFaceNotFoundDialog()
            }
            // The detector is closed after both the found and not-found outcomes, since it is
            // created anew on each call.
            detector.close()
        }.addOnFailureListener { _ ->
            setBusy(false)
            showFaceNotFoundDialog()
            detector.close()
        }
    }

    /**
     * What happens depends on the step when the result arrives. In INIT the bitmap is the source:
     * its landmarks fill primaryItems, go to the renderer, and set the bounds and touch point, and
     * the step moves to TARGET_SEL. In TARGET_SEL it is the chosen target: landmarks fill
     * secondaryItems and queueDrawFace is given MSG_MODE. Returns true once the request is sent
     * and false only if it could not be started; results arrive later.
     */
    private fun detectMesh(bmp: Bitmap): Boolean {
        val context = getActivityOrNull() ?: return false

        // use case 1: FACE_MESH
        val options: ZalleTixDetectorOptions = ZalleTixDetectorOptions.Builder().setUseCase(1).build()
        val detector: ZalleTixDetector = ZalleTixDetection.create(options)

        val image: InputImage
        try {
            image = InputImage.fromBitmap(bmp, 0)
        } catch (e: IOException) {
            e.printStackTrace()
            // Busy is cleared on this early exit so the UI does not stay locked.
            setBusy(false)
            return false
        }
        val result = detector.detectInFrame(image)
        result.addOnSuccessListener { faceMeshes ->
            Canvas(bmp)
            val paint = Paint()
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.color = Color.RED
            paint.strokeWidth = 3f
            if (getCurrentStep() == Step.STEP_INIT) {
                if (faceMeshes.isNotEmpty()) {
                    val ai_point = faceMeshes[0].landmarks
                    // The second argument is true for the source face here and false for the
                    // target in the TARGET_SEL branch.
                    context.updateItems(ai_point, true)

                    val w: GLRendererView? = getGlRenderer()
                    if (w != null) {
                        val pt_list = context.primaryItems
                        val bounds_rect1 = faceMeshes[0].boundingRect
                        w.queueUpdatePoints(pt_list, bounds_rect1)
                    }

                    viewModel.getBoundsRect().set(faceMeshes[0].boundingRect)
                    // The touch point is taken from the landmark at index 5, so the mesh must have
                    // at least six landmarks.
                    viewModel.touchPoint.set(faceMeshes[0].landmarks[5].landmark.x.toInt(),
                        faceMeshes[0].landmarks[5].landmark.y.toInt())

                    setStep(Step.STEP_TARGET_SEL)
                } else {
                    // no face mesh
                    setBusy(false)
                    val dialog = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                        .setMessage(R.string.face_not_found)
                    // Choosing OK does the same as going back from TARGET_SEL: it restores the
                    // source, clears face data and returns to the Home toolbox.
                    dialog.setPositiveButton(android.R.string.ok) { _, _ ->
                        getActivityOrNull()?.loadSourceBitmap()
                        viewModel.clearFaceData()
                        requestChangeToolBox(R.id.toolbox_amhome, ProcessActivity.FragmentName.Home)
                    }
                    dialog.show()
                }
            } else if (getCurrentStep() == Step.STEP_TARGET_SEL) {
                if (faceMeshes.isNotEmpty()) {
                    context.updateItems(faceMeshes[0].landmarks, false)
                    viewModel.getPreviewRect().set(faceMeshes[0].boundingRect)
                    // MSG_MODE is the code handleMessage uses to set sketch mode and move on to
                    // MODE_SEL.
                    getGlRenderer()?.queueDrawFace(context.secondaryItems, faceMeshes[0].boundingRect, bmp, getMsgMode())
                    viewModel.setFaceDetected(true)
                } else {
                    setBusy(false)
                    showFaceNotFoundDialog()
                }
            }
            // Runs after both step branches, so busy is cleared after every successful detector
            // result.
            setBusy(false)
            detector.close()
        }.addOnFailureListener { _ ->
            setBusy(false)
            showFaceNotFoundDialog()
            detector.close()
        }
        return true
    }

    /**
     * Ignored while busy. TARGET_SEL leaves for Home and restores the source. MODE_SEL sets busy
     * and asks the renderer to reset; busy stays on until something clears it, and the MSG_TARGET
     * branch of handleMessage is the one that returns to TARGET_SEL and clears it. FACESYNC
     * restores the default blend and returns to MODE_SEL. Other steps do nothing.
     */
    private fun handleBack() {
        if (viewModel.isBusy()) return
        when (getCurrentStep()) {
            Step.STEP_TARGET_SEL -> {
                getActivityOrNull()?.loadSourceBitmap()
                viewModel.clearFaceData()
                requestChangeToolBox(R.id.toolbox_amhome, ProcessActivity.FragmentName.Home)
            }

            Step.STEP_MODE_SEL -> {
                setBusy(true)
                glRenderer?.queueReset()
            }

            Step.STEP_FACESYNC -> {
                applyFaceSync(DEFAULT_FACESYNC)
                // The teeth slider's option is reset only in sketch mode, matching setStep, which
                // only shows that slider then.
                if (viewModel.isSketchOn) {
                    glRenderer?.queueSetOption(DEFAULT_TEETH_ALPHA)
                }
                setStep(Step.STEP_MODE_SEL)
            }

            else -> {}
        }
    }

    private fun startAutomatic() {
        if (viewModel.isBusy()) return

        // Eye on makes the MSG_FACESYNC branch go to MODE_SEL rather than FACESYNC. The flag is
        // set before the path checks, so it stays set even if one of them returns early.
        viewModel.setEyeOn(true)
        val basePath = FileUtil.INSTANCE.getTmpBaseFacePath(requireContext()) ?: return
        val timestamp = FileUtil.INSTANCE.getTmpAmBaseOriginalPath(requireContext()) ?: return

        viewModel.setFaceData(basePath)
        viewModel.setTimestamp(timestamp)
        setBusy(true)

        glRenderer?.queueSaveAutoFace(basePath, timestamp)
    }

    /**
     * Fits the image into a box of 90% of the window width by 75% of its height, scaling by width
     * for landscape images and by height otherwise, and never enlarging. For example, a 1080x2340
     * window gives a 972x1755 box, and a 4000x3000 photo gets a scale of 972/4000 = 0.243, so it
     * loads at 972x729.
     */
    private fun loadScaledImage(width: Int, height: Int, uri: Uri) {
        val windowSize: Size = BitmapUtil.getWindowSize(requireActivity())
        val screenSize = Size((windowSize.width * 0.9f).toInt(), (windowSize.height * 0.75f).toInt())
        var screenScale = if (width > height) {
            screenSize.width.toFloat() / width
        } else {
            screenSize.height.toFloat() / height
        }
        if (screenScale > 1.0f) {
            screenScale = 1.0f
        }

        val bmpSize = Point((width * screenScale).toInt(), (height * screenScale).toInt())

        // Both caches are skipped so each pick is decoded fresh at the requested size.
        val requestOptions = RequestOptions()
            .override(bmpSize.x, bmpSize.y)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)

        Glide.with(requireContext()).asBitmap().load(uri).apply(requestOptions).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                if (!isRemoving && activity != null) {
                    try {
                        // The pixels are copied into a new ARGB_8888 bitmap that this code owns.
                        // detectFaces may recycle it, and Glide's own resource is never touched.
                        val mutableBitmap = Bitmap.createBitmap(resource.width, resource.height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(mutableBitmap)
                        canvas.drawBitmap(resource, 0f, 0f, null)
                        detectFaces(mutableBitmap, true, uri)
                    } catch (e: OutOfMemoryError) {
                        setBusy(false)
                    }
                }
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                setBusy(false)
            }

            // Nothing to release, because only the copy made in onResourceReady is kept.
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    /**
     * Reads the stored dimensions, then the size after orientation is taken into account, so the
     * scale is chosen for the image as it will be shown. Unreadable sizes clear busy and stop
     * here.
     */
    private fun processImageSize(g: Uri) {
        lifecycleScope.launch(Dispatchers.Main) {
            val info = HGalleryUtil.getImageSizeFromUri(requireActivity().applicationContext, g)
            if (info != null) {
                val rotSize = HGalleryUtil.getOrientedSize(
                    requireActivity().applicationContext, g, info.first, info.second)
                loadScaledImage(rotSize.first, rotSize.second, g)
            } else {
                setBusy(false)
            }
        }
    }

    private fun openGallery() {
        // Only the intent is used; the second value in the returned pair is ignored.
        val (intent, _) = ImagePickerIntents.INSTANCE.resolvePickerIntent(requireActivity(), false)
        galleryLauncher.launch(intent)
    }

    /**
     * Restores the source and deletes mask files before handing over to the legacy paste toolbox,
     * so that tool starts without leftover data.
     */
    private fun openLegacyPaste() {
        if (viewModel.isBusy()) return

        getActivityOrNull()?.loadSourceBitmap()

        viewModel.deleteMaskFiles(requireContext())
        requestChangeToolBox(R.id.toolbox_amhome, ProcessActivity.FragmentName.AIPasteLegacy)
    }

    private fun onGalleryClick(view: View) {
        openGallery()
    }

    private fun onLegacyClick(view: View) {
        openLegacyPaste()
    }

    private fun onAutomaticClick(view: View) {
        startAutomatic()
    }

    /**
     * Manual mode goes straight to the sliders with eye off, so any later MSG_FACESYNC also lands
     * on FACESYNC.
     */
    private fun onManualClick(view: View) {
        if (viewModel.isBusy()) return
        viewModel.setEyeOn(false)
        setStep(Step.STEP_FACESYNC)
    }

    /**
     * The native hair mask is computed on the IO dispatcher only if the mask file is missing, so
     * an existing file is reused. Mesh detection on the source runs in the same coroutine
     * afterward. Returns true as soon as the coroutine is launched.
     */
    private fun startHairMask(): Boolean {
        val context = getActivityOrNull() ?: return false
        val targetBitmap = context.sourceBitmap ?: return false

        val maskPath: String = FileUtil.INSTANCE.getTmpHairMaskPath(requireContext(), "0") ?: return false
        lifecycleScope.launch(Dispatchers.IO) {
            if (!FileUtil.INSTANCE.fileExists(maskPath)) {
                val weightPath: String = HamProcessing.getDataFileInLocalDir(requireContext()).absolutePath
                NativeProcessor.getInstance().nativeSaveHairMask(targetBitmap, weightPath, maskPath)
            }
            detectMesh(targetBitmap)
        }
        return true
    }

    /**
     * Positions outside the list are ignored. Sample entries are decoded from their drawable id
     * and saved entries from their path. Neither passes addFace, so a selected target is not saved
     * again.
     */
    private fun selectFaceItem(pos: Int) {
        if (viewModel.isBusy()) return
        if (pos < 0 || pos >= faceList.size) return
        val item = faceList[pos]
        setBusy(true)

        if (item.sourceType == AiMixParams.SourceType.SAMPLE) {
            decodeResourceImage(item.selectedIndex)
        } else if (item.sourceType == AiMixParams.SourceType.FILEPATH) {
            decodeFileImage(item.basePath)
        }
    }

    /**
     * Inserts the new saved target directly after the samples and removes any older entry with the
     * same path, so picking the same image again moves it to the front of the saved entries.
     * afterSamples is found before the removal; this is fine because any removed FILEPATH entry
     * sits at or after it, and if the list shrinks to that index the entry is appended. Example:
     * [S1..S7, A, B] with B's path gives afterSamples 7 and the result [S1..S7, new, A].
     */
    private fun insertTarget(path: String) {
        val now = System.currentTimeMillis()
        val newEntry = AiMixParams()
        newEntry.setFilePath(FileUtil.INSTANCE.formatDate(now))
        // The index is the current time in milliseconds truncated to Int.
        newEntry.setIndex(now.toInt())
        newEntry.setSelectedIndex(0)
        newEntry.setBasePath(path)
        newEntry.setSourceType(AiMixParams.SourceType.FILEPATH)

        var afterSamples = faceList.size
        for (i in 0..<faceList.size) {
            if (faceList[i].sourceType != AiMixParams.SourceType.SAMPLE) {
                afterSamples = i
                break
            }
        }

        for (i in 0..<faceList.size) {
            if (faceList[i].sourceType == AiMixParams.SourceType.FILEPATH) {
                if (faceList[i].basePath == path) {
                    faceList.removeAt(i)
                    break
                }
            }
        }

        if (afterSamples >= faceList.size) {
            faceList.add(newEntry)
        } else {
            faceList.add(afterSamples, newEntry)
        }
        recyclerFaces?.adapter?.notifyDataSetChanged()
    }

    private fun decodeFileImage(path: String) {
        val options = BitmapFactory.Options()
        // The decode is mutable, matching the mutable bitmaps that the gallery path passes to
        // detectFaces.
        options.inMutable = true
        val bitmap = BitmapFactory.decodeFile(path, options)
        detectFaces(bitmap)
    }

    fun decodeResourceImage(resId: Int) {
        val options = BitmapFactory.Options()
        options.inMutable = true
        val bitmap = BitmapFactory.decodeResource(resources, resId, options)
        detectFaces(bitmap)
    }

    private fun onBackClick(view: View) {
        handleBack()
    }

    private fun onNextClick(view: View) {
        saveBackAction()
    }

    /**
     * Each new view gets a new GLRendererView, so isInitialized and glideReady are reset to wait
     * for its first size report. initHandler must run before setupGlRenderer. The method ends with
     * busy set, which the first detection stage clears.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        isInitialized = false
        glideReady = false
        rootView = inflater.inflate(R.layout.fragment_amhome, container, false)
        initHandler()
        setupToolboxLayoutListener(R.id.toolbox_amhome)

        val root = rootView
        if (root != null) {
            root.findViewById<View>(R.id.amhome_linbtn_back).setOnClickListener { v -> onBackClick(v) }
            root.findViewById<View>(R.id.amhome_linbtn_next).setOnClickListener { v -> onNextClick(v) }
            root.findViewById<View>(R.id.amhome_linbtn_gallery).setOnClickListener { v -> onGalleryClick(v) }
            root.findViewById<View>(R.id.amhome_linbtn_legacy).setOnClickListener { v -> onLegacyClick(v) }
            root.findViewById<View>(R.id.amhome_linbtn_automatic).setOnClickListener { v -> onAutomaticClick(v) }
            root.findViewById<View>(R.id.amhome_linbtn_manual).setOnClickListener { v -> onManualClick(v) }

            setupFaceList(root)

            glRenderer = root.findViewById(R.id.amhome_glview)
            setupGlRenderer()

            val seekTeethAlpha = root.findViewById<SeekBar>(R.id.amhome_seek_teetalpha)
            seekTeethAlpha?.progress = DEFAULT_TEETH_ALPHA
            seekTeethAlpha.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // fromUser is not checked, so setStep's setProgress calls also reach the
                    // renderer whenever they change the value.
                    getGlRenderer()?.queueSetOption(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })

            val seekFaceSync = root.findViewById<SeekBar>(R.id.amhome_seek_facesync)
            seekFaceSync?.progress = DEFAULT_FACESYNC
            seekFaceSync.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // As with the teeth slider, programmatic progress changes also update the view
                    // model and renderer.
                    applyFaceSync(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        }

        setBusy(true)
        return rootView
    }

    /**
     * Only onSizeChanged acts. The first report after view creation sets glideReady and runs
     * deferred work, the target save first and then the hair mask with mesh. Later size reports do
     * nothing.
     */
    private fun setupGlRenderer() {
        val w = glRenderer ?: return
        w.setListenerAndHandler(object : GlRenderData.RenderCallback {
            override fun onReady() {}

            override fun onSizeChanged(viewWidth: Int, viewHeight: Int) {
                if (!glideReady) {
                    glideReady = true
                    if (pendingSaveTarget) {
                        pendingSaveTarget = false
                        saveTargetImage()
                    }
                    if (pendingZalleTix) {
                        pendingZalleTix = false
                        runPendingZalleTix()
                    }
                }
            }

            override fun onFaceMapped(analysisJson: String, index: Int, imageSize: Point, faceBox: RectF) {}
        }, handler)
    }

    /**
     * Hands the source to the renderer as the face base image, then starts the hair mask. Busy is
     * cleared only when startHairMask cannot start.
     */
    private fun runPendingZalleTix(): Boolean {
        val context = getActivityOrNull() ?: return false
        val bitmap = context.sourceBitmap ?: return false

        glRenderer?.setFaceBaseImage(bitmap)
        if (!startHairMask()) {
            setBusy(false)
            return false
        }
        return true
    }

    /**
     * Stores the slider value as the AI mode and queues it as the renderer state, keeping the two
     * in step.
     */
    private fun applyFaceSync(progress: Int) {
        viewModel.setAiMode(progress)
        glRenderer?.queueSetState(progress)
    }

    /**
     * The gallery and legacy buttons share backVisibility and are hidden in MODE_SEL and FACESYNC;
     * next is shown only in FACESYNC.
     */
    private fun updateNavButtons() {
        val root = rootView ?: return
        val backVisibility: Int = when (getCurrentStep()) {
            Step.STEP_MODE_SEL -> View.INVISIBLE
            Step.STEP_FACESYNC -> View.INVISIBLE
            else -> View.VISIBLE
        }
        val nextVisibility: Int = when (getCurrentStep()) {
            Step.STEP_FACESYNC -> View.VISIBLE
            else -> View.GONE
        }
        root.findViewById<View>(R.id.amhome_linbtn_gallery).visibility = backVisibility
        root.findViewById<View>(R.id.amhome_linbtn_legacy).visibility = backVisibility
        root.findViewById<View>(R.id.amhome_linbtn_next).visibility = nextVisibility
    }

    /**
     * Does nothing without a root view or when the step is unchanged, so repeated messages do not
     * reset the sliders. Entering FACESYNC resets both sliders to 90 and shows the teeth row only
     * in sketch mode.
     */
    private fun setStep(step: Step) {
        val root = rootView ?: return
        if (getCurrentStep() == step) return

        val targetSelLayout: Int
        val modeSelLayout: Int
        val faceAlphaLayout: Int

        when (step) {
            Step.STEP_TARGET_SEL -> {
                recyclerFaces?.adapter?.notifyDataSetChanged()
                targetSelLayout = View.VISIBLE
                modeSelLayout = View.GONE
                faceAlphaLayout = View.GONE
            }

            Step.STEP_MODE_SEL -> {
                targetSelLayout = View.GONE
                modeSelLayout = View.VISIBLE
                faceAlphaLayout = View.GONE
            }

            Step.STEP_FACESYNC -> {
                targetSelLayout = View.GONE
                modeSelLayout = View.GONE
                faceAlphaLayout = View.VISIBLE
                root.findViewById<View>(R.id.amhome_lin_teeth).visibility = if (viewModel.isSketchOn) View.VISIBLE else View.GONE

                val facesync = root.findViewById<ProgressBar?>(R.id.amhome_seek_facesync)
                facesync?.setProgress(DEFAULT_FACESYNC)

                if (viewModel.isSketchOn) {
                    val teeth_alpha = root.findViewById<ProgressBar?>(R.id.amhome_seek_teetalpha)
                    teeth_alpha?.setProgress(DEFAULT_TEETH_ALPHA)
                }
            }

            else -> {
                targetSelLayout = View.GONE
                modeSelLayout = View.GONE
                faceAlphaLayout = View.GONE
            }
        }

        root.findViewById<View>(R.id.amhome_lin_target_sel).visibility = targetSelLayout
        root.findViewById<View>(R.id.amhome_lin_mode_sel).visibility = modeSelLayout
        root.findViewById<View>(R.id.amhome_lin_face_sync).visibility = faceAlphaLayout
        // The step is stored before updateNavButtons, which reads the current step.
        this.setCurrentStep(step)
        updateNavButtons()
    }

    /**
     * Acts only in FACESYNC. It mirrors startAutomatic but leaves the eye flag alone and calls
     * queueSaveImage.
     */
    private fun saveBackAction() {
        if (viewModel.isBusy()) return
        val context = getCurrentStep()
        when (context) {
            Step.STEP_FACESYNC -> {
                val basePath = FileUtil.INSTANCE.getTmpBaseFacePath(requireContext()) ?: return
                val timestamp = FileUtil.INSTANCE.getTmpAmBaseOriginalPath(requireContext()) ?: return
                viewModel.setFaceData(basePath)
                viewModel.setTimestamp(timestamp)
                setBusy(true)
                glRenderer?.queueSaveImage(basePath, timestamp)
            }

            else -> {}
        }
    }

    /**
     * Reads back the temporary target file that detectFaces wrote and queues the source points and
     * the target face. MSG_FACESYNC leads handleMessage on to FACESYNC or MODE_SEL, depending on
     * the eye flag.
     */
    private fun saveTargetImage() {
        val context = getActivityOrNull() ?: return
        val targetPath = FileUtil.INSTANCE.getTmpBaseTargetPath(requireContext()) ?: return
        val sourceBitmap = context.sourceBitmap ?: return

        val options = BitmapFactory.Options()
        options.inMutable = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        // inPreferredConfig ARGB_8888 and inMutable match how the target was prepared before it
        // was saved.
        val previewBitmap = BitmapFactory.decodeFile(targetPath, options)

        glRenderer?.queueDrawPoints(context.primaryItems, viewModel.getBoundsRect(), sourceBitmap)
        glRenderer?.queueDrawFace(context.secondaryItems, viewModel.getPreviewRect(), previewBitmap, MSG_FACESYNC)
    }

    /**
     * initViews simply runs the same step-dependent back handling.
     */
    override fun initViews() = handleBack()

    /**
     * While busy, back does nothing and the step stays the same.
     */
    override fun onBackPressed() {
        if (viewModel.isBusy()) return
        handleBack()
    }
}
