/*
 * Hands a link's URI to FlipboardNavigator as a string, with its title and where the navigation
 * came from.
 */
package flipboard.service

import android.app.Activity
import android.net.Uri
import flipboard.util.FlipboardNavigator

/** Opens a link that a notification or item carries. */
object FlipboardUrlHandler {
    fun handleUrl(activity: Activity, uri: Uri, navFrom: String, title: String?) = FlipboardNavigator.openUrl(activity, title, uri.toString(), navFrom)
}
