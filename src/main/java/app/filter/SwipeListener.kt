package app.filter

/** Told of a horizontal swipe on the filter surface; a negative velocityX means towards the left. */
interface SwipeListener {
    fun onSwipe(velocityX: Float, velocityY: Float)
}
