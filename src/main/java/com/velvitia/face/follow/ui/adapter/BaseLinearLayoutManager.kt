/*
 * Adds a smooth scroll that lands the target item centerOffset pixels from the list's start edge
 * at a fixed speed. updateCenterOffset works out the offset that centres one item.
 */
package com.velvitia.face.follow.ui.adapter

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class BaseLinearLayoutManager(mContext: Context, defaultCenterOffset:Int) : LinearLayoutManager(mContext) {
    var hostContext:Context = mContext
    var centerOffset: Int = defaultCenterOffset;

    /**
     * A zero size leaves the earlier offset unchanged. A 1080-pixel container with a 200-pixel
     * item gives 540 - 100 = 440.
     */
    fun updateCenterOffset(containerWidth:Int, itemWidth:Int) {
        if (containerWidth != 0 && itemWidth != 0) {
            centerOffset = containerWidth / 2 - itemWidth / 2;
            centerOffsetSet = true;
        }
    };

    var centerOffsetSet = false;

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val linearSmoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(hostContext) {
            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                return this@BaseLinearLayoutManager.computeScrollVectorForPosition(targetPosition);
            }

            // always snaps to start, then shifts by the center offset
            override fun calculateDxToMakeVisible(view: View, snapPreference: Int): Int {
                // SNAP_TO_START lines up the item's start with the list's start. The added offset
                // then moves the item further in. With an offset of 440 and no padding, a
                // 200-pixel item spans 440 to 640 in a 1080-pixel list.
                return super.calculateDxToMakeVisible(view, SNAP_TO_START) + centerOffset;
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // This value is milliseconds per pixel. At 480 dpi it is about 0.167, so a
                // 1000-pixel scroll takes about 167 ms.
                return SCROLL_SPEED_NUMERATOR / displayMetrics.densityDpi;
            }
        }
        linearSmoothScroller.targetPosition = position;
        startSmoothScroll(linearSmoothScroller);
    }

    companion object {
        const val SCROLL_SPEED_NUMERATOR = 80.0f
        val TAG = BaseLinearLayoutManager::class.java.simpleName
    }
}
