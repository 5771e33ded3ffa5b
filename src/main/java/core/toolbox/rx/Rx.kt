/*
 * Gives two helper types other names and supplies transformers that end a stream at a lifecycle
 * point. For an owner, the trigger observable adds a lifecycle observer when it is subscribed and
 * fires at ON_DESTROY. takeUntil then completes the stream downstream and disposes it upstream.
 * For a view, RxBinding's detach events act as the trigger.
 */
package core.toolbox.rx

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.jakewharton.rxbinding4.view.detaches
import core.util.rx.EventStream
import flipboard.toolbox.rx.ObserverAdapter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer

typealias BaseObserver<T> = ObserverAdapter<T>

typealias EventBus<T> = EventStream<T>

/** Transformers that end a stream with the lifecycle of its owner. */
object LifecycleUtils {
    /** Completes the stream when [owner] (e.g. a fragment) is destroyed. */
    @JvmStatic
    fun <T : Any> bindToLifecycle(owner: LifecycleOwner): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.takeUntil(Observable.create<Unit> { emitter ->
            val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(Unit) }
            // Added on the subscribing thread, which the androidx lifecycle registry requires to
            // be the main thread.
            owner.lifecycle.addObserver(observer)
            // Runs when takeUntil disposes the trigger, after it fires or when the stream ends, so
            // no observer stays on the owner.
            emitter.setCancellable { owner.lifecycle.removeObserver(observer) }
        })
    }

    /** Completes the stream when [view] is detached from its window. */
    fun <T : Any> bindToLifecycle(view: View): ObservableTransformer<T, T> = ObservableTransformer { it.takeUntil(view.detaches()) }
}
