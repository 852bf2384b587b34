/*
 * Finishes a region selection with native steps. It saves the mask to the base and current paths,
 * which yields a rectangle. It then builds a filtered foreground, an editable RGB_565 copy of the
 * source as background, and a mask bitmap read from the current path. The three bitmaps go to the
 * main thread only after every native call has returned.
 */
package com.velvitia.face.follow.ui.background

import android.graphics.Bitmap
import android.view.View
import com.velvitia.face.follow.util.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BackgroundRegionNextCoroutine (
    private val maskBitmap: Bitmap,
    private val maskBasePath: String,
    private val maskCurrentPath: String,
    private val maskState: BackgroundMaskState,
    private val fragment: BackgroundFragment,
    private val sourceBitmap: Bitmap,
    private val view: View
) { suspend operator fun invoke() {
    val defaultNativeProcessor = AppSettings.defaultNativeProcessor

    // The rectangle reaches the surface before the new bitmaps do. The call is skipped if
    // surfaceBackground is null.
    val rect = defaultNativeProcessor.maskSaveBasePPMAndCurrentPGM(
        maskBitmap, maskBasePath, maskCurrentPath, maskState.blockSize
    )
    fragment.surfaceBackground?.setMaskRect(rect)

    // The copy is mutable, so the background can be edited while sourceBitmap stays the filter's
    // input.
    val background = sourceBitmap.copy(Bitmap.Config.RGB_565, true)
    val foreground = Bitmap.createBitmap(
        background.width, background.height, fragment.getBackgroundConfig()
    )
    defaultNativeProcessor.processBackgroundFilter(
        sourceBitmap, foreground, maskState.effect.ordinal
    )

    val size = maskState.getScaledSize(1f)
    val mask = Bitmap.createBitmap(
        size.x, size.y, Bitmap.Config.ARGB_8888
    )
    // This call reads maskCurrentPath, so it must stay after the save call above, which writes to
    // that path.
    defaultNativeProcessor.loadMaskPGM(
        sourceBitmap,
        mask,
        maskCurrentPath,
        maskState.rect.left,
        maskState.rect.top,
        maskState.rect.width(),
        maskState.rect.height(),
        1f
    )

    // Hand the results to the UI thread
    withContext(Dispatchers.Main) {
        processBackgroundRegionNextCoroutine(
            fragment, foreground, mask, background, view, maskState
        )
    }
}}
