package app.alrilin

import android.graphics.PointF

/** Point helpers of the face model; flat arrays hold x,y pairs, landmark n at slot (n - base) * 2. */
object PointArrays {
    /** Moves [b] to the fractions [fx] (x) and [fy] (y) of the way from [a] to [c]. */
    fun smoothPoint(a: PointF, b: PointF, c: PointF, fx: Float, fy: Float) =
        b.set(a.x + (c.x - a.x) * fx, a.y + (c.y - a.y) * fy)

    fun smoothCurve(a: PointF, b: PointF, c: PointF, fx: Float, fy: Float) = smoothPoint(a, b, c, fx, fy)

    @JvmStatic fun getX(a: FloatArray, n: Int, base: Int) = a[(n - base) * 2]

    @JvmStatic fun getY(a: FloatArray, n: Int, base: Int) = a[(n - base) * 2 + 1]

    @JvmStatic fun setX(a: FloatArray, n: Int, base: Int, v: Float) { a[(n - base) * 2] = v }

    @JvmStatic fun setY(a: FloatArray, n: Int, base: Int, v: Float) { a[(n - base) * 2 + 1] = v }

    /** Adds (dx, dy) to landmark [n] (1-based) of an array holding all landmarks. */
    @JvmStatic fun shiftPoint(a: FloatArray, n: Int, dx: Float, dy: Float) {
        a[(n - 1) * 2] += dx
        a[(n - 1) * 2 + 1] += dy
    }
}
