package flipboard.app

import android.content.Context

/** Stand-in for the consent platform's GDPR manager: the developer override and the recorded choice. */
object GdprConsentManager {
    enum class GdprOverride(val displayName: String) { NO_OVERRIDE("No override"), ENABLED("Enabled"), DISABLED("Disabled") }

    fun clearGdprPreferences(context: Context) {
        context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit().remove("gdpr_consent_string").apply()
    }
}
