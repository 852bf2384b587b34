package com.velvitia.face.follow.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import app.preset.FilterPresets
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.velvitia.face.follow.HamProcessing
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * The app's image processor. No native library exists in this project: every operation works in
 * Kotlin on the bitmaps' pixels. The data-file handling is HamProcessing's.
 */
class NativeProcessor : HamProcessing() {
    // ---- masks (background tool): a mask pixel's value is its alpha times its luminance, 0..255
    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
    private fun lum(c: Int) = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
    private fun maskValues(b: Bitmap) = pixels(b).let { p -> IntArray(p.size) { Color.alpha(p[it]) * lum(p[it]) / 255 } }
    /** White with the value as alpha where the bitmap has alpha, else grey levels. */
    private fun putMask(dst: Bitmap, v: IntArray) = dst.setPixels(IntArray(v.size) {
        if (dst.config == Bitmap.Config.ARGB_8888) Color.argb(v[it], 255, 255, 255) else Color.rgb(v[it], v[it], v[it]) }, 0, dst.width, 0, 0, dst.width, dst.height)

    /** Header "P5 w h 255" / "P6 w h 255" / "P4 w h", then the raw samples. */
    private fun writeNetpbm(path: String, magic: String, w: Int, h: Int, data: ByteArray) =
        FileOutputStream(path).use { it.write("$magic\n$w $h\n${if (magic == "P4") "" else "255\n"}".toByteArray()); it.write(data) }

    private fun readNetpbm(path: String): Triple<Int, Int, ByteArray>? {
        val f = File(path); if (!f.exists()) return null
        DataInputStream(f.inputStream().buffered()).use { s ->
            fun token(): String { val sb = StringBuilder(); var c = s.read()
                while (c == '#'.code || Character.isWhitespace(c)) { if (c == '#'.code) while (c != '\n'.code && c != -1) c = s.read(); c = s.read() }
                while (c != -1 && !Character.isWhitespace(c)) { sb.append(c.toChar()); c = s.read() }
                return sb.toString() }
            val magic = token(); val w = token().toInt(); val h = token().toInt()
            if (magic != "P4") token()
            val n = when (magic) { "P4" -> (w + 7) / 8 * h; "P6" -> w * h * 3; else -> w * h }
            return Triple(w, h, ByteArray(n).also { s.readFully(it) })
        }
    }

    private fun readPGM(path: String): Triple<Int, Int, IntArray>? =
        readNetpbm(path)?.let { (w, h, d) -> Triple(w, h, IntArray(w * h) { d[it].toInt() and 255 }) }

    private fun writePGM(path: String, w: Int, v: IntArray) = writeNetpbm(path, "P5", w, v.size / w, ByteArray(v.size) { v[it].toByte() })

    /** {left, top, width, height} of the values above 0, grown by pad and clamped; empty mask gives the whole image. */
    private fun bounds(v: IntArray, w: Int, h: Int, pad: Int): IntArray {
        var l = w; var t = h; var r = -1; var b = -1
        for (y in 0 until h) for (x in 0 until w) if (v[y * w + x] > 0) { l = min(l, x); r = max(r, x); t = min(t, y); b = max(b, y) }
        if (r < 0) return intArrayOf(0, 0, w, h)
        l = max(0, l - pad); t = max(0, t - pad); r = min(w - 1, r + pad); b = min(h - 1, b + pad)
        return intArrayOf(l, t, r - l + 1, b - t + 1)
    }

    /** Binary morphology with a square of the given radius: max (dilate) or min (erode). */
    private fun morph(v: IntArray, w: Int, h: Int, r: Int, dilate: Boolean): IntArray {
        var cur = v.map { if (it > 127) 255 else 0 }.toIntArray()
        for (pass in 0..1) {
            val out = IntArray(cur.size)
            for (y in 0 until h) for (x in 0 until w) {
                var m = if (dilate) 0 else 255
                for (k in -r..r) {
                    val xx = if (pass == 0) x + k else x; val yy = if (pass == 0) y else y + k
                    val s = if (xx in 0 until w && yy in 0 until h) cur[yy * w + xx] else 0
                    m = if (dilate) max(m, s) else min(m, s)
                }
                out[y * w + x] = m
            }
            cur = out
        }
        return cur
    }

