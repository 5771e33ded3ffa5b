/*
 * Lists push notification settings as checkboxes in content and social categories taken from the
 * loaded config. The stored state map is fetched when the fragment instance is constructed. It
 * sets each checkbox's initial state, and each PushSettingClickListener writes into it and sets
 * changed. A null or empty group gets no category, and a null grouping in the config leaves the
 * screen empty.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.app.R

/**
 * Clicks edit pushSettingStates in memory; the map is written back once, in onDestroy, only after a
 * change.
 */
class PushNotificationSettingsFragment : PreferenceFragmentCompat() {
    internal var changed: Boolean = false
    /**
     * This is fetched at construction, before onCreate, and may be null; in that case every box
     * starts unchecked and clicks store nothing.
     */
    internal val pushSettingStates: MutableMap<String, Boolean>? = FlipboardManager.instance.getPushSettingsStore()
            .getPushNotificationSettings()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Submits one notification_settings enter event each time onCreate runs.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings)
                .submit()
    }

    override fun onDestroy() {
        if (changed) {
            FlipboardManager.instance.getPushSettingsStore().savePushNotificationSettings(pushSettingStates)
        }
        super.onDestroy()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())

        val groupedSettings = ConfigLoader.loadConfig().pushNotificationSettingsGrouped
        if (groupedSettings != null) {
            addNotificationCategory(screen, R.string.push_settings_content_title, groupedSettings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"))
            addNotificationCategory(screen, R.string.push_settings_social_title, groupedSettings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"))
        }

        preferenceScreen = screen
    }

    private fun addNotificationCategory(screen: PreferenceScreen, titleRes: Int, list: List<String>?) {
        // For example, a group with keys a and b yields one category with two checkboxes, while an
        // empty list adds nothing.
        if (list != null && list.isNotEmpty()) {
            val contentCategory = PreferenceCategory(screen.context)
            contentCategory.setTitle(titleRes)
            contentCategory.isIconSpaceReserved = false
            screen.addPreference(contentCategory)
            for (key in list) {
                val checkBox = CheckBoxPreference(screen.context)
                // PushSettingClickListener later builds the usage event type from this title,
                // lowercased with spaces turned into underscores.
                checkBox.setTitle(FlipboardManager.instance.getPushNotificationSettingTitle(key))
                checkBox.isChecked = pushSettingStates?.get(key) ?: false
                checkBox.setOnPreferenceClickListener(PushSettingClickListener(checkBox, key, this, screen, contentCategory))
                checkBox.isIconSpaceReserved = false
                contentCategory.addPreference(checkBox)
            }
        }
    }
}
