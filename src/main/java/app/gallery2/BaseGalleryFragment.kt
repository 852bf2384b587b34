package app.gallery2

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.velvitia.face.follow.HGalleryActivity

/** Base of the fragments HGalleryActivity hosts: root view, progress, shared picker data, crop state. */
abstract class BaseGalleryFragment : Fragment() {
    /** The image being cropped in the host, where its crop goes, and whether the crop was left. */
    class GalleryState(private val activity: HGalleryActivity?) {
        fun isCanceled(): Boolean = activity?.cropCanceled ?: true
        fun imageUri(): Uri? = activity?.cropUri
        fun outputPath(): String? = activity?.cropOutputPath
    }

    private var root: View? = null

    fun inflateLayout(inflater: LayoutInflater, container: ViewGroup?, layoutId: Int): View? {
        root = inflater.inflate(layoutId, container, false)
        return root
    }

    fun rootView(): View? = root

    fun galleryActivity(): HGalleryActivity? = activity as? HGalleryActivity

    fun galleryState() = GalleryState(galleryActivity())

    fun pickerData(): PickerConfig = ViewModelProvider(requireActivity())[PickerConfig::class.java]

    /** Shows or hides the host's progress overlay; blocking also keeps touches from the views below. */
    fun showProgress(show: Boolean, blocking: Boolean = false) {
        galleryActivity()?.setProgressVisible(show, blocking)
    }

    override fun onDestroyView() {
        root = null
        super.onDestroyView()
    }
}