    /** Saves the mask as a colour PPM (base) and a grey PGM (current); returns its bounds padded by one block. */
    fun maskSaveBasePPMAndCurrentPGM(mask: Bitmap, basePath: String, currentPath: String, blockSize: Int): IntArray {
        val v = maskValues(mask); val w = mask.width
        val p = pixels(mask)
        writeNetpbm(basePath, "P6", w, mask.height, ByteArray(p.size * 3) { (p[it / 3] shr (16 - 8 * (it % 3))).toByte() })
        writePGM(currentPath, w, v)
        return bounds(v, w, mask.height, blockSize)
    }

    /** Feathers the current mask by eraser pixels into the trimap PGM; returns the trimap's bounds. */
    fun maskSaveCurrentMaskToPGM(currentPath: String, trimapPath: String, eraser: Int): IntArray {
        val (w, h, v) = readPGM(currentPath) ?: return intArrayOf(0, 0, 0, 0)
        val out = boxBlur(v, w, h, max(0, eraser))
        writePGM(trimapPath, w, out)
        return bounds(out, w, h, 0)
    }

    private fun boxBlur(v: IntArray, w: Int, h: Int, r: Int): IntArray {
        if (r == 0) return v.copyOf()
        var cur = v
        for (pass in 0..1) {
            val out = IntArray(cur.size)
            for (y in 0 until h) for (x in 0 until w) {
                var s = 0; var n = 0
                for (k in -r..r) {
                    val xx = if (pass == 0) x + k else x; val yy = if (pass == 0) y else y + k
                    if (xx in 0 until w && yy in 0 until h) { s += cur[yy * w + xx]; n++ }
                }
                out[y * w + x] = s / n
            }
            cur = out
        }
        return cur
    }

    /** Cuts rect (l, t, w, h) of src, scaled, into dst with the PGM mask as alpha. */
    fun loadMaskPGM(src: Bitmap, dst: Bitmap, pgmPath: String, l: Int, t: Int, w: Int, h: Int, scale: Float) {
        val (mw, mh, m) = readPGM(pgmPath) ?: return
        val out = IntArray(dst.width * dst.height)
        for (y in 0 until dst.height) for (x in 0 until dst.width) {
            val sx = l + (x / scale).toInt(); val sy = t + (y / scale).toInt()
            if (sx !in 0 until min(mw, src.width) || sy !in 0 until min(mh, src.height) || x >= (w * scale) || y >= (h * scale)) continue
            val a = m[sy * mw + sx]
            if (a > 0) out[y * dst.width + x] = (src.getPixel(sx, sy) and 0xffffff) or (a shl 24)
        }
        dst.setPixels(out, 0, dst.width, 0, 0, dst.width, dst.height)
    }

    /** radius > 0 grows the mask, radius < 0 shrinks it. */
    fun maskProcessDilateErode(mask: Bitmap, result: Bitmap, radius: Int) =
        putMask(result, morph(maskValues(mask), mask.width, mask.height, Math.abs(radius), radius > 0))

    /** Keeps only a band of edgeWidth pixels on both sides of the mask's outline. */
    fun maskProcessEdgeWork(mask: Bitmap, result: Bitmap, edgeWidth: Int) {
        val v = maskValues(mask); val w = mask.width; val h = mask.height; val r = max(1, edgeWidth)
        val d = morph(v, w, h, r, true); val e = morph(v, w, h, r, false)
        putMask(result, IntArray(v.size) { d[it] - e[it] })
    }

