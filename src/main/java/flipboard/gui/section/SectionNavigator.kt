/*
 * Wraps one Section; the factories differ only in how they get it: directly, through the user from
 * a FeedSectionLink, or found or created from a ValidSectionLink.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.activities.SectionActivity
import flipboard.model.FeedSectionLink
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Opens a section's feed on its own screen. */
class SectionNavigator private constructor(private val section: Section) {
    @JvmOverloads
    fun open(context: Context, navFrom: String, extras: Intent.() -> Unit = {}) {
        // extras runs on the intent that was already built, so callers add extras after the
        // defaults.
        val intent = SectionActivity.createIntent(context, section, navFrom).apply(extras)
        // An activity started from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK,
        // so the flag is added only then.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun forSection(section: Section) = SectionNavigator(section)

        @JvmStatic
        fun fromSectionLink(link: FeedSectionLink) = SectionNavigator(FlipboardManager.instance.user.getSectionForLink(link))

        @JvmStatic
        fun forSectionLink(link: ValidSectionLink) = SectionNavigator(FlipboardManager.instance.user.findOrCreateSection(
            link.remoteId, link.type, link.title, "flipboard", link.image?.getLargestAvailableUrl(), false))
    }
}
