package flipboard.util

import flipboard.service.FlipboardManager

/** The experiment groups this install was put in, kept in the "experiments" preferences. */
object ExperimentState {
    fun reset() = FlipboardManager.instance.appContext.getSharedPreferences("experiments", 0).edit().clear().apply()
}
