/*
 * Shows one photo, passed in by URI, in a crop view, saves the chosen region as a WebP file in the
 * cache directory, opens FacePointActivity on that file, and forwards the result to the process
 * screen. It can also delete the photo through the content resolver, or remove its entry from the
 * face database when the photo has no media id. Startup runs onCreate, then the permission check,
 * then setupCropScreen. A size-only Glide load fills originalSize and targetSize, and a second
 * background decode fills the crop view. The loading flag in StatusViewModel drives the progress
 * view and blocks button clicks while work is in flight.
 */
package com.velvitia.face.follow

import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.Key
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.velvitia.face.follow.util.hgallery.HPhotoView
import com.velvitia.face.follow.util.AppSettings
import com.velvitia.face.follow.util.BitmapUtil
import com.velvitia.face.follow.utilglide.Size2
import app.consent.AdManager
import app.consent.AnimationHelper
import app.consent.FaceDatabase
import app.consent.FileUtil
import app.consent.IntentHelper
import app.consent.UMPConsent
import app.gallery.StatusViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class PhotosActivity : BaseActivity(), View.OnClickListener {

    companion object {
        var logTag: String = AppSettings.buildTag(
            PhotosActivity::class.java
        )
    }

    /**
     * Assigned only in bindViews, so it stays null until setupCropScreen runs; methods that need
     * it return early while it is null.
     */
    private var cropView: HPhotoView? = null
    private var adView: AdManager? = null
    private var consentManager: UMPConsent? = null
    var imageUri: Uri? = null
    var dbUri: String? = null
    /**
     * Set from the intent with -1 as the default; a negative id means the photo has no media row,
     * so onCreate reads dbUri and the delete dialog only offers removal from the list.
     */
    var photoId: Long = 0
    var galleryType: Int = 1
    /**
     * targetSize is the preview decode size and originalSize is the full pixel size; both are
     * overwritten when the size load finishes, and their ratio maps crop coordinates back to the
     * full image.
     */
    var targetSize: Point = Point(1024, 1024)
    var originalSize: Point = Point(1024, 1024)
    /**
     * A timestamp string used as the Glide signature, so every load in this activity shares one
     * cache key that differs from keys made at other times.
     */
    var signature: Key = ObjectKey(
        SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN)
            .format(Date())
    )

    val glideOptions: RequestOptions by lazy { RequestOptions() }

    private val mutableIntentSender: MutableLiveData<IntentSender> =
        MutableLiveData()
    val intentSenders: LiveData<IntentSender> = mutableIntentSender

    /**
     * Receives FacePointActivity's result; onCropResult clears the loading state and forwards
     * valid data.
     */
    private val facePointLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onCropResult(result)
        }
    /**
     * Launched after the system asks the user to approve a deletion; on approval the delete is
     * retried.
     */
    private val deleteLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            deletePhoto()
        }
    }

    private fun bindViews() {
        cropView = findViewById<View>(R.id.hp_pview_crop) as HPhotoView
        findViewById<View?>(R.id.hp_linbtn_crop_cancel).setOnClickListener(this)
        findViewById<View?>(R.id.hp_linbtn_crop_delete).setOnClickListener(this)
        findViewById<View?>(R.id.hp_linbtn_crop_selectall).setOnClickListener(this)
        findViewById<View?>(R.id.hp_linbtn_crop_edit).setOnClickListener(this)
    }

    private fun setAdPlacement(id: Int, visible: Boolean) {
        val view = findViewById<View?>(id)
        AnimationHelper.animateDown(view, this.applicationContext, visible)
    }

    private fun setAdPlacementOnView(id: Int, visible: Boolean) {
        val view = findViewById<View>(id)
        AnimationHelper.animateUp(view, this.applicationContext, visible)
    }

    /**
     * Each read builds a new viewModels() delegate, but that delegate resolves the activity-scoped
     * ViewModel, so every read returns the same instance and its loading and empty flags persist.
     */
    val viewModel: StatusViewModel
        get() {
            val model: StatusViewModel by viewModels()
            return model
        }

    /**
     * Always ends the activity with RESULT_CANCELED, so the caller sees every error path as a
     * cancel.
     */
    private fun showToastAndFinish(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT)
            .show()
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * An adPage1 value of 0 turns the banner off. Without a consent manager, consent counts as
     * checked but not granted.
     */
    private fun createAdBanner() {
        if (AppSettings.adPage1 == 0) {
            return
        }
        val linRoot = findViewById<LinearLayout>(R.id.hp_lin_advertise)
        val pageType = AppSettings.adPage1
        val consentChecked = consentManager?.consentChecked ?: true
        val hasConsent = consentManager?.hasConsent ?: false
        adView = AdManager(
            this, this, linRoot,
            pageType,
            consentChecked, hasConsent
        )
    }

    /**
     * Needs a uri, a non-empty face string and non-zero width and height; extra_array may be
     * missing and becomes "". Only on success does it start the process screen and finish;
     * otherwise the user stays here to crop again.
     */
    private fun handleCropResult(data: Intent?) {
        if (data == null) {
            return
        }
        val uri: Uri? = data.getParcelableExtra<Uri?>("uri")
        val faces: String? = data.getStringExtra("data_array")
        val width = data.getIntExtra("width", 0)
        val height = data.getIntExtra("height", 0)
        var extra = data.getStringExtra("extra_array")
        if (extra == null) {
            extra = ""
        }
        if (uri == null || faces == null || faces.isEmpty() || width == 0 || height == 0) {
            Toast.makeText(this, "Error: data not found. please select photo again", Toast.LENGTH_SHORT)
                .show()
        } else {
            IntentHelper.instance.startProcessActivity(
                this, this,
                uri, faces, width, height, extra
            )
            finish()
        }
    }

    fun onEditClicked() {
        // The crop rect is in preview-bitmap coordinates; saveCroppedImage rescales it.
        val rectF = cropView?.mRectCrop
        if (rectF == null) {
            showToastAndFinish("Couldn't find rect information. Please try again")
            return
        }
        saveCroppedImage(rectF)
    }

    fun onSelectAllClicked() {
        val cropRegionView = cropView ?: return
        cropRegionView.toggleSelectAll()
    }

    /**
     * The first load decodes only the dimensions (Size2), not the pixels. The preview size then
     * comes from BitmapUtil.fitSize against the computeGridSize limit, and the bitmap decode
     * follows in loadCropImage. setEmpty(false) keeps onResume from clearing the loading state
     * while this runs.
     */
    fun loadOriginalImage() {
        if (cropView == null) {
            return
        }
        AppSettings.computeGridSize(this)
        setLoading(true)
        viewModel.setEmpty(false)
        Glide.with(baseContext).`as`(Size2::class.java)
            .apply(glideOptions).signature(signature)
            .load(imageUri)
            .into(object : CustomTarget<Size2>() {
                override fun onResourceReady(resource: Size2, transition: Transition<in Size2>?) {
                    val maxSize = AppSettings.computeGridSize(this@PhotosActivity)
                    originalSize.set(resource.width, resource.height)
                    targetSize = BitmapUtil.fitSize(resource.width, resource.height, maxSize)
                    loadCropImage(targetSize)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    showToastAndFinish("Image load failed! Please try again.")
                    super.onLoadFailed(errorDrawable)
                }

                // Nothing to release, because the resource holds only dimensions.
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    /**
     * Crops the region at a size whose longer side matches the computeGridSize limit, without
     * decoding the full original, then saves it and opens the face point editor on the main
     * thread.
     */
    fun saveCroppedImage(rectF: RectF) {
        val savePath = IntentKeys.getTempCropPath(this, ".webp")
        if (imageUri == null || savePath == null) {
            showToastAndFinish("Original image load failed. Please try again")
            return
        }
        // The temp path is fixed, so the previous crop is removed first.
        FileUtil.INSTANCE.deleteFile(savePath)
        setLoading(true)
        lifecycleScope.launch(Dispatchers.IO) {
            val cropInsetPx = AppSettings.computeGridSize(this@PhotosActivity)
            // Map the crop rect from the preview size to the original image size
            val scale = originalSize.x / targetSize.x.toFloat()
            val rect = RectF(rectF)
            rect.left *= scale
            rect.top *= scale
            rect.right *= scale
            rect.bottom *= scale
            val loadWidth: Float
            val loadHeight: Float
            val resizeScale: Float
            // Decode size at which the crop's longer side reaches the size limit
            if (rect.width() >= rect.height()) {
                loadWidth = originalSize.x.toFloat() * cropInsetPx / rect.width()
                loadHeight = originalSize.y * loadWidth / originalSize.x
                resizeScale = loadWidth / originalSize.x
            } else {
                loadHeight = originalSize.y.toFloat() * cropInsetPx / rect.height()
                loadWidth = originalSize.x * loadHeight / originalSize.y
                resizeScale = loadHeight / originalSize.y
            }
            rect.left *= resizeScale
            rect.top *= resizeScale
            rect.right *= resizeScale
            rect.bottom *= resizeScale
            val srcRect =
                Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
            // Blocking Glide decode at the computed size; this runs on the IO dispatcher, so the
            // main thread is not held.
            val futureTarget = Glide.with(baseContext)
                .asBitmap().format(DecodeFormat.PREFER_ARGB_8888)
                .signature(signature)
                .load(imageUri)
                .submit(loadWidth.toInt(), loadHeight.toInt())
            val bitmap = try {
                futureTarget.get()
            } catch (e: Exception) {
                Glide.with(baseContext).clear(futureTarget)
                withContext(Dispatchers.Main) {
                    setLoading(false)
                    showToastAndFinish("Original image load failed. Please try again")
                }
                return@launch
            }
            // The decoded bitmap may not match the requested size exactly, so the rect is clamped
            // inside it before createBitmap, which throws when the region exceeds the source.
            val safeRect = BitmapUtil.clampRect(bitmap.width, bitmap.height, srcRect)
            val cropped =
                Bitmap.createBitmap(
                    bitmap,
                    safeRect.left,
                    safeRect.top,
                    safeRect.width(),
                    safeRect.height()
                )
            FileUtil.INSTANCE.saveWebp(savePath, cropped)
            // Returns Glide's bitmap to its pool only after the cropped copy has been written.
            Glide.with(baseContext).clear(futureTarget)
            cropped.recycle()
            withContext(Dispatchers.Main) {
                openFacePointEditor(savePath)
            }
        }
    }

    /**
     * Stores the flag in the view model first, because updateProgressVisibility reads it from
     * there.
     */
    fun setLoading(loading: Boolean) {
        viewModel.setLoading(loading)
        updateProgressVisibility()
    }

    /**
     * onCreate calls setupCropScreen only when checkPermission() returns true, so this override is
     * the other way in.
     */
    override fun onPermissionGranted(requestCode: Int) {
        setupCropScreen()
    }

    override fun onPermissionDenied(requestCode: Int) {
    }

    fun setCropVisible(visible: Boolean) {
        val cropLayout = findViewById<View?>(R.id.hp_lin_crop)
        val visibility = if (visible) View.VISIBLE else View.GONE
        cropLayout.visibility = visibility
    }

    /**
     * The temp crop path is the same on every run, so any face record stored under it is deleted
     * before the editor opens. Otherwise points from an earlier crop could attach to this image.
     */
    fun openFacePointEditor(path: String) {
        val db = FaceDatabase(this.applicationContext)
        db.open()
        db.deleteFaceByPath(path)
        db.close()
        val intent = Intent(this, FacePointActivity::class.java)
        intent.putExtra("path", path)
        intent.putExtra("face_detect", false)
        intent.putExtra("modify_mode", false)
        facePointLauncher.launch(intent)
    }

    fun updateProgressVisibility() {
        // 0 and 8 are View.VISIBLE and View.GONE.
        val visibility = if (viewModel.getLoading()) 0 else 8
        findViewById<View?>(R.id.hp_lin_progress).visibility = visibility
    }

    fun setupCropScreen() {
        bindViews()
        setCropVisible(true)
        loadOriginalImage()
    }

    override fun onClick(v: View) {
        // Clicks are ignored while a load or crop is in progress, so a second crop or delete
        // cannot start mid-operation.
        if (viewModel.getLoading()) {
            return
        }
        val id = v.id
        if (id == R.id.hp_linbtn_crop_cancel) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        if (id == R.id.hp_linbtn_crop_delete) {
            showDeleteDialog()
        } else if (id == R.id.hp_linbtn_crop_edit) {
            onEditClicked()
        } else if (id == R.id.hp_linbtn_crop_selectall) {
            onSelectAllClicked()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photos)
        val intent = getIntent()
        galleryType = intent.getIntExtra(IntentKeys.TYPE_KEY, 0)
        // From Android 13, the typed getParcelableExtra overload is used; older versions fall back
        // to the deprecated untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            imageUri = intent.getParcelableExtra(IntentKeys.URI_KEY, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            imageUri = intent.getParcelableExtra<Uri?>(IntentKeys.URI_KEY)
        }
        photoId = intent.getLongExtra(IntentKeys.ID_KEY, -1L)
        if (photoId < 0) {
            dbUri = intent.getStringExtra(IntentKeys.DB_URI_KEY)
        }
        // A missing URI ends the activity before consent or the permission check starts.
        if (imageUri == null) {
            showToastAndFinish("Photo error : path not found!")
            return
        }
        initConsentManager()
        if (checkPermission()) {
            setupCropScreen()
        }
    }

    /**
     * Releases the ads and the crop view's bitmaps before the superclass tears the activity down.
     */
    override fun onDestroy() {
        adView?.releaseAds(false)
        adView = null
        cropView?.releaseBitmaps()
        super.onDestroy()
    }

    override fun onPause() {
        if (adView != null) {
            adView!!.pauseBanner(true)
        }
        super.onPause()
    }

    override fun onResume() {
        // Clears a loading state left over when the view model reports no image; loadOriginalImage
        // resets the flag to false before loading.
        if (viewModel.getEmpty()) {
            setLoading(false)
        }
        if (adView != null) {
            adView!!.resumeBanner()
        }
        super.onResume()
    }

    fun initConsentManager() {
        consentManager =
            UMPConsent(
                this, this,
                object : UMPConsent.ConsentCallback {
                    override fun onConsentResult(canRequestAds: Boolean) {
                        createAdBanner()
                    }
                }, false
            )
    }

    /**
     * The blocking Glide get in loadImageTask runs on the Default dispatcher, never on the main
     * thread; the view is captured once so a later null cannot affect it.
     */
    fun loadCropImage(size: Point) {
        val photoView = cropView ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Default) {
                loadImageTask(size, photoView)
            }
        }
    }

    /**
     * Removes only the face database entry stored under dbUri and leaves the file alone; the
     * caller always gets RESULT_OK, even when dbUri is empty.
     */
    fun removeFromList() {
        val uri = dbUri
        if (uri != null && uri.isNotEmpty()) {
            val pathToDelete = dbUri.toString()
            val db = FaceDatabase(applicationContext)
            db.open()
            db.deleteFaceByPath(pathToDelete)
            db.close()
        }
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * Deletes the media row matching photoId. From Android 10, a RecoverableSecurityException
     * starts the system approval prompt through deleteLauncher, which calls this method again on
     * approval. Below Android 10, and for any other SecurityException, the exception is rethrown.
     */
    fun deletePhoto() {
        val uri = imageUri ?: return
        try {
            contentResolver.delete(uri, "_id = ?", arrayOf<String?>(photoId.toString()))
            setResult(RESULT_OK, Intent())
            finish()
        } catch (securityException: SecurityException) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                throw securityException
            }
            val recoverableSecurityException =
                securityException as? RecoverableSecurityException
                    ?: throw securityException
            val intentSender =
                recoverableSecurityException.userAction.actionIntent.intentSender
            val intentSenderRequest =
                IntentSenderRequest.Builder(intentSender).build()
            deleteLauncher.launch(intentSenderRequest)
        }
    }

    fun showDeleteDialog() {
        // A non-negative photoId means a real media entry that can be deleted; otherwise only
        // removal from the list is offered.
        if (photoId >= 0) {
            AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_msg)
                .setPositiveButton(
                    android.R.string.ok
                ) { dialog, which -> onDeleteClicked(dialog, which) }
                .setNegativeButton(
                    android.R.string.cancel,
                    null as DialogInterface.OnClickListener?
                )
                .show()
        } else {
            AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(R.string.remove_only_list)
                .setPositiveButton(
                    android.R.string.ok
                ) { dialog, which -> onRemoveClicked(dialog, which) }
                .setNegativeButton(
                    android.R.string.cancel,
                    null as DialogInterface.OnClickListener?
                )
                .show()
        }
    }

    private fun onDeleteClicked(dialog: DialogInterface?, which: Int) {
        deletePhoto()
    }

    private fun onRemoveClicked(dialog: DialogInterface?, which: Int) {
        removeFromList()
    }

    private fun onCropResult(result: ActivityResult) {
        // Clears the loading state whatever the result, because saveCroppedImage left it set
        // before opening the editor.
        setLoading(false)
        if (result.resultCode != RESULT_OK || result.data == null) {
            return
        }
        handleCropResult(result.data)
    }

    // Decodes the image at the given size and shows it in the crop view
    private fun loadImageTask(size: Point, photoView: HPhotoView) {
        // Decodes synchronously at the preview size with the same signature as the size load; a
        // failure finishes the activity on the UI thread.
        val bitmap = try {
            Glide.with(baseContext)
                .asBitmap()
                .apply(glideOptions)
                .signature(signature)
                .load(imageUri)
                .submit(size.x, size.y)
                .get()
        } catch (e: Exception) {
            runOnUiThread {
                showToastAndFinish("Image load failed! Please try again.")
            }
            return
        }
        runOnUiThread {
            photoView.setBitmap(bitmap)
            // Mode 1 and recomputeMatrix are set after the bitmap so the view lays out against the
            // new image.
            photoView.setCurrentMode(1)
            photoView.recomputeMatrix()
            setLoading(false)
        }
    }

    /**
     * Extra keys that callers use to pass the gallery type, bucket, URI, media id and database
     * URI.
     */
    object IntentKeys {
        const val TYPE_KEY = "g_type"
        const val BUCKET_KEY = "g_bucket"
        const val URI_KEY = "g_uri"
        const val ID_KEY = "g_id"
        const val DB_URI_KEY = "g_db_uri"

        /**
         * Returns null without an activity. The file name is fixed, so each crop replaces the
         * previous one in the cache directory.
         */
        fun getTempCropPath(activity: Activity?, ext: String): String? {
            return if (activity == null) {
                null
            } else {
                val dir = FileUtil.INSTANCE.getCacheDirectory(activity.getApplicationContext())
                dir.toString() + File.separator + "_tmp_cropsave" + ext
            }
        }
    }
}
