/*
 * Binds MediaStoreData thumbnails into square grid cells through Glide, and also serves as the
 * preload model and size provider for a RecyclerViewPreloader. The constructor builds one base
 * bitmap request (fit-center, placeholder, a fixed override size, full disk caching). Every bind
 * and every preload clones that request and keys it with a MediaStoreSignature, so an edited file
 * misses the cache. Cell sides are the screen width divided by spanCount. The preload size is
 * captured from the first cell's measured width on its first draw and is null until then. The item
 * list may be null, in which case the count is 0.
 */
package app.gallery

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.MediaStoreSignature
import app.glide.GlideRequest
import app.glide.GlideRequests
import com.velvitia.face.follow.R
import com.velvitia.face.follow.ui.gallery.MediaStoreData
import com.velvitia.face.follow.util.AppSettings
import java.util.Collections

class GalleryAdapter constructor(
    fragmentActivity: FragmentActivity,
    context: Context,
    private var items: List<MediaStoreData>?,
    glideRequest: GlideRequests
) : RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder>(),
    ListPreloader.PreloadSizeProvider<MediaStoreData>,
    ListPreloader.PreloadModelProvider<MediaStoreData> {

    /**
     * Returns null when the list is null or the position is at or past its end; for example,
     * position 10 in a 10-item list gives null.
     */
    fun getItem(position: Int): MediaStoreData? {
        if (items == null || position >= items!!.size)
            return null
        return items!![position]
    }

    override fun getPreloadRequestBuilder(item: MediaStoreData): RequestBuilder<*>? {
        // The signature changes whenever the file's mime type, modified date or orientation
        // changes, so Glide treats an edited file as a new cache key instead of reusing the old
        // bitmap.
        val signature = MediaStoreSignature(item.mimeType, item.dateModified, item.orientation)
        // clone() leaves the shared base builder untouched, so options set on this copy never leak
        // into other requests.
        return requestBuilder
            .clone()
            .signature(signature)
            .load(item.uri)
    }

    override fun getPreloadSize(item: MediaStoreData, adapterPosition: Int, perItemPosition: Int): IntArray? {
        // This is null until the first cell has been measured; Glide's ListPreloader skips an item
        // whose size is null, so nothing is preloaded before then.
        return itemSize
    }

    /**
     * Holds a width-by-width pair taken from the first laid-out cell; the value is written once
     * and never reset.
     */
    private var itemSize: IntArray? = null

    private var activity: FragmentActivity? = null
    private var context: Context
    private var requestBuilder: GlideRequest<Bitmap>
    var autoLoad: Boolean = true
    var thumbSize = 0

    /**
     * When true, position 0 shows a back icon instead of that position's media item.
     */
    var showBackItem: Boolean = false
    var tag: String = AppSettings.buildTag(GalleryAdapter::class.java)

    init {
        this.context = context
        this.activity = fragmentActivity

        // The pixel size of the grid-width dimension caps the decoded bitmap size through
        // override; a single value gives a square target.
        val screenWidth = context.resources.getDimensionPixelSize(R.dimen.gallery_grid_width)

        this.requestBuilder = glideRequest
            .asBitmap()
            .fitCenter()
            .placeholder(R.drawable.placeholder)
            .override(screenWidth)
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
        // Ids come from each item's rowId, so the RecyclerView can keep views matched to items
        // across notifyDataSetChanged.
        setHasStableIds(true)

        // The screen width is read once, at construction. On a 1080 px wide display, each cell
        // becomes 1080 / 4 = 270 px square.
        thumbSize = readScreenWidth(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.fragment_gallery_item, parent, false)
        // Square cells, spanCount of them across the screen width
        view.layoutParams.width = thumbSize / spanCount
        // The height equals the width, so cells stay square whatever the layout file declares.
        view.layoutParams.height = thumbSize / spanCount
        if (itemSize == null) {
            // The first measured cell gives the size used for preloading
            view.viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    // This runs after layout but before drawing, so view.width holds its real
                    // measured value; cells created before the first predraw each add a listener,
                    // but only the first to fire sets itemSize.
                    override fun onPreDraw(): Boolean {
                        if (itemSize == null) {
                            itemSize = intArrayOf(view.width, view.width)
                        }
                        // Removing the listener inside its own callback makes it fire at most once
                        // for each cell.
                        view.viewTreeObserver.removeOnPreDrawListener(this)
                        // Returning true lets the current frame draw.
                        return true
                    }
                })
        }
        return GalleryViewHolder(view)
    }

    /**
     * Drops the first entry equal to msd from a copy of the list, leaving other references to the
     * old list unchanged. It does not notify the RecyclerView, so the caller must do so.
     */
    fun removeItem(msd: MediaStoreData) {
        val tmp = items?.toMutableList()
        if (tmp != null) {
            tmp.remove(msd)
            items = tmp.toList()
        }
    }

    /**
     * Accepts null, which makes the count 0, and forces a full rebind rather than item-level
     * change events.
     */
    fun setItems(items: List<MediaStoreData>?) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * The preloader asks for one item per position, and that item is the one returned here; a null
     * or empty list yields nothing to preload.
     */
    override fun getPreloadItems(position: Int): List<MediaStoreData> {
        if (items == null) {
            return Collections.emptyList()
        }
        if (items!!.isEmpty())
            return Collections.emptyList()
        val url = items!![position]
        return Collections.singletonList(url)
    }

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
        if (items == null) return
        val itemSize = context.resources.getDimensionPixelSize(R.dimen.gallery_grid_width)
        // A null model with no fallback drawable makes Glide show the error drawable, so the back
        // icon appears through the error path.
        if (showBackItem && position == 0) {
            requestBuilder
                .clone()
                .error(R.drawable.icon96_directory_back)
                .load(null as android.net.Uri?)
                .into(holder.thumb)
        } else {
            val item = items!![position]
            val signature =
                MediaStoreSignature(item.mimeType, item.dateModified, item.orientation)
            // into() cancels any earlier request on the same ImageView, so a recycled holder never
            // shows the image of the item it held before.
            requestBuilder
                .clone()
                .signature(signature)
                .load(item.uri)
                .into(holder.thumb)
        }
    }

    override fun getItemCount(): Int =
        if (items != null) items!!.size else 0

    override fun getItemId(position: Int): Long {
        // With a null list the id is 0.
        val item = items?.get(position)
        return item?.rowId ?: 0
    }

    /**
     * Every cell, including the back item, uses the same view type and layout.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    class GalleryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumb: ImageView = itemView.findViewById(R.id.fgi_iv)
    }

    companion object {
        const val spanCount = 4

        /**
         * Returns the default display's width in pixels for the orientation current at the time of
         * the call; later rotation does not change the cached thumbSize.
         */
        private fun readScreenWidth(context: Context): Int {
            val wm: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val outSize = Point()
            display.getSize(outSize)
            return outSize.x
        }
    }
}
