/*
 * Drives a GLSurfaceView through a GlRenderData that is created on the GL thread in
 * onSurfaceCreated. Face points, images, blend and alpha settings, and touch drags are passed on
 * to it, and each forwarding method does nothing while it is still null. Each frame is cleared to
 * white and then drawn by it. saveResult renders the secondary and blended layers offscreen and
 * crops both to one rect. It may draw a native mask over the base crop, writes two WebP files and
 * posts a capture message. Results reach the UI only as Handler messages, so none are sent until
 * setCallbacks has stored a handler.
 */
package com.velvitia.face.follow.ui.aimixhome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.velvitia.face.follow.util.NativeProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import kotlin.Pair;

import app.consent.FileUtil;

import capture.CaptureBuffer;
import capture.CaptureFinishData;

import com.google.mlkit.vision.common.PointF3D;

import geometry.FaceGeometry;

public final class AiMixRenderer implements GLSurfaceView.Renderer {
    @NotNull
    public final Context context;
    public int width;
    public int height;

    @Nullable
    public GlRenderData.RenderCallback listener;
    @Nullable
    public GlRenderData renderer;
    @Nullable
    public Handler handler;
    @NotNull
    public final String logTag;
    /**
     * Set by detectFaces from the ratio range check; it turns the outline on or off and decides
     * whether saveResult draws the mask.
     */
    public boolean faceDetected;

    /**
     * Touch position from the previous event, in fractions of view width and height, kept so that
     * each MOVE can work out a delta.
     */
    public float lastX, lastY;
    /**
     * offsetX and offsetY add up every MOVE delta, so they hold the total drag in the same
     * fractional units.
     */
    public float scaleX, scaleY, offsetX, offsetY;

    public AiMixRenderer(@NotNull Context mContext) {
        logTag = " [ GLRenderer ] ";
        this.context = mContext;
    }

    /**
     * Issues GLES calls and renders through GlRenderData, so it needs the GL context current on
     * the calling thread. It returns without writing files or sending a message when there is no
     * renderer or getFaceBounds gives null.
     */
    public final void saveResult(@NotNull String savePath, @NotNull String saveBasePath) {
        float[] matSec = null;

        GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (renderer == null) {
            return;
        }

        Pair<Point, RectF> cacheSizes = renderer.getFaceBounds();

        if (cacheSizes == null) {
            return;
        }

        Point cacheSize = cacheSizes.component1();
        RectF cacheRect = cacheSizes.component2();

        // The same buffer serves two passes, secondary and then blended, with clear called before
        // each pass and getBitmap called after it.
        CaptureBuffer instance = new CaptureBuffer(cacheSize.x, cacheSize.y);
        instance.prepare();
        instance.clear();

        if (renderer != null) {
            renderer.renderSecondary(cacheSize.x, cacheSize.y);
        }
        Bitmap bmpBase = instance.getBitmap();

        NativeProcessor compProc = NativeProcessor.Companion.getInstance();
        int[] boundRect = compProc.getBitmapBoundRect(bmpBase);
        FaceGeometry faceGeom = FaceGeometry.INSTANCE;
        Rect cropRect = faceGeom.getBoundRect(bmpBase, boundRect);

        // With no bound rect found, the crop covers the whole render, so both crops still share
        // one rect.
        if (cropRect == null) {
            cropRect = new Rect(0, 0, bmpBase.getWidth(), bmpBase.getHeight());
        }
        Bitmap bmpBaseCrop = faceGeom.cropBitmap(bmpBase, cropRect);
        bmpBase.recycle();

        if (renderer != null) {
            // The matrix is computed with the crop's top-left offset, and the same value later
            // goes to the mask call and the capture message.
            matSec = renderer.computeMatrix(cacheSize.x, cacheSize.y, cropRect.left, cropRect.top);
        }
        instance.clear();

        if (renderer != null) {
            renderer.renderBlended(cacheSize.x, cacheSize.y);
        }

        Bitmap bmpMix = instance.getBitmap();

        Bitmap bmpMixCrop = faceGeom.cropBitmap(bmpMix, cropRect);
        bmpMix.recycle();

        // Blend below
        if (faceDetected) {
            Bitmap resultMask = Bitmap.createBitmap(bmpMixCrop.getWidth(), bmpMixCrop.getHeight(), Bitmap.Config.ARGB_8888);
            NativeProcessor.Companion.getInstance().nativeAIMixFaceTypeWithDilateBlurMask(bmpMixCrop, resultMask, 9, matSec, -1, 3);

            Canvas cv = new Canvas(bmpBaseCrop);
            Paint paint  = new Paint();
            float outlineAlpha = renderer != null ? renderer.getOutlineAlpha() : 1f;
            // Outline alpha in 0..1 becomes paint alpha by truncation; for example, 0.5 gives 127,
            // and with no renderer 1.0 gives 255.
            paint.setAlpha((int) (outlineAlpha * 255));
            cv.drawBitmap(resultMask, 0, 0, paint);
            resultMask.recycle();
        }

        // savePath receives the base crop with any mask drawn on it, while saveBasePath receives
        // the plain blended crop; each file is deleted before it is written.
        FileUtil.INSTANCE.deleteFile(savePath);
        FileUtil.INSTANCE.saveWebp(savePath, bmpBaseCrop);
        bmpBaseCrop.recycle();
        FileUtil.INSTANCE.deleteFile(saveBasePath);
        FileUtil.INSTANCE.saveWebp(saveBasePath, bmpMixCrop);
        bmpMixCrop.recycle();

        boolean fExist = FileUtil.INSTANCE.fileExists(savePath);

        new StringBuilder().append(" savePath : ").append(savePath).append(", exist: ").append(fExist).append(" ");
        new StringBuilder().append(" => size : bmpSize : ").append(cacheSize.x).append(", ").append(cacheSize.y).append(", bmpCrop : ").append(bmpBaseCrop.getWidth()).append(", ").append(bmpBaseCrop.getHeight()).append(", ").append(bmpBaseCrop);

        // Release
        instance.release();

        if (handler != null) {
            // The message carries the crop's left and top, the rect itself and the matrix.
            CaptureFinishData cfData = new CaptureFinishData(cropRect.left,
                    cropRect.top, cropRect, matSec);
            Message msg = Message.obtain(handler, FragmentAMHome.Companion.getMsgCapture(), 0, 0, cfData);
            handler.sendMessage(msg);

            new StringBuilder().append(" ==>sendMsg : ").append(cacheRect);
        }
    }