    /** Fills the holes of the mask: background not reachable from the image border becomes mask. */
    fun processMaskReallocate(mask: Bitmap, result: Bitmap) {
        val w = mask.width; val h = mask.height
        val v = maskValues(mask).map { if (it > 127) 255 else 0 }.toIntArray()
        val outside = BooleanArray(v.size); val stack = ArrayDeque<Int>()
        for (i in v.indices) if ((i % w == 0 || i % w == w - 1 || i < w || i >= v.size - w) && v[i] == 0) { outside[i] = true; stack.add(i) }
        while (stack.isNotEmpty()) {
            val i = stack.removeLast(); val x = i % w
            for (n in intArrayOf(if (x > 0) i - 1 else -1, if (x < w - 1) i + 1 else -1, i - w, i + w))
                if (n in v.indices && !outside[n] && v[n] == 0) { outside[n] = true; stack.add(n) }
        }
        putMask(result, IntArray(v.size) { if (outside[it]) 0 else 255 })
    }

    /** Binary PBM (P4); a mask pixel (value > 127) is stored as 0 (white), the rest as 1 (black). */
    fun savePBM(bitmap: Bitmap, path: String) {
        val w = bitmap.width; val v = maskValues(bitmap); val row = (w + 7) / 8
        val data = ByteArray(row * bitmap.height)
        for (i in v.indices) if (v[i] <= 127) { val y = i / w; val x = i % w; data[y * row + x / 8] = (data[y * row + x / 8].toInt() or (0x80 shr (x % 8))).toByte() }
        writeNetpbm(path, "P4", w, bitmap.height, data)
    }

    /** Reads a PBM written by savePBM into bitmap (white where the mask is, black elsewhere). */
    fun loadPBM(path: String, bitmap: Bitmap): Boolean {
        val (w, h, d) = readNetpbm(path) ?: return false
        if (w != bitmap.width || h != bitmap.height) return false
        val row = (w + 7) / 8
        putMask(bitmap, IntArray(w * h) { i -> if (d[i / w * row + i % w / 8].toInt() and (0x80 shr (i % w % 8)) != 0) 0 else 255 })
        return true
    }

    /** Effects by BackgroundMaskState.EffectType ordinal: 0 normal, 1 gray, 2 blur, 3 sepia, 4 mosaic. */
    fun processBackgroundFilter(src: Bitmap, dst: Bitmap, effect: Int) {
        val w = src.width; val h = src.height; val p = pixels(src)
        val out = when (effect) {
            1 -> IntArray(p.size) { lum(p[it]).let { g -> Color.rgb(g, g, g) } }
            2 -> { val r = max(2, min(w, h) / 60)
                val ch = (0..2).map { c -> boxBlur(IntArray(p.size) { (p[it] shr (16 - 8 * c)) and 255 }, w, h, r) }
                IntArray(p.size) { Color.rgb(ch[0][it], ch[1][it], ch[2][it]) } }
            3 -> IntArray(p.size) { val c = p[it]; val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
                Color.rgb(min(255, (r * 393 + g * 769 + b * 189) / 1000), min(255, (r * 349 + g * 686 + b * 168) / 1000), min(255, (r * 272 + g * 534 + b * 131) / 1000)) }
            4 -> { val s = max(4, min(w, h) / 40); IntArray(p.size) { p[(it / w / s * s) * w + (it % w / s * s)] } }
            else -> p
        }
        val canvasCopy = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
        Canvas(dst).drawBitmap(canvasCopy, Rect(0, 0, w, h), Rect(0, 0, dst.width, dst.height), null)
        canvasCopy.recycle()
    }

