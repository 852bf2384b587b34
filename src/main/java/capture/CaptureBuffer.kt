/*
 * Renders GL output into an offscreen RGBA texture attached to a frame buffer, then reads it back
 * as an ARGB bitmap. prepare must run first, with a current GL context, because it creates both
 * objects, binds the frame buffer and sets the viewport. clear rebinds the buffer and wipes it to
 * transparent black. getBitmap reads whichever frame buffer is bound at the time, and release
 * unbinds and deletes both names.
 */
package capture

import android.graphics.Bitmap
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Offscreen frame buffer of width x height that GL draws into and that is read back as a bitmap. */
class CaptureBuffer(val width: Int, val height: Int) {
    /**
     * Both names stay 0 until prepare fills them.
     */
    private val ids = IntArray(2) // frame buffer, texture

    fun prepare() {
        GLES20.glGenFramebuffers(1, ids, 0)
        GLES20.glGenTextures(1, ids, 1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[1])
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0])
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[1], 0)
        GLES20.glViewport(0, 0, width, height)
    }

    fun clear() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0])
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    /** The pixels drawn so far (GL rows run bottom-up, so they are flipped). */
    fun getBitmap(): Bitmap {
        val buf = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
        val px = IntArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            // GL row 0 is the bottom row. With height 4, bitmap row 0 reads GL row 3 at byte
            // offset (3 * width + x) * 4.
            val i = ((height - 1 - y) * width + x) * 4
            // Repacks the R, G, B, A bytes as ARGB. Masking with 255 stops bytes above 127 from
            // sign-extending.
            px[y * width + x] = ((buf.get(i + 3).toInt() and 255) shl 24) or ((buf.get(i).toInt() and 255) shl 16) or
                ((buf.get(i + 1).toInt() and 255) shl 8) or (buf.get(i + 2).toInt() and 255)
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, width, 0, 0, width, height) }
    }

    fun release() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glDeleteTextures(1, ids, 1)
        GLES20.glDeleteFramebuffers(1, ids, 0)
    }
}
