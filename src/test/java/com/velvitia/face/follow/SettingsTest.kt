/*
 * Opens SettingsActivity from the home screen's information or gallery-settings button and drives
 * its preference list. The tests cover the resolution choice and its effect on AppSettings, the
 * gallery choice and the pick intent it produces, and the rewriting of a stored in-app gallery
 * value. They also check the entries that start other screens and the consent entry that appears
 * only when "IABTCF_gdprApplies" is set. Helpers find a preference row by its title, click it, and
 * pick an entry in the list dialog it opens.
 */
package com.velvitia.face.follow

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.velvitia.face.follow.cover.CoverActivity
import com.velvitia.face.follow.util.AppSettings
import com.velvitia.face.follow.AppRunner.launchHome
import com.velvitia.face.follow.AppRunner.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use fetches the default preferences again.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    private fun open(home: Activity, button: Int): SettingsActivity {
        // Drains earlier starts so that the intent AppRunner.follow looks at is the one from this
        // click.
        shadowOf(home).nextStartedActivity
        home.findViewById<View>(button).performClick()
        return AppRunner.follow(home) as SettingsActivity
    }

    private fun fragment(s: SettingsActivity) = s.supportFragmentManager.findFragmentById(R.id.settings_frame) as PreferenceFragmentCompat

    /**
     * Searches only the children currently attached to the list, so a row that is not laid out
     * returns null, just as a hidden preference does.
     */
    private fun row(s: SettingsActivity, title: Int): View? {
        val list = fragment(s).listView
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(android.R.id.title)?.text == s.getString(title) }
    }

    private fun click(s: SettingsActivity, title: Int) {
        row(s, title)!!.performClick()
        AppRunner.idle()
    }

    /** Picks [entry] in the open list dialog of a ListPreference. */
    private fun choose(s: SettingsActivity, entry: String) {
        // Looks up the dialog by the tag that PreferenceFragmentCompat uses for the dialogs it
        // shows.
        val f = s.supportFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment
        val list = (f.dialog as AlertDialog).listView
        // first throws NoSuchElementException when no entry text matches, which fails the test.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == entry }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        AppRunner.idle()
    }

    @Test
    fun resolutionEntrySetsTheImageSize() {
        val s = open(launchHome(), R.id.main_iv_information)
        AppRunner.screenshot(s, "settings")
        // The default size is 1600. After choosing "High (2048 px)", both the max image size and
        // the grid size are 2048. Storing "large" directly gives 1600 again.
        assertEquals(1600, AppSettings.getMaxImageSize(s))
        click(s, R.string.pref_res_title)
        choose(s, "High (2048 px)")
        assertTrue(texts(s.window.decorView).contains("High (2048 px)"))
        assertEquals(2048, AppSettings.getMaxImageSize(s))
        assertEquals(2048, AppSettings.computeGridSize(s))
        prefs.edit().putString("key_list_set_res", "large").commit()
        assertEquals(1600, AppSettings.getMaxImageSize(s))
    }

    @Test
    fun galleryEntryPicksThePickerIntent() {
        val home = launchHome()
        val s = open(home, R.id.main_lin_gallery_settings)
        AppRunner.screenshot(s, "settings-gallery")
        choose(s, "Gallery app")
        // Choosing a gallery entry finishes the settings screen at once.
        assertTrue(s.isFinishing)
        home.findViewById<View>(R.id.main_lin_gallery).performClick()
        val pick = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        // "Gallery app" yields ACTION_PICK on the external images Uri; "Photo picker" below yields
        // ACTION_PICK_IMAGES.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.data)

        val s2 = open(home, R.id.main_lin_gallery_settings)
        choose(s2, "Photo picker")
        home.findViewById<View>(R.id.main_lin_gallery).performClick()
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(home).nextStartedActivity.action)
    }

    @Test
    fun storedInAppGalleryIsReplacedByThePhotoPickerOnApi33() {
        // A stored "0" must be rewritten to "2" when settings opens and be shown as "Photo
        // picker".
        prefs.edit().putString("key_list_set_gallery", "0").commit()
        val s = open(launchHome(), R.id.main_iv_information)
        assertEquals("2", prefs.getString("key_list_set_gallery", null))
        assertTrue(texts(s.window.decorView).contains("Photo picker"))
    }

    @Test
    fun entriesOpenWhatTheyOpen() {
        val home = launchHome()
        val s = open(home, R.id.main_iv_information)
        val shadow = shadowOf(s)
        // The screen must show the installed package's versionName.
        assertTrue(texts(s.window.decorView).contains(app.packageManager.getPackageInfo(app.packageName, 0).versionName))

        click(s, R.string.rate_it)
        val rate = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        // The rate entry opens the market page for the app's own package.
        assertEquals("market://details?id=${app.packageName}", rate.dataString)

        click(s, R.string.lbl_credits)
        val credit = AppRunner.follow(s)!!
        assertTrue((credit.findViewById<TextView>(R.id.credit_tv)).text.contains("Glide"))
        AppRunner.screenshot(credit, "credits")

        click(s, R.string.pref_introduce_title)
        val cover = AppRunner.follow(s) as CoverActivity
        // Clicking next pageCount times must finish the cover without starting any further
        // activity.
        repeat(CoverActivity.pageCount) { cover.findViewById<View>(R.id.cover_tv_next).performClick(); AppRunner.idle() }
        assertTrue(cover.isFinishing)
        assertNull(shadowOf(cover).nextStartedActivity)
    }

    @Test
    fun consentEntryShowsOnlyWhereGdprAppliesAndRunsTheConsentFlow() {
        val home = launchHome()
        // Without "IABTCF_gdprApplies" there is no consent row. The key is then set to 1 and a new
        // settings screen is opened.
        assertNull(row(open(home, R.id.main_iv_information), R.string.change_consent))
        prefs.edit().putInt("IABTCF_gdprApplies", 1).commit()
        val s = open(home, R.id.main_iv_information)
        click(s, R.string.change_consent)
        val consent = fragment(s).let { (it as SettingsActivity.SettingsFragment).consentDialog!! }
        AppRunner.idle()
        // The stand-in has no form to show: the flow ends in the form-failed dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        AppRunner.screenshot(s, "settings-consent")
        // After the form-failed dialog, consent stays pending and is not granted.
        assertTrue(consent.consentPending)
        assertFalse(consent.hasConsent)
    }
}
