/*
 * Keeps the undo history of an erase-drawing surface as an ordered list of entries. Each entry is
 * either an image snapshot, held as a file path, or a path layer holding committed strokes, each
 * with its own width, plus one open stroke. Strokes are drawn with a CLEAR-mode paint, so they
 * erase pixels of the target bitmap. Asking for the current path or brush size appends a path
 * entry when the list is empty or ends in an image. pushImage closes or drops that entry before
 * adding a new snapshot. saveState marks a position and stroke count that restoreSavedState rolls
 * back to, deleting the image files of discarded entries.
 */
package com.velvitia.face.follow.ui.aimixposition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;

import app.consent.FileUtil;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class DrawHistory {

    @NotNull
    public final String logTag = " [ PathData ] ";
    /**
     * Ordered oldest to newest; drawing, undo and brush changes act on the last entry, and index 0
     * is the base image set by addImage.
     */
    @NotNull
    public final ArrayList<PathEntry> dataList = new ArrayList<>();
    /**
     * Width given to newly created path entries.
     */
    public float brushSize = 15f;
    /**
     * Index of the last entry when saveState ran; it is -1 if the list was empty then.
     */
    public int savedPos;
    /**
     * Number of committed strokes that entry held when saveState ran.
     */
    public int savedPathSize;
    @NotNull
    public final Paint paint;

    public DrawHistory() {
        paint = new Paint();
        paint.setColor(0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(brushSize);
        // CLEAR mode erases the pixels covered by the stroke
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Sets the base image at index 0. An empty list gets it as the only entry. A path entry at
     * index 0 gets an image inserted before it. An image with a different path has its old file
     * deleted and its path replaced, and the same path changes nothing.
     */
    public final void addImage(@NotNull String imgPath) {
        if (!dataList.isEmpty()) {
            PathEntry pathData = dataList.get(0);
            if (pathData.getType() != PathType.TYPE_IMAGE) {
                dataList.add(0, new PathEntry(PathType.TYPE_IMAGE, imgPath, 15f));
            } else if (!Intrinsics.areEqual(pathData.getFilePath(), imgPath)) {
                // Delete old image file
                FileUtil.INSTANCE.deleteFile(pathData.getFilePath());
                pathData.setFilePath(imgPath);
            }
        } else {
            dataList.add(new PathEntry(PathType.TYPE_IMAGE, imgPath, 15f));
        }
    }

    /**
     * Appends a snapshot. A trailing path entry with no strokes is removed. Otherwise its open
     * stroke is committed, which adds it even when it is empty, provided earlier strokes exist.
     */
    public final void pushImage(@NotNull String currentImgPath) {
        if (!dataList.isEmpty() &&
                (CollectionsKt.last(dataList).getType() == PathType.TYPE_PATH)) {
            // Pre-save path data
            if (CollectionsKt.last(dataList).getCurrentPath().isEmpty() &&
                    CollectionsKt.last(dataList).getPaths().isEmpty()) {
                // Nothing to draw, remove the temp container
                CollectionsKt.removeLast(dataList);
            } else {
                // Commit current path
                CollectionsKt.last(dataList).commitPath();
            }
        }

        PathEntry newImage = new PathEntry(PathType.TYPE_IMAGE, currentImgPath, 15f);
        dataList.add(newImage);
    }

    /**
     * Needs at least two entries, since the first is kept as the base. For example, [image, path
     * with one stroke] is true, while [image, empty path] and [image] are false.
     */
    public final boolean canUndo() {
        if (dataList.size() <= 1) {
            return false;
        }

        if (dataList.size() == 2) {
            PathEntry lastEntry = CollectionsKt.last(dataList);
            if (lastEntry.getType() == PathType.TYPE_PATH &&
                    lastEntry.getCurrentPath().isEmpty() && lastEntry.getPaths().isEmpty()) {
                // The only entry is empty path, nothing to undo
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes the file of every image entry, the base included, before emptying the list.
     */
    public final void clearAll() {
        for (PathEntry entry : dataList) {
            if (entry.getType() == PathType.TYPE_IMAGE) {
                FileUtil.INSTANCE.deleteFile(entry.getFilePath());
            }
        }
        dataList.clear();
    }

    /**
     * Requires a non-empty list, because last throws on an empty one; it has no effect when the
     * last entry is an image.
     */
    public final void finishCurrentPath() {
        CollectionsKt.last(dataList).commitPath();
    }

    /**
     * Redraws only the last entry's committed strokes, each at its recorded width. It does nothing
     * for an image entry, for an entry with no strokes, or when the stroke and width lists differ
     * in length.
     */
    public final void drawPathsTo(@NotNull Bitmap targetCanvas) {

        PathEntry pathList = CollectionsKt.last(dataList);
        if (pathList.getType() != PathType.TYPE_PATH) {
            return;
        }

        if (pathList.getPaths().isEmpty()) {
            return;
        }

        if (pathList.getPaths().size() != pathList.getPathSizes().size()) {
            return;
        }

        Canvas canvas = new Canvas(targetCanvas);

        for (int i = 0, j = pathList.getPaths().size(); i < j; i++) {
            Path tmp = (pathList.getPaths().get(i));
            float tmpSize = (pathList.getPathSizes().get(i));
            paint.setStrokeWidth(tmpSize);
            canvas.drawPath(tmp, paint);
        }
    }

    /**
     * Calling getCurrentPath can append an empty path entry as a side effect.
     */
    public final void drawCurrentPath(@NotNull Bitmap targetCanvas) {
        Path drawPath = getCurrentPath();

        if (drawPath.isEmpty()) {
            return;
        }

        float drawBrush = getCurrentBrushSize();

        Canvas canvas = new Canvas(targetCanvas);
        paint.setStrokeWidth(drawBrush);
        canvas.drawPath(drawPath, paint);
    }

    /**
     * Repeated calls return the same Path object until commitPath swaps in a new one, so a caller
     * can keep extending it.
     */
    @NotNull
    public final Path getCurrentPath() {
        if (dataList.isEmpty() ||
                (CollectionsKt.last(dataList).getType() == PathType.TYPE_IMAGE)) {
            // No entries yet, or the last entry is an image:
            // Initiate a new path
            PathEntry newPath = new PathEntry(PathType.TYPE_PATH, "", brushSize);
            dataList.add(newPath);
        }

        Path mCurrentPath = CollectionsKt.last(dataList).getCurrentPath();

        return mCurrentPath;
    }

    /**
     * Has the same append side effect; it returns the last entry's size, which updateBrushSize may
     * have changed since creation.
     */
    public final float getCurrentBrushSize() {
        if (dataList.isEmpty() ||
                (CollectionsKt.last(dataList).getType() == PathType.TYPE_IMAGE)) {
            // No entries yet, or the last entry is an image:
            // Initiate a new path
            PathEntry newPath = new PathEntry(PathType.TYPE_PATH, "", brushSize);
            dataList.add(newPath);
        }

        return CollectionsKt.last(dataList).getSize();
    }

    /**
     * Scans from the newest entry; it returns null only when no entry is an image.
     */
    @Nullable
    public final String getLastImagePath() {
        for (int i = dataList.size() - 1; i >= 0; i--) {
            PathEntry pathData = dataList.get(i);
            if (pathData.getType() == PathType.TYPE_IMAGE) {
                return pathData.getFilePath();
            }
        }

        return null;
    }

    public final float getBrushSize() {
        return this.brushSize;
    }

    @NotNull
    public final ArrayList<PathEntry> getDataList() {
        return this.dataList;
    }

    public final int getSavedPathSize() {
        return this.savedPathSize;
    }

    public final int getSavedPos() {
        return this.savedPos;
    }

    @NotNull
    public final String getLogTag() {
        return this.logTag;
    }

    /**
     * Returns true exactly when an image entry was removed and its file deleted. If a path entry
     * still has a committed stroke, only that stroke is dropped, the open stroke is left alone,
     * and it returns false. An entry with no committed strokes is removed as a whole, and then a
     * preceding image is removed too if more than one entry is left. For example, [img0, img1,
     * empty path] becomes [img0] and returns true, while [img0, empty path] becomes [img0] and
     * returns false.
     */
    public final boolean undo() {
        PathEntry lastData = CollectionsKt.last(dataList);

        if (lastData.getType() == PathType.TYPE_PATH) {
            boolean result = lastData.undoLastPath();
            int ptSize = lastData.getPaths().size();

            new StringBuilder().append(" ==> processUndo last size : ").append(ptSize)
                    .append(", result : ").append(result);
            if (!result) {
                removeLastIfType(PathType.TYPE_PATH);

                if (dataList.size() > 1) {
                    return removeLastIfType(PathType.TYPE_IMAGE);
                } else {
                    return false;
                }
            }
            // Only a stroke was removed; no entry was dropped
            return false;
        } else {
            return removeLastIfType(PathType.TYPE_IMAGE);
        }
    }

    /**
     * An empty list or a non-matching type leaves the list unchanged and returns false; removing
     * an image also deletes its file.
     */
    public final boolean removeLastIfType(PathType expectedType) {
        if (dataList.isEmpty()) {
            return false;
        }

        PathEntry last = CollectionsKt.last(dataList);
        if (last.getType() == expectedType) {

            if (expectedType == PathType.TYPE_IMAGE) {
                FileUtil.INSTANCE.deleteFile(last.getFilePath());
            }
            CollectionsKt.removeLast(dataList);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Only discards what was added after saveState and never brings back undone work. When the
     * list length still matches, it clears the open stroke and trims strokes past savedPathSize
     * from both lists. For example, savedPos 2 with five entries drops entries 3 and 4 and deletes
     * their image files. If the list is now shorter, nothing is removed, but the surface is still
     * reloaded.
     */
    public final void restoreSavedState(@NotNull SurfaceViewAMPosition surface) {
        if (this.savedPos < 0) {
            // Nothing to restore
            return;
        }

        if (dataList.size() == 0) {
            return;
        }

        PathEntry last = CollectionsKt.last(dataList);

        if ((this.savedPos + 1 == dataList.size()) &&
                (savedPathSize == last.getPaths().size()) &&
                last.getCurrentPath().isEmpty()) {
            // No change needed
            return;
        }

        if (this.savedPos + 1 == dataList.size()) {
            last.getCurrentPath().reset();
            if (last.getPaths().size() > savedPathSize) {
                last.getPaths().subList(savedPathSize, last.getPaths().size()).clear();
                last.getPathSizes().subList(savedPathSize, last.getPathSizes().size()).clear();
            }
        } else {
            // Delete extra files
            for (int i = (savedPos + 1), j = dataList.size(); i < j; i++) {
                PathEntry tmpPathData = dataList.get(i);
                if (tmpPathData.getType() == PathType.TYPE_IMAGE) {
                    FileUtil.INSTANCE.deleteFile(tmpPathData.getFilePath());
                }
            }

            // Discard extra layers
            if (dataList.size() > savedPos) {
                dataList.subList(savedPos + 1, dataList.size()).clear();
            }
        }

        surface.reloadBitmapTarget();
        surface.commitDrawBitmap();
    }

    /**
     * An empty list records -1 and 0, which makes restoreSavedState return at once.
     */
    public final void saveState() {
        savedPos = (dataList.size() - 1);
        savedPathSize = ((dataList.size() > 0) ?
                (CollectionsKt.last(dataList).getPaths().size()) : 0);

        new StringBuilder().append("!!@@mSavedDataPos : ").append(savedPos);
    }

    public final void setBrushSize(float brushSize) {
        this.brushSize = brushSize;
    }

    public final void setSavedPathSize(int savedPathSize) {
        this.savedPathSize = savedPathSize;
    }

    public final void setSavedPos(int savedPos) {
        this.savedPos = savedPos;
    }

    /**
     * Sets the default for new entries, the paint width and the last entry's size, which a path
     * entry records when its next stroke is committed; strokes already committed keep their width.
     * Throws on an empty list.
     */
    public final void updateBrushSize(float newBrush) {
        this.brushSize = newBrush;
        paint.setStrokeWidth(newBrush);
        CollectionsKt.last(dataList).setSize(newBrush);

        new StringBuilder().append(" ==>updateBrushSize : ").append(newBrush);
    }

    /**
     * One history step whose type is fixed at creation. Image entries use filePath; path entries
     * keep paths and pathSizes as parallel lists that commitPath and undoLastPath change together.
     */
    public static final class PathEntry {
        @NotNull
        public final PathType type;
        @NotNull
        public String filePath;
        @NotNull
        public final ArrayList<Path> paths;
        @NotNull
        public final ArrayList<Float> pathSizes;
        @NotNull
        public Path currentPath;
        public float size;

        public PathEntry(@NotNull PathType mPathType, @NotNull String mFilePath, float mSize) {
            this.type = mPathType;
            this.filePath = mFilePath;
            this.size = mSize;
            paths = new ArrayList<>();
            pathSizes = new ArrayList<>();
            currentPath = new Path();
        }

        /**
         * Does nothing for images. It moves the open stroke and the current size into the
         * committed lists, then starts a fresh Path, so the committed stroke is no longer the one
         * getCurrentPath returns.
         */
        public final void commitPath() {
            if (type != PathType.TYPE_PATH) {
                return;
            }

            paths.add(currentPath);
            pathSizes.add(size);
            currentPath = new Path();
        }

        @NotNull
        public final Path getCurrentPath() {
            return this.currentPath;
        }

        public final float getSize() {
            return this.size;
        }

        @NotNull
        public final String getFilePath() {
            return this.filePath;
        }

        @NotNull
        public final ArrayList<Path> getPaths() {
            return this.paths;
        }

        @NotNull
        public final ArrayList<Float> getPathSizes() {
            return this.pathSizes;
        }

        @NotNull
        public final PathType getType() {
            return this.type;
        }

        /**
         * Returns false without changes when no stroke is committed; otherwise it drops the newest
         * stroke and its width.
         */
        public final boolean undoLastPath() {
            if (paths.isEmpty()) {
                return false;
            } else {
                CollectionsKt.removeLast(paths);
            }

            if (pathSizes.isEmpty()) {
                return false;
            } else {
                CollectionsKt.removeLast(pathSizes);
            }

            return true;
        }

        public final void setCurrentPath(@NotNull Path currentPath) {
            this.currentPath = currentPath;
        }

        public final void setSize(float size) {
            this.size = size;
        }

        public final void setFilePath(@NotNull String filePath) {
            this.filePath = filePath;
        }
    }

    public enum PathType {
        TYPE_IMAGE, TYPE_PATH
    }
}
