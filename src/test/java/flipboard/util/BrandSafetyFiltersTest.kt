/*
 * Runs filterForInternalListBrandSafety over a sequence of feed items and ads, given the pages
 * already shown. Items come from JSON through Gson. Each ad carries an empty Ad and an AdHolder
 * whose brand-safety keys list the topics it must not sit beside.
 */
package flipboard.util

import com.google.gson.Gson
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import org.junit.Assert.assertEquals
import org.junit.Test

/** The brand-safety filter keeps and drops feed entries by the rules it names. */
class BrandSafetyFiltersTest {
    private fun item(json: String) = Gson().fromJson(json, FeedItem::class.java)
    private fun ad(id: String, vararg blocked: String) = item("""{"id":"$id"}""").apply {
        flintAd = Ad()
        adHolder = AdTracker.AdHolder(flintAd!!).apply { brandSafetyKeys = BrandSafetyKeys(blocked.toList()) }
    }

    @Test
    fun dropsRepeatsAndItemsOrAdsUnsafeWithEachOther() {
        val regular = Group(Group.PageType.REGULAR, listOf(item("""{"id":"shown"}"""), ad("pageAd", "war")))
        // A page of type AD, whose sports-blocking ad does not stop the sports items below.
        val adPage = Group(Group.PageType.AD, listOf(ad("ignored", "sports")))
        val items = sequenceOf(
            item("""{"id":"shown"}"""),
            item("""{"id":"war","relatedTopicTags":["war"]}"""),
            item("""{"id":"grp","type":"group","items":[{"id":"g1"},{"id":"g2","relatedTopicTags":["war"]}]}"""),
            item("""{"id":"p","relatedTopicTags":["sports"]}"""),
            ad("sportsAd", "sports"),
            item("""{"id":"q","relatedTopicTags":["sports"]}"""),
            ad("techAd", "tech"),
            item("""{"id":"r"}"""),
        )
        val kept = items.filterForInternalListBrandSafety(listOf(regular, adPage)).map { it.id }.toList()
        // Kept: p, techAd and r. Dropped: shown repeats an item on a page, war carries the war tag
        // that pageAd blocks, and grp falls through its child g2's war tag. sportsAd and q, which
        // meet on sports, go too.
        assertEquals(listOf("p", "techAd", "r"), kept)
    }
}
