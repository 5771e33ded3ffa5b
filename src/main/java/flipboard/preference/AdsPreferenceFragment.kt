/*
 * Builds a debug screen for ad behavior in code and stores its keyed values in the
 * "flipboard_settings" shared preferences. onCreatePreferences adds a master "Enable ads" switch,
 * installs the screen, then calls four helpers. Each helper appends a category that depends on
 * that switch, so the category is disabled while the switch is off. List overrides store "-1" for
 * no override, and their first label shows the current config default. Flint and GAM rows without
 * keys delegate to DebugOverrides or AdUnitOverrides dialogs and reread their summary when the
 * dialog's callback runs.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import flipboard.service.AdUnitOverrides
import flipboard.service.ConfigLoader
import flipboard.service.DebugOverrides

class AdsPreferenceFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val prefScreen = preferenceManager.createPreferenceScreen(requireContext())

        val enableAds = SwitchPreference(requireContext()).apply {
            this.key = "pref_key_enable_ads"
            title = "Enable ads"
            summary = "(currently only applies to Flipping UI)"
            setDefaultValue(true)
            isIconSpaceReserved = false
        }
        prefScreen.addPreference(enableAds)

        // The screen is installed before the sections are built because each section's dependency
        // on "pref_key_enable_ads" is looked up through the manager's current screen; if the
        // switch could not be found, the dependency could not be resolved.
        preferenceScreen = prefScreen
        addGeneralSection(prefScreen)
        addFlintSection(prefScreen)
        addGamSection(prefScreen)
        addAmazonSection(prefScreen)
    }

    /**
     * Builds the General category: a fetch-toast checkbox and four list overrides for ad prep and
     * insertion range, split between the Flipping UI and NGL.
     */
    private fun addGeneralSection(screen: PreferenceScreen) {
        val section = PreferenceCategory(requireContext())
        section.title = "General"
        section.isIconSpaceReserved = false

        screen.addPreference(section)
        // The dependency is set after the category is attached, so the key can be found in the
        // hierarchy; the category and all its children grey out while ads are disabled.
        section.dependency = "pref_key_enable_ads"

        val enableAdFetchToast = CheckBoxPreference(requireContext()).apply {
            this.key = "pref_key_enable_ad_fetch_toast"
            title = "Enable ad fetch toast"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        section.addPreference(enableAdFetchToast)

        // Ad Prep Override (Flipping)
        val prepOverrideFlipping = ListPreference(requireContext()).apply {
            this.key = "pref_key_ad_prep_override_flipping"
            title = "Ad Prep Override (Flipping)"
            // SimpleSummaryProvider shows the label of the stored entry. With the default "-1",
            // the summary reads "(No override, default: N)".
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = title
            // Entries and entryValues pair by index: label "3" stores "3", and the first label
            // stores "-1". ConfigLoader.loadConfig() is read when the screen is built, so the
            // default shown is the value at that moment.
            entries = arrayOf(
                    "(No override, default: ${ConfigLoader.loadConfig().adPrep})",
                    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
            )
            entryValues = arrayOf(
                    "-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
            )
            setDefaultValue(
                    "-1"
            )
            isIconSpaceReserved = false
        }
        section.addPreference(prepOverrideFlipping)

        // Ad Prep Override (NGL)
        val prepOverrideNgl = ListPreference(requireContext()).apply {
            this.key = "pref_key_ad_prep_override_ngl"
            title = "Ad Prep Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = title
            entries = arrayOf(
                    "(No override, default: ${ConfigLoader.loadConfig().adPrepNGL})",
                    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
            )
            entryValues = arrayOf(
                    "-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
            )
            setDefaultValue(
                    "-1"
            )
            isIconSpaceReserved = false
        }
        section.addPreference(prepOverrideNgl)

        // Ad Insertion Range Override (Flipping)
        val insertionRangeOverrideFlipping = ListPreference(requireContext()).apply {
            this.key = "pref_key_ad_insertion_range_override_flipping"
            title = "Ad Insertion Range Override (Flipping)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = title
            // coerceAtLeast(1) changes only the label. A config adInsertionRange of 0 displays
            // "default: 1", while the stored value stays "-1". The choices start at 1, so 0 cannot
            // be picked as an override.
            entries = arrayOf(
                    "(No override, default: ${ConfigLoader.loadConfig().adInsertionRange.coerceAtLeast(1)})",
                    "1", "2", "3", "4", "5"
            )
            entryValues = arrayOf(
                    "-1", "1", "2", "3", "4", "5"
            )
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        section.addPreference(insertionRangeOverrideFlipping)

        // Ad Insertion Range Override (NGL)
        val insertionRangeOverrideNgl = ListPreference(requireContext()).apply {
            this.key = "pref_key_ad_insertion_range_override_ngl"
            title = "Ad Insertion Range Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = title
            // Same rule as the Flipping list: a non-positive adInsertionRangeNGL is labelled as 1,
            // and "-1" stays the stored no-override value.
            entries = arrayOf(
                    "(No override, default: ${ConfigLoader.loadConfig().adInsertionRangeNGL.coerceAtLeast(1)})",
                    "1", "2", "3", "4", "5"
            )
            entryValues = arrayOf(
                    "-1", "1", "2", "3", "4", "5"
            )
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        section.addPreference(insertionRangeOverrideNgl)
    }

    /**
     * Builds the Flint category. The URL, ad and order rows have no key, so the rows persist
     * nothing; their values live in DebugOverrides and are read back for each summary.
     */
    private fun addFlintSection(screen: PreferenceScreen) {
        val section = PreferenceCategory(requireContext())
        section.title = "Flint"
        section.isIconSpaceReserved = false

        screen.addPreference(section)
        section.dependency = "pref_key_enable_ads"

        val flintBaseUrl = Preference(requireContext()).apply {
            title = "Flint base URL"
            summary = DebugOverrides.getBaseUrl()
            // After the dialog reports a change, the summary is reread from DebugOverrides so it
            // shows the new URL, and a confirmation dialog follows.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { it ->
                DebugOverrides.showBaseUrlDialog(it.context) {
                    it.summary = DebugOverrides.getBaseUrl()
                    DebugDialogs.showDebugDialog(it.context, "Flint base URL changed")
                }
                true
            }
            isIconSpaceReserved = false
        }
        section.addPreference(flintBaseUrl)

        val overridePreference = Preference(requireContext()).apply {
            title = "Ad override"
            // A null override is shown as "(No override)". Inside apply, the callback's summary
            // assignment targets this same row.
            summary = DebugOverrides.getAdOverride() ?: "(No override)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                DebugOverrides.showAdOverrideDialog(it.context) {
                    summary = DebugOverrides.getAdOverride() ?: "(No override)"
                }
                true
            }
            isIconSpaceReserved = false
        }
        section.addPreference(overridePreference)

        val orderOverridePreference = Preference(requireContext()).apply {
            title = "Order override"
            summary = DebugOverrides.getOrderOverride() ?: "(No override)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                DebugOverrides.showOrderOverrideDialog(it.context) {
                    summary = DebugOverrides.getOrderOverride() ?: "(No override)"
                }
                true
            }
            isIconSpaceReserved = false
        }
        section.addPreference(orderOverridePreference)

        // Stored values are seconds as strings: "0" disables the cap and "3600" is one hour. "-1"
        // keeps showPersistentVideoTimeoutSeconds from config, which appears in the first label
        // with an "s" suffix.
        val persistentVideoAdFrequencyCapOverride = ListPreference(requireContext()).apply {
            key = "pref_key_persistent_video_ad_frequency_cap_override"
            title = "Persistent Video Ad Frequency Cap Override"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = title
            entries = arrayOf(
                    "(No override, default: ${ConfigLoader.loadConfig().showPersistentVideoTimeoutSeconds}s)",
                    "Disable frequency cap",
                    "30 seconds",
                    "1 minute (60s)",
                    "5 minutes (300s)",
                    "1 hour (3600s)"
            )
            entryValues = arrayOf(
                    "-1", "0", "30", "60", "300", "3600"
            )
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        section.addPreference(persistentVideoAdFrequencyCapOverride)
    }

    /**
     * Builds the GAM category: two persisted checkboxes plus unit-ID and FLCPM rows backed by
     * AdUnitOverrides.
     */
    private fun addGamSection(screen: PreferenceScreen) {
        val section = PreferenceCategory(requireContext())
        section.title = "GAM"
        section.isIconSpaceReserved = false

        screen.addPreference(section)
        section.dependency = "pref_key_enable_ads"

        val enableDirectRequest = CheckBoxPreference(requireContext()).apply {
            this.key = "pref_key_enable_dfp_direct_request"
            title = "Enable GAM direct request"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        section.addPreference(enableDirectRequest)

        val enableDfpDebugMenuInToolbar = CheckBoxPreference(requireContext()).apply {
            this.key = "pref_key_enable_dfp_debug_menu_in_toolbar"
            title = "Enable GAM debug menu in Toolbar overflow"
            setDefaultValue(false)
            // newValue == true compares against the boxed Boolean, so any other value counts as
            // disabled. Returning true lets the checkbox save the change; the listener only
            // announces it.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                val isEnabled = newValue == true
                DebugDialogs.showDebugDialog(context, "GAM debug menu ${if (isEnabled) "enabled" else "disabled"}")
                true
            }
            isIconSpaceReserved = false
        }
        section.addPreference(enableDfpDebugMenuInToolbar)

        // This row has no key; the override is held in AdUnitOverrides.gamUnitIdOverride and
        // reread after the dialog callback.
        val gamAdUnitOverride = Preference(requireContext()).apply {
            title = "GAM Ad Unit ID Override"
            summary = AdUnitOverrides.gamUnitIdOverride ?: "(No override)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                AdUnitOverrides.showUnitIdOverrideDialog(it.context) {
                    summary = AdUnitOverrides.gamUnitIdOverride ?: "(No override)"
                }
                true
            }
            isIconSpaceReserved = false
        }
        section.addPreference(gamAdUnitOverride)

        val flcpmOverride = Preference(requireContext()).apply {
            title = "FLCPM Override"
            summary = AdUnitOverrides.flcpmOverride ?: "(No override)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                AdUnitOverrides.showFlcpmOverrideDialog(it.context) {
                    summary = AdUnitOverrides.flcpmOverride ?: "(No override)"
                }
                true
            }
            isIconSpaceReserved = false
        }
        section.addPreference(flcpmOverride)
    }

    /**
     * Builds the Amazon category with a single test-mode checkbox.
     */
    private fun addAmazonSection(screen: PreferenceScreen) {
        val section = PreferenceCategory(requireContext())
        section.title = "Amazon"
        section.isIconSpaceReserved = false

        screen.addPreference(section)
        section.dependency = "pref_key_enable_ads"

        val enableAmazonTestMode = CheckBoxPreference(requireContext()).apply {
            this.key = "pref_key_enable_amazon_aps_test_mode"
            title = "Enable Amazon ads test mode"
            setDefaultValue(false)
            // The dialog text follows the new state, and returning true accepts the change so it
            // is persisted.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                val isEnabled = newValue == true
                if (isEnabled) {
                    DebugDialogs.showDebugDialog(context, "Test mode enabled")
                } else {
                    DebugDialogs.showDebugDialog(context, "Test mode disabled")
                }
                true
            }
            isIconSpaceReserved = false
        }
        section.addPreference(enableAmazonTestMode)
    }
}
