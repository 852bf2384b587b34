/*
 * Binds each AiMixParams to a row of the base template adapter: Glide loads selectedIndex as a
 * resource for samples, or the file at basePath otherwise; the text shows filePath, and the row at
 * selectedPosition is marked selected.
 */
package com.velvitia.face.follow.ui.aimixhome

import android.content.Context
import app.gallery3.BaseTemplateAdapter
import app.gallery3.ItemViewHolder
import com.bumptech.glide.Glide
import java.io.File

/** Target faces of the AI mix: samples show their drawable (selectedIndex), saved picks their file (basePath). */
class AdapterFace(context: Context, itemLayoutRes: Int, imageViewId: Int, textViewId: Int, private val items: ArrayList<AiMixParams>)
    : BaseTemplateAdapter(context, itemLayoutRes, imageViewId, textViewId) {

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // A position outside the list leaves the holder untouched.
        val item = items.getOrNull(position) ?: return
        val glide = Glide.with(holder.itemView.context)
        if (item.sourceType == AiMixParams.SourceType.SAMPLE) glide.load(item.selectedIndex).into(holder.imageView)
        else glide.load(File(item.basePath)).into(holder.imageView)
        holder.textView.text = item.filePath
        holder.itemView.isSelected = position == selectedPosition
    }
}
