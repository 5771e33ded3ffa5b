/*
 * A hot stream and a null box. toSerialized orders posts from several threads into one sequence,
 * and hide hands out the stream without the subject behind it. NullableValue carries null through
 * RxJava 3, which rejects null items.
 */
package core.util.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** A hot stream: [post]ed events go to the current subscribers of [events]. */
class EventStream<T : Any> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun post(event: T) = subject.onNext(event)

    fun events(): Observable<T> = subject.hide()
}

/** A value that may be null, for streams that cannot carry null. */
class NullableValue<T>(private val value: T?) {
    fun value(): T? = value
}
