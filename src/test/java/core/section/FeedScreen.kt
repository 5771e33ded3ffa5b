package core.section

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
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
import org.robolectric.shadows.ShadowNetworkInfo

/** A section's screen as the tests drive it, on a section of the server replacement; its cards found by position. */
class FeedScreen(intent: Intent) {
    val controller = Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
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
        const val HOME = "auth/flipboard/coverstories"

        fun open(sectionId: String, type: String? = null) = FeedScreen(SectionActivity.createIntent(RuntimeEnvironment.getApplication(),
            FlipboardManager.instance.user.findOrCreateSection(sectionId, type, null, "flipboard", null, false), "test"))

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

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Autoplay is allowed on an unmetered network only. */
fun onWifi() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))

/** The settings' "autoplay videos in feeds" (its preferences outlive a test). */
fun autoplayPreference(on: Boolean) = FlipboardManager.instance.prefs.edit().putBoolean("pref_key_autoplay_video_in_feeds", on).commit()
