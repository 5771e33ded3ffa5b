package flipboard.gui.section

import android.content.Context
import flipboard.activities.SectionActivity
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Opens a section's screen. */
class SectionNavigator private constructor(private val section: Section) {
    fun open(context: Context, navFrom: String) = context.startActivity(SectionActivity.createIntent(context, section.remoteId, navFrom))

    companion object {
        fun forSectionLink(link: ValidSectionLink) = SectionNavigator(
            FlipboardManager.instance.user.findOrCreateSection(link.remoteId, link.type, link.title, "flipboard", link.image?.getLargestAvailableUrl(), false))
    }
}
