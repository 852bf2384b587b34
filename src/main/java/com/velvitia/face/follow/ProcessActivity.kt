/*
 * Hosts a photo editor. It checks the image URI, data string and size passed in the launching
 * intent, then decodes the picture with Glide in two passes: first only its dimensions, then a
 * bitmap scaled to fit the configured maximum. From that bitmap it builds a FaceInfoBundle in the
 * shared MainViewModel and shows the Home screen. Two bitmaps are kept: sourceBitmap is the
 * committed image and previewBitmap is a same-sized working copy, and persistSourceBitmap and
 * loadSourceBitmap rotate them through a temp JPEG. Editor fragments fill one container and call
 * back here to switch screens, toggle the busy overlay or finish after an interstitial ad.
 */
package com.velvitia.face.follow

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.velvitia.face.follow.ui.aimixhome.FragmentAMHome as AIMixHomeFragment
import com.velvitia.face.follow.ui.aimixposition.AIMixPositionFragment
import com.velvitia.face.follow.ui.aipaste.FragmentAIPaste as AIPasteFragment
import com.velvitia.face.follow.ui.background.BackgroundFragment
import com.velvitia.face.follow.ui.freewarp.FragmentFreeWarp as FreeWarpFragment
import com.velvitia.face.follow.ui.warptemplate.WarpTemplateFragment
import com.velvitia.face.follow.util.AppSettings
import com.velvitia.face.follow.util.BitmapUtil
import com.velvitia.face.follow.utilglide.Size2

import blemish.BlemishFragment
import app.zalletix.IndexedLandmark
import app.filter.FragmentFilter as FilterFragment
import app.finetune.FragmentFineTune as FinetuneFragment
import flip.FlipFragment
import app.obvino.FragmentHair as HairFragment
import app.consent.AdManager
import app.consent.FileUtil
import app.consent.UMPConsent
import com.velvitia.face.follow.ui.home.FragmentHome as HomeFragment
import com.google.mlkit.vision.common.PointF3D as FacePoint
import app.alrilin.FaceInfoBundle
import fragment.partial.PartialFragment
import app.editor.BaseFragment
import app.editor.MainViewModel
import app.editor.WarpListener
import prop.fragment.FragmentProp as PropFragment
import app.obdaza.FragmentObdaZa as ObdaZaFragment
import com.velvitia.face.follow.ui.proptemplate.FragmentPropTemplate as PropTemplateFragment
import ui.save.FragmentSave as SaveFragment
import undo.UndoFragment

