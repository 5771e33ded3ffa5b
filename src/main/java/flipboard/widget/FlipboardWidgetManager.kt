/*
 * Keeps the widget's refresh interval as an enum name in settings preferences and offers a
 * single-choice dialog to change it. The dialog preselects the saved value, then writes the new
 * value before it calls back.
 */
package flipboard.widget

import android.content.Context
import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import flipboard.service.SettingsPreferences

/** Stand-in for the home-screen widget's manager: it records how often the widget should refresh. */
object FlipboardWidgetManager {
    private const val KEY = "widget_update_interval"

    /**
     * Choices are saved by name, so renaming a constant makes a saved choice read back as HOUR_1.
     * The dialog lists the constants in declaration order and preselects by ordinal.
     */
    enum class UpdateInterval(@StringRes val displayNameResId: Int) {
        MINUTES_30(R.string.widget_update_interval_30_minutes),
        HOUR_1(R.string.widget_update_interval_1_hour),
        HOURS_3(R.string.widget_update_interval_3_hours),
        HOURS_6(R.string.widget_update_interval_6_hours),
        MANUAL(R.string.widget_update_interval_manual)
    }

    /**
     * A missing or unknown stored name gives HOUR_1.
     */
    fun currentUpdateInterval() =
        UpdateInterval.values().find { it.name == SettingsPreferences.settingsPrefs.getString(KEY, null) } ?: UpdateInterval.HOUR_1

    fun showUpdateIntervalDialog(context: Context, onChosen: (UpdateInterval) -> Unit) {
        val intervals = UpdateInterval.values()
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.settings_widget_update_interval)
            .setSingleChoiceItems(intervals.map { context.getString(it.displayNameResId) }.toTypedArray(), currentUpdateInterval().ordinal) { dialog, index ->
                SettingsPreferences.settingsPrefs.edit().putString(KEY, intervals[index].name).apply()
                // The choice is already saved when onChosen runs, so currentUpdateInterval returns
                // it inside the callback.
                onChosen(intervals[index])
                dialog.dismiss()
            }
            .show()
    }
}