    // ---- blemish: dst's masked area becomes src's, shifted by the two patches' colour difference along the mask's rim, feathered to its edge
    override fun blemish(src: Bitmap, dst: Bitmap, mask: Bitmap, cx: Int, cy: Int) {
        val w = dst.width; val s = pixels(src); val d = pixels(dst); val m = maskValues(mask)
        val dist = FloatArray(m.size) { sqrt(((it % w - cx) * (it % w - cx) + (it / w - cy) * (it / w - cy)).toFloat()) }
        var rad = 1f; val ms = IntArray(3); val md = IntArray(3); var n = 0
        for (i in m.indices) if (m[i] > 127) rad = max(rad, dist[i])
        for (i in m.indices) if (m[i] > 127 && dist[i] > rad * 0.75f) { n++
            for (c in 0..2) { ms[c] += (s[i] shr (16 - 8 * c)) and 255; md[c] += (d[i] shr (16 - 8 * c)) and 255 } }
        if (n == 0) return
        for (i in m.indices) if (m[i] > 127) {
            val a = min(1f, (1f - dist[i] / rad) * 3f)
            val ch = IntArray(3) { c -> val sv = ((s[i] shr (16 - 8 * c)) and 255) + (md[c] - ms[c]) / n; val dv = (d[i] shr (16 - 8 * c)) and 255
                (dv + (sv.coerceIn(0, 255) - dv) * a).toInt() }
            d[i] = Color.argb(Color.alpha(d[i]), ch[0], ch[1], ch[2])
        }
        dst.setPixels(d, 0, w, 0, 0, w, dst.height)
    }

    // ---- skin tune (warp template tab): cached result files
    /** Decodes the image file at path into bitmap, scaled to its size. */
    override fun loadBitmapFromFile(path: String, bitmap: Bitmap) {
        val b = BitmapFactory.decodeFile(path) ?: return
        Canvas(bitmap).drawBitmap(b, Rect(0, 0, b.width, b.height), Rect(0, 0, bitmap.width, bitmap.height), null)
        b.recycle()
    }

    /**
     * Smooths skin-coloured pixels of bitmap (blur blended by filterType 0..9 strength), writes the source
     * as tmpPath's PPM and the result as outPath's JPEG for reuse. srcPath is the cached source, used when
     * bitmap is empty.
     */
    override fun startSkinTune(tmpPath: String, outPath: String, srcPath: String, bitmap: Bitmap, filterType: Int) {
        val w = bitmap.width; val h = bitmap.height
        if (pixels(bitmap).all { it == 0 }) loadBitmapFromFile(srcPath, bitmap)
        val p = pixels(bitmap)
        writeNetpbm(tmpPath, "P6", w, h, ByteArray(p.size * 3) { (p[it / 3] shr (16 - 8 * (it % 3))).toByte() })
        val ch = (0..2).map { c -> boxBlur(IntArray(p.size) { (p[it] shr (16 - 8 * c)) and 255 }, w, h, max(1, min(w, h) / 100)) }
        val k = (filterType.coerceIn(0, 9) + 1) / 10f
        for (i in p.indices) {
            val r = Color.red(p[i]); val g = Color.green(p[i]); val b = Color.blue(p[i])
            if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - min(g, b) > 15)
                p[i] = Color.rgb((r + (ch[0][i] - r) * k).toInt(), (g + (ch[1][i] - g) * k).toInt(), (b + (ch[2][i] - b) * k).toInt())
        }
        bitmap.setPixels(p, 0, w, 0, 0, w, h)
        FileOutputStream(outPath).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    // ---- colour filters, hair colour, AI mix and face paste
    /** dst = src through the curves of all channels, then of red, green and blue. */
    fun applyFilter(src: Bitmap, dst: Bitmap, all: IntArray, red: IntArray, green: IntArray, blue: IntArray) {
        val m = FilterPresets.curveTable(all); val r = FilterPresets.curveTable(red)
        val g = FilterPresets.curveTable(green); val b = FilterPresets.curveTable(blue)
        val w = min(src.width, dst.width); val h = min(src.height, dst.height)
        val p = IntArray(w * h).also { src.getPixels(it, 0, w, 0, 0, w, h) }
        for (i in p.indices) {
            val c = p[i]
            p[i] = (c and -0x1000000) or (r[m[(c shr 16) and 255]] shl 16) or (g[m[(c shr 8) and 255]] shl 8) or b[m[c and 255]]
        }
        dst.setPixels(p, 0, w, 0, 0, w, h)
    }

