package flipboard.util

import android.view.View
import core.toolbox.rx.LifecycleUtils
import io.reactivex.rxjava3.core.Observable

/** [observable], ending when [view] is detached from its window. */
fun <T : Any> bindToView(observable: Observable<T>, view: View): Observable<T> =
    observable.compose(LifecycleUtils.bindToLifecycle(view))
