package adapters

import android.content.Context
import app.gallery3.BaseTemplateAdapter
import app.gallery3.ItemViewHolder
import com.bumptech.glide.Glide
import com.velvitia.face.follow.ui.aipaste.AiPasteConfig
import java.io.File

/** Faces to paste: samples show their drawable (selectedId), added images their file (samplePath). */
class MaskAdapter(context: Context, itemLayoutRes: Int, imageViewId: Int, textViewId: Int, private val items: ArrayList<AiPasteConfig>)
    : BaseTemplateAdapter(context, itemLayoutRes, imageViewId, textViewId) {

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items.getOrNull(position) ?: return
        val glide = Glide.with(holder.itemView.context)
        if (item.sourceType == AiPasteConfig.SourceType.SAMPLE) glide.load(item.selectedId).into(holder.imageView)
        else glide.load(File(item.samplePath)).into(holder.imageView)
        holder.textView.text = item.sampleName
        holder.itemView.isSelected = position == selectedPosition
    }
}
