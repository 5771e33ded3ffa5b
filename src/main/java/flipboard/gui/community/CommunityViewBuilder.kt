/*
 * Builds a plain text button that opens CommunityActivity with the sid and extra_nav_from extras
 * it reads, using the section's remoteId as the sid. Every tap starts a new activity.
 */
package flipboard.gui.community

import android.content.Intent
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.Section

/** The toolbar's community button of a group section: a tap opens its members and experts. */
class CommunityViewBuilder(private val activity: FlipboardActivity, private val section: Section, private val navFrom: String) {
    fun build(): TextView = TextView(activity).apply {
        setText(R.string.community_group_all_members)
        setPadding(24, 0, 24, 0)
        setOnClickListener {
            activity.startActivity(Intent(activity, CommunityActivity::class.java).putExtra("sid", section.remoteId).putExtra("extra_nav_from", navFrom))
        }
    }
}
