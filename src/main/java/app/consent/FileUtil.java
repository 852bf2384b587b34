/*
 * Provides stateless file and storage helpers through the singleton INSTANCE. It writes Bitmaps to
 * plain paths or into the shared MediaStore image collection, copies, moves and deletes files, and
 * builds paths under app-specific and public directories. Most path builders first resolve a base
 * directory through getCacheDirectory, getCropDirectory, getPicturesDirectory or
 * getAppPicturesDirectory. Each of those prefers or requires mounted external storage, creates the
 * directory when it is missing, and can return null; the builder then returns null as well. No
 * mutable state is shared, so the methods can be called in any order.
 */
package app.consent;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.ArrayMap;

import org.jetbrains.annotations.NotNull;

import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import kotlin.collections.MapsKt;

import com.velvitia.face.follow.util.AppSettings;

@SourceDebugExtension("SMAP\nFileUtil.kt\nKotlin\n*S Kotlin\n*F\n+ 1 FileUtil.kt\ncom/velvitia/face/follow/util/FileUtil\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n+ 3 _Sequences.kt\nkotlin/sequences/SequencesKt___SequencesKt\n*L\n1#1,359:1\n1#2:360\n1295#3,2:361\n*S KotlinDebug\n*F\n+ 1 FileUtil.kt\ncom/velvitia/face/follow/util/FileUtil\n*L\n295#1:361,2\n*E\n")
public final class FileUtil {
    /**
     * Shared singleton. The class holds no per-instance state, so every caller can use this one
     * object.
     */
    @NotNull
    public static final FileUtil INSTANCE = new FileUtil();
    /**
     * Log tag built once from the class by AppSettings.buildTag and returned by getTag.
     */
    @NotNull
    public static final String TAG = AppSettings.INSTANCE.buildTag(FileUtil.class);

    /**
     * Returns the boolean from File.renameTo instead of throwing, so a failed move shows up only
     * as false. A move across filesystems may fail this way. A null path makes the File
     * constructor throw NullPointerException.
     */
    public final boolean moveFile(@Nullable String srcPath, @Nullable String dstPath) {
        File source = new File(srcPath);
        File target = new File(dstPath);
        return source.renameTo(target);
    }

