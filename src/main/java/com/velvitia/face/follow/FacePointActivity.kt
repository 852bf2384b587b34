/*
 * Loads an image from a file path passed in the intent, gets face landmark points for it and lets
 * the user adjust them in steps on a FacePointImageView. onCreate reads the extras, then bindViews
 * wires the views and calls loadAndParseFace. That method decodes the bitmap on a background
 * coroutine and, back on the main thread, either rebuilds earlier points with receivedFace or runs
 * ML Kit contour detection in detectFace. The current step lives in the image view, and
 * updateStepUi rebuilds buttons and titles from it after each step change. saveAndFinish returns
 * the edited landmarks, radii and bitmap size as an OK result, and onDestroy recycles the held
 * bitmap if it is not already recycled.
 */
package com.velvitia.face.follow

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.velvitia.face.follow.facepoint.FacePointImageView
import com.velvitia.face.follow.facepoint.TouchPadView
import com.velvitia.face.follow.util.AppSettings
import com.velvitia.face.follow.util.AutoResizeTextView
import com.velvitia.face.follow.util.BitmapUtil
import app.consent.AdManager
import app.consent.AnimationHelper
import app.consent.PrefStore
import app.consent.UMPConsent
import app.alrilin.FacePointCallback
import app.alrilin.FaceShape
import app.alrilin.ToggleViewModel
import facedata.FaceDefaults
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.touchpad.DragCallback

class FacePointActivity : BaseActivity(), View.OnClickListener, DragCallback, FacePointCallback {
    /**
     * Created by setupAdvertise only when AppSettings.adPage2 is nonzero; otherwise it stays null.
     */
    var advertiseView: AdManager? = null

    /**
     * Set in initHelper. setupAdvertise reads its consent flags and falls back to pending consent
     * and no consent while this is null.
     */
    var helper: UMPConsent? = null

    /**
     * Turns on the progress overlay, which also makes onClick ignore taps, then decodes off the
     * main thread. Only showFaceResult turns the overlay off, so the null-bitmap branch finishes
     * the activity instead.
     */
    fun loadAndParseFace() {
        showProgress(true)
        lifecycleScope.launch(Dispatchers.Default) {
            val gridSize = AppSettings.computeGridSize(this@FacePointActivity)
            // RGB_565 stores two bytes per pixel and no alpha, which halves memory compared with
            // ARGB_8888.
            val bmp = BitmapUtil.loadBitmap(baseContext, path, gridSize, Bitmap.Config.RGB_565)
            if (bmp == null) {
                // Toast and finish touch the activity, so the error path switches back to Main.
                withContext(Dispatchers.Main) {
                    showToastAndFinish("Error : bitmap")
                }
            } else {
                // In modify mode with an empty dataArray, the points are not rebuilt and fresh
                // detection runs instead.
                withContext(Dispatchers.Main) {
                    // Re-edit: the editor's points (relative to its face rect) go back into this bitmap.
                    if (modifyMode && dataArray.isNotEmpty()) showFaceResult(bmp, receivedFace(bmp)) else detectFace(bmp)
                }
            }
        }
    }

    fun initHelper() {
        helper = UMPConsent(
            this,
            this,
            object : UMPConsent.ConsentCallback {
                override fun onConsentResult(canRequestAds: Boolean) {
                    setupAdvertise()
                }
            },
            false
        )
    }

