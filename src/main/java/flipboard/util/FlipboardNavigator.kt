/*
 * Starts the app's screens through intents: web pages in GenericFragmentActivity, items in
 * DetailActivity, and feeds through SectionNavigator. For feeds, the Section is first obtained
 * from the user by id and type. Item detail passes the item through FeedItemCache, so the intent
 * carries only the section id and the item id.
 */
package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.activities.DetailActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Opens the app's screens. */
object FlipboardNavigator {
    /** Opens [url] as a web page inside the app, under [title]. */
    @JvmStatic
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String) {
        // A null title becomes an empty one; the URL travels in the extra_url extra exactly as
        // given, null included.
        context.startActivity(GenericFragmentActivity.createIntent(context, title ?: "", GenericFragmentActivity.FRAGMENT_TYPE_WEB_PAGE, navFrom).putExtra("extra_url", url))
    }

    /** Opens [item] of [section] on its own screen, which finds it also when the section's items do not hold it. */
    fun openItemDetail(context: Context, section: Section?, item: FeedItem?, navFrom: String, openComments: Boolean, animate: Boolean, authorName: String?) {
        // The item is cached before the screen starts, keyed with its section, so the detail
        // screen can reach it from the ids in the intent.
        item?.let { FeedItemCache.put(section, it) }
        context.startActivity(Intent(context, DetailActivity::class.java)
            .putExtra("sid", section?.remoteId).putExtra("extra_current_item", item?.id).putExtra("extra_nav_from", navFrom))
    }

    /** The magazine's contributors, as a feed of their profiles. */
    fun showMagazineContributors(context: Context, remoteId: String, navFrom: String) {
        // The contributors feed is identified by "contributors/" plus the magazine id, with the
        // type "profiles".
        val section = FlipboardManager.instance.user.findOrCreateSection("contributors/$remoteId", "profiles", null, "flipboard", null, false)
        SectionNavigator.forSection(section).open(context, navFrom)
    }

    /** The user's profile section. */
    fun openProfile(activity: Activity, uid: String, navFrom: String) =
        SectionNavigator.forSection(FlipboardManager.instance.user.findOrCreateSection("profile/$uid", "profile", null, "flipboard", null, false)).open(activity, navFrom)

    /** Opens the item, where its comments are. */
    fun openComments(activity: Activity, section: Section?, item: FeedItem, navFrom: String, showKeyboard: Boolean, animate: Boolean, replyTo: String?) =
        openItemDetail(activity, section, item, navFrom, true, animate, replyTo)

    /** The magazine's feed. */
    @JvmStatic
    fun openMagazine(context: Context, magazine: Magazine, navFrom: String) = SectionNavigator.forSection(FlipboardManager.instance.user
        .findOrCreateSection(magazine.remoteid ?: "", "magazine", magazine.title, "flipboard", magazine.image?.largestAvailableUrl, false)).open(context, navFrom)
}
