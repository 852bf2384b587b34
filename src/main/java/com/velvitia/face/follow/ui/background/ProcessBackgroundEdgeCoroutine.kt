/*
 * Runs the mask edge step. The native processor saves the current mask as a PGM trimap and returns
 * a mask rectangle, and the trimap is read back into a new bitmap sized from the mask state. That
 * bitmap becomes the upper layer on the main thread.
 */
package com.velvitia.face.follow.ui.background

import android.graphics.Bitmap
import com.velvitia.face.follow.util.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun processBackgroundEdgeCoroutine(
    currentMaskPath: String,
    trimapPath: String,
    eraser: Int,
    fragmentBackground: BackgroundFragment,
    maskInfo: BackgroundMaskState,
    bitmap: Bitmap,
) {
    // Must run first, because loadMaskPGM reads the trimap file this call writes.
    val rect = AppSettings.defaultNativeProcessor.maskSaveCurrentMaskToPGM(currentMaskPath, trimapPath, eraser)
    fragmentBackground.surfaceBackground?.setMaskRect(rect)

    // Scale 1.0 gives the mask's full size, matching the factor passed to loadMaskPGM.
    val effectSize = maskInfo.getScaledSize(1.0f)
    val scaledBitmap = Bitmap.createBitmap(effectSize.x, effectSize.y, Bitmap.Config.ARGB_8888)

    AppSettings.defaultNativeProcessor.loadMaskPGM(
        bitmap,
        scaledBitmap,
        trimapPath,
        maskInfo.getRect().left,
        maskInfo.getRect().top,
        maskInfo.getRect().width(),
        maskInfo.getRect().height(),
        1.0f
    )

    // The surface is updated only after the native work finishes.
    withContext(Dispatchers.Main) {
        fragmentBackground.surfaceBackground?.setBackgroundModeUpperBitmap(scaledBitmap)
        fragmentBackground.showProgress(false)
    }
}
