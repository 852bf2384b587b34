/*
 * Maps ML Kit face contours onto the fixed 75-point layout, in the same order and at the same
 * angles that FaceDefaults uses, so detected and default faces share indices. Each contour is
 * gathered as a point list, and around picks the contour point lying closest to each wanted
 * direction from its centre. The nose and the two centre points are built from extremes and
 * midpoints instead. A face missing any needed contour yields null rather than a partial list.
 */
package faceutil

import android.graphics.PointF
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/** Converts an ML Kit face (contours on) to the 75-point FaceShape layout described in facedata.FaceDefaults. */
object FaceUtils {
    /**
     * A contour ML Kit did not return adds nothing, leaving an empty list for the check in
     * extractPoints.
     */
    private fun pts(face: Face, vararg types: Int) = types.flatMap { face.getContour(it)?.points ?: emptyList() }

    private fun center(p: List<PointF>) = PointF(p.map { it.x }.average().toFloat(), p.map { it.y }.average().toFloat())

    /** The point of p nearest to each direction (degrees, y down) seen from p's centre, with the spread normalised. */
    private fun around(p: List<PointF>, vararg deg: Float): List<PointF> {
        val c = center(p)
        // Dividing by the width and height makes a flat contour such as an eye behave like a
        // circle, so 90° lands at the bottom rather than near a corner; the floor of 1 avoids
        // dividing by zero.
        val sx = (p.maxOf { it.x } - p.minOf { it.x }).coerceAtLeast(1f); val sy = (p.maxOf { it.y } - p.minOf { it.y }).coerceAtLeast(1f)
        return deg.map { d ->
            p.minBy { q ->
                val a = atan2((q.y - c.y) / sy, (q.x - c.x) / sx) * 180 / PI
                // Folds the angle gap into 0..180 even for negative values, e.g. a = 170, d = -150
                // gives |(320 + 540) % 360 - 180| = 40.
                val diff = abs(((a - d) % 360 + 540) % 360 - 180)
                diff
            }.let { PointF(it.x, it.y) }
        }
    }

    private fun mid(a: PointF, b: PointF) = PointF((a.x + b.x) / 2, (a.y + b.y) / 2)

    fun extractPoints(face: Face): ArrayList<PointF>? {
        val outline = pts(face, FaceContour.FACE)
        // ML Kit's left is the subject's left, on the right of the image.
        val browL = pts(face, FaceContour.RIGHT_EYEBROW_TOP, FaceContour.RIGHT_EYEBROW_BOTTOM)
        val browR = pts(face, FaceContour.LEFT_EYEBROW_TOP, FaceContour.LEFT_EYEBROW_BOTTOM)
        val eyeL = pts(face, FaceContour.RIGHT_EYE); val eyeR = pts(face, FaceContour.LEFT_EYE)
        val bridge = pts(face, FaceContour.NOSE_BRIDGE); val noseBottom = pts(face, FaceContour.NOSE_BOTTOM)
        val lipsOut = pts(face, FaceContour.UPPER_LIP_TOP, FaceContour.LOWER_LIP_BOTTOM)
        val lipsIn = pts(face, FaceContour.UPPER_LIP_BOTTOM, FaceContour.LOWER_LIP_TOP)
        // Every one of the 75 points needs these contours, so any missing one gives up on the
        // whole face.
        if (listOf(outline, browL, browR, eyeL, eyeR, bridge, noseBottom, lipsOut, lipsIn).any { it.isEmpty() }) return null
        val r = ArrayList<PointF>(75)
        r += around(outline, *FloatArray(13) { 180f - it * 15f })
        r += around(outline, -30f, -60f, -90f, -120f, -150f)
        val brow = floatArrayOf(180f, 240f, 300f, 0f, 60f, 120f)
        r += around(browL, *brow); r += around(browR, *brow)
        val eye = floatArrayOf(180f, 225f, 270f, 315f, 0f, 45f, 90f, 135f)
        val pupilL = center(eyeL); val pupilR = center(eyeR)
        // Order matches the layout: left eye 31-38, left pupil 39, right pupil 40, right eye
        // 41-48.
        r += around(eyeL, *eye); r += pupilL; r += pupilR; r += around(eyeR, *eye)
        val nl = noseBottom.minBy { it.x }; val nr = noseBottom.maxBy { it.x }; val tip = noseBottom.maxBy { it.y }
        val top = bridge.minBy { it.y }; val low = bridge.maxBy { it.y }
        // Seven nose points 49-55: bridge top, bridge middle, left side, left nostril, tip, right
        // nostril, right side.
        r += PointF(top.x, top.y); r += mid(top, low); r += mid(nl, low); r += PointF(nl.x, nl.y); r += PointF(tip.x, tip.y); r += PointF(nr.x, nr.y); r += mid(nr, low)
        r += around(lipsOut, 180f, 210f, 240f, 270f, 300f, 330f, 0f, 45f, 90f, 135f)
        r += around(lipsIn, 225f, 270f, 315f, 30f, 60f, 90f, 120f, 150f)
        // Points 74 and 75: the midpoint between the pupils and the centre of the outer lips.
        r += mid(pupilL, pupilR); r += center(lipsOut)
        return r
    }
}
