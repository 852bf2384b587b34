/*
 * Decodes images from file paths or content Uris at a bounded size, and offers helpers to fit
 * sizes, clamp rectangles, read the window size and rotate bitmaps. loadBitmap first reads only
 * the image bounds, then picks a power-of-two sample size and decodes. It then scales down exactly
 * with fitSize. rotateBitmap and loadBitmap recycle intermediate bitmaps.
 */
package com.velvitia.face.follow.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import java.io.InputStream

/** Bitmap loading and size helpers shared by the gallery, crop and editor screens. */
object BitmapUtil {
    /** Decodes a file path or content/file Uri string with its longer side at most maxSize. */
    fun loadBitmap(context: Context, path: String?, maxSize: Int, config: Bitmap.Config): Bitmap? {
        if (path.isNullOrEmpty()) return null
        // A function because the stream is opened twice, once for the bounds and once for the
        // pixels. A "://" in the string marks a Uri, and anything else is a file path.
        fun open(): InputStream? = if (path.contains("://")) context.contentResolver.openInputStream(Uri.parse(path))
            else java.io.FileInputStream(path)
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // An unreadable file or non-image leaves the bounds unset, giving null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            // Doubles while the halved long side still reaches maxSize. For example, 4000 px with
            // maxSize 1600 gives sample 2, since 4000/4 = 1000 stops the loop; the decode is then
            // 2000 px, which fitSize scales to 1600.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = config }
            val bmp = open()?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
            val size = fitSize(bmp.width, bmp.height, maxSize)
            // The decoded bitmap is recycled unless createScaledBitmap returned the same object.
            if (size.x == bmp.width && size.y == bmp.height) bmp
            else Bitmap.createScaledBitmap(bmp, size.x, size.y, true).also { if (it !== bmp) bmp.recycle() }
        } catch (e: Exception) {
            e.printStackTrace(); null
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    /** Scales w x h so the longer side is maxSize; never enlarges. */
    fun fitSize(width: Int, height: Int, maxSize: Int): Point {
        val longer = maxOf(width, height)
        // Returned unchanged when already within maxSize, or for a non-positive size.
        if (longer <= maxSize || longer <= 0) return Point(width, height)
        val scale = maxSize / longer.toFloat()
        // For example, 3000 x 2000 with maxSize 1600 gives scale 0.5333 and a result of 1600 x
        // 1067. maxOf keeps a very thin side at least 1 px.
        return Point(maxOf(1, Math.round(width * scale)), maxOf(1, Math.round(height * scale)))
    }

    /** The rect limited to a w x h bitmap, at least 1 px in each direction. */
    fun clampRect(width: Int, height: Int, rect: Rect): Rect {
        val l = rect.left.coerceIn(0, width - 1)
        val t = rect.top.coerceIn(0, height - 1)
        // Right and bottom stay at least one past left and top, so the result is never empty. For
        // example, left 120 in a 100-wide bitmap becomes 99, with right 100.
        return Rect(l, t, rect.right.coerceIn(l + 1, width), rect.bottom.coerceIn(t + 1, height))
    }

    fun getWindowSize(activity: Activity): Size {
        // API 30 and above read the current window bounds; older versions use the deprecated
        // display metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = activity.windowManager.currentWindowMetrics.bounds
            return Size(b.width(), b.height())
        }
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.getMetrics(dm)
        return Size(dm.widthPixels, dm.heightPixels)
    }

    fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        // Multiples of 360, including 0 and -360, return the input itself.
        if (degrees % 360 == 0) return bitmap
        val m = Matrix().apply { postRotate(degrees.toFloat()) }
        val out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        // The input is recycled once a new bitmap exists, so callers must keep only the returned
        // one.
        if (out !== bitmap) bitmap.recycle()
        return out
    }
}
