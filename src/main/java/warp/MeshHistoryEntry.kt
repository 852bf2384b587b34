package warp

/** One free-warp undo step: the mesh vertices before a stroke. */
class MeshHistoryEntry {
    var values: FloatArray? = null
}
