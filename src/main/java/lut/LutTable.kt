package lut

import app.preset.FilterPresets
import java.nio.ByteBuffer

/** 256 x 1 RGBA colour lookup tables: the identity and the colour filters' curves. */
class LutTable {
    companion object {
        fun fillIdentity(buffer: ByteBuffer) = fill(buffer, FilterPresets.Original)

        fun fillPreset(buffer: ByteBuffer, index: Int) = fill(buffer, FilterPresets.all[index.coerceIn(0, FilterPresets.all.size - 1)])

        private fun fill(buffer: ByteBuffer, p: FilterPresets.Preset) {
            val m = FilterPresets.curveTable(p.firstParam)
            val r = FilterPresets.curveTable(p.secondParam); val g = FilterPresets.curveTable(p.thirdParam); val b = FilterPresets.curveTable(p.fourthParam)
            buffer.clear()
            for (i in 0 until minOf(256, buffer.capacity() / 4)) buffer.put(r[m[i]].toByte()).put(g[m[i]].toByte()).put(b[m[i]].toByte()).put(255.toByte())
            buffer.position(0)
        }
    }
}
