package flipboard.util

import core.toolbox.rx.LifecycleUtils
import android.view.View
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable

/** Helpers for work that belongs to a screen. */
object ActivityUtil {
    /** [observable], ending when [activity] is destroyed. */
    fun <T : Any> bindToLifecycle(observable: Observable<T>, activity: FlipboardActivity): Observable<T> =
        observable.compose(LifecycleUtils.bindToLifecycle(activity))

    /** [observable], ending when [view] is detached from its window. */
    fun <T : Any> bindToView(observable: Observable<T>, view: View): Observable<T> = observable.compose(LifecycleUtils.bindToLifecycle(view))
}
