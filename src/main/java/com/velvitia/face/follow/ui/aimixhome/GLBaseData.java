/*
 * Manages one OpenGL ES 2.0 texture for subclasses. loadTexture uploads a Bitmap and takes over
 * the new texture name, and mDestroy deletes that texture. GLHelper adds GL error checks and
 * direct float buffers for vertex data. toTexCoords turns vertex positions into texture
 * coordinates. All GL calls need a current context on the calling thread.
 */
package com.velvitia.face.follow.ui.aimixhome;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class GLBaseData {

    public static final GLHelper Companion = new GLHelper();
         public static final String TAG = " [ GLBaseData ] ";

    public static final String getTag() {
        return TAG;
    }

    /**
     * 0 means no texture is held; a positive value is a texture this object deletes in mDestroy.
     */
    public int textureId;

    public final void mDestroy() {
        int i = this.textureId;
        if (i > 0) {
            GLES20.glDeleteTextures(1, new int[]{i}, 0);
            this.textureId = 0;
        }
    }

    public final float[] toTexCoords(float[] vertice, float width, float height) {
        // Takes x and y from each xyz triple and divides them by width and height; for example,
        // (50, 30, 0) with width 100 and height 60 gives (0.5, 0.5). Any leftover values beyond
        // the last full triple are ignored.
        float[] floatArray = new float[((vertice.length / 3) * 2)];
        for (int i = 0; i < vertice.length / 3; i++) {
            int i2 = 2 * i;
            int i3 = 3 * i;
            floatArray[i2] = vertice[i3] / width;
            floatArray[i2 + 1] = vertice[i3 + 1] / height;
        }
        return floatArray;
    }

    public final int getTextureId() {
        return this.textureId;
    }

    public final void loadTexture(Bitmap image) {
        int[] iArr = new int[1];
        GLES20.glGenTextures(1, iArr, 0);
        int i = iArr[0];
        // Name 0 is never a valid texture, so a failed generation leaves the current texture in
        // place.
        if (i > 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, i);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // Deletes the previous texture before the new name is stored; if these two steps were
            // reversed, the freshly uploaded texture would be deleted instead.
            mDestroy();
            this.textureId = iArr[0];
        }
    }

    public final void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public static final class GLHelper {
        public GLHelper() {
        }

        public final void checkGlError(String op) {
            // Zero is GL_NO_ERROR; any other code throws, for example 1282 gives "op: glError
            // 0x502".
            int glError = GLES20.glGetError();
            if (glError != 0) {
                String message = op + ": glError 0x" + Integer.toHexString(glError);
                getTag();
                throw new RuntimeException(message);
            }
        }

        public final FloatBuffer createFloatBuffer(float[] values) {
            // Four bytes per float in native byte order, as GL expects. position(0) after put
            // makes readers start at the first value.
            FloatBuffer asFloatBuffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            asFloatBuffer.put(values);
            asFloatBuffer.position(0);
            return asFloatBuffer;
        }

        public final String getTag() {
            return GLBaseData.getTag();
        }
    }
}
