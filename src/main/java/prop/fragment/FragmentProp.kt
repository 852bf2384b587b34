/*
 * Shows a face prop editor and finds the face it works on. On first entry, ML Kit face detection
 * runs on the surface's base bitmap, and the largest face that has contours becomes an EditSession
 * stored in the shared view model. On later entries that stored session is reused, so detection is
 * skipped. Either way, propState is built from the session and its bitmaps are prepared before the
 * surface is refit and redrawn. Every button and home request is ignored while the view model
 * reports busy.
 */
package prop.fragment

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import app.consent.FileUtil
import app.editor.BaseFragment
import app.face.EditSession
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import app.face.FacePropBitmapData
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.ui.prop.SurfaceViewProp
import com.velvitia.face.follow.util.AppSettings

class FragmentProp : BaseFragment() {

    val logTag = " [ FragmentProp ] "

    /**
     * Built from viewModel.maskTool on each view creation; its bitmaps are recycled when the view
     * is destroyed.
     */
    var propState: FacePropBitmapData? = null

    override fun initViews() { navigateHome() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = createView(
            inflater,
            container,
            R.layout.fragment_prop,
            R.id.surface_prop,
            R.id.toolbox_prop,
        )

        view?.apply {
            findViewById<View>(R.id.prop_btn_cancel).setOnClickListener{ onPropButton(R.id.prop_btn_cancel) }
            findViewById<View>(R.id.prop_btn_template).setOnClickListener{ onPropButton(R.id.prop_btn_template) }
            findViewById<View>(R.id.prop_btn_custom).setOnClickListener { onPropButton(R.id.prop_btn_custom) }
            findViewById<View>(R.id.prop_btn_share).setOnClickListener{ onPropButton(R.id.prop_btn_share) }
        }

        // A stored session means this fragment was shown before, so detection is not repeated;
        // otherwise busy is set before the asynchronous detection starts and is cleared by its
        // callbacks.
        viewModel.maskTool?.let {
            // revisit the fragment
            propState = FacePropBitmapData(it)
            // On failure, checkFaceReady has already cleared busy and shown the dialog, so only
            // the success path refits and clears busy here.
            if(checkFaceReady()) {
                (surfaceView as? SurfaceViewProp)?.refitImage()
                refreshSurface()
                setBusy(false)
            }
        } ?: {
            // edit new image
            setBusy(true)
            detectFace()
        }()

        return view
    }

    override fun onDestroyView() {
        // Prop bitmaps are recycled before the base class runs its own onDestroyView.
        propState?.recycleBitmaps()
        super.onDestroyView()
    }

    private fun navigateHome() {
        // Home is requested only when not busy.
        if(viewModel.isBusy)
            return

        requestChangeToolBox(R.id.toolbox_prop, ProcessActivity.FragmentName.Home)
    }

    /**
     * Maps a button id to a toolbox change or to sharing; an id with no branch does nothing.
     */
    private fun onPropButton(id : Int){

        // Every button press is ignored while busy.
        if(viewModel.isBusy)
            return

        when(id){
            R.id.prop_btn_cancel -> {
                navigateHome()
            }
            R.id.prop_btn_template -> {
                requestChangeToolBox(R.id.toolbox_prop, ProcessActivity.FragmentName.PropTemplate)
            }
            R.id.prop_btn_custom -> {
                requestChangeToolBox(R.id.toolbox_prop, ProcessActivity.FragmentName.ObdaZa)
            }
            R.id.prop_btn_share -> {
                shareProp()
            }
        }
    }

    /**
     * Returns true only when prepareBitmaps returns true; a null propState counts as failure, and
     * every failure clears busy and reports a missing face.
     */
    private fun checkFaceReady() : Boolean{

        if(propState?.prepareBitmaps() == true) // prepare current bitmaps
            return true

        setBusy(false)
        showFaceNotFound()

        return false
    }

