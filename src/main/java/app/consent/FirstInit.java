/*
 * Performs first-run setup. It opens and closes the face database, ensures the native processor's
 * data files are in place, and copies two bundled sample images into the crop directory. A face
 * record with fixed values is saved only when a sample is newly copied. Sample paths come from
 * FileUtil.getCropDirectory and are null whenever it is. Background-sample paths use the public
 * Pictures folder instead.
 */
package app.consent;

import android.content.Context;
import android.os.Environment;

import com.velvitia.face.follow.R;

import com.velvitia.face.follow.util.AppSettings;

import org.jetbrains.annotations.NotNull;

import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

@SourceDebugExtension("SMAP\nFirstInit.kt\nKotlin\n*S Kotlin\n*F\n+ 1 FirstInit.kt\ncom/velvitia/face/follow/util/FirstInit\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,95:1\n1#2:96\n*E\n")
public final class FirstInit {
    /**
     * Same text as the folder literal in getBgSamplePath, which does not read this constant.
     */
    @NotNull
    public static final String FOLDER_NAME = "FaceWarp";
    @NotNull
    public static final FirstInit INSTANCE = new FirstInit();
    /**
     * Mutable static tag with a public setter, so any caller can replace it for all users.
     */
    @NotNull
    public static String tag = AppSettings.INSTANCE.buildTag(FirstInit.class);

    @NotNull
    public final String getTag() {
        return tag;
    }

    public final void setTag(@NotNull String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        tag = value;
    }

    public final void initialize(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The database is opened and closed once before anything else, then reopened for the
        // sample loop below.
        FaceDatabase db = new FaceDatabase(context);
        db.open();
        db.close();
        // Copies the data files only when isDataFileInLocalDir reports them missing, so repeated
        // calls do not copy again.
        if (!AppSettings.INSTANCE.getDefaultNativeProcessor().isDataFileInLocalDir(context)) {
            AppSettings.INSTANCE.getDefaultNativeProcessor().copyDataFiles(context);
        }
        // Indexed by i - 1: sample 1 comes from facesample1 and sample 2 from facesample4. Adding
        // a sample means extending this array, the loop's stop value and the per-index branches
        // together.
        int[] sampleResources = {R.raw.facesample1, R.raw.facesample4};
        db.open();
        int i = 1;
        while (true) {
            File sampleFile = getSampleFile(context, i);
            // A sample file that already exists is skipped entirely, so saveFace runs only on the
            // call that first copies it. A null path, when the crop directory is unavailable, is
            // skipped as well.
            if (sampleFile != null && !sampleFile.exists()) {
                copyRawResource(context, sampleResources[i - 1], sampleFile);
                String absolutePath = sampleFile.getAbsolutePath();
                new StringBuilder().append("firstInit [").append(i).append("] path : ").append(absolutePath);
                if (!sampleFile.exists()) {
                    // The copy did not complete; the sample is retried on the next call.
                } else if (i != 1) {
                    // Sample 2 gets its own fixed numeric string. Both branches pass an empty
                    // string and 640, 800 to saveFace.
                    if (i == 2) {
                        Intrinsics.checkNotNullExpressionValue(absolutePath, "path");
                        db.saveFace(absolutePath, "156,408,160,458,172,504,192,560,228,608,272,646,316,656,363,647,413,619,456,565,469,504,482,455,484,399,458,315,393,234,318,212,230,235,171,328,247,357,208,356,178,380,209,369,244,372,283,376,344,375,377,354,417,350,456,371,416,364,380,370,270,415,251,397,234,393,216,398,200,412,217,420,233,426,252,420,234,406,393,400,361,411,376,394,394,389,413,392,432,407,414,417,395,420,377,418,338,462,294,464,360,494,346,508,316,518,286,510,272,494,263,557,284,550,304,546,319,548,332,547,350,550,372,556,342,558,318,560,292,558,292,562,316,566,342,562,356,570,337,578,317,580,299,577,280,568,219,488,407,485", "", 640, 800);
                    }
                } else {
                    Intrinsics.checkNotNullExpressionValue(absolutePath, "path");
                    db.saveFace(absolutePath, "120,316,107,395,94,464,84,535,106,619,154,687,212,726,292,721,384,692,453,639,482,574,512,506,534,430,540,324,497,181,401,141,305,115,152,242,252,286,208,268,160,288,202,292,244,308,286,324,362,346,412,330,460,340,496,378,454,360,410,354,264,370,258,342,235,327,210,329,181,337,201,356,221,368,242,370,232,346,413,398,362,402,387,383,409,380,430,390,448,412,423,418,404,418,383,411,324,453,265,431,346,498,325,526,270,522,232,496,226,468,178,546,212,540,244,544,262,552,282,554,316,562,350,595,297,578,256,570,222,556,212,582,250,598,291,604,316,621,278,632,239,628,205,610,189,581,179,446,395,508", "", 640, 800);
                }
            }
            // Ends after i = 2 and closes the database that was reopened before the loop.
            if (i == 2) {
                db.close();
                return;
            }
            i++;
        }
    }

    @Nullable
    public final File getSampleFile(@Nullable Context context, int i) {
        String samplePath = getSamplePath(context, i);
        return samplePath != null ? new File(samplePath) : null;
    }

    @Nullable
    public final String getSamplePath(@Nullable Context context, int i) {
        FileUtil fileUtil = FileUtil.INSTANCE;
        // Despite the @Nullable annotation, a null context fails here with NullPointerException.
        Intrinsics.checkNotNull(context);
        File cropDirectory = fileUtil.getCropDirectory(context);
        if (cropDirectory == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(cropDirectory.getPath());
        sb.append(File.separator);
        sb.append("IMG_SAMPLE_");
        sb.append(i);
        sb.append(".jpg");
        return sb.toString();
    }

    /**
     * Builds <Pictures>/FaceWarp/IMG_BGSAMPLE_<i>.jpg and creates the folder if missing. Unlike
     * FileUtil, it does not check the external storage state first. Returns null when mkdirs
     * fails.
     */
    @Nullable
    public final String getBgSamplePath(int i) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FaceWarp");
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return null;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(file.getPath());
        sb.append(File.separator);
        sb.append("IMG_BGSAMPLE_");
        sb.append(i);
        sb.append(".jpg");
        return sb.toString();
    }

    /**
     * Overwrites file with the raw resource in 4 KB chunks. An IOException is printed, not thrown,
     * and the incomplete file is deleted.
     * A null file makes FileOutputStream throw NullPointerException, which escapes.
     */
    public final void copyRawResource(@NotNull Context context, int resId, @Nullable File file) {
        Intrinsics.checkNotNullParameter(context, "context");
        try (InputStream openRawResource = context.getResources().openRawResource(resId);
             FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            Intrinsics.checkNotNullExpressionValue(openRawResource, "context.resources.openRawResource(res)");
            byte[] buffer = new byte[4096];
            while (true) {
                int read = openRawResource.read(buffer);
                // Only -1 marks the end of the resource. With a 4096-byte buffer, read returns at
                // least one byte before that.
                if (read == -1) {
                    return;
                }
                fileOutputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
    }
}
