package flipboard.util

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import core.toolbox.rx.LifecycleUtils
import io.reactivex.rxjava3.core.Observable

/** The activity that hosts this view. */
val View.activity: Activity
    get() = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().first()

/** This stream, ending when [view] is detached. */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = compose(LifecycleUtils.bindToLifecycle(view))
