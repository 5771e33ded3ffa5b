/*
 * Drives the feed's card views on a real section screen against the test server, one scenario per
 * test. Each test opens a screen through FeedScreen, reaches a card by its adapter position, taps
 * it or binds it, and then waits with awaitMain or idles the main looper before it asserts,
 * because loading, following and layout finish asynchronously. Positions such as 4, 5 and 9 depend
 * on the fixed order of the home feed that the server returns. The tests share the server's follow
 * state and the app's preferences, so a test that changes them either restores them or checks
 * tolerantly.
 */
package core.section

import flipboard.awaitMain
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import flipboard.app.R
import flipboard.gui.CoverTileLayout
import flipboard.gui.FollowButton
import flipboard.gui.MetricBar
import flipboard.gui.board.ProfilePresenterTest
import flipboard.gui.community.CommunityHeaderView
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.header.TopicHeaderView
import flipboard.gui.section.item.FeedItemView2
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** J4-J10: what the feed's cards do, from the server replacement's sections. */
@RunWith(RobolectricTestRunner::class)
class FeedCardsTest {
    /** J4: a video card plays inline when autoplay is allowed, and on a tap when it is not. */
    @Test
    fun videoPlaysInlineWithAutoplayAndOnTapWithout() {
        // Wi-Fi is set first; without it the player would not start even with the preference on.
        onWifi()
        autoplayPreference(true)
        val screen = FeedScreen.open(FeedScreen.HOME)
        val card = screen.card(4) as VideoItemView
        val playerView = card.findViewById<PlayerView>(R.id.video_player_view)
        // Playback starts asynchronously once the card binds, so the test polls for playWhenReady.
        awaitMain { playerView.player?.playWhenReady == true }
        assertEquals("/v1/media/clip.mp4", playerView.player!!.currentMediaItem!!.localConfiguration!!.uri.path)

        // Pausing the activity releases the player, which is why the view's player is null
        // afterwards.
        screen.controller.pause()
        assertNull(playerView.player)
        // The preference changes while the activity is paused, so that resume creates a player
        // under the new setting.
        autoplayPreference(false)
        screen.controller.resume()
        awaitMain { playerView.player != null }
        assertFalse(playerView.player!!.playWhenReady)
        val overlay = card.findViewById<View>(R.id.video_cell_exo_click_overlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        // With autoplay off, the visible overlay takes the tap that starts playback.
        overlay.performClick()
        assertTrue(playerView.player!!.playWhenReady)
        // Set back on so that later tests begin with autoplay allowed.
        autoplayPreference(true)
    }

    /** J5: a section followed from its card on the server, then removed from its full-bleed card's menu. */
    @Test
    fun followFromSectionCardThenRemoveFromFullBleedCard() {
        val home = FeedScreen.open(FeedScreen.HOME)
        val card = home.card(5) as SectionLinkItemView
        val follow = card.findViewById<FollowButton>(R.id.section_link_follow_button)
        assertEquals("Follow", follow.text.toString())
        follow.performClick()
        // The follow request is asynchronous, and the label changes only after it completes.
        awaitMain { follow.text.toString() == "Following" }
        assertTrue(FeedScreen.followedOnServer().contains("topic/science"))

        // Tapping the card opens the section; next builds a screen from the intent that was
        // started.
        card.performClick()
        val actions = (home.next().card(1) as FeedItemView2).findViewById<View>(R.id.sectionActionsButton)
        assertEquals(View.VISIBLE, actions.visibility)
        actions.performClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals("Remove section", menu.menu.getItem(0).title.toString())
        // The menu's click listener is called directly through the shadow, as if the first item
        // had been chosen.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        // Waiting for an empty list expects the followed section to be the user's only one.
        awaitMain { FlipboardManager.instance.user.sections.isEmpty() }
        assertFalse(FeedScreen.followedOnServer().contains("topic/science"))
    }

    /** J6: a magazine's cover shows its title, contributors and metrics (spaced apart and readable, over a dark background without an image); a metric tap is reported; the contributors open. */
    @Test
    fun coverShowsTitleContributorsAndMetrics() {
        val magazine = FeedScreen.open("magazine/tech-picks", "magazine")
        val cover = magazine.card(0) as SectionCover
        assertEquals("Tech Picks", cover.text(R.id.section_cover_title))
        // startsWith allows more text after the first two names.
        awaitMain { cover.text(R.id.section_cover_author_avatars).startsWith("Ann Lee, Maya Chen") }
        val metrics = cover.findViewById<MetricBar>(R.id.section_cover_metrics)
        awaitMain { metrics.childCount == 3 }
        // The first metric's count is expected in abbreviated form.
        assertEquals("2.1K", metrics.getChildAt(0).text(R.id.metric_bar_item_value))
        assertEquals("Followers", metrics.getChildAt(0).text(R.id.metric_bar_item_name))
        // With no cover image the background is plain black, and the contrast check below is
        // measured against it.
        assertEquals(Color.BLACK, (cover.findViewById<View>(R.id.section_cover_background_image).background as ColorDrawable).color)
        for (id in listOf(R.id.metric_bar_item_value, R.id.metric_bar_item_name)) {
            // 4.5 to 1 is the common minimum contrast for normal-size text.
            assertTrue(ColorUtils.calculateContrast(metrics.getChildAt(0).findViewById<TextView>(id).currentTextColor, Color.BLACK) >= 4.5)
        }
        awaitMain { metrics.getChildAt(1).left > 0 }
        // The name's right edge is relative to its item, so adding the item's left gives its
        // position in the bar; the name must end before the second item starts.
        assertTrue(metrics.getChildAt(0).run { left + findViewById<View>(R.id.metric_bar_item_name).right } < metrics.getChildAt(1).left)
        var reported: String? = null
        // Replaces the bar's listener to capture the key that a tap reports.
        metrics.onMetricClickListener = { reported = it }
        metrics.getChildAt(1).performClick()
        assertEquals("article", reported)

        // The contributor link opens a list whose card at position 1 is expected to be the second
        // contributor.
        cover.findViewById<View>(R.id.section_cover_contributor_info).performClick()
        assertEquals("Maya Chen", magazine.next().card(1).text(R.id.section_link_title))
    }

    /** J7: a topic's header shows its title, follower count and subtopics; its back arrow closes the screen. */
    @Test
    fun headerShowsFollowersAndBackFinishes() {
        val topic = FeedScreen.open("topic/science", "topic")
        val header = topic.card(0) as TopicHeaderView
        // The header text fills in after the section's data loads, hence the waits.
        awaitMain { header.text(R.id.topic_header_tag) == "#Science" }
        awaitMain { header.text(R.id.topic_header_follower_count) == "12.4K Followers" }
        // The subtopic labels sit in the first child of the subsections bar.
        val subtopics = header.findViewById<ViewGroup>(R.id.topic_header_subsections_bar).getChildAt(0) as ViewGroup
        assertEquals("Space", (subtopics.getChildAt(0) as TextView).text.toString())
        header.findViewById<View>(R.id.topic_space_header_back).performClick()
        // isFinishing confirms that the back arrow ended the activity.
        assertTrue(topic.activity.isFinishing)

        // Signs in through another test's helper, then opens a new screen so that the header is
        // built for that user.
        ProfilePresenterTest.signIn("1001", "Rea Der", "reader")
        val signedIn = FeedScreen.open("topic/science", "topic").card(0) as TopicHeaderView
        assertEquals("a signed-in user can follow the topic too", View.VISIBLE, signedIn.findViewById<View>(R.id.topic_header_follow_button).visibility)
    }

    /** J8: an item's attribution row names who added it and links the magazine it was added to. */
    @Test
    fun attributionShowsWhoSharedWithTheMagazineLink() {
        val home = FeedScreen.open(FeedScreen.HOME)
        val card = home.card(6)
        assertEquals("Ann Lee", card.text(R.id.attribution_title))
        val subtitle = card.findViewById<TextView>(R.id.attribution_subtitle)
        assertEquals("Added to Tech Picks", subtitle.text.toString())
        (subtitle.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }.onClick(subtitle)
        // The span's click opens the magazine, whose cover is card 0 of the next screen.
        assertEquals("Tech Picks", home.next().card(0).text(R.id.section_cover_title))
    }

    /** J9: following a suggestion follows it on the server, and its row is replaced by the next suggestion. */
    @Test
    fun followedSuggestionIsReplacedByTheNext() {
        // The row checked is child 1 of the suggestion card at position 9.
        val row = (FeedScreen.open(FeedScreen.HOME).card(9) as FollowDiscoveryListView).getChildAt(1) as CommunityHeaderView
        assertEquals("#SPACE", row.text(R.id.follow_discovery_title))
        assertEquals("1.2K followers", row.text(R.id.follow_discovery_subtitle))
        row.findViewById<View>(R.id.follow_discovery_follow_button).performClick()
        awaitMain { FeedScreen.followedOnServer().contains("topic/space") }
        // Idling three seconds of looper time lets the delayed swap to the next suggestion run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The next suggestion not yet followed (other tests may have followed some on the shared server).
        assertTrue(row.text(R.id.follow_discovery_title) in setOf("#JAZZ", "#PHYSICS"))

        // The list, reused for a suggestion card with a single topic, shows that topic alone.
        val list = row.parent as FollowDiscoveryListView
        // Rebinding the same list with a one-item card checks that rows left over from the larger
        // card are hidden.
        list.bind(FlipboardManager.instance.user.findSectionById(FeedScreen.HOME)!!, Gson().fromJson(
            """{"id": "suggest-2", "type": "followDiscovery", "items": [{"remoteid": "topic/chess", "title": "Chess", "feedType": "topic"}]}""", FeedItem::class.java))
        // Five rows exist, and only the first is shown.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE),
            (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<CommunityHeaderView>().map { it.visibility })
    }

    /** J10: a cover tile shows its header and subheader; Continue moves on to the next card. */
    @Test
    fun coverTileContinueScrollsToTheNextCard() {
        val home = FeedScreen.open(FeedScreen.HOME)
        val tile = home.card(3) as CoverTileLayout
        assertEquals("More stories for you", tile.headerView.text.toString())
        tile.continueButton.performClick()
        // Two seconds of looper time let the scroll animation settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Position 4 is the card right after the tile at position 3.
        assertEquals(4, (home.list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }
}
