/*
 * Lists the user's premium sections in a plain ListView and opens the tapped one through
 * SectionNavigator. Launcher.start opens this screen and puts where the user came from in the
 * extra_nav_from extra. The list is read once in onCreate, so sections followed later show only
 * after the activity is recreated.
 */
package flipboard.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import flipboard.util.isPremium

/** The premium sections the user follows; a tap opens one. */
class FlipboardTvTocActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.flipboard_tv_following_title)
        // A snapshot taken once, and the adapter rows follow its order.
        val sections = FlipboardManager.instance.user.sections.filter { it.isPremium() }
        setContentView(ListView(this).apply {
            // Sections with no title show their remoteId instead.
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, sections.map { it.title ?: it.remoteId })
            // position can index sections directly because the adapter was built from the same
            // list in the same order.
            setOnItemClickListener { _, _, position, _ ->
                SectionNavigator.forSection(sections[position]).open(this@FlipboardTvTocActivity, "flipboard_tv_toc")
            }
        })
    }

    companion object Launcher {
        fun start(activity: Activity, navFrom: String) {
            activity.startActivity(Intent(activity, FlipboardTvTocActivity::class.java).putExtra("extra_nav_from", navFrom))
        }
    }
}
