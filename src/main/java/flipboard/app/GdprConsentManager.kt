/*
 * Decides whether GDPR applies, from a developer override or the device's country, and records the
 * user's accept or reject answer from a dialog as the consent string. Settings preferences are
 * read on every access, so a new answer or override shows on the next read.
 */
package flipboard.app

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.service.SettingsPreferences
import java.util.Locale

/** Stand-in for the consent platform's GDPR manager: it asks in a dialog and records the choice as the consent string. */
object GdprConsentManager {
    private const val KEY_CONSENT = "gdpr_consent_string"
    /**
     * Two-letter codes separated by single spaces, so a substring test for a two-letter code
     * matches only a listed code.
     */
    private const val GDPR_COUNTRIES = "AT BE BG CH CY CZ DE DK EE ES FI FR GB GR HR HU IE IS IT LI LT LU LV MT NL NO PL PT RO SE SI SK"
    private val prefs get() = SettingsPreferences.settingsPrefs

    enum class GdprOverride(val displayName: String) { NO_OVERRIDE("No override"), ENABLED("Enabled"), DISABLED("Disabled") }

    /** The recorded choice ("accepted" or "rejected"), or null before the user chose. */
    val gdprConsentString: String? get() = prefs.getString(KEY_CONSENT, null)

    /** As the developer override says, else where the device is set to a country under GDPR. */
    fun getGdprApplies(): Boolean = when (GdprOverride.values()[prefs.getString("pref_key_override_enable_gdpr_consent", null)?.toInt() ?: 0]) {
        GdprOverride.ENABLED -> true
        GdprOverride.DISABLED -> false
        // An empty country is excluded because every string contains the empty string, which would
        // otherwise count as a match.
        GdprOverride.NO_OVERRIDE -> Locale.getDefault().country.let { it.isNotEmpty() && it in GDPR_COUNTRIES }
    }

    fun tryShowGdprPrivacyManager(activity: FlipboardActivity) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.settings_privacy_preferences)
            .setMessage(R.string.gdpr_consent_message)
            .setPositiveButton(R.string.gdpr_accept) { _, _ -> prefs.edit().putString(KEY_CONSENT, "accepted").apply() }
            .setNegativeButton(R.string.gdpr_reject) { _, _ -> prefs.edit().putString(KEY_CONSENT, "rejected").apply() }
            .show()
    }

    fun clearGdprPreferences(context: Context) {
        context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit().remove(KEY_CONSENT).apply()
    }
}
