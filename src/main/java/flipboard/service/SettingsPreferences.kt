/*
 * Gives app-wide access to three private SharedPreferences files by name, using the app context
 * from FlipboardManager, which must exist before any of them is read.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/**
 * App-wide SharedPreferences instances, each opened on first use.
 */
object SettingsPreferences {

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
    }

    private fun getUserPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
    }

    private fun getNoBackupPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("flipboard_settings_no_backup", Context.MODE_PRIVATE)
    }

    /**
     * Each getter looks the file up again on every access. Android caches one instance per file
     * name within the process, so repeated calls return the same object.
     */
    @JvmStatic
    val noBackupPrefs: SharedPreferences
        get() = getNoBackupPreferences(FlipboardManager.instance.appContext)

    @JvmStatic
    val settingsPrefs: SharedPreferences
        get() = getSharedPreferences(FlipboardManager.instance.appContext)

    @JvmStatic
    val userPrefs: SharedPreferences
        get() = getUserPreferences(FlipboardManager.instance.appContext)

}
