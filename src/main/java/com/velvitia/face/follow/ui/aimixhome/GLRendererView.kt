/*
 * Hosts an AiMixRenderer in a GLSurfaceView and moves the renderer's work onto the GL thread. Each
 * public queue method, and setFaceBaseImage, wraps its arguments in a queueEvent lambda that calls
 * a private companion function. That function forwards the call to mRenderer on the render thread.
 * Because the view draws only on demand, most of these functions call requestRender after they
 * change renderer state.
 */
package com.velvitia.face.follow.ui.aimixhome

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.opengl.GLSurfaceView
import android.os.Handler
import android.util.AttributeSet
import com.google.mlkit.vision.common.PointF3D as FacePoint

class GLRendererView : GLSurfaceView {

    val TAG = " [ GLRendererView ] "

    /**
     * Assigned by initRenderer, which every constructor calls.
     */
    var mRenderer: AiMixRenderer? = null

    private var listener: GlRenderData.RenderCallback? = null
    private var handler: Handler? = null
    private var touchPointEnable = false;

    constructor(context: Context?) : super(context) {
        initRenderer(true, 0, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initRenderer(true, 0, 0)
    }

    constructor(context: Context?, translucent: Boolean, depth: Int, stencil: Int) : super(
        context
    ) {
        initRenderer(translucent, depth, stencil)
    }

    fun setTouchPointEnable(enable: Boolean) {
        touchPointEnable = enable
    }

    fun queueSetState(value: Int) {
        // The event runs later on the GL thread, in the order it was queued. The lambda passes
        // this view to the static helper.
        queueEvent { setStateOnRenderThread(this, value) }
    }

    fun queueSetOption(value: Int) {
        queueEvent { setOptionOnRenderThread(this, value) }
    }

    fun queueSaveImage(savePath: String, saveBasePath: String) {
        queueEvent { saveImageOnRenderThread(this, savePath, saveBasePath) }
    }

    fun queueSaveAutoFace(savePath: String, saveBasePath: String) {
        queueEvent { saveAutoFaceOnRenderThread(this, savePath, saveBasePath) }
    }

    /**
     * The client version must be set before setRenderer, and setRenderMode needs the render thread
     * that setRenderer starts, so these steps must stay in this order. RENDERMODE_WHEN_DIRTY means
     * a frame is drawn only after requestRender.
     */
    fun initRenderer(translucent: Boolean, depth: Int, stencil: Int) {
        setEGLContextClientVersion(2)
        val renderer = AiMixRenderer(context)
        this.mRenderer = renderer
        setRenderer(renderer)
        setRenderMode(RENDERMODE_WHEN_DIRTY)
    }

    fun queueReset() {
        queueEvent { resetOnRenderThread(this) }
    }

    /**
     * The bitmap and point list are used only when the event runs on the GL thread, after this
     * call returns. The caller must not recycle or change them before then.
     */
    fun queueDrawPoints(allPoints: List<FacePoint>, bound: Rect, bmp: Bitmap) {
        queueEvent { drawPointsOnRenderThread(this, allPoints, bound, bmp) }
    }

    fun setFaceBaseImage(bmp: Bitmap) {
        queueEvent { setBaseImageOnRenderThread(this, bmp) }
    }

    fun queueUpdatePoints(allPoints: List<FacePoint>, bound: Rect) {
        queueEvent { updatePointsOnRenderThread(this, allPoints, bound) }
    }

    fun queueDrawFace(allPoints: List<FacePoint>, bound: Rect, bmp: Bitmap, flags: Int) {
        queueEvent { drawFaceOnRenderThread(this, allPoints, bound, bmp, flags) }
    }

    fun setListenerAndHandler(listener: GlRenderData.RenderCallback, handler: Handler) {
        this.listener = listener
        this.handler = handler
        // This call reaches the renderer directly on the caller's thread, not through the GL event
        // queue.
        mRenderer?.setCallbacks(listener, handler)
    }

    fun queueLoadFile(fileName: String) {
        queueEvent { loadFileOnRenderThread(this, fileName) }
    }

    companion object {
        private fun loadFileOnRenderThread(view: GLRendererView, fileName: String) {
            view.mRenderer?.loadImage(fileName)
            view.requestRender()
        }

        private fun setStateOnRenderThread(view: GLRendererView, value: Int) {
            view.mRenderer?.setFaceMode(value)
            view.requestRender()
        }

        private fun setOptionOnRenderThread(view: GLRendererView, value: Int) {
            view.mRenderer?.setOverlayAlpha(value)
            view.requestRender()
        }

        private fun saveImageOnRenderThread(view: GLRendererView, savePath: String, saveBasePath: String) {
            // There is no requestRender here, so saving does not schedule a new frame.
            view.mRenderer?.saveResult(savePath, saveBasePath)
        }

        private fun saveAutoFaceOnRenderThread(view: GLRendererView, savePath: String, saveBasePath: String) {
            // Loading and saving share one event, so nothing else in the queue can change the
            // renderer between the fixed-file load and the save.
            view.mRenderer?.loadImage("face_auto4.dat")
            view.mRenderer?.saveResult(savePath, saveBasePath)
        }

        private fun resetOnRenderThread(view: GLRendererView) {
            view.mRenderer?.finishProcessing()
            view.requestRender()
        }

        private fun drawPointsOnRenderThread(
            view: GLRendererView,
            allPoints: List<FacePoint>,
            bound: Rect,
            bmp: Bitmap
        ) {
            view.mRenderer?.updatePoints(allPoints, bound, bmp)
            view.requestRender()
        }

        private fun updatePointsOnRenderThread(
            view: GLRendererView,
            allPoints: List<FacePoint>,
            bound: Rect
        ) {
            // The bounds change without a requestRender. The update shows only when a later event
            // or a system redraw draws a frame.
            view.mRenderer?.updateBounds(allPoints, bound)
        }

        private fun setBaseImageOnRenderThread(view: GLRendererView, bmp: Bitmap) {
            view.mRenderer?.updateBitmap(bmp)
            view.requestRender()
        }

        private fun drawFaceOnRenderThread(
            view: GLRendererView,
            allPoints: List<FacePoint>,
            bound: Rect,
            bmp: Bitmap,
            flags: Int
        ) {
            view.mRenderer?.detectFaces(allPoints, bound, bmp, flags)
            view.requestRender()
        }
    }
}
