/*
 * Holds the state of the photo editing screen and manages the cache files that editing writes.
 * Plain fields carry flags, geometry and face data, and each is also exposed through a paired
 * getter or setter, so both routes change the same value. saveUndoStep writes a full image and a
 * thumbnail for each step, keeps undoHistory newest-first and trims its oldest entry.
 * moveUndoToFront reorders that list. Path helpers build file names under the FileUtil cache, crop
 * and files directories, and the delete and clear methods remove those files. clearAllFiles chains
 * most of those deletions and also releases the mask tool.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import androidx.lifecycle.ViewModel;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;

import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

import app.consent.FaceDatabase;
import app.consent.FileUtil;
import app.consent.FirstInit;
import app.face.EditSession;
import app.face.ObdaZaData;
import app.alrilin.FaceInfoBundle;
import app.alrilin.FaceShape;
import app.gallery3.EffectBoxUtil;

import com.velvitia.face.follow.ui.aimixhome.FragmentAMHome;
import com.velvitia.face.follow.ui.aimixposition.DrawHistory;
import com.velvitia.face.follow.util.AppSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * State shared by the main editing screen: effect flags, face data, undo history and the
 * paths of the cache files used while editing.
 */
public final class MainViewModel extends ViewModel {
    /**
     * getMainCachePath appends ".jpg" to this, so the main cache lives at "cache_main.jpg" in the
     * cache directory.
     */
    public static final String CACHE_MAIN_NAME = "cache_main";
    /**
     * saveUndoStep names both its full and thumbnail files with this prefix, and deleteUndoFiles
     * removes every cache file that starts with it, so the two must keep using the same value.
     */
    public static final String UNDO_PREFIX = "undo_";
    /**
     * Trimming runs after the new entry is added and fires at size 10 or more, so the list settles
     * at nine entries after each save: nine before, ten after the add, back to nine after the
     * oldest is removed.
     */
    public static final int MAX_UNDO_COUNT = 10;
    /**
     * getSkinTunePath appends the index and ".jpg", so index 2 gives "cskin_tune2.jpg".
     */
    public static final String SKIN_TUNE_PREFIX = "cskin_tune";
    static public final Companion Companion = new Companion();
    /**
     * resetState clears skinApplied, beautyOn, eyeOn and smoothOn along with sharpOn. sketchOn,
     * skinOn and cropped keep their values until their setters change them.
     */
    public boolean beautyOn;
    public boolean changed;
    public boolean cropped;
    public boolean eyeOn;
    public boolean faceDetected;
    public boolean busy;
    public boolean maskReady;
    public boolean previewing;
    public boolean saving;
    public boolean sharpOn;
    public boolean sketchOn;
    public boolean skinApplied;
    public boolean skinOn;
    public boolean smoothOn;
    /**
     * Starts from FragmentAMHome.Companion.getDefaultFaceSync() in the constructor, not from zero.
     */
    public int aiMode;
    public int faceIndex;
    public int skinIndex;
    @Nullable
    public WarpListener filterState;
    @NotNull
    public final String tag;
    @Nullable
    public FaceInfoBundle faceResult;
    @NotNull
    public Key timeName = new ObjectKey(new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date()));
    @NotNull
    public Rect boundsRect;
    @NotNull
    public Rect faceRect;
    @Nullable
    public FaceShape skinResult;
    @Nullable
    public Uri imageUri;
    @NotNull
    public String lastPath;
    @NotNull
    public String sourcePath;
    @NotNull
    public Matrix matrix;
    @NotNull
    public Matrix startMatrix;
    /**
     * Index 0 always holds the newest entry. saveUndoStep and moveUndoToFront insert there, and
     * trimming removes from the end.
     */
    @NotNull
    public ArrayList<UndoEntry> undoHistory;
    @NotNull
    public String faceData;
    @NotNull
    public String faceDataApply;
    @NotNull
    public Point imageSize;
    @NotNull
    public Point touchPoint;
    @NotNull
    public Point previewOffset;
    @NotNull
    public Rect previewRect;
    @NotNull
    public Rect thumbRect;
    /**
     * Created unlocked, because Mutex(false) starts with no owner.
     */
    @NotNull
    public Mutex mutex;
    @Nullable
    public EditSession maskTool;
    @Nullable
    public float[] maskValues;
    @NotNull
    public ObdaZaData brushState;
    @NotNull
    public DrawHistory positionState;
    /**
     * Holds the placeholder "000000_000000" until updateTimestamp replaces it with the current
     * time.
     */
    @NotNull
    public String timestamp;
    /** The face data, extra data and original image size the editor was started with. */
    @NotNull
    public String dataArray = "";
    @NotNull
    public String extraArray = "";
    /**
     * imageWidth and imageHeight default to 0 and are separate from imageSize. saveUndoStep reads
     * the width and height from faceResult, not from these fields.
     */
    public int imageWidth;
    public int imageHeight;

    /**
     * The tag comes from AppSettings.buildTag for this class. imageSize starts at 1024 by 1024
     * until setImageSize replaces it.
     */
    public MainViewModel() {
        tag = AppSettings.INSTANCE.buildTag(MainViewModel.class);
        filterState = null;
        busy = false;
        imageUri = null;
        previewing = false;
        saving = false;
        aiMode = FragmentAMHome.Companion.getDefaultFaceSync();
        lastPath = "";
        sourcePath = "";
        imageSize = new Point(1024, 1024);
        faceDetected = false;
        touchPoint = new Point();
        faceRect = new Rect();
        boundsRect = new Rect();
        sharpOn = false;
        changed = false;
        matrix = new Matrix();
        startMatrix = new Matrix();
        skinResult = null;
        smoothOn = false;
        beautyOn = false;
        eyeOn = false;
        sketchOn = false;
        skinOn = false;
        maskValues = null;
        maskReady = false;
        maskTool = null;
        faceIndex = 0;
        skinIndex = 0;
        faceData = "";
        faceDataApply = "";
        faceResult = null;
        brushState = new ObdaZaData();
        skinApplied = false;
        previewOffset = new Point(0, 0);
        previewRect = new Rect();
        thumbRect = new Rect();
        positionState = new DrawHistory();
        cropped = false;
        undoHistory = new ArrayList<>();
        timestamp = "000000_000000";
        mutex = MutexKt.Mutex(false);
    }

    @NotNull
    public final Key getTimeName() {
        return this.timeName;
    }

    public final void setAiMode(int i) {
        this.aiMode = i;
    }

    public final boolean isFaceDetected() {
        return this.faceDetected;
    }

    public final void setBeautyOn(boolean beautyOn) {
        this.beautyOn = beautyOn;
    }

    public final boolean isCropped() {
        return this.cropped;
    }

    public final void setMaskValues(@Nullable float[] maskValues) {
        this.maskValues = maskValues;
    }

    public final boolean isSkinApplied() {
        return this.skinApplied;
    }

    /**
     * Stores the caller's Point reference itself, so later changes the caller makes to that Point
     * show up here. The other Rect, Point and Matrix setters behave the same way.
     */
    public final void setImageSize(@NotNull Point point) {
        this.imageSize = point;
    }

    public final int getAiMode() {
        return this.aiMode;
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    public final boolean isBeautyOn() {
        return this.beautyOn;
    }

    public final void setFilterState(@Nullable WarpListener warpListener) {
        this.filterState = warpListener;
    }

    @Nullable
    public final float[] getMaskValues() {
        return this.maskValues;
    }

    public final void setTouchPoint(@NotNull Point point) {
        this.touchPoint = point;
    }

    @NotNull
    public final Point getImageSize() {
        return this.imageSize;
    }

    public final void setFaceDataApply(@NotNull String str) {
        this.faceDataApply = str;
    }

    public final boolean isBusy() {
        return this.busy;
    }

    public final void setSmoothOn(boolean smoothOn) {
        this.smoothOn = smoothOn;
    }

    @Nullable
    public final WarpListener getFilterState() {
        return this.filterState;
    }

    public final void setSharpOn(boolean sharpOn) {
        this.sharpOn = sharpOn;
    }

    @NotNull
    public final Point getTouchPoint() {
        return this.touchPoint;
    }

    public final void setEyeOn(boolean eyeOn) {
        this.eyeOn = eyeOn;
    }

    @NotNull
    public final String getFaceDataApply() {
        return this.faceDataApply;
    }

    public final void setFaceRect(@NotNull Rect rect) {
        this.faceRect = rect;
    }

    public final boolean isSmoothOn() {
        return this.smoothOn;
    }

    public final void setBoundsRect(@NotNull Rect rect) {
        this.boundsRect = rect;
    }

    public final boolean isSharpOn() {
        return this.sharpOn;
    }

    public final void setFaceResult(@Nullable FaceInfoBundle faceInfoBundle) {
        this.faceResult = faceInfoBundle;
    }

    public final boolean isEyeOn() {
        return this.eyeOn;
    }

    public final void setSkinResult(@Nullable FaceShape faceShape) {
        this.skinResult = faceShape;
    }

    @NotNull
    public final Rect getFaceRect() {
        return this.faceRect;
    }

    public final void setMaskTool(@Nullable EditSession maskTool) {
        this.maskTool = maskTool;
    }

    @NotNull
    public final Rect getBoundsRect() {
        return this.boundsRect;
    }

    public final void setPreviewRect(@NotNull Rect rect) {
        this.previewRect = rect;
    }

    @Nullable
    public final FaceInfoBundle getFaceResult() {
        return this.faceResult;
    }

    public final void setPreviewOffset(@NotNull Point point) {
        this.previewOffset = point;
    }

    @Nullable
    public final FaceShape getSkinResult() {
        return this.skinResult;
    }

    public final void setThumbRect(@NotNull Rect rect) {
        this.thumbRect = rect;
    }

    @Nullable
    public final EditSession getMaskTool() {
        return this.maskTool;
    }

    public final void setFaceData(@NotNull String str) {
        this.faceData = str;
    }

    @NotNull
    public final Rect getPreviewRect() {
        return this.previewRect;
    }

    public final void setMaskReady(boolean maskReady) {
        this.maskReady = maskReady;
    }

    @NotNull
    public final Point getPreviewOffset() {
        return this.previewOffset;
    }

    public final void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    @NotNull
    public final Rect getThumbRect() {
        return this.thumbRect;
    }

    public final void setMutex(@NotNull Mutex mutex) {
        this.mutex = mutex;
    }

    @NotNull
    public final String getFaceData() {
        return this.faceData;
    }

    public final void setPositionState(@NotNull DrawHistory drawHistory) {
        this.positionState = drawHistory;
    }

    public final boolean isMaskReady() {
        return this.maskReady;
    }

    public final void setBrushState(@NotNull ObdaZaData brushState) {
        this.brushState = brushState;
    }

    public final boolean isPreviewing() {
        return this.previewing;
    }

    public final void setLastPath(@NotNull String str) {
        this.lastPath = str;
    }

    @NotNull
    public final Mutex getMutex() {
        return this.mutex;
    }

    public final void setSourcePath(@NotNull String str) {
        this.sourcePath = str;
    }

    @NotNull
    public final DrawHistory getPositionState() {
        return this.positionState;
    }

    public final void setFaceIndex(int i) {
        this.faceIndex = i;
    }

    @NotNull
    public final ObdaZaData getBrushState() {
        return this.brushState;
    }

    public final void setSkinIndex(int i) {
        this.skinIndex = i;
    }

    @NotNull
    public final String getLastPath() {
        return this.lastPath;
    }

    public final void setTimestamp(@NotNull String str) {
        this.timestamp = str;
    }

    @NotNull
    public final String getSourcePath() {
        return this.sourcePath;
    }

    public final void setUndoHistory(@NotNull ArrayList<UndoEntry> arrayList) {
        this.undoHistory = arrayList;
    }

    public final int getFaceIndex() {
        return this.faceIndex;
    }

    public final void setImageUri(@Nullable Uri uri) {
        this.imageUri = uri;
    }

    /**
     * Records a new undo step: saves {@code bmpSave} and a thumbnail scaled from {@code bmpThumb}
     * to the cache directory, then drops the oldest step once the history reaches
     * {@link #MAX_UNDO_COUNT}.
     */
    public final void saveUndoStep(@NotNull Context context, @NotNull String titleName, @NotNull Bitmap bmpSave, @NotNull Bitmap bmpThumb) {
        // Every entry copies its size, face strings, face rect and flag from the face bundle.
        // Without a bundle, the method returns before any file is written or any entry is added.
        FaceInfoBundle faceInfo = faceResult;
        if (faceInfo == null) {
            return;
        }
        // The name is UNDO_PREFIX plus the current time to the millisecond. The thumbnail shares the
        // same base with a "_thumb" suffix.
        String dateString = new SimpleDateFormat("yyyMMdd_HHmmss_SSS", Locale.KOREAN).format(new Date());
        String baseName = UNDO_PREFIX + dateString;
        String fileName = baseName + ".jpg";
        String fileNameThumb = baseName + "_thumb.jpg";
        // Both paths resolve to the cache directory through getFilePath. A null there aborts
        // before anything is written or added.
        String absolutePath = getFilePath(context, fileName);
        if (absolutePath == null) {
            return;
        }
        String absoluteThumbPath = getFilePath(context, fileNameThumb);
        if (absoluteThumbPath == null) {
            return;
        }
        // The entry keeps the bare fileName as well as both absolute paths. Trimming later
        // resolves the deletion path again from that bare name.
        UndoEntry undoEntry = new UndoEntry(fileName, absolutePath, absoluteThumbPath, titleName, faceInfo.getImageWidth(), faceInfo.getImageHeight(), faceInfo.getPrimaryFaceString(), faceInfo.getSecondaryFaceString(), faceInfo.getFaceRect(), faceInfo.isMirrored());
        // Inserting at 0 keeps the list newest-first, so removing the last element below drops the
        // oldest step.
        undoHistory.add(0, undoEntry);
        FileUtil fileUtil = FileUtil.INSTANCE;
        // The full-size image is written first, before bmpSave is reassigned to the thumbnail.
        fileUtil.saveJpeg(absolutePath, bmpSave);
        // The thumbnail keeps the aspect ratio, with its longer side at 200 pixels.
        int thumbHeight = 200;
        int thumbWidth = 200;
        // The ratio comes from bmpSave, but bmpThumb is what gets scaled. For a 1000x500 image,
        // height = 200*500/1000 = 100 and width stays 200. For 300x1200, width = 200*300/1200 =
        // 50.
        if (bmpSave.getWidth() >= bmpSave.getHeight()) {
            thumbHeight = (int) ((((float) 200) * ((float) bmpSave.getHeight())) / ((float) bmpSave.getWidth()));
        } else {
            thumbWidth = (int) ((((float) 200) * ((float) bmpSave.getWidth())) / ((float) bmpSave.getHeight()));
        }
        // Each side is clamped to at least 5 pixels, so a 4000x50 image, whose height would round
        // down to 2, gets a 200x5 thumbnail. Passing false turns off bilinear filtering.
        Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bmpThumb, thumbWidth < 5 ? 5 : thumbWidth, thumbHeight < 5 ? 5 : thumbHeight, false);
        // When scaling returns null, bmpSave still points at the full image, and that image is
        // then written to the thumbnail path.
        if (createScaledBitmap != null) {
            bmpSave = createScaledBitmap;
        }
        fileUtil.saveJpeg(absoluteThumbPath, bmpSave);
        // Recycles whichever bitmap bmpSave now refers to: normally the scaled thumbnail, or the
        // caller's full bitmap when scaling returned null.
        bmpSave.recycle();
        // Only the oldest full-size file is deleted here. Its "_thumb" file shares the undo_
        // prefix, so deleteUndoFiles removes it.
        if (undoHistory.size() >= MAX_UNDO_COUNT) {
            String absolutePathDel = getFilePath(context, undoHistory.get(undoHistory.size() - 1).getFileName());
            // If the path cannot be resolved, the method returns and the list keeps all ten
            // entries.
            if (absolutePathDel == null) {
                return;
            }
            fileUtil.deleteFile(absolutePathDel);
            undoHistory.remove(undoHistory.size() - 1);
        }
    }

    public final int getSkinIndex() {
        return this.skinIndex;
    }

    public final void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Requires at least two entries, so a history that holds only the newest step reports false.
     */
    public final boolean canUndo() {
        return this.undoHistory.size() >= 2;
    }

    @NotNull
    public final String getTimestamp() {
        return this.timestamp;
    }

    public final void setMatrix(@NotNull Matrix matrix) {
        this.matrix = matrix;
    }

    /**
     * Also turns off maskReady and previewing. The landmark coordinates are nulled on the bundle
     * object itself before the reference is dropped, so any other holder of that bundle sees them
     * cleared. Afterwards saveUndoStep and saveRecentFace return early until setFaceResult
     * supplies a new bundle.
     */
    public final void clearFaceData() {
        maskReady = false;
        previewing = false;
        FaceInfoBundle bundle = this.faceResult;
        if (bundle != null) {
            bundle.setLandmarkCoords(null);
        }
        this.faceResult = null;
    }

    @NotNull
    public final ArrayList<UndoEntry> getUndoHistory() {
        return this.undoHistory;
    }

    public final void setStartMatrix(@NotNull Matrix matrix) {
        this.startMatrix = matrix;
    }

    /**
     * clearAll runs on the session before the reference is dropped. Calling this again with no
     * tool only reassigns null.
     */
    public final void releaseMaskTool() {
        EditSession editSession = this.maskTool;
        if (editSession != null) {
            editSession.clearAll();
        }
        this.maskTool = null;
    }

    @Nullable
    public final Uri getImageUri() {
        return this.imageUri;
    }

    public final void setSkinOn(boolean skinOn) {
        this.skinOn = skinOn;
    }

    /** The cascade data files of the face detector are copied in before the editor decodes. */
    public final void prepareDetector(@NotNull Context context) {
        // The copy runs only when the native processor reports that its data files are missing
        // from the local directory.
        if (!AppSettings.INSTANCE.getDefaultNativeProcessor().isDataFileInLocalDir(context)) {
            AppSettings.INSTANCE.getDefaultNativeProcessor().copyDataFiles(context);
        }
    }

    /** Mask files a background session left behind are removed before a new one starts. */
    public final void prepareSegmenter(@NotNull Context context) {
        File dir = FileUtil.INSTANCE.getCropDirectory(context);
        // The prefix match is case-sensitive and covers mask_tmp_base.pbm, mask_tmp_cur.pgm and
        // the mask_tmp_undo_ files alike. The result of each delete is ignored.
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.startsWith("mask_tmp_"));
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /** The sample faces and data files the tools read. */
    public final void prepareAssets(@NotNull Context context) {
        FirstInit.INSTANCE.initialize(context);
    }

    /** Effect caches of the previous photo are dropped, so no tool shows them for this one. */
    public final void prepareEditor(@NotNull Context context) {
        // clearAllFiles also releases the mask tool and deletes the session files, so a mask
        // session open at this point does not survive.
        clearAllFiles(context);
    }

    public final void deleteSessionFiles(@NotNull Context context) {
        FileUtil fileUtil = FileUtil.INSTANCE;
        // Only the hair mask with index "0" is removed here.
        fileUtil.deleteFile(fileUtil.getTmpHairMaskPath(context, "0"));
        fileUtil.deleteFile(fileUtil.getTmpBaseFacePath(context));
        fileUtil.deleteFile(fileUtil.getTmpBaseTargetPath(context));
        fileUtil.deleteFile(fileUtil.getTmpAmBaseOriginalPath(context));
    }

    public final boolean isChanged() {
        return this.changed;
    }

    public final void setSaving(boolean saving) {
        this.saving = saving;
    }

    /**
     * Deletes the main cache, skin tune, skin base and sketch files, then releases the mask tool
     * and finally deletes the session files.
     */
    public final void clearAllFiles(@NotNull Context context) {
        deleteMainCache(context);
        // Skin tune indices run from 0 to the icon count minus one, matching getSkinTunePath.
        int nSkin = EffectBoxUtil.INSTANCE.getSkinIcons().length;
        for (int i = 0; i < nSkin; i++) {
            deleteSkinTuneFile(context, i);
        }
        FileUtil fileUtil = FileUtil.INSTANCE;
        fileUtil.deleteFile(getSkinBasePath(context));
        // Sketch files are numbered from 1.
        int nSketch = EffectBoxUtil.INSTANCE.getFilterIcons().length;
        // With three filter icons, this deletes _tmpsketch_1.ppm through _tmpsketch_3.ppm.
        for (int i2 = 0; i2 < nSketch; i2++) {
            FileUtil fileUtil2 = FileUtil.INSTANCE;
            fileUtil2.deleteFile(getSketchPath(context, (i2 + 1)));
        }
        FileUtil.INSTANCE.deleteFile(getSketchAppliedPath(context));
        releaseMaskTool();
        deleteSessionFiles(context);
    }

    @NotNull
    public final Matrix getMatrix() {
        return this.matrix;
    }

    public final void setSketchOn(boolean sketchOn) {
        this.sketchOn = sketchOn;
    }

    /**
     * A null context or a missing cache directory ends the method without deleting anything. The
     * in-memory undoHistory is left as is.
     */
    public final void deleteUndoFiles(@Nullable Context context) {
        File file = getCacheDir(context);
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File file2 : files) {
                    String name = file2.getName();
                    if (name.startsWith(UNDO_PREFIX)) {
                        file2.delete();
                    }
                }
            }
        }
    }

    @NotNull
    public final Matrix getStartMatrix() {
        return this.startMatrix;
    }

    /**
     * Second resolution again, so calling this twice within the same second produces an equal key.
     */
    public final void resetTimeName() {
        this.timeName = new ObjectKey(new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date()));
    }

    public final void deleteMainCache(@Nullable Context context) {
        String path = getMainCachePath(context);
        FileUtil.INSTANCE.deleteFile(path);
    }

    /**
     * Uses the files directory, not the cache directory, with a fixed name, so every call returns
     * the same path and each new share overwrites the last one.
     */
    @Nullable
    public final String getSharePath(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        File directory = FileUtil.INSTANCE.getFilesDirectory(context);
        if (directory == null) {
            return null;
        }
        return directory.getAbsolutePath() + File.separator + "IMG_SHARE.jpg";
    }

    public final void updateTimestamp() {
        String s = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date());
        this.timestamp = s;
    }

    /**
     * Both fixed mask names are resolved first. If either path is null, the method returns before
     * deleting anything.
     */
    public final void deleteMaskFiles(@NotNull Context context) {
        FileUtil fileUtil = FileUtil.INSTANCE;
        String maskBasePath = fileUtil.getCropFilePath(context, "mask_tmp_base.pbm");
        String maskCurPath = null;
        if (maskBasePath == null) {
            return;
        }
        maskCurPath = fileUtil.getCropFilePath(context, "mask_tmp_cur.pgm");
        if (maskCurPath == null) {
            return;
        }
        fileUtil.deleteFile(maskBasePath);
        fileUtil.deleteFile(maskCurPath);
        FileUtil fileUtil2 = FileUtil.INSTANCE;
        File cropDir = fileUtil2.getCropDirectory(context);
        File[] maskFiles = null;
        if (cropDir != null) {
            // MaskFileFilter adds every file whose name starts with mask_tmp_undo_, ignoring case.
            maskFiles = cropDir.listFiles(new MaskFileFilter());
        }
        if (maskFiles == null) {
            return;
        }
        for (File file : maskFiles) {
            FileUtil.INSTANCE.deleteFile(file.getAbsolutePath());
        }
    }

    public final boolean isSaving() {
        return this.saving;
    }

    /**
     * Removes every cache file whose name starts with "preview", which includes the fixed file at
     * getPreviewPath.
     */
    public final void deletePreviewFiles(@Nullable Context context) {
        if (context == null) {
            return;
        }
        File cacheDirectory = FileUtil.INSTANCE.getCacheDirectory(context);
        if (cacheDirectory == null) {
            return;
        }
        if (cacheDirectory.isDirectory()) {
            File[] files = cacheDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.startsWith("preview")) {
                        file.delete();
                    }
                }
            }
        }
    }

    @NotNull
    public final String getTag() {
        return this.tag;
    }

    /**
     * saveUndoStep uses this for both the full image and the thumbnail, and again to resolve the
     * oldest entry when trimming.
     */
    @Nullable
    public final String getFilePath(@Nullable Context context, @NotNull String fileName) {
        if (context == null) {
            return null;
        }
        File cacheDir = getCacheDir(context);
        if (cacheDir == null) {
            return null;
        }
        return cacheDir.getAbsolutePath() + File.separator + fileName;
    }

    @Nullable
    public final String getMainCachePath(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        File cacheDir = FileUtil.INSTANCE.getCacheDirectory(context);
        if (cacheDir == null) {
            return null;
        }
        return cacheDir.getAbsolutePath() + File.separator + CACHE_MAIN_NAME + ".jpg";
    }

    @Nullable
    public final String getPreviewPath(@Nullable Context context) {
        // Concatenating the File object uses its toString, which is getPath, whereas
        // getMainCachePath uses getAbsolutePath.
        return context != null ? FileUtil.INSTANCE.getCacheDirectory(context) + File.separator + "preview" : null;
    }

    public final boolean isSketchOn() {
        return this.sketchOn;
    }

    @Nullable
    public final String getTempBasePath(@Nullable Context context) {
        // Builds the path of "_tmp_base.jpg" in the cache directory.
        return context != null ? FileUtil.INSTANCE.getCacheDirectory(context) + File.separator + "_tmp_base.jpg" : null;
    }

    public final boolean isSkinOn() {
        return this.skinOn;
    }

    public final void deleteSkinTuneFile(Context context, int i) {
        String skinTunePath = getSkinTunePath(context, i);
        FileUtil.INSTANCE.deleteFile(skinTunePath);
    }

    @Nullable
    public final String getSkinTunePath(@Nullable Context context, int i) {
        if (context == null) {
            return null;
        }
        File cacheDir = FileUtil.INSTANCE.getCacheDirectory(context);
        if (cacheDir == null) {
            return null;
        }
        return cacheDir.getAbsolutePath() + File.separator + SKIN_TUNE_PREFIX + i + ".jpg";
    }

    @Nullable
    public final File getCacheDir(@Nullable Context context) {
        return context == null ? null : FileUtil.INSTANCE.getCacheDirectory(context);
    }

    @Nullable
    public final String getSkinBasePath(@Nullable Context context) {
        return context != null ? FileUtil.INSTANCE.getCacheDirectory(context) + File.separator + "_tmpskin_base" + ".jpg" : null;
    }

    /** Writes {@code bmpSave} to the main cache file unless that file already exists. */
    public final void saveMainCache(@NotNull Context context, @NotNull Bitmap bmpSave) {
        // Write-once: a second call finds the file and writes nothing, so the first bitmap stays
        // until deleteMainCache or clearAllFiles removes it.
        String path = getMainCachePath(context);
        if (path == null) {
            return;
        }
        FileUtil fileUtil = FileUtil.INSTANCE;
        if (!fileUtil.fileExists(path)) {
            fileUtil.saveJpeg(path, bmpSave);
        }
    }

    /** Writes the source bitmap to the preview path, where FacePointActivity reads it. */
    public final void saveSourceCache(@NotNull Context context, @NotNull Bitmap bitmap) {
        // There is no existence check here, so each call overwrites the file.
        String path = getPreviewPath(context);
        if (path != null) {
            FileUtil.INSTANCE.saveJpeg(path, bitmap);
        }
    }

    @NotNull
    public final String getDataArray() {
        return dataArray;
    }

    public final void setDataArray(@NotNull String dataArray) {
        this.dataArray = dataArray;
    }

    @NotNull
    public final String getExtraArray() {
        return extraArray;
    }

    public final void setExtraArray(@NotNull String extraArray) {
        this.extraArray = extraArray;
    }

    public final int getImageWidth() {
        return imageWidth;
    }

    public final void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public final int getImageHeight() {
        return imageHeight;
    }

    public final void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public final void setTimeName(@NotNull Key timeName) {
        this.timeName = timeName;
    }

    public final void setFaceDetected(boolean faceDetected) {
        this.faceDetected = faceDetected;
    }

    public final void setCropped(boolean cropped) {
        this.cropped = cropped;
    }

    public final void setSkinApplied(boolean skinApplied) {
        this.skinApplied = skinApplied;
    }

    /**
     * Accepts names that start with mask_tmp_undo_ in any letter case. The 14 is that prefix's
     * length, so "MASK_TMP_UNDO_1.pgm" matches and a null name is rejected.
     */
    public static final class MaskFileFilter implements FilenameFilter {
        @Override
        public boolean accept(@Nullable File file, @Nullable String name) {
            return name == null ? false : name.regionMatches(true, 0, "mask_tmp_undo_", 0, 14);
        }
    }

    public static final class Companion {
        public Companion() {
        }
    }

    /**
     * A position at or past the end is ignored, while a negative one makes ArrayList.remove throw.
     * With five entries and position 3, that entry moves to index 0 and gets a fresh timestamp,
     * and entries 0 to 2 shift to 1 to 3.
     */
    public final void moveUndoToFront(int position) {
        if (position >= undoHistory.size()) {
            return;
        }
        UndoEntry entry = undoHistory.remove(position);
        UndoEntry undoEntry = entry;
        undoEntry.setTimestamp(System.currentTimeMillis());
        undoHistory.add(0, undoEntry);
    }

    /**
     * Besides the flags, clears faceData, the position drawing history and maskValues.
     * faceDataApply and faceResult are left unchanged.
     */
    public final void resetState() {
        skinApplied = false;
        beautyOn = false;
        eyeOn = false;
        smoothOn = false;
        sharpOn = false;
        faceData = "";
        positionState.clearAll();
        maskValues = null;
    }

    @Nullable
    public final String getSketchAppliedPath(@Nullable Context context) {
        return context != null ? FileUtil.INSTANCE.getCacheDirectory(context) + File.separator + "_tmpsketch_applied" + ".ppm" : null;
    }

    /**
     * Sketch files use the ".ppm" extension, and clearAllFiles asks for indices starting at 1.
     */
    @Nullable
    public final String getSketchPath(@Nullable Context context, int index) {
        return context != null ? FileUtil.INSTANCE.getCacheDirectory(context) + File.separator + "_tmpsketch_" + index + ".ppm" : null;
    }

    /**
     * Stores the current face data in the local history and registers
     * {@code recentFaceFileName} as a recent face.
     */
    public final void saveRecentFace(@NotNull Context appContext, @NotNull String recentFaceFileName) {
        String dataArray;
        String dataArrayApply;
        int width;
        int height;
        // Each check reads the field again, and the method returns if faceResult is null or if
        // either face string is null. Nothing is written to the database in those cases.
        if (this.faceResult == null || (dataArray = this.faceResult.getPrimaryFaceString()) == null) {
            return;
        }
        FaceInfoBundle faceInfo = this.faceResult;
        if (faceInfo == null || (dataArrayApply = faceInfo.getSecondaryFaceString()) == null) {
            return;
        }
        FaceInfoBundle faceInfo2 = this.faceResult;
        if (faceInfo2 == null) {
            return;
        }
        width = faceInfo2.getImageWidth();
        FaceInfoBundle faceInfo3 = this.faceResult;
        if (faceInfo3 == null) {
            return;
        }
        height = faceInfo3.getImageHeight();
        String str = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date());
        // The database is opened, gets the history row and the recent face entry, then is closed.
        // The time string has the same second-resolution format as timeName.
        FaceDatabase db = new FaceDatabase(appContext);
        db.open();
        db.saveLocalHistory(str, dataArray, width, height, 3, dataArrayApply, false);
        db.saveFace(recentFaceFileName, "0", "0", 0, 0);
        db.close();
    }

    /**
     * One undo step: where its full image and thumbnail live, a title, the face size and strings,
     * and the face rect. Only selected, timestamp and faceRect can change after construction.
     */
    public static final class UndoEntry {

        @NotNull
        public final String absolutePath;

        @NotNull
        public final String absoluteThumbPath;

        @NotNull
        public final String dataArray;

        @NotNull
        public final String dataArrayApply;

        @NotNull
        public final String fileName;

        @NotNull
        public Rect faceRect;
        public boolean selected;
        public long timestamp;
        @NotNull
        public final String titleName;

        public final int faceHeight;
        public final int faceWidth;

        public UndoEntry(@NotNull String fileName, @NotNull String absolutePath, @NotNull String absoluteThumbPath, @NotNull String titleName, int faceWidth, int faceHeight, @NotNull String dataArray, @NotNull String dataArrayApply, @NotNull Rect faceRect, boolean selected) {
            this.fileName = fileName;
            this.absolutePath = absolutePath;
            this.absoluteThumbPath = absoluteThumbPath;
            this.titleName = titleName;
            this.faceWidth = faceWidth;
            this.faceHeight = faceHeight;
            this.dataArray = dataArray;
            this.dataArrayApply = dataArrayApply;
            // Copies the given rect with set, so later changes to the bundle's rect do not reach
            // this entry. setFaceRect, in contrast, stores the reference it is given.
            this.faceRect = new Rect();
            // Creation time in milliseconds. moveUndoToFront replaces it when the entry is brought
            // to the front.
            this.timestamp = System.currentTimeMillis();
            this.faceRect.set(faceRect);
            this.selected = selected;
        }

        @NotNull
        public final String getAbsolutePath() {
            return this.absolutePath;
        }

        @NotNull
        public final String getAbsoluteThumbPath() {
            return this.absoluteThumbPath;
        }

        @NotNull
        public final String getDataArray() {
            return this.dataArray;
        }

        @NotNull
        public final String getDataArrayApply() {
            return this.dataArrayApply;
        }

        @NotNull
        public final String getFileName() {
            return this.fileName;
        }

        public final int getFaceHeight() {
            return this.faceHeight;
        }

        @NotNull
        public final Rect getFaceRect() {
            return this.faceRect;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        @NotNull
        public final String getTitleName() {
            return this.titleName;
        }

        public final int getFaceWidth() {
            return this.faceWidth;
        }

        public final boolean isSelected() {
            return this.selected;
        }

        public final void setSelected(boolean selected) {
            this.selected = selected;
        }

        public final void setFaceRect(@NotNull Rect faceRect) {
            this.faceRect = faceRect;
        }

        public final void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
