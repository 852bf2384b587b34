package geometry

/**
 * Delaunay triangulation built point by point (Bowyer-Watson) inside [superTriangle], which must
 * hold every inserted point. Triangles touching the super-triangle's corners stay in the result.
 */
class Triangulation(superTriangle: Triangle) : Iterable<Triangle> {
    private val triangles = mutableListOf(superTriangle)

    fun insertPoint(p: Vector2) {
        val bad = triangles.filter { it.circumcircleContains(p) }
        val edges = bad.flatMap { listOf(it.a to it.b, it.b to it.c, it.c to it.a) }
        val boundary = edges.filter { e ->
            edges.count { (it.first === e.first && it.second === e.second) || (it.first === e.second && it.second === e.first) } == 1
        }
        triangles.removeAll { t -> bad.any { it === t } }
        boundary.forEach { (u, v) -> triangles.add(Triangle(u, v, p)) }
    }

    override fun iterator(): Iterator<Triangle> = triangles.iterator()
}
