/*
 * Reallocates the mask area in native code into a new RGB_565 bitmap. It saves the result as the
 * temp file for the given undo id, then shows it through MaskAreaReallocateResultCoroutine on the
 * main thread.
 */
package com.velvitia.face.follow.ui.background

import android.graphics.Bitmap
import app.consent.FileUtil
import com.velvitia.face.follow.util.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MaskAreaReallocateCoroutine(
    private val maskBitmap: Bitmap,
    private val fragment: BackgroundFragment,
    private val uid: Int
) {

    suspend operator fun invoke() {
        val bitmapResult = Bitmap.createBitmap(
            maskBitmap.width, maskBitmap.height, Bitmap.Config.RGB_565
        )
        AppSettings.defaultNativeProcessor.processMaskReallocate(maskBitmap, bitmapResult)

        val fileName = BackgroundMaskState.getUndoTempFileName(uid)
        // Without a path nothing is saved or shown.
        val filePath = FileUtil.INSTANCE.getCropFilePath(fragment.requireContext(), fileName) ?: return
        AppSettings.defaultNativeProcessor.savePBM(bitmapResult, filePath)

        withContext(Dispatchers.Main){
            MaskAreaReallocateResultCoroutine(fragment, bitmapResult).invoke()
        }
    }
}
