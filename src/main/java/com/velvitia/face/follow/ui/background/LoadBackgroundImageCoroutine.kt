package com.velvitia.face.follow.ui.background

import android.graphics.Bitmap
import app.brush.BackgroundRenderer

internal fun loadBackgroundImageCoroutine(
    fragmentBackground: FragmentBackground,
    mutableBitmapResult: Bitmap,
    bitmapResult: Bitmap,
) {
    // The progress indicator is hidden first, so it is cleared even when the surface view is not a
    // SurfaceViewBackground.
    fragmentBackground.showProgress(false)
    val surfaceViewBackground = fragmentBackground.getSurfaceView() as? SurfaceViewBackground
    surfaceViewBackground?.let { surface ->
        surface.getMBitmapDraw()?.let { originalBitmap ->
            val matrix = BackgroundRenderer.createCenterCropMatrix(originalBitmap, bitmapResult)
            surface.getMatrixLower().set(matrix)
        }
        fragmentBackground.getSurfaceBackground()?.let { surfaceBackground ->
            surfaceBackground.setBackgroundModeLowerBaseBitmap(mutableBitmapResult)
            surfaceBackground.setBackgroundModeLowerBitmap(bitmapResult)
        }
        val adapter = FragmentBackground.getFilterRecycler(fragmentBackground).getAdapter() as BackgroundAdapter?
        if (adapter != null) {
            // With no mask info, NORMAL is selected. Adapter ids are matched against effect
            // ordinals.
            val effectType = fragmentBackground.getSurfaceBackground()?.getMaskInfo()?.effect ?: BackgroundMaskState.EffectType.NORMAL
            val position = adapter.findPositionById(effectType.ordinal)
            adapter.setSelectedPosition(position)
            adapter.notifyDataSetChanged()
            FragmentBackground.getFilterRecycler(fragmentBackground)?.scrollTo(position)
        }
    }
}
