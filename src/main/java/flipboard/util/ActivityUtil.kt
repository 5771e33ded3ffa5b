package flipboard.util

import android.content.ContextWrapper
import android.view.View
import core.toolbox.rx.LifecycleUtils
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable

/** Helpers for work that belongs to a screen. */
object ActivityUtil {
    /** [observable], ending when [activity] is destroyed. */
    fun <T : Any> bindToLifecycle(observable: Observable<T>, activity: FlipboardActivity): Observable<T> =
        observable.compose(LifecycleUtils.bindToLifecycle(activity))

    /** The screen that [view] is shown in. */
    @JvmStatic
    fun findActivity(view: View): FlipboardActivity {
        var context = view.context
        while (context !is FlipboardActivity) context = (context as ContextWrapper).baseContext
        return context
    }
}
