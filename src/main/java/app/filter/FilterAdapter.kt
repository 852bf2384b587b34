package app.filter

import android.content.Context
import app.gallery3.BaseTemplateAdapter
import app.gallery3.ItemViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import java.io.File

/** Filter list: an item shows its icon resource, or else its preview file (keyed by the session timestamp). */
class FilterAdapter(context: Context, itemLayoutRes: Int, imageViewId: Int, textViewId: Int,
                    private val items: MutableList<Any>, private val thumbSize: Int, private val timestamp: String)
    : BaseTemplateAdapter(context, itemLayoutRes, imageViewId, textViewId) {

    class FilterItem(val type: Int, val id: Int, var imageResId: Int, var imagePath: String, val name: String,
                     val firstParam: IntArray, val secondParam: IntArray, val thirdParam: IntArray, val fourthParam: IntArray)

    fun addItem(type: Int, id: Int, resId: Int, path: String, name: String, p1: IntArray, p2: IntArray, p3: IntArray, p4: IntArray) {
        items.add(FilterItem(type, id, resId, path, name, p1, p2, p3, p4))
    }

    fun clearItems() = items.clear()

    fun getItem(i: Int): FilterItem? = items.getOrNull(i) as? FilterItem

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = getItem(position) ?: return
        holder.textView.text = item.name
        val glide = Glide.with(holder.itemView.context)
        val request = if (item.imageResId != 0) glide.load(item.imageResId)
            else glide.load(File(item.imagePath)).signature(ObjectKey(timestamp + item.imagePath))
        if (thumbSize > 0) request.override(thumbSize).into(holder.imageView) else request.into(holder.imageView)
        holder.itemView.isSelected = position == selectedPosition
    }
}
