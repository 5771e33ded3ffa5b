package flipboard.gui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import core.toolbox.rx.LifecycleUtils
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.util.ThanksManager

/** Tells the bottom nav, each time its activity resumes, the unread notification count and whether the TV tab's red dot shows; the dot also on each thanks event. */
object BadgeObserver {
    fun observe(activity: FlipboardActivity, onNotificationCount: (Int) -> Unit, onTvRedDot: (Boolean) -> Unit) {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                onNotificationCount(FlipboardManager.instance.user.unreadNotificationCount)
                onTvRedDot(ThanksManager.shouldShowRedDot())
            }
        })
        ThanksManager.events.events().compose(LifecycleUtils.bindToLifecycle(activity)).subscribe { onTvRedDot(ThanksManager.shouldShowRedDot()) }
    }
}
