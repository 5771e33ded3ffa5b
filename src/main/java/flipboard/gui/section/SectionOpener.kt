package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager

/** Opens the section that a link names on the section screen. */
class SectionOpener private constructor(private val link: ValidSectionLink) {
    fun open(activity: Activity, navFrom: String) {
        val section = FlipboardManager.instance.user.findOrCreateSection(link.remoteId, link.type, link.title, null, null, false)
        activity.startActivity(Intent().setClassName(activity, "flipboard.activities.SectionActivity")
            .putExtra("extra_section_id", section.remoteId).putExtra("extra_section_title", section.title).putExtra("extra_nav_from", navFrom))
    }

    companion object {
        fun fromSectionLink(link: ValidSectionLink) = SectionOpener(link)
    }
}
