/*
 * Two singletons with no data, so a when over the sealed class covers every case without an else
 * branch.
 */
package common.toolbox.lifecycle

/** A move of the app to the foreground or background (see core.util.state.AppStateMonitor.events). */
sealed class AppStateEvent {
    object Foregrounded : AppStateEvent()
    object Backgrounded : AppStateEvent()
}
