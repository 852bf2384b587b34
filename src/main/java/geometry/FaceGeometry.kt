package geometry

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.PointF3D
import kotlin.math.hypot

/** Small geometry helpers of the AI mix. */
object FaceGeometry {
    /** The rect {left, top, right, bottom} clipped to bitmap; null when it is empty. */
    fun getBoundRect(bitmap: Bitmap, bound: IntArray): Rect? {
        if (bound.size < 4) return null
        val r = Rect(bound[0], bound[1], bound[2], bound[3])
        return if (r.intersect(0, 0, bitmap.width, bitmap.height) && !r.isEmpty) r else null
    }

    fun cropBitmap(bitmap: Bitmap, rect: Rect): Bitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())

    fun pointDistance(a: PointF3D, b: PointF3D): Float = hypot(a.x - b.x, a.y - b.y)

    /** Whether a teeth / mouth ratio shows an open mouth (teeth to blend). */
    fun isRatioInRange(ratio: Float): Boolean = ratio in 0.1f..1.0f
}
