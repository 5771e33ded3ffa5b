package flipboard.gui.section.cover

import android.view.View
import android.widget.TextView
import core.section.FeedScreen
import flipboard.app.R
import flipboard.gui.MetricBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J6: a magazine's cover shows its title, contributors and metrics; a metric tap is reported; the contributors open. */
@RunWith(RobolectricTestRunner::class)
class SectionCoverTest {
    @Test
    fun coverShowsTitleContributorsAndMetrics() {
        val magazine = FeedScreen.open("magazine/tech-picks", "magazine")
        val cover = magazine.card(0) as SectionCover
        assertEquals("Tech Picks", cover.findViewById<TextView>(R.id.section_cover_title).text.toString())
        val names = cover.findViewById<TextView>(R.id.section_cover_author_avatars)
        FeedScreen.await { names.text.startsWith("Ann Lee, Maya Chen") }
        val metrics = cover.findViewById<MetricBar>(R.id.section_cover_metrics)
        FeedScreen.await { metrics.childCount == 3 }
        assertEquals("2.1K", metrics.getChildAt(0).findViewById<TextView>(R.id.metric_bar_item_value).text.toString())
        assertEquals("Followers", metrics.getChildAt(0).findViewById<TextView>(R.id.metric_bar_item_name).text.toString())
        var reported: String? = null
        metrics.onMetricClickListener = { reported = it }
        metrics.getChildAt(1).performClick()
        assertEquals("article", reported)

        cover.findViewById<View>(R.id.section_cover_contributor_info).performClick()
        val contributors = magazine.next()
        assertEquals("Maya Chen", (contributors.card(1).findViewById<TextView>(R.id.section_link_title)).text.toString())
    }
}
