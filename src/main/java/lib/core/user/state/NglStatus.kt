/*
 * Only a stored override of exactly "2" turns the layout on; with no saved value, the default "0"
 * keeps it off.
 */
package lib.core.user.state

import flipboard.service.SettingsPreferences

/** Whether the NGL layout is on: the experiment override's "NGL" treatment. */
object NglStatus {
    fun isEnabled() = SettingsPreferences.settingsPrefs.getString("pref_key_ngl_experiment_override", "0") == "2"
}
