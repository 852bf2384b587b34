package imaging

/** Size helpers for the editor views. */
object BitmapUtils {
    /** The reference length of a w x h area (its shorter side); brush sizes are fractions of it. */
    @JvmStatic
    fun computeScale(w: Int, h: Int): Float = minOf(w, h).toFloat()

    /** The scale that fits content inside a box, from the per-axis ratios: the smaller one. */
    @JvmStatic
    fun fitScale(scaleX: Float, scaleY: Float): Float = minOf(scaleX, scaleY)
}
