/*
 * Call-form wrappers: wrap subscribes on RxJava's IO scheduler through the core.util extension,
 * and observeOnMain applies the toolbox extension of that name.
 */
package base.rx

import core.util.subscribeOnIo
import flipboard.toolbox.observeOnMain
import io.reactivex.rxjava3.core.Observable

/** Scheduler helpers in call form. */
object RxUtils {
    fun <T : Any> wrap(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

    fun <T : Any> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOnMain()
}
