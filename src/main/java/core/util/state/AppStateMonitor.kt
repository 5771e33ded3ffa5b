/*
 * Tells foreground from background by counting started activities. Only the changes between zero
 * and one are published, to a BehaviorSubject that replays the latest state to each new
 * subscriber. events() maps those states to foreground and background events. Before init and the
 * first start, nothing is emitted.
 */
package core.util.state

import android.app.Activity
import android.app.Application
import android.os.Bundle
import common.toolbox.lifecycle.AppStateEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

sealed class AppState {
    object Started : AppState()
    object Stopped : AppState()
}

/** Whether any activity of the app is started; [init] hooks it to the application at start. */
object AppStateMonitor : Application.ActivityLifecycleCallbacks {
    /**
     * Switching from activity A to B starts B before A stops, so the count goes 1, 2, 1 and
     * nothing is published.
     */
    private var started = 0
    private val subject = BehaviorSubject.create<AppState>()

    /**
     * Registers this object once; calling it twice would count each start and stop twice.
     */
    fun init(app: Application) = app.registerActivityLifecycleCallbacks(this)

    /** The current state, then each change. */
    fun states(): Observable<AppState> = subject.hide()

    fun events(): Observable<AppStateEvent> =
        states().map { if (it == AppState.Started) AppStateEvent.Foregrounded else AppStateEvent.Backgrounded }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) subject.onNext(AppState.Started)
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) subject.onNext(AppState.Stopped)
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
