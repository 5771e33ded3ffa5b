/*
 * The function form of applySchedulers, for callers that pass the observable as an argument.
 */
package lib.toolbox

import flipboard.toolbox.applySchedulers
import io.reactivex.rxjava3.core.Observable

fun <T : Any> scheduled(observable: Observable<T>): Observable<T> = observable.applySchedulers()
