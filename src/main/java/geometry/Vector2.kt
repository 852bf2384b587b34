package geometry

/** A point of the plane; get(0) is x, get(1) is y. */
class Vector2(private val coords: DoubleArray) {
    constructor(x: Double, y: Double) : this(doubleArrayOf(x, y))

    operator fun get(i: Int): Double = coords[i]
}
