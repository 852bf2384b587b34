package app.preset

/**
 * Tone curves of the colour filters, as control points x0,y0,x1,y1,... (0..255, x rising):
 * firstParam is the curve of all channels, then red, green and blue.
 */
object FilterPresets {
    class Preset(val firstParam: IntArray, val secondParam: IntArray, val thirdParam: IntArray, val fourthParam: IntArray)

    private val I = intArrayOf(0, 0, 255, 255)
    private fun c(vararg p: Int) = p
    private fun p(m: IntArray = I, r: IntArray = I, g: IntArray = I, b: IntArray = I) = Preset(m, r, g, b)

    /** Lookup table of a curve (identity with fewer than two points). */
    fun curveTable(p: IntArray): IntArray = IntArray(256) { i ->
        val n = p.size / 2
        if (n < 2) i else {
            var k = 0
            while (k < n - 2 && i > p[2 * k + 2]) k++
            val x0 = p[2 * k]; val y0 = p[2 * k + 1]; val x1 = p[2 * k + 2]; val y1 = p[2 * k + 3]
            (if (i <= x0) y0 else if (i >= x1) y1 else y0 + (y1 - y0) * (i - x0) / (x1 - x0)).coerceIn(0, 255)
        }
    }

    val Original = p()
    val Peanuts = p(r = c(0, 20, 255, 255), g = c(0, 10, 255, 235), b = c(0, 0, 255, 200))
    val Lemon = p(m = c(0, 0, 128, 140, 255, 255), g = c(0, 0, 128, 140, 255, 255), b = c(0, 0, 255, 210))
    val Carolina = p(r = c(0, 0, 255, 235), b = c(0, 30, 255, 255))
    val Aqua = p(r = c(0, 0, 255, 220), g = c(0, 10, 255, 255), b = c(0, 30, 128, 150, 255, 255))
    val ColdCity = p(m = c(0, 0, 64, 56, 192, 200, 255, 255), r = c(0, 0, 255, 225), b = c(0, 25, 255, 255))
    val Chili = p(r = c(0, 0, 128, 160, 255, 255), g = c(0, 0, 255, 230), b = c(0, 0, 255, 215))
    val Sunset = p(r = c(0, 20, 128, 160, 255, 255), g = c(0, 0, 128, 120, 255, 240), b = c(0, 0, 128, 100, 255, 210))
    val Columbine = p(r = c(0, 15, 255, 245), g = c(0, 0, 255, 225), b = c(0, 25, 255, 255))
    val Rose = p(r = c(0, 30, 255, 255), g = c(0, 0, 255, 235), b = c(0, 15, 255, 240))
    val Sand = p(m = c(0, 20, 255, 245), r = c(0, 10, 255, 250), g = c(0, 5, 255, 235), b = c(0, 0, 255, 205))
    val ButterCream = p(m = c(0, 30, 255, 255), r = c(0, 10, 255, 255), g = c(0, 5, 255, 250), b = c(0, 0, 255, 220))
    val Carnation = p(r = c(0, 25, 128, 150, 255, 255), g = c(0, 0, 255, 240), b = c(0, 20, 255, 245))
    val VintageO = p(m = c(0, 25, 255, 230), r = c(0, 30, 255, 245), g = c(0, 10, 255, 230), b = c(0, 40, 255, 190))
    val Ruby = p(r = c(0, 20, 128, 150, 255, 255), g = c(0, 0, 128, 110, 255, 235), b = c(0, 10, 128, 120, 255, 240))
    val Skyblue = p(r = c(0, 0, 255, 230), g = c(0, 10, 255, 250), b = c(0, 40, 128, 160, 255, 255))
    val Forest = p(m = c(0, 0, 255, 245), r = c(0, 0, 255, 225), g = c(0, 15, 128, 145, 255, 255), b = c(0, 0, 255, 220))
    val Evening = p(m = c(0, 0, 128, 110, 255, 240), r = c(0, 10, 255, 240), g = c(0, 0, 255, 225), b = c(0, 30, 255, 245))
    val Lilac = p(m = c(0, 15, 255, 255), r = c(0, 20, 255, 245), g = c(0, 10, 255, 230), b = c(0, 35, 255, 255))
    val BB = p(m = c(0, 10, 128, 150, 255, 255), r = c(0, 5, 255, 255))
    val Pure = p(m = c(0, 15, 128, 145, 255, 255), b = c(0, 5, 255, 250))
    val Beige = p(m = c(0, 20, 255, 250), r = c(0, 15, 255, 250), g = c(0, 10, 255, 240), b = c(0, 5, 255, 215))
    val Raspberry = p(r = c(0, 25, 128, 150, 255, 255), g = c(0, 0, 128, 105, 255, 230), b = c(0, 20, 128, 135, 255, 250))
    val Honey = p(r = c(0, 15, 128, 150, 255, 255), g = c(0, 5, 128, 135, 255, 245), b = c(0, 0, 128, 100, 255, 200))
    val Vintage = p(m = c(0, 30, 128, 125, 255, 225), r = c(0, 25, 255, 240), g = c(0, 15, 255, 230), b = c(0, 35, 255, 200))
    val Brighten = p(m = c(0, 0, 128, 165, 255, 255))
    val Lomo = p(m = c(0, 0, 64, 45, 192, 215, 255, 255), r = c(0, 0, 128, 140, 255, 255), b = c(0, 20, 255, 230))
    val Retro = p(m = c(0, 35, 255, 225), r = c(0, 20, 255, 245), g = c(0, 20, 255, 235), b = c(0, 30, 255, 190))
    val Yellowpink = p(r = c(0, 20, 255, 255), g = c(0, 10, 128, 140, 255, 245), b = c(0, 0, 128, 120, 255, 230))
    val Vivid = p(m = c(0, 0, 64, 50, 192, 210, 255, 255), r = c(0, 0, 64, 55, 192, 205, 255, 255),
        g = c(0, 0, 64, 55, 192, 205, 255, 255), b = c(0, 0, 64, 55, 192, 205, 255, 255))
    val Vivid2 = p(m = c(0, 0, 64, 40, 192, 220, 255, 255), r = c(0, 0, 128, 140, 255, 255), b = c(0, 0, 128, 120, 255, 245))
    val Summer = p(m = c(0, 10, 128, 150, 255, 255), r = c(0, 5, 255, 255), g = c(0, 10, 255, 250), b = c(0, 0, 255, 225))
    val Daylily = p(r = c(0, 20, 128, 160, 255, 255), g = c(0, 5, 128, 130, 255, 240), b = c(0, 0, 255, 200))
    val BubbleGum = p(r = c(0, 30, 128, 160, 255, 255), g = c(0, 5, 255, 235), b = c(0, 25, 128, 150, 255, 255))
    val Plum = p(r = c(0, 20, 128, 130, 255, 235), g = c(0, 0, 128, 105, 255, 215), b = c(0, 30, 128, 145, 255, 245))
    val Mustard = p(r = c(0, 15, 128, 145, 255, 245), g = c(0, 10, 128, 135, 255, 235), b = c(0, 0, 128, 95, 255, 180))
    val Lake = p(r = c(0, 0, 128, 110, 255, 230), g = c(0, 15, 128, 140, 255, 250), b = c(0, 30, 128, 150, 255, 255))
    val Autumnflower = p(r = c(0, 20, 128, 150, 255, 250), g = c(0, 5, 128, 120, 255, 230), b = c(0, 10, 128, 105, 255, 200))
    val Dayflower = p(r = c(0, 0, 128, 115, 255, 235), g = c(0, 5, 128, 125, 255, 245), b = c(0, 35, 128, 160, 255, 255))
    val Deepsea = p(m = c(0, 0, 128, 115, 255, 240), r = c(0, 0, 128, 95, 255, 210), g = c(0, 15, 128, 130, 255, 240), b = c(0, 40, 128, 155, 255, 255))

    /** Every preset, in the order of the filter list. */
    val all by lazy { listOf(Original, Peanuts, Lemon, Carolina, Aqua, ColdCity, Chili, Sunset, Columbine, Rose, Sand, ButterCream,
        Carnation, VintageO, Ruby, Skyblue, Forest, Evening, Lilac, BB, Pure, Beige, Raspberry, Honey, Vintage, Brighten, Lomo,
        Retro, Yellowpink, Vivid, Vivid2, Summer, Daylily, BubbleGum, Plum, Mustard, Lake, Autumnflower, Dayflower, Deepsea) }
}