    /**
     * Size of the bitmap the incoming points were measured on. receivedFace skips rescaling while
     * either this or bitmapWidth is zero.
     */
    var bitmapHeight = 0
    var modifyMode = false
    /**
     * startX and startY are subtracted from every incoming point in receivedFace.
     */
    var startX = 0
    var startY = 0
    var bitmapWidth = 0
    var imageView: FacePointImageView? = null
    var touchPad: TouchPadView? = null
    /**
     * Required. onCreate finishes when the extra is missing, and saveAndFinish dereferences it
     * with !!.
     */
    var path: String? = null
    /**
     * Assigned only in showFaceResult. saveAndFinish needs it and onDestroy recycles it.
     */
    var bitmap: Bitmap? = null
    /**
     * True between showProgress(true) and showProgress(false); onClick returns early while it is
     * set.
     */
    var loading = false
    /**
     * Starts from the intent extra and is cleared when detection fails. showFaceResult uses it to
     * choose between showing the OK layout and the help screen.
     */
    var faceDetect: Boolean = false
    /**
     * Landmark and radii strings handed to FaceShape. They default to empty when the extras are
     * absent.
     */
    var dataArray: String = ""
    var extraArray: String = ""
    /**
     * Uses accurate mode with all contours and no separate landmarks. The minimum face size is a
     * fraction of the image width. On failure it falls back to a default face sized to the image,
     * closes the detector and clears faceDetect. On success, FaceCallback receives the image, the
     * detector, the start time and the bitmap.
     */
    private fun detectFace(bmp: Bitmap) {
        val realtimeOpts = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setMinFaceSize(0.15f)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
            .build()
        val time1 = System.nanoTime()
        val image: InputImage = InputImage.fromBitmap(bmp, 0)
        val detector = FaceDetection.getClient(realtimeOpts)
        detector.process(image)
            .addOnSuccessListener { FaceCallback(image, detector, time1, this@FacePointActivity, bmp)(it) }
            .addOnFailureListener {
                val face = FaceDefaults.getDefaultFace75(image.width, image.height)
                detector.close()
                faceDetect = false
                showFaceResult(bmp, face)
            }
    }

    /**
     * Offsets first, then scales, so the offset is in the original pixel units. Example:
     * startX=100, startY=50 turns a point at (300,250) into (200,200). A 512-wide bitmap with
     * bitmapWidth 1024 gives factor 0.5, so the point becomes (100,100).
     */
    private fun receivedFace(bmp: Bitmap): FaceShape {
        val face = FaceShape(dataArray, extraArray)
        face.offsetAllLandmarks(android.graphics.PointF(-startX.toFloat(), -startY.toFloat()))
        if (bitmapWidth > 0 && bitmapHeight > 0) face.scaleLandmarks(bmp.width / bitmapWidth.toFloat(), bmp.height / bitmapHeight.toFloat())
        return face
    }

    /**
     * When detection succeeded, it animates OK in place of Next, opens the point-set panel and
     * shows only the object button. updateStepUi then reapplies button visibility directly for
     * steps 1 to 3.
     */
    internal fun showFaceResult(bmp: Bitmap, face75: FaceShape) {
        bitmap = bmp

        if (faceDetect) {
            setButtonVisible(R.id.facepoint_linbtn_next, false)
            setButtonVisible(R.id.facepoint_linbtn_ok, true)
            setFacePointSetVisible(R.id.facepoint_lin_facepointset, true)

            findViewById<View>(R.id.facepoint_iv_facepointset_object).visibility = View.VISIBLE
            findViewById<View>(R.id.facepoint_iv_facepointset_finetune).visibility = View.GONE
        } else {
            showHelpIfNeeded()
        }

        imageView?.setImageBitmap(bitmap)
        imageView?.initFacePoints(face75, faceDetect)
        imageView?.invalidate()

        updateStepUi()
        showProgress(false)
    }

