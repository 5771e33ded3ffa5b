/*
 * Builds a screen of two list preferences that let a tester force a treatment for the NGL and
 * first-launch experiments, saved in "flipboard_settings" under separate keys. Each list takes its
 * labels and stored values from its test's overrideOptions map. Changing the NGL override only
 * reports the change. Changing the first-launch override first resets experiment and app state,
 * then reports the change.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import common.experiments.tests.FirstLaunchTest
import common.experiments.tests.NglTest
import common.launch.FirstLaunchExperiment
import flipboard.service.AppManager
import flipboard.util.ExperimentState

class ExperimentSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // region NGL Experiment
        ListPreference(context).apply {
            key = "pref_key_ngl_experiment_override"
            title = "Override NGL Experiment Treatment (486)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override NGL Experiment Treatment (486)"
            entries = NglTest.overrideOptions.values.toTypedArray()
            // Labels and values come from the same map, so the label at each position matches the
            // key saved when it is picked. The default "0" must be one of those keys for a label
            // to match it.
            entryValues = NglTest.overrideOptions.keys.toTypedArray()
            setDefaultValue("0")
            onPreferenceChangeListener = OverrideChangeListener(this)
            isSingleLineTitle = false
            preferenceScreen.addPreference(this)
        }
        // endregion

        // region First Launch Experiment
        ListPreference(context).apply {
            key = "pref_key_first_launch_experiment_override"
            title = "Override First Launch Experiment Treatment (613)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override First Launch Experiment Treatment (613)"
            entries = FirstLaunchTest.overrideOptions.values.toTypedArray()
            entryValues = FirstLaunchTest.overrideOptions.keys.toTypedArray()
            setDefaultValue("0")
            onPreferenceChangeListener = FirstLaunchChangeListener(this)
            isSingleLineTitle = false
            preferenceScreen.addPreference(this)
        }
        // endregion

        this.preferenceScreen = preferenceScreen
    }

    // region Listeners
    private class OverrideChangeListener(private val preference: ListPreference) : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            DebugDialogs.showDebugDialog(this.preference.context, "Experiment treatment override changed")
            return true
        }
    }

    private class FirstLaunchChangeListener(private val preference: ListPreference) : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            // Experiment state is cleared and the first-launch experiment deactivated before
            // AppManager resets and then refreshes, so the refresh starts from cleared state.
            // Returning true lets the new override be saved.
            ExperimentState.reset()
            FirstLaunchExperiment.setActive(false)

            AppManager.instance.resetState()
            AppManager.instance.refreshState()
            DebugDialogs.showDebugDialog(this.preference.context, "Experiment treatment override changed")

            return true
        }
    }
    // endregion
}
