package app.gallery2

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.gallery.AllMediaFragment
import app.gallery.RecentMediaFragment
import com.velvitia.face.follow.util.hgallery.MediaGalleryFragment

/** Gallery pages: recent faces, all photos, folders (the order of the tab titles). */
class GalleryPagerAdapter(fm: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fm, lifecycle) {
    override fun getItemCount() = 3

    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> RecentMediaFragment()
        1 -> AllMediaFragment()
        else -> MediaGalleryFragment()
    }
}
