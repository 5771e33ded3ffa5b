/*
 * Decides whether the US privacy rule applies, records the user's opt-out choice from a dialog,
 * and builds the US-privacy string from both. The override and the choice are read from settings
 * preferences on every access, so a change shows on the next read.
 */
package flipboard.app

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.service.SettingsPreferences
import java.util.Locale

/** Stand-in for the consent platform's CCPA ("do not sell") manager: it asks in a dialog and records the choice. */
object CcpaConsentManager {
    private const val KEY_OPTED_OUT = "ccpa_opted_out"
    private val prefs get() = SettingsPreferences.settingsPrefs

    enum class CcpaOverride(val displayName: String) { NO_OVERRIDE("No override"), ENABLED("Enabled"), DISABLED("Disabled") }

    /** As the developer override says, else where the device is set to the US. */
    val isCcpaApplies: Boolean
        get() = when (CcpaOverride.values()[prefs.getString("pref_key_override_enable_ccpa_consent", null)?.toInt() ?: 0]) {
            CcpaOverride.ENABLED -> true
            CcpaOverride.DISABLED -> false
            CcpaOverride.NO_OVERRIDE -> Locale.getDefault().country == "US"
        }

    /** The IAB US-privacy string ("1YYN" once the user opted out), or null where CCPA does not apply. */
    val usPrivacyString: String?
        get() = if (isCcpaApplies) "1Y${if (prefs.getBoolean(KEY_OPTED_OUT, false)) "Y" else "N"}N" else null

    fun tryShowConsentPrivacyManager(activity: FlipboardActivity) {
        // Closing the dialog without pressing a button keeps the previous choice.
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.settings_do_not_sell)
            .setMessage(R.string.ccpa_consent_message)
            .setPositiveButton(R.string.ccpa_opt_out) { _, _ -> prefs.edit().putBoolean(KEY_OPTED_OUT, true).apply() }
            .setNegativeButton(R.string.ccpa_allow) { _, _ -> prefs.edit().putBoolean(KEY_OPTED_OUT, false).apply() }
            .show()
    }

    fun clearCcpaPreferences(context: Context) {
        context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit().remove(KEY_OPTED_OUT).apply()
    }
}
