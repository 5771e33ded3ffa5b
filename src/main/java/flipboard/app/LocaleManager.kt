/*
 * Keeps an optional locale override in settings preferences and falls back to the system locale,
 * both in Locale.toString form such as "en_US".
 */
package flipboard.app

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.SettingsPreferences
import java.util.Locale

/** The locale the app runs in: the system's, or one chosen on the developer screen. */
object LocaleManager {
    private const val KEY = "pref_key_locale_override"
    private val locales = arrayOf("en_US", "en_GB", "de_DE", "es_ES", "fr_FR", "it_IT", "ja_JP", "ko_KR", "pt_BR", "zh_CN")

    fun getCustomLocale(): String? = SettingsPreferences.settingsPrefs.getString(KEY, null)

    fun getSystemLocale(): String = Locale.getDefault().toString()

    fun getCurrentLocale(): String = getCustomLocale() ?: getSystemLocale()

    /** A list of locales headed by "follow system"; a choice is stored and [onChanged] runs. */
    fun showLocaleDialog(context: Context, onChanged: () -> Unit) {
        val items = arrayOf("(Follow system locale)", *locales)
        MaterialAlertDialogBuilder(context)
            .setTitle("Locale Override")
            .setSingleChoiceItems(items, items.indexOf(getCustomLocale()).coerceAtLeast(0)) { dialog, which ->
                SettingsPreferences.settingsPrefs.edit().apply {
                    // Row 0 removes the key so the system locale applies again. apply updates the
                    // in-memory preferences at once, so onChanged already sees the new value.
                    if (which == 0) remove(KEY) else putString(KEY, items[which])
                }.apply()
                dialog.dismiss()
                onChanged()
            }
            .show()
    }
}
