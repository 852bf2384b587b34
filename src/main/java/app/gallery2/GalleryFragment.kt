/*
 * Shows two gallery pages in a ViewPager2 with tabs and loads MediaStore entries through a
 * LoaderManager loader. When a load finishes, the list is stored in the shared picker data and
 * both pages are told to refresh. After that first load, swiping to a page also calls that page's
 * onPageSelected(false).
 */
package app.gallery2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.velvitia.face.follow.R
import com.velvitia.face.follow.ui.gallery.MediaStoreData
import com.velvitia.face.follow.ui.gallery.MediaStoreLoader
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

internal class GalleryFragment : BaseGalleryFragment(),
    LoaderManager.LoaderCallbacks<List<MediaStoreData>> {

    private var viewPager: ViewPager2? = null
    private var pagerAdapter: GalleryPagerAdapter? = null
    /**
     * This stays false until the first onLoadFinished, so swipes made before any data arrives do
     * not call a page's onPageSelected.
     */
    private var selectPending = false
    val logTag = " [ FragmentGallery ] "

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        inflateLayout(inflater, container, R.layout.fragment_hg)
        val this_frg = this
        // Reset to false here and set to true in onLoadFinished once loaded data has been stored.
        pickerData().setLoading(false)
        rootView()?.let {
            it.findViewById<View>(R.id.hg_btn_access_permission).visibility = View.GONE
            viewPager = it.findViewById(R.id.hg_pager)
            pagerAdapter = GalleryPagerAdapter(childFragmentManager, lifecycle)
            viewPager?.adapter = pagerAdapter
            // The pager opens on the second page (position 1) without a scroll animation.
            viewPager?.setCurrentItem(1, false)
            viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // this_frg is captured because inside this callback object this refers to the
                    // callback. Positions other than 0 and 1 are ignored.
                    if (selectPending) {
                        when (position) {
                            0 -> {
                                fragmentAt(this_frg, 0)?.onPageSelected(false)
                            }
                            1 -> {
                                fragmentAt(this_frg, 1)?.onPageSelected(false)
                            }
                        }
                    }
                }
            })

            val tabLayout = it.findViewById<TabLayout>(R.id.hg_tablayout)
            val tabConfigStrategy = TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                setTabTitle(this_frg, tab, position)
            }
            // attach has to come after the adapter is set, because TabLayoutMediator throws if the
            // ViewPager2 has no adapter.
            TabLayoutMediator(tabLayout, viewPager!!, tabConfigStrategy).attach()
        }
        // initLoader reuses an existing loader with this id, so after the view is re-created
        // onLoadFinished can deliver the last result again instead of running a new query.
        LoaderManager.getInstance(this).initLoader(R.id.loader_id_media_store_data, null, this)
        return rootView()
    }

    fun findFragment(pageIndex: Int): BaseGalleryFragment2? {
        // This matches the "f" + item id tags that FragmentStateAdapter gives its pages, so it
        // returns null for a page that has not been created yet.
        val fragment = childFragmentManager.findFragmentByTag("f$pageIndex")
        fragment?.let {
            if (it is BaseGalleryFragment2) return it
        }
        return null
    }

    override fun onLoaderReset(loader: Loader<List<MediaStoreData>>) {
    }

    override fun onCreateLoader(loaderId: Int, args: Bundle?): Loader<List<MediaStoreData>> {
        return MediaStoreLoader(requireContext())
    }

    override fun onLoadFinished(loader: Loader<List<MediaStoreData>>, data: List<MediaStoreData>?) {
        // For example, 118 stored items and 120 new ones give true, equal sizes give false, and
        // null on either side gives true.
        val reload =
            if (data != null && pickerData().getAllMedia() != null) data.size != pickerData().getAllMedia()!!.size else true
        // The data is stored before the empty check, so an empty or null result is still passed to
        // setItems.
        pickerData().setItems(data)
        pickerData().refresh()
        pickerData().setLoading(true)
        selectPending = true
        if (data == null || data.size == 0) {
            galleryActivity()?.showMessage("Data not found.")
            return
        }
        val frg0 = findFragment(0)
        val frg1 = findFragment(1)
        frg0?.onPageSelected(reload)
        frg1?.onPageSelected(reload)
    }

    companion object {
        private fun fragmentAt(fragment: GalleryFragment, pageIndex: Int): BaseGalleryFragment2? {
            return fragment.findFragment(pageIndex)
        }

        /**
         * Position 0 gets the first title and every other position gets the second, so
         * gallery_titles needs at least two entries.
         */
        private fun setTabTitle(this_frg: GalleryFragment, tab: TabLayout.Tab, position: Int) {
            val array = this_frg.resources.getStringArray(R.array.gallery_titles)
            when (position) {
                0 -> {
                    tab.setText(array[0])
                }
                1 -> {
                    tab.setText(array[1])
                }
                else -> {
                    tab.setText(array[1])
                }
            }
        }
    }
}
