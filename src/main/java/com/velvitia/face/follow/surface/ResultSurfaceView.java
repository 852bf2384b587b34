/*
 * Shows one base bitmap with its face data and hands drawing, touch and editing to a single active
 * DrawMode object chosen by an integer mode code. setBaseBitmap must run first: it builds the
 * FaceInfoBundle, snapshots the face points and fits the bitmap to the view. setCurrentDrawMode
 * then builds the matching mode from the shared canvasMatrix, bitmap and bundle. Most public
 * methods forward to that mode only when it has the expected type and otherwise do nothing.
 * canvasMatrix also serves as the lock that keeps onDraw apart from mode refreshes and bitmap
 * writes. File helpers keep a cached copy of the base image and per-level skin-tune results in the
 * app directory, and the save methods export a watermarked copy.
 */
package com.velvitia.face.follow.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.velvitia.face.follow.R;
import com.velvitia.face.follow.adapter.TemplateItem;
import com.velvitia.face.follow.util.AppSettings;
import com.velvitia.face.follow.util.ImageDataWriter;
import com.velvitia.face.follow.util.SketchFileUtil;
import com.velvitia.face.follow.facepoint.FaceInfoBundle;
import com.velvitia.face.follow.facepoint.TargetFaceInfos;

import lib.face.common.data.PointSnapshot;
import lib.face.common.util.BitmapUtil;
import lib.face.common.util.FaceLayoutStore;
import lib.face.common.util.FileUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class ResultSurfaceView extends BaseDrawView {

    /**
     * The active mode object. It is null until setCurrentDrawMode builds one. While it is null,
     * onDraw paints the base bitmap through canvasMatrix, and the fit methods write canvasMatrix
     * and previewMatrix directly.
     */
    DrawMode currentMode = null;

    /**
     * Handed to FacePointHitMode only when that mode is built, and drawerCallback only to
     * TemplateMode and DrawerMode. A callback set later does not reach a mode that already exists.
     */
    FacePointHitListener facePointHitCallback = null;
    DrawerCallback drawerCallback = null;

    /**
     * Combined in getCacheMainPath into the app directory plus "cache_main.jpg". It holds a copy
     * of the base bitmap that the filter, skin-tune and sketch steps read from.
     */
    public static final String cacheMainName = "cache_main";

    /**
     * Followed by the level number and ".jpg", so level 3 maps to "cskin_tune3.jpg". Each level
     * gets its own cached result file.
     */
    public static final String skinTunePrefix = "cskin_tune";

    public ResultSurfaceView(Context context) {
        super(context);
    }

    public ResultSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ResultSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void doNothing() {
    }

    /**
     * Releases the old mode before dropping it. Every branch of setCurrentDrawMode that builds a
     * mode calls this first, so at most one mode holds resources at a time.
     */
    private void releaseMode() {
        if (currentMode != null) {
            currentMode.release();
            currentMode = null;
        }
    }

    /**
     * Centres the whole bitmap, then scales it about the view centre by the smaller of the width
     * and height ratios so all of it fits. Example: a 1000x500 bitmap in a 500x500 view is
     * translated by (-250, 0) and scaled by min(0.5, 1.0) = 0.5, giving a centred 500x250 image.
     * It does nothing before layout, before setBaseBitmap has created the bundle, or without a
     * bitmap.
     */
    private void fitBitmapToView() {
        if (getWidth() == 0 || getHeight() == 0)
            return;
        if (faceInfoBundle == null)
            return;
        if (baseBitmap == null)
            return;

        int w = baseBitmap.getWidth();
        int h = baseBitmap.getHeight();

        Matrix m = new Matrix();
        m.reset();
        // The half sizes use integer division, so odd sizes round toward zero before the float
        // scale is applied.
        m.postTranslate(getWidth() / 2 - baseBitmap.getWidth() / 2, getHeight() / 2 - baseBitmap.getHeight() / 2);
        float ratio = Math.min((float) getWidth() / w, (float) getHeight() / h);
        m.postScale(ratio, ratio, getWidth() / 2, getHeight() / 2);

        // With a mode active the mode receives the matrix; otherwise both view matrices are
        // overwritten with the same value.
        if (currentMode != null) {
            currentMode.setMatrix(m);
        } else {
            canvasMatrix.set(m);
            previewMatrix.set(m);
        }
    }

    private float pointDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Zooms so that the face bounds, enlarged by faceScale, fill the view around the face centre.
     * It falls back to the whole-bitmap fit when the face is invalid or when the zoom would be
     * smaller than that fit. Example: a 1000x1000 view and a 2000x2000 bitmap give a default ratio
     * of 0.5. A 400x500 face at scale 1.6 becomes 640x800, ratio min(1.5625, 1.25) = 1.25, which
     * is above 0.5, so the face zoom is used.
     */
    public void fitFaceToView(float faceScale) {
        if (getWidth() == 0 || getHeight() == 0)
            return;
        if (faceInfoBundle == null)
            return;
        if (baseBitmap == null)
            return;

        if (!faceInfoBundle.valid) {
            fitBitmapToView();
            return;
        }

        // The enlarged face size is truncated to int before the ratio is computed.
        int w = (int) (faceInfoBundle.bounds.width() * faceScale);
        int h = (int) (faceInfoBundle.bounds.height() * faceScale);
        float ratio = Math.min((float) getWidth() / w, (float) getHeight() / h);

        float defaultRatio = Math.min((float) getWidth() / baseBitmap.getWidth(), (float) getHeight() / baseBitmap.getHeight());
        // A default ratio larger than the face ratio means the face box already covers more of the
        // view than the full image would. The full-image fit is kept so the zoom never goes below
        // it.
        if (defaultRatio > ratio) {
            fitBitmapToView();
            return;
        }

        Matrix m = new Matrix();
        m.reset();
        m.postTranslate(getWidth() / 2 - faceInfoBundle.bounds.centerX(), getHeight() / 2 - faceInfoBundle.bounds.centerY());
        m.postScale(ratio, ratio, getWidth() / 2, getHeight() / 2);

        if (currentMode != null) {
            currentMode.setMatrix(m);
        } else {
            canvasMatrix.set(m);
            previewMatrix.set(m);
        }
    }

    /**
     * Passes the flag to the mode, then refreshes under the lock and redraws. It does nothing when
     * no mode is active.
     */
    public void setAB(boolean A) {
        if (currentMode == null)
            return;

        currentMode.setAB(A);
        refreshMode();
        invalidate();
    }

    /**
     * Refits only on a real size change to a non-zero size. Template and face-control modes use a
     * 1.6 face margin and face-point hit uses a tighter 1.15. Drawer, finger-edit, filter-blend
     * and plain modes, and the initial code -1, keep their current matrix.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((oldw != w) || (oldh != h)) {
            if (w == 0 || h == 0)
                return;
            switch (currentDrawMode) {
                case MODE_NONE: break;
                case MODE_WARP: fitBitmapToView(); break;
                case MODE_TEMPLATE: fitFaceToView(1.6f); break;
                case MODE_EFFECT_FILTER: fitBitmapToView(); break;
                case MODE_SKETCH: fitBitmapToView(); break;
                case MODE_FACE_CONTROL: fitFaceToView(1.6f); break;
                case MODE_FACE_POINT_HIT: fitFaceToView(1.15f); break;
            }
        }
    }

    /**
     * Always returns true so the view keeps receiving the rest of every gesture. It redraws only
     * when the mode reports that it handled the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentMode != null && currentMode.handleTouch(event)) {
            invalidate();
        }
        return true;
    }

    /**
     * Each code except MODE_NONE maps to exactly one DrawMode subclass in setCurrentDrawMode.
     * MODE_NONE builds nothing.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_WARP = 1;
    public static final int MODE_TEMPLATE = 2;
    public static final int MODE_DRAWER = 3;
    public static final int MODE_FACE_CONTROL = 4;
    public static final int MODE_FINGER_EDIT = 5;
    public static final int MODE_FACE_POINT_HIT = 6;
    public static final int MODE_FILTER_BLEND = 7;
    public static final int MODE_EFFECT_FILTER = 8;
    public static final int MODE_SKETCH = 9;
    public static final int MODE_PLAIN = 10;

    /**
     * Starts at -1, a value no code uses, so the first setCurrentDrawMode call passes the
     * same-mode check even for MODE_NONE.
     */
    int currentDrawMode = -1;


    public void setCallbackFacePointHit(FacePointHitListener mCallbackPointDrag) {
        this.facePointHitCallback = mCallbackPointDrag;
    }
    /**
     * When onlyRefresh is false, switches to the warp (preview) mode unless it is already active.
     * When it is true, the method only takes and releases the lock.
     */
    public void restorePreview(boolean onlyRefresh) {
        synchronized (canvasMatrix) {
            if (!onlyRefresh) {
                if (currentDrawMode != MODE_WARP) {
                    setCurrentDrawMode(MODE_WARP);
                }
            }
        }
    }

    // 수정 시작 전 현재 상태를 백업
    public void takeSnapshot() {
        // Replaces the previous snapshot with one built from the target face's point set.
        // restoreSnapshot later hands it back to the bundle. It is skipped when no bundle exists.
        if (faceInfoBundle != null) {
            snapshot = null;
            snapshot = new PointSnapshot(faceInfoBundle.targetFaceInfos.pointSet);
        }
    }

    // Re-applies the current draw mode from scratch
    public void reloadDrawMode() {
        // Setting MODE_NONE first defeats the same-mode early return, so the mode object is
        // rebuilt from scratch. The old object is released only when the new one is built.
        int mode = currentDrawMode;
        currentDrawMode = MODE_NONE;
        setCurrentDrawMode(mode);
    }

    /**
     * Ignores the same code and does nothing without a bitmap. The new code is recorded before the
     * switch. MODE_NONE returns without invalidating and leaves the existing mode object in place,
     * as does any unlisted code, which still invalidates.
     */
    public void setCurrentDrawMode(int drawMode) {
        if (currentDrawMode == drawMode) {
            return;
        }
        if (baseBitmap == null) {
            return;
        }

        currentDrawMode = drawMode;

        switch (currentDrawMode) {
            case MODE_NONE:
                return;
            case MODE_WARP:
                releaseMode();
                currentMode = new PreviewMode(this, canvasMatrix, baseBitmap, faceInfoBundle);
                refreshMode();
                break;
            // Unlike the other branches, no refresh runs when the template mode is created.
            case MODE_TEMPLATE:
                releaseMode();
                currentMode = new TemplateMode(this, canvasMatrix, baseBitmap, faceInfoBundle);
                currentMode.setCallback(drawerCallback);
                break;
            case MODE_DRAWER:
                releaseMode();
                currentMode = new DrawerMode(this, canvasMatrix, baseBitmap, faceInfoBundle);
                currentMode.setCallback(drawerCallback);
                refreshMode();
                break;
            case MODE_FACE_CONTROL:
                releaseMode();
                currentMode = new FaceControlMode(this, canvasMatrix, baseBitmap, faceInfoBundle);
                refreshMode();
                break;
            case MODE_FINGER_EDIT:
                releaseMode();
                currentMode = new FingerEditMode(this, canvasMatrix, baseBitmap, faceInfoBundle);
                refreshMode();
                break;
            // The listener is attached before the mode becomes current, so the first refresh
            // already sees it.
            case MODE_FACE_POINT_HIT:
                releaseMode();
                FacePointHitMode mode = new FacePointHitMode(this, canvasMatrix, baseBitmap, faceInfoBundle);
                mode.setListener(facePointHitCallback);
                currentMode = mode;
                refreshMode();
                break;
            case MODE_FILTER_BLEND:
                releaseMode();
                currentMode = new FilterBlendMode(this, canvasMatrix, baseBitmap, faceInfoBundle);
                refreshMode();
                break;
            case MODE_EFFECT_FILTER:
                releaseMode();
                currentMode = new EffectFilterMode(this, canvasMatrix, baseBitmap, faceInfoBundle);
                refreshMode();
                break;
            case MODE_SKETCH:
                releaseMode();
                currentMode = new SketchMode(this, canvasMatrix, baseBitmap, faceInfoBundle);
                refreshMode();
                break;
            case MODE_PLAIN:
                releaseMode();
                currentMode = new PlainPictureMode(this, canvasMatrix, baseBitmap, faceInfoBundle);
                refreshMode();
                break;
        }

        invalidate();
    }

    /**
     * Runs under the canvasMatrix lock so a refresh cannot overlap onDraw or the bitmap-writing
     * methods.
     */
    private void refreshMode() {
        if (currentMode == null)
            return;
        synchronized (canvasMatrix) {
            currentMode.refresh();
        }
    }

    public void refreshView() {
        refreshMode();
        invalidate();
    }

    int lastModeCode = 0;

    boolean edited = false;

    /**
     * A snapshot is only created while a bundle exists, and the bundle is never left null once
     * set, so faceInfoBundle is non-null here.
     */
    public void restoreSnapshot() {
        if (snapshot != null) {
            faceInfoBundle.restore(snapshot);
        }
    }

    /**
     * Requires setBaseBitmap to have run, because faceInfoBundle is dereferenced without a check.
     */
    public void saveFaceLayout() {
        FaceLayoutStore.save(faceInfoBundle.targetFaceInfos.pointSet.getLayout());
    }

    /**
     * Only acts when the sketch mode is active: it undoes one step there and redraws. Any other
     * mode is left untouched.
     */
    public void undoFaceEdit() {
        if (currentMode == null)
            return;

        if (currentMode instanceof SketchMode) {
            SketchMode m = (SketchMode) currentMode;
            m.undo();
            refreshView();
        }
    }

    /**
     * Pauses the sketch mode and reads its changed flag, then takes a new snapshot. A later
     * restoreSnapshot returns to this committed state rather than an earlier one. Returns false
     * for any other mode.
     */
    public boolean commitFingerEdit() {
        if (currentMode == null)
            return false;
        if (currentMode instanceof SketchMode) {
            SketchMode mode = (SketchMode) currentMode;
            mode.pause();
            boolean changed = mode.isChanged();
            takeSnapshot();
            return changed;
        }
        return false;
    }

    /**
     * Defaults to true whenever the effect-filter mode is not active.
     */
    public boolean getVignette() {
        if (currentMode == null)
            return true;

        if (currentMode instanceof EffectFilterMode) {
            EffectFilterMode m = (EffectFilterMode) currentMode;
            return m.vignette;
        }
        return true;
    }

    /**
     * Only flips the field and neither refreshes nor invalidates, so the caller must trigger a
     * redraw.
     */
    public void toggleVignette() {
        if (currentMode == null)
            return;

        if (currentMode instanceof EffectFilterMode) {
            EffectFilterMode m = (EffectFilterMode) currentMode;
            m.vignette = !m.vignette;
        }
    }

    public int getCurrentEffectFilter() {
        if (currentMode == null)
            return -1;

        if (currentMode instanceof EffectFilterMode) {
            EffectFilterMode m = (EffectFilterMode) currentMode;
            return m.getCurrentFilter();
        }
        return -1;
    }

    /**
     * On first use, writes the base bitmap to the cache file. The image processor then filters
     * from that file into the mode's filterBitmap. Because the cache is reused, every filter
     * starts from the image as it was when the cache was written, until deleteCacheMain removes
     * it. This method does not invalidate.
     */
    public void applyEffectFilter(Context context, int filter) {
        if (currentMode == null)
            return;

        if (currentMode instanceof EffectFilterMode) {
            EffectFilterMode m = (EffectFilterMode) currentMode;
            AppSettings.ensureLoaded();
            String cacheImage = getCacheMainPath(context);
            if (!FileUtil.exists(cacheImage)) {
                synchronized (canvasMatrix) {
                    AppSettings.imageProcessor.saveImage(baseBitmap, cacheImage);
                }
            }
            synchronized (canvasMatrix) {
                AppSettings.imageProcessor.effectFilter(cacheImage, m.filterBitmap, filter, 0, 0);
                m.setCurrentFilter(filter);
            }
        }
    }

    public void setTemplateType(int type) {
        if (currentMode == null)
            return;

        if (currentMode instanceof TemplateMode) {
            TemplateMode m = (TemplateMode) currentMode;
            m.setTemplateType(type);
        }
    }


    /**
     * Applies the item to the template mode and redraws. The other template setters here leave
     * redrawing to the caller.
     */
    public void setTemplateItem(Context context, TemplateItem item) {
        if (currentMode == null)
            return;

        if (currentMode instanceof TemplateMode) {
            TemplateMode m = (TemplateMode) currentMode;
            m.apply(context, item);
            invalidate();
        }
    }

    /**
     * Commits the template, makes sure the cache file exists, then fills a temporary bitmap. It
     * runs skin tuning from the cache, which also saves the result to the level's file, or loads
     * that file when it already exists. The result is drawn over the template mode's bitmap and
     * the temporary bitmap is recycled. Repeating a level therefore reuses its file until
     * deleteSkinTuneFile removes it.
     */
    public void applySkinTune(Context context, int level, String msg) {
        if (currentMode == null)
            return;

        if (currentMode instanceof TemplateMode) {
            TemplateMode m = (TemplateMode) currentMode;
            if (m.baseBitmap == null)
                return;
            m.commit();

            AppSettings.ensureLoaded();
            String tunedPath = getSkinTunePath(context, level);
            String cacheImage = getCacheMainPath(context);
            if (!FileUtil.exists(cacheImage)) {
                synchronized (canvasMatrix) {
                    AppSettings.imageProcessor.saveImage(baseBitmap, cacheImage);
                }
            }


            // The temporary bitmap has the view bitmap's size and is drawn at the origin unscaled,
            // so it lines up pixel for pixel.
            Bitmap mBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);


            if(!FileUtil.exists(tunedPath)) {
                AppSettings.imageProcessor.startSkinTune(cacheImage, tunedPath, msg, mBitmap, level); //save path
            } else {
                AppSettings.imageProcessor.loadBitmapFromFile(tunedPath, mBitmap);
            }

            Canvas canvas = new Canvas(m.baseBitmap);
            synchronized (canvasMatrix) {
                // Bitmap filtering is on and anti-aliasing is off. Recycling happens inside the
                // lock, right after the draw that reads the bitmap.
                Paint paint2 = new Paint();
                paint2.setFilterBitmap(true);
                paint2.setAntiAlias(false);
                canvas.drawBitmap(mBitmap, 0, 0, paint2);
                mBitmap.recycle();
            }
        }
    }

    /**
     * Deleting the level's file forces the next applySkinTune at that level to recompute from the
     * cache.
     */
    public void deleteSkinTuneFile(Context context, int level) {
        String tunedPath = getSkinTunePath(context, level);
        FileUtil.delete(tunedPath);
    }

    /**
     * Deleting the cache file makes the next filter, skin-tune or sketch call write a fresh copy
     * of the current base bitmap.
     */
    public void deleteCacheMain(Context context) {
        String cacheMainPath = getCacheMainPath(context);
        FileUtil.delete(cacheMainPath);
    }

    /**
     * Commits the template, then takes the sketch from imageFilePath when that file exists.
     * Otherwise it runs the multi-pattern sketch from the cache file and passes imageFilePath
     * along to the processor. The RGB_565 result is drawn over the template mode's bitmap and then
     * recycled.
     */
    public void applySketch(Context context, int multiLevelMode, int[] multiLevels, String namePrefix, String nameSuffix, String imageFilePath) {
        if (currentMode == null)
            return;

        if (currentMode instanceof TemplateMode) {
            TemplateMode m = (TemplateMode) currentMode;
            m.commit();
            Bitmap mBitmap;
            String cacheImage;

            AppSettings.ensureLoaded();
            if(FileUtil.exists(imageFilePath)) {
                mBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.RGB_565);
                AppSettings.imageProcessor.loadImagePPM(mBitmap, imageFilePath);
            } else {
                cacheImage = getCacheMainPath(context);
                if (!FileUtil.exists(cacheImage)) {
                    synchronized (canvasMatrix) {
                        AppSettings.imageProcessor.saveImage(baseBitmap, cacheImage);
                    }
                }

                String multiPatternName = "";
                // Each pass overwrites multiPatternName, so only the last index's path is kept.
                // Example: levels {2, 5} end with the pattern path for level 5 and the name built
                // with index 2. An empty array leaves the string empty.
                for (int i = 1; i <= multiLevels.length; i++) {
                    String patternFileName = namePrefix + String.valueOf(i) + nameSuffix;
                    multiPatternName = SketchFileUtil.getPatternPath(getContext(), multiLevels[i - 1], patternFileName);
                }

                mBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.RGB_565);
                AppSettings.imageProcessor.startSketchMultiPattern(cacheImage, mBitmap, multiPatternName + "/" + namePrefix + "1" + nameSuffix, multiLevels.length, multiLevelMode, imageFilePath);

            }
            synchronized (canvasMatrix) {
                Canvas canvas = new Canvas(m.baseBitmap);
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }

            mBitmap.recycle();
        }
    }



    /**
     * A finished template is refreshed; otherwise it advances by msg. Redraws in both cases.
     */
    public void advanceTemplate(int msg) {
        if (currentMode == null)
            return;

        if (currentMode instanceof TemplateMode) {
            TemplateMode m = (TemplateMode) currentMode;
            if (m.isFinished())
                m.refresh();
            else
                m.advance(msg);
            invalidate();
        }
    }

    /**
     * Returns the drawer mode's drawn flag. In any other mode, TemplateMode included, it returns
     * false.
     */
    public boolean isTemplateRunning() {
        if (currentMode == null)
            return false;

        if (currentMode instanceof DrawerMode) {
            DrawerMode m = (DrawerMode) currentMode;
            return m.isDrawn();
        }
        return false;
    }

    /**
     * Commits the drawer mode's work and redraws. It does nothing in other modes.
     */
    public void finishTemplateEdit() {
        if (currentMode == null)
            return;

        if (currentMode instanceof DrawerMode) {
            DrawerMode m = (DrawerMode) currentMode;
            m.commit();
            refreshView();
        }
    }

    int selectedIndex = -1;
    /**
     * Sets the face-control strength, then refreshes and redraws. setCurrentFaceControlMode below
     * does the same with the level.
     */
    public void setFaceIntensity(int intensity) {
        if (currentMode == null)
            return;
        if (currentMode instanceof FaceControlMode) {
            FaceControlMode m = (FaceControlMode) currentMode;
            m.setIntensity(intensity);
            refreshMode();
            invalidate();
        }
    }

    public void setCurrentFaceControlMode(int faceMode) {
        if (currentMode == null)
            return;

        if (currentMode instanceof FaceControlMode) {
            FaceControlMode m = (FaceControlMode) currentMode;
            m.setLevel(faceMode);
            refreshMode();
            invalidate();
        }
    }


    public void setCallbackDrawer(DrawerCallback mCallbacDrawer) {
        this.drawerCallback = mCallbacDrawer;
    }

    public FaceInfoBundle getFaceInfoBundle() {
        return faceInfoBundle;
    }

    /**
     * Returns the active finger-edit mode, or null when any other mode or no mode is active.
     */
    public FingerEditMode getFingerEditDrawer() {
        if (currentMode == null)
            return null;

        if (currentMode instanceof FingerEditMode) {
            return (FingerEditMode) currentMode;
        }
        return null;
    }

    /**
     * true calls setMaskVisible(true) and false calls setMaskHidden(true); false is never passed
     * to either. No redraw is triggered.
     */
    public void setMaskVisible(boolean visible) {
        if (currentMode == null)
            return;
        if (visible) {
            currentMode.setMaskVisible(true);
        } else {
            currentMode.setMaskHidden(true);
        }
    }

    /**
     * Forwards the drag only in face-point hit mode, then refreshes and redraws.
     */
    public void dragFaceControl(float x, float y) {
        if (currentMode == null)
            return;

        if (currentMode instanceof FacePointHitMode) {
            FacePointHitMode m = (FacePointHitMode) currentMode;
            m.drag(x, y);
            refreshMode();
            invalidate();
        }
    }



    public Bitmap getBaseBitmap() {
        return baseBitmap;
    }

    /**
     * Wraps the draw in save and restore so canvasMatrix does not carry over to later drawing on
     * the same canvas. A recycled bitmap is skipped.
     */
    private void drawBaseBitmap(Canvas canvas) {
        canvas.save();
        canvas.concat(canvasMatrix);

        if (baseBitmap != null) {
            if(!baseBitmap.isRecycled())
                canvas.drawBitmap(baseBitmap, 0, 0, null);
        }

        canvas.restore();
    }

    public void recycleResultBitmap() {
        if (resultBitmap != null) {
            if (!resultBitmap.isRecycled()) {
                resultBitmap.recycle();
            }
            resultBitmap = null;
        }
    }

    /**
     * Accepts null and already-recycled bitmaps, so callers can use it without their own checks.
     */
    protected void recycleBitmap(Bitmap bmp) {
        if (bmp != null) {
            if (!bmp.isRecycled())
                bmp.recycle();
        }
    }

    public void renderWatermarkedBitmap() {
        recycleResultBitmap();
        resultBitmap = Bitmap.createBitmap(baseBitmap.getWidth(),
                baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        if (currentMode instanceof PlainPictureMode) {
            PlainPictureMode m = (PlainPictureMode) currentMode;
            canvas.drawBitmap(m.pictureBitmap, 0, 0, null);
        } else {
            canvas.drawBitmap(baseBitmap, 0, 0, null);
        }

        Paint paint = new Paint();
        paint.setTextSize(22);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(150, 0, 0, 0));
        canvas.drawText(getResources().getString(R.string.app_name), resultBitmap.getWidth() - 10 + 1, resultBitmap.getHeight() - 15 + 1 - (paint.descent() + paint.ascent()) / 2, paint);
        paint.setColor(Color.argb(180, 255, 255, 255));
        canvas.drawText(getResources().getString(R.string.app_name), resultBitmap.getWidth() - 10, resultBitmap.getHeight() - 15 - (paint.descent() + paint.ascent()) / 2, paint);
    }

    private void drawSignStamp(Canvas canvas, int width, int height) {

        // 이미지 조정
        Bitmap sign_bmp;
        String language = getResources().getConfiguration().locale.getLanguage();
        if(language.equals(new Locale("ko").getLanguage())) {
            sign_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sign_kr);
        } else {
            sign_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sign_en);
        }

        if (sign_bmp == null) {
            return;
        }
        Log.d(logTag, "===========drawHText baseBitmap : " + baseBitmap.getWidth() + ", " + baseBitmap.getHeight() + ", signBmp : " + sign_bmp.getWidth() + ", " + sign_bmp.getHeight());
        if ( sign_bmp.getWidth() > (baseBitmap.getWidth()/4f)) {
            float scale = baseBitmap.getWidth()/4f;
            sign_bmp = BitmapUtil.scaleBitmap(sign_bmp, (int)(scale), (int)(sign_bmp.getHeight()* scale /sign_bmp.getWidth()));
        }

        Log.d(logTag, "===========drawHText mode bmp size : " + sign_bmp.getWidth() + ", " + sign_bmp.getHeight());
        canvas.drawBitmap(sign_bmp, width - sign_bmp.getWidth()-10, height - sign_bmp.getHeight()-10, null);
    }



    static final String logTag = "ResultSurfaceView";

    /**
     * Under the lock, a mode that needs setup gets it first. Otherwise a pending redraw is
     * followed by a refresh. Drawing is always delegated to the mode. If setup or redraw ran,
     * another invalidate after the lock is released schedules a frame showing the updated state.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (baseBitmap == null)
            return;

        boolean redraw = false;
        synchronized (canvasMatrix) {
            if (currentMode != null) {
                if (currentMode.needsSetup()) {
                    currentMode.setup();
                    redraw = true;
                } else if (currentMode.needsRedraw()) {
                    currentMode.redraw();
                    currentMode.refresh();
                    redraw = true;
                }

                currentMode.draw(canvas);
            } else {
                drawBaseBitmap(canvas);
            }
        }
        if (redraw)
            invalidate();
    }



    FaceInfoBundle faceInfoBundle = null;
    PointSnapshot snapshot = null;
    Bitmap baseBitmap = null;
    double scaleFactor = 0;
    /**
     * Only set between renderWatermarkedBitmap and recycleResultBitmap within the save methods, so
     * it is normally null.
     */
    public Bitmap resultBitmap = null;
    public boolean modified = false;

    public void pauseMode() {
        if (currentMode == null)
            return;

        // Pausing runs under the lock, while resumeMode below does not take it.
        synchronized (canvasMatrix) {
            currentMode.pause();
        }
    }

    public void resumeMode() {
        if (currentMode == null)
            return;

        currentMode.resume();
    }


    /**
     * Overwrites the base bitmap's pixels in place, from the PPM at filePath when it exists,
     * otherwise from the cache file when that exists. With neither file it leaves the bitmap
     * unchanged. The temporary bitmap is recycled after the copy.
     */
    public void loadSource(Context context, String filePath) {
        if (faceInfoBundle == null)
            return;
        if (baseBitmap == null || baseBitmap.isRecycled())
            return;

        synchronized (canvasMatrix) {
            Bitmap mBitmap;
            String cacheImage;

            if(FileUtil.exists(filePath)) {
                mBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                AppSettings.ensureLoaded();
                AppSettings.imageProcessor.loadImagePPM(mBitmap, filePath);

                Canvas canvas = new Canvas(baseBitmap);
                canvas.drawBitmap(mBitmap, 0, 0, null);
                recycleBitmap(mBitmap);

            } else {
                cacheImage = getCacheMainPath(context);
                if(FileUtil.exists(cacheImage)) {
                    AppSettings.ensureLoaded();
                    mBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    AppSettings.imageProcessor.loadBitmapFromFile(cacheImage, mBitmap);

                    Canvas canvas = new Canvas(baseBitmap);
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                    recycleBitmap(mBitmap);
                }
            }
        }
    }

    /**
     * Replaces the bitmap and builds a new bundle from its size, the source name and w and h. It
     * then snapshots the new points and fits the view. The current mode and currentDrawMode are
     * left unchanged.
     */
    public void setBaseBitmap(Bitmap bitmap, String sourceName, int w, int h) {
        System.currentTimeMillis();
        synchronized (canvasMatrix) {
            baseBitmap = bitmap;
            faceInfoBundle = null;
            faceInfoBundle = new FaceInfoBundle(baseBitmap.getWidth(), baseBitmap.getHeight(), sourceName, w, h);
            takeSnapshot();
            fitBitmapToView();
        }
    }

    /**
     * Only works in filter-blend mode. It draws the base bitmap, then draws the blend bitmap over
     * it with alpha = progress * 255 / 100, so progress 80 gives alpha 204. The composite is saved
     * as PPM after any old file is deleted. The base bitmap is then cleared and repainted with the
     * composite, making the blend part of it.
     */
    public void saveFilterPpm(String targetPath) {

        if (faceInfoBundle == null)
            return;
        if (baseBitmap == null || baseBitmap.isRecycled())
            return;

        DrawMode mode = currentMode;
        if (mode == null)
            return;
        if (!(mode instanceof FilterBlendMode))
            return;
        FilterBlendMode fbmode = (FilterBlendMode) mode;

        synchronized (canvasMatrix) {
            Paint p = new Paint();
            p.setAntiAlias(false);
            p.setFilterBitmap(true);
            Bitmap mBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mBitmap);
            canvas.drawBitmap(baseBitmap, 0, 0, p);
            p.setAlpha((int) (fbmode.getProgress() * 255f / 100));
            canvas.drawBitmap(fbmode.blendBitmap, 0, 0, p);
            if (FileUtil.exists(targetPath))
                FileUtil.delete(targetPath);

            AppSettings.ensureLoaded();
            AppSettings.imageProcessor.saveImagePPM(mBitmap, targetPath);

            Canvas baseCanvas = new Canvas(baseBitmap);
            baseCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            baseCanvas.drawBitmap(mBitmap, 0, 0, null);

            recycleBitmap(mBitmap);
        }
    }

    /**
     * Fills a square preview of previewSize with the max ratio, so the image covers the square and
     * is centre-cropped. Example: size 200 and an 800x400 bitmap give ratios 0.25 and 0.5. Scale
     * 0.5 makes the image 400x200, and its sides are cut off. It runs without the lock.
     */
    public void saveFilterPreview(String filePath, int[] args) {
        if (baseBitmap == null || baseBitmap.isRecycled())
            return;

        Bitmap mBitmap = Bitmap.createBitmap(AppSettings.previewSize, AppSettings.previewSize, Bitmap.Config.ARGB_8888);

        Matrix m = new Matrix();
        m.postTranslate(mBitmap.getWidth() / 2 - baseBitmap.getWidth() / 2, mBitmap.getHeight() / 2 - baseBitmap.getHeight() / 2);
        float ratio2 = Math.max((float) mBitmap.getWidth() / baseBitmap.getWidth(), (float) mBitmap.getHeight() / baseBitmap.getHeight());
        m.postScale(ratio2, ratio2, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);

        Canvas canvas = new Canvas(mBitmap);
        canvas.save();
        canvas.concat(m);
        canvas.drawBitmap(baseBitmap, 0, 0, null);
        canvas.restore();

        AppSettings.ensureLoaded();
        AppSettings.imageProcessor.makeFilterPreview(mBitmap, filePath, args);
    }

    public void clearFacePoints() {
        if (faceInfoBundle != null) {
            if (faceInfoBundle.targetFaceInfos != null) {
                faceInfoBundle.targetFaceInfos.pointSet.reset();
            }
        }
    }

    /**
     * Returns the target face info only from the template mode; otherwise null.
     */
    public TargetFaceInfos getTargetFaceInfos() {
        if (currentMode == null)
            return null;

        if (currentMode instanceof TemplateMode) {
            TemplateMode m = (TemplateMode) currentMode;
            return m.getTargetFaceInfos();
        }
        return null;
    }

    /**
     * Acts only when the target face carries a snapshot. The points are resolved before
     * faceInfoBundle.update and set again after it, so they carry over whatever update does to the
     * point set. The view's snapshot is then rebuilt from the updated points, so restoreSnapshot
     * returns here.
     */
    public void updateFacePoints(String lastFaceSourcePath, String lastFaceSetSet, int w, int h) {
        if (baseBitmap == null)
            return;

        if (faceInfoBundle != null)
            if (faceInfoBundle.targetFaceInfos != null)
                if (faceInfoBundle.targetFaceInfos.snapshot != null) {
                    PointSnapshot snapshot = faceInfoBundle.targetFaceInfos.snapshot;
                    List<PointF> points = snapshot.resolvePoints(faceInfoBundle.targetFaceInfos.pointSet);
                    faceInfoBundle.update(baseBitmap.getWidth(), baseBitmap.getHeight(), lastFaceSourcePath, w, h);
                    faceInfoBundle.targetFaceInfos.pointSet.setPoints(points);
                    this.snapshot = null;
                    this.snapshot = new PointSnapshot(faceInfoBundle.targetFaceInfos.pointSet);
                }
    }

    public void setProgress(int progress) {
        if (currentMode == null)
            return;
        currentMode.setProgress(progress);
        refreshMode();
        invalidate();
    }

    int defaultProgress = 80;

    /**
     * Returns 50 when no mode is active.
     */
    public int getProgress() {
        if (currentMode == null)
            return 50;
        return currentMode.getProgress();
    }

    public String getCacheMainPath(Context context) {
        return FileUtil.getDir(context).getAbsolutePath() + File.separator + cacheMainName + ".jpg";
    }

    public String getSkinTunePath(Context context, int msg) {
        return FileUtil.getDir(context).getAbsolutePath() + File.separator + skinTunePrefix + String.valueOf(msg) + ".jpg";
    }

    /**
     * Renders the watermarked copy, saves it and frees it. It then records the source name, source
     * size, the constant 3, the flip state and true for that path. It requires a bundle, which is
     * dereferenced without a check.
     */
    public void saveAndShare(String targetPath, Context context) {
        if (baseBitmap == null)
            return;
        if (baseBitmap.isRecycled())
            return;

        renderWatermarkedBitmap();

        AppSettings.ensureLoaded();
        AppSettings.imageProcessor.saveImage(resultBitmap, targetPath);

        recycleResultBitmap();

        ImageDataWriter idw = new ImageDataWriter(context);
        idw.open();
        idw.write(targetPath, faceInfoBundle.getSourceName(), faceInfoBundle.sourceWidth, faceInfoBundle.sourceHeight, 3, faceInfoBundle.isFlipped(), true);
        idw.close();
    }



    Matrix transformMatrix = new Matrix();

    /**
     * Same export as saveAndShare without the record write.
     */
    public void saveResultBitmap(String targetPath) {
        if (baseBitmap == null)
            return;
        if (baseBitmap.isRecycled())
            return;

        renderWatermarkedBitmap();

        AppSettings.ensureLoaded();
        AppSettings.imageProcessor.saveImage(resultBitmap, targetPath);

        recycleResultBitmap();
    }

}
