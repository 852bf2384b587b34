package app.gallery3

import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import app.consent.DensityUtil
import com.velvitia.face.follow.ui.adapter.BaseLinearLayoutManager

// Utility class for common RecyclerView layout patterns
class RecyclerLayouts {
	companion object {
		// Method to set up horizontal layout for a RecyclerView with centered RecyclerView logic
		fun setupCenteredLinearLayout(
			recyclerView: RecyclerView,
			windowManager: WindowManager,
			context: android.content.Context
		) {
			val displayRawMetrics = DisplayMetrics()
			windowManager.defaultDisplay.getMetrics(displayRawMetrics)
			
			val screenWidth = displayRawMetrics.widthPixels
			val mItemWidth = DensityUtil.dpToPx(context, 50)
			// Integer division truncates: 1080 px wide with a 150 px item gives 540 - 75 = 465.
			val offset = (screenWidth / 2) - (mItemWidth / 2)
			
			// Create the layout manager with horizontal orientation and offset.
			val layoutManager = BaseLinearLayoutManager(context, offset)
			layoutManager.orientation = RecyclerView.HORIZONTAL
			
			recyclerView.layoutManager = layoutManager
		}
		
		// Method to set up grid layout for a RecyclerView
		fun setupGridLayout(
			recyclerView: RecyclerView,
			windowManager: WindowManager,
			context: android.content.Context,
			spanCount: Int
		) {
			// Builds a vertical grid with spanCount columns; windowManager is not read here.
			val layoutManager = androidx.recyclerview.widget.GridLayoutManager(context, spanCount)
			recyclerView.layoutManager = layoutManager
		}
		
		// Method to set up horizontal layout for a RecyclerView
		fun setupHorizontalLayout(
			recyclerView: RecyclerView,
			windowManager: WindowManager,
			context: android.content.Context
		) {
			// false keeps the items in start-to-end order rather than reversed.
			val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
			recyclerView.layoutManager = layoutManager
			
			// Attach the snap helper to the RecyclerView
			val snapHelper = LinearSnapHelper()
			snapHelper.attachToRecyclerView(recyclerView)
		}
		
		// Method to scroll to a position and update selection
		fun scrollAndSelect(
			recyclerView: RecyclerView,
			position: Int,
			adapter: BaseTemplateAdapter
		) {
			// Only valid after setupCenteredLinearLayout; any other layout manager makes this cast
			// throw.
			val layoutManager = recyclerView.layoutManager as BaseLinearLayoutManager
			if (!layoutManager.centerOffsetSet) {
				// The offset is computed once from the view's measured width, which stays 0 until
				// layout.
				layoutManager.updateCenterOffset(recyclerView.width, adapter.itemWidth)
			}
			recyclerView.smoothScrollToPosition(position)
			// The selection is set even when position is outside the adapter's range.
			adapter.selectedPosition = position
		}
	}
}
