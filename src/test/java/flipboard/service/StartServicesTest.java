/*
 * Covers what the app takes from the server as it starts. config.json values and services.json
 * maps reach ConfigLoader and ServiceRegistry. The Play Store install referrer leads to a stored
 * redirect link, but only within an hour of the click. A config entry for the device's idiom
 * overrides top-level keys. A broken services.json leaves the earlier maps in place. The referrer
 * tests register a store service with Robolectric's package manager whose binder answers with a
 * chosen click time, then read the referrer and launch LaunchActivity, then wait on the main
 * thread for the settings preference.
 */
package flipboard.service;

import static flipboard.Waits.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import flipboard.TestApp;
import flipboard.activities.LaunchActivity;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import replacement.AppServer;

/** J1's services: config.json and services.json come from the server when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class StartServicesTest {

    @Test
    public void startLoadsConfigAndServicesFromTheServer() throws Exception {
        // Both files arrive after the app's own start, so the test waits for a known service and
        // for the server's terms URL before checking values.
        awaitMain(() -> ServiceRegistry.getServicesById().containsKey("twitter"));
        awaitMain(() -> "https://www.service.example/terms".equals(ConfigLoader.loadConfig().getTermsOfUseURLString()));
        assertEquals(8, ConfigLoader.loadConfig().getFlipboardTVMaxItemsToShow());
        // One service object is indexed both by id and by content domain, so twitter is also
        // reached through x.com.
        assertEquals(ServiceRegistry.getServicesById().get("twitter"), ServiceRegistry.getServicesByContentDomain().get("x.com"));
        assertFalse(ServiceRegistry.getServicesById().containsKey("googleplus"));
        assertFalse(ServiceRegistry.getServicesById().containsKey("facebook"));
    }

    /** At first start the Play Store's install referrer names a short link (flipit=): the server lengthens it and the app keeps it. */
    @Test
    public void installReferrerLinkIsLengthenedAndKept() throws Exception {
        // A click 0 seconds ago is inside the hour, so the lengthened link ends up under
        // key_playstore_flipit_redirect.
        installFromReferrerClickedSecondsAgo(0);
        awaitMain(() -> "https://news.example/solar-library".equals(SettingsPreferences.getSettingsPrefs().getString("key_playstore_flipit_redirect", null)));
    }

    /** The link counts only within an hour of its click, whenever the install itself began. */
    @Test
    public void installReferrerLinkClickedTwoHoursBeforeIsNotFollowed() throws Exception {
        // 7200 seconds is two hours, past the window. The campaign is still stored, so its arrival
        // shows the referrer was read. The loop then idles the main looper 50 times, 20 ms apart
        // (about one second), so a redirect that was going to be stored would have landed before
        // the null check.
        installFromReferrerClickedSecondsAgo(7200);
        awaitMain(() -> "spring".equals(SettingsPreferences.getSettingsPrefs().getString("campaign", null)));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(SettingsPreferences.getSettingsPrefs().getString("key_playstore_flipit_redirect", null));
    }

    /** The Play Store's referrer service, as on a device that installed the app just now from a short link, and the app's start. */
    private static void installFromReferrerClickedSecondsAgo(long clickedSecondsAgo) {
        // For the referrer client to bind, the store needs a package, a service component and the
        // bind action's intent filter.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo storePackage = new PackageInfo();
        storePackage.packageName = store.getPackageName();
        storePackage.versionCode = 90000000;
        shadowOf(app.getPackageManager()).installPackage(storePackage);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // With this call, bindService to the store component returns this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(store, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                // Times are whole seconds since the epoch. The install always begins now and only
                // the click moves back, which is why the hour counts from the click.
                long now = System.currentTimeMillis() / 1000;
                Bundle details = new Bundle();
                details.putString("install_referrer", "flipit=https%3A%2F%2Flink.example%2Fsolar&utm_campaign=spring");
                details.putLong("referrer_click_timestamp_seconds", now - clickedSecondsAgo);
                details.putLong("install_begin_timestamp_seconds", now);
                return details;
            }
        });
        InstallReferrerTracker.INSTANCE.readInstallReferrer(app); // as the app's start did, now with the store there
        // LaunchActivity is set up the way the app's start would set it up, after the referrer has
        // been read.
        Robolectric.buildActivity(LaunchActivity.class).setup();
    }

    @Test
    public void idiomEntryOverridesTopLevelKeysOnlyForThisDevice() throws Exception {
        // Each WatchedFile gets its own temporary folder, so the second read cannot see the first
        // file.
        File dir = Files.createTempDirectory("config").toFile();
        WatchedFile file = new WatchedFile("config.json", dir);
        Files.writeString(file.getLocal().toPath(),
                "{\"flipboardTVMaxItemsToShow\": 4, \"idioms\": {\"phone\": {\"flipboardTVMaxItemsToShow\": 7}}}");
        // The device under test counts as a phone, so the phone entry's 7 replaces the top-level
        // 4.
        assertEquals(7, ConfigLoader.INSTANCE.readConfig(file).getFlipboardTVMaxItemsToShow());

        File otherDir = Files.createTempDirectory("config").toFile();
        WatchedFile tabletOnly = new WatchedFile("config.json", otherDir);
        Files.writeString(tabletOnly.getLocal().toPath(),
                "{\"flipboardTVMaxItemsToShow\": 4, \"idioms\": {\"tablet\": {\"flipboardTVMaxItemsToShow\": 9}}}");
        // With only a tablet entry, the top-level 4 is kept.
        assertEquals(4, ConfigLoader.INSTANCE.readConfig(tabletOnly).getFlipboardTVMaxItemsToShow());
    }

    @Test
    public void servicesFileThatFailsToParseKeepsThePreviousMaps() throws Exception {
        // The maps from the good services.json read at start must be in place first, so that
        // keeping them can be checked.
        awaitMain(() -> ServiceRegistry.getServicesById().containsKey("twitter"));
        Path data = Files.createTempDirectory("data");
        Files.createDirectories(data.resolve("static"));
        // The file is cut off mid-array, so it cannot be parsed. A second AppServer serves it from
        // this folder.
        Files.writeString(data.resolve("static/services.json"), "{\"services\": [ not json");
        try (AppServer broken = new AppServer(data)) {
            // commit writes the override at once, so the fetch below goes to the broken server.
            RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
                    .putString("pref_key_flap_base_url_override", broken.baseUrl()).commit();
            FlipboardManager.getInstance().watchedFile("services.json").fetch();
        } finally {
            // The finally block points fetches back at TestApp.server even if the fetch throws,
            // because the preference outlives this test.
            RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
                    .putString("pref_key_flap_base_url_override", TestApp.server.baseUrl()).commit();
        }
        // Both maps still hold earlier entries: twitter by id and youtu.be by content domain.
        assertTrue(ServiceRegistry.getServicesById().containsKey("twitter"));
        assertTrue(ServiceRegistry.getServicesByContentDomain().containsKey("youtu.be"));
    }
}
