/*
 * Fetches a JSON item list over HTTP, hands it to the injected parser, then stores the parsed
 * items. execute launches a coroutine in the given lifecycle scope, and httpPost does the network
 * call on the IO dispatcher. When appName is non-empty, the request carries the app tag, version
 * and locale. MaskInfo.saveItems then reads from that same parser on the main thread, so parse
 * must finish before the save.
 */
package app.follow.network

import android.content.ContentValues
import android.content.Context

import androidx.lifecycle.LifecycleCoroutineScope

import com.velvitia.face.follow.util.AppSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ItemParser

/**
 * All four constructor values are read each time execute and httpPost run, so reassigning one
 * between calls changes the next request.
 */
class NetworkLifecycleScope(
    var lifeScope: LifecycleCoroutineScope,
    var context: Context,
    var itemParser: ItemParser,
    var appName: String,
) {
    private val logTag: String = AppSettings.buildTag(NetworkLifecycleScope::class.java)
    /**
     * Returns at once; the fetch, parse and save happen later inside the launched coroutine, which
     * is cancelled along with the lifecycle scope.
     */
    fun execute() {
        lifeScope.launch {
            val returnData= httpPost()
            // Runs on lifeScope's own dispatcher after withContext has returned from IO, not on
            // the IO thread.
            itemParser.parse(returnData)
            withContext(Dispatchers.Main){
                // saveItems reads whatever state parse left in itemParser, so this call depends on
                // the parse above.
                MaskInfo.saveItems(context, itemParser)
            }
        }
    }

    private suspend fun httpPost(): String {
        return withContext(Dispatchers.IO) {
            val ins = HttpClient()
            val data= run {
                // An empty appName sends a null field map instead of the tag, version and locale
                // fields.
                if (appName.length > 0) {
                    val resources = context.resources
                    val conf = resources.configuration
                    val loc = conf.locale
                    val values=  ContentValues()
                    values.put("app_tag", appName)
                    values.put("app_version", "2.8.4")
                    values.put("device_locale", loc.toString())
                    values
                } else {
                    null
                }
            }
            // The URL comes from the parser, so one parser decides both where the items are
            // fetched from and how they are read.
            var jsonStr= ins.post(itemParser.getUrl(context), data)
            // Built-in fallback payload used when the request returns nothing
            if(jsonStr==null) {
                // ma_count of 6 matches the six ma_ entries numbered 0 to 5, and spb_count of 5
                // matches the spb entries numbered 0 to 4.
                jsonStr= "{\"result\":\"0\",\"result_string\":\"suceess\",\"data\":{\"adpage_1\":12,\"adpage_2\":11,\"adpage_3\":12,\"ma_icon0\":\"http:\\/\\/intro.example\\/common\\/icon96_photosurgery.jpg\",\"ma_title0\":\"Body Plastic Surgery\",\"ma_uri0\":\"market:\\/\\/details?id=com.sample.photo.surgery\",\"ma_icon1\":\"http:\\/\\/intro.example\\/common\\/icon96_faceblender.jpg\",\"ma_title1\":\"Multi Face Blender\",\"ma_uri1\":\"market:\\/\\/details?id=com.example.face.blender\",\"ma_icon2\":\"http:\\/\\/intro.example\\/common\\/icon96_facepaste.jpg\",\"ma_title2\":\"Face Paste\",\"ma_uri2\":\"market:\\/\\/details?id=com.example.face.paste\",\"ma_icon3\":\"http:\\/\\/intro.example\\/common\\/icon96_facemixo.jpg\",\"ma_title3\":\"Mixo - Face affinity score\",\"ma_uri3\":\"market:\\/\\/details?id=com.sample.face.mixo\",\"ma_icon4\":\"http:\\/\\/intro.example\\/common\\/icon96_beautyselfie.jpg\",\"ma_title4\":\"Beauty Selfie\",\"ma_uri4\":\"market:\\/\\/details?id=com.example.photo.selfie\",\"ma_icon5\":\"http:\\/\\/intro.example\\/common\\/icon96_animalmorph.jpg\",\"ma_title5\":\"Zooface - GIF Animal Morph\",\"ma_uri5\":\"market:\\/\\/details?id=com.sample.animal.morph\",\"ma_count\":6,\"spbicon_0\":\"http:\\/\\/intro.example\\/common\\/icon96_beautyselfie.jpg\",\"spbtitle_0\":\"Beauty Selfie\",\"spburi_0\":\"market:\\/\\/details?id=com.example.photo.selfie\",\"spbicon_1\":\"http:\\/\\/intro.example\\/common\\/icon96_facepaste.jpg\",\"spbtitle_1\":\"Face Paste\",\"spburi_1\":\"market:\\/\\/details?id=com.example.face.paste\",\"spbicon_2\":\"http:\\/\\/intro.example\\/common\\/icon96_photosurgery.jpg\",\"spbtitle_2\":\"Body Plastic Surgery\",\"spburi_2\":\"market:\\/\\/details?id=com.sample.photo.surgery\",\"spbicon_3\":\"http:\\/\\/intro.example\\/common\\/icon96_animalmorph.jpg\",\"spbtitle_3\":\"Zooface - GIF Animal Morph\",\"spburi_3\":\"market:\\/\\/details?id=com.sample.animal.morph\",\"spbicon_4\":\"http:\\/\\/intro.example\\/common\\/icon96_faceblender.jpg\",\"spbtitle_4\":\"Multi Face Blender\",\"spburi_4\":\"market:\\/\\/details?id=com.example.face.blender\",\"spb_count\":5}}"
            }
            // Never null here: it is either the server text or the fallback payload.
            jsonStr
        }
    }

}
