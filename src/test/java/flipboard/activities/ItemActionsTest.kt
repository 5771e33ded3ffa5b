/*
 * Opens items from the server replacement's home section on the detail activity and exercises its
 * toolbar. The section is fetched through SectionFetcher, the item is opened with
 * ItemActions.openItem from a bare host activity, and the recorded intent is built into
 * DetailActivity. Menu actions are then fired through performIdentifierAction. Results are checked
 * in the app (section items, dialogs, toasts, notifications, started intents) and on the server,
 * whose social state endpoint returns JSON for likes, shares, flips, mutes and hidden items. Most
 * tests sign in as reader first through the manager singleton.
 */
package flipboard.activities

import flipboard.awaitMain
import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import core.section.FeedScreen
import flipboard.TestApp
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.comments.CommentsActivity
import flipboard.gui.dialog.LoadingDialog
import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.service.SettingsPreferences
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityHelper
import flipboard.util.ItemActions
import flipboard.util.allowedToSaveImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** J11-J16: an item of the home section opened on its detail screen, and what its toolbar's actions do on the server. */
@RunWith(RobolectricTestRunner::class)
class ItemActionsTest {
    class Host : FlipboardActivity()

    private val manager get() = FlipboardManager.instance

    /**
     * Logs in through the app's API client, blocks for the first response and installs it as the
     * signed-in user, skipping the login screen.
     */
    private fun signIn() = manager.setSignedInUser(manager.flapClient.api.login("reader", "secret123").blockingFirst())

    /**
     * Finds or creates the section by its remote id and starts a fetch. It returns only once
     * fetching has stopped and items have arrived, so findItemAnywhere can see them.
     */
    private fun home(): Section = manager.user.findOrCreateSection("auth/flipboard/coverstories", null, null, "flipboard", null, false).also {
        SectionFetcher.fetchNew(it)
        awaitMain { !it.isFetching && it.hasItems }
    }

