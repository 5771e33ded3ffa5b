/*
 * Shows one checkbox per name in Logger.loggerNames, each started from that logger's enabled
 * state. Clicking a checkbox toggles the logger. The checkboxes have no key, so the state lives
 * only in Logger.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.util.Logger

class FlagsPreferenceFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val prefScreen = preferenceManager.createPreferenceScreen(requireContext())

        for (loggerName in Logger.loggerNames) {
            val checkBox = CheckBoxPreference(requireContext()).apply {
                title = loggerName
                isChecked = Logger.getOrCreate(loggerName).isEnabled()
                onPreferenceClickListener = FlagToggleClickListener(loggerName)
                isIconSpaceReserved = false
            }
            prefScreen.addPreference(checkBox)
        }

        preferenceScreen = prefScreen
    }

    /**
     * The checkbox flips its own checked state on click, and this listener flips the logger. Both
     * start from the same value, so they move together.
     */
    private class FlagToggleClickListener(private val flagName: String) :
        Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            val logger = Logger.getOrCreate(flagName)
            logger.setEnabled(!logger.isEnabled())
            return true
        }
    }
}
