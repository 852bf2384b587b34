package com.velvitia.face.follow.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import app.consent.AppListParser
import app.consent.PrefStore
import app.moreapp.AppItem
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * App-wide settings: the intro data fetched at start, the preferences the settings screen writes,
 * the image sizes derived from them and the shared image processor.
 */
object AppSettings {
    fun buildTag(cls: Class<*>): String = cls.simpleName

    val defaultNativeProcessor: NativeProcessor
        get() = NativeProcessor.getInstance()

    /** Side of the square preview bitmap of the editor surface. */
    val BMP_SIZE: Int = 512
    /** Side of a filter thumbnail. */
    val thumbSize: Int = 160

    /** Ad page types from the intro data (adpage_1..3); 0 means no ad on that screen. */
    var adPage1 = 0
    var adPage2 = 0
    var adPage3 = 0
    var remoteVersion = 0
    var selectedItems: MutableList<AppItem> = ArrayList()

    /** Longest image side in px, from the resolution preference (its values are pixel sizes). */
    var maxImageSize = 1600
        private set

    fun loadSettings(context: Context) {
        val v = PreferenceManager.getDefaultSharedPreferences(context).getString("key_list_set_res", null)
        maxImageSize = v?.toIntOrNull()?.takeIf { it > 0 } ?: 1600
    }

    fun getMaxImageSize(activity: Activity): Int {
        loadSettings(activity.applicationContext)
        return maxImageSize
    }

    /** Working size for the loaded image: the preferred resolution. */
    fun computeGridSize(activity: Activity): Int = getMaxImageSize(activity)

    /** Alpha that falls from 255 to 0 as percent goes from start to 1. */
    fun computeAlpha(percent: Double, start: Double): Int =
        ((1.0 - (percent - start) / (1.0 - start)) * 255).toInt().coerceIn(0, 255)

    /** Applies the intro data cached by IntroActivity. */
    fun loadIntroData(context: Context) {
        try {
            applyIntroData(JSONObject(PrefStore(context).getString("intro_data")))
        } catch (e: JSONException) {
        }
    }

    fun applyIntroData(jso: JSONObject) {
        val d = jso.optJSONObject("data") ?: jso
        adPage1 = d.optInt("adpage_1")
        adPage2 = d.optInt("adpage_2")
        adPage3 = d.optInt("adpage_3")
        remoteVersion = d.optInt("version")
        selectedItems = AppListParser.INSTANCE.parseMoreAppList(d)
    }

    fun shareFile(activity: Activity, path: String) {
        val file = File(path)
        if (!file.exists()) return
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", file)
        val intent = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