    /** The item's detail screen, opened as a tap on its card in the feed opens it. */
    private fun open(itemId: String, section: Section = home()): DetailActivity {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // The item id must exist in the section; an unknown id fails at the not-null assertion.
        ItemActions.openItem(host, section, section.findItemAnywhere(itemId)!!, "feed")
        // Under Robolectric, openItem only records the started intent, so the detail activity is
        // built from that intent here.
        return Robolectric.buildActivity(DetailActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private val DetailActivity.toolbar get() = findViewById<FLToolbar>(R.id.toolbar)
    /**
     * performIdentifierAction returns false when the menu has no item with that id, so tapping an
     * absent action fails the test.
     */
    private fun DetailActivity.tap(id: Int) = assertTrue(toolbar.menu.performIdentifierAction(id, 0))
    private fun DetailActivity.items() = (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it).itemId }.toSet()

    private fun state(): JsonObject = JsonParser.parseString(URL(TestApp.server.baseUrl() + "/v1/social/state").readText()).asJsonObject
    /**
     * An item the server holds no state for reads as an empty object, so get returns null and the
     * callers' defaults apply.
     */
    private fun itemState(oid: String) = state().getAsJsonObject("items").getAsJsonObject(oid) ?: JsonObject()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.pick(text: String) {
        // The dialog's choices are the rows of the first ListView under its window.
        val list = window!!.decorView.findViewsOf<ListView>().first()
        // Throws when no row shows the given text, which fails the test.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(list.getChildAt(index), index, index.toLong())
    }

    /**
     * Depth-first list of this view and all its descendants, with each parent before its children.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private inline fun <reified T : View> View.findViewsOf(): List<T> = all().filterIsInstance<T>()

    @Test
    fun toolbarOffersWhatTheItemAndUserAllow() {
        val all = setOf(FLToolbar.shareItemId, FLToolbar.shareLinkItemId, FLToolbar.likeItemId, FLToolbar.replyItemId, FLToolbar.readerModeItemId,
            FLToolbar.flipItemId, FLToolbar.sourceLinkItemId, FLToolbar.sourceUrlItemId, FLToolbar.readStateItemId, FLToolbar.hideItemId, FLToolbar.muteItemId)
        val home = FeedScreen.open(FeedScreen.HOME)
        home.card(0).performClick()
        val fromFeed = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(home.activity).nextStartedActivity).setup().get()
        // Opened from a card without a signed-in user, the detail screen lacks share and like.
        assertEquals(all - FLToolbar.shareItemId - FLToolbar.likeItemId, fromFeed.items())
        signIn()
        // Once signed in, the first story offers every action.
        assertEquals(all, open("cover-1").items())
        // No saveable image, unread or mute permission on the third story.
        assertEquals(all - FLToolbar.sourceLinkItemId - FLToolbar.readStateItemId - FLToolbar.muteItemId, open("cover-3").items())
    }

    @Test
    fun socialActionsReachTheServer() {
        signIn()
        val section = home()
        val feed = FeedScreen.open(FeedScreen.HOME)
        val cards = feed.list.adapter!!.itemCount
        val detail = open("cover-1", section)
        detail.tap(FLToolbar.likeItemId)
        // The like is confirmed on the server before the local item flag and the liked icon are
        // checked.
        awaitMain { itemState("cover-1").get("liked")?.asBoolean == true }
        assertTrue(section.findItemAnywhere("cover-1")!!.isLiked)
        assertEquals(R.drawable.ic_liked, shadowOf(detail.toolbar.menu.findItem(FLToolbar.likeItemId).icon).createdFromResId)

        // The count before the tap is the baseline; a missing count reads as 0, so for example 0
        // before means 1 is expected after.
        val shares = itemState("cover-1").get("shares")?.asInt ?: 0
        detail.tap(FLToolbar.shareItemId)
        // Sharing both opens the system chooser and reports the share to the server.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(detail).nextStartedActivity.action)
        awaitMain { (itemState("cover-1").get("shares")?.asInt ?: 0) == shares + 1 }

        detail.tap(FLToolbar.replyItemId)
        assertEquals(CommentsActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)

        detail.tap(FLToolbar.flipItemId)
        // The wait needs a shown dialog and also a ListView inside it, because pick reads its rows
        // from that list.
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true && latestDialog().window!!.decorView.findViewsOf<ListView>().isNotEmpty() }
        latestDialog().pick("Reading List")
        awaitMain { state().getAsJsonObject("flips").getAsJsonArray("magazine/reading-list")?.any { it.asJsonObject["url"].asString == "https://news.example/solar-library" } == true }

        detail.tap(FLToolbar.readStateItemId)
        // Marking the item unread changes the local item at once; the server is checked
        // afterwards.
        assertFalse(section.findItemAnywhere("cover-1")!!.isRead)
        awaitMain { itemState("cover-1").get("unread")?.asBoolean == true }

        detail.tap(FLToolbar.muteItemId)
        latestDialog().pick("Mute Daily Planet")
        awaitMain { state().getAsJsonArray("mutes").any { it.asJsonObject["value"].asString == "Daily Planet" } }

        detail.tap(FLToolbar.hideItemId)
        // Hiding must reach the server and also remove exactly one card from the open feed's
        // adapter.
        awaitMain { itemState("cover-1").get("hidden")?.asBoolean == true && feed.list.adapter!!.itemCount == cards - 1 }
        SectionFetcher.fetchNew(section, true) // the feed pulled to refresh: the server leaves the hidden item out
        awaitMain { !section.isFetching }
        assertTrue(section.hasItems && section.items.none { it.id == "cover-1" })
    }

    @Test
    fun readerModeShowsTheReaderPageAndDismissClosesIt() {
        val detail = open("cover-1")
        detail.tap(FLToolbar.readerModeItemId)
        awaitMain { detail.supportFragmentManager.findFragmentByTag("reader") != null }
        val sheet = detail.supportFragmentManager.findFragmentByTag("reader") as DialogFragment
        // The reader content is read from the HTML that the sheet's WebView was last given through
        // loadDataWithBaseURL.
        val page = shadowOf(sheet.dialog!!.findViewById<WebView>(R.id.reader_view_preview)).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("City opens its first solar-powered library") && page.contains("rooftop panels"))
        assertTrue(sheet.dialog!!.findViewById<FLToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.reader_dismiss, 0))
        awaitMain { sheet.dialog?.isShowing != true }
    }

    @Test
    fun savingAnImageShowsProgressThenToastAndNotification() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val detail = open("cover-1")
        detail.tap(FLToolbar.sourceLinkItemId)
        // On this screen the source-link action saves the item's image.
        awaitMain { ShadowToast.getTextOfLatestToast() == "Image saved" }
        assertTrue(ShadowDialog.getShownDialogs().any { it is LoadingDialog && it.findViewById<TextView>(R.id.loading_title).text == "Saving image…" })
        // By the time the toast appears, the progress dialog must have been shown and its fragment
        // removed again.
        assertNull(detail.supportFragmentManager.findFragmentByTag("saving_image"))
        assertTrue(File(detail.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "library.png").length() > 0)
        val notification = shadowOf(detail.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(5)
        assertEquals("Image saved", shadowOf(notification).contentTitle)
    }

    @Test
    fun failedSaveOffersRetryWhichTriesAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The save of this item fails against the server replacement.
        val detail = open("cover-2")
        // Counts the save_image usage events submitted so far. The failed attempt and its retry
        // add one each, so 3 before means 5 after.
        val saves = { UsageEvent.submitted.count { it.action == UsageEvent.EventAction.save_image } }
        val before = saves()
        detail.tap(FLToolbar.sourceLinkItemId)
        awaitMain { detail.supportFragmentManager.findFragmentByTag("save_failed") != null }
        val failed = (detail.supportFragmentManager.findFragmentByTag("save_failed") as DialogFragment).dialog as AlertDialog
        assertEquals("Couldn't save the image", failed.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain { saves() == before + 2 }
    }

    @Test
    fun viewOnWebOpensThePageInTheAppWithHelpOnHelpPages() {
        val detail = open("cover-1")
        detail.tap(FLToolbar.sourceUrlItemId)
        val page = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        assertEquals("https://news.example/solar-library", shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // An ordinary page has no buttons in the container; the help page below has one.
        assertEquals(0, page.getButtonContainer().childCount)

        // The help address comes from the server's config, which loads asynchronously.
        awaitMain { ConfigLoader.loadConfig().accountHelpURLString.isNotEmpty() }
        ActivityHelper.showHelp(page, false, "detail")
        val help = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        assertEquals("https://help.service.example/account", shadowOf(help.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        val button = help.getButtonContainer().getChildAt(0) as TextView
        assertEquals("Help", button.text.toString())
        assertTrue(button.performClick())
        assertEquals("https://help.service.example/account", shadowOf(help).nextStartedActivity.getStringExtra("extra_url"))
    }

    @Test
    fun webViewTurnsInputIntoAPageAndPostsItWithTheNote() {
        signIn()
        // The magazines are fetched first so that the remoteId extra names a magazine the app
        // knows.
        manager.user.fetchMagazines().blockingFirst()
        val web = Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("remoteId", "magazine/tech-picks")).setup().get()
        val input = web.findViewById<EditText>(R.id.urlInput)
        val webView = shadowOf(web.findViewById<WebView>(R.id.webView))
        input.setText("night sky photography")
        // Text that is not a host becomes a search URL with its spaces percent-encoded.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("https://www.google.com/search?q=night%20sky%20photography", webView.lastLoadedUrl)
        input.setText("news.example")
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals("only key-down loads", "https://www.google.com/search?q=night%20sky%20photography", webView.lastLoadedUrl)
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // A bare host gets the http scheme prefixed, and once a page has loaded, the compose panel
        // is shown.
        assertEquals("http://news.example", webView.lastLoadedUrl)
        assertEquals(View.VISIBLE, web.findViewById<View>(R.id.composePanel).visibility)

        web.findViewById<EditText>(R.id.composeInput).setText("Worth a read")
        assertTrue(web.findViewById<View>(R.id.actionButton).performClick())
        // The note is stored with the flip under the magazine's key on the server.
        awaitMain { state().getAsJsonObject("flips").getAsJsonArray("magazine/tech-picks")?.any { it.asJsonObject["text"].asString == "Worth a read" } == true }
        assertEquals("Added to Tech Picks", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun imageSavePolicy() {
        // The blocked-domain list comes from the config; the test waits for it so the blocked
        // cases actually exercise it.
        awaitMain { ConfigLoader.loadConfig().photoSaveDomainBlacklist.isNotEmpty() }
        fun allowed(json: String) = Gson().fromJson(json, FeedItem::class.java).allowedToSaveImage()
        // The image fragment is shared by the cases; only the last case replaces it with an image
        // that lacks its save flag.
        val image = """"image": {"largeURL": "https://img.example/a.png", "canSaveImage": true}"""
        assertTrue(allowed("""{"canSaveImage": true, "sourceURL": "https://news.example/a", $image}"""))
        assertFalse("blacklisted site", allowed("""{"canSaveImage": true, "sourceURL": "https://nosave.example/a", $image}"""))
        assertFalse("blacklisted site under www.", allowed("""{"canSaveImage": true, "sourceURL": "https://www.nosave.example/a", $image}"""))
        assertFalse("no page", allowed("""{"canSaveImage": true, $image}"""))
        assertFalse("item refuses", allowed("""{"sourceURL": "https://news.example/a", $image}"""))
        assertFalse("image refuses", allowed("""{"canSaveImage": true, "sourceURL": "https://news.example/a", "image": {"largeURL": "x"}}"""))
    }

    @Test
    fun adDebugItemOnlyWithItsPreference() {
        assertNull(open("cover-1").toolbar.menu.findItem(R.id.menu_item_dfp_debug))
        // The preference is committed before the second open, so the new toolbar is built with the
        // debug item; the first screen was built without it.
        SettingsPreferences.settingsPrefs.edit().putBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", true).commit()
        val detail = open("cover-1")
        assertNotNull(detail.toolbar.menu.findItem(R.id.menu_item_dfp_debug))
        // The tap only has to be handled by the menu.
        detail.tap(R.id.menu_item_dfp_debug)
    }
}
