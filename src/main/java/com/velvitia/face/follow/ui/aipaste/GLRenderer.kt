/*
 * Acts as a GLSurfaceView renderer that hands surface setup, resizing and per-frame rendering to
 * AppSettings.defaultNativeProcessor, along with the bitmap, mask, paste, face-detection and
 * texture operations. Results go back through the callback and handler given to setCallback.
 * Surface creation, the new surface size and positive native return codes are posted onto that
 * handler, so the callback runs on the handler's thread rather than the GL thread. Until
 * setCallback supplies a handler, none of these notifications are sent.
 */
package com.velvitia.face.follow.ui.aipaste

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.os.Handler
import com.velvitia.face.follow.util.AppSettings
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.opengles.GL10

class GLRenderer(private val mContext: Context) : GLSurfaceView.Renderer {


    val context: Context
        get() = mContext

    private val mTag = " [ GLRenderer ] "
    val tag: String
        get() = mTag

    /**
     * Set together by setCallback. A callback with a null handler never hears anything, because
     * every notification is posted through the handler.
     */
    private var mCallback: GLBackgroundView.Callback? = null
    private var mHandler: Handler? = null

    fun setCallback(callback: GLBackgroundView.Callback?, handler: Handler?) {
        mCallback = callback
        mHandler = handler
    }

    /**
     * The callback is read when the posted runnable runs, not when it is queued. Clearing it with
     * setCallback in between drops the result, and with no handler nothing is queued.
     */
    fun postResult(request: GLBackgroundView.ResultCode, value: Int) {
        if (mHandler != null) {
            mHandler?.post {
                mCallback?.onResult(
                    request,
                    value
                )
            }
        }
    }

    fun renderFinalBitmap(
        bmpRendered: Bitmap,
        bmpMask: Bitmap,
        bmpOut: Bitmap,
        baseX: Int,
        baseY: Int,
        baseWidth: Int,
        baseHeight: Int
    ) {
        AppSettings.defaultNativeProcessor.nativeTLGLGetFinalBitmap(
            bmpRendered,
            bmpMask,
            bmpOut,
            baseX,
            baseY,
            baseWidth,
            baseHeight
        )
    }

    fun getMask(bmpOut: Bitmap, baseWidth: Int, baseHeight: Int, contourId: Int): IntArray {
        return AppSettings.defaultNativeProcessor.nativeTLGLGetMask(
            bmpOut,
            baseWidth,
            baseHeight,
            contourId
        )
    }

    fun processPaste(
        bmpInOut: Bitmap,
        bmpFinal: Bitmap,
        baseX: Int,
        baseY: Int,
        alpha: Int,
        contourId: Int
    ) {
        AppSettings.defaultNativeProcessor.nativeTLGLProcessPaste2(
            bmpInOut,
            bmpFinal,
            baseX,
            baseY,
            alpha,
            contourId
        )
    }

    fun detectFace(bmp: Bitmap, isPortrait: Boolean): Int {
        return AppSettings.defaultNativeProcessor.nativeTLGLDetectFace(
            bmp,
            isPortrait
        )
    }

    /**
     * Forwards a request to the native renderer and posts a positive result.
     */
    fun requestFunction(a1: Int, a2: Int, strdata_a: String) {
        // A return of zero or less is not reported at all.
        val result = AppSettings.defaultNativeProcessor.nativeTLGLRequestFunction(a1, a2, strdata_a)
        if (result > 0) {
            postResult(GLBackgroundView.ResultCode.REQUEST_FUNCTION_RESULT, result)
        }
    }

    /**
     * Swaps whatever display and draw surface are current on the calling thread. It does nothing
     * unless called on a thread with a bound EGL context and surface, such as the GL thread.
     */
    fun swapBuffers() {
        val egl = EGLContext.getEGL() as EGL10
        val display = egl.eglGetCurrentDisplay()
        if (display == EGL10.EGL_NO_DISPLAY) {
            return
        }
        val surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW)
        if (surface == EGL10.EGL_NO_SURFACE) {
            return
        }
        egl.eglSwapBuffers(display, surface)
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Native setup finishes before onSurfaceReady is queued, so the callback sees an already
        // initialised surface.
        AppSettings.defaultNativeProcessor.nativeTLGLSurfaceCreated()
        if (mHandler != null) {
            mHandler?.post { mCallback?.onSurfaceReady() }
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {

        // The callback receives the same width and height the native side was given.
        AppSettings.defaultNativeProcessor.nativeTLGLSurfaceChanged(width, height)
        if (mHandler != null) {
            mHandler?.post { mCallback?.onTargetSize(width, height) }
        }
    }

    override fun onDrawFrame(gl: GL10?) {
        // Runs once per frame on the GL thread, so a positive return can post one
        // ON_DRAW_FRAME_RESULT message per frame.
        val result = AppSettings.defaultNativeProcessor.nativeTLGLRender()

        if (result > 0) {
            postResult(GLBackgroundView.ResultCode.ON_DRAW_FRAME_RESULT, result)
        }
    }

    fun setTexture(tex_id: Int, tex_w: Int, tex_h: Int, processed: Boolean) {
        AppSettings.defaultNativeProcessor.nativeTLGLSetTexture(tex_id, tex_w, tex_h, processed)
    }
}