    /**
     * The OK listener does nothing, and the switch to Home is requested at once rather than on
     * dismissal, bypassing navigateHome's busy check; callers clear busy before calling this.
     */
    private fun showFaceNotFound(){

        // OK
        val ok = DialogInterface.OnClickListener { dialogInterface, i -> }

        // Alert
        val dlg = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
        dlg.setTitle(android.R.string.dialog_alert_title)
        dlg.setMessage(R.string.face_not_found)
        dlg.setPositiveButton(android.R.string.ok, ok)
        dlg.show()

        requestChangeToolBox(R.id.toolbox_prop, ProcessActivity.FragmentName.Home)
    }

    /**
     * Returns without detecting when the surface is not a SurfaceViewProp or either bitmap is
     * missing.
     */
    private fun detectFace() {

        val surfaceViewProp = surfaceView as? SurfaceViewProp ?: return
        val bitmapBase = surfaceViewProp.mBitmapBase ?: return
        val bitmapDraw = surfaceViewProp.mBitmapDraw ?: return

        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(2)
            .setLandmarkMode(1)
            .setMinFaceSize(0.15f)
            .setContourMode(2)
            .build()

        // Rotation 0 means the bitmap is analysed as it is stored.
        val frame: InputImage = InputImage.fromBitmap(bitmapBase, 0)
        val detector: FaceDetector = FaceDetection.getClient(options)

        detector.process(frame)
            .addOnSuccessListener { faceList ->

                val faceWidth = frame.width
                val faceHeight = frame.height

                // The detector is closed in both the success and the failure listener.
                detector.close()

                var biggestFaceIdx = -1
                var maxSize = 0
                // Picks the face with the largest box area, using a strict comparison so the
                // earlier face wins ties; boxes of 100x120 (12000) and 110x110 (12100) select the
                // second, and -1 remains when no face has contours.
                for (i in faceList.indices) {

                    val face = faceList[i]
                    // Faces whose contour list is empty are never chosen, even if their box is the
                    // largest.
                    if (face.allContours.size > 0) {

                        // Applied only when detecting the biggest face
                        val bound = face.boundingBox
                        if (bound.width() * bound.height() > maxSize) {

                            maxSize = bound.width() * bound.height()
                            val faceEulerX = face.headEulerAngleX
                            val faceEulerY = face.headEulerAngleY
                            val faceEulerZ = face.headEulerAngleZ

                            biggestFaceIdx = i
                        }
                    }
                }

                if (biggestFaceIdx >= 0) {
                    val editFace = faceList[biggestFaceIdx]
                    val imageSize = Point(faceWidth, faceHeight)
                    // Stored in the view model so that a later onCreateView reuses it instead of
                    // detecting again.
                    viewModel.maskTool = EditSession(editFace, imageSize)

                    // maskTool was assigned on the line above.
                    propState = FacePropBitmapData(viewModel.maskTool!!)
                    viewModel.maskTool?.setDistanceScale(1.0f)
                    if(checkFaceReady()){

                        (surfaceView as? SurfaceViewProp)?.refitImage()
                        refreshSurface()
                        setBusy(false)
                    }
                }
                else{

                    setBusy(false)
                    showFaceNotFound()
                }

            }
            .addOnFailureListener { e ->

                detector.close()
                setBusy(false)
                showFaceNotFound()
            }

    }

    /**
     * Draws the overlay into a new ARGB_8888 bitmap of the session's image size, saves it as JPEG
     * at the share path and hands that file to the share helper; it returns silently when there is
     * no session, no prop surface or no path.
     */
    fun shareProp() {

        val faceTool = viewModel.maskTool ?: return
        val imageWidth = faceTool.faceSize.x
        val imageHeight = faceTool.faceSize.y

        val surfaceProp = surfaceView as? SurfaceViewProp ?: return

        val path = viewModel.getSharePath(context)
                        ?: return

        val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        surfaceProp.drawOverlay(Canvas(bitmap), true)

        FileUtil.INSTANCE.saveJpeg(path, bitmap)
        // The bitmap is recycled right after saving because only the written file is shared.
        bitmap.recycle()

        AppSettings.shareFile(requireActivity(), path)
    }

    override fun onFirstStart() {}

}
