package flipboard.util

import android.view.View
import core.toolbox.rx.LifecycleUtils
import io.reactivex.rxjava3.core.Observable

/** Ends the stream when [view] is detached from its window. */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = compose(LifecycleUtils.bindToLifecycle(view))
