package app.mask

import app.alrilin.FaceShape

/** Part layout steps that FaceShape.applyRegion runs after a point of the part was moved. */
object MaskAdapter {
    /** Re-lays out the face contour after one of its points was moved (adjustNose is the contour step). */
    fun applyContour(s: FaceShape) = s.adjustNose()
}
