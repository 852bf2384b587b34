package app.gallery3

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

// ViewHolder that looks up its image and text views by the given ids
class ItemViewHolder(itemView: View, imageViewId: Int, textViewId: Int) : RecyclerView.ViewHolder(itemView) {
	
	lateinit var imageView: ImageView
	lateinit var textView: TextView
	
	init {
		// Both ids must exist in itemView with these view types, or construction throws.
		imageView = itemView.findViewById<View>(imageViewId) as ImageView
		textView = itemView.findViewById<View>(textViewId) as TextView
	}
}
