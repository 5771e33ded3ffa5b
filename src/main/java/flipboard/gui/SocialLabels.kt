/*
 * Looks up the like label from string resources; the result is the same whatever service is
 * passed.
 */
package flipboard.gui

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.ConfigService

/** The names of the social actions on a service. */
object SocialLabels {
    fun getLikeTitle(activity: FlipboardActivity, service: ConfigService): String = activity.getString(R.string.like)
}
