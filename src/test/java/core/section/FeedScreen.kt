package core.section

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.TestApp
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A section's screen as the tests drive it: launched on a section of the server replacement, its cards found by position. */
class FeedScreen(intent: Intent) {
    val controller: ActivityController<SectionActivity> = Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
    val activity: SectionActivity = controller.get()
    val list: RecyclerView = activity.findViewById(flipboard.app.R.id.active_page_recycler_view)

    init {
        await { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
    }

    fun card(position: Int): View {
        list.scrollToPosition(position)
        await { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The screen that the last tap on this one started. */
    fun next() = FeedScreen(shadowOf(activity).nextStartedActivity)

    companion object {
        fun open(sectionId: String, type: String? = null): FeedScreen {
            val section = FlipboardManager.instance.user.findOrCreateSection(sectionId, type, null, "flipboard", null, false)
            return FeedScreen(SectionActivity.createIntent(RuntimeEnvironment.getApplication(), section, "test"))
        }

        /** Runs the main looper until [condition] holds (server answers arrive on other threads). */
        fun await(condition: () -> Boolean) {
            for (i in 0 until 200) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(25)
            }
            assertTrue("timed out", condition())
        }

        /** The sections the server has the user following. */
        fun followedOnServer(): String =
            OkHttpClient().newCall(Request.Builder().url(TestApp.server.baseUrl() + "/v1/social/following").build()).execute().body!!.string()
    }
}
