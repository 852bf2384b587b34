package app.gallery2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.b_2
import com.velvitia.face.follow.R
import com.velvitia.face.follow.util.hgallery.MediaStoreData
import com.velvitia.face.follow.util.hgallery.MediaStoreLoader
import y3.a_2
import z3.c_2

internal class GalleryFragment : BaseGalleryFragment(),
    a_2.a_3<List<MediaStoreData>> {

    private var viewPager: ViewPager2? = null
    private var pagerAdapter: GalleryPagerAdapter? = null
    private var selectPending = false
    val logTag = " [ FragmentGallery ] "

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        inflateLayout(inflater, container, R.layout.fragment_hg)
        // Kept because inside the page callback below, this refers to the callback object, not the
        // fragment.
        val this_frg = this
        // Reset to false here and set to true in x once loaded data has been stored.
        pickerData().setLoading(false)
        rootView()?.let {
            it.findViewById<View>(R.id.hg_btn_access_permission).visibility = View.GONE
            viewPager = it.findViewById(R.id.hg_pager)
            pagerAdapter = GalleryPagerAdapter(childFragmentManager, lifecycle)
            viewPager?.adapter = pagerAdapter
            viewPager?.s(1, false)
            viewPager?.n(object : ViewPager2.j_2() {
                override fun a(state: Int) {
                    super.a(state)
                }

                override fun b(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    super.b(position, positionOffset, positionOffsetPixels)
                }

                override fun c(position: Int) {
                    super.c(position)
                    // Selection is forwarded only while selectPending is set; positions other than
                    // 0 and 1 are ignored.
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
            val tabConfigStrategy = b_2.b_3 { tab, position ->
                setTabTitle(this_frg, tab, position)
            }
            // Throws if the layout has no hg_pager view, since viewPager comes from findViewById
            // above.
            b_2(tabLayout, viewPager!!, tabConfigStrategy).a()
        }
        a_2.d(this).g(R.id.loader_id_media_store_data, null, this)
        return rootView()
    }

    fun findFragment(pageIndex: Int): BaseGalleryFragment2? {
        // Returns null when no child has this tag yet or it is not a BaseGalleryFragment2.
        val fragment = childFragmentManager.findFragmentByTag("f$pageIndex")
        fragment?.let {
            if (it is BaseGalleryFragment2) return it
        }
        return null
    }

    override fun c(loader: c_2<List<MediaStoreData>>) {
    }

    override fun g(loaderId: Int, args: Bundle?): c_2<List<MediaStoreData>> {
        return MediaStoreLoader(requireContext())
    }

    override fun x(loader: c_2<List<MediaStoreData>>, data: List<MediaStoreData>?) {
        // True when there are no previous items, data is null, or the count changed: 120 items
        // before and 121 now gives true, 120 and 120 gives false.
        val reload =
            if (data != null && pickerData().items() != null) data.size != pickerData().items()!!.size else true
        // Stored before the empty check, so an empty or null result still replaces the previous
        // list.
        pickerData().setItems(data)
        pickerData().refresh()
        pickerData().setLoading(true)
        if (data == null || data.size == 0) {
            galleryActivity()?.showMessage("Data not found.")
            return
        }
        // Each page is notified only if its fragment already exists.
        val frg0 = findFragment(0)
        val frg1 = findFragment(1)
        frg0?.onPageSelected(reload)
        frg1?.onPageSelected(reload)
    }

    companion object {
        private fun fragmentAt(fragment: GalleryFragment, pageIndex: Int): BaseGalleryFragment2? {
            return fragment.findFragment(pageIndex)
        }

        private fun setTabTitle(this_frg: GalleryFragment, tab: TabLayout.i_2, position: Int) {
            // Any position above 1 reuses the second title, so the array needs at least two
            // entries.
            val array = this_frg.resources.getStringArray(R.array.gallery_titles)
            when (position) {
                0 -> {
                    tab.D(array[0])
                }
                1 -> {
                    tab.D(array[1])
                }
                else -> {
                    tab.D(array[1])
                }
            }
        }
    }
}
