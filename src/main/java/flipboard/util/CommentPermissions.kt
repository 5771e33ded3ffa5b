package flipboard.util

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.view.View
import core.util.ViewUtils
import flipboard.gui.section.ItemMenu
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

    fun showActionMenu(activity: Activity, itemView: View, section: Section, item: FeedItem, navFrom: String, anchor: View?, parent: View, backgroundAttr: Int) =
        ItemMenu.showOverflowMenu(activity, anchor ?: itemView, item, section, itemView, parent, backgroundAttr, true, false, true)

    /** Likes are given on the item's own page. */
    fun likeItem(activity: Activity, section: Section, item: FeedItem, itemForLikes: FeedItem, navFrom: String) {
        itemForLikes.sourceURL?.let { ViewUtils.openUri(activity, Uri.parse(it)) }
    }
}