    @NotNull
    public final Context getContext() {
        return this.context;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    @NotNull
    public final String getLogTag() {
        return this.logTag;
    }

    /**
     * Divides the distance between primary points 13 and 14 by the distance between points 0 and
     * 17. For example, 10 / 40 gives 0.25. It returns 0 when the renderer, primary data or point
     * list is missing. Coinciding points 0 and 17 make the float division give Infinity, or NaN if
     * 13 and 14 coincide as well.
     */
    public final float getTeethRatio() {
        if (renderer != null) {
            ZalleTix primZalleTix = renderer.getPrimaryData();
            if (primZalleTix != null) {
                ArrayList<PointF3D> base = primZalleTix.getPoints();

                if (base != null) {
                    FaceGeometry fm = FaceGeometry.INSTANCE;
                    float mouth = fm.pointDistance(((PointF3D)base.get(0)), ((PointF3D)base.get(17)));
                    float teeth = fm.pointDistance(((PointF3D)base.get(13)), ((PointF3D)base.get(14)));

                    float ratio = teeth / mouth;
                    new StringBuilder().append(" ======> !!!teeth mouth : ").append(mouth).append(", teeth : ").append(teeth).append(", ratio : ").append(ratio);

                    return ratio;
                }
            }
        }

        return 0.0f;
    }

    /**
     * Turns the touch into view fractions: x divided by width, and y minus topSize divided by
     * height. For example, with width 1000, height 800 and topSize 100, a touch at (500, 500)
     * gives (0.5, 0.5). DOWN only sets the anchor. Each MOVE sends the delta since the previous
     * event to translateSecondary and moves the anchor, so the layer follows the finger without
     * jumping. Other actions are ignored.
     */
    public final void handleTouch(MotionEvent touchEvent, int topSize) {
        float faceW = this.width;
        float faceH = height;

        float currentX = touchEvent.getX() / faceW;
        float currentY = (touchEvent.getY() - topSize) / faceH;

        int action = touchEvent.getAction();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                float deltaX = currentX - lastX;
                float deltaY = currentY - lastY;

                offsetX += deltaX;
                offsetY += deltaY;

                if (renderer != null) {
                    renderer.translateSecondary(deltaX, deltaY);
                }

                lastX = currentX;
                lastY = currentY;
                break;
            case MotionEvent.ACTION_DOWN:
                lastX = currentX;
                lastY = currentY;
                break;
        }
    }

