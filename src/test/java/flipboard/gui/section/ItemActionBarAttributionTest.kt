package flipboard.gui.section

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import core.section.FeedScreen
import flipboard.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J8: an item's attribution row names who added it and links the magazine it was added to. */
@RunWith(RobolectricTestRunner::class)
class ItemActionBarAttributionTest {
    @Test
    fun attributionShowsWhoSharedWithTheMagazineLink() {
        val home = FeedScreen.open("auth/flipboard/coverstories")
        val card = home.card(6)
        assertEquals("Ann Lee", card.findViewById<TextView>(R.id.attribution_title).text.toString())
        val subtitle = card.findViewById<TextView>(R.id.attribution_subtitle)
        assertEquals("Added to Tech Picks", subtitle.text.toString())
        val link = (subtitle.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        link.onClick(subtitle)
        assertEquals("Tech Picks", (home.next().card(0).findViewById<TextView>(R.id.section_cover_title)).text.toString())
    }
}
