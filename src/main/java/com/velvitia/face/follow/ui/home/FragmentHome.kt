/*
 * Home screen of the face editor: it routes every tool button to one click handler, runs ML Kit
 * face detection once on the surface's base bitmap, and shows or hides the face-dependent tools
 * depending on whether a face was found. The detection callbacks store the result in the shared
 * viewModel, set its previewing flag, and then call updateFaceDetectUi and refreshViews. A tool
 * click first saves an initial undo step if the history is empty, then asks the base fragment to
 * swap the toolbox. State passes between screens through viewModel flags: busy, previewing,
 * mask-ready and the undo history.
 */
package com.velvitia.face.follow.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.velvitia.face.follow.ProcessActivity.FragmentName
import com.velvitia.face.follow.R
import app.editor.BaseFragment
import com.velvitia.face.follow.util.AppSettings
import app.alrilin.FaceInfoBundle
import app.alrilin.FaceShape
import faceutil.FaceUtils
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions

class FragmentHome : BaseFragment() {

    private var tag = AppSettings.buildTag(FragmentHome::class.java)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // root may be null here; the listener setup is then skipped, but the detection branch
        // below still runs.
        val root = createView(inflater, container, R.layout.fragment_home, R.id.surface_home, R.id.toolbox_home)
        root?.run {
            findViewById<View>(R.id.home_btn_ai_paste).setOnClickListener { handleToolClick(R.id.home_btn_ai_paste) }
            findViewById<View>(R.id.home_btn_warp_template).setOnClickListener { handleToolClick(R.id.home_btn_warp_template) }
            findViewById<View>(R.id.home_btn_partial).setOnClickListener { handleToolClick(R.id.home_btn_partial) }
            findViewById<View>(R.id.home_btn_finetune).setOnClickListener { handleToolClick(R.id.home_btn_finetune) }
            findViewById<View>(R.id.home_btn_haircolor).setOnClickListener { handleToolClick(R.id.home_btn_haircolor) }
            findViewById<View>(R.id.home_btn_filter).setOnClickListener { handleToolClick(R.id.home_btn_filter) }
            findViewById<View>(R.id.home_btn_blemish).setOnClickListener { handleToolClick(R.id.home_btn_blemish) }
            findViewById<View>(R.id.home_btn_prop).setOnClickListener { handleToolClick(R.id.home_btn_prop) }
            findViewById<View>(R.id.home_btn_freewarp).setOnClickListener { handleToolClick(R.id.home_btn_freewarp) }
            findViewById<View>(R.id.home_btn_background).setOnClickListener { handleToolClick(R.id.home_btn_background) }
            findViewById<View>(R.id.home_btn_flip).setOnClickListener { handleToolClick(R.id.home_btn_flip) }
            findViewById<View>(R.id.home_btn_save_share).setOnClickListener { handleToolClick(R.id.home_btn_save_share) }
            findViewById<View>(R.id.home_iv_facepointset).setOnClickListener { handleToolClick(R.id.home_iv_facepointset) }
            findViewById<View>(R.id.home_btn_face_detect_manually).setOnClickListener { handleToolClick(R.id.home_btn_face_detect_manually) }
            findViewById<View>(R.id.home_iv_undoset).setOnClickListener { handleToolClick(R.id.home_iv_undoset) }
            val btnUndo = findViewById<View>(R.id.home_lin_undo_circle)
            // The undo circle is visible only while viewModel.canUndo() reports a step to return
            // to.
            btnUndo.visibility = if (viewModel.canUndo()) View.VISIBLE else View.GONE
        }

