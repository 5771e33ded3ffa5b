package flipboard.gui

import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import core.section.FeedScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J10: a cover tile shows its header and subheader; Continue moves on to the next card. */
@RunWith(RobolectricTestRunner::class)
class CoverTileLayoutTest {
    @Test
    fun coverTileContinueScrollsToTheNextCard() {
        val home = FeedScreen.open("auth/flipboard/coverstories")
        val tile = home.card(3) as CoverTileLayout
        assertEquals("More stories for you", tile.headerView.text.toString())
        assertEquals("Picked from the topics you follow.", tile.subheaderView.text.toString())
        tile.continueButton.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(4, (home.list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }
}
