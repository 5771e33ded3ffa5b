package flipboard.preference

import android.content.Context
import j.f.R

object DebugDialogs {
    /**
     * "Close App" restarts the process; the negative button is given a null listener.
     */
    fun showDebugDialog(context: Context, title: String) {
        g.e.b.d.s.b(context)
            .setTitle(title)
            .f(R.string.debug_dialog_message)
            .o("Close App", CloseAppClickListener(context))
            .setNegativeButton(R.string.debug_dialog_negative_button, null)
            .s()
    }
}
