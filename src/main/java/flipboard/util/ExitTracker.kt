/*
 * Builds an exit usage event in the app category, records the exit method and the target's id on
 * it, and submits it.
 */
package flipboard.util

import android.content.Context
import flipboard.toolbox.usage.UsageEvent

/** Reports how the user left the app for another one. */
object ExitTracker {
    fun trackExit(context: Context, exitMethod: String, target: String) =
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.app)
            .set(UsageEvent.CommonEventData.method, exitMethod)
            .set(UsageEvent.CommonEventData.target_id, target)
            .submit()
}
