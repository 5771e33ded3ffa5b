package flipboard.util

import core.toolbox.rx.LifecycleUtils
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable

/** Helpers for work that belongs to a screen. */
object ActivityUtil {
    /** [observable], ending when [activity] is destroyed. */
    fun <T : Any> bindToLifecycle(observable: Observable<T>, activity: FlipboardActivity): Observable<T> =
        observable.compose(LifecycleUtils.bindToLifecycle(activity))
}
