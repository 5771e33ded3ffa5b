package flipboard.util

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import io.reactivex.rxjava3.core.Observable

/** The activity that hosts this view. */
val View.activity: Activity
    get() = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().first()

fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = ActivityUtil.bindToView(this, view)