    private fun showProgress(show: Boolean) {
        loading = show
        if (show) {
            findViewById<View>(R.id.facepoint_lin_progress).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.facepoint_lin_progress).visibility = View.GONE
        }
    }

    fun setTopDescription(resourceId: Int) {
        val desc = resources.getString(resourceId)
        (findViewById<View>(R.id.facepoint_tv_top_desc) as AutoResizeTextView).text = "" + desc
    }

    /**
     * bindViews ends with loadAndParseFace, so a step change reloads the bitmap and points from
     * scratch.
     */
    fun onStepChanged(step: Int) {
        bindViews()
    }

    fun onTouchpadProgress(progress: Int) {
    }

    /**
     * Runs only after onCreate's access check passes. The checkbox state is restored from
     * "use_touchpad" into the shared view model before its listener is attached, so restoring it
     * does not fire onTouchpadModeChanged.
     */
    fun bindViews() {
        findViewById<View>(R.id.facepoint_linbtn_cancel).setOnClickListener(this)
        findViewById<View>(R.id.facepoint_linbtn_next).setOnClickListener(this)
        findViewById<View>(R.id.facepoint_linbtn_ok).setOnClickListener(this)

        findViewById<View>(R.id.facepoint_iv_facepointset_finetune).setOnClickListener(this)
        findViewById<View>(R.id.facepoint_iv_facepointset_object).setOnClickListener(this)

        imageView = findViewById(R.id.facepoint_iv)
        imageView?.setViewModel(viewModel)
        imageView?.setCallbackFacePointHit(this)

        val pad = findViewById<CheckBox>(R.id.facepoint_check_pad_mode)
        val pref = PrefStore(applicationContext)
        viewModel.enabled = pref.getBoolean("use_touchpad")
        pad.isChecked = viewModel.enabled
        pad.setOnCheckedChangeListener { _, isChecked ->
            onTouchpadModeChanged(isChecked)
        }

        touchPad = findViewById(R.id.facepoint_touchpad)
        touchPad?.setCallbackOnDrag(this)

        loadAndParseFace()
    }

    /**
     * This and the next three helpers each animate a LinearLayout in through AnimationHelper from
     * a different direction.
     */
    fun setLinearLayoutVisible(layoutId: Int, visible: Boolean) {
        val lay = findViewById<LinearLayout>(layoutId)
        AnimationHelper.animateDown(lay, applicationContext, visible)
    }

    /**
     * Opens the help screen once, and only on step 1. The flag is stored before the activity
     * starts, so the help screen never opens a second time.
     */
    fun showHelpIfNeeded() {
        val pref = PrefStore(applicationContext)
        if (imageView != null && imageView!!.mCurrentStep == 1 && !pref.getBoolean("help_eyemouth")) {
            pref.putBoolean("help_eyemouth", true)
            val intent = Intent(this@FacePointActivity, HelpActivity::class.java)
            intent.putExtra("helptype", 0)
            startActivity(intent)
        }
    }

    fun setFacePointSetVisible(layoutId: Int, visible: Boolean) {
        val lay = findViewById<LinearLayout>(layoutId)
        AnimationHelper.animateRight(lay, applicationContext, visible)
    }

    fun setInfoPanelVisible(layoutId: Int, visible: Boolean) {
        val lay = findViewById<LinearLayout>(layoutId)
        AnimationHelper.animateLeft(lay, applicationContext, visible)
    }

    fun setButtonVisible(layoutId: Int, visible: Boolean) {
        val lay = findViewById<LinearLayout>(layoutId)
        AnimationHelper.animateUp(lay, applicationContext, visible)
    }

    /**
     * Handles steps 1 to 3; any other step leaves the UI unchanged. Step 3 is the last one, with
     * OK and the touchpad checkbox. Step 1 hides the point-set panel. The object and finetune
     * buttons swap visibility between steps 2 and 3.
     */
    fun updateStepUi() {
        val ivTopIcon = findViewById<ImageView>(R.id.facepoint_iv_top_icon)
        val ivTopHelp = findViewById<ImageView>(R.id.facepoint_iv_top_help)
        val tvTopTitle = findViewById<TextView>(R.id.facepoint_tv_top_title)

        if (imageView != null) {
            val step = imageView!!.mCurrentStep

            if (step == 3) {
                findViewById<View>(R.id.facepoint_linbtn_next).visibility = View.GONE
                findViewById<View>(R.id.facepoint_linbtn_ok).visibility = View.VISIBLE
                setTopDescription(R.string.facepoint_adjust_finetune_desc)
                tvTopTitle.setText(R.string.facepoint_adjust_finetune_title)
                ivTopIcon.setImageResource(R.drawable.icon40_facepoint_top)
                findViewById<View>(R.id.facepoint_check_pad_mode).visibility = View.VISIBLE
                setFacePointSetVisible(R.id.facepoint_lin_facepointset, true)

                findViewById<View>(R.id.facepoint_iv_facepointset_object).visibility = View.VISIBLE
                findViewById<View>(R.id.facepoint_iv_facepointset_finetune).visibility = View.GONE
            } else if (step == 2) {
                findViewById<View>(R.id.facepoint_linbtn_next).visibility = View.VISIBLE
                findViewById<View>(R.id.facepoint_linbtn_ok).visibility = View.GONE
                setTopDescription(R.string.facepoint_adjust_object_desc)
                tvTopTitle.setText(R.string.facepoint_adjust_object_title)
                ivTopIcon.setImageResource(R.drawable.icon40_mouth_top)
                findViewById<View>(R.id.facepoint_check_pad_mode).visibility = View.INVISIBLE
                setFacePointSetVisible(R.id.facepoint_lin_facepointset, true)

                findViewById<View>(R.id.facepoint_iv_facepointset_object).visibility = View.GONE
                findViewById<View>(R.id.facepoint_iv_facepointset_finetune).visibility = View.VISIBLE
            } else if (step == 1) {
                findViewById<View>(R.id.facepoint_linbtn_next).visibility = View.VISIBLE
                findViewById<View>(R.id.facepoint_linbtn_ok).visibility = View.GONE
                setTopDescription(R.string.facepoint_adjust_first_desc)
                tvTopTitle.setText(R.string.facepoint_adjust_first_title)
                ivTopIcon.setImageResource(R.drawable.icon40_eye_top)
                findViewById<View>(R.id.facepoint_check_pad_mode).visibility = View.INVISIBLE
                setFacePointSetVisible(R.id.facepoint_lin_facepointset, false)
            }
        }
    }

    /**
     * Reports RESULT_CANCELED so the caller can tell this from a save.
     */
    private fun showToastAndFinish(text: String) {
        Toast.makeText(this@FacePointActivity, text, Toast.LENGTH_SHORT).show()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    fun onResetRequested() {
        imageView?.resetAdjustments()
    }

    /**
     * Returns silently before the view or bitmap exist. Sizes and center points are refreshed
     * before serialising, so the strings hold the latest edits. Width and height are those of the
     * loaded bitmap, not of the source image.
     */
    fun saveAndFinish() {
        val iv = imageView ?: return
        val bmp = bitmap ?: return
        if (bmp.isRecycled) {
            Toast.makeText(
                this@FacePointActivity, "Error : Imageview not found",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        iv.updateFaceInfoSize()
        iv.mFaceInfoMod.updateCenterPoints()

        val i = Intent()
        i.putExtra(EXTRA_URI, Uri.fromFile(File(path!!)))
        i.putExtra(RESULT_DATA_ARRAY, iv.mFaceInfoMod.toLandmarkString())
        i.putExtra(RESULT_WIDTH, bmp.width)
        i.putExtra(RESULT_HEIGHT, bmp.height)
        i.putExtra(RESULT_EXTRA_ARRAY, iv.mFaceInfoMod.getRadiiString())
        setResult(Activity.RESULT_OK, i)
        finish()
    }

    /**
     * Non-negative shows the touchpad and negative hides it; this class always passes -1 to hide
     * it.
     */
    override fun onFacePointHit(visibility: Int) {
        if (visibility >= 0) {
            findViewById<View>(R.id.facepoint_touchpad).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.facepoint_touchpad).visibility = View.GONE
        }
    }

    /**
     * Ignores taps while loading or before bindViews has set imageView. Next advances a step.
     * Either point-set button steps back and hides the touchpad before the UI is refreshed.
     */
    override fun onClick(v: View) {
        if (loading || imageView == null) return
        val id = v.id

        if (id == R.id.facepoint_linbtn_cancel) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        } else if (id == R.id.facepoint_linbtn_ok) {
            saveAndFinish()
        } else if (id == R.id.facepoint_linbtn_next) {
            imageView!!.advanceStep()
            updateStepUi()
        } else if (id == R.id.facepoint_iv_facepointset_object || id == R.id.facepoint_iv_facepointset_finetune) {
            imageView!!.revertStep()
            onFacePointHit(-1)
            updateStepUi()
        }
    }

    /**
     * Android requires requestWindowFeature before setContentView. Missing numeric and boolean
     * extras default to 0 and false.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_facepoint)
        path = null

        val intent = intent
        path = intent.getStringExtra(EXTRA_PATH)
        faceDetect = intent.getBooleanExtra(EXTRA_FACE_DETECT, false)
        modifyMode = intent.getBooleanExtra(EXTRA_MODIFY_MODE, false)
        dataArray = intent.getStringExtra(EXTRA_DATA_ARRAY) ?: ""
        extraArray = intent.getStringExtra(EXTRA_EXTRA_ARRAY) ?: ""
        startX = intent.getIntExtra(EXTRA_STARTX, 0)
        startY = intent.getIntExtra(EXTRA_STARTY, 0)
        bitmapWidth = intent.getIntExtra(EXTRA_BMP_WIDTH, 0)
        bitmapHeight = intent.getIntExtra(EXTRA_BMP_HEIGHT, 0)

        if (path == null) {
            showToastAndFinish("Error : path")
            return
        }

        // The consent helper starts before the access check, so ads can be set up even when
        // bindViews is deferred.
        initHelper()
        if (checkRequiredAccess()) {
            bindViews()
        }
    }

    override fun onDestroy() {
        // Detaching the bitmap from the view first keeps the view from drawing a recycled bitmap.
        imageView?.setImageBitmap(null)
        val bmp = bitmap
        if (bmp != null) {
            if (!bmp.isRecycled) {
                bmp.recycle()
                bitmap = null
            }
        }

        super.onDestroy()
    }

    /**
     * Passes touchpad drag positions to panView; onEditCleared ends the pan.
     */
    override fun onTouchpadDrag(x: Float, y: Float) {
        imageView?.panView(x, y)
    }

    override fun onEditCleared() {
        imageView?.endPan()
    }

    /**
     * Shared with the image view through setViewModel. Its enabled flag is the touchpad mode.
     */
    val viewModel: ToggleViewModel by viewModels()
    /**
     * Saves the choice, hides the touchpad and clears the view's hit state so no point stays
     * selected across the mode switch.
     */
    private fun onTouchpadModeChanged(isChecked: Boolean) {
        val pref = PrefStore(applicationContext)
        pref.putBoolean("use_touchpad", isChecked)
        viewModel.enabled = isChecked
        onFacePointHit(-1)
        imageView?.clearHitTest()
    }

    /**
     * An adPage2 value of 0 disables the banner for this screen.
     */
    private fun setupAdvertise() {
        if (AppSettings.adPage2 == 0) {
            return
        }

        advertiseView = AdManager(
            this,
            this,
            findViewById(R.id.facepoint_lin_advertise),
            AppSettings.adPage2,
            helper?.consentPending ?: true, helper?.hasConsent ?: false
        )
    }

    /**
     * The result keys for the points and radii use the same strings as the matching input extras,
     * so a result's extras line up with what onCreate reads.
     */
    companion object {
        const val EXTRA_PATH: String = "path"
        const val EXTRA_FACE_DETECT: String = "face_detect"
        const val EXTRA_DATA_ARRAY: String = "data_array"
        const val EXTRA_EXTRA_ARRAY: String = "extra_array"
        const val EXTRA_STARTX: String = "startx"
        const val EXTRA_STARTY: String = "starty"
        const val EXTRA_BMP_WIDTH: String = "bmp_width"
        const val EXTRA_BMP_HEIGHT: String = "bmp_height"

        const val EXTRA_MODIFY_MODE: String = "modify_mode"
        const val EXTRA_URI: String = "uri"
        const val RESULT_DATA_ARRAY: String = "data_array"
        const val RESULT_WIDTH: String = "width"
        const val RESULT_HEIGHT: String = "height"
        const val RESULT_EXTRA_ARRAY: String = "extra_array"
        var TAG: String = AppSettings.buildTag(FacePointActivity::class.java)
    }
}
