package app.gallery2

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.velvitia.face.follow.ui.gallery.MediaStoreData

/** Gallery state shared by HGalleryActivity and its pages: the pick mode and the loaded media. */
class PickerConfig : ViewModel() {
    /** One folder (MediaStore bucket) and its media, newest first. */
    class Folder(val folder: String, val items: List<MediaStoreData>)

    /** 2: hand the picked Uri back to the caller; otherwise the picked image is cropped here. */
    var mode = 0
    var selectMode = false
    private var busy = false
    /** Bumped on every media change, so pages can observe it. */
    val mediaVersion = MutableLiveData(0)
    private var media: List<MediaStoreData>? = null
    /** Kept as one list, so the folder page's adapter sees every reload. */
    private val folders = mutableListOf<Folder>()

    fun getAllMedia(): List<MediaStoreData>? = media
    fun getFolders(): List<Folder> = folders
    /** One entry per folder: its newest media. */
    fun getDirectories(): List<MediaStoreData> = folders.map { it.items.first() }

    fun setLoading(loading: Boolean) {
        busy = loading
    }

    fun isLoading() = busy

    fun setItems(list: List<MediaStoreData>?) {
        media = list
        folders.clear()
        folders += list.orEmpty().groupBy { it.bucketName ?: "" }.map { Folder(it.key, it.value) }
    }

    fun refresh() {
        mediaVersion.value = (mediaVersion.value ?: 0) + 1
    }

    companion object {
        const val defaultLoadType = 0
    }
}
