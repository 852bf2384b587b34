/*
 * Shows a three-tab pager of device media and passes a chosen image through a crop screen and then
 * FacePointActivity. In onCreate the view model's mode is set from the intent and the consent
 * helper is created. With start_mode 1 the gallery is skipped and the crop opens at once;
 * otherwise init runs once permissions pass. init builds the pager and tabs and starts the media
 * loader, whose results go to the view model and the tab fragments. The crop fields are shared
 * with FragmentPhotos, and a successful FacePointActivity result starts the process screen and
 * finishes this activity.
 */
package com.velvitia.face.follow

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import androidx.activity.viewModels
import android.net.Uri
import android.widget.Toast
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.velvitia.face.follow.ui.gallery.MediaStoreData
import app.consent.AdManager
import app.consent.UMPConsent
import app.consent.FileUtil
import app.consent.IntentHelper
import app.gallery2.BaseGalleryFragment2 as GalleryFragment
import app.gallery2.GalleryPagerAdapter
import app.gallery2.PickerConfig as GalleryViewModel
import androidx.activity.result.contract.ActivityResultContracts
import com.velvitia.face.follow.util.AppSettings
import com.velvitia.face.follow.util.hgallery.FragmentPhotos

/**
 * Implements the loader callbacks so LoaderManager delivers media lists here; init must run before
 * any list arrives.
 */
class HGalleryActivity : BaseActivity(), View.OnClickListener, LoaderManager.LoaderCallbacks<List<MediaStoreData>>{
    private var viewPager: ViewPager2? = null
    private var pagerAdapter: GalleryPagerAdapter? = null
    var advertise: AdManager? = null
    var adHelper: UMPConsent? = null

    private val LOG_TAG: String = AppSettings.buildTag(HGalleryActivity::class.java)

    val viewModel by viewModels<GalleryViewModel>()

    companion object{
        val RESULT_CANCELED = 0
        val RESULT_SELECTED = 1
        val RESULT_MULTI = 2

        val EXTRA_START_PATH = "start_path"
        val EXTRA_RESULT_TYPE = "result_type"
        val EXTRA_DELETE_PATH = "delete_path"
        val EXTRA_LOAD_PATH = "load_path"
        val EXTRA_LOAD_TYPE = "load_type"
        val EXTRA_LOAD_DATA_FAIL = "load_data_fail"

        val MAX_SELECTION = 10
    }

    /**
     * This is the deferred path to init when checkPermissions returned false in onCreate.
     */
    override fun onPermissionGranted(id: Int) {
        init()
    }

