package app.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.gallery2.PickerConfig
import com.velvitia.face.follow.HGalleryActivity
import com.velvitia.face.follow.ui.gallery.MediaStoreData

/** Base of the gallery pages: the media the host loaded, refreshed on every change, and the pick. */
abstract class GalleryBaseFragment : Fragment() {
    /** The host's loaded media; shared by all pages of the activity. */
    fun getViewModel(): PickerConfig = ViewModelProvider(requireActivity())[PickerConfig::class.java]

    fun getActiveItemStore(): PickerConfig = getViewModel()

    open fun refreshItems(reload: Boolean) {}

    open fun onDataChanged(dataChanged: Boolean) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getViewModel().mediaVersion.observe(viewLifecycleOwner) {
            refreshItems(true)
            onDataChanged(true)
        }
    }

    /** Mode 2 hands the Uri back to the caller; otherwise the host crops it. */
    open fun onItemClicked(pageIndex: Int, item: MediaStoreData) {
        val uri = item.uri ?: return
        val host = activity as? HGalleryActivity ?: return
        if (getViewModel().mode == 2) {
            host.setResult(Activity.RESULT_OK, Intent().setData(uri))
            host.finish()
        } else {
            host.onUriSelected(uri)
        }
    }
}
