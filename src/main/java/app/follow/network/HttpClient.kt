package app.follow.network

import android.content.ContentValues
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Form POST over HTTP; null when the address is empty or nothing answers with 200. */
class HttpClient {
    fun post(url: String, values: ContentValues?): String? {
        if (url.isEmpty()) return null
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.requestMethod = "POST"
                conn.doOutput = true
                val body = values?.keySet()?.joinToString("&") {
                    URLEncoder.encode(it, "UTF-8") + "=" + URLEncoder.encode(values.getAsString(it) ?: "", "UTF-8")
                } ?: ""
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(body.toByteArray()) }
                if (conn.responseCode == HttpURLConnection.HTTP_OK) conn.inputStream.bufferedReader().use { it.readText() } else null
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }
}
