/*
 * Sets where subscription work runs: every function here applies subscribeOn with RxJava's IO
 * scheduler and differs only in name. Emissions then arrive on that pool unless observeOn moves
 * them.
 */
package core.util

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

fun <T : Any> subscribeInBackground(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

/** Moves work off the calling thread. */
object RxUtil {
    fun <T : Any> prepare(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

    fun <T : Any> wrap(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()
}
