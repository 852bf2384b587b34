package app.effectlist

import android.content.Context
import app.gallery3.BaseTemplateAdapter
import app.gallery3.EffectItem
import app.gallery3.ItemViewHolder
import com.bumptech.glide.Glide

/** The effect/template list of the warp-template tool: icon and name per EffectItem. */
class ItemAdapter(context: Context, itemLayoutRes: Int, imageViewId: Int, textViewId: Int, private val items: ArrayList<EffectItem>)
    : BaseTemplateAdapter(context, itemLayoutRes, imageViewId, textViewId) {

    fun clear() = items.clear()
    fun addItem(item: EffectItem) { items.add(item) }
    fun getItem(i: Int): EffectItem? = items.getOrNull(i)
    fun removeLastItem() { if (items.isNotEmpty()) items.removeAt(items.size - 1) }

    /** Drops the entries saved under key (after its history row was deleted). */
    fun setKey(key: String) {
        items.removeAll { it.key == key }
        if (selectedPosition >= items.size) selectedPosition = -1
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items.getOrNull(position) ?: return
        holder.textView.text = item.name
        Glide.with(holder.itemView.context).load(item.iconRes).into(holder.imageView)
        holder.itemView.isSelected = position == selectedPosition
    }
}
