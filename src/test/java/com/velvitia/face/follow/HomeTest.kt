/*
 * Checks three things on the home screen. The intro data comes from a local IntroServer whose URL
 * is stored in the default preferences under "intro_url". Built-in data is used when no URL is
 * set. The home buttons start specific intents. Results are read back from AppSettings and from
 * the texts under the more-app container, and started intents are taken one at a time from the
 * Robolectric shadow's queue.
 */
package com.velvitia.face.follow

import android.content.Intent
import android.provider.MediaStore
import android.view.View
import androidx.preference.PreferenceManager
import com.velvitia.face.follow.util.AppSettings
import introserver.IntroServer
import com.velvitia.face.follow.AppRunner.launchHome
import com.velvitia.face.follow.AppRunner.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun introFetchAppliesServedValues() {
        val json = File.createTempFile("intro", ".json")
        // The served payload has result "0", ad page values 3, 4 and 5, and one more-app entry
        // (ma_count 1) at index 0 titled "Served App", which the assertions below look for.
        json.writeText("""{"result":"0","data":{"adpage_1":3,"adpage_2":4,"adpage_3":5,"ma_count":1,
            "ma_icon0":"","ma_title0":"Served App","ma_uri0":"market://details?id=served.app"}}""")
        val server = IntroServer.start(0, json)
        try {
            // The URL uses the port the running server reports, and commit() writes it
            // synchronously so the value is stored before launchHome reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("intro_url", "http://127.0.0.1:${server.address.port}/intro").commit()
            val home = launchHome()
            assertEquals(listOf(3, 4, 5), listOf(AppSettings.adPage1, AppSettings.adPage2, AppSettings.adPage3))
            assertTrue(texts(home.findViewById(R.id.main_lin_moreapp)).any { it.contains("Served App") })
            AppRunner.screenshot(home, "home-served")
        } finally {
            // Runs in finally so the server is stopped even when an assertion above fails.
            server.stop(0)
        }
    }

    @Test
    fun noServerAppliesTheBuiltInData() {
        // No "intro_url" is stored in this test, so the expected values are the built-in ones:
        // adPage1 of 12 and a more-app entry containing "Face Paste".
        val home = launchHome()
        assertEquals(12, AppSettings.adPage1)
        assertTrue(texts(home.findViewById(R.id.main_lin_moreapp)).any { it.contains("Face Paste") })
    }

    @Test
    fun homeButtonsStartWhatTheyStart() {
        val home = launchHome()
        val shadow = shadowOf(home)
        // Pops whatever was started during launch, so each later nextStartedActivity returns the
        // intent of the click just made.
        shadow.nextStartedActivity
        home.findViewById<View>(R.id.main_lin_camera).performClick()
        val camera = shadow.nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera intent must carry an output Uri under the app's own provider authority; the
        // !! fails the test if the extra is absent.
        val output = camera.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.velvitia.face.follow.provider", output.authority)

        home.findViewById<View>(R.id.main_lin_gallery).performClick()
        val picker = shadow.nextStartedActivity
        // Accepts any of the three gallery routes because the route depends on the stored gallery
        // choice, which SettingsTest changes.
        assertTrue(picker.action == Intent.ACTION_PICK || picker.action == MediaStore.ACTION_PICK_IMAGES ||
            picker.component?.className == HGalleryActivity::class.java.name)

        home.findViewById<View>(R.id.main_iv_information).performClick()
        assertEquals(SettingsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.main_lin_gallery_settings).performClick()
        val settings = shadow.nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        // The gallery-settings button opens the same SettingsActivity as the information icon but
        // passes 1 under getStartValueKey; the default of 0 makes a missing extra fail.
        assertEquals(1, settings.getIntExtra(SettingsActivity.getStartValueKey(), 0))

        // With navigationLocked set, a camera click must start nothing, so the queue stays empty
        // and returns null.
        home.navigationLocked = true
        home.findViewById<View>(R.id.main_lin_camera).performClick()
        assertNull(shadow.nextStartedActivity)
    }
}
