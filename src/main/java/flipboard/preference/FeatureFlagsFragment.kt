/*
 * Builds a screen of four checkbox feature flags saved in "flipboard_settings", all off by
 * default. Only the NGL snap-scrolling box has a listener, which reports each toggle. The
 * companion exposes the rotation and snap-scrolling flags by reading their keys from
 * SettingsPreferences.settingsPrefs with the same false default the checkboxes use.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.SettingsPreferences

class FeatureFlagsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // region Web View Force Dark
        CheckBoxPreference(context).apply {
            key = "pref_key_allow_web_view_force_dark_mode"
            title = "Allow WebView force dark mode"
            setDefaultValue(false)
            isSingleLineTitle = false
            preferenceScreen.addPreference(this)
        }
        // endregion

        // region Chrome custom tabs
        CheckBoxPreference(context).apply {
            key = "pref_key_use_chrome_custom_tabs"
            title = "Use Chrome Custom Tabs"
            setDefaultValue(false)
            isSingleLineTitle = false
            preferenceScreen.addPreference(this)
        }
        // endregion

        // region Always allow rotation
        CheckBoxPreference(context).apply {
            key = "pref_key_always_allow_rotation"
            title = "Always allow rotation"
            setDefaultValue(false)
            isSingleLineTitle = false
            preferenceScreen.addPreference(this)
        }
        // endregion

        // region Enable NGL snap-scrolling
        CheckBoxPreference(context).apply {
            key = "pref_key_enable_ngl_snap_scrolling"
            title = "Enable NGL snap-scrolling"
            setDefaultValue(false)
            onPreferenceChangeListener = NglSnapScrollListener(this)
            isSingleLineTitle = false
            preferenceScreen.addPreference(this)
        }
        // endregion

        this.preferenceScreen = preferenceScreen
    }

    private class NglSnapScrollListener(private val nglSnapPreference: CheckBoxPreference) : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            // newValue arrives as a boxed Boolean, and comparing it with true picks the message.
            // Checking the box reports "NGL snap-scrolling enabled", and unchecking it reports
            // "NGL snap-scrolling disabled". Returning true lets the change be saved.
            DebugDialogs.showDebugDialog(nglSnapPreference.context, "NGL snap-scrolling " + if (newValue == true) "enabled" else "disabled")
            return true
        }
    }

    companion object {
        /**
         * Defaults to false like the checkbox, so a flag that was never touched reads as off.
         */
        fun isAlwaysAllowRotation(): Boolean {
            return SettingsPreferences.settingsPrefs.getBoolean("pref_key_always_allow_rotation", false)
        }

        fun isNglSnapScrollingEnabled(): Boolean {
            return SettingsPreferences.settingsPrefs.getBoolean("pref_key_enable_ngl_snap_scrolling", false)
        }
    }
}
