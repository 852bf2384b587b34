package geometry

/** A triangle of a triangulation, as the collection of its three corners. */
class Triangle(val a: Vector2, val b: Vector2, val c: Vector2) : AbstractList<Vector2>() {
    override val size: Int get() = 3

    override fun get(index: Int): Vector2 = when (index) { 0 -> a; 1 -> b; 2 -> c; else -> throw IndexOutOfBoundsException("$index") }

    /** True when [p] lies strictly inside the circle through the three corners. */
    fun circumcircleContains(p: Vector2): Boolean {
        val ax = a[0] - p[0]; val ay = a[1] - p[1]
        val bx = b[0] - p[0]; val by = b[1] - p[1]
        val cx = c[0] - p[0]; val cy = c[1] - p[1]
        val det = (ax * ax + ay * ay) * (bx * cy - cx * by) - (bx * bx + by * by) * (ax * cy - cx * ay) +
            (cx * cx + cy * cy) * (ax * by - bx * ay)
        val orient = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0])
        return det * orient > 0
    }
}
