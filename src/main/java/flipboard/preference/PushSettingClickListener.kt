package flipboard.preference

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import flipboard.toolbox.usage.UsageEvent

class PushSettingClickListener(
        private val checkBox: CheckBoxPreference,
        private val key: String,
        private val fragment: PushNotificationSettingsFragment,
        screen: PreferenceScreen,
        contentCategory: PreferenceCategory
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        // Stores checkBox.isChecked under this key; with a null map nothing is stored, yet changed is
        // still set.
        fragment.pushSettingStates?.put(key, checkBox.isChecked)
        fragment.changed = true
        // The action follows the same isChecked value: true gives subscribe, false unsubscribe.
        UsageEvent.create(if (checkBox.isChecked) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.type, checkBox.title.toString().lowercase().replace(" ", "_"))
                .submit()
        // Marks the click handled.
        return true
    }
}
