/*
 * Stores the user's light or dark theme choice in settings preferences as a Mode ordinal and hands
 * it to AppCompatDelegate. The mode getter reads the stored value on every access, and setMode
 * writes a new value and applies it right away. showModeDialog offers the modes as a single-choice
 * list; a pick goes through ModeClickListener to setMode, and the caller then gets the new mode's
 * display name.
 */
package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import flipboard.service.SettingsPreferences.settingsPrefs

object DayNightManager {

    val mode: Mode
        get() {
            // Devices on API 29 (Q) and newer default to following the system, and older ones
            // default to LIGHT.
            val defaultMode = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> Mode.SYSTEM
                else -> Mode.LIGHT
            }
            val modeCode = settingsPrefs.getInt("pref_key_day_night_mode", defaultMode.ordinal)
            // The stored int is a Mode ordinal, so reordering the enum entries would change what
            // saved settings mean.
            return Mode.values()[modeCode]
        }

    fun applyNightMode() {
        AppCompatDelegate.setDefaultNightMode(mode.mode)
    }

    fun setMode(value: Mode) {
        val editor = settingsPrefs.edit()
        editor.putInt("pref_key_day_night_mode", value.ordinal)
        editor.apply()
        applyNightMode()
    }

    fun showModeDialog(context: Context, onModeChanged: (String) -> Unit) {
        val modes = when {
            // Older devices are offered only LIGHT and DARK; if SYSTEM is stored there, indexOf
            // returns -1 and no item starts checked.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> Mode.values()
            else -> arrayOf(Mode.LIGHT, Mode.DARK)
        }
        val titles = modes.map { context.getString(it.displayNameResId) }.toTypedArray()
        val checked = modes.indexOf(mode)

        MaterialAlertDialogBuilder(context)
                .setTitle(R.string.day_night_dialog_title)
                .setSingleChoiceItems(titles, checked, ModeClickListener(modes, onModeChanged, context))
                .show()
    }

    private class ModeClickListener(
            val modes: Array<Mode>,
            val onModeChanged: (String) -> Unit,
            val context: Context
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            val mode = modes[which]
            // Picking the mode that is already active only dismisses the dialog, without saving or
            // calling onModeChanged.
            if (mode != DayNightManager.mode) {
                DayNightManager.setMode(mode)
                onModeChanged(context.getString(DayNightManager.mode.displayNameResId))
            }
            dialog.dismiss()
        }
    }

    enum class Mode(@StringRes val displayNameResId: Int, val mode: Int) {
        SYSTEM(R.string.follow_device, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
        LIGHT(R.string.always_on, AppCompatDelegate.MODE_NIGHT_NO),
        DARK(R.string.always_off, AppCompatDelegate.MODE_NIGHT_YES)
    }

}