    /** Writes bitmap through a filter's curves as the JPEG "<path><id>.jpg". */
    fun makeFilterPreview(bitmap: Bitmap, path: String?, id: Int, all: IntArray, red: IntArray, green: IntArray, blue: IntArray) {
        if (path == null) return
        val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        applyFilter(bitmap, out, all, red, green, blue)
        FileOutputStream("$path$id.jpg").use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        out.recycle()
    }

    /** Hair likelihood 0..255 of a pixel: dark pixels count, strongly coloured ones less. */
    private fun hairAlpha(c: Int): Int {
        val hi = max(Color.red(c), max(Color.green(c), Color.blue(c))); val lo = min(Color.red(c), min(Color.green(c), Color.blue(c)))
        return ((110 - lum(c)) * 255 / 60 - max(0, hi - lo - 80) * 2).coerceIn(0, 255)
    }

    /** Fills the ALPHA_8 mask (src's size) with the hair likelihood of src's pixels. The trained hair model (in dataDir) is not in this project: colour decides. */
    fun nativeProcessHair(dataDir: String, src: Bitmap, mask: Bitmap) {
        val w = min(src.width, mask.width); val h = min(src.height, mask.height)
        val p = IntArray(w * h).also { src.getPixels(it, 0, w, 0, 0, w, h) }
        mask.setPixels(IntArray(p.size) { hairAlpha(p[it]) shl 24 }, 0, w, 0, 0, w, h)
    }

    /** Saves src's hair mask as a PNG whose alpha is the likelihood. */
    fun nativeSaveHairMask(src: Bitmap, weightPath: String, maskPath: String) {
        val mask = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        nativeProcessHair(weightPath, src, mask)
        FileOutputStream(maskPath).use { mask.compress(Bitmap.CompressFormat.PNG, 100, it) }
        mask.recycle()
    }

    /** Channel blend of base a with colour b: 1 lighten, 3 multiply, 4 average, 9 screen, 10 exclusion, 13 hard light, else the colour. */
    private fun blendChannel(a: Int, b: Int, mode: Int): Int = when (mode) {
        1 -> max(a, b); 3 -> a * b / 255; 4 -> (a + b) / 2; 9 -> 255 - (255 - a) * (255 - b) / 255
        10 -> a + b - 2 * a * b / 255; 13 -> if (b < 128) 2 * a * b / 255 else 255 - 2 * (255 - a) * (255 - b) / 255
        else -> b
    }

