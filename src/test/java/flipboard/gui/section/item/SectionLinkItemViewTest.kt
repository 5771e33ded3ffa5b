package flipboard.gui.section.item

import android.view.View
import android.widget.PopupMenu
import core.section.FeedScreen
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** J5: a section followed from its card on the server, then removed from its full-bleed card's menu. */
@RunWith(RobolectricTestRunner::class)
class SectionLinkItemViewTest {
    @Test
    fun followFromSectionCardThenRemoveFromFullBleedCard() {
        val home = FeedScreen.open("auth/flipboard/coverstories")
        val card = home.card(5) as SectionLinkItemView
        val follow = card.findViewById<FollowButton>(R.id.section_link_follow_button)
        assertEquals("Follow", follow.text.toString())
        follow.performClick()
        FeedScreen.await { follow.text.toString() == "Following" }
        assertTrue(FeedScreen.followedOnServer().contains("topic/science"))

        card.performClick()
        val science = home.next()
        val fullBleed = science.card(1) as FeedItemView2
        val actions = fullBleed.findViewById<View>(R.id.sectionActionsButton)
        assertEquals(View.VISIBLE, actions.visibility)
        actions.performClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals("Remove section", menu.menu.getItem(0).title.toString())
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        val user = FlipboardManager.instance.user
        FeedScreen.await { user.sections.none { it.remoteId == "topic/science" } }
        assertFalse(FeedScreen.followedOnServer().contains("topic/science"))
    }
}
