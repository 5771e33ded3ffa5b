/*
 * Opens one item from intent extras: the section id finds the user's section, and the item id
 * finds the item in it. The screen finishes if either is missing. It then binds the web view and
 * fills the toolbar menu for the item, giving the toolbar the view it acts on.
 */
package flipboard.activities

import android.os.Bundle
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.WebDetailView
import flipboard.service.FlipboardManager

/** One item of a section: its web page, under a toolbar with the actions that the item allows. */
class DetailActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val section = FlipboardManager.instance.user.findSectionById(intent.getStringExtra("sid"))
        // Returning finish() ends onCreate before any layout is set.
        val item = section?.findItemAnywhere(intent.getStringExtra("extra_current_item")) ?: return finish()
        setContentView(R.layout.detail_activity)
        val detailView = findViewById<WebDetailView>(R.id.detail_web_view)
        detailView.bind(section, item)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        toolbar.populateMenu(section, item, true, true, item, intent.getStringExtra("extra_nav_from") ?: "detail", true)
        toolbar.setDetailView(detailView)
    }

    override fun getNavigationId() = "item_detail"
}
