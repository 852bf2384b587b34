package adapters

import android.content.Context
import app.gallery3.BaseTemplateAdapter
import app.gallery3.ItemViewHolder
import com.velvitia.face.follow.ui.aipaste.AiPasteConfig

/** Face parts to paste: icon (selectedId) and name. */
class FaceTypeAdapter(context: Context, itemLayoutRes: Int, imageViewId: Int, textViewId: Int, private val items: ArrayList<AiPasteConfig>)
    : BaseTemplateAdapter(context, itemLayoutRes, imageViewId, textViewId) {

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items.getOrNull(position) ?: return
        holder.imageView.setImageResource(item.selectedId)
        holder.textView.text = item.sampleName
        holder.itemView.isSelected = position == selectedPosition
    }
}
