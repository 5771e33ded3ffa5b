/*
 * Drives the group community screen end to end against the test server. A signed-in user opens a
 * group section and clicks the members entry in its toolbar. The test then builds the community
 * activity from the intent that click started, and checks the two tab titles and both lists' first
 * pages. It scrolls the members list to its end to pull a second page, follows and opens a member,
 * and reads the second expert row. Every check waits through awaitMain, because the lists fill
 * from network calls that finish on the main thread.
 */
package flipboard.gui.community

import flipboard.awaitMain
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import core.section.FeedScreen
import flipboard.gui.actionbar.FLToolbar
import flipboard.tv.Tv
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J40: a group's members and experts, opened from the community button in its section's toolbar, with follow, profile and paging. */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    @Test
    fun tabsListMembersAndExpertsWithFollowProfileAndPaging() {
        // A signed-in user is needed before the group opens, since following a member adds a
        // section to this user's list.
        FlipboardManager.instance.user = User("7")
        val group = FeedScreen.open("group/solar", "group")
        assertTrue(Tv.find(group.activity.findViewById<FLToolbar>(R.id.toolbar), "All members")!!.performClick())
        // The community screen is built from the intent the click started, so the extras it reads
        // are exactly those the toolbar sent.
        val screen = Robolectric.buildActivity(CommunityActivity::class.java, shadowOf(group.activity).nextStartedActivity).setup().visible().get()
        val pager = screen.pager
        assertEquals(listOf("All members", "Experts"), (0 until 2).map { pager.adapter!!.getPageTitle(it).toString() })
        val members = pager.getChildAt(0) as RecyclerView
        val experts = pager.getChildAt(1) as RecyclerView
        // The first page holds five members and the expert list two. Scrolling to position 4, the
        // last loaded row, asks for the next page, which takes the count from 5 to 7.
        awaitMain { members.adapter!!.itemCount == 5 && experts.adapter!!.itemCount == 2 }
        members.scrollToPosition(4)
        awaitMain { members.adapter!!.itemCount == 7 }
        members.scrollToPosition(0)
        awaitMain { members.findViewHolderForAdapterPosition(0) != null }
        val row = members.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Ann Lee", row.findViewById<TextView>(R.id.group_member_title).text.toString())
        assertEquals("Member since 2024", row.findViewById<TextView>(R.id.group_member_subtitle).text.toString())
        row.findViewById<FollowButton>(R.id.group_member_follow_button).performClick()
        awaitMain { FlipboardManager.instance.user.sections.any { it.remoteId == "flipboard/user/201" } }
        row.performClick()
        assertEquals("flipboard/user/201", shadowOf(screen).nextStartedActivity.getStringExtra("extra_section_id"))

        pager.currentItem = 1
        awaitMain { experts.findViewHolderForAdapterPosition(1) != null }
        assertEquals("Ivy Noor", experts.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.group_member_title).text.toString())
    }
}
