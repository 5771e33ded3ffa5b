package core.section

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import core.section.SectionViewPresenter.Companion.TYPE_CAROUSEL
import core.section.SectionViewPresenter.Companion.TYPE_COVER
import core.section.SectionViewPresenter.Companion.TYPE_FOLLOW_DISCOVERY
import core.section.SectionViewPresenter.Companion.TYPE_FULL_BLEED
import core.section.SectionViewPresenter.Companion.TYPE_SECTION_LINK
import core.section.SectionViewPresenter.Companion.TYPE_VIDEO
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.item.CarouselItemView
import flipboard.gui.section.item.CarouselItemView.ItemLayout
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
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
        val screen = FeedScreen.open(FeedScreen.HOME)
        val card = screen.card(0) as CarouselItemView
        assertEquals("City opens its first solar-powered library", card.text(R.id.carousel_item_title))
        assertEquals("The new branch runs entirely on rooftop panels.", card.text(R.id.carousel_item_excerpt))
        assertEquals("By Daily Planet", card.text(R.id.carousel_item_publisher_attribution))
        assertTrue(screen.card(4) is VideoItemView && screen.card(5) is SectionLinkItemView && screen.card(9) is FollowDiscoveryListView)

        // the next page comes at the end of the list; a pull starts over from the first page
        FeedScreen.await { screen.list.adapter!!.itemCount == 11 }
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(screen.list.parent) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        FeedScreen.await { screen.list.adapter!!.itemCount == 10 }
    }

    @Test
    fun cardChoiceByItemAndSpace() {
        val screen = FeedScreen.open(FeedScreen.HOME)
        val presenter = SectionViewPresenter(screen.activity, SectionActivity.SectionViewModel(), FlipboardManager.instance.user.findSectionById(FeedScreen.HOME)!!, "test", false, true, false)
        fun item(vararg fields: Pair<String, Any>) = Gson().run { fromJson(toJson(mapOf("id" to "a", *fields)), FeedItem::class.java) }
        fun type(vararg fields: Pair<String, Any>) = presenter.viewTypeOf(item(*fields), 1080, 1620)
        assertEquals(TYPE_COVER, type("type" to "sectionCover"))
        assertEquals(TYPE_FOLLOW_DISCOVERY, type("type" to "followDiscovery"))
        assertEquals(TYPE_VIDEO, type("type" to "video"))
        assertEquals(TYPE_SECTION_LINK, type("type" to "section"))
        fun image(height: Int) = "image" to mapOf("largeURL" to "https://img.example/a.jpg", "original_width" to 1200, "original_height" to height)
        assertEquals(TYPE_FULL_BLEED, type(image(1800)))
        assertEquals(TYPE_CAROUSEL, type(image(700)))

        val wide = item("title" to "A title that is longer than thirty letters", image(700))
        fun layout(w: Int, h: Int, must: Boolean = false) = CarouselItemView.layoutFor(w, h, 470, wide, must, true, false)
        assertEquals(ItemLayout.IMAGE_TOP, layout(320, 400))
        assertEquals(ItemLayout.IMAGE_RIGHT, layout(320, 200))
        assertEquals(ItemLayout.NO_IMAGE, layout(160, 120))
        assertEquals(ItemLayout.FULL_BLEED, layout(160, 120, must = true))
        assertEquals(ItemLayout.NO_IMAGE, CarouselItemView.layoutFor(320, 400, 470, null, false, true, false))
    }
}
