package app.alrilin

/** Told which face point a touch selected; -1 when none is (the touchpad is then hidden). */
interface FacePointCallback {
    fun onFacePointHit(index: Int)
}
