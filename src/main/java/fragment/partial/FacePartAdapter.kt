package fragment.partial

import android.content.Context
import app.gallery3.BaseTemplateAdapter
import app.gallery3.ItemViewHolder
import app.gallery3.SelectionHolder

/** Face parts of the partial warp: each item's group is its icon, value its name, index its part. */
class FacePartAdapter(context: Context, itemLayoutRes: Int, imageViewId: Int, textViewId: Int, private val items: ArrayList<SelectionHolder>)
    : BaseTemplateAdapter(context, itemLayoutRes, imageViewId, textViewId) {

    /** Sets the part at index, appending it when index is the next free position. */
    fun setItem(index: Int, iconRes: Int, name: String) {
        val item = items.getOrNull(index) ?: SelectionHolder().also { if (index >= items.size) items.add(it) else items[index] = it }
        item.index = index; item.group = iconRes; item.value = name
    }

    fun getItem(position: Int): SelectionHolder? = items.getOrNull(position)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items.getOrNull(position) ?: return
        holder.imageView.setImageResource(item.group)
        holder.textView.text = item.value
        holder.itemView.isSelected = position == selectedPosition
    }
}
