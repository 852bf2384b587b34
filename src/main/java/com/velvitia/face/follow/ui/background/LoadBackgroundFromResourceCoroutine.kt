/*
 * Sets the lower layer's center-crop matrix from the original and filtered bitmaps, gives both
 * bitmaps to the background surface if it exists, then hides progress.
 */
package com.velvitia.face.follow.ui.background

import android.graphics.Bitmap
import app.brush.BackgroundRenderer

internal fun loadBackgroundFromResourceCoroutine(
    originalBitmap: Bitmap,
    filteredBitmap: Bitmap,
    surfaceViewBackground: SurfaceViewBackground,
    fragmentBackground: BackgroundFragment,
    mutableBitmap: Bitmap,
) {
    val matrix = BackgroundRenderer.createCenterCropMatrix(originalBitmap, filteredBitmap)
    surfaceViewBackground.matrixLower.set(matrix)
    // With no surface, only the matrix is updated and progress hidden.
    fragmentBackground.surfaceBackground?.let { surface ->
        surface.setBackgroundModeLowerBaseBitmap(mutableBitmap)
        surface.setBackgroundModeLowerBitmap(filteredBitmap)
    }
    fragmentBackground.showProgress(false)
}
