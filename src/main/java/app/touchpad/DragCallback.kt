package app.touchpad

/** Drags on a TouchPadView: the offset from the touch-down point, then the end of the drag. */
interface DragCallback {
    fun onTouchpadDrag(x: Float, y: Float)
    fun onEditCleared() {}
}
