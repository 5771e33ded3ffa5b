/*
 * Subclasses build a notification asynchronously; show first creates the channel on Android O and
 * later if it is missing, naming it after its id, then posts every emitted notification under this
 * object's id, so a later one replaces the earlier. Errors from the build are logged, not thrown.
 */
package flipboard.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import io.reactivex.rxjava3.core.Observable

/** A notification that the app posts under its [id]; subclasses build it, [show] posts it on its channel. */
abstract class NotificationBase(val id: Int) {
    abstract fun createNotification(context: Context, channelId: String): Observable<Notification>

    fun show(context: Context, channelId: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT))
        }
        createNotification(context, channelId).subscribe({ manager.notify(id, it) }, { flipboard.util.Logger.main.warnException(it) })
    }
}
