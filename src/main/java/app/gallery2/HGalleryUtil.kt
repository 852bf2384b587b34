/*
 * Gets an image's pixel size from a content Uri and corrects it for EXIF orientation, so callers
 * get the size as displayed. getImageSizeFromUri decodes only the bounds, on the IO dispatcher.
 * getOrientedSize then swaps width and height for the quarter-turn orientations. Each function
 * opens and closes its own stream from the ContentResolver.
 */
package app.gallery2

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.InputStream

object HGalleryUtil {

    // Uriのサイズを取得
    suspend fun getImageSizeFromUri(context: Context, uri: Uri): Pair<Int, Int>? =
        withContext(Dispatchers.IO) {
            var width: Int? = null
            var height: Int? = null
            var inputStream: InputStream? = null
            try {
                inputStream = context.contentResolver.openInputStream(uri)
                // With inJustDecodeBounds, decodeStream allocates no pixels and only fills
                // outWidth and outHeight, so a 4000x3000 photo costs a header read rather than a
                // full bitmap.
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeStream(inputStream, null, options)

                width = options.outWidth
                height = options.outHeight
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                inputStream?.close()
            }
            // Both values are set together right after decoding, so null comes back only when
            // opening or decoding threw. That exception is printed, not rethrown.
            if (width != null && height != null) {
                Pair(width, height)
            } else {
                null
            }
        }


    /**
     * EXIF情報から画像の向きを読み取り、必要ならwidth/heightをスワップして返す。
     */
    fun getOrientedSize(context: Context, uri: Uri, width: Int, height: Int): Pair<Int, Int> {
        var finalWidth = width
        var finalHeight = height
        try {
            // If the resolver returns a null stream, the block is skipped and the input size comes
            // back unchanged. use closes the stream either way.
            context.contentResolver.openInputStream(uri)?.use {
                val exif = ExifInterface(it)
                // Only 5, 6, 7 and 8 swap: 4000x3000 with 6 returns 3000x4000; any other value,
                // including the fallback 1, keeps the input.
                when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    // 90度回転・270度回転
                    ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_90,
                    ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface.ORIENTATION_ROTATE_270 -> {
                        finalWidth = height
                        finalHeight = width
                    }
                    else -> {
                        // それ以外の向きの場合は何もしない
                        // finalWidth, finalHeight は初期値のまま
                    }
                }
            }
        } catch (e: IOException) {
            // Only IOException is caught here, so other exceptions, such as those from opening the
            // stream, reach the caller.
            e.printStackTrace()
            // エラー時はデフォルトのままにする
        }
        return Pair(finalWidth, finalHeight)
    }
}
