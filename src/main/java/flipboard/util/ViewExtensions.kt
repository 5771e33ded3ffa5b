package flipboard.util

import android.app.Activity
import android.view.View
import io.reactivex.rxjava3.core.Observable

/** The activity that hosts this view. */
val View.activity: Activity get() = ActivityUtil.getActivity(this)

fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = ActivityUtil.bindToView(this, view)
