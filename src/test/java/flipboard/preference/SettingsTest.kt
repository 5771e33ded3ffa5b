/*
 * Exercises the settings activity end to end under Robolectric. Each test opens
 * FLPreferenceActivity, taps rows through the RecyclerView and answers dialogs. It then checks
 * both the stored values and the summaries and titles the screen shows. An activity launched by a
 * tap is read back from the shadow application's started-activity queue and built by hand. The
 * tall-screen qualifier keeps every row bound, because row() only finds rows that have a view
 * holder. Several checks read singletons and shared preferences, so a test that changes
 * process-wide state, such as the night mode, sets it back.
 */
package flipboard.preference

import flipboard.awaitMain
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.CcpaConsentManager
import flipboard.app.GdprConsentManager
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.ContentGuideManager
import flipboard.service.ContentGuideParser
import flipboard.service.ContentGuideSource
import flipboard.service.DefaultBytePayload
import flipboard.service.FlaggedBytePayload
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences.settingsPrefs
import flipboard.service.StaticFileCache
import flipboard.service.TrueFlagPayload
import flipboard.service.User
import flipboard.widget.FlipboardWidgetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import replacement.SettingsRoutes
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.io.RandomAccessFile

/** Settings and its sub-screens (J26-J34), from the settings screen the toolbar opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The activity is built only once the user's push settings are non-null. A null intent gives
     * the plain launch that shows the top-level settings screen.
     */
    private fun open(intent: Intent? = null): FLPreferenceActivity {
        awaitMain { FlipboardManager.instance.user.pushSettings != null }
        return Robolectric.buildActivity(FLPreferenceActivity::class.java, intent).setup().get()
    }

    /**
     * Takes the first emitted value by subscribing and then waiting on the main thread until one
     * arrives. RxJava never emits null, so the !! holds once the wait ends. The subscription is
     * never disposed.
     */
    private fun <T : Any> Observable<out T>.first(): T {
        var value: T? = null
        subscribe { value = it }
        awaitMain { value != null }
        return value!!
    }

    /**
     * Runs the action, then returns whatever activity start the shadow application recorded next.
     * This is how taps that open another screen are checked without running that screen.
     */
    private fun started(launch: () -> Unit): Intent {
        launch()
        return shadowOf(app).nextStartedActivity
    }

    private val FLPreferenceActivity.screen get() = supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
    private val FLPreferenceActivity.toolbarTitle get() = findViewById<Toolbar>(R.id.toolbar).title.toString()

    /**
     * Flattens the tree in pre-order: each preference is followed by everything inside it when it
     * is a group. Category titles and their rows therefore come out together, in screen order.
     */
    private fun PreferenceGroup.all(): List<Preference> = (0 until preferenceCount).map { getPreference(it) }.flatMap { listOf(it) + ((it as? PreferenceGroup)?.all() ?: emptyList()) }

    private fun FLPreferenceActivity.titles() = screen.preferenceScreen.all().map { it.title.toString() }

    /**
     * first throws when no preference has this title, so a missing row fails the test at the
     * lookup rather than later.
     */
    private fun FLPreferenceActivity.pref(title: String) = screen.preferenceScreen.all().first { it.title == title }

    /** The row the list shows for [title]. */
    private fun FLPreferenceActivity.row(title: String): View {
        val list = screen.listView
        val adapter = list.adapter as PreferenceGroupAdapter
        // Searches adapter positions rather than the preference tree, so rows the adapter hides
        // cannot be found here. The !! fails when the matching row has no bound view holder.
        return list.findViewHolderForAdapterPosition((0 until adapter.itemCount).first { adapter.getItem(it).title == title })!!.itemView
    }

    private fun click(view: View) {
        view.performClick()
        awaitMain { true }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun positive() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain { true }
    }

    private fun choose(index: Int) {
        val list: ListView = dialog().listView
        // A real row view from the adapter is passed in case the list's click listener reads it.
        // index counts from zero in the dialog's list.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        awaitMain { true }
    }

    @Test
    fun settingsShowsCategoriesAndOpensSubScreens() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        // The profile tab at child index 4 is the one whose toolbar carries the settings menu item
        // used on the next line.
        home.findViewById<android.view.ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(4).performClick()
        val activity = open(started { home.findViewById<FLToolbar>(R.id.profile_toolbar).menu.performIdentifierAction(R.id.menu_item_settings, 0) })
        assertEquals("Settings", activity.toolbarTitle)
        // Only the direct children of the root are read here, which gives the five category
        // headers; all() would add their rows as well.
        assertEquals(listOf("Account", "Privacy", "Content", "Feed", "Developer"), activity.screen.preferenceScreen.run { (0 until preferenceCount).map { getPreference(it).title.toString() } })
        assertEquals("News Reader 4.2, 3150", activity.pref("About").summary)
        // Each sub-screen replaces the fragment inside the same activity and takes the row's title
        // as the toolbar title. Navigating up must bring back SettingsFragment and the title
        // "Settings".
        for ((row, fragment) in listOf("Push notifications" to PushNotificationSettingsFragment::class.java, "Content cache" to CacheSettingsFragment::class.java)) {
            click(activity.row(row))
            assertEquals(fragment, activity.screen.javaClass)
            assertEquals(row, activity.toolbarTitle)
            activity.onSupportNavigateUp()
            awaitMain { activity.screen is SettingsFragment }
            assertEquals("Settings", activity.toolbarTitle)
        }

        val notifications = open(started { FLPreferenceActivity.launchNotificationsOnly(app) })
        assertEquals("Notifications", notifications.toolbarTitle)
        assertTrue(notifications.screen is PushNotificationSettingsFragment)
    }

    @Test
    fun accountRowsFollowTheUserAndTalkToTheServer() {
        val activity = open()
        assertTrue(activity.titles().contains("Sign in"))
        // With no signed-in user, only "Sign in" is offered and none of the account-management
        // rows appear.
        assertFalse(activity.titles().any { it in listOf("Create password", "Accounts", "Log out") })

        val about = Robolectric.buildActivity(AboutActivity::class.java, started { click(activity.row("About")) }).setup().get()
        assertEquals("News Reader\nVersion 4.2\nBuild 3150", about.findViewById<android.view.ViewGroup>(R.id.fragment_container).getChildAt(0).let { (it as TextView).text })

        val update = Robolectric.buildActivity(UpdateAccountActivity::class.java, started { click(activity.row("Sign in")) }).setup().get()
        assertEquals(AccountLoginActivity::class.java.name, shadowOf(update).nextStartedActivityForResult.intent.component!!.className)

        FlipboardManager.instance.user = User("42")
        // A new activity is opened after the user is swapped, so its rows are built for the
        // signed-in user. The activity opened earlier is not used again for account rows.
        val signedIn = open()
        assertTrue(signedIn.titles().containsAll(listOf("Create password", "Link account", "Accounts", "Log out")))
        assertFalse(signedIn.titles().contains("Sign in"))

        val accounts = Robolectric.buildActivity(GenericFragmentActivity::class.java, started { click(signedIn.row("Accounts")) }).setup().get()
        val accountsScreen = accounts.supportFragmentManager.findFragmentById(R.id.fragment_container) as AccountsFragment
        assertEquals("This app: reader42", accountsScreen.preferenceScreen.getPreference(0).run { "$title: $summary" })

        click(signedIn.row("Create password"))
        val login = shadowOf(signedIn).nextStartedActivityForResult
        assertEquals(AccountLoginActivity::class.java.name, login.intent.component!!.className)
        // Delivering RESULT_OK for the login request makes the screen relaunch LaunchActivity in a
        // cleared task. This is the same relaunch the restart dialog schedules.
        shadowOf(signedIn).receiveResult(login.intent, Activity.RESULT_OK, null)
        val relaunch = shadowOf(signedIn).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, relaunch.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.flags)

        click(signedIn.row("Log out"))
        positive()
        awaitMain { signedIn.isFinishing }
        // takeLast(1) compares only the most recent recorded logout, so logouts from earlier tests
        // in the same run don't affect the check.
        assertEquals(listOf("42"), SettingsRoutes.loggedOut.takeLast(1))
    }

    @Test
    fun privacyRowsOpenThePolicyAndRecordConsent() {
        val activity = open()
        assertEquals("https://www.service.example/privacy", started { click(activity.row("Privacy policy")) }.getStringExtra("extra_url"))
        click(activity.row("Do not sell my personal information"))
        positive()
        assertEquals("1YYN", CcpaConsentManager.usPrivacyString)

        assertFalse(activity.titles().contains("Privacy preferences"))
        // The privacy-preferences row is hidden by default. The override key only affects screens
        // opened afterwards, which is why a fresh activity is opened on the next line.
        settingsPrefs.edit().putString("pref_key_override_enable_gdpr_consent", "1").commit()
        click(open().row("Privacy preferences"))
        positive()
        assertEquals("accepted", GdprConsentManager.gdprConsentString)
    }

    @Test
    fun themeChoiceSwitchesTheModeAndTheSummary() {
        awaitMain { FlipboardManager.instance.user.pushSettings != null }
        val theme = Robolectric.buildActivity(FLPreferenceActivity::class.java).create().start().resume().get().pref("Theme")
        // Earlier tests' activities stay registered with AppCompat; a mode change would recreate their dead windows.
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.let { (it.get(null) as MutableCollection<*>).clear() }
        theme.performClick()
        // Picking index 2 is checked in two ways: the process-wide night mode must change, and the
        // row summary must update without reopening the screen.
        choose(2)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("Always off", theme.summary)
        val dark = open()
        assertEquals("Always off", dark.pref("Theme").summary)
        // This screen is created after the mode change, so its resolved theme attributes come from
        // the night resources.
        assertEquals(0xFF121212.toInt(), android.util.TypedValue().also { dark.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data)
        assertEquals(0xFFEEEEEE.toInt(), dark.getColor(android.util.TypedValue().also { dark.theme.resolveAttribute(R.attr.textPrimary, it, true) }.resourceId)) // titles stay readable
        // Resets the process-wide night mode so that later tests start from the system default.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun contentGuideEditionIsStoredAndTheGuideRefetched() {
        val activity = open()
        // The summary is filled in asynchronously, so the test waits for the default edition
        // before tapping the row.
        awaitMain { activity.pref("Content guide").summary == "English (US)" }
        click(activity.row("Content guide"))
        // The label checked here and the item chosen next are both at index 3, so the stored
        // locale and the summary must both match that one row.
        assertEquals("Deutsch", dialog().listView.adapter.getItem(3).toString())
        choose(3)
        assertEquals("de_DE", ContentGuideManager.contentGuideLocale)
        assertEquals("Deutsch", activity.pref("Content guide").summary)
        // The guide is fetched again after the choice. The test waits until the fetched editions
        // mark the de_DE edition as current.
        awaitMain { ContentGuideManager.editions.firstOrNull { it.currentEdition }?.locale == "de_DE" }
    }

    @Test
    fun staticFileIsParsedRevalidatedAndFallsBackToTheCachedCopy() {
        // A first load yields a DefaultBytePayload that parses to four editions. A
        // TrueFlagPayload, or a payload with an empty editions list, parses to no value.
        val cache = StaticFileCache.getOrCreate(ContentGuideSource.CONTENT_GUIDE)
        val fresh = cache.load().first()
        assertTrue(fresh is DefaultBytePayload)
        assertEquals(4, ContentGuideParser.apply(fresh).value()!!.editions.size)
        assertNull(ContentGuideParser.apply(TrueFlagPayload()).value())
        assertNull(ContentGuideParser.apply(DefaultBytePayload("{\"editions\": []}".toByteArray())).value())

        // Picks the copy the first load wrote, skipping empty files and ".temp" files.
        val file = File(FlipboardManager.instance.cacheDir.listFiles()!!.first { it.length() > 0 && !it.name.endsWith(".temp") }.path)
        // 3 * 86_400_000 ms is three days, which makes the copy stale. The next load revalidates
        // it, emits a FlaggedBytePayload and refreshes the file's modification time to within the
        // last minute.
        file.setLastModified(System.currentTimeMillis() - 3 * 86_400_000L)
        assertTrue(cache.load().first() is FlaggedBytePayload)
        assertTrue(System.currentTimeMillis() - file.lastModified() < 60_000)

        file.setLastModified(System.currentTimeMillis() - 3 * 86_400_000L)
        // With the copy stale again and the base URL override in place, revalidation cannot
        // succeed. The load falls back to the cached copy, which still parses to four editions.
        settingsPrefs.edit().putString("pref_key_flap_base_url_override", "http://127.0.0.1:9").commit()
        val stale = cache.load().first()
        assertEquals(4, ContentGuideParser.apply(stale).value()!!.editions.size)
    }

    @Test
    fun contentRowsStoreTheirChoices() {
        val activity = open()
        assertEquals("2 authors", activity.pref("Muted authors").summary)
        click(activity.row("Muted authors"))
        val request = shadowOf(activity).nextStartedActivityForResult
        val mute = Robolectric.buildActivity(MuteActivity::class.java, request.intent).setup().get()
        val list = mute.findViewById<android.view.ViewGroup>(R.id.fragment_container).getChildAt(0) as ListView
        // Clicking the first muted author removes it, leaving one entry. Returning RESULT_OK to
        // the settings screen is what refreshes the summary to "1 author".
        list.performItemClick(null, 0, 0)
        awaitMain { list.adapter.count == 1 }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("1 author", activity.pref("Muted authors").summary)
        assertEquals(ManageBlockedUsersActivity::class.java.name, started { click(activity.row("Blocked users")) }.component!!.className)

        click(activity.row("Widget update interval"))
        choose(2)
        // Index 2 of the interval list stores HOURS_3, and the summary follows immediately.
        assertEquals(FlipboardWidgetManager.UpdateInterval.HOURS_3, FlipboardWidgetManager.currentUpdateInterval())
        assertEquals("Every 3 hours", activity.pref("Widget update interval").summary)
        click(activity.row("Video playback"))
        choose(3)
        assertEquals("disabled", FlipboardManager.instance.videoPlaybackSettings.key)
        assertEquals("Disabled", activity.pref("Video playback").summary)

        // This launch path shows a choice dialog straight away, since choose runs without a tap
        // first. Picking item 1 stores "ondemand_video_only" and finishes the activity.
        val direct = open(started { FLPreferenceActivity.launch(app, 124) })
        choose(1)
        assertEquals("ondemand_video_only", FlipboardManager.instance.videoPlaybackSettings.key)
        assertTrue(direct.isFinishing)
    }

    @Test
    fun feedTogglesStoreAndInfoButtonsShowTheirMessage() {
        val activity = open()
        // "Full screen" is absent from the adapter until "Advanced" is expanded. Checking the
        // adapter rather than the preference tree is what proves the row starts collapsed.
        assertFalse(activity.screen.listView.adapter!!.let { it as PreferenceGroupAdapter }.run { (0 until itemCount).any { getItem(it).title == "Full screen" } })
        click(activity.row("Advanced"))
        click(activity.row("Show status updates"))
        // The default of true passed here means that a missing key would also fail the check, so
        // the toggle must have written false.
        assertFalse(settingsPrefs.getBoolean("show_status_updates", true))
        // The info button inside the row opens its own message dialog instead of toggling the row.
        click(activity.row("Show status updates").findViewById(R.id.info_button))
        assertEquals("546", dialog().findViewById<TextView>(android.R.id.message)!!.text)
        click(activity.row("Full screen"))
        // Infix "and" binds tighter than "!=", so this tests whether the fullscreen bit is set in
        // the window flags.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    }

    @Test
    fun pushSettingsAreGroupedAndSavedOnLeaving() {
        val controller = Robolectric.buildActivity(FLPreferenceActivity::class.java, started { FLPreferenceActivity.launchNotificationsOnly(app) })
        awaitMain { FlipboardManager.instance.user.pushSettings != null }
        val activity = controller.setup().get()
        // The flattened list mixes group titles with their rows, in screen order.
        assertEquals(listOf("Content", "Breaking news", "Social", "Comments", "Likes", "New followers"), activity.titles())
        val likes = activity.pref("Likes") as androidx.preference.CheckBoxPreference
        assertFalse(likes.isChecked)
        click(activity.row("Likes"))
        // Settings are saved when the screen is left, so the wait for the likes flag comes after
        // destroy. "comments" staying true shows that the other values are kept.
        controller.pause().stop().destroy()
        awaitMain { FlipboardManager.instance.user.pushSettings?.get("likes") == true }
        assertEquals(true, FlipboardManager.instance.user.pushSettings?.get("comments"))
    }

    @Test
    fun cacheRowShowsLocationAndSizeAndClearEmptiesTheCache() {
        val activity = open()
        awaitMain { activity.pref("Content guide").summary != null }
        // Before any change, the guide is cached as a single file in the external cache directory.
        assertEquals(1, app.externalCacheDir!!.listFiles()!!.size)
        assertEquals("External storage, 128MB", activity.pref("Content cache").summary)
        click(activity.row("Content cache"))
        click(activity.row("Cache location"))
        // Item 1 of the location list and item 0 of the size list select internal storage and
        // 32MB, as the summary checked after returning shows.
        choose(1)
        click(activity.row("Cache size"))
        choose(0)
        File(app.cacheDir, "page").writeText("cached")
        click(activity.row("Clear cache"))
        positive()
        // Clearing the cache empties the internal cache directory, including the file written just
        // before.
        assertEquals(0, app.cacheDir.listFiles()!!.size)
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast())
        activity.onSupportNavigateUp()
        awaitMain { activity.screen is SettingsFragment }
        assertEquals("Internal storage, 32MB", activity.pref("Content cache").summary)

        // The guide fetched next goes to the internal cache, and the oldest file goes to keep it within 32MB.
        RandomAccessFile(File(app.cacheDir, "old"), "rw").use { it.setLength(40L shl 20) }
        // A modification time of zero makes this the oldest file, so trimming to the size limit
        // removes it first.
        File(app.cacheDir, "old").setLastModified(0)
        open()
        // Opening the screen fetches the guide again into the internal cache, and the trim leaves
        // only that guide file behind.
        awaitMain { !File(app.cacheDir, "old").exists() }
        assertTrue(app.cacheDir.listFiles()!!.single().readText().contains("editions"))

        // An unknown size string reads back as MB_128, and the summary is built from the stored
        // location together with that size.
        settingsPrefs.edit().putString("cache_size", "999MB").putString("cache_location", "internal").commit()
        assertEquals(CacheSettingsFragment.CacheSize.MB_128, CacheSettingsFragment.getCacheSize())
        assertEquals("Internal storage, 128MB", CacheSettingsFragment.getCacheSummary())
    }
}
