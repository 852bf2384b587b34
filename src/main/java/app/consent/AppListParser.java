/*
 * Parses flat JSON objects into lists of app and review entries. A count key gives N, and indexed
 * keys built from a prefix plus 0..N-1 hold each entry's fields. Every list-filling method clears
 * the list first and then appends; a JSONException is printed and swallowed, so the list keeps
 * whatever entries were added before the failing key. Methods for similar lists read different key
 * families, for example pbicon_0 versus pb_icon0, so the caller must pick the method that matches
 * its JSON. Two helpers read a single value with a fallback.
 */
package app.consent;

import com.velvitia.face.follow.util.AppSettings;

import app.moreapp.AppItem;
import app.moreapp.ConfigItem;
import app.moreapp.PromoItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmStatic;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppListParser {

    /**
     * Log tag built from this class; it is static and replaceable through setTag, so one value is
     * shared by every caller.
     */
    @NotNull
    public static String TAG = AppSettings.INSTANCE.buildTag(AppListParser.class);

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ALTERNATE = 1;

    /**
     * Shared instance for the non-static methods; apart from the static tag the class holds no
     * state.
     */
    @NotNull
    public static final AppListParser INSTANCE = new AppListParser();

    /**
     * Fills ConfigItem entries from ma_count and the ma_icon, ma_title, ma_uri and ma_weight keys
     * with the index appended directly. For example, ma_count 2 reads ma_icon0 and ma_icon1.
     * Unlike parseMoreAppList, each entry also gets an integer weight.
     */
    @JvmStatic
    public static final void parseMoreApps(@NotNull JSONObject json,
                                     @NotNull List<ConfigItem> list_moreapp) {
        try {
            list_moreapp.clear();
            // A missing or JSON-null count leaves the list empty rather than failing, and a count
            // of zero or less adds nothing.
            if (!json.isNull("ma_count")) {
                int count = json.getInt("ma_count");
                for (int i = 0; i < count; i++) {
                    ConfigItem item = new ConfigItem();
                    item.setIcon(json.getString("ma_icon" + i));
                    item.setTitle(json.getString("ma_title" + i));
                    item.setUri(json.getString("ma_uri" + i));
                    // getInt throws if ma_weightN is missing or not numeric, which ends the loop
                    // with the earlier entries kept.
                    item.setWeight(json.getInt("ma_weight"+i));
                    list_moreapp.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads total_count and the icon_N, title_N and uri_N keys, with an underscore before the
     * index; parseAllLists uses the same keys for its first list.
     */
    public final void parseTotalApps(@NotNull JSONObject json, @NotNull List<AppItem> list_moreapp) {
        try {
            list_moreapp.clear();
            if (!json.isNull("total_count")) {
                int count = json.getInt("total_count");
                for (int i = 0; i < count; i++) {
                    AppItem item = new AppItem();
                    item.setIcon(json.getString("icon_" + i));
                    item.setTitle(json.getString("title_" + i));
                    item.setUri(json.getString("uri_" + i));
                    list_moreapp.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same ma_ keys as parseMoreApps but produces AppItem entries without a weight, in a
     * newly built list.
     */
    @NotNull
    public final ArrayList<AppItem> parseMoreAppList(@NotNull JSONObject json) {
        ArrayList<AppItem> list_moreapp = new ArrayList<>();
        try {
            list_moreapp.clear();
            if (!json.isNull("ma_count")) {
                int count = json.getInt("ma_count");
                for (int i = 0; i < count; i++) {
                    AppItem item = new AppItem();
                    item.setIcon(json.getString("ma_icon" + i));
                    item.setTitle(json.getString("ma_title" + i));
                    item.setUri(json.getString("ma_uri" + i));
                    list_moreapp.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The result is never null; on a bad key it holds the entries parsed so far, possibly
        // none.
        return list_moreapp;
    }

    /**
     * Fills the list from pb_count and the pbicon_N, pbtitle_N and pburi_N keys, then returns
     * pb_type. It returns 0 when pb_type is absent or when parsing threw.
     */
    @JvmStatic
    public static final int parsePopupApps(@NotNull JSONObject json,
                                    @NotNull List<AppItem> list_popupapp) {
        int pb_type = 0;
        try {
            list_popupapp.clear();
            if (!json.isNull("pb_count")) {
                int count = json.getInt("pb_count");
                for (int i = 0; i < count; i++) {
                    AppItem item = new AppItem();
                    item.setIcon(json.getString("pbicon_" + i));
                    item.setTitle(json.getString("pbtitle_" + i));
                    item.setUri(json.getString("pburi_" + i));
                    list_popupapp.add(item);
                }
            }
            // pb_type is read only after the entries, so an exception inside the loop skips it and
            // the method returns 0.
            if (!json.isNull("pb_type")) {
                pb_type = json.getInt("pb_type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pb_type;
    }

    /**
     * Reads the same pb_count key as parsePopupApps but entry keys with no underscore before the
     * index (pb_icon0, pb_title0, pb_uri0), and returns no type.
     */
    public final void parsePopupAppList(@NotNull JSONObject json,
                                        @NotNull List<AppItem> list_popupapp) {
        try {
            list_popupapp.clear();
            if (!json.isNull("pb_count")) {
                int count = json.getInt("pb_count");
                for (int i = 0; i < count; i++) {
                    AppItem item = new AppItem();
                    item.setIcon(json.getString("pb_icon" + i));
                    item.setTitle(json.getString("pb_title" + i));
                    item.setUri(json.getString("pb_uri" + i));
                    list_popupapp.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for spb_count, reading spbicon_N, spbtitle_N and spburi_N into a new list that
     * is never null.
     */
    @JvmStatic
    @NotNull
    public static final ArrayList<AppItem> parseSpecialPopupApps(@NotNull JSONObject json) {
        ArrayList<AppItem> list_spopupapp = new ArrayList<>();
        try {
            list_spopupapp.clear();
            if (!json.isNull("spb_count")) {
                int count = json.getInt("spb_count");
                for (int i = 0; i < count; i++) {
                    AppItem item = new AppItem();
                    item.setIcon(json.getString("spbicon_" + i));
                    item.setTitle(json.getString("spbtitle_" + i));
                    item.setUri(json.getString("spburi_" + i));
                    list_spopupapp.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list_spopupapp;
    }

    /**
     * Review entries carry only a title and a URL, read from reviewtitle_N and reviewurl_N.
     */
    @JvmStatic
    public static final void parseReviews(@NotNull JSONObject json,
                                          @NotNull List<PromoItem> list_review) {
        try {
            list_review.clear();
            if (!json.isNull("review_count")) {
                int count = json.getInt("review_count");
                for (int i = 0; i < count; i++) {
                    PromoItem item = new PromoItem();
                    item.setTitle(json.getString("reviewtitle_" + i));
                    item.setUrl(json.getString("reviewurl_" + i));
                    list_review.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the total, popup and review parses inside one try block, after clearing all three lists
     * up front. An exception in an earlier section therefore leaves every later list empty. For
     * example, a bad icon_1 leaves one entry in list_moreapp and no popup or review entries.
     */
    public final void parseAllLists(@NotNull JSONObject json,
                                    @NotNull List<AppItem> list_moreapp,
                                    @NotNull List<AppItem> list_popupapp,
                                    @NotNull List<PromoItem> list_review) {
        try {
            list_moreapp.clear();
            list_popupapp.clear();
            list_review.clear();
            if (!json.isNull("total_count")) {
                int count = json.getInt("total_count");
                for (int i = 0; i < count; i++) {
                    AppItem item = new AppItem();
                    item.setIcon(json.getString("icon_" + i));
                    item.setTitle(json.getString("title_" + i));
                    item.setUri(json.getString("uri_" + i));
                    list_moreapp.add(item);
                }
            }
            if (!json.isNull("pb_count")) {
                int count = json.getInt("pb_count");
                for (int i = 0; i < count; i++) {
                    AppItem item = new AppItem();
                    item.setIcon(json.getString("pbicon_" + i));
                    item.setTitle(json.getString("pbtitle_" + i));
                    item.setUri(json.getString("pburi_" + i));
                    list_popupapp.add(item);
                }
            }
            if (!json.isNull("review_count")) {
                int count = json.getInt("review_count");
                for (int i = 0; i < count; i++) {
                    PromoItem item = new PromoItem();
                    item.setTitle(json.getString("reviewtitle_" + i));
                    item.setUrl(json.getString("reviewurl_" + i));
                    list_review.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @NotNull
    public final String getTag() {
        return TAG;
    }

    public final void setTag(@NotNull String str) {
       TAG = str;
    }

    /**
     * Returns the string for the key, or an empty string when the key is absent, JSON null, or
     * getString throws.
     */
    @NotNull
    public final String getStringOrEmpty(@NotNull JSONObject json,
                                         @Nullable String key) {
        try {
            if (!json.isNull(key)) return json.getString(key);
            return "";
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Falls back to default_value when the key is absent or cannot be read as an int. For example,
     * with {"n":"x"} and a default of 5, the key is present, getInt throws, and 5 is returned.
     */
    @JvmStatic
    public static final int getIntOrDefault(@NotNull JSONObject json,
                                            @Nullable String key,
                                            int default_value) {
        try {
            return !json.isNull(key) ? json.getInt(key) : default_value;
        } catch (JSONException e) {
            e.printStackTrace();
            return default_value;
        }
    }
}
