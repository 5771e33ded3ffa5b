package flipboard.util

import flipboard.service.FlipboardManager
import flipboard.model.Commentary
import flipboard.gui.comments.CommentsActivity
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.TextFormatter
import java.io.File

/** The social side of items and magazines: an item's options, screenshots and invitations to contribute. */
object CommentPermissions {
    /** Opens the item, where its comments, likes and shares are. */
    fun showOptions(item: FeedItem, section: Section, activity: Activity?, navFrom: String, showKeyboard: Boolean) {
        activity?.let { ItemActions.openItem(it, section, item, navFrom) }
    }

    /** A picture of the screen as it is now, shareable with other apps; null when it cannot be written. */
    fun captureScreenshot(activity: FlipboardActivity): Uri? {
        val view = activity.window.decorView
        if (view.width == 0 || view.height == 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null, "screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file)
    }

    /** Shares an invitation to contribute to the magazine, with its link and the screenshot. */
    fun showInviteDialog(activity: FlipboardActivity, userName: String?, magazineTitle: String, inviteUrl: String?, commentLink: String?,
                         screenshot: Uri?, remoteId: String, sectionType: String?, navFrom: String) {
        val text = TextFormatter.format(activity.getString(R.string.magazine_invite_message), userName, magazineTitle, inviteUrl ?: commentLink)
        val intent = Intent(Intent.ACTION_SEND).setType(if (screenshot != null) "image/png" else "text/plain").putExtra(Intent.EXTRA_TEXT, text)
        screenshot?.let { intent.putExtra(Intent.EXTRA_STREAM, it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        activity.startActivity(Intent.createChooser(intent, magazineTitle))
    }

    /** Only the author of a comment may moderate it here. */
    fun canModerate(comment: Commentary) = comment.userid != null && comment.userid == FlipboardManager.instance.user.uid

    /** Opens the item's comments, where the reply is written. */
    fun openReply(feedItem: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, showKeyboard: Boolean) =
        activity.startActivity(CommentsActivity.createIntent(activity, section, feedItem, navFrom))

    // find friends
    /** A dialog with [title] and [message]; its button says [positiveText] (OK when null) and runs [onPositive]. */
    @JvmStatic
    fun showDialog(activity: FlipboardActivity, title: String?, message: String?, positiveText: String?, onPositive: Runnable?) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(positiveText ?: activity.getString(android.R.string.ok)) { _, _ -> onPositive?.run() }.show()
    }
}
