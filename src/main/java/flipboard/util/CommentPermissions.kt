/*
 * Carries out the user's social actions on feed items and magazines. Actions that change something
 * on the server (share, like, flip) go through postItemAction. That call drops null fields, adds
 * the user's uid, calls the social-action API and reports success as a Boolean. A like is applied
 * locally first and undone if the server refuses it. Other actions open screens or the system
 * share sheet, and every option list goes through showActions, which pairs each label with its
 * handler.
 */
package flipboard.util

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.comments.CommentsActivity
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionOpener
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.TextFormatter
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.observeOnMain
import java.io.File

/**
 * The social side of items and magazines: the user's actions on items (share, like, reply, flip, view on web), the option
 * lists of an item and its author, screenshots and invitations to contribute.
 */
object CommentPermissions {
    /** Opens the item, where its comments, likes and shares are. */
    fun showOptions(item: FeedItem, section: Section, activity: Activity?, navFrom: String, showKeyboard: Boolean) {
        // Without an activity there is nothing to start the item screen from, so nothing opens.
        activity?.let { ItemActions.openItem(it, section, item, navFrom) }
    }

    /** A picture of the screen as it is now, shareable with other apps; null when it cannot be written. */
    fun captureScreenshot(activity: FlipboardActivity): Uri? {
        val view = activity.window.decorView
        // A view that has not been laid out yet has zero size, and createBitmap throws on a zero
        // dimension.
        if (view.width == 0 || view.height == 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Draws the whole view tree, as it is currently laid out, into the bitmap.
        view.draw(Canvas(bitmap))
        // Uses the app's own external Downloads directory, which is null when external storage is
        // unavailable. The fixed file name means each capture overwrites the previous one.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null, "screenshot.png")
        // PNG is lossless, so the quality value has no effect. use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority string must match the app's declared FileProvider, or getUriForFile
        // throws; the content URI lets other apps read the file.
        return FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file)
    }

    /** Shares an invitation to contribute to the magazine, with its link and the screenshot. */
    fun showInviteDialog(activity: FlipboardActivity, userName: String?, magazineTitle: String, inviteUrl: String?, commentLink: String?,
                         screenshot: Uri?, remoteId: String, sectionType: String?, navFrom: String) {
        // The comment link is used when there is no invite URL.
        val text = TextFormatter.format(activity.getString(R.string.magazine_invite_message), userName, magazineTitle, inviteUrl ?: commentLink)
        // The MIME type tells the apps in the chooser whether an image stream is attached.
        val intent = Intent(Intent.ACTION_SEND).setType(if (screenshot != null) "image/png" else "text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // The read-grant flag lets the receiving app open the content URI without any file access
        // of its own.
        screenshot?.let { intent.putExtra(Intent.EXTRA_STREAM, it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        activity.startActivity(Intent.createChooser(intent, magazineTitle))
    }

    /** Only the author of a comment may moderate it here. */
    fun canModerate(comment: Commentary) = comment.userid != null && comment.userid == FlipboardManager.instance.user.uid

    /** Opens the item's comments, where the reply is written. */
    fun openReply(feedItem: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, showKeyboard: Boolean) =
        activity.startActivity(CommentsActivity.createIntent(activity, section, feedItem, navFrom))

    /** Shares the item on the server, then offers it to other apps. */
    fun share(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String) {
        // The post is not awaited: the share sheet opens right away, and a failed post goes
        // unnoticed because onDone defaults to doing nothing.
        postItemAction("share", itemFields(section, item))
        shareLink(activity, item, section, navFrom)
    }

    /** Offers the item's title and link to other apps through the system's chooser. */
    fun shareLink(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String) {
        // A null title or URL is dropped, so the text is whichever of the two exists, or empty
        // when both are null.
        val text = listOfNotNull(item.strippedTitle, item.sourceURL).joinToString("\n")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)))
    }

    /** Likes or unlikes [likeAction] at once, and again as before when the server refuses. */
    fun toggleLike(activity: FlipboardActivity, section: Section, item: FeedItem, likeAction: FeedItem, navFrom: String) {
        // The new state is set before the request, so the UI shows it immediately.
        val liked = !likeAction.isLiked
        likeAction.isLiked = liked
        postItemAction(if (liked) "like" else "unlike", itemFields(section, likeAction)) { ok ->
            if (!ok) {
                // Puts back the state from before the tap and asks the user to try again.
                likeAction.isLiked = !liked
                activity.toast(R.string.error_try_again_later)
            }
        }
    }

    /**
     * Flips the item by its source URL, through the same magazine picker as flipUrl.
     */
    fun flip(activity: FlipboardActivity, contentRoot: View, section: Section, item: FeedItem, navFrom: String, sectionLinkTitle: String?) =
        flipUrl(activity, item.sourceURL, section)

