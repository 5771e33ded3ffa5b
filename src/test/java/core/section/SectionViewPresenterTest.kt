package core.section

import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import flipboard.activities.SectionActivity
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.gui.section.item.CarouselItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J3: the home section's items from the server show as cards, page after page; a pull refreshes them. */
@RunWith(RobolectricTestRunner::class)
class SectionViewPresenterTest {
    @Test
    fun homeFeedShowsTheServersItemsAsCards() {
        val screen = FeedScreen.open("auth/flipboard/coverstories")
        val card = screen.card(0) as CarouselItemView
        assertEquals("City opens its first solar-powered library", card.findViewById<TextView>(flipboard.app.R.id.carousel_item_title).text.toString())
        assertEquals("The new branch runs entirely on rooftop panels.", card.findViewById<TextView>(flipboard.app.R.id.carousel_item_excerpt).text.toString())
        assertEquals("By Daily Planet", card.findViewById<TextView>(flipboard.app.R.id.carousel_item_publisher_attribution).text.toString())
        assertTrue(screen.card(4) is VideoItemView)
        assertTrue(screen.card(5) is SectionLinkItemView)
        assertTrue(screen.card(9) is FollowDiscoveryListView)

        // the next page comes at the end of the list; a pull starts over from the first page
        FeedScreen.await { screen.list.adapter!!.itemCount == 11 }
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(screen.list.parent) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        FeedScreen.await { screen.list.adapter!!.itemCount == 10 }
    }

    @Test
    fun cardChoiceByItemAndSpace() {
        val screen = FeedScreen.open("auth/flipboard/coverstories")
        val section = FlipboardManager.instance.user.findSectionById("auth/flipboard/coverstories")!!
        val presenter = SectionViewPresenter(screen.activity, SectionActivity.SectionViewModel(), section, "test", false, true, false)
        fun type(json: String) = presenter.viewTypeOf(Gson().fromJson("{\"id\": \"a\", $json}", FeedItem::class.java), 1080, 1620)
        assertEquals(SectionViewPresenter.TYPE_COVER, type("\"type\": \"sectionCover\""))
        assertEquals(SectionViewPresenter.TYPE_FOLLOW_DISCOVERY, type("\"type\": \"followDiscovery\""))
        assertEquals(SectionViewPresenter.TYPE_VIDEO, type("\"type\": \"video\""))
        assertEquals(SectionViewPresenter.TYPE_SECTION_LINK, type("\"type\": \"section\""))
        val tall = "\"type\": \"post\", \"title\": \"A title that is longer than thirty letters\", \"image\": {\"largeURL\": \"https://img.example/a.jpg\", \"original_width\": 1200, \"original_height\": 1800}"
        val wide = tall.replace("1800", "700")
        assertEquals(SectionViewPresenter.TYPE_FULL_BLEED, type(tall))
        assertEquals(SectionViewPresenter.TYPE_CAROUSEL, type(wide))

        val item = Gson().fromJson("{$wide}", FeedItem::class.java)
        val density = screen.activity.resources.displayMetrics.density
        fun layout(w: Int, h: Int, must: Boolean = false) = CarouselItemView.layoutFor((w * density).toInt(), (h * density).toInt(), (470 * density).toInt(), item, must, true, false)
        assertEquals(CarouselItemView.ItemLayout.IMAGE_TOP, layout(320, 400))
        assertEquals(CarouselItemView.ItemLayout.IMAGE_RIGHT, layout(320, 200))
        assertEquals(CarouselItemView.ItemLayout.NO_IMAGE, layout(160, 120))
        assertEquals(CarouselItemView.ItemLayout.FULL_BLEED, layout(160, 120, must = true))
        assertEquals(CarouselItemView.ItemLayout.NO_IMAGE, CarouselItemView.layoutFor(320, 400, 470, null, false, true, false))
    }
}