    fun nativeApplyHairColor(bmp: Bitmap, mode: Int, r: Int, g: Int, b: Int) {
        val p = pixels(bmp)
        for (i in p.indices) {
            val c = p[i]
            p[i] = Color.argb(Color.alpha(c), blendChannel(Color.red(c), r, mode), blendChannel(Color.green(c), g, mode), blendChannel(Color.blue(c), b, mode))
        }
        bmp.setPixels(p, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    }

    /** Stretches strips of src into dst; rects holds 8 ints a strip: src left, top, width, height, then dst's. */
    fun nativeResize(src: Bitmap, dst: Bitmap, rects: IntArray) {
        val c = Canvas(dst); val p = Paint(Paint.FILTER_BITMAP_FLAG)
        for (i in 0 until rects.size / 8 * 8 step 8) {
            val r = rects
            c.drawBitmap(src, Rect(r[i], r[i + 1], r[i] + r[i + 2], r[i + 1] + r[i + 3]), Rect(r[i + 4], r[i + 5], r[i + 4] + r[i + 6], r[i + 5] + r[i + 7]), p)
        }
    }

    /** {left, top, right, bottom} of the non-transparent pixels; all 0 when there are none. */
    fun getBitmapBoundRect(bitmap: Bitmap): IntArray {
        val w = bitmap.width; val h = bitmap.height; val p = pixels(bitmap)
        var l = w; var t = h; var r = -1; var b = -1
        for (y in 0 until h) for (x in 0 until w) if (p[y * w + x] ushr 24 != 0) { l = min(l, x); r = max(r, x); t = min(t, y); b = max(b, y) }
        return if (r < 0) IntArray(4) else intArrayOf(l, t, r + 1, b + 1)
    }

    /**
     * dst = src inside the face outline of the mesh points x0,y0,x1,y1,... (all of src without points), the
     * outline grown (dilate > 0) or shrunk (< 0) by |dilate| px and its edge blurred by blur px. faceType 2..8 keeps
     * only that paste region's part of the outline's box (as in AI Paste); any other type keeps the whole outline.
     */
    fun nativeAIMixFaceTypeWithDilateBlurMask(src: Bitmap, dst: Bitmap, faceType: Int, points: FloatArray?, dilate: Int, blur: Int) {
        dst.eraseColor(Color.TRANSPARENT)
        val c = Canvas(dst)
        val oval = zalletix.FaceIndexData.FACE_OVAL
        if (points == null || points.size <= 2 * oval.max()) { c.drawBitmap(src, 0f, 0f, null); return }
        val path = Path()
        oval.forEachIndexed { i, k -> if (i == 0) path.moveTo(points[2 * k], points[2 * k + 1]) else path.lineTo(points[2 * k], points[2 * k + 1]) }
        path.close()
        if (faceType in 2..8) RectF().let { b -> path.computeBounds(b, true); val f = tlRegions[faceType]
            c.clipRect(b.left + f[0] * b.width(), b.top + f[1] * b.height(), b.left + f[2] * b.width(), b.top + f[3] * b.height()) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        if (blur > 0) paint.maskFilter = BlurMaskFilter(blur.toFloat(), BlurMaskFilter.Blur.NORMAL)
        c.drawPath(path, paint)
        if (dilate != 0) {
            val edge = if (dilate > 0) paint else Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
            edge.style = Paint.Style.STROKE; edge.strokeWidth = 2f * abs(dilate)
            c.drawPath(path, edge)
        }
    }

    fun nativeAIMixFaceType(src: Bitmap, dst: Bitmap, faceType: Int, points: FloatArray) =
        nativeAIMixFaceTypeWithDilateBlurMask(src, dst, faceType, points, 0, 0)

    // Face paste: face boxes (ratios of their image) of the base and the target, the target image kept at tlTmpPath.
    private var tlTmpPath = ""
    private var tlBaseFace: RectF? = null
    private var tlTargetFace: RectF? = null
    private var tlShown = false
    /** Parts of a face box (left, top, right, bottom ratios) by paste type 0..8: none, face line, inside, eye+brow, eyes, nose, mouth, eye+nose, nose+mouth. */
    private val tlRegions = arrayOf(floatArrayOf(0f, 0f, 0f, 0f), floatArrayOf(0f, 0f, 1f, 1f), floatArrayOf(.15f, .15f, .85f, .9f),
        floatArrayOf(.1f, .1f, .9f, .45f), floatArrayOf(.1f, .22f, .9f, .45f), floatArrayOf(.3f, .35f, .7f, .7f),
        floatArrayOf(.25f, .65f, .75f, .92f), floatArrayOf(.1f, .22f, .9f, .7f), floatArrayOf(.25f, .35f, .75f, .92f))

    private fun tlRegion(face: RectF?, type: Int, w: Int, h: Int): Rect {
        if (face == null) return Rect(0, 0, 1, 1)
        val f = tlRegions[type.coerceIn(0, 8)]
        val r = Rect(((face.left + f[0] * face.width()) * w).toInt(), ((face.top + f[1] * face.height()) * h).toInt(),
            ((face.left + f[2] * face.width()) * w).toInt(), ((face.top + f[3] * face.height()) * h).toInt())
        if (!r.intersect(0, 0, w, h) || r.isEmpty) r.set(0, 0, 1, 1)
        return r
    }

    /** Box of the first face the face detector finds, in ratios of the bitmap's size. */
    private fun tlFindFace(bmp: Bitmap): RectF? {
        if (bmp.width < 2 || bmp.height < 2) return null
        val detector = FaceDetection.getClient(FaceDetectorOptions.Builder().build())
        val task = detector.process(InputImage.fromBitmap(bmp, 0))
        val b = runCatching { Tasks.await(task) }.getOrNull()?.firstOrNull()?.boundingBox.also { detector.close() } ?: return null
        return RectF(b.left.toFloat() / bmp.width, b.top.toFloat() / bmp.height, b.right.toFloat() / bmp.width, b.bottom.toFloat() / bmp.height)
    }

    fun nativeTLGLInit(dataDir: String, tmpImagePath: String) { TLGLDestroy(); tlTmpPath = tmpImagePath }

    fun TLGLDestroy() { tlBaseFace = null; tlTargetFace = null; tlShown = false }

    /** Corners (left-top, right-top, right-bottom, left-bottom) of the face in ratios; all 0 without a face. */
    fun nativeTLGLGetDetectFaceRect(bmp: Bitmap): FloatArray {
        val f = tlFindFace(bmp) ?: return FloatArray(8)
        return floatArrayOf(f.left, f.top, f.right, f.top, f.right, f.bottom, f.left, f.bottom)
    }

    /** Finds the face of the base (the photo) or of the target (kept as the temporary image); 1 when found. */
    fun nativeTLGLDetectFace(bmp: Bitmap, isBase: Boolean): Int {
        val f = tlFindFace(bmp)
        if (isBase) tlBaseFace = f else {
            tlTargetFace = f
            if (f != null) FileOutputStream(tlTmpPath).use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }
        tlShown = false
        return if (f != null) 1 else 0
    }

    /** {left, top, width, height} of the paste type's part of the base face in a w x h base. */
    fun nativeTLGLGetMaskRect(type: Int, w: Int, h: Int): IntArray =
        tlRegion(tlBaseFace, type, w, h).let { intArrayOf(it.left, it.top, it.width(), it.height()) }

    /** Draws the white oval of the paste type's part of the base face into out (w x h) and returns its rect. */
    fun nativeTLGLGetMask(out: Bitmap, w: Int, h: Int, type: Int): IntArray {
        val r = tlRegion(tlBaseFace, type, w, h)
        out.eraseColor(Color.TRANSPARENT)
        Canvas(out).drawOval(RectF(r), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        return intArrayOf(r.left, r.top, r.width(), r.height())
    }

    /** out (w x h) = the type's part of the target face from the image at path, inside a soft oval. */
    fun nativeTLGLGetFinalBitmap2(path: String, type: Int, out: Bitmap, x: Int, y: Int, w: Int, h: Int) {
        out.eraseColor(Color.TRANSPARENT)
        val src = BitmapFactory.decodeFile(path) ?: return
        val c = Canvas(out)
        c.drawOval(RectF(0f, 0f, w.toFloat(), h.toFloat()), Paint(Paint.ANTI_ALIAS_FLAG).apply {
            maskFilter = BlurMaskFilter(min(w, h) / 10f + 1f, BlurMaskFilter.Blur.NORMAL) })
        c.drawBitmap(src, tlRegion(tlTargetFace, type, src.width, src.height), Rect(0, 0, w, h),
            Paint(Paint.FILTER_BITMAP_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN) })
        src.recycle()
    }

    /** out = the (x, y, w, h) part of rendered, kept where mask is opaque. */
    fun nativeTLGLGetFinalBitmap(rendered: Bitmap, mask: Bitmap, out: Bitmap, x: Int, y: Int, w: Int, h: Int) {
        out.eraseColor(Color.TRANSPARENT)
        val c = Canvas(out); val all = Rect(0, 0, out.width, out.height)
        c.drawBitmap(mask, null, all, null)
        c.drawBitmap(rendered, Rect(x, y, x + w, y + h), all, Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN) })
    }

