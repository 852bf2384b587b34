package facedata

import android.graphics.PointF
import app.alrilin.FaceShape
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** A generic frontal 75-point face, used when no face is detected (the user then moves the points). */
object FaceDefaults {
    /** Points on an ellipse at the given angles (degrees, y down), in face units. */
    private fun arc(out: MutableList<PointF>, cx: Float, cy: Float, rx: Float, ry: Float, vararg deg: Float) {
        for (d in deg) out.add(PointF(cx + rx * cos(d * PI / 180).toFloat(), cy + ry * sin(d * PI / 180).toFloat()))
    }

    /**
     * Layout of FaceShape: 1-18 outline (left temple, jaw, right temple, forehead), 19-24 / 25-30
     * brows, 31-38 left eye (31, 35 corners) + 39 pupil, 40 right pupil + 41-48 right eye, 49-55
     * nose, 56-65 outer lips (56, 62 corners), 66-73 inner lips; 74, 75 set by updateCenterPoints.
     */
    fun getDefaultFace75(width: Int, height: Int): FaceShape {
        val p = ArrayList<PointF>()
        arc(p, 0f, 0.05f, 0.5f, 0.62f, *FloatArray(13) { 180f - it * 15f })
        arc(p, 0f, 0.05f, 0.5f, 0.62f, -30f, -60f, -90f, -120f, -150f)
        arc(p, -0.2f, -0.22f, 0.11f, 0.025f, 180f, 240f, 300f, 0f, 60f, 120f)
        arc(p, 0.2f, -0.22f, 0.11f, 0.025f, 180f, 240f, 300f, 0f, 60f, 120f)
        arc(p, -0.2f, -0.1f, 0.09f, 0.035f, 180f, 225f, 270f, 315f, 0f, 45f, 90f, 135f)
        p.add(PointF(-0.2f, -0.1f)); p.add(PointF(0.2f, -0.1f))
        arc(p, 0.2f, -0.1f, 0.09f, 0.035f, 180f, 225f, 270f, 315f, 0f, 45f, 90f, 135f)
        for (xy in floatArrayOf(0f, -0.08f, 0.02f, -0.02f, -0.04f, 0.05f, -0.08f, 0.12f, 0f, 0.15f, 0.08f, 0.12f, 0.04f, 0.05f).toList().chunked(2))
            p.add(PointF(xy[0], xy[1]))
        arc(p, 0f, 0.3f, 0.17f, 0.07f, 180f, 210f, 240f, 270f, 300f, 330f, 0f, 45f, 90f, 135f)
        arc(p, 0f, 0.3f, 0.12f, 0.02f, 225f, 270f, 315f)
        arc(p, 0f, 0.3f, 0.12f, 0.02f, 30f, 60f, 90f, 120f, 150f)
        p.add(PointF(0f, -0.1f)); p.add(PointF(0f, 0.3f))
        val s = 0.55f * min(width, height)
        for (pt in p) pt.set(width / 2f + pt.x * s, height / 2f + pt.y * s)
        return FaceShape(p, width, height).apply { initDefaultRadii(); updateCenterPoints() }
    }
}
