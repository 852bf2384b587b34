/*
 * Serves as the home screen: taps on four views are routed to camera capture, gallery picking and
 * two settings screens, and captured or picked images go on to HGalleryActivity. onCreate sets up
 * the layout, a per-process WebView data directory, the Mobile Ads SDK, back handling, an update
 * prompt and consent. Listeners are attached once permission checks resolve, either directly or
 * from the permission callbacks. The camera flow stores its target file path in PrefStore before
 * launching and reads it back in the result callback. A navigation lock held while first-run data
 * files are prepared makes taps do nothing until that work returns to the main thread.
 */
package com.velvitia.face.follow

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.consent.AdManager
import app.consent.DialogHelper
import app.consent.FileUtil
import app.consent.FirstInit
import app.consent.ImagePickerIntents
import app.consent.IntentHelper
import app.consent.PrefStore
import app.consent.UMPConsent
import app.moreapp.ClickTracker
import app.moreapp.MoreAppView
import com.google.android.gms.ads.MobileAds
import com.velvitia.face.follow.util.AppSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : BaseActivity(), ClickTracker {

    companion object

    val tag: String = MainActivity::class.java.simpleName

    var interstitialAd: UMPConsent? = null
    var bannerAd: AdManager? = null

    /**
     * Only RESULT_OK results are handled, and the result is dropped while galleryPending is true;
     * openGallery sets that flag from the picker resolution just before launching.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            if (galleryPending) return@registerForActivityResult
            result.data?.data?.let { imageUri ->
                openGalleryEditor(imageUri)
            }
        }
    }

    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // The result Intent is not read, because EXTRA_OUTPUT made the camera app write into
            // the file whose path openCamera saved under "cam_lastpath".
            val lastPath = PrefStore(applicationContext).getString("cam_lastpath")
            cameraImageUri = null
            val file = File(lastPath)

            cameraImageUri = Uri.fromFile(file)
            cameraImageUri?.let { imageUri ->
                openGalleryEditor(imageUri)
            } ?: run {
                Toast.makeText(this, "Error(Get image error). Please select a different camera app.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    var galleryPending = false
    var cameraImageUri: Uri? = null
    var cameraOutputUri: Uri? = null

    /**
     * setupListeners can be reached from onCreate and from both permission callbacks, so this flag
     * keeps it to a single run.
     */
    var listenersAttached = false

    private fun setupListeners() {
        if (listenersAttached) return
        listenersAttached = true
        findViewById<View>(R.id.main_lin_camera).setOnClickListener(::onCameraClick)
        findViewById<View>(R.id.main_lin_gallery).setOnClickListener(::onGalleryClick)
        findViewById<View>(R.id.main_iv_information).setOnClickListener(::onInformationClick)
        findViewById<View>(R.id.main_lin_gallery_settings).setOnClickListener(::onGallerySettingsClick)
        // This may raise the navigation lock, so taps on the listeners just attached can be
        // ignored until data setup finishes.
        initDataFilesIfNeeded()
        showMoreApps()
    }

    /**
     * Each click handler ignores its View and passes the view id through onOptionSelected, so the
     * navigation lock applies to all four actions in the same way.
     */
    private fun onCameraClick(@Suppress("UNUSED_PARAMETER") v: View) = onOptionSelected(R.id.main_lin_camera)

    private fun onGalleryClick(@Suppress("UNUSED_PARAMETER") v: View) = onOptionSelected(R.id.main_lin_gallery)

    private fun onInformationClick(@Suppress("UNUSED_PARAMETER") v: View) = onOptionSelected(R.id.main_iv_information)

    private fun onGallerySettingsClick(@Suppress("UNUSED_PARAMETER") v: View) = onOptionSelected(R.id.main_lin_gallery_settings)

    /**
     * Back calls this. Every branch except the prompt finishes the activity. The prompt appears
     * only after more than 2 launches, more than 7 days since it was last shown and more than 14
     * days since the rate button was last used. For example, launch=5 with show_date 3 days ago
     * finishes at once.
     */
    fun showRateDialog() {
        val prefs = PrefStore(applicationContext)
        val launch = prefs.getLong("launch")
        val reviewDate = prefs.getLong("review_date")
        val showDate = prefs.getLong("show_date")
        if (launch > 2) {
            // 24*3600*1000 is 86,400,000 and still fits in an Int. The product is converted to
            // Long before the multiply by 7, giving 604,800,000 ms.
            if (System.currentTimeMillis() - showDate > 7 * (24 * 3600 * 1000).toLong()) {
                if (System.currentTimeMillis() - reviewDate > 14 * (24 * 3600 * 1000).toLong()) {
                    // show_date is stamped before the dialog appears, so a later back press within
                    // 7 days finishes without prompting.
                    prefs.putLong("show_date", System.currentTimeMillis())
                    val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    builder.setTitle(R.string.rate_it)
                    builder.setMessage(R.string.rate_it_des)
                    builder.setNegativeButton(R.string.exit) { _, _ -> finish() }
                    // The rate button opens the store listing and stamps review_date but does not
                    // finish; the dialog cannot be cancelled, so one of the two buttons must be
                    // chosen.
                    builder.setPositiveButton(R.string.go_rate) { _, _ ->
                        IntentHelper.instance.openInPlayStore(this, "market://details?id=com.velvitia.face.follow")
                        prefs.putLong("review_date", System.currentTimeMillis())
                    }
                    builder.setCancelable(false)
                    builder.create()
                    builder.show()
                } else {
                    finish()
                }
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    fun onOptionSelected(from: Int) {
        // While first-run data preparation is running, every option is ignored.
        if (navigationLocked) return
        when (from) {
            R.id.main_lin_camera -> openCamera()
            R.id.main_lin_gallery -> openGallery()
            R.id.main_lin_gallery_settings -> openSettingsForGallery()
            R.id.main_iv_information -> openSettings()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // From API 28 a process other than the main one needs its own WebView data directory. The
        // suffix must be set before any WebView use in that process, so it comes before
        // MobileAds.initialize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = Application.getProcessName()
            if (packageName != processName) {
                WebView.setDataDirectorySuffix(processName)
            }
        }
        MobileAds.initialize(this)

        AppSettings.loadIntroData(applicationContext)
        // Back goes to showRateDialog, which either shows the rate prompt or finishes.
        onBackPressedDispatcher.addCallback(this, true) {
            showRateDialog()
        }
        showUpdateDialog()
        // Banner creation waits for the consent callback set up here, not for onCreate.
        initInterstitialAd()

        if (checkPermissions()) {
            setupListeners()
        }
    }

    /**
     * Listeners are attached after denial too, so the screen stays usable without the permissions.
     */
    override fun onPermissionDenied(requestCode: Int) {
        setupListeners()
    }

    override fun onPermissionGranted(requestCode: Int) {
        setupListeners()
    }

    fun showUpdateDialog() {
        // The prompt shows only when the remote version exceeds the constant built in here; cancel
        // just dismisses it.
        if (AppSettings.remoteVersion > 15002840) {
            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setMessage(R.string.new_version)
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                IntentHelper.instance.openInPlayStore(
                    this,
                    "market://details?id=${getPackageName()}"
                )
            }
            builder.setNegativeButton(android.R.string.cancel, null)
            builder.show()
        }
    }

    private fun initInterstitialAd() {
        // The callback shows the banner whatever value consented has.
        interstitialAd = UMPConsent(this, this, object : UMPConsent.ConsentCallback {
            override fun onConsentResult(consented: Boolean) {
                showBannerAd()
            }
        }, false)
    }

    private fun showBannerAd() {
        val adPage1 = AppSettings.adPage1

        // An adPage1 of 0 turns the banner off.
        if (adPage1 == 0) return

        val linearLayout = findViewById<LinearLayout>(R.id.main_lin_advertise)
        // If interstitialAd is null, consent is passed as still pending and not granted.
        bannerAd = AdManager(
            this, this, linearLayout, adPage1,
            (interstitialAd?.consentPending ?: true),
            (interstitialAd?.hasConsent ?: false)
        )
    }

    fun initDataFilesIfNeeded() {
        val nativeProcessor = AppSettings.defaultNativeProcessor
        val applicationContext = applicationContext
        // Setup runs only when the processor's data file is missing from local storage. The lock
        // is raised before the IO coroutine starts and cleared on the main thread after initialize
        // returns.
        if (!nativeProcessor.isDataFileInLocalDir(applicationContext)) {
            applyNavigationLock(true)
            lifecycleScope.launch(Dispatchers.IO) {
                FirstInit.INSTANCE.initialize(applicationContext)
                withContext(Dispatchers.Main) {
                    applyNavigationLock(false)
                }
            }
        }
    }

    private fun applyNavigationLock(locked: Boolean) {
        navigationLocked = locked
    }

    /**
     * It is written only through applyNavigationLock on the main thread and read in
     * onOptionSelected.
     */
    var navigationLocked = false

    fun openCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A null file from createCameraFile skips the launch and shows the storage error alert
        // further down.
        val photoFile = createCameraFile()
        cameraImageUri = null
        if (photoFile != null) {
            cameraImageUri = Uri.fromFile(photoFile)
        }
        if (photoFile != null && cameraImageUri != null) {
            // The plain file path is saved so the result callback can find the image even if this
            // activity is recreated while the camera is open.
            PrefStore(applicationContext).putString("cam_lastpath", cameraImageUri?.path)
            cameraOutputUri = FileProvider.getUriForFile(
                this, applicationContext.packageName + ".provider", photoFile
            )
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri)
            // Grant to all resolving activities
            val resInfoList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.queryIntentActivities(
                    cameraIntent,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)
            }
            for (resolveInfo in resInfoList) {
                grantUriPermission(
                    resolveInfo.activityInfo.packageName, cameraOutputUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            try {
                cameraLauncher.launch(cameraIntent)
            } catch (_: ActivityNotFoundException) {
                AlertDialog.Builder(this).apply {
                    setMessage("No suitable camera app found. Please set the default camera app.")
                    setPositiveButton(android.R.string.ok, null)
                    show()
                }
            }
        } else {
            DialogHelper.INSTANCE.showResAlert(this, R.string.app_name, R.string.um_error_camera_storage)
        }
    }

    fun openGallery() {
        // The first element of the pair is the intent to launch, and the second becomes
        // galleryPending.
        val resolution = ImagePickerIntents.INSTANCE.resolvePickerIntent(this, true)
        val intent = resolution.first
        galleryPending = resolution.second
        try {
            galleryLauncher.launch(intent)
        } catch (_: ActivityNotFoundException) {
            AlertDialog.Builder(this)
                .setMessage("No suitable gallery app found. Please set the default gallery.")
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    fun openSettingsForGallery() {
        val intent = Intent(this, SettingsActivity::class.java)
        // Passing 1 under the key SettingsActivity defines starts that screen in its
        // gallery-related mode.
        intent.putExtra(SettingsActivity.getStartValueKey(), 1)
        startActivity(intent)
    }

    fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    fun openGalleryEditor(imageUri: Uri?) {
        // The camera and gallery results both arrive here, passing the image URI as the Intent
        // data with start_mode 1.
        val intent = Intent(this, HGalleryActivity::class.java)
        intent.data = imageUri
        intent.putExtra("start_mode", 1)
        startActivity(intent)
    }

    /**
     * The picked URI is turned into a file path through the MediaStore DATA column and passed to
     * ProcessActivity. If the query returns null, nothing is started.
     */
    fun processPickedImage(imageUri: Uri) {
        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        val cursor = contentResolver.query(imageUri, projection, null, null, null) ?: return
        cursor.moveToFirst()
        val columnIndex = cursor.getColumnIndex(projection[0])
        val originalPath = cursor.getString(columnIndex)
        cursor.close()

        val intent = Intent(this, ProcessActivity::class.java)
        intent.putExtra("path", originalPath)
        startActivity(intent)
    }

    /**
     * Banner lifecycle follows the activity; all three calls do nothing until a banner exists.
     */
    override fun onResume() {
        super.onResume()
        bannerAd?.resumeBanner()
    }

    override fun onDestroy() {
        super.onDestroy()
        bannerAd?.releaseAds(true)
    }

    override fun onPause() {
        super.onPause()
        bannerAd?.pauseBanner(true)
    }

    /**
     * MoreAppView reports clicks here, and none are recorded.
     */
    override fun track(cat: String?, bid: String?, st: String?) {
    }

    fun showMoreApps() {
        // With no selected items the container is hidden and no MoreAppView is built.
        if (AppSettings.selectedItems.isEmpty()) {
            findViewById<View>(R.id.main_lin_moreapp).visibility = View.GONE
            return
        }
        val layout = findViewById<LinearLayout>(R.id.main_lin_moreapp) ?: return
        val moreAppHelper = MoreAppView(
            this,
            this.baseContext,
            1,
            -1,
            1.0f
        )
        moreAppHelper.setEventListener(this)
        moreAppHelper.addGridStyled(layoutInflater, layout, AppSettings.selectedItems, 12, true, Color.parseColor("#eeeeee"))
    }

    /**
     * The file name is fixed, so each capture overwrites the previous one. The result is null when
     * no crop directory is available.
     */
    fun createCameraFile(): File? {
        val basePath: File? =
            FileUtil.INSTANCE.getCropDirectory(this)
        return basePath?.let { File(it.path + File.separator + "IMG_CAMERA.jpg") }
    }
}
