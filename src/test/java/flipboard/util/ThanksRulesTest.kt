package flipboard.util

import flipboard.activities.ServiceLoginActivity
import flipboard.app.R
import com.google.gson.Gson
import flipboard.model.ConfigSetting
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidSectionLink
import flipboard.service.Account
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceRegistry
import flipboard.service.SettingsPreferences
import flipboard.tv.Tv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.util.Locale

/** The rules under the TV jobs: premium ids, who is offered TV, and the pacing of hints, red dot and offers. */
@RunWith(RobolectricTestRunner::class)
class ThanksRulesTest {
    @Before
    fun setUp() = Tv.setUp()

    @After
    fun tearDown() {
        Locale.setDefault(Locale.US)
        Tv.tearDown()
    }

    @Test
    fun premiumIdsStartWithThePremiumServiceCaseSensitively() {
        assertTrue("thanks/tv/originals".isPremium() && "auth/thanks/x".isPremium())
        assertFalse("sid/thanks".isPremium() || "Thanks/tv".isPremium())
        assertTrue(Section("thanks/a", null, null, null, null, false).isPremium())
        assertFalse(FranchiseItem("i", FeedItem(), null).isPremium())
        assertTrue(FranchiseItem("i", FeedItem(), ValidSectionLink("auth/thanks/b", null)).isPremium())
    }

    @Test
    fun tvIsOfferedInEnglishOnDevicesTheConfigOrTheServiceAllows() {
        assertTrue(ThanksManager.shouldShowThanks())
        Locale.setDefault(Locale.GERMANY)
        assertFalse(ThanksManager.shouldShowThanks())
        Locale.setDefault(Locale.US)
        val json = Gson().toJsonTree(ConfigLoader.loadConfig()).asJsonObject
        json.addProperty("showThanksForNonSamsungDevices", false)
        ConfigLoader.setCurrentConfig(Gson().fromJson(json, ConfigSetting::class.java))
        assertFalse(ThanksManager.shouldShowThanks())
        Tv.awaitMain { ServiceRegistry.servicesById.containsKey("thanks") }
        ShadowBuild.setModel("SM-G998B")
        assertTrue(ThanksManager.shouldShowThanks())
    }

    @Test
    fun redDotHintsAndOffersArePacedAndStopForSubscribers() {
        assertTrue(ThanksManager.shouldShowRedDot() && ThanksManager.shouldShowPopoverHint() && ThanksManager.shouldShowInFeedCta())
        ThanksManager.setRedDotShown(false)
        ThanksManager.setPopoverHintShown(false)
        ThanksManager.setInFeedCtaLastSeen()
        assertFalse(ThanksManager.shouldShowRedDot() || ThanksManager.shouldShowPopoverHint() || ThanksManager.shouldShowInFeedCta())
        // The offer comes back once the pacing (a day in config.json) has passed.
        SettingsPreferences.userPrefs.edit().putLong("pref_key_flipboard_tv_home_in_feed_subscription_cta_last_seen", System.currentTimeMillis() - 86_400_001L).apply()
        assertTrue(ThanksManager.shouldShowInFeedCta())
        // The watch-view offer shows on every third visit.
        val shown = (1..4).map { ThanksManager.incrementWatchViewVisitCount(); ThanksManager.shouldShowWatchCta() }
        assertEquals(listOf(false, false, true, false), shown)

        FlipboardManager.instance.user.setAccount(Account("thanks", subscriptionLevel = "all"))
        assertFalse(ThanksManager.shouldShowInFeedCta() || ThanksManager.shouldShowTakeover())
        // A plan the billing service no longer reports lapses to "none", which is offered a resubscription.
        ServiceLoginActivity.billingPlan = null
        ThanksManager.initialize()
        assertTrue(ThanksManager.isSubscriptionNone())
        assertEquals(R.string.flipboard_tv_resubscribe, ThanksManager.getTvButtonTextRes())
    }
}