    /**
     * createNewFile does nothing when the file already exists, and FileOutputStream then truncates
     * it, so an old image is fully replaced. Quality 100 is the highest JPEG setting.
     * FileNotFoundException and IOException are caught and not rethrown, so the caller gets no
     * sign of failure and must check the file itself if that matters.
     */
    public final void saveJpeg(@NotNull String path, @NotNull Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(bitmap, "bmp");
        File file = new File(path);
        try {
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            bitmap.compress(compressFormat, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            StringBuilder sb = new StringBuilder();
            sb.append("FileNotFoundException : ");
            sb.append(message);
        } catch (IOException e2) {
            String message2 = e2.getMessage();
            StringBuilder sb2 = new StringBuilder();
            sb2.append("IOException : ");
            sb2.append(message2);
        }
    }

    /**
     * Follows the same steps and error handling as saveJpeg, but encodes PNG, a lossless format
     * for which Bitmap.compress ignores the quality value.
     */
    public final void savePng(@NotNull String path, @NotNull Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(bitmap, "bmp");
        File file = new File(path);
        try {
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
            bitmap.compress(compressFormat, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            StringBuilder sb = new StringBuilder();
            sb.append("FileNotFoundException : ");
            sb.append(message);
        } catch (IOException e2) {
            String message2 = e2.getMessage();
            StringBuilder sb2 = new StringBuilder();
            sb2.append("IOException : ");
            sb2.append(message2);
        }
    }

    /**
     * Fills in the default for the format argument: when bit 16 of i is set, the fifth parameter
     * was omitted and JPEG is used. obj is not read.
     */
    public static void saveImageToGallery$default(FileUtil fileUtil, Context context, String pathName, String fileName, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int i, Object obj) {
        fileUtil.saveImageToGallery(context, pathName, fileName, bitmap, (i & 16) != 0 ? Bitmap.CompressFormat.JPEG : compressFormat);
    }

    /**
     * Inserts a new MediaStore image row, streams the compressed Bitmap into it through a file
     * descriptor, then clears the pending flag so the image becomes visible. A missing content URI
     * or a failed insert becomes an IOException. That exception and any failure while writing
     * leave through sneakyThrow unchanged, even though none is declared. A null ContentResolver
     * returns silently without writing anything.
     */
    public final void saveImageToGallery(@NotNull Context context, @NotNull String pathName, @NotNull String fileName, @NotNull Bitmap bitmap, @NotNull Bitmap.CompressFormat compressFormat) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(pathName, "pathName");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(bitmap, "bmp");
        Intrinsics.checkNotNullParameter(compressFormat, "format");
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                return;
            }
            ContentValues contentValues = new ContentValues();
            // The keys are MediaStore column names. is_pending set to true keeps the row hidden
            // from other apps until the final update at the end of the method.
            contentValues.put("_display_name", fileName);
            // PNG maps to image/png and JPEG to image/jpeg. Every other format, including the WEBP
            // variants, falls through to image/webp.
            contentValues.put("mime_type", compressFormat == Bitmap.CompressFormat.PNG ? "image/png" : compressFormat == Bitmap.CompressFormat.JPEG ? "image/jpeg" : "image/webp");
            contentValues.put("datetaken", Long.valueOf(System.currentTimeMillis()));
            contentValues.put("date_modified", Long.valueOf(System.currentTimeMillis()));
            contentValues.put("is_pending", Boolean.TRUE);
            // Targets the images collection on the primary external volume.
            Uri contentUri = MediaStore.Images.Media.getContentUri("external_primary");
            if (contentUri != null) {
                Uri insert = contentResolver.insert(contentUri, contentValues);
                if (insert != null) {
                    // Mode "w" opens the new row's content for writing. A null descriptor fails at
                    // the following checkNotNull with NullPointerException.
                    ParcelFileDescriptor openFileDescriptor = contentResolver.openFileDescriptor(insert, "w", null);
                    try {
                        Intrinsics.checkNotNull(openFileDescriptor);
                        FileDescriptor fileDescriptor = openFileDescriptor.getFileDescriptor();
                        FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor);
                        try {
                            bitmap.compress(compressFormat, 100, fileOutputStream);
                            fileOutputStream.close();
                            // Writes the same values again after the data is written, so
                            // is_pending is still true at this point.
                            contentResolver.update(insert, contentValues, null, null);
                        } catch (Throwable error) {
                            try {
                                throw error;
                            } catch (Throwable rethrown) {
                                CloseableKt.closeFinally(fileOutputStream, error);
                                throw rethrown;
                            }
                        }
                        CloseableKt.closeFinally(fileOutputStream, null);
                    } catch (Throwable outerError) {
                        try {
                            throw outerError;
                        } catch (Throwable outerRethrown) {
                            CloseableKt.closeFinally(openFileDescriptor, outerError);
                            throw outerRethrown;
                        }
                    }
                    CloseableKt.closeFinally(openFileDescriptor, null);
                    // Clears the map before the update so that only is_pending is written,
                    // changing it from true to 0 and publishing the image.
                    contentValues.clear();
                    contentValues.put("is_pending", 0);
                    contentResolver.update(insert, contentValues, null, null);
                    return;
                }
                throw new IOException("Failed to create new image URI");
            }
            throw new IOException("Failed to create collection");
        } catch (Throwable thrown) {
            // Rethrows checked exceptions, such as the IOExceptions thrown just above, without
            // wrapping them.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same as saveJpeg, but encodes WEBP at quality 100, with the same silent handling of
     * failures.
     */
    public final void saveWebp(@NotNull String path, @NotNull Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(bitmap, "bmp");
        File file = new File(path);
        try {
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.WEBP;
            bitmap.compress(compressFormat, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            StringBuilder sb = new StringBuilder();
            sb.append("FileNotFoundException : ");
            sb.append(message);
        } catch (IOException e2) {
            String message2 = e2.getMessage();
            StringBuilder sb2 = new StringBuilder();
            sb2.append("IOException : ");
            sb2.append(message2);
        }
    }

    /**
     * Copies source to target byte for byte, creating or truncating target. Unlike the save
     * methods, IOException propagates to the caller. try-with-resources closes both streams on
     * every path. A null File makes a stream constructor throw NullPointerException.
     */
    public final void copyFile(@Nullable File source, @Nullable File target) throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(source);
             FileOutputStream fileOutputStream = new FileOutputStream(target)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                // read returns -1 at end of stream; with a non-empty buffer it never returns 0
                // before that, so <= 0 ends the copy only at the end.
                if (read <= 0) {
                    return;
                }
                fileOutputStream.write(buffer, 0, read);
            }
        }
    }

    /**
     * Returns false for a null or empty path, a missing file, or a directory, so directories are
     * never deleted here. Otherwise it returns the result of File.delete.
     */
    public final boolean deleteFile(@Nullable String path) {
        if (!(path == null || path.length() == 0)) {
            File file = new File(path);
            return file.exists() && !file.isDirectory() && file.delete();
        }
        return false;
    }

    /**
     * Builds a path in the cache directory with a fixed name, so every call returns the same path
     * and each writer overwrites the previous file. The getTmp methods below follow the same
     * pattern and all return null when getCacheDirectory does.
     */
    @Nullable
    public final String getTmpBaseFacePath(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File cacheDirectory = getCacheDirectory(context);
        String absolutePath = cacheDirectory != null ? cacheDirectory.getAbsolutePath() : null;
        if (absolutePath == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(absolutePath);
        sb.append(File.separator);
        sb.append("_tmpbaseface.webp");
        return sb.toString();
    }

    @Nullable
    public final String getTmpBaseTargetPath(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File cacheDirectory = getCacheDirectory(context);
        String absolutePath = cacheDirectory != null ? cacheDirectory.getAbsolutePath() : null;
        if (absolutePath == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(absolutePath);
        sb.append(File.separator);
        sb.append("_tmpbasetarget.webp");
        return sb.toString();
    }

    /**
     * Appends surfix unchanged between the fixed prefix and .pgm. For example, surfix "0" gives
     * <cache>/_tmphairmask_0.pgm, so each distinct suffix gets its own file.
     */
    @Nullable
    public final String getTmpHairMaskPath(@NotNull Context context, @NotNull String surfix) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(surfix, "surfix");
        File cacheDirectory = getCacheDirectory(context);
        String absolutePath = cacheDirectory != null ? cacheDirectory.getAbsolutePath() : null;
        if (absolutePath == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(absolutePath);
        sb.append(File.separator);
        sb.append("_tmphairmask_");
        sb.append(surfix);
        sb.append(".pgm");
        return sb.toString();
    }

    @Nullable
    public final String getTmpAmBaseOriginalPath(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File cacheDirectory = getCacheDirectory(context);
        String absolutePath = cacheDirectory != null ? cacheDirectory.getAbsolutePath() : null;
        if (absolutePath == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(absolutePath);
        sb.append(File.separator);
        sb.append("tmpambaseoriginal.webp");
        return sb.toString();
    }

    /**
     * The index is written as a decimal number, so i = 3 gives <cache>/_tmpai_fr_history_3.webp.
     * Negative values are not rejected and produce a name such as _tmpai_fr_history_-1.webp.
     */
    @Nullable
    public final String getTmpAiFrHistoryPath(@NotNull Context context, int i) {
        Intrinsics.checkNotNullParameter(context, "context");
        File cacheDirectory = getCacheDirectory(context);
        String absolutePath = cacheDirectory != null ? cacheDirectory.getAbsolutePath() : null;
        if (absolutePath == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(absolutePath);
        sb.append(File.separator);
        sb.append("_tmpai_fr_history_");
        sb.append(i);
        sb.append(".webp");
        return sb.toString();
    }

    @Nullable
    public final String getTmpAmTargetFirstPath(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File cacheDirectory = getCacheDirectory(context);
        String absolutePath = cacheDirectory != null ? cacheDirectory.getAbsolutePath() : null;
        if (absolutePath == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(absolutePath);
        sb.append(File.separator);
        sb.append("tmpamtargetfirst.webp");
        return sb.toString();
    }

    @Nullable
    public final String getTmpAiTestPath(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File cacheDirectory = getCacheDirectory(context);
        String absolutePath = cacheDirectory != null ? cacheDirectory.getAbsolutePath() : null;
        if (absolutePath == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(absolutePath);
        sb.append(File.separator);
        sb.append("_tmpaitest.webp");
        return sb.toString();
    }

    /**
     * Formats epoch milliseconds as a date only, with no time, using DateFormat style 3
     * (DateFormat.SHORT) in the default locale. The exact text therefore changes with the device
     * locale.
     */
    @NotNull
    public final String formatDate(long date) {
        DateFormat dateTimeInstance = DateFormat.getDateInstance(3, Locale.getDefault());
        String format = dateTimeInstance.format(new Date(date));
        Intrinsics.checkNotNullExpressionValue(format, "format.format(Date(date))");
        return format;
    }

    /**
     * Walks findDir recursively, subdirectories included, and maps each regular file whose name
     * starts with prefix from its last-modified time to its absolute path. The result is sorted
     * newest first. A directory that does not exist yields an empty map.
     */
    @NotNull
    public final Map<Long, String> findFilesWithPrefix(@NotNull String findDir, @NotNull String prefix) {
        Intrinsics.checkNotNullParameter(findDir, "findDir");
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        Map arrayMap = new ArrayMap();
        for (Iterator iterator = FilesKt.walkTopDown(new File(findDir)).iterator(); iterator.hasNext();) {
            File file = (File) iterator.next();
            if (file.isFile()) {
                String name = file.getName();
                Intrinsics.checkNotNullExpressionValue(name, "it.name");
                // Case-sensitive match. An empty prefix matches every file.
                if (name.startsWith(prefix)) {
                    Long lastModified = file.lastModified();
                    String absolutePath = file.getAbsolutePath();
                    Intrinsics.checkNotNullExpressionValue(absolutePath, "it.absolutePath");
                    // The key is the modification time, so when two files share a timestamp, the
                    // one visited later replaces the earlier one and only one path survives.
                    arrayMap.put(lastModified, absolutePath);
                }
            }
        }
        // reverseOrder sorts the keys descending, so the first entry is the most recently modified
        // file.
        return MapsKt.toSortedMap(arrayMap, ComparisonsKt.reverseOrder());
    }

    /**
     * Tries the external cache directory only when storage is mounted, then the internal cache
     * directory. If both are null it falls back to getCropDirectory, so the result can be that
     * directory or null.
     */
    @Nullable
    public final File getCacheDirectory(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File externalCacheDir = Intrinsics.areEqual(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED) ? context.getExternalCacheDir() : null;
        if (externalCacheDir == null) {
            externalCacheDir = context.getCacheDir();
        }
        if (externalCacheDir == null) {
            return getCropDirectory(context);
        }
        if (!externalCacheDir.exists()) {
            externalCacheDir.mkdirs();
        }
        return externalCacheDir;
    }

    /**
     * Uses the "crop" subdirectory of external files when storage is mounted. Otherwise it uses
     * Context.getDir("crop"), which creates a private internal directory if needed. Returns null
     * if mkdirs fails.
     */
    @Nullable
    public final File getCropDirectory(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File externalFilesDir = Intrinsics.areEqual(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED) ? context.getExternalFilesDir("crop") : null;
        if (externalFilesDir == null) {
            externalFilesDir = context.getDir("crop", Context.MODE_PRIVATE);
        }
        File file = externalFilesDir;
        if (file == null) {
            return null;
        }
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return null;
            }
        }
        return file;
    }

    /**
     * Returns a timestamped .jpg path in the crop directory without creating the file. The time
     * has one-second resolution, so two calls within the same second return the same path.
     */
    @Nullable
    public final String createImageFilePath(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File cropDirectory = getCropDirectory(context);
        if (cropDirectory == null) {
            return null;
        }
        // The three-letter year field still prints a four-digit year in full. Locale.KOREAN is
        // fixed here, while createImageFile and createImagePath use the default locale.
        String format = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append(cropDirectory.getPath());
        sb.append(File.separator);
        sb.append("IMG_");
        sb.append(format);
        sb.append(".jpg");
        return sb.toString();
    }

    @Nullable
    public final String getCropFilePath(@NotNull Context context, @NotNull String fixed_filename) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(fixed_filename, "fixed_filename");
        File cropDirectory = getCropDirectory(context);
        if (cropDirectory == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(cropDirectory.getPath());
        sb.append(File.separator);
        sb.append(fixed_filename);
        return sb.toString();
    }

    /**
     * Uses the external files root when storage is mounted and the internal files directory
     * otherwise. If storage is mounted but getExternalFilesDir returns null, the result is null,
     * with no fallback to internal storage.
     */
    @Nullable
    public final File getFilesDirectory(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File externalFilesDir;
        if (Intrinsics.areEqual(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            externalFilesDir = context.getExternalFilesDir(null);
        } else {
            externalFilesDir = context.getFilesDir();
        }
        if (externalFilesDir != null && !externalFilesDir.exists()) {
            externalFilesDir.mkdirs();
        }
        return externalFilesDir;
    }

    /**
     * Returns the shared public Pictures directory, creating it if missing. Returns null when
     * external storage is not mounted or the directory cannot be created.
     */
    public final File getPicturesDirectory(Context context) {
        File externalStoragePublicDirectory = Intrinsics.areEqual(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED) ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : null;
        if (externalStoragePublicDirectory == null) {
            return null;
        }
        if (!externalStoragePublicDirectory.exists()) {
            if (!externalStoragePublicDirectory.mkdirs()) {
                return null;
            }
        }
        return externalStoragePublicDirectory;
    }

    /**
     * Same timestamp naming as createImageFilePath, but the file goes in public Pictures and ends
     * with .jpg.crop.
     */
    @Nullable
    public final String createCropOutputPath(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File picturesDirectory = getPicturesDirectory(context);
        if (picturesDirectory == null) {
            return null;
        }
        String format = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append(picturesDirectory.getPath());
        sb.append(File.separator);
        sb.append("IMG_");
        sb.append(format);
        sb.append(".jpg.crop");
        return sb.toString();
    }

    /**
     * Returns a File for a timestamped .jpg under Pictures/app_path. The directory is created, but
     * the file itself is not.
     */
    @Nullable
    public final File createImageFile(@NotNull Context context, @NotNull String app_path) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(app_path, "app_path");
        File appPicturesDirectory = getAppPicturesDirectory(context, app_path);
        if (appPicturesDirectory == null) {
            return null;
        }
        String format = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append(appPicturesDirectory.getPath());
        sb.append(File.separator);
        sb.append("IMG_");
        sb.append(format);
        sb.append(".jpg");
        return new File(sb.toString());
    }

    /**
     * Builds the same path as createImageFile but returns it as a String.
     */
    @Nullable
    public final String createImagePath(@NotNull Context context, @NotNull String app_path) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(app_path, "app_path");
        File appPicturesDirectory = getAppPicturesDirectory(context, app_path);
        if (appPicturesDirectory == null) {
            return null;
        }
        String format = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append(appPicturesDirectory.getPath());
        sb.append(File.separator);
        sb.append("IMG_");
        sb.append(format);
        sb.append(".jpg");
        return sb.toString();
    }

    /**
     * Appends file_path to the Pictures directory unchanged. It may contain subdirectories, but
     * those are not created.
     */
    @Nullable
    public final String getPicturesFilePath(@NotNull Context context, @NotNull String file_path) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(file_path, "file_path");
        File picturesDirectory = getPicturesDirectory(context);
        if (picturesDirectory == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(picturesDirectory.getPath());
        sb.append(File.separator);
        sb.append(file_path);
        return sb.toString();
    }

    /**
     * Resolves Pictures/appPath and creates it with mkdirs, including any missing parent
     * directories. Returns null when storage is not mounted or creation fails.
     */
    public final File getAppPicturesDirectory(Context context, String appPath) {
        File externalStoragePublicDirectory = Intrinsics.areEqual(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED) ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : null;
        if (externalStoragePublicDirectory == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(externalStoragePublicDirectory.getAbsolutePath());
        sb.append(File.separator);
        sb.append(appPath);
        File file = new File(sb.toString());
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return null;
            }
        }
        return file;
    }

    /**
     * Fixed file name, so every share reuses and overwrites IMG_SHARE.jpg in the app's Pictures
     * folder.
     */
    @Nullable
    public final String getShareImagePath(@NotNull Context context, @NotNull String app_path) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(app_path, "app_path");
        File appPicturesDirectory = getAppPicturesDirectory(context, app_path);
        if (appPicturesDirectory == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(appPicturesDirectory.getPath());
        sb.append(File.separator);
        sb.append("IMG_SHARE.jpg");
        return sb.toString();
    }

    @NotNull
    public final String getTag() {
        return TAG;
    }

    @Nullable
    public final Uri getUriFromPath(@Nullable String path, @NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Uri uri = null;
        if (!(path == null || path.length() == 0)) {
            if (new File(path).exists()) {
                return Uri.fromFile(new File(path));
            }
            ContentResolver contentResolver = context.getContentResolver();
            Uri parse = Uri.parse(path);
            try {
                InputStream openInputStream = contentResolver.openInputStream(parse);
                if (openInputStream != null) {
                    openInputStream.close();
                    return parse;
                }
            } catch (Exception unused) {
                // Not a readable content URI.
            }
        }
        return uri;
    }

    public final boolean fileExists(@Nullable String path) {
        // A null path makes the File constructor throw NullPointerException instead of returning
        // false.
        return new File(path).exists();
    }

    // Throws a checked exception without declaring it, as Kotlin code does.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast does not check anything and the original throwable
        // propagates as it is.
        throw (T) thrown;
    }
}
