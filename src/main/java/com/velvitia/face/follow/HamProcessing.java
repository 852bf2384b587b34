/*
 * Copies three Haar cascade XML resources into a private "mdata" directory and hands image
 * operations to static native methods. isDataFileInLocalDir resolves the directory, sets the three
 * File fields and reports whether all three files exist. It has to run before copyDataFiles, which
 * writes into those fields. Each public image method passes its arguments unchanged to a native
 * counterpart, and calling one before its library is loaded throws UnsatisfiedLinkError.
 */
package com.velvitia.face.follow;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HamProcessing {
    /**
     * Null until isDataFileInLocalDir assigns them; testFaceFile is not assigned in this class.
     */
    private File dataDir = null;
    private File frontalFaceFile = null;
    private File leftEyeFile = null;
    private File rightEyeFile = null;
    private File testFaceFile = null;

    // cascade files
    public static File getDataFileInLocalDir(Context context) {
        // getDir creates the directory when it is missing.
        return context.getDir("mdata", Context.MODE_PRIVATE);
    }

    /**
     * Writes each cascade resource over its target file, so a partial set is completed by copying
     * all three again.
     */
    public void copyDataFiles(Context context) {
        putDataFileInLocalDir(context, R.raw.haarcascade_frontalface_alt2, frontalFaceFile);
        putDataFileInLocalDir(context, R.raw.haarcascade_mcs_lefteye, leftEyeFile);
        putDataFileInLocalDir(context, R.raw.haarcascade_mcs_righteye, rightEyeFile);
    }

    /**
     * Streams the raw resource in 4096-byte chunks until read returns -1; try-with-resources
     * closes both streams whether the copy succeeds or fails.
     */
    private void putDataFileInLocalDir(Context context, int id, File file) {
        try (InputStream is = context.getResources().openRawResource(id);
             FileOutputStream os = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A truncated copy would pass isDataFileInLocalDir, so it is removed.
            file.delete();
        }
    }

    /**
     * Re-resolves the paths on every call; any exception is printed and gives false. If only two
     * of the three files exist, the result is also false.
     */
    public boolean isDataFileInLocalDir(Context context) {
        boolean ret = false;
        try {
            dataDir = getDataFileInLocalDir(context);
            frontalFaceFile = new File(dataDir, "haarcascade_frontalface_alt2.xml");
            leftEyeFile = new File(dataDir, "haarcascade_mcs_lefteye.xml");
            rightEyeFile = new File(dataDir, "haarcascade_mcs_righteye.xml");

            if (frontalFaceFile.exists() && leftEyeFile.exists() && rightEyeFile.exists()) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * This and the following public methods add no checks: null bitmaps or paths go straight to
     * native code.
     */
    public void test(Bitmap bmOut, Bitmap bmCur, String cascades) {
        nativeTest(bmOut, bmCur, cascades);
    }

    public void blemish(Bitmap bmSrc, Bitmap bmDst, Bitmap bmAlpha, int method, int blend) {
        nativeBlemish(bmSrc, bmDst, bmAlpha, method, blend);
    }

    public void startSkinTune(String path, String red, String blue, Bitmap bmAlpha, int type) {
        nativeSkinTune(path, red, blue, bmAlpha, type);
    }

    public void startSketch(Bitmap bitmap, Bitmap bmAlpha, String cascades, int method, int blend) {
        nativeSketch(bitmap, bmAlpha, cascades, method, blend);
    }

    public void loadImagePPM(Bitmap bitmap, String path) {
        nativeLoadPPM(bitmap, path);
    }

    public void saveImagePPM(Bitmap bitmap, String path) {
        nativeSavePPM(bitmap, path);
    }

    public void testnlm(String path, Bitmap bitmap, int h, int templateWindowSize, int searchWindowSize, int converlution, int strength) {
        nativeTestnlm(path, bitmap, h, templateWindowSize, searchWindowSize, converlution, strength);
    }

    public void loadBitmapFromFile(String path, Bitmap bitmap) {
        nativeLoadBitmapFromFile(path, bitmap);
    }


    /**
     * Returns the native array as is, without copying or checking its length.
     */
    public int[] getLandmarks(Bitmap bitmap, String prefix) {
        return nativeGetLandmarks(bitmap, prefix);
    }

    public void makeFilterPreview(Bitmap bitmap, String filters, int[] colors) {
        nativeMakeFilterPreview(bitmap, filters, colors);
    }

    public void saveCropPNG(String source, int tox, int toy, String dest) {
        nativeSaveCropPNG(source, tox, toy, dest);
    }

    public void saveImage(Bitmap bitmap, String path) {
        nativeSave(bitmap, path);
    }

    public void effectFilter(String path, Bitmap bitmap, int width, int height, int strenght) {
        nativeEffectFilter(path, bitmap, width, height, strenght);
    }

    public void startSketchMultiPattern(String path, Bitmap bmOut, String dataFiles, int fw, int fh, String landmark) {
        nativeSketchMultiPattern(path, bmOut, dataFiles, fw, fh, landmark);
    }

    /**
     * The natives are static, so no File field reaches them; callers pass cascade locations as
     * strings.
     */
    private static native void nativeBlemish(Bitmap bmSrc, Bitmap bmDst, Bitmap bmAlpha, int method, int blend);

    private static native void nativeEffectFilter(String path, Bitmap bitmap, int width, int height, int strenght);

    private static native int[] nativeGetLandmarks(Bitmap bitmap, String prefix);

    private static native void nativeLoadBitmapFromFile(String path, Bitmap bitmap);

    private static native void nativeLoadPPM(Bitmap bitmap, String path);

    private static native void nativeMakeFilterPreview(Bitmap bitmap, String filters, int[] colors);

    private static native void nativeSave(Bitmap bitmap, String path);

    private static native void nativeSaveCropPNG(String source, int tox, int toy, String dest);

    private static native void nativeSavePPM(Bitmap bitmap, String path);

    private static native void nativeSketch(Bitmap bitmap, Bitmap bmAlpha, String cascades, int method, int blend);

    private static native void nativeSketchMultiPattern(String path, Bitmap bmOut, String dataFiles, int fw, int fh, String landmark);

    private static native void nativeSkinTune(String path, String red, String blue, Bitmap bmAlpha, int type);

    private static native void nativeTest(Bitmap bmOut, Bitmap bmCur, String cascades);

    private static native void nativeTestnlm(String path, Bitmap bitmap, int h, int templateWindowSize, int searchWindowSize, int converlution, int strength);

}
