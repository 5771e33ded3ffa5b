/*
 * The same pair as base.rx.RxUtils under other names: subscribeOnIo subscribes on Schedulers.io,
 * and observeOnMain applies the toolbox extension of that name.
 */
package common.toolbox

import core.util.subscribeOnIo
import flipboard.toolbox.observeOnMain
import io.reactivex.rxjava3.core.Observable

/** Scheduler helpers in call form. */
object RxExtensions {
    fun <T : Any> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOnMain()

    fun <T : Any> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()
}
