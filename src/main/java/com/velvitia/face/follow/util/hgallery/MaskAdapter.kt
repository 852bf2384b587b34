/*
 * Shows the gallery's folders as a list of plain white text rows, each built in code rather than
 * inflated. The holder wires clicks once, when the row is created, and reports the row's current
 * adapter position to the single listener set through setOnItemClickListener. Binding only
 * rewrites the text, so a reused row keeps its click handlers. Events are dropped while no
 * listener is set.
 */
package com.velvitia.face.follow.util.hgallery

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.gallery2.PickerConfig

/** Folder list of the gallery: one row per folder, "name (count)". */
class MaskAdapter(private val context: Context, private val folders: List<PickerConfig.Folder>) :
    RecyclerView.Adapter<MaskAdapter.Holder>() {
    interface ItemListener {
        fun onItemPressed(position: Int, aView: View)
        fun onItemClick(position: Int, view: View)
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var listener: ItemListener? = null

    fun setOnItemClickListener(l: ItemListener) {
        listener = l
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Converts 16 dp to pixels for the padding, e.g. density 2.0 gives 32 px.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        val tv = TextView(context).apply {
            setPadding(pad, pad, pad, pad)
            setTextColor(Color.WHITE)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val h = Holder(tv)
        // The position is read at click time, not at creation, so it stays right after rows move;
        // it can be RecyclerView.NO_POSITION while a row is being removed.
        tv.setOnClickListener { listener?.onItemClick(h.bindingAdapterPosition, it) }
        // Returning true consumes the long press, so a normal click does not also fire.
        tv.setOnLongClickListener { listener?.onItemPressed(h.bindingAdapterPosition, it); true }
        return h
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val f = folders[position]
        // E.g. folder "Camera" with 12 items shows "Camera (12)".
        holder.text.text = "${f.folder} (${f.items.size})"
    }

    override fun getItemCount() = folders.size
}
