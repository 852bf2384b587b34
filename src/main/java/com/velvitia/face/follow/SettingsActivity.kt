/*
 * Hosts a preference screen and lets the launching intent choose how it opens. onCreate reads an
 * int from the intent under the companion's key and hands it to a nested SettingsFragment as the
 * "key_int" argument. The fragment builds preferences from XML, keeps list summaries in step with
 * the chosen entries and trims the gallery list by platform level. It also wires rows that open
 * the store page, the intro screens, credits and a consent dialog. When the int is 1, the fragment
 * opens the gallery chooser at once and closes the activity after a choice is made.
 */
package com.velvitia.face.follow

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.DialogPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.consent.IntentHelper
import app.consent.UMPConsent
import com.velvitia.face.follow.cover.CoverActivity

class SettingsActivity : AppCompatActivity() {
    var toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            // A missing extra gives 0, the normal mode; the fragment treats 1 as "open the gallery
            // chooser directly".
            val startValue = intent.getIntExtra(getStartValueKey(), 0)
            val settingsFragment = SettingsFragment()
            val bundle = Bundle()
            bundle.putInt("key_int", startValue)
            settingsFragment.arguments = bundle
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.settings_frame, settingsFragment).commit()
        }
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The up arrow closes the activity, but the call still falls through to the superclass,
        // whose result is returned.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        /**
         * Copied from the arguments in onCreatePreferences and read later by the gallery change
         * listener, so it is set before any change can fire.
         */
        var initialMode = 0
        val logTag: String = " [ SettingsFragment ] "
        /**
         * Kept so ConsentCallback can reach the dialog that was opened; each tap on the consent
         * row replaces it.
         */
        var consentDialog: UMPConsent? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings_pref, rootKey)
            initialMode = arguments?.getInt("key_int", 0) ?: 0

            val settingsRes = findPreference<ListPreference>("key_list_set_res")

            // Shows the label of the stored choice as the summary on first display.
            settingsRes?.summary = settingsRes?.entry

            settingsRes?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                val stringValue = newValue.toString()
                if (preference is ListPreference) {
                    val index = preference.findIndexOfValue(stringValue)
                    // findIndexOfValue returns -1 for a value not in entryValues, which clears the
                    // summary instead of indexing out of range.
                    preference.summary = if (index >= 0) preference.entries[index] else null
                }
                true
            }

            val settingsGallery = findPreference<ListPreference>("key_list_set_gallery")

            settingsGallery?.summary = settingsGallery?.entry

            settingsGallery?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    val stringValue = newValue.toString()
                    if (preference is ListPreference) {
                        val index = preference.findIndexOfValue(stringValue)
                        preference.summary = if (index >= 0) preference.entries[index] else null
                    }
                    // In mode 1 the screen exists only for this choice, so the activity closes
                    // once it is made; returning true still lets the new value be stored.
                    if (initialMode == 1)
                        requireActivity().finish()
                    true
                }

            if (initialMode == 1)
                // Needs a "key_list_set_gallery" preference in the XML; the !! throws if it is
                // absent.
                onDisplayPreferenceDialog(findPreference<DialogPreference>("key_list_set_gallery")!!)

            // Below API 33 the last gallery option is dropped, from API 33 on the first one.
            when {
                Build.VERSION.SDK_INT < 33 -> {
                    val allGallery = resources.getStringArray(R.array.set_gallery_arr)
                    val allValue = resources.getStringArray(R.array.set_gallery_arr_value)
                    // Trimming happens only when both arrays hold exactly three items, otherwise
                    // the full lists stay. For example, entries A, B, C become A, B here.
                    if (allGallery.size == 3 && allValue.size == 3) {
                        val entries = allGallery.toList().subList(0, allGallery.size - 1).toTypedArray<CharSequence>()
                        val values = allValue.toList().subList(0, allValue.size - 1).toTypedArray<CharSequence>()
                        settingsGallery?.run {
                            this.entries = entries
                            this.entryValues = values
                        }
                    }
                }
                else -> {
                    val allGallery = resources.getStringArray(R.array.set_gallery_arr)
                    val allValue = resources.getStringArray(R.array.set_gallery_arr_value)
                    if (allGallery.size == 3 && allValue.size == 3) {
                        val entries = allGallery.toList().subList(1, allGallery.size).toTypedArray<CharSequence>()
                        val values = allValue.toList().subList(1, allValue.size).toTypedArray<CharSequence>()
                        settingsGallery?.run {
                            this.entries = entries
                            this.entryValues = values
                        }
                    }
                    // With the first option dropped, a stored "0" is moved to index 1 of the
                    // trimmed list, provided it has at least two values, and the summary is
                    // refreshed to match.
                    val selectVisualMedia = settingsGallery?.value
                    if (selectVisualMedia == "0"  && settingsGallery != null)  {
                        val size = settingsGallery.entryValues?.size ?: 0
                        if (size >= 2 && settingsGallery != null) settingsGallery.setValueIndex(1)
                        settingsGallery.summary = settingsGallery.entry
                    }
                }
            }

            val btnRate = findPreference<Preference>("key_rate")
            btnRate?.onPreferenceClickListener = Preference.OnPreferenceClickListener(
                function = {
                    val appPackageName = this.context?.packageName
                    appPackageName?.let {
                        // Builds a market URI from the app's own package name; nothing is opened
                        // if the fragment has no context.
                        IntentHelper.instance.openInPlayStore(
                            requireActivity(), "market://details?id=$appPackageName"
                        )
                    }
                    return@OnPreferenceClickListener true
                },
            )

            val btnIntroduce = findPreference<Preference>("key_introduce")
            btnIntroduce?.onPreferenceClickListener = Preference.OnPreferenceClickListener(
                function = {
                    val it = Intent(context, CoverActivity::class.java)
                    it.putExtra("from_infor", true)
                    startActivity(it)
                    return@OnPreferenceClickListener true
                },
            )

            val btnCredit = findPreference<Preference>("key_credit")
            btnCredit?.onPreferenceClickListener = Preference.OnPreferenceClickListener(
                function = {
                    val it = Intent(context, CreditActivity::class.java)
                    startActivity(it)
                    return@OnPreferenceClickListener true
                },
            )

            val btnConsent = findPreference<Preference>("key_change_consent")
            btnConsent?.onPreferenceClickListener = Preference.OnPreferenceClickListener(
                function = {
                    val activity = requireActivity()
                    val context = requireContext()
                    consentDialog = UMPConsent(
                        activity,
                        context,
                        ConsentCallback(this), true)
                    return@OnPreferenceClickListener true
                },
            )
            // The consent row is hidden only when the check reports false.
            if (UMPConsent.Companion().isGdprApplies(requireContext()) == false) {
                if (btnConsent != null) {
                    btnConsent.isVisible = false
                }
            }

            val version = findPreference<Preference>("key_version")
            version?.setSummary("2.8.4")
        }

        /**
         * Ignores canRequestAds and instead passes freshly read personalized-consent state plus
         * the dialog's pending flag to updateConsentState; it does nothing when consentDialog is
         * null.
         */
        class ConsentCallback(val fragment: SettingsFragment) : UMPConsent.ConsentCallback {
            override fun onConsentResult(canRequestAds: Boolean) {
                fragment.consentDialog?.let {
                    it.updateConsentState(UMPConsent.Companion().hasPersonalizedConsent(fragment.requireContext()), it.consentPending)
                }
            }
        }
    }

    companion object {
        /**
         * Exposed through getStartValueKey so whoever puts the extra and onCreate, which reads it,
         * share one string.
         */
        private const val startValueKey = "startValue"
        fun getStartValueKey() = startValueKey
    }
}
