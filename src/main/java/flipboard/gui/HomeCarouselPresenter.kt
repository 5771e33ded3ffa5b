/*
 * Wraps a SectionViewPresenter for the user's home section, made and created once with this
 * presenter. Showing and hiding the page switch the feed active and inactive.
 */
package flipboard.gui

import android.os.Bundle
import android.view.View
import core.section.SectionViewPresenter
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** The bottom nav's home page: the feed of the home section. */
class HomeCarouselPresenter(activity: FlipboardActivity) : FeedPage {
    private val section: Section = FlipboardManager.instance.user
        .findOrCreateSection(HOME_SECTION_ID, null, null, "flipboard", null, false)
    private val feed = SectionViewPresenter(activity, SectionActivity.SectionViewModel(), section, "home", false, true, false)

    init {
        // onCreate runs here, so the feed is already created before getView hands out its view.
        feed.onCreate(null)
    }

    override fun getView(): View = feed.getView()

    override fun onPageShown(savedInstanceState: Bundle?, pageLoad: String?) = feed.setActive(true, false)

    override fun onPageHidden() = feed.setActive(false, false)

    /** Back (or a tap on the home tab) first returns the feed to its top; at the top it is not consumed. */
    fun onBackPressed(): Boolean {
        // Expects the feed's view to be an ActivePageRecyclerViewWrapper; any other view makes the
        // cast throw.
        val list = (feed.getView() as ActivePageRecyclerViewWrapper).recyclerView
        // A list that cannot scroll up is already at its top, so the event is left to the caller;
        // otherwise the list jumps to position 0 without animation.
        if (!list.canScrollVertically(-1)) return false
        list.scrollToPosition(0)
        return true
    }

    fun getItems(): List<FeedItem>? = feed.getItems()

    fun getCurrentPageName() = "bottom_nav_page_home"

    fun getCurrentSection(): Section = section

    private companion object {
        const val HOME_SECTION_ID = "auth/flipboard/coverstories"
    }
}
