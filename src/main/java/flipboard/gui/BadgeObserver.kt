/*
 * Feeds a bottom nav's badges from three sources tied to one activity. A resume observer pushes
 * the cached count and dot state and asks the server for a new count. The count stream passes each
 * count on, and the thanks event stream recomputes the dot.
 */
package flipboard.gui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import core.toolbox.rx.LifecycleUtils
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.ThanksManager

/**
 * Tells the bottom nav, each time its activity resumes, the unread notification count (then the one counted anew from the
 * server's notifications) and whether the TV tab's red dot shows; the count also as it is set, the dot on each thanks event.
 */
object BadgeObserver {
    fun observe(activity: FlipboardActivity, onNotificationCount: (Int) -> Unit, onTvRedDot: (Boolean) -> Unit) {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                onNotificationCount(FlipboardManager.instance.user.unreadNotificationCount)
                onTvRedDot(ThanksManager.shouldShowRedDot())
                // The fetch's value is not passed on here; this subscription only starts the
                // request.
                FlipboardManager.instance.user.fetchUnreadNotificationCount().subscribe(ObserverAdapter())
            }
        })
        // Delivered on the main thread.
        User.unreadNotificationCounts.events().observeOnMain().compose(LifecycleUtils.bindToLifecycle(activity)).subscribe { onNotificationCount(it) }
        ThanksManager.events.events().compose(LifecycleUtils.bindToLifecycle(activity)).subscribe { onTvRedDot(ThanksManager.shouldShowRedDot()) }
    }
}
