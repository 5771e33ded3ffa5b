/*
 * Builds the label by putting a left angle quote and a space before the app name.
 */
package flipboard.util

import android.content.Context
import flipboard.app.R

/** The text of the toolbar's up button. */
object NavigationText {
    fun getUpText(context: Context): CharSequence = "‹ " + context.getString(R.string.app_name)
}
