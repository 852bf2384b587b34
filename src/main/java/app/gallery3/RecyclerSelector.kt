/*
 * Keeps a horizontal RecyclerView's scroll position and its adapter's selected position in step.
 * Call centerRecyclerView first, because updateItemWidth and scrollTo cast the layout manager to
 * BaseLinearLayoutManager. Each method does nothing where a needed view or adapter is null.
 */
package app.gallery3

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import app.consent.DensityUtil
import com.velvitia.face.follow.ui.adapter.BaseLinearLayoutManager

open class RecyclerSelector<VH : BaseTemplateAdapter> {
	var recyclerView: RecyclerView? = null
	var adapter: VH? = null
	
	
	fun centerRecyclerView(windowManager: WindowManager, context: Context) {
		if (recyclerView == null) return
		
		val displayRawMetrics = DisplayMetrics()
		windowManager.defaultDisplay.getMetrics(displayRawMetrics)
		
		val screenWidth = displayRawMetrics.widthPixels
		val mItemWidth = DensityUtil.dpToPx(context, 50)
		// The offset is half the screen width minus half of a 50 dp item: on a 1080 px screen
		// where 50 dp is 150 px, it is 540 - 75 = 465.
		val offset = (screenWidth / 2) - (mItemWidth / 2)
		
		val layoutManager = BaseLinearLayoutManager(context, offset)
		layoutManager.orientation = RecyclerView.HORIZONTAL
		recyclerView!!.layoutManager = layoutManager
	}
	
	fun setRecyclerViewSelection(position: Int, smoothScroll: Boolean = true) {
		if (recyclerView == null || adapter == null) {
			return // Handle null cases
		}
		
		if (position >= 0) {
			adapter!!.selectedPosition = position
			
			// Positions 0 and 1 always jump to 0 through scrollToPosition, whatever smoothScroll says.
			if (position == 0 || position == 1) {
				recyclerView!!.scrollToPosition(0)
			} else {
				if (smoothScroll) {
					recyclerView!!.smoothScrollToPosition(position)
				} else {
					recyclerView!!.scrollToPosition(position)
				}
			}
		} else {
			// Any negative position clears the selection to -1 and returns the list to its start.
			adapter!!.selectedPosition = -1
			
			if (smoothScroll) {
				recyclerView!!.smoothScrollToPosition(0)
			} else {
				recyclerView!!.scrollToPosition(0)
			}
		}
	}
	
	fun scrollTo(position: Int) {
		updateItemWidth()
		recyclerView?.smoothScrollToPosition(position)
		// The selection is set without checking that position is in range.
		adapter?.selectedPosition = position
	}
	
	fun updateItemWidth() {
		if (recyclerView != null && adapter != null) {
			val layoutManager = recyclerView!!.layoutManager as BaseLinearLayoutManager
			// This is skipped once the layout manager reports its center offset as set.
			if (!layoutManager.centerOffsetSet) {
				layoutManager.updateCenterOffset(recyclerView!!.width, adapter!!.itemWidth)
			}
		}
	}
}
