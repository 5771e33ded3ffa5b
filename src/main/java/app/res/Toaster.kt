/*
 * Keeps one duration, the platform's short toast length, for every toast to share.
 */
package app.res

import android.widget.Toast

/** How long the app's toasts stay. */
object Toaster {
    const val DURATION = Toast.LENGTH_SHORT
}
