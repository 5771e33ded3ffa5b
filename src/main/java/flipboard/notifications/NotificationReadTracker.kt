/*
 * Cancels every notification this app has posted, whatever its id or channel.
 */
package flipboard.notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Once the notifications list has been seen, the app's notifications in the status bar are cleared. */
object NotificationReadTracker {
    fun markAllRead(context: Context) = NotificationManagerCompat.from(context).cancelAll()
}
