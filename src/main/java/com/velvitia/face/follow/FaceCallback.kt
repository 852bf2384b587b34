/*
 * Takes the detector's face list, closes the detector and builds the default face for the image
 * size. If any face was found, the one with the largest bounding box is used. Default landmarks 39
 * and 40 are moved by a two-point transform onto the eye contour centers. Landmarks 56 to 73 are
 * then shifted so that their mean lands on the lip center, and the dependent data is recomputed.
 * The activity always receives the detection flag and the shape, whether or not a face was fitted.
 */
package com.velvitia.face.follow

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetector
import facedata.FaceDefaults

/**
 * Detection result of FacePointActivity: the largest face's eye and lip contours place the default
 * face (similarity fit on the pupils, mouth moved onto the lips); without a face the default stays.
 */
class FaceCallback(
    private val image: InputImage, private val detector: FaceDetector, private val startNanos: Long,
    private val activity: FacePointActivity, private val bmp: Bitmap,
) : (List<Face>) -> Unit {
    /**
     * Averages the points of all the named contours together. Returns null when none has points,
     * so callers fall back to guesses based on the box.
     */
    private fun center(face: Face, vararg types: Int): PointF? {
        val pts = types.flatMap { face.getContour(it)?.points ?: emptyList() }
        if (pts.isEmpty()) return null
        return PointF(pts.map { it.x }.average().toFloat(), pts.map { it.y }.average().toFloat())
    }

    override fun invoke(faces: List<Face>) {
        detector.close()
        val shape = FaceDefaults.getDefaultFace75(image.width, image.height)
        // On equal areas the first face wins. An empty list gives null, and the default shape is
        // shown unchanged.
        val face = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }
        if (face != null) {
            val box = face.boundingBox
            // ML Kit's left eye is the subject's, on the right of the image.
            val eyeL = center(face, FaceContour.RIGHT_EYE) ?: PointF(box.left + box.width() * 0.3f, box.top + box.height() * 0.4f)
            // The fallbacks sit at 30% and 70% of the box width and at 40% of its height. For
            // example, a box at left 100 that is 200 wide gives x values of 160 and 240.
            val eyeR = center(face, FaceContour.LEFT_EYE) ?: PointF(box.left + box.width() * 0.7f, box.top + box.height() * 0.4f)
            val l = shape.getLandmark(39); val r = shape.getLandmark(40)
            val m = Matrix()
            // With two point pairs, the matrix is a rotation, uniform scale and translation, so
            // the whole default face follows the eyes without shearing.
            m.setPolyToPoly(floatArrayOf(l.x, l.y, r.x, r.y), 0, floatArrayOf(eyeL.x, eyeL.y, eyeR.x, eyeR.y), 0, 2)
            for (p in shape.landmarks) {
                val a = floatArrayOf(p.x, p.y); m.mapPoints(a); p.set(a[0], a[1])
            }
            center(face, FaceContour.UPPER_LIP_TOP, FaceContour.LOWER_LIP_BOTTOM)?.let { mouth ->
                val lips = (56..73).map { shape.getLandmark(it) }
                // All lip landmarks share one offset, so the lip outline keeps its shape.
                val dx = mouth.x - lips.map { it.x }.average().toFloat()
                val dy = mouth.y - lips.map { it.y }.average().toFloat()
                for (p in lips) p.offset(dx, dy)
            }
            // Called only after both moves, so these see the final landmark positions.
            shape.updateDerivedPoints()
            shape.initDefaultRadii()
            shape.updateCenterPoints()
        }
        activity.faceDetect = face != null
        activity.showFaceResult(bmp, shape)
    }
}
