/*
 * Builds a debug settings screen in code rather than from XML. It groups server, localization,
 * general, feeds, CCPA consent and GDPR consent options into categories, shown in that order.
 * Keyed preferences save themselves through the fragment's preference manager. Rows without a key
 * act as buttons, and their small listener classes call into FlapBaseUrlOverride, LocaleManager,
 * FeedSectionLinkActivity and the consent managers. Listeners that change a shown value also
 * refresh the row's summary and call DebugDialogs.showDebugDialog, while the companion exposes the
 * server tracing switch by reading its key from SettingsPreferences.settingsPrefs.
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
import flipboard.activities.GenericFragmentActivity
import flipboard.app.CcpaConsentManager
import flipboard.app.GdprConsentManager
import flipboard.app.LocaleManager
import flipboard.gui.section.FeedSectionLinkActivity
import flipboard.service.FlapBaseUrlOverride
import flipboard.service.SettingsPreferences

class DebugSettingsFragment : PreferenceFragmentCompat() {
    /**
     * The shared preferences name is set before the screen is created, so every keyed preference
     * below reads and writes the "flipboard_settings" file. The screen is assigned to the fragment
     * only after all sections have been added to it.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        // Categories appear in the order of these calls, so reordering the calls reorders the
        // sections on screen.
        addServerSection(preferenceScreen)
        addLocalizationSection(preferenceScreen)
        addGeneralSection(preferenceScreen)
        addFeedsSection(preferenceScreen)
        addConsentSection(preferenceScreen)
        addGdprSection(preferenceScreen)
        this.preferenceScreen = preferenceScreen
    }

    // region Consent
    private fun addConsentSection(preferenceScreen: PreferenceScreen) {
        // The category label lets each child block below add itself with this@category, because
        // inside the nested apply a plain this refers to the child preference.
        PreferenceCategory(context).apply category@{
            title = "Consent"
            isSingleLineTitle = false
            // The category joins the screen before any child is added, so each child enters a
            // group that is already part of the screen's hierarchy.
            preferenceScreen.addPreference(this)

            ListPreference(context).apply {
                key = "pref_key_override_enable_ccpa_consent"
                title = "Override enable CCPA consent"
                // SimpleSummaryProvider shows the display name of the selected entry as the row
                // summary.
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Override enable CCPA consent"
                entries = CcpaConsentManager.CcpaOverride.values().map { it.displayName }.toTypedArray()
                // Stored values are enum ordinals as strings, so the constant at position 0 is
                // saved as "0". Reordering or inserting CcpaOverride constants would change what a
                // previously saved value means.
                entryValues = CcpaConsentManager.CcpaOverride.values().map { it.ordinal.toString() }.toTypedArray()
                setDefaultValue(CcpaConsentManager.CcpaOverride.NO_OVERRIDE.ordinal.toString())
                isSingleLineTitle = false
                this@category.addPreference(this)
            }

            CheckBoxPreference(context).apply {
                key = "pref_key_use_consent_staging_environment"
                title = "Use Staging Environment"
                setDefaultValue(false)
                isSingleLineTitle = false
                this@category.addPreference(this)
            }

            // No key is set, so this row stores nothing and only acts as a button.
            Preference(context).apply {
                title = "Clear all consent data"
                onPreferenceClickListener = ConsentClearListener(this)
                isSingleLineTitle = false
                this@category.addPreference(this)
            }
        }
    }

    /**
     * Keeps its own row so it can reach a context when clicked. Returning true marks the click as
     * handled.
     */
    private class ConsentClearListener(private val clearPreference: Preference) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            CcpaConsentManager.clearCcpaPreferences(clearPreference.context)
            DebugDialogs.showDebugDialog(clearPreference.context, "Consent data cleared")
            return true
        }
    }
    // endregion

    //region GDPR
    private fun addGdprSection(preferenceScreen: PreferenceScreen) {
        PreferenceCategory(context).apply category@{
            title = "GDPR Consent"
            isSingleLineTitle = false
            preferenceScreen.addPreference(this)

            ListPreference(context).apply {
                key = "pref_key_override_enable_gdpr_consent"
                title = "Override enable GDPR consent"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Override enable GDPR consent"
                entries = GdprConsentManager.GdprOverride.values().map { it.displayName }.toTypedArray()
                // As with the CCPA list, GDPR overrides are stored by ordinal string, so a saved
                // value's meaning depends on the order of the GdprOverride constants.
                entryValues = GdprConsentManager.GdprOverride.values().map { it.ordinal.toString() }.toTypedArray()
                setDefaultValue(GdprConsentManager.GdprOverride.NO_OVERRIDE.ordinal.toString())
                isSingleLineTitle = false
                this@category.addPreference(this)
            }
            CheckBoxPreference(context).apply {
                key = "pref_key_use_gdpr_staging_environment"
                title = "Use Staging Environment"
                setDefaultValue(false)
                isSingleLineTitle = false
                this@category.addPreference(this)
            }
            Preference(context).apply {
                title = "Clear all GDPR consent data"
                onPreferenceClickListener = GdprClearListener(this)
                isSingleLineTitle = false
                this@category.addPreference(this)
            }
        }
    }

    /**
     * Follows the same steps as ConsentClearListener but clears data through GdprConsentManager.
     * Both listeners show the same dialog text.
     */
    private class GdprClearListener(val clearPreference: Preference) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            GdprConsentManager.clearGdprPreferences(clearPreference.context)
            DebugDialogs.showDebugDialog(clearPreference.context, "Consent data cleared")
            return true
        }
    }
    //endregion

    // region General
    private fun addGeneralSection(prefScreen: PreferenceScreen) {
        PreferenceCategory(context).apply category@{
            title = "General"
            isSingleLineTitle = false
            prefScreen.addPreference(this)

            ListPreference(context).apply {
                key = "pref_app_mode_override"
                title = "Application Mode Override"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Application Mode Override"
                val modes = arrayOf("(Auto-detect)", "Phone", "Tablet")
                entries = modes
                // The labels double as stored values, so the saved string is the visible text,
                // such as "Tablet". Renaming a label changes what gets saved and what readers of
                // the key must match.
                entryValues = modes
                setDefaultValue("(Auto-detect)")
                onPreferenceChangeListener = AppModeChangeListener(this)
                isSingleLineTitle = false
                this@category.addPreference(this)
            }

            Preference(context).apply {
                title = "Test crash"
                summary = "Throws an exception, crashing the app"
                onPreferenceClickListener = CrashTestListener
                isSingleLineTitle = false
                this@category.addPreference(this)
            }
        }
    }

    /**
     * androidx calls this listener before it saves newValue. The dialog appears only when newValue
     * differs from the string SettingsPreferences.settingsPrefs holds under the same key. If that
     * key holds nothing, the read gives null, and any choice, even "(Auto-detect)", triggers the
     * dialog. Returning true lets the new value be saved.
     */
    private class AppModeChangeListener(private val modePreference: ListPreference) : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            if (newValue != SettingsPreferences.settingsPrefs.getString("pref_app_mode_override", null)) {
                DebugDialogs.showDebugDialog(modePreference.context, "Application Mode Changed")
            }
            return true
        }
    }

    /**
     * A singleton is enough because it keeps no state. The click always throws, so it never
     * returns.
     */
    private object CrashTestListener : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            throw RuntimeException("Test crash")
        }
    }
    // endregion

    //region Server
    private fun addServerSection(prefScreen: PreferenceScreen) {
        PreferenceCategory(context).apply category@{
            title = "Server"
            isSingleLineTitle = false
            prefScreen.addPreference(this)

            Preference(context).apply {
                title = "Flap base URL"
                // The summary is read once, when the section is built. After that, only the
                // override dialog's callback updates it.
                summary = FlapBaseUrlOverride.baseUrl
                onPreferenceClickListener = FlapUrlClickListener(this)
                isSingleLineTitle = false
                this@category.addPreference(this)
            }

            SwitchPreference(context).apply {
                key = "force_enable_server_tracing"
                title = "Force enable server tracing"
                setDefaultValue(false)
                isSingleLineTitle = false
                this@category.addPreference(this)
            }

            Preference(context).apply {
                title = "Request Logs"
                // The fragment is passed along because the activity is started through the
                // fragment, not through the preference.
                onPreferenceClickListener = RequestLogsClickListener(this, this@DebugSettingsFragment)
                isSingleLineTitle = false
                this@category.addPreference(this)
            }
        }
    }

    private class FlapUrlClickListener(private val flapPreference: Preference) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            // The callback given to the dialog re-reads baseUrl into the summary so the row shows
            // the override, then reports the change.
            FlapBaseUrlOverride.showBaseUrlOverrideDialog(flapPreference.context) {
                flapPreference.summary = FlapBaseUrlOverride.baseUrl
                DebugDialogs.showDebugDialog(flapPreference.context, "Flap base URL changed")
            }
            return true
        }
    }

    private class RequestLogsClickListener(private val requestLogsPreference: Preference, private val fragment: DebugSettingsFragment) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            // Opens GenericFragmentActivity with the request-logs fragment type, the title
            // "Request Logs" and "settings" as its last argument.
            fragment.startActivity(GenericFragmentActivity.createIntent(requestLogsPreference.context, "Request Logs", GenericFragmentActivity.FRAGMENT_TYPE_REQUEST_LOGS, "settings"))
            return true
        }
    }
    // endregion

    //region Feeds
    private fun addFeedsSection(prefScreen: PreferenceScreen) {
        PreferenceCategory(context).apply category@{
            title = "Feeds"
            isSingleLineTitle = false
            prefScreen.addPreference(this)

            Preference(context).apply {
                title = "Force section template (temporarily)"

                val sectionTemplate = FeedSectionLinkActivity.getForcedTemplate()

                // A null forced template shows "(Not forced)". Otherwise the row shows the
                // template's name.
                summary = sectionTemplate?.name ?: "(Not forced)"
                onPreferenceClickListener = TemplatePickerClickListener(this)
                isSingleLineTitle = false
                this@category.addPreference(this)
            }
        }
    }

    private class TemplatePickerClickListener(private val clickPreference: Preference) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            // Whatever the picker hands back becomes the summary directly, without calling
            // getForcedTemplate again.
            FeedSectionLinkActivity.showTemplatePicker(clickPreference.context) { selected ->
                clickPreference.summary = selected
            }

            return true
        }
    }
    // endregion

    //region Localization
    private fun addLocalizationSection(prefScreen: PreferenceScreen) {
        PreferenceCategory(context).apply category@{
            title = "Localization"
            isSingleLineTitle = false
            prefScreen.addPreference(this)

            Preference(context).apply {
                title = "Locale Override"
                // Uses the same label function as the locale dialog's callback, so the first
                // summary and later refreshed ones read alike.
                summary = LocaleLabelProvider.invoke()
                onPreferenceClickListener = LocaleClickListener(this)
                isSingleLineTitle = false
                this@category.addPreference(this)
            }
        }
    }

    // Summary text: the overridden locale, or the system locale when none is set
    private object LocaleLabelProvider : () -> String {
        override fun invoke(): String {
            val customLocale = LocaleManager.getCustomLocale()
            // Any non-null custom locale is returned as is, so the suffix appears only when
            // getCustomLocale returns null.
            if (customLocale != null) {
                return customLocale
            }
            return LocaleManager.getSystemLocale() + " (following system locale)"
        }
    }

    private class LocaleClickListener(private val localePreference: Preference) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            // The current locale is captured before the dialog opens so the callback can tell
            // whether the choice changed it. The summary refreshes every time, but the dialog
            // shows only on a real change.
            val previousLocale = LocaleManager.getCurrentLocale()
            LocaleManager.showLocaleDialog(localePreference.context) {
                localePreference.summary = LocaleLabelProvider.invoke()
                if (previousLocale != LocaleManager.getCurrentLocale()) {
                    DebugDialogs.showDebugDialog(localePreference.context, "Locale changed")
                }
            }
            return true
        }
    }
    // endregion

    companion object {
        /**
         * Reads the switch's key with the same false default the switch uses, so callers see false
         * until it is turned on.
         */
        fun isServerTracingEnabled(): Boolean {
            return SettingsPreferences.settingsPrefs.getBoolean("force_enable_server_tracing", false)
        }
    }
}
