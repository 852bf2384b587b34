package zalletix

/** Index tables of the face mesh. */
class FaceIndexData {
    companion object {
        /** The face outline (the mesh's region 1), from the forehead round the face. */
        val FACE_OVAL = intArrayOf(10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, 397, 365, 379, 378, 400, 377,
            152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109)

        /** Triangles filling the outline: a fan from its first point. */
        fun getOutlineIndices(): IntArray = IntArray(3 * (FACE_OVAL.size - 2)) { FACE_OVAL[if (it % 3 == 0) 0 else it / 3 + it % 3] }
    }
}
