/*
 * Installs a newly loaded background image. Progress is hidden, the lower-layer matrix is
 * center-cropped to the surface's drawn bitmap, and the base and result bitmaps go to the
 * background surface. The filter list's selection is then synced to the surface's current effect.
 */
package com.velvitia.face.follow.ui.background

import android.graphics.Bitmap
import app.brush.BackgroundRenderer

internal fun loadBackgroundImageCoroutine(
    fragmentBackground: BackgroundFragment,
    mutableBitmapResult: Bitmap,
    bitmapResult: Bitmap,
) {
    fragmentBackground.showProgress(false)
    val surfaceViewBackground = fragmentBackground.surfaceView as? SurfaceViewBackground
    // Progress is always hidden, but nothing below runs unless surfaceView is a
    // SurfaceViewBackground.
    surfaceViewBackground?.let { surface ->
        surface.mBitmapDraw?.let { originalBitmap ->
            val matrix = BackgroundRenderer.createCenterCropMatrix(originalBitmap, bitmapResult)
            surface.matrixLower.set(matrix)
        }
        fragmentBackground.surfaceBackground?.let { surfaceBackground ->
            surfaceBackground.setBackgroundModeLowerBaseBitmap(mutableBitmapResult)
            surfaceBackground.setBackgroundModeLowerBitmap(bitmapResult)
        }
        val adapter = BackgroundFragment.getFilterRecycler(fragmentBackground).adapter
        if (adapter != null) {
            // Falls back to NORMAL when there is no surface or mask info, so the list still gets a
            // selection.
            val effectType = fragmentBackground.surfaceBackground?.maskInfo?.effect ?: BackgroundMaskState.EffectType.NORMAL
            // List items are matched by EffectType ordinal, so item ids must equal those ordinals.
            val position = adapter.findPositionById(effectType.ordinal)
            adapter.setSelectedPosition(position)
            adapter.notifyDataSetChanged()
            BackgroundFragment.getFilterRecycler(fragmentBackground)?.scrollTo(position)
        }
    }
}
