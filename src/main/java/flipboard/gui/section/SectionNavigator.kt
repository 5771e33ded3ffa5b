package flipboard.gui.section

import android.content.Context
import android.content.Intent
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Opens a section's screen. */
class SectionNavigator private constructor(private val section: Section) {
    fun open(context: Context, navFrom: String) {
        context.startActivity(Intent().setClassName(context, "flipboard.activities.SectionActivity")
            .putExtra("sid", section.remoteId).putExtra("extra_nav_from", navFrom))
    }

    companion object {
        fun forSection(section: Section) = SectionNavigator(section)
        fun fromSectionLink(link: FeedSectionLink) = SectionNavigator(FlipboardManager.instance.user.getSectionForLink(link))
    }
}
