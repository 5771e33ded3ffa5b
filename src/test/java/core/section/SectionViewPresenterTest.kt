package core.section

import android.widget.TextView
import flipboard.gui.CoverTileLayout
import flipboard.gui.section.item.CarouselItemView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J3: the home section's items from the server show as cards. */
@RunWith(RobolectricTestRunner::class)
class SectionViewPresenterTest {
    @Test
    fun homeFeedShowsTheServersItemsAsCards() {
        val screen = FeedScreen("auth/flipboard/coverstories")
        val card = screen.card(0) as CarouselItemView
        assertEquals("City opens its first solar-powered library", card.findViewById<TextView>(flipboard.app.R.id.carousel_item_title).text.toString())
        assertEquals("The new branch runs entirely on rooftop panels.", card.findViewById<TextView>(flipboard.app.R.id.carousel_item_excerpt).text.toString())
        assertEquals("By Daily Planet", card.findViewById<TextView>(flipboard.app.R.id.carousel_item_publisher_attribution).text.toString())
        val tile = screen.card(3) as CoverTileLayout
        assertEquals("More stories for you", tile.headerView.text.toString())
    }
}
