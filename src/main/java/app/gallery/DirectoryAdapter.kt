package app.gallery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.velvitia.face.follow.ui.gallery.MediaStoreData

/** Bucket list of the gallery: one row per directory, its name and its first image. */
class DirectoryAdapter(private val context: Context, private val layoutId: Int, private val textViewId: Int,
                       private val imageViewId: Int, private val items: List<MediaStoreData>) : BaseAdapter() {
    override fun getCount() = items.size
    override fun getItem(position: Int): MediaStoreData? = items.getOrNull(position)
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutId, parent, false)
        val item = items[position]
        view.findViewById<TextView>(textViewId).text = item.bucketName
        Glide.with(context).load(item.uri).centerCrop().into(view.findViewById<ImageView>(imageViewId))
        return view
    }
}
