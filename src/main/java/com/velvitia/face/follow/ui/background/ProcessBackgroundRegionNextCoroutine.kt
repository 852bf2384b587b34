/*
 * Moves the background editor from the region step to the background step. It hides progress,
 * resets the lower-layer matrix, and installs the original, cropped and cropped-background
 * bitmaps. It then swaps the region toolbox for the background toolbox and reselects the current
 * effect in the filter list.
 */
package com.velvitia.face.follow.ui.background

import android.graphics.Bitmap
import android.view.View
import com.velvitia.face.follow.R

internal fun processBackgroundRegionNextCoroutine(
    fragmentBackground: BackgroundFragment,
    originalBitmap: Bitmap,
    croppedBitmap: Bitmap,
    backgroundCroppedBitmap: Bitmap,
    rootView: View,
    maskInfo: BackgroundMaskState,
) {
    fragmentBackground.showProgress(false)
    val surfaceViewBackground = fragmentBackground.surfaceView as? SurfaceViewBackground
    surfaceViewBackground?.let { surface: SurfaceViewBackground ->
        surface.matrixLower.reset()
        val surfaceBackground = fragmentBackground.surfaceBackground
        surfaceBackground?.setBackgroundModeBitmaps(originalBitmap, croppedBitmap)
        val surfaceBackground2 = fragmentBackground.surfaceBackground
        surfaceBackground2?.setBackgroundModeLowerBaseBitmap(backgroundCroppedBitmap)

        // Only one toolbox is visible at a time.
        rootView.findViewById<android.view.View>(R.id.toolbox_background_region).setVisibility(android.view.View.GONE)
        rootView.findViewById<android.view.View>(R.id.toolbox_background_background).setVisibility(android.view.View.VISIBLE)

        val adapter = BackgroundFragment.getFilterRecycler(fragmentBackground).adapter
        if (adapter != null) {
            // A negative position means no item has this effect id; the selection is kept, but the
            // list still redraws.
            val pos = adapter.findPositionById(maskInfo.effect.ordinal)
            if (pos >= 0) {
                adapter.setSelectedPosition(pos)
            }
            adapter.notifyDataSetChanged()
        }
    }
}
