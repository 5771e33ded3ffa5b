/*
 * Runs the first-start TV pitch under its own application class, whose server replacement serves
 * from a fresh temporary directory that starts without a config. The launcher is first started
 * without a config. A config with TV on is then published, the manager rereads its watched files,
 * and the test waits for ConfigLoader before starting again. A TestScheduler replaces the RxJava
 * computation scheduler, so the pager's automatic paging moves only when the test advances the
 * clock. tearDown restores the scheduler handler and clears the billing plan.
 */
package flipboard.activities

import flipboard.awaitMain
import android.app.Activity
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import flipboard.TestApp
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import flipboard.tv.Tv
import flipboard.util.ThanksManager
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import replacement.AppServer

/**
 * J24: the TV pitch on the first start that has the server's config, with its subscription flow. A new install: the
 * build runs this class in a JVM of its own, so that nothing of the other tests' config is loaded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TvPitchTest.NewInstall::class)
class TvPitchTest {
    /** The app on a server replacement whose data has no config.json until [publishConfig] puts stubs/data's there, with TV on. */
    class NewInstall : TestApp() {
        /**
         * Points the app at the TV server instead of the shared one from TestApp.
         */
        override fun server(): AppServer = tvServer
    }

    companion object {
        /**
         * Created once when the companion initializes. The server is lazy, so it starts only when
         * the app first asks for it, already serving this directory.
         */
        private val data: Path = Files.createTempDirectory("tv-data")
        private val tvServer by lazy { AppServer(data) }

        fun publishConfig() {
            // The static folder is created first, because writeString does not create missing
            // parent directories.
            Files.createDirectories(data.resolve("static"))
            Files.writeString(data.resolve("static/config.json"), Tv.configWithTv().toString())
        }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.setComputationSchedulerHandler(null)
        ServiceLoginActivity.billingPlan = null
    }

    /** The activities that a start of the launcher opens, the one on top first. */
    private fun start() = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        .let { launch -> generateSequence { shadowOf(launch).nextStartedActivity }.toList() }

    @Test
    fun pitchOpensOnFirstStartWithTheServersConfigPagesItselfUntilDraggedTryEndsUnpaidAndSkipFinishes() {
        FlipboardManager.instance.prefs.edit().putString("uid", "7").commit()
        val clock = TestScheduler()
        // Set before any pitch is built, so the pitch's paging timer runs on the test clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // Without a config only the home screen opens, and the first-launch flag stays unset, so
        // the pitch is still due on a later start.
        assertEquals("no config yet", listOf(HomeCarouselActivity::class.java.name), start().map { it.component!!.className })
        assertFalse(SettingsPreferences.noBackupPrefs.contains("pref_first_launch_done"))
        publishConfig()
        FlipboardManager.instance.refreshWatchedFiles() // as the next start does
        awaitMain { ConfigLoader.isLoaded }
        val first = start()
        assertEquals(listOf(FlipboardTvPitchActivity::class.java.name, HomeCarouselActivity::class.java.name), first.map { it.component!!.className })
        // A further start after the pitch opens only the home screen again.
        assertEquals("only the first start", listOf(HomeCarouselActivity::class.java.name), start().map { it.component!!.className })
        val pitch = Robolectric.buildActivity(FlipboardTvPitchActivity::class.java, first[0]).setup().get()
        val pager = pitch.findViewById<ViewPager2>(R.id.flipboard_tv_pitch_pager)
        // Five seconds on the test clock move the pager from the first page to the second.
        clock.advanceTimeBy(5, TimeUnit.SECONDS)
        awaitMain { pager.currentItem == 1 }
        // A fake drag counts as the user paging, and after it another 10 s on the clock leaves the
        // page unchanged.
        pager.beginFakeDrag()
        pager.endFakeDrag()
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
        assertEquals(1, pager.currentItem)

        pitch.findViewById<View>(R.id.flipboard_tv_pitch_try_button).performClick()
        val subscribe = shadowOf(pitch).nextStartedActivityForResult
        assertEquals("thanks", subscribe.intent.getStringExtra("service"))
        val billing = Robolectric.buildActivity(ServiceLoginActivity::class.java, subscribe.intent).setup().get()
        // The billing screen cancels on its own here. The same canceled result is fed back to the
        // pitch, which must stay open with no account created.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).resultCode)
        shadowOf(pitch).receiveResult(subscribe.intent, Activity.RESULT_CANCELED, null)
        assertFalse(pitch.isFinishing)
        assertFalse(ThanksManager.hasThanksAccount())

        pitch.findViewById<View>(R.id.flipboard_tv_pitch_skip).performClick()
        assertTrue(pitch.isFinishing)
    }
}
