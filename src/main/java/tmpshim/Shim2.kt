package flipboard.gui.section
import android.content.Context
import android.content.Intent
import flipboard.model.FeedSectionLink
import flipboard.service.Section
class SectionNavigator private constructor(private val section: Section) {
    fun open(context: Context, navFrom: String, extras: Intent.() -> Unit = {}) {}
    companion object {
        @JvmStatic fun forSection(section: Section) = SectionNavigator(section)
        @JvmStatic fun fromSectionLink(link: FeedSectionLink) = SectionNavigator(flipboard.service.FlipboardManager.instance.user.getSectionForLink(link))
    }
}
