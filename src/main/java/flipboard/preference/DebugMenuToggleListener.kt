/*
 * On a change of the GAM debug menu checkbox, shows the restart dialog with an enabled or disabled
 * title; it returns true so the new value is saved.
 */
package flipboard.preference

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference

class DebugMenuToggleListener(private val checkBox: CheckBoxPreference) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val message = "GAM debug menu " + if (newValue == true) "enabled" else "disabled"
        DebugDialogs.showDebugDialog(checkBox.context, message)
        return true
    }
}
