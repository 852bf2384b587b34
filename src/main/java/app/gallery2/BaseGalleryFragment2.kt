/*
 * Base for gallery pages shown in a pager, where each subclass reacts to becoming visible through
 * onPageSelected. A picked item goes through returnPickedUri, and config decides whether it goes
 * back to the calling activity as a result or to the hosting HGalleryActivity. The launcher
 * created with the fragment sends the results of activities it starts to handleGalleryResult.
 */
package app.gallery2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import com.velvitia.face.follow.HGalleryActivity
import androidx.activity.result.contract.ActivityResultContracts

abstract class BaseGalleryFragment2 : Fragment() {
    val logTag = " [ BaseGFrg ]"
    @JvmField
    var config: PickerConfig? = null
    var pageIndex = -1
    /**
     * This is set up in the property initializer because the Activity Result API needs the
     * registration while the fragment is being set up, not once it is started.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        handleGalleryResult(this, result)
    }

    abstract fun onPageSelected(reload: Boolean)

    /**
     * If config is null or its mode is not 2, a null uri is dropped, and a non-null one is passed
     * on only when the host is HGalleryActivity. In mode 2 the activity finishes with RESULT_OK
     * even when uri is null.
     */
    fun returnPickedUri(pageIndex: Int, uri: Uri?, path: String?) {
        config?.let {
            // mode 2: hand the picked Uri back to the calling activity
            if (it.mode == 2) {
                val intent = Intent()
                intent.data = uri
                requireActivity().setResult(Activity.RESULT_OK, intent)
                requireActivity().finish()
                return
            }
        }
        if (uri == null) return
        val activity = requireActivity()
        if (activity is HGalleryActivity) {
            activity.onUriSelected(uri)
        }
    }

    fun resetPageIndex(i: Int) {
        pageIndex = i
    }

    fun onMediaPicked(pageIndex: Int, uri: Uri?, path: String?) {}
    open fun onGalleryItemClick() {}
    /**
     * This acts only on a RESULT_OK result that has data. A result_type of 2 finishes the host
     * activity, while 1, 0 or any other value leaves it open.
     */
    private fun handleGalleryResult(fragment: Fragment, result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) return
        val data = result.data ?: return
        when (data.getIntExtra("result_type", 0)) {
            1 -> {
                data.getStringExtra("delete_path")
            }
            2 -> {
                data.getStringExtra("start_path")
                fragment.requireActivity().finish()
            }
        }
    }

}
