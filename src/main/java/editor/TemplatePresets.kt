package editor

import app.alrilin.FacePair
import app.alrilin.FaceShape
import facedata.FaceDefaults

/**
 * The built-in warp templates (ids 0..19): each is the default face (first) and a reshaped copy (second);
 * morphTo applies their per-point difference to the user's face. Id 0 is the original (no change).
 */
object TemplatePresets {
    /** jaw slim, chin length, eye scale, nose width, mouth width, brow lift (fractions of the face size). */
    private val PRESETS = arrayOf(
        floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f),
        floatArrayOf(0.06f, 0f, 0f, 0f, 0f, 0f), floatArrayOf(0.1f, 0.03f, 0f, 0f, 0f, 0f), floatArrayOf(0f, 0f, 0.12f, 0f, 0f, 0f),
        floatArrayOf(0.05f, 0f, 0.1f, 0f, 0f, 0f), floatArrayOf(0f, 0f, 0f, -0.15f, 0f, 0f), floatArrayOf(0f, 0f, 0f, 0f, 0.12f, 0f),
        floatArrayOf(0f, 0f, 0f, 0f, -0.1f, 0f), floatArrayOf(0f, 0.05f, 0f, 0f, 0f, 0f), floatArrayOf(0f, -0.04f, 0f, 0f, 0f, 0f),
        floatArrayOf(-0.06f, 0f, 0f, 0f, 0f, 0f), floatArrayOf(0f, 0f, 0f, 0f, 0f, 0.03f), floatArrayOf(0f, 0f, -0.1f, 0f, 0f, 0f),
        floatArrayOf(0.08f, 0f, 0.08f, -0.1f, 0f, 0f), floatArrayOf(0.04f, 0.02f, 0.06f, 0f, -0.06f, 0.02f), floatArrayOf(0f, 0f, 0.15f, -0.1f, -0.08f, 0f),
        floatArrayOf(-0.05f, -0.03f, 0f, 0.1f, 0.1f, 0f), floatArrayOf(0.06f, 0.04f, 0.1f, -0.12f, 0.05f, 0.02f), floatArrayOf(0f, 0f, 0.05f, 0.12f, 0f, -0.02f),
        floatArrayOf(0.12f, 0.05f, 0.15f, -0.15f, -0.05f, 0.03f),
    )

    private fun scaleAbout(s: FaceShape, range: IntRange, k: Float, kx: Float = k, ky: Float = k) {
        val pts = range.map { s.getLandmark(it) }
        val cx = pts.map { it.x }.average().toFloat(); val cy = pts.map { it.y }.average().toFloat()
        for (p in pts) p.set(cx + (p.x - cx) * (1 + kx), cy + (p.y - cy) * (1 + ky))
    }

    fun load(pair: FacePair, id: Int) {
        val first = FaceDefaults.getDefaultFace75(1000, 1000)
        val second = FaceShape(first)
        val v = PRESETS[id.coerceIn(0, PRESETS.size - 1)]
        val jaw = v[0]; val chin = v[1]; val eye = v[2]; val nose = v[3]; val mouth = v[4]; val brow = v[5]
        val size = first.getDistance(3, 11).toFloat()
        val midX = first.getLandmark(74).x
        val top = first.getLandmark(1).y; val bottom = first.getLandmark(7).y
        // Jaw and chin: outline points below the temples move toward the middle, more the lower they are.
        for (i in 1..13) {
            val p = second.getLandmark(i)
            val low = ((p.y - top) / (bottom - top)).coerceIn(0f, 1f)
            p.x -= (p.x - midX) * jaw * 2 * low
            p.y += size * chin * low * low
        }
        scaleAbout(second, 31..39, eye); scaleAbout(second, 40..48, eye)
        scaleAbout(second, 49..55, nose, nose, 0f)
        scaleAbout(second, 56..73, mouth, mouth, 0f)
        for (i in 19..30) second.getLandmark(i).offset(0f, -size * brow)
        pair.setFirst(first)
        pair.setSecond(second)
    }
}