import java.util.ArrayList

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProcessActivity : BaseActivity(), WarpListener {

    /**
     * Set only by showAdBanner, so it stays null when adPage3 is 0 or the banner layout is
     * missing; every lifecycle use goes through a safe call.
     */
    var adController: AdManager? = null
    var adHelper: UMPConsent? = null

    /**
     * The activity owns both bitmaps. Whenever one is replaced, the old one is recycled unless it
     * already was. previewBitmap is always a separate ARGB_8888 copy of the source, so drawing on
     * it leaves the source untouched until persistSourceBitmap swaps them.
     */
    var sourceBitmap: Bitmap? = null
    var previewBitmap: Bitmap? = null

    /**
     * Disk caching is off, and both Glide loads also use viewModel.timeName as their signature, so
     * a new time name from resetTimeName gives the next load a fresh cache key.
     */
    private val glideOptions: RequestOptions by lazy {
        RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
    }
    private var tag: String = AppSettings.buildTag(ProcessActivity::class.java)
    /**
     * Written by onProcessResult, and set to NONE just before the first Home screen is shown after
     * a full load.
     */
    var currentFragment: FragmentName = FragmentName.NONE
    val viewModel: MainViewModel by viewModels()
    /**
     * Filled by updateItems and emptied by loadSourceBitmap; the list objects themselves are never
     * swapped, so any reference a caller holds stays valid.
     */
    var primaryItems = ArrayList<FacePoint>()
    var secondaryItems = ArrayList<FacePoint>()

    /**
     * Runs from the consent callback, so the banner is only built once a consent result arrives.
     * If adHelper is still null, it falls back to consent pending and no consent.
     */
    private fun showAdBanner() {
        if (AppSettings.adPage3 == 0) return
        val adLayout = findViewById<LinearLayout>(R.id.process_lin_advertise) ?: return
        val controller =
            AdManager(
                this,
                this,
                adLayout,
                AppSettings.adPage3,
                adHelper?.consentPending ?: true,
                adHelper?.hasConsent ?: false,
            )
        adController = controller
        controller.setCallback(this)
    }

    private fun initAdHelper() {
        adHelper = UMPConsent(
            this,
            this,
            object : UMPConsent.ConsentCallback {
                override fun onConsentResult(hasConsent: Boolean) {
                    showAdBanner()
                }
            },
            false,
        )
    }

    /**
     * Reached either from onCreate when the permission is already held or later from
     * onPermissionGranted. resetTimeName runs before loadPreviewImage so that both loads use the
     * new signature.
     */
    private fun startEditor() {
        viewModel.setChanged(false)
        showProgress(true)
        viewModel.setFilterState(this)
        viewModel.updateTimestamp()
        viewModel.resetTimeName()
        loadPreviewImage()
    }

    /**
     * If the container holds no fragment, the activity closes; otherwise the fragment decides what
     * back does.
     */
    private fun handleBack() {
        val base = getEditorFragment()
        if (base == null) {
            finish()
            return
        }
        base.onBackPressed()
    }

    /**
     * With shown true and delay false, neither branch runs: the busy flag is set, but the overlay
     * keeps whatever visibility it had. If the layout lacks the view, the busy flag is not touched
     * either.
     */
    fun showProgress(shown: Boolean, delay: Boolean = true) {
        val progress = findViewById<View>(R.id.process_lin_progress) ?: return
        viewModel.setBusy(shown)
        when {
            !shown -> {
                progress.visibility = View.GONE
            }
            shown && delay -> {
                progress.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Replaces the whole list chosen by isPrimary, so an empty input clears it. Each landmark's x,
     * y and z become one FacePoint, in input order.
     */
    fun updateItems(items: List<IndexedLandmark>, isPrimary: Boolean) {
        val targetItems = if (isPrimary) primaryItems else secondaryItems
        targetItems.clear()
        items.forEach { item ->
            targetItems.add(FacePoint.from(item.landmark.x, item.landmark.y, item.landmark.z))
        }
    }

    /**
     * Takes ownership of bmp, recycles the previous source and preview, and builds a fresh preview
     * copy of bmp; the early return only narrows the nullable type.
     */
    fun replaceSourceBitmap(bmp: Bitmap) {
        sourceBitmap?.let { if (!it.isRecycled) it.recycle() }
        sourceBitmap = bmp
        previewBitmap?.let { if (!it.isRecycled) it.recycle() }
        previewBitmap = null
        val src = sourceBitmap ?: return
        previewBitmap = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        previewBitmap?.let { Canvas(it).drawBitmap(src, 0f, 0f, null) }
    }

    override fun onPermissionGranted(requestCode: Int) {
        startEditor()
    }

    /**
     * Nothing happens on denial, so the editor never starts and the image is never loaded.
     */
    override fun onPermissionDenied(requestCode: Int) {}

    /**
     * Searches every fragment attached to supportFragmentManager, not only the container, and
     * returns the first one of type T, or null if none matches.
     */
    inline fun <reified T> findFragmentOfType(): T? {
        val fm = supportFragmentManager
        return fm.fragments.firstOrNull { it is T } as? T
    }

    /**
     * Each call puts a new instance into R.id.process_container. AIPaste opens the mix home
     * screen, while AIPasteLegacy opens FragmentAIPaste. NONE and FaceChange fall to else and
     * leave the container unchanged.
     */
    fun showFragment(fragmentName: FragmentName) {
        when (fragmentName) {
            FragmentName.Home ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    HomeFragment(),
                )
            FragmentName.AIPaste ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    AIMixHomeFragment(),
                )
            FragmentName.AIPosition ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    AIMixPositionFragment(),
                )
            FragmentName.AIPasteLegacy ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    AIPasteFragment(),
                )
            FragmentName.WarpTemplate ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    WarpTemplateFragment(),
                )
            FragmentName.Partial ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    PartialFragment(),
                )
            FragmentName.Finetune ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    FinetuneFragment(),
                )
            FragmentName.Hair ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    HairFragment(),
                )
            FragmentName.Filter ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    FilterFragment(),
                )
            FragmentName.Blemish ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    BlemishFragment(),
                )
            FragmentName.Prop ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    PropFragment(),
                )
            FragmentName.PropTemplate ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    PropTemplateFragment(),
                )
            FragmentName.ObdaZa ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    ObdaZaFragment(),
                )
            FragmentName.FreeWarp ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    FreeWarpFragment(),
                )
            FragmentName.Background ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    BackgroundFragment(),
                )
            FragmentName.Flip ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    FlipFragment(),
                )
            FragmentName.Save ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    SaveFragment(),
                )
            FragmentName.Undo ->
                replaceFragment(
                    this,
                    R.id.process_container,
                    UndoFragment(),
                )
            else -> {}
        }
    }

    /**
     * Throws away the current preview and makes a fresh copy of the source at the same size; with
     * no source, the preview stays null.
     */
    fun copySourceToPreview() {
        previewBitmap?.let { if (!it.isRecycled) it.recycle() }
        previewBitmap = null
        val src = sourceBitmap ?: return
        previewBitmap = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        Canvas(previewBitmap!!).drawBitmap(src, 0f, 0f, null)
    }

    /**
     * When no ad is shown, code 0 goes to onAdInterstitialClosed, which forwards it to the
     * fragment in the container.
     */
    override fun onProcessCancelled() {
        // A ready interstitial is shown only in portrait; otherwise the function closes at once.
        if (adController?.isPortrait() == true && adController?.interstitial != null) {
            adController?.showInterstitial()
        } else {
            onAdInterstitialClosed(0)
        }
    }

    /**
     * The nullable cast returns null for an empty container but throws for a fragment of any other
     * type, so every screen placed there must extend BaseFragment.
     */
    fun getEditorFragment(): BaseFragment? =
        supportFragmentManager.findFragmentById(R.id.process_container) as BaseFragment?

    override fun onLoadingChanged(show: Boolean) {}

    /**
     * A missing string extra becomes empty and a missing int becomes 0. If the URI is null,
     * data_array is empty or either size is 0, the error dialog is shown and setup stops before
     * settings, the back handler and consent are set up. extra_array is not checked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_process)
        val intent = intent
        viewModel.imageUri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("uri", Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra("uri")
            }
        viewModel.dataArray = intent.getStringExtra("data_array") ?: ""
        viewModel.imageWidth = intent.getIntExtra("width", 0)
        viewModel.imageHeight = intent.getIntExtra("height", 0)
        viewModel.extraArray = intent.getStringExtra("extra_array") ?: ""
        if (viewModel.imageUri == null ||
            viewModel.dataArray.isEmpty() ||
            viewModel.imageWidth == 0 ||
            viewModel.imageHeight == 0
        ) {
            showErrorDialog(this, R.string.error, R.string.error_data)
            return
        }
        // Settings are loaded before any ad or image code reads adPage3 or getMaxImageSize.
        AppSettings.loadSettings(applicationContext)
        onBackPressedDispatcher.addCallback(this) {
            handleBack()
        }
        initAdHelper()
        // If the permission is not yet held, startEditor waits for onPermissionGranted.
        if (checkPermission()) {
            startEditor()
        }
    }

    override fun onDestroy() {
        // Ads are released before the base class tears the activity down.
        adController?.releaseAds(false)
        super.onDestroy()
    }

    override fun onPause() {
        adController?.pauseBanner(true)
        super.onPause()
    }

    override fun onResume() {
        adController?.resumeBanner()
        super.onResume()
    }

    // Reads only the image size first, then loads the bitmap at the size the editor needs.
    fun loadPreviewImage() {
        if (viewModel.imageUri == null) return
        registerListeners()
        showProgress(true)
        // This first pass decodes only a Size2, whose width and height decide how large the bitmap
        // from the second pass will be.
        Glide.with(
            this,
        ).`as`(Size2::class.java)
            .apply(glideOptions)
            .signature(viewModel.timeName)
            .load(viewModel.imageUri)
            .into(
                object : CustomTarget<Size2>() {
                    override fun onResourceReady(
                        result: Size2,
                        transition: Transition<in Size2>?,
                    ) {
                        // The fitted size is stored in viewModel.imageSize and becomes the target
                        // width and height for startFullSizeLoad.
                        val ratio = AppSettings.getMaxImageSize(this@ProcessActivity)
                        viewModel.imageSize =
                            BitmapUtil.fitSize(
                                result.width,
                                result.height,
                                ratio,
                            )
                        startFullSizeLoad(viewModel.imageSize)
                    }

                    // On failure the overlay is hidden and a toast-style message appears;
                    // registerListeners has already run by this point.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        showProgress(false)
                        showMessage(this@ProcessActivity, "Image load failed! Please try again")
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                },
            )
    }

    /**
     * Runs on Dispatchers.Default because fe.get() blocks until Glide has decoded the bitmap.
     */
    fun startFullSizeLoad(requireBitmapSize: Point) {
        lifecycleScope.launch(Dispatchers.Default) {
            val future =
                Glide.with(this@ProcessActivity).asBitmap().format(DecodeFormat.PREFER_ARGB_8888)
                    .load(viewModel.imageUri).signature(viewModel.timeName)
            val fe = future.submit(requireBitmapSize.x, requireBitmapSize.y)
            try {
                // A mutable ARGB_8888 copy is kept, so editors can draw on it; the bitmap Glide
                // returned is released by clear(fe) in finally.
                val originBitmap = fe.get().copy(Bitmap.Config.ARGB_8888, true)
                val result = createEditorState(originBitmap)
                // The bitmap fields and the UI are changed only on the main thread.
                // currentFragment is reset before onProcessResult records Home.
                withContext(Dispatchers.Main) {
                    sourceBitmap = originBitmap
                    copySourceToPreview()
                    currentFragment = FragmentName.NONE
                    viewModel.setFaceResult(result)
                    onProcessResult(FragmentName.Home)
                    showProgress(false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showProgress(false)
                    showMessage(this@ProcessActivity, "Image load failed! Please try again")
                }
            } finally {
                Glide.with(this@ProcessActivity).clear(fe)
            }
        }
    }

    /**
     * The bundle receives both the decoded bitmap size and the width and height from the intent,
     * together with the data string, and is marked initialized before it is returned.
     */
    fun createEditorState(bmp: Bitmap): FaceInfoBundle =
        FaceInfoBundle(
            bmp.width,
            bmp.height,
            viewModel.dataArray,
            viewModel.imageWidth,
            viewModel.imageHeight,
        ).also {
            it.setInitialized(true)
        }

    // Restores the saved source bitmap; the current one becomes the preview.
    fun loadSourceBitmap() {
        // If neither the temp file nor the old source gives a bitmap, the early return below
        // leaves the temp file, the landmark lists and the view-model state as they were.
        previewBitmap?.let { if (!it.isRecycled) it.recycle() }
        previewBitmap = sourceBitmap
        sourceBitmap = null
        val path = viewModel.getTempBasePath(this)
        if (path != null) {
            val options =
                BitmapFactory.Options().apply {
                    inMutable = true
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
            // Decoded mutable so editors can keep drawing on the restored source; a failed decode
            // leaves it null and falls through to the copy below.
            sourceBitmap = BitmapFactory.decodeFile(path, options)
        }
        if (sourceBitmap == null) {
            val src = previewBitmap ?: return
            sourceBitmap = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
            Canvas(sourceBitmap!!).drawBitmap(src, 0f, 0f, null)
        }
        // The temp file is deleted after it is read, so each saved JPEG can be restored only once.
        FileUtil.INSTANCE.deleteFile(path)
        primaryItems.clear()
        secondaryItems.clear()
        viewModel.resetState()
    }

    // Saves the source bitmap to the temp file and makes the preview the new source.
    fun persistSourceBitmap() {
        // If there is no temp path, nothing is written, but the source is still recycled and
        // replaced by the preview.
        val path = viewModel.getTempBasePath(this)
        if (path != null) {
            sourceBitmap?.let {
                FileUtil.INSTANCE.saveJpeg(path, it)
            }
        }
        sourceBitmap?.let { if (!it.isRecycled) it.recycle() }
        sourceBitmap = previewBitmap
        // previewBitmap stays null afterwards until copySourceToPreview or replaceSourceBitmap
        // makes a new one.
        previewBitmap = null
    }

    /**
     * Prepares the detector, segmenter, assets and editor on every loadPreviewImage call, before
     * the first Glide load starts.
     */
    fun registerListeners() {
        viewModel.prepareDetector(this)
        viewModel.prepareSegmenter(this)
        viewModel.prepareAssets(applicationContext)
        viewModel.prepareEditor(this)
    }

    override fun requestSetBusy(
        shown: Boolean,
        delay: Boolean,
    ) {
        showProgress(shown, delay)
    }

    override fun onAdInterstitialClosed(
        code: Int,
    ) {
        // Does nothing when the container is empty.
        getEditorFragment()?.onAdInterstitialClosed(code)
    }

    /**
     * The name is recorded before the swap, so currentFragment changes even for names that
     * showFragment ignores.
     */
    override fun onProcessResult(name: FragmentName) {
        currentFragment = name
        showFragment(name)
    }

    override fun onAdLoaded(rotating: Boolean) {}

    /**
     * FaceChange has no branch in showFragment, so it leaves the current screen in place.
     */
    enum class FragmentName { NONE, Home, AIPaste, AIPosition, AIPasteLegacy, WarpTemplate, Partial, Finetune, Hair, Filter, Blemish, Flip, Prop, PropTemplate, ObdaZa, FreeWarp, Background, FaceChange, Save, Undo }
}
