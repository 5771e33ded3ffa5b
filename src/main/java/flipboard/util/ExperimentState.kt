/*
 * Clears every stored experiment assignment at once; apply() writes the change asynchronously.
 */
package flipboard.util

import android.content.Context
import flipboard.service.FlipboardManager

/** The experiment groups this install was put in, kept in the "experiments" preferences. */
object ExperimentState {
    fun reset() = FlipboardManager.instance.appContext.getSharedPreferences("experiments", Context.MODE_PRIVATE).edit().clear().apply()
}
