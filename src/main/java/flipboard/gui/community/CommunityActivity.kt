/*
 * Needs a sid extra and closes without one. A section the user does not follow is built from the
 * sid alone, so the title and the adapter still have a section. Members and experts each get a
 * Pages object that feeds CommunityPagerAdapter and is asked for more by the adapter's
 * bottom-reached callbacks. Both lists request their first page at once.
 */
package flipboard.gui.community

import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.Commentary
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.applySchedulers

/** A community group's members and experts on two tabs, each loading its next page when scrolled to its end. */
class CommunityActivity : FlipboardActivity() {
    lateinit var pager: GroupMemberViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.generic_fragment_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.generic_fragment_toolbar))
        val sid = intent.getStringExtra("sid") ?: return finish()
        val section = FlipboardManager.instance.user.findSectionById(sid) ?: Section(sid, "group", null, "flipboard", null, false)
        title = section.title
        val adapter = CommunityPagerAdapter(this, section)
        layoutInflater.inflate(R.layout.community_group, findViewById<ViewGroup>(R.id.fragment_container))
        pager = findViewById<GroupMemberViewPager>(R.id.community_pager).also { it.adapter = adapter }
        findViewById<TabLayout>(R.id.community_tabs).setupWithViewPager(pager)
        val members = Pages(sid, "members", adapter::setMembers)
        val experts = Pages(sid, "experts", adapter::setExperts)
        adapter.setOnMembersBottomReached(members::next)
        adapter.setOnExpertsBottomReached(experts::next)
        members.next()
        experts.next()
    }

    /** The pages of one list: the next one is asked for only when none is on its way and the last had a next key. */
    private class Pages(val sid: String, val type: String, val show: (List<Commentary>) -> Unit) {
        private var pageKey: String? = null
        private var loading = false
        private var ended = false

        fun next() {
            // Skips while a request is out, so repeated bottom-reached calls make only one
            // request, and skips for good after the last page.
            if (loading || ended) return
            loading = true
            // The first request sends no key. A failure only clears loading, so the next scroll to
            // the bottom asks for the same page again.
            FlipboardManager.instance.flapClient.api.groupMembers(sid, type, pageKey).applySchedulers().subscribe({
                pageKey = it.pageKey
                // A null pageKey marks the last page.
                ended = it.pageKey == null
                loading = false
                show(it.items.orEmpty())
            }, { loading = false })
        }
    }
}
