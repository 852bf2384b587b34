package network

import android.content.Context
import androidx.preference.PreferenceManager
import org.json.JSONObject

/**
 * Parses a server reply into a JSONObject for [onParsed]; any failure goes to [onError].
 * [url] overrides the address kept in the "intro_url" preference.
 */
abstract class ItemParser(private val url: String?) {
    private var header: RequestHeader? = null
    var items: JSONObject? = null
        private set

    fun setHeader(header: RequestHeader) { this.header = header }

    fun getUrl(context: Context): String =
        url ?: PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_URL, "") ?: ""

    fun parse(text: String) {
        try {
            items = JSONObject(text)
            onParsed(items)
        } catch (e: Exception) {
            onError()
        }
    }

    @Throws(Exception::class)
    abstract fun onParsed(jso: JSONObject?)

    abstract fun onError()

    companion object {
        const val KEY_URL = "intro_url"
    }
}
