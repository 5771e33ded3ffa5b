package flipboard.util

import android.app.Activity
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

    /** The activity a view is shown in, or null. */
    fun activityOf(view: android.view.View): android.app.Activity? =
        generateSequence(view.context) { (it as? android.content.ContextWrapper)?.baseContext }.firstOrNull { it is android.app.Activity } as android.app.Activity?

    /** The activity a view is shown in; throws when the view's context is not an activity or wraps none. */
    fun getActivity(view: View): Activity {
        var context = view.context
        while (context !is Activity) context = (context as ContextWrapper).baseContext
        return context
    }

    /** The app's screen that [view] is shown in. */
    @JvmStatic
    fun findActivity(view: View) = getActivity(view) as FlipboardActivity
}
