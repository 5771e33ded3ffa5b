/*
 * Stores the flag under one key in the shared settings preferences; apply() writes in the
 * background, so the call returns at once.
 */
package common.launch

import flipboard.service.SettingsPreferences

/** Whether the first-launch experiment runs on this install. */
object FirstLaunchExperiment {
    fun setActive(active: Boolean) = SettingsPreferences.settingsPrefs.edit().putBoolean("first_launch_experiment_active", active).apply()
}