    /** Draws paste over inOut, stretched to (x, y, w, h). */
    fun nativeTLGLProcessPaste2(inOut: Bitmap, paste: Bitmap, x: Int, y: Int, w: Int, h: Int) =
        Canvas(inOut).drawBitmap(paste, null, Rect(x, y, x + w, y + h), Paint(Paint.FILTER_BITMAP_FLAG))

    /** Function 1 drops the target face; no function has a result to report. */
    fun nativeTLGLRequestFunction(function: Int, arg: Int, data: String): Int {
        if (function == 1) { tlTargetFace = null; tlShown = false }
        return 0
    }

    /** 1 once both faces are known (the paste can be shown), else 0. */
    fun nativeTLGLRender(): Int {
        if (tlShown || tlBaseFace == null || tlTargetFace == null) return 0
        tlShown = true
        return 1
    }

    // ---- sketch filters
    /** Reads a colour PPM (P6) into the bitmap's top-left corner. */
    override fun loadImagePPM(bitmap: Bitmap, path: String) {
        val (w, h, d) = readNetpbm(path) ?: return
        val cw = min(w, bitmap.width); val ch = min(h, bitmap.height)
        if (cw <= 0 || ch <= 0 || d.size < w * h * 3) return
        bitmap.setPixels(IntArray(cw * ch) { val o = ((it / cw) * w + it % cw) * 3
            Color.rgb(d[o].toInt() and 255, d[o + 1].toInt() and 255, d[o + 2].toInt() and 255) }, 0, cw, 0, 0, cw, ch)
    }

