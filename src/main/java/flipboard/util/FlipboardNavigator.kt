package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Opens the app's screens. */
object FlipboardNavigator {
    /** Opens [url] as a web page inside the app, under [title]. */
    @JvmStatic
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String) {
        context.startActivity(GenericFragmentActivity.createIntent(context, title ?: "", GenericFragmentActivity.FRAGMENT_TYPE_WEB_PAGE, navFrom).putExtra("extra_url", url))
    }

    fun openProfile(activity: Activity, uid: String, navFrom: String) =
        SectionNavigator.forSection(FlipboardManager.instance.user.findOrCreateSection("flipboard/user/$uid", "profile", null, "flipboard", null, false)).open(activity, navFrom)

    fun openItemDetail(activity: Activity, section: Section?, item: FeedItem?, navFrom: String, openComments: Boolean, animate: Boolean, authorName: String?) {
        activity.startActivity(Intent().setClassName(activity, "flipboard.activities.DetailActivity")
            .putExtra("sid", section?.remoteId).putExtra("extra_current_item", item?.id).putExtra("extra_open_comments", openComments).putExtra("extra_nav_from", navFrom))
    }

    fun openComments(activity: Activity, section: Section?, item: FeedItem, navFrom: String, showKeyboard: Boolean, animate: Boolean, replyTo: String?) =
        openItemDetail(activity, section, item, navFrom, true, animate, replyTo)
}
