/*
 * Dilates or erodes the mask by radius in native code into a new RGB_565 bitmap. It then opens an
 * undo step and saves the result under that step's temp file name. Last, on the main thread, it
 * passes the bitmap to DilateErodeResultCoroutine.
 */
package com.velvitia.face.follow.ui.background

import android.graphics.Bitmap
import app.consent.FileUtil
import com.velvitia.face.follow.util.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DilateErodeCoroutine (
    private val maskBitmap: Bitmap,
    private val radius: Int,
    private val fragment: BackgroundFragment
) {

    suspend operator fun invoke() {
        val bitmapResult = Bitmap.createBitmap(
            maskBitmap.width, maskBitmap.height, Bitmap.Config.RGB_565
        )
        AppSettings.defaultNativeProcessor.maskProcessDilateErode(maskBitmap, bitmapResult, radius)

        val uid = fragment.maskUndoManager.beginStroke(false)
        val fileName = BackgroundMaskState.getUndoTempFileName(uid)
        // With no file path the method returns early, so the surface keeps its previous mask.
        val filePath = FileUtil.INSTANCE.getCropFilePath(fragment.requireContext(), fileName) ?: return
        AppSettings.defaultNativeProcessor.savePBM(bitmapResult, filePath)

        withContext(Dispatchers.Main){
            DilateErodeResultCoroutine(fragment, bitmapResult).invoke()
        }
    }
}
