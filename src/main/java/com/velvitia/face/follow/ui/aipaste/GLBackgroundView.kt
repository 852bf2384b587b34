package com.velvitia.face.follow.ui.aipaste

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.os.Handler
import android.util.AttributeSet
import com.velvitia.face.follow.util.AppSettings

/**
 * GL surface of the face paste. Face detection runs off the UI thread and reports through the
 * callback on the given handler.
 */
class GLBackgroundView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GLSurfaceView(context, attrs) {

    interface Callback {
        fun onSurfaceReady()
        fun onTargetSize(w: Int, h: Int)
        fun onResult(request: ResultCode, extra: Int)
    }

    enum class ResultCode { ON_DRAW_FRAME_RESULT, BASE_DETECT_RESULT, TARGET_DETECT_RESULT, DESTROY_GL_DATA_RESULT, REQUEST_FUNCTION_RESULT }

    private val renderer = GLRenderer(context)

    init {
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    private var callback: Callback? = null
    private var handler: Handler? = null

    fun setCallback(callback: Callback?, handler: Handler?) {
        this.callback = callback; this.handler = handler
        renderer.setCallback(callback, handler)
    }

    /** The paste works in the view's size, known at layout even before (or without) a GL surface. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        handler?.post { callback?.onTargetSize(w, h) }
    }

    /** The face image to paste from; TARGET_DETECT_RESULT reports 1 when a face was found. */
    fun detectTargetFace(bmp: Bitmap) = detect(bmp, false, ResultCode.TARGET_DETECT_RESULT)

    /** The photo to paste onto; BASE_DETECT_RESULT reports 1 when a face was found. */
    fun detectBaseFace(bmp: Bitmap) = detect(bmp, true, ResultCode.BASE_DETECT_RESULT)

    private fun detect(bmp: Bitmap, isBase: Boolean, code: ResultCode) = Thread {
        renderer.postResult(code, renderer.detectFace(bmp, isBase))
        // The frame result (paste ready once both faces are known) is rendered on the GL thread.
        queueEvent { renderer.onDrawFrame(null) }
        requestRender()
    }.start()

    fun removeTargetTexture() = renderer.requestFunction(REQUEST_REMOVE_TARGET, 0, "")

    fun destroyGlData() {
        AppSettings.defaultNativeProcessor.TLGLDestroy()
        renderer.postResult(ResultCode.DESTROY_GL_DATA_RESULT, 1)
    }

    companion object {
        const val REQUEST_REMOVE_TARGET = 1
    }
}
