/*
 * A base observer for callers that only want values. onNext and onSuccess both go to onValue,
 * while errors and completion are dropped. As a DisposableObserver it can be disposed to stop
 * receiving.
 */
package flipboard.toolbox.rx

import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.observers.DisposableObserver

/** Disposable Observer (and MaybeObserver) that ignores every signal; override [onValue] to take the values. */
open class ObserverAdapter<T : Any> : DisposableObserver<T>(), MaybeObserver<T> {
    open fun onValue(value: T) {}
    override fun onNext(value: T) = onValue(value)
    override fun onSuccess(value: T) = onValue(value)
    override fun onError(e: Throwable) {}
    override fun onComplete() {}
}

typealias SimpleObserver<T> = ObserverAdapter<T>