        // runFaceDetection sets the mask-ready flag, so a recreated view reuses the stored face
        // result instead of detecting again.
        if (!viewModel.isMaskReady()) {
            runFaceDetection()
        } else {
            updateFaceDetectUi(true)
            refreshViews(false)
        }
        return root
    }

    /**
     * Every button funnels through here, so the busy check and the initial undo snapshot apply to
     * all tools, including manual face detection and the undo list.
     */
    private fun handleToolClick(id: Int) {
        // Tool clicks are ignored while isBusy is true.
        if (viewModel.isBusy) return
        viewModel.setChanged(true)
        // Before the first edit, the untouched base and draw bitmaps are saved as an undo step
        // labelled with the "original" string. If the surface or either bitmap is missing, the
        // method returns and no tool opens.
        if (viewModel.getUndoHistory().isEmpty()) {
            val sv =
                if (surfaceView != null && surfaceView is SurfaceViewHome)
                    surfaceView as SurfaceViewHome
                else null
            if (sv == null) return
            val base = sv.mBitmapBase ?: return
            val mask = sv.mBitmapDraw ?: return
            viewModel.saveUndoStep(requireContext(), resources.getString(R.string.original), base, mask)
        }

        when (id) {
            // Finetune, Partial and WarpTemplate need detected face points; isFaceRecognized shows
            // a toast and blocks them otherwise.
            R.id.home_btn_finetune -> if (isFaceRecognized()) openTool(FragmentName.Finetune)
            R.id.home_btn_background -> openTool(FragmentName.Background)
            R.id.home_btn_partial -> if (isFaceRecognized()) openTool(FragmentName.Partial)
            R.id.home_btn_blemish -> openTool(FragmentName.Blemish)
            R.id.home_btn_haircolor -> openTool(FragmentName.Hair)
            R.id.home_btn_warp_template -> if (isFaceRecognized()) openTool(FragmentName.WarpTemplate)
            R.id.home_btn_freewarp -> openTool(FragmentName.FreeWarp)
            R.id.home_btn_ai_paste -> openTool(FragmentName.AIPaste)
            R.id.home_btn_filter -> openTool(FragmentName.Filter)
            R.id.home_btn_prop -> openTool(FragmentName.Prop)
            R.id.home_btn_flip -> openTool(FragmentName.Flip)
            R.id.home_btn_save_share -> openTool(FragmentName.Save)
            // Both the manual-detect button and the face-point icon open the same face point
            // activity.
            R.id.home_btn_face_detect_manually, R.id.home_iv_facepointset -> launchFacePointActivity()
            R.id.home_iv_undoset -> openTool(FragmentName.Undo)
        }
    }

    fun openTool(name: FragmentName) {
        // The face-detect circle is disabled first so it cannot be used while another toolbox is
        // active.
        toggleViewEnabled(R.id.home_lin_facedetect_circle, false)
        requestChangeToolBox(R.id.toolbox_home, name)
    }

    /**
     * Reports viewModel.isPreviewing, which is true only after a successful detection; it returns
     * false when viewModel is null.
     */
    fun isFaceRecognized(): Boolean {
        val vm = viewModel ?: return false
        if (!vm.isPreviewing) {
            Toast.makeText(context, "Face recognition failed. Please recognize face manually.", Toast.LENGTH_SHORT).show()
        }
        return vm.isPreviewing
    }

    /**
     * Detection is asynchronous: the method returns right away, and the UI is updated only in the
     * success or failure listener.
     */
    fun runFaceDetection() {
        val sv = if (surfaceView != null && surfaceView is SurfaceViewHome)
            surfaceView as SurfaceViewHome else null
        if (sv == null) return
        val base = sv.mBitmapBase ?: return

        // Contours must be on, because the selection loop below skips faces without contours; 0.15
        // is ML Kit's minimum head width as a fraction of the image width.
        val opts = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setMinFaceSize(0.15f)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
            .build()

        // A rotation of 0 means the bitmap is treated as already upright.
        val frame = InputImage.fromBitmap(base, 0)
        val detector = FaceDetection.getClient(opts)
        // The flag is set before the task completes, so onCreateView will not start a second
        // detection while this one is still pending.
        viewModel.setMaskReady(true)

        val task = detector.process(frame)
        task.addOnSuccessListener { faces ->
            val w = frame.width
            val h = frame.height
            // The detector is closed in both listeners, so every client created here is released
            // once a result arrives.
            detector.close()

            // pick the face with the largest bounding box among those with detected points
            var bestIdx = -1
            // maxScore starts at 0, so a box with zero area is never chosen. Ties keep the earlier
            // face because the comparison is strict. Example: boxes of 100x120 (12000) and 80x90
            // (7200) pick the first.
            var maxScore = 0
            for (i in faces.indices) {
                val f = faces[i]
                if (f.allContours.size > 0) {
                    val r = f.boundingBox
                    if (r.width() * r.height() > maxScore) {
                        maxScore = r.width() * r.height()
                        bestIdx = i
                    }
                }
            }

            if (bestIdx >= 0) {
                val pts = FaceUtils.extractPoints(faces[bestIdx])
                // A face can have contours and still yield no points; it is then handled like no
                // face.
                if (pts == null) {
                    viewModel.setPreviewing(false)
                } else {
                    viewModel.setPreviewing(true)
                    val fs = FaceShape(pts, w, h)
                    val bundle = FaceInfoBundle(w, h, fs.toLandmarkString(), w, h)
                    bundle.buildOutline()
                    bundle.setInitialized(true)
                    bundle.setMirrored(true)
                    viewModel.setFaceResult(bundle)
                    // The sharp flag is turned on when the head's Y Euler angle is negative.
                    viewModel.setSharpOn(faces[bestIdx].headEulerAngleY < 0f)
                }
                // All three outcomes (points found, no usable points, failure) end with
                // updateFaceDetectUi(true) and refreshViews(false), so the screen always leaves
                // the detecting state.
                updateFaceDetectUi(true)
                refreshViews(false)
            } else {
                viewModel.setPreviewing(false)
                updateFaceDetectUi(true)
                refreshViews(false)
            }
        }.addOnFailureListener {
            detector.close()
            viewModel.setPreviewing(false)
            updateFaceDetectUi(true)
            refreshViews(false)
        }
    }

    override fun onFirstStart() {}

    override fun initViews() {
        // requireContext would throw if the fragment is detached, so the dialog is skipped in that
        // case.
        if (!isAdded || activity == null) return
        val builder = AlertDialog.Builder(requireContext(),
            R.style.AppCompatAlertDialogStyle)
        builder.setTitle(R.string.leaving)
        builder.setMessage(R.string.leaving_msg)
        // Confirming deletes the saved undo files and closes the activity. The guard prevents
        // acting on a fragment that is being removed.
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            if (isRemoving || activity == null) return@setPositiveButton
            viewModel?.deleteUndoFiles(requireActivity().applicationContext)
            requireActivity().finish()
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    /** Rebuilds the skin shape from the current face result and redraws; busy keeps the progress on. */
    fun refreshViews(busy: Boolean) {
        setBusy(busy)
        // Face data is rebuilt only when a face was detected; otherwise only the surface is
        // redrawn.
        if (viewModel.isPreviewing) resetFaceData()
        refreshSurface()
    }

    /**
     * Returns null unless the base surface is a SurfaceViewHome, so callers can chain with ?.
     * safely.
     */
    fun getSurfaceViewHome(): SurfaceViewHome? =
        if (surfaceView != null && surfaceView is SurfaceViewHome)
            surfaceView as SurfaceViewHome else null

    override fun onSetupDone() {
        super.onSetupDone()
        // After setup, the face bitmap is warped and the UI is refreshed with fromDetect false, so
        // the detect circle is not reset.
        getSurfaceViewHome()?.warpFaceBitmap()
        updateFaceDetectUi(false)
    }

    /**
     * Makes the tool row match viewModel.isPreviewing; fromDetect tells calls from the detection
     * callbacks apart from the setup call.
     */
    fun updateFaceDetectUi(fromDetect: Boolean) {
        val root = rootView ?: return
        val btnCircle = root.findViewById<ImageView>(R.id.home_iv_facepointset)
        val linCircle = root.findViewById<View>(R.id.home_lin_facedetect_circle)
        val btnWarp = root.findViewById<View>(R.id.home_btn_warp_template)
        val btnPartial = root.findViewById<View>(R.id.home_btn_partial)
        val btnFinetune = root.findViewById<View>(R.id.home_btn_finetune)
        val btnManual = root.findViewById<View>(R.id.home_btn_face_detect_manually)
        linCircle.visibility = View.VISIBLE

        if (viewModel.isPreviewing) {
            // Face detected: show auto-warp/partial/finetune, hide manual-detect
            btnWarp.visibility = View.VISIBLE
            btnPartial.visibility = View.VISIBLE
            btnFinetune.visibility = View.VISIBLE
            btnManual.visibility = View.GONE
            btnCircle.setImageResource(R.drawable.selector_facepoint_set)
        } else {
            // No face detected: show manual-detect, hide auto tools
            btnWarp.visibility = View.GONE
            btnPartial.visibility = View.GONE
            btnFinetune.visibility = View.GONE
            btnManual.visibility = View.VISIBLE
            btnCircle.setImageResource(R.drawable.selector_facepoint_nset)
            // The detect circle is reset only after a detection attempt that found no face.
            if (fromDetect) resetView(R.id.home_lin_facedetect_circle)
        }
        // Redraws the surface so it reflects the updated face state.
        getSurfaceViewHome()?.invalidate()
    }
}
