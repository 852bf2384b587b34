package com.velvitia.face.follow

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.velvitia.face.follow.ui.gallery.MediaStoreData
import common.AdHelper
import common.AdvertiseManager
import common.AppUtil
import gallery.GalleryFragment
import gallery.GalleryPagerAdapter
import gallery.GalleryViewModel

class GalleryActivity : BaseActivity(), View.OnClickListener, LoaderManager.LoaderCallbacks<List<MediaStoreData>>{
    private var viewPager: ViewPager2? = null
    private var pagerAdapter: GalleryPagerAdapter? = null
    var advertise: AdvertiseManager? = null
    var adHelper: AdHelper? = null

    private val LOG_TAG: String = AppUtil.getTag(GalleryActivity::class.java)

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

    override fun onPermissionGranted(id: Int) {
        init()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<MediaStoreData>> {
        return com.velvitia.face.follow.ui.gallery.MediaStoreDataLoader(this)
    }

    override fun onLoadFinished(loader: Loader<List<MediaStoreData>>, data: List<MediaStoreData>?) {
        // Read the old size before setMediaList replaces the list, so the tabs can tell whether
        // the item count changed.
        val oldSize = viewModel.getMediaList()?.size ?: 0
        viewModel.setMediaList(data)
        viewModel.notifyMediaChanged()
        // A null or empty result ends the activity: the caller gets RESULT_CANCELED with
        // EXTRA_LOAD_DATA_FAIL set to 1.
        if(data == null || data.isEmpty()){
            setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_LOAD_DATA_FAIL, 1))
            finish()
        }else{
            // Passes true only when the count differs, e.g. going from 12 to 13 items; the same
            // count passes false.
            findTabFragment(0)?.refreshList(!(oldSize == data.size))
            findTabFragment(1)?.refreshList(!(oldSize == data.size))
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
        // Must come after the adapter is set. Opens on page 1 without a scroll animation.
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
                // Page 0 refreshes without a size change each time it is selected.
                if(position == 0){
                    findTabFragment(0)?.refreshList(false)
                }
            }
        })

        val tabLayout = findViewById<TabLayout>(R.id.hg_tablayout)
        TabLayoutMediator(tabLayout, viewPager!!,
            object : TabLayoutMediator.TabConfigurationStrategy {
                override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                    // Page order differs from array order: page 0 shows titles[2], page 1 shows
                    // titles[0] and page 2 shows titles[1]. The array needs at least 3 entries.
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

        // Started last, so the pager and tabs exist before load results arrive.
        LoaderManager.getInstance(this).initLoader(R.id.loader_id_media_store_data, null, this)
    }

    /**
     * Looks up the tag "f" plus the index, which is how ViewPager2's FragmentStateAdapter tags its
     * fragments for default item ids. Returns null when that page hasn't been created yet or isn't
     * a GalleryFragment.
     */
    private fun findTabFragment(index: Int) : GalleryFragment?{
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
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_gallery)
        viewModel.setLoadType(intent.getIntExtra(EXTRA_LOAD_TYPE, GalleryViewModel.Companion.getDefaultLoadType()))
        initAdHelper()
        // Without permissions, init runs later from onPermissionGranted.
        if(checkPermissions()) {
            init()
        }
    }

    override fun onDestroy() {
        advertise?.destroy(false)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent)
        intent?.let {
            viewModel.setLoadType(it.getIntExtra(EXTRA_LOAD_TYPE, GalleryViewModel.Companion.getDefaultLoadType()))
        }
    }

    override fun onPause() {
        advertise?.pause(true)
        super.onPause()
    }

    override fun onResume() {
        // Selection mode is cleared every time the activity resumes.
        viewModel.setSelectMode(false)
        updateProgress()
        advertise?.resume()
        super.onResume()
    }

    private fun initAdvertise(){
        // Ad mode 0 means no ads are set up.
        if(AppUtil.getAdMode() == 0) return
        val layAd = findViewById<LinearLayout>(R.id.hg_lin_advertise)
        advertise = AdvertiseManager(this, this, layAd
            , AppUtil.getAdMode(),  adHelper?.isBannerEnabled() ?: true, adHelper?.isAdRemoved() ?: false)
    }
    fun initAdHelper(){
        adHelper = AdHelper(this, this, object:
            AdHelper.OnAdListener {
            override fun onAdStateChanged(adOff: Boolean) {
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
}
