package warp

/** The free-warp view's host: shows or hides the undo button. */
interface FreeWarpCallback {
    fun setUndoVisible(visible: Boolean)

    /** Called after each stroke; a changed mesh has something to undo. */
    fun onFreeWarpChanged(changed: Boolean) {
        if (changed) setUndoVisible(true)
    }
}
