package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/**
 * App-wide SharedPreferences instances, each opened on first use.
 */
object SettingsPreferences {

    /**
     * Each file is opened on first access, so the app context is only needed then. Kotlin's
     * default lazy is synchronized, so concurrent first reads get the same instance.
     */
    private val settingsPrefsLazy = lazy { getSharedPreferences(FlipboardManager.instance.appContext) }
    private val userPrefsLazy = lazy { getUserPreferences(FlipboardManager.instance.appContext) }
    private val noBackupPrefsLazy = lazy { getNoBackupPreferences(FlipboardManager.instance.appContext) }

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
    }

    private fun getUserPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
    }

    private fun getNoBackupPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("flipboard_settings_no_backup", Context.MODE_PRIVATE)
    }

    @JvmStatic
    val noBackupPrefs: SharedPreferences
        get() = noBackupPrefsLazy.value

    @JvmStatic
    val settingsPrefs: SharedPreferences
        get() = settingsPrefsLazy.value

    @JvmStatic
    val userPrefs: SharedPreferences
        get() = userPrefsLazy.value

}
