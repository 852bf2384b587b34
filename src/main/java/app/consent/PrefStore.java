/*
 * Wraps the app's private SharedPreferences file, named after the package name, with typed getters
 * and setters plus the key names stored in it. Reads return false, 0 or an empty string for
 * missing keys, and each put writes one value and commits it before returning.
 */
package app.consent;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 共有設定項目管理
 *
 */
public final class PrefStore {
    @Nullable
    public SharedPreferences preferences;
    @Nullable
    public String packageName ;

    /**
     * The typed accessors accept any key string, so a key must always be read with the same type
     * it was stored with; reading it with a different type makes SharedPreferences throw
     * ClassCastException.
     */
    @NotNull
    public static final String KEY_FACEBOOK = "s_facebook";
    @NotNull
    public static final String KEY_TWITTER = "s_twitter";

    @NotNull
    public static final String KEY_REVIEW_DATE = "review_date";
    @NotNull
    public static final String KEY_SHOW_DATE = "show_date";

    @NotNull
    public static final String KEY_VIEW_INTRO = "view_intro";
    @NotNull
    public static final String KEY_HELP_EYEMOUTH = "help_eyemouth";
    @NotNull
    public static final String KEY_INTRO_DATE = "intro_date";
    @NotNull
    public static final String KEY_INTRO_DATA = "intro_data";
    @NotNull
    public static final String KEY_LAUNCH = "launch";
    @NotNull
    public static final String KEY_HELP_BLEMISH = "help_blemish";
    @NotNull
    public static final String KEY_HELP_FINETUNE = "help_finetune";
    @NotNull
    public static final String KEY_CAM_LASTPATH = "cam_lastpath";
    @NotNull
    public static final String KEY_REMOVE_WATERMARK = "remove_watermark";
    @NotNull
    public static final String KEY_USE_TOUCHPAD = "use_touchpad";

    @NotNull
    public static final String KEY_PASTE_GALLERY_DATE = "paste_gallery_date";
    @NotNull
    public static final String KEY_PROP_CUSTOM ="prop_custom";


    @NotNull
    public static final Companion COMPANION = new Companion();


    /**
     * The file name is fixed here from the package name; setPackageName later changes only the
     * field, not which file preferences reads.
     */
    public PrefStore(@NotNull Context appContext) {
        super();
        this.packageName = appContext.getPackageName();
        preferences = appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
    }

    public final boolean getBoolean(@Nullable String key) {
        return  preferences.getBoolean(key, false);
    }

    public final long getLong(@Nullable String key) {
        // (long)0.0f is just 0, the value returned for a missing key.
        return preferences.getLong(key, (long)0.0f);
    }

    @Nullable
    public final String getPackageName() {
        return packageName;
    }


    @NotNull
    public final String getString( @NotNull String key) {

        // A missing key yields the "" default; the null check keeps the NotNull return even if the
        // store gives back null.
        String str = preferences.getString(key, "");
        if (str == null) {
            str = "";
        }

        return str;
    }


    public final void putLong(@Nullable String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        // commit writes synchronously on the calling thread and returns only after the write has
        // finished.
        editor.commit();
    }

    public final void putString(@Nullable String key,
                                @Nullable String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }



    public final void putBoolean(@Nullable String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Affects only what getPackageName returns; the preferences file opened in the constructor
     * stays the same.
     */
    public final void setPackageName(@Nullable String packageName) {
        this.packageName = packageName;
    }

    public static final class Companion {
        public Companion() {
        }
    }


}
