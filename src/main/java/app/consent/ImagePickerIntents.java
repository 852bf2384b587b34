/*
 * Chooses which image-picking Intent to launch from a string preference. The Intent is returned
 * paired with a flag that is true only when the in-app gallery activity is chosen.
 * resolvePickerIntent reads and normalizes the preference, then delegates to one of three
 * builders. None of them keeps any state.
 */
package app.consent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;

import com.velvitia.face.follow.HGalleryActivity;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;

public final class ImagePickerIntents {
    @NotNull
    public static final ImagePickerIntents INSTANCE = new ImagePickerIntents();

    /**
     * Fills in the default: when bit 2 of mask is set, showGalleryPicker was omitted and becomes
     * false.
     */
    public static Pair resolvePickerIntent$default(ImagePickerIntents instance, Activity activity, boolean z, int mask, Object unusedArg) {
        return instance.resolvePickerIntent(activity, (mask & 2) != 0 ? false : z);
    }

    @NotNull
    public final Pair<Intent, Boolean> resolvePickerIntent(@NotNull Activity activity, boolean showGalleryPicker) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Intrinsics.checkNotNullExpressionValue(prefs, "getDefaultSharedPreferences(activity)");
        // With no stored value, the default is "2" on API 33 and above and "0" below.
        String defaultSrc = Build.VERSION.SDK_INT >= 33 ? "2" : "0";
        String strPref = prefs.getString("key_list_set_gallery", defaultSrc);
        if (strPref == null) {
            strPref = defaultSrc;
        }
        // A stored value that is not numeric throws NumberFormatException to the caller.
        Integer pref = Integer.valueOf(strPref);
        // Zero or negative values are replaced by the API default, so on API 33+ a stored "0"
        // becomes 2 and the in-app gallery is never chosen there. On older APIs "0" stays 0.
        if (pref.intValue() <= 0) {
            pref = Build.VERSION.SDK_INT >= 33 ? 2 : 0;
        }
        // 0 opens the in-app gallery, 2 uses the multi-image picker where available, and 1 or any
        // other value uses ACTION_PICK. For example, "5" falls to the default case.
        switch (pref.intValue()) {
            case 0:
                return new Pair<>(createGalleryIntent(activity, showGalleryPicker), Boolean.TRUE);
            case 1:
                return new Pair<>(createPickImageIntent(), Boolean.FALSE);
            case 2:
                return new Pair<>(createPickImagesIntent(), Boolean.FALSE);
            default:
                return new Pair<>(createPickImageIntent(), Boolean.FALSE);
        }
    }

    public final Intent createGalleryIntent(Activity activity, boolean showGalleryPicker) {
        Intent gallery = new Intent(activity, HGalleryActivity.class);
        if (!showGalleryPicker) {
            // The load_type extra is added only when the picker is not shown. Otherwise the Intent
            // carries no extras.
            gallery.putExtra("load_type", 2);
        }
        return gallery;
    }

    public final Intent createPickImageIntent() {
        Intent resolverIntent = new Intent("android.intent.action.PICK");
        resolverIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return resolverIntent;
    }

    public final Intent createPickImagesIntent() {
        Intent resolverIntent;
        // PICK_IMAGES exists only on API 33+. Older devices get the same ACTION_PICK Intent that
        // case 1 uses.
        if (Build.VERSION.SDK_INT >= 33) {
            resolverIntent = new Intent("android.provider.action.PICK_IMAGES");
            resolverIntent.setType("image/*");
        } else {
            resolverIntent = createPickImageIntent();
        }
        return resolverIntent;
    }
}
