package flipboard.gui.community

import android.os.Looper
import android.widget.TextView
import core.section.FeedScreen
import flipboard.app.R
import flipboard.gui.FollowButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J9: following a suggestion follows it on the server, and its row is replaced by the next suggestion. */
@RunWith(RobolectricTestRunner::class)
class FollowDiscoveryListViewTest {
    @Test
    fun followedSuggestionIsReplacedByTheNext() {
        val list = FeedScreen.open("auth/flipboard/coverstories").card(9) as FollowDiscoveryListView
        val row = list.getChildAt(1) as CommunityHeaderView
        val title = row.findViewById<TextView>(R.id.follow_discovery_title)
        assertEquals("#SPACE", title.text.toString())
        assertEquals("1.2K followers", row.findViewById<TextView>(R.id.follow_discovery_subtitle).text.toString())
        row.findViewById<FollowButton>(R.id.follow_discovery_follow_button).performClick()
        FeedScreen.await { FeedScreen.followedOnServer().contains("topic/space") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("#JAZZ", title.text.toString())
        assertTrue(row.alpha > 0.99f)
    }
}
