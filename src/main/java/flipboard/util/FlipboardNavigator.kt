package flipboard.util

import android.content.Context
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager

/** Opens the app's screens. */
object FlipboardNavigator {
    /** Opens [url] as a web page inside the app, under [title]. */
    @JvmStatic
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String) {
        context.startActivity(GenericFragmentActivity.createIntent(context, title ?: "", GenericFragmentActivity.FRAGMENT_TYPE_WEB_PAGE, navFrom).putExtra("extra_url", url))
    }

    /** The magazine's contributors, as a feed of their profiles. */
    fun showMagazineContributors(context: Context, remoteId: String, navFrom: String) {
        val section = FlipboardManager.instance.user.findOrCreateSection("contributors/$remoteId", "profiles", null, "flipboard", null, false)
        SectionNavigator.forSection(section).open(context, navFrom)
    }
}
