package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.Section

/** Opens a feed item that was tapped. */
object ItemClickHandler {
    /** A video opens in a player for its address, any other item at its page. */
    fun openSection(item: ValidItem<FeedItem>, section: Section, position: Int, activity: Activity, animate: Boolean, view: View?, navFrom: String) {
        val url = item.legacyItem.getVideoUrl() ?: item.legacyItem.sourceURL ?: return
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("extra_nav_from", navFrom).putExtra("extra_section_id", section.remoteId))
    }
}
