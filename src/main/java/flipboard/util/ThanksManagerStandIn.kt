// Stand-in for ThanksManager until issue 7 brings flipboard/util/ThanksManager.kt into the build (it is still listed in
// build/excluded-sources.txt): only the members that the video files call, in that file's forms. Delete this file then.
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent

object ThanksManager {
    /** The user's subscription plan: none (unpaid) unless a test sets one. */
    var plan: String? = null

    fun isSubscriptionAll() = plan == "all"

    fun initialize() {}

    fun requireThanksLogin(activity: FlipboardActivity, method: UsageEvent.MethodEventData, navFrom: String) {}
}