    /**
     * Releases the secondary layer first, then sends the target message code with no payload.
     */
    public final void finishProcessing() {
        if (renderer != null) {
            renderer.releaseSecondary();
        }

        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, FragmentAMHome.Companion.getMsgTarget(), 0, 0));
        }
    }

    /**
     * Replaces the primary points, bounds and image together; updateBounds changes only the points
     * and bounds, and updateBitmap only the image.
     */
    public final void updatePoints(@NotNull List<? extends PointF3D> allPoints, @NotNull Rect bound, @NotNull Bitmap bmp) {
        if (renderer != null) {
            renderer.loadPrimaryPoints(allPoints, bound, bmp);
        }
    }

    public final void updateBounds(@NotNull List<? extends PointF3D> allPoints, @NotNull Rect bound) {
        if (renderer != null) {
            renderer.updatePrimaryPoints(allPoints, bound);
        }
    }

    public final void updateBitmap(@NotNull Bitmap bmp) {
        if (renderer != null) {
            renderer.loadPrimaryImage(bmp);
        }
    }

    /**
     * Loads the secondary layer and resets the blend to the default. It then computes the ratio
     * from the primary points, not the points just passed in. The ratio sets faceDetected and the
     * outline, and it is sent under the caller's message code as a Float.
     */
    public final void detectFaces(@NotNull List<? extends PointF3D> allPoints, @NotNull Rect bound, @NotNull Bitmap bmp, int message) {
        if (renderer != null) {
            renderer.loadSecondary(allPoints, bound, bmp);
        }

        setFaceMode(FragmentAMHome.Companion.getDefaultFaceSync());
        float ratio = getTeethRatio();
        faceDetected = FaceGeometry.INSTANCE.isRatioInRange(ratio);

        if (renderer != null) {
            renderer.setOutlineEnabled(faceDetected);
        }
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, message, 0, 0, Float.valueOf(ratio)));
        }
    }

    /**
     * Until this runs, surface callbacks skip the listener and every message send is skipped.
     */
    public final void setCallbacks(@NotNull GlRenderData.RenderCallback mListener, @NotNull Handler mHandler) {
        this.listener = mListener;
        this.handler = mHandler;
    }

    public final void setHeight(int mHeight) {
        this.height = mHeight;
    }

    public final void setWidth(int mWidth) {
        this.width = mWidth;
    }

    public final void loadImage(@NotNull String filepath) {
        if (renderer != null) {
            renderer.loadFaceIndices(filepath);
        }
    }

    public final void setFaceMode(int mode) {
        if (renderer != null) {
            renderer.setBlendPercent(mode);
        }
    }

    public final void setOverlayAlpha(int mode) {
        if (renderer != null) {
            renderer.setOutlineAlpha(mode);
        }
    }

    @Override
    public void onDrawFrame(@Nullable GL10 gl) {
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (renderer != null) {
            GlRenderData.drawLayers$default(renderer, null, 1, null);
        }
    }

    /**
     * Stores the size before anything else, so handleTouch normalises against the current surface,
     * then updates the listener, the viewport and the renderer.
     */
    @Override
    public void onSurfaceChanged(@Nullable GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;

        if (listener != null) {
            listener.onSizeChanged(width, height);
        }

        GLES20.glViewport(0, 0, width, height);

        if (renderer != null) {
            renderer.setViewSize(width, height);
        }
    }

    /**
     * onReady fires before the GlRenderData exists, so calls made into this class during onReady
     * reach a null renderer and are ignored. Each surface creation replaces the renderer with a
     * freshly initialised one.
     */
    @Override
    public void onSurfaceCreated(@Nullable GL10 gl, @Nullable EGLConfig config) {
        if (listener != null) {
            listener.onReady();
        }
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        renderer = new GlRenderData(context);
        renderer.initialize();
    }
}
