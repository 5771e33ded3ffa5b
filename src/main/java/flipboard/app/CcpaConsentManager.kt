package flipboard.app

import android.content.Context

/** Stand-in for the consent platform's CCPA manager: the developer override and the recorded choice. */
object CcpaConsentManager {
    enum class CcpaOverride(val displayName: String) { NO_OVERRIDE("No override"), ENABLED("Enabled"), DISABLED("Disabled") }

    fun clearCcpaPreferences(context: Context) {
        context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit().remove("ccpa_opted_out").apply()
    }
}
