/*
 * show uses the context given at construction and a short toast; the static showError takes any
 * context and shows a long one.
 */
package flipboard.gui

import android.content.Context
import android.widget.Toast

/** Shows toasts for an activity. */
class ToastHelper(private val context: Context) {
    fun show(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    companion object {
        @JvmStatic
        fun showError(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
