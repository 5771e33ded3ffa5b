package flipboard.util

import android.content.Context
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager

/** Opens the app's screens that are not a plain section. */
object FlipboardNavigator {
    /** The magazine's contributors, as a feed of their profiles. */
    fun showMagazineContributors(context: Context, remoteId: String, navFrom: String) {
        val section = FlipboardManager.instance.user.findOrCreateSection("contributors/$remoteId", "profiles", null, "flipboard", null, false)
        SectionNavigator.forSection(section).open(context, navFrom)
    }
}
