/*
 * Splash screen that, on every start, increments a launch counter and loads intro settings. It
 * takes them from a copy cached in PrefStore within the last day, or otherwise from the network.
 * It applies them through AppSettings and then moves on. navigateToNext opens MainActivity when
 * the view_intro flag is set and CoverActivity otherwise, then finishes. A network error still
 * moves on, with no new settings applied.
 */
package com.velvitia.face.follow

import android.app.AlarmManager
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.velvitia.face.follow.cover.CoverActivity
import com.velvitia.face.follow.util.AppSettings
import network.ItemParser
import app.follow.network.NetworkLifecycleScope
import network.RequestHeader
import org.json.JSONException
import org.json.JSONObject
import app.consent.PrefStore

/**
 * IntroActivity downloads and shows intro
 */
class IntroActivity : BaseActivity() {
    val TAG: String = AppSettings.buildTag(IntroActivity::class.java)

    override fun onPermissionDenied(flags: Int) {}
    override fun onPermissionGranted(flags: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    override fun onStart() {
        super.onStart()

        checkIntroDate()
    }

    fun checkIntroDate() {
        val ps = PrefStore(applicationContext)

        // intro_date holds the time of the last successful fetch; because of abs in the test
        // below, a stored time more than a day ahead of the clock also forces a fetch.
        val introDate = ps.getLong("intro_date")

        // update launch count;
        ps.putLong("launch", ps.getLong("launch") + 1)

        // Cached intro data is reused for one day, then fetched again
        if ((Math.abs(System.currentTimeMillis() - introDate)) > AlarmManager.INTERVAL_DAY) {
            fetchIntroData()
        } else {
            val introData = ps.getString("intro_data")

            // Cached text that does not parse as JSON is treated like an expired cache and fetched
            // again.
            try {
                val jso = JSONObject(introData)
                AppSettings.applyIntroData(jso)
                navigateToNext()
            } catch (e: JSONException) {
                fetchIntroData()
            }
        }
    }

    fun navigateToNext() {
        val ps = PrefStore(applicationContext)

        val i: Intent
        if (ps.getBoolean("view_intro")) {
            i = Intent(this, MainActivity::class.java)
        } else {
            i = Intent(this, CoverActivity::class.java)
        }
        startActivity(i)
        finish()
    }

    /**
     * Fetches intro data.
     */
    fun fetchIntroData() {
        val parser: ItemParser = object : ItemParser(null) {
            @Throws(Exception::class)
            override fun onParsed(jso: JSONObject?) {
                if (jso == null) throw Exception("cannot get JSON object")

                val ps = PrefStore(applicationContext)
                // The timestamp and the raw JSON are saved together so that checkIntroDate can
                // reuse this reply for a day.
                ps.putLong("intro_date", System.currentTimeMillis())
                ps.putString("intro_data", jso.toString())

                AppSettings.applyIntroData(jso)
                navigateToNext()
            }

            override fun onError() {
                navigateToNext()
            }
        }
        parser.setHeader(RequestHeader.create(RequestHeader.Type.GET_HEADER))

        // Passes the activity's lifecycleScope, the base context, the parser and the app name to
        // NetworkLifecycleScope; execute starts the request, and the parser's callbacks then
        // navigate on.
        val t = NetworkLifecycleScope(lifecycleScope, baseContext, parser, resources.getString(R.string.app_name))
        t.execute()
    }
}