    /**
     * The id and args are ignored, so every loader id gets a MediaStoreLoader.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<MediaStoreData>> {
        return com.velvitia.face.follow.ui.gallery.MediaStoreLoader(this)
    }

    override fun onLoadFinished(loader: Loader<List<MediaStoreData>>, data: List<MediaStoreData>?) {
        // Read the old size before setItems replaces the list, so the tabs can tell whether
        // the item count changed.
        val oldSize = viewModel.getAllMedia()?.size ?: 0
        viewModel.setItems(data)
        viewModel.refresh()
        // A null or empty list closes the activity with EXTRA_LOAD_DATA_FAIL set to 1, which lets
        // a caller tell a failed load from a plain cancel.
        if(data == null || data.isEmpty()){
            setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_LOAD_DATA_FAIL, 1))
            finish()
        }else{
            // Each tab gets true only when the count changed: an old size of 0 and a new size of
            // 120 give true, while 120 and 120 give false. Tabs without a matching fragment are
            // skipped.
            findTabFragment(0)?.onPageSelected(!(oldSize == data.size))
            findTabFragment(1)?.onPageSelected(!(oldSize == data.size))
            findTabFragment(2)?.onPageSelected(!(oldSize == data.size))
        }
    }

    override fun onLoaderReset(loader: Loader<List<MediaStoreData>>) {
    }

    /**
     * init viewPager and title..
     */
    fun init(){
        viewPager = findViewById<ViewPager2>(R.id.hg_pager)
        pagerAdapter = GalleryPagerAdapter(supportFragmentManager, lifecycle)
        viewPager?.adapter = pagerAdapter
        // Page 1 is shown first, and its tab label is titles[0] in the mapping below.
        viewPager?.setCurrentItem(1, false)
        viewPager?.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback(){
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Only page 0 is told when it is selected, and always with false.
                if(position == 0){
                    findTabFragment(0)?.onPageSelected(false)
                }
            }
        })

        val tabLayout = findViewById<TabLayout>(R.id.hg_tablayout)
        TabLayoutMediator(tabLayout, viewPager!!,
            object : TabLayoutMediator.TabConfigurationStrategy {
                override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                    // Positions map 0 to titles[2], 1 to titles[0] and 2 to titles[1], so the
                    // array needs at least three entries.
                    val titles = resources.getStringArray(R.array.gallery_titles)
                    when(position){
                        0 -> {
                            tab.text = titles[2]
                        }
                        1 -> {
                            tab.text = titles[0]
                        }
                        2 -> {
                            tab.text = titles[1]
                        }
                        else -> {
                            tab.text = titles[0]
                        }
                    }
                }

            }).attach()

        // initLoader reuses an existing loader with this id, so running init again gets the
        // current data instead of a new query.
        LoaderManager.getInstance(this).initLoader(R.id.loader_id_media_store_data, null, this)
    }

    private fun findTabFragment(index: Int) : GalleryFragment?{
        // Matches the tag ViewPager2's FragmentStateAdapter gives a page whose item id is its
        // position. A missing fragment, or one of another type, gives null.
        val tag = "f$index"
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        if(fragment != null && fragment is GalleryFragment){
            return fragment
        }
        return null
    }

    fun getLogTag(): String {
        return LOG_TAG
    }

    override fun onClick(v: View?) {
        v?.let {
            when(it.id){
                else -> {
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_gallery)
        // Mode is set before init so the loader and fragments see the requested load type.
        viewModel.mode = intent.getIntExtra(EXTRA_LOAD_TYPE, GalleryViewModel.defaultLoadType)
        // The consent helper is created before the start_mode branch, so ads are set up in both
        // modes.
        initAdHelper()
        // start_mode 1: the caller already picked the image, so only the crop opens.
        if (intent.getIntExtra("start_mode", 0) == 1) {
            // On recreation the FragmentManager restores the crop fragment, so it is added only on
            // a fresh start. Returning here skips the permission check, so this mode never builds
            // the pager or starts the loader.
            if (savedInstanceState == null) intent.data?.let { onUriSelected(it) }
            return
        }
        if(checkPermissions()) {
            init()
        }
    }

    override fun onDestroy() {
        advertise?.releaseAds(false)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls, such as the start_mode checks, read the new
        // intent. Only the mode is updated and no reload is started.
        setIntent(intent)
        intent?.let {
            viewModel.mode = it.getIntExtra(EXTRA_LOAD_TYPE, GalleryViewModel.defaultLoadType)
        }
    }

    override fun onPause() {
        advertise?.pauseBanner(true)
        super.onPause()
    }

    override fun onResume() {
        // Resuming clears selection mode and syncs the spinner with the view model's loading flag.
        viewModel.selectMode = false
        updateProgress()
        advertise?.resumeBanner()
        super.onResume()
    }

    private fun initAdvertise(){
        // An adPage1 of 0 turns the banner off. Without a helper, consent counts as pending and
        // not granted.
        if(AppSettings.adPage1 == 0) return
        val layAd = findViewById<LinearLayout>(R.id.hg_lin_advertise)
        advertise = AdManager(this, this, layAd
            , AppSettings.adPage1,  adHelper?.consentPending ?: true, adHelper?.hasConsent ?: false)
    }
    fun initAdHelper(){
        adHelper = UMPConsent(this, this, object:
            UMPConsent.ConsentCallback {
            // adOff is ignored, so the banner is set up after every consent result.
            override fun onConsentResult(adOff: Boolean) {
                initAdvertise()
            }
        }, false)
    }

    /**
     * viewModel progress 값을 참조하여 보여준다.
     */
    fun updateProgress(){
        val progress = viewModel.isLoading()
        findViewById<View>(R.id.hg_lin_progress).visibility = if(progress){
            View.VISIBLE
        } else View.GONE
    }

    override fun onPermissionDenied(id: Int) {
    }

    /**
     * Registered in a property initializer, which meets the rule that launchers are registered
     * before the activity starts.
     */
    private val facePointLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        val uri = data?.getParcelableExtra<Uri>("uri")
        val faces = data?.getStringExtra("data_array")
        setProgressVisible(false, false)
        // The process screen opens only for RESULT_OK with a uri and a non-empty face string. In
        // every case the progress is hidden and, on failure, the user stays here.
        if (result.resultCode == RESULT_OK && uri != null && !faces.isNullOrEmpty()) {
            // Missing width and height default to 0 and a missing extra_array becomes an empty
            // string.
            IntentHelper.instance.startProcessActivity(this, this, uri, faces, data.getIntExtra("width", 0),
                data.getIntExtra("height", 0), data.getStringExtra("extra_array") ?: "")
            finish()
        }
    }

    /** The image being cropped and where the crop is written; read by FragmentPhotos. */
    var cropUri: Uri? = null
    var cropOutputPath: String? = null
    var cropCanceled = false

    fun onUriSelected(uri: Uri) {
        cropUri = uri
        // A fixed file name means each crop overwrites the previous output.
        cropOutputPath = FileUtil.INSTANCE.getCropFilePath(this, "crop_hgallery.jpg")
        // Reset on each new selection. closeCrop sets it to mark that the user left the crop.
        cropCanceled = false
        // Opened straight into the crop (start_mode 1), back leaves the gallery as Cancel does.
        supportFragmentManager.beginTransaction().replace(R.id.hg_frame_crop, FragmentPhotos(), "crop")
            .apply { if (intent.getIntExtra("start_mode", 0) != 1) addToBackStack("crop") }.commitAllowingStateLoss()
    }

    fun setProgressVisible(show: Boolean, blocking: Boolean) {
        viewModel.setLoading(show)
        // When blocking, the clickable progress layer takes touches so the views under it get
        // none.
        findViewById<View>(R.id.hg_lin_progress).isClickable = blocking
        updateProgress()
    }

    fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun closeCrop() {
        cropCanceled = true
        // Opened straight into the crop (start_mode 1): closing it leaves the gallery too.
        if (intent.getIntExtra("start_mode", 0) == 1) finish() else supportFragmentManager.popBackStack()
    }

    fun onCropCompleted(path: String, uri: Uri?) {
        // face_detect and modify_mode are both sent as false. The result comes back in
        // facePointLauncher above.
        val i = Intent(this, FacePointActivity::class.java)
        i.putExtra("path", path)
        i.putExtra("face_detect", false)
        i.putExtra("modify_mode", false)
        facePointLauncher.launch(i)
    }
}