    /** Lets the user pick one of their magazines and flips [url] into it. */
    fun flipUrl(activity: FlipboardActivity, url: String?, section: Section?) {
        // Fetches the user's magazines and lists them by title, blank when a magazine has none;
        // picking one flips the URL with no note. A failed fetch shows a retry toast.
        FlipboardManager.instance.user.fetchMagazines().observeOnMain().subscribe({ magazines ->
            activity.showActions(activity.getString(R.string.flip_into), magazines.map { magazine -> (magazine.title ?: "") to { flipToMagazine(activity, magazine, url, null) } })
        }, { activity.toast(R.string.error_try_again_later) })
    }

    /** Adds the page at [url] to [magazine] on the server, with the user's [note]. */
    @JvmStatic
    fun flipToMagazine(activity: FlipboardActivity, magazine: Magazine?, url: String?, note: String?) {
        // Both a magazine id and a URL are required; without them a retry toast shows and nothing
        // is sent.
        if (magazine?.remoteid == null || url == null) return activity.toast(R.string.error_try_again_later)
        // The note is sent as "text", and postItemAction drops that field when the note is null.
        postItemAction("flip", mapOf("magazine" to magazine.remoteid, "url" to url, "text" to note)) { ok ->
            if (ok) activity.getToastHelper().show(activity.getString(R.string.added_to_magazine_format, magazine.title)) else activity.toast(R.string.error_try_again_later)
        }
    }

    /** Opens the item's page on the web inside the app. */
    fun openInBrowser(activity: FlipboardActivity, item: FeedItem) =
        FlipboardNavigator.openUrl(activity, item.strippedTitle, item.urls?.firstOrNull() ?: item.sourceURL, "detail")

    /**
     * An untitled list with share, flip and view on web, each calling the matching helper above
     * for this item.
     */
    fun showItemOptions(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String) =
        activity.showActions(null, listOf(
            activity.getString(R.string.share) to { shareLink(activity, item, section, navFrom) },
            activity.getString(R.string.flip_menu_title) to { flipUrl(activity, item.sourceURL, section) },
            activity.getString(R.string.view_on_web) to { openInBrowser(activity, item) }))

    /** The author's feed, and showing less of the author. */
    fun showAuthorOptions(activity: FlipboardActivity, anchor: View?, section: Section?, item: FeedItem, navFrom: String, authorTitle: String?) {
        // Falls back to the topic's section when the author has none. With neither link, the open
        // entry is left out and only mute remains.
        val link = item.authorSectionLink ?: item.topicSectionLink
        // The open label uses authorTitle, or the link's own title when authorTitle is null.
        activity.showActions(authorTitle, listOfNotNull(
            link?.let { activity.getString(R.string.open_author, authorTitle ?: it.title) to { SectionNavigator.fromSectionLink(it).open(activity, navFrom) } },
            activity.getString(R.string.mute_title) to { SectionOpener.showMuteOptions(activity, item, section, activity.getString(R.string.mute_title), navFrom) }))
    }

    // find friends
    /** A dialog with [title] and [message]; its button says [positiveText] (OK when null) and runs [onPositive]. */
    @JvmStatic
    fun showDialog(activity: FlipboardActivity, title: String?, message: String?, positiveText: String?, onPositive: Runnable?) {
        // With a null onPositive, the button just dismisses the dialog.
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(positiveText ?: activity.getString(android.R.string.ok)) { _, _ -> onPositive?.run() }.show()
    }
}

/** The fields that name [item] of [section] in an action sent to the server. */
internal fun itemFields(section: Section?, item: FeedItem) = mapOf("oid" to item.idString, "sectionid" to section?.remoteId, "url" to item.sourceURL)

/** Sends the user's [action] with [fields] (null ones left out) to the server; [onDone] hears on the main thread whether it was done. */
internal fun postItemAction(action: String, fields: Map<String, String?>, onDone: (Boolean) -> Unit = {}) {
    // Null values are filtered out before the !!, so that step cannot throw. The uid is added last
    // and replaces any uid already in fields. For example, itemFields with a null section sends
    // only oid, url and uid.
    val sent = fields.filterValues { it != null }.mapValues { it.value!! } + ("uid" to FlipboardManager.instance.user.uid)
    // The action succeeds only when the response's "success" entry equals true. Any other value, a
    // missing key or a request error counts as failure.
    FlipboardManager.instance.flapClient.api.socialAction(action, sent).applySchedulers().subscribe({ onDone(it["success"] == true) }, { onDone(false) })
}

/**
 * Looks up a string resource and shows it through the activity's toast helper.
 */
internal fun FlipboardActivity.toast(text: Int) = getToastHelper().show(getString(text))

/** A list of [actions] to pick one from, under [title]. */
internal fun FlipboardActivity.showActions(title: String?, actions: List<Pair<String, () -> Unit>>) {
    // The tapped index picks the pair at the same position, so labels and actions stay matched by
    // list order.
    val builder = FLAlertDialog.AlertDialogBuilder(this).setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
    // Without a title the list shows no header.
    title?.let { builder.setTitle(it) }
    showAlertDialog(builder)
}
