/*
 * Offers two debug actions. One clears TV education flags through ThanksManager and shows a
 * confirmation dialog. The other removes "reader_view_visited" from
 * SettingsPreferences.settingsPrefs. Neither row has a key, so the rows store nothing themselves.
 */
package flipboard.preference

import android.os.Bundle
import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.SettingsPreferences
import flipboard.util.ThanksManager

class ResetEduFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val prefScreen = preferenceManager.createPreferenceScreen(requireContext())

        val resetAllTvEdu = Preference(requireContext()).apply {
            title = "Reset all Flipboard TV Edu & CTA state"
            onPreferenceClickListener = ResetTvEduClickListener(this)
            isIconSpaceReserved = false
        }
        prefScreen.addPreference(resetAllTvEdu)

        val resetReaderViewEdu = Preference(requireContext()).apply {
            title = "Reset Reader View Edu state"
            onPreferenceClickListener = ResetReaderViewClickListener
            isIconSpaceReserved = false
        }
        prefScreen.addPreference(resetReaderViewEdu)

        preferenceScreen = prefScreen
    }

    /**
     * target is the same row passed as preference; it is kept only to supply a context for the
     * dialog.
     */
    private class ResetTvEduClickListener(private val target: Preference) :
        Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            ThanksManager.clearTvHomeFlags()
            DebugDialogs.showDebugDialog(target.context, "Flipboard TV Edu state reset")
            return true
        }
    }

    /**
     * The key is removed rather than set to false, so readers fall back to their own default. edit
     * without commit = true applies the change asynchronously.
     */
    private object ResetReaderViewClickListener : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            SettingsPreferences.settingsPrefs.edit {
                remove("reader_view_visited")
            }
            return true
        }
    }
}
