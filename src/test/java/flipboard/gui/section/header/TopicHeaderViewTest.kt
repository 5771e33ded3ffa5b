package flipboard.gui.section.header

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import core.section.FeedScreen
import flipboard.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J7: a topic's header shows its title, follower count and subtopics; its back arrow closes the screen. */
@RunWith(RobolectricTestRunner::class)
class TopicHeaderViewTest {
    @Test
    fun headerShowsFollowersAndBackFinishes() {
        val topic = FeedScreen.open("topic/science", "topic")
        val header = topic.card(0) as TopicHeaderView
        assertEquals("#Science", header.findViewById<TextView>(R.id.topic_header_tag).text.toString())
        val followers = header.findViewById<TextView>(R.id.topic_header_follower_count)
        FeedScreen.await { followers.text.toString() == "12.4K Followers" }
        val subtopics = header.findViewById<ViewGroup>(R.id.topic_header_subsections_bar).getChildAt(0) as ViewGroup
        assertEquals("Space", (subtopics.getChildAt(0) as TextView).text.toString())
        header.findViewById<View>(R.id.topic_space_header_back).performClick()
        assertTrue(topic.activity.isFinishing)
    }
}