    /**
     * Pencil sketch of the image file at [path] into [bmOut]: the grey image colour-dodged by its blurred negative,
     * shaded with the [count] pattern files numbered from [firstPattern] ("…1.jpg"), darker tones taking later patterns.
     * [style] widens the blur; the result is also saved as a PPM at [outPath].
     */
    override fun startSketchMultiPattern(path: String, bmOut: Bitmap, firstPattern: String, count: Int, style: Int, outPath: String) {
        val w = bmOut.width; val h = bmOut.height
        val src = BitmapFactory.decodeFile(path)?.let { Bitmap.createScaledBitmap(it, w, h, true) } ?: return
        val g = pixels(src).let { p -> IntArray(p.size) { lum(p[it]) } }
        val blur = boxBlur(IntArray(g.size) { 255 - g[it] }, w, h, max(1, min(w, h) / 200 * (1 + style % 4)))
        val pats = (1..count).mapNotNull { BitmapFactory.decodeFile(firstPattern.removeSuffix("1.jpg") + "$it.jpg") }
        val pp = pats.map { pixels(it) }
        val out = IntArray(g.size) { i ->
            var v = if (blur[i] >= 255) 255 else min(255, g[i] * 255 / (255 - blur[i]))
            if (pats.isNotEmpty()) {
                val k = min(pats.size - 1, (255 - v) * pats.size / 256); val pb = pats[k]
                v = v * lum(pp[k][(i / w) % pb.height * pb.width + (i % w) % pb.width]) / 255
            }
            Color.rgb(v, v, v)
        }
        bmOut.setPixels(out, 0, w, 0, 0, w, h)
        writeNetpbm(outPath, "P6", w, h, ByteArray(out.size * 3) { (out[it / 3] shr (16 - 8 * (it % 3))).toByte() })
    }

    // The GL surface and textures: nothing is drawn here.
    fun nativeTLGLSurfaceCreated() {}
    fun nativeTLGLSurfaceChanged(width: Int, height: Int) {}
    fun nativeTLGLSetTexture(texId: Int, width: Int, height: Int, processed: Boolean) {}

    companion object {
        private val shared by lazy { NativeProcessor() }

        @JvmStatic
        fun getInstance(): NativeProcessor = shared
    }
}
