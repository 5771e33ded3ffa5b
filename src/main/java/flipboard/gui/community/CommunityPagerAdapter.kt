/*
 * Backs a two-page pager: page 0 lists members and page 1 lists experts. Each page is a
 * RecyclerView with a vertical LinearLayoutManager and its own CommentaryAdapter, created once
 * when the pager adapter is built. instantiateItem and destroyItem only attach and detach these
 * two views. The setters forward data pages and bottom-reached callbacks to the matching adapter.
 */
package flipboard.gui.community

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.service.Section
import flipboard.util.ActivityUtil
import flipboard.app.R

class CommunityPagerAdapter(private val activity: FlipboardActivity, private val section: Section) : PagerAdapter() {

    /**
     * The tab string picks the row color inside CommentaryAdapter; only "experts" differs.
     */
    private val mMembersAdapter = CommentaryAdapter(activity, "members", section)
    private val mExpertsAdapter = CommentaryAdapter(activity, "experts", section)
    private val mMembersView: RecyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(ActivityUtil.getActivity(this),
                LinearLayoutManager.VERTICAL, false)
        adapter = mMembersAdapter
    }
    private val mExpertsView: RecyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(ActivityUtil.getActivity(this),
                LinearLayoutManager.VERTICAL, false)
        adapter = mExpertsAdapter
    }
    override fun getCount(): Int {
        return 2
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Any position other than 0 maps to the experts page.
        val v = (if (position == 0) mMembersView else mExpertsView)
        container.addView(v)
        return v
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The removed view stays referenced in its field, so it comes back with the same data and
        // scroll position when the page is instantiated again.
        container.removeView(`object` as View)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if (position == 0)
            activity.resources.getString(R.string.community_group_all_members)
        else
            activity.resources.getString(R.string.community_group_experts)
    }

    /**
     * Identity check works because instantiateItem returns the page view itself as the key object.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    /**
     * Appends instead of replacing, so repeated calls accumulate pages in the members list.
     */
    fun setMembers(members: List<Commentary>) {
        mMembersAdapter.appendCommentaries(members)
    }

    fun setExperts(experts: List<Commentary>) {
        mExpertsAdapter.appendCommentaries(experts)
    }

    fun setOnMembersBottomReached(onMembersBottomReached: () -> Unit) {
        mMembersAdapter.onBottomReached = onMembersBottomReached
    }

    fun setOnExpertsBottomReached(onExpertsBottomReached: () -> Unit) {
        mExpertsAdapter.onBottomReached = onExpertsBottomReached
    }
}
