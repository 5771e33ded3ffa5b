/*
 * Sends an item's source URL as plain text to the Messenger app when one of its activities can
 * take the intent, and clears isReplyFlow after every attempt, sent or not.
 */
package flipboard.service

import android.content.Intent
import android.content.pm.PackageManager
import flipboard.model.FeedItem

/**
 * Sharing to Facebook Messenger through its app. [isReplyFlow] is set while the app was opened from Messenger to pick
 * something to send back; the Messenger SDK is not served, so the share goes to the Messenger app as a plain send.
 */
object FacebookMessengerProxy {
    const val MESSENGER_PACKAGE = "com.facebook.orca"
    var isReplyFlow = false

    fun shareToMessenger(section: Section, item: FeedItem) {
        val context = FlipboardManager.instance.appContext
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(MESSENGER_PACKAGE)
            .putExtra(Intent.EXTRA_TEXT, item.sourceURL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Without this check startActivity would throw when Messenger is missing; NEW_TASK above
        // is needed because the application context is not an activity.
        if (context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()) context.startActivity(intent)
        isReplyFlow = false
    }
}
