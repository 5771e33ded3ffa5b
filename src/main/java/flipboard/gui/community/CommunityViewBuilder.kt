package flipboard.gui.community

import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/** The toolbar's label that names the community (the section) shown under it. */
class CommunityViewBuilder(private val activity: FlipboardActivity, private val section: Section, private val navFrom: String) {
    fun build() = TextView(activity).apply { text = section.title }
}
