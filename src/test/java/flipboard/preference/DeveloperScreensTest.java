/*
 * Works the developer preference screens through the Screens helpers. It checks what they store in
 * the shared settings file, the dialogs they raise and their side effects. One test points
 * requests at a second local server, fetches a file through it, and follows that request into the
 * request log, its clipboard copy and its JSON detail. The others cover the locale, app-mode,
 * template and consent overrides, and how config.json follows the mode. They also cover the test
 * crash passing through the default crash handler, feature flags, experiment overrides, logger
 * switches and the edu resets.
 */
package flipboard.preference;

import static flipboard.Waits.awaitMain;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static flipboard.preference.Screens.choose;
import static flipboard.preference.Screens.click;
import static flipboard.preference.Screens.dialogTitle;
import static flipboard.preference.Screens.find;
import static flipboard.preference.Screens.press;
import static flipboard.preference.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import flipboard.activities.GenericFragmentActivity;
import flipboard.app.R;
import flipboard.model.RequestLogEntry;
import flipboard.service.ConfigLoader;
import flipboard.service.FlapBaseUrlOverride;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.util.Logger;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import replacement.AppServer;

/** J35: the developer screens (Tools, Edu & Hints, Labs, Experiments, Debug Logs) and the request log. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperScreensTest {
    private final SharedPreferences settings =
            RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);

    @Test
    public void customBaseUrlTakesTheNextRequestThereAndTheRequestLogShowsIt() throws Exception {
        Path data = Files.createTempDirectory("other");
        Files.createDirectories(data.resolve("static"));
        // The second server serves this directory, so the probe file is found at its static path
        // only there.
        Files.writeString(data.resolve("static/probe.json"), "{\"from\": \"other\"}");
        DebugSettingsFragment tools = Screens.open(new DebugSettingsFragment());
        try (AppServer other = new AppServer(data)) {
            click(tools, "Flap base URL");
            choose("(Add custom URL\u2026)");
            // An invalid URL is refused with a toast and the choice list stays open, so the next
            // choose acts on it again.
            type("not a url");
            press(BUTTON_POSITIVE);
            assertEquals("Custom Flap base URL is invalid!", ShadowToast.getTextOfLatestToast());
            choose("(Add custom URL\u2026)");
            // An accepted custom URL joins the list of choices, and it still has to be picked and
            // confirmed.
            type(other.baseUrl());
            press(BUTTON_POSITIVE);
            choose(other.baseUrl());
            press(BUTTON_POSITIVE);
            assertEquals("Flap base URL changed", dialogTitle());
            assertEquals(other.baseUrl(), find(tools, "Flap base URL").getSummary());

            WatchedFile probe = FlipboardManager.getInstance().watchedFile("probe.json");
            // The fetch goes to the new base, so the contents show that the request reached the
            // second server.
            probe.fetch();
            assertEquals("{\"from\": \"other\"}", probe.readContents());
        }

        click(tools, "Request Logs");
        Intent intent = shadowOf(tools.requireActivity()).getNextStartedActivity();
        AppCompatActivity log = Robolectric.buildActivity(GenericFragmentActivity.class, intent).setup().get();
        Fragment list = log.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView rows = (ListView) list.requireView();
        // Walks back from the last row to the newest request for the probe file.
        int row = rows.getCount() - 1;
        while (!((RequestLogEntry) rows.getItemAtPosition(row)).url.contains("probe.json")) row--;
        String url = ((RequestLogEntry) rows.getItemAtPosition(row)).url;
        // The URL is the current base followed by the static path and a query string.
        assertTrue(url, url.startsWith(FlapBaseUrlOverride.getBaseUrl() + "/v1/static/probe.json?"));

        // A long press copies the row's URL to the clipboard and confirms with a toast.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, row);
        ClipboardManager clipboard = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("URL copied to clipboard.", ShadowToast.getTextOfLatestToast());

        rows.performItemClick(null, row, row);
        // Idling runs the fragment transaction that swaps in the detail view.
        Screens.idle();
        Fragment detail = log.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TextView json = (TextView) ((ViewGroup) ((ViewGroup) detail.requireView()).getChildAt(0)).getChildAt(0);
        // The JSON fills in after the view appears, so the test waits for a field it must contain.
        awaitMain(() -> json.getText().toString().contains("startTimeUTC"));
        assertTrue(json.getText().toString(), json.getText().toString().contains("\"url\": \"" + FlapBaseUrlOverride.getBaseUrl()));
    }

    @Test
    public void localeAppModeAndConsentOverridesStoreAndOfferRestart() {
        DebugSettingsFragment tools = Screens.open(new DebugSettingsFragment());
        click(tools, "Locale Override");
        choose("de_DE");
        assertEquals("de_DE", settings.getString("pref_key_locale_override", null));
        assertEquals("de_DE", find(tools, "Locale Override").getSummary());
        assertEquals("Locale changed", dialogTitle());

        // A start processes config.json for the phone; the next start's config follows the chosen mode.
        WatchedFile config = FlipboardManager.getInstance().watchedFile("config.json");
        // The local config file and its stored timestamp must exist before the mode changes, so
        // the switch acts on a config that was already processed.
        awaitMain(() -> config.getLocal().exists());
        // The phone config gives 8. After switching to tablet it gives 16 and the app reports a
        // large screen, and switching back gives 8 again.
        assertEquals(8, ConfigLoader.INSTANCE.readConfig(config).getFlipboardTVMaxItemsToShow());
        awaitMain(() -> settings.contains("pref_key_config_json_last_modified_timestamp"));
        click(tools, "Application Mode Override");
        choose("Tablet");
        assertEquals("Tablet", settings.getString("pref_app_mode_override", null));
        assertEquals("Application Mode Changed", dialogTitle());
        assertTrue(FlipboardManager.getInstance().isLargeScreen());
        assertEquals(16, ConfigLoader.INSTANCE.readConfig(config).getFlipboardTVMaxItemsToShow());
        // The stored timestamp ending in "tablet" shows that the config was processed again for
        // the new mode.
        awaitMain(() -> settings.getString("pref_key_config_json_last_modified_timestamp", "").endsWith("tablet"));
        click(tools, "Application Mode Override");
        choose("Phone");
        assertEquals(8, ConfigLoader.INSTANCE.readConfig(config).getFlipboardTVMaxItemsToShow());

        click(tools, "Force section template (temporarily)");
        choose("GRID");
        assertEquals("GRID", find(tools, "Force section template (temporarily)").getSummary());

        click(tools, "Override enable CCPA consent");
        choose("Enabled");
        // Choosing Enabled stores "1".
        assertEquals("1", settings.getString("pref_key_override_enable_ccpa_consent", null));
        // Sets an opt-out, so clearing the consent data can be seen to remove it.
        settings.edit().putBoolean("ccpa_opted_out", true).commit();
        click(tools, "Clear all consent data");
        assertFalse(settings.contains("ccpa_opted_out"));
        assertEquals("Consent data cleared", dialogTitle());

        SettingsFragment main = Screens.open(new SettingsFragment());
        // Once the main screen has loaded, its content guide summary follows the locale override.
        awaitMain(() -> "Deutsch".equals(String.valueOf(find(main, "Content guide").getSummary())));
    }

    @Test
    public void testCrashThrowsThroughTheCrashHandler() {
        DebugSettingsFragment tools = Screens.open(new DebugSettingsFragment());
        // The click doesn't swallow the crash: the exception reaches the test with its message.
        RuntimeException crash = assertThrows(RuntimeException.class, () -> click(tools, "Test crash"));
        assertEquals("Test crash", crash.getMessage());
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The default handler's output goes to a buffer so the test can read it; the real stream
        // is put back in finally.
        System.setErr(new PrintStream(out, true));
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            System.setErr(err);
        }
        // The handler writes the exception's class name and message to standard error.
        assertTrue(out.toString().contains("java.lang.RuntimeException: Test crash"));
    }

    @Test
    public void flagsExperimentsAndLoggerSwitchesStore() {
        FeatureFlagsFragment labs = Screens.open(new FeatureFlagsFragment());
        click(labs, "Enable NGL snap-scrolling");
        assertTrue(FeatureFlagsFragment.Companion.isNglSnapScrollingEnabled());
        assertEquals("NGL snap-scrolling enabled", dialogTitle());

        ExperimentSettingsFragment experiments = Screens.open(new ExperimentSettingsFragment());
        click(experiments, "Override NGL Experiment Treatment (486)");
        choose("NGL");
        // The NGL treatment is stored as "2".
        assertEquals("2", settings.getString("pref_key_ngl_experiment_override", null));
        assertEquals("Experiment treatment override changed", dialogTitle());
        // Marks the first-launch experiment active, so choosing an override can be seen to clear
        // it.
        settings.edit().putBoolean("first_launch_experiment_active", true).commit();
        click(experiments, "Override First Launch Experiment Treatment (613)");
        choose("Treatment");
        assertEquals("2", settings.getString("pref_key_first_launch_experiment_override", null));
        assertFalse(settings.getBoolean("first_launch_experiment_active", true));

        // Creating the logger first makes it appear as a switch on the logs screen.
        Logger.getLogger("switch_probe");
        FlagsPreferenceFragment logs = Screens.open(new FlagsPreferenceFragment());
        click(logs, "switch_probe");
        assertTrue(Logger.getLogger("switch_probe").isEnabled());
        SharedPreferences logPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("logs", 0);
        assertTrue(logPrefs.getBoolean("switch_probe", false));
        click(logs, "switch_probe");
        assertFalse(Logger.getLogger("switch_probe").isEnabled());
        // Turning the switch off removes the key instead of storing false.
        assertFalse(logPrefs.contains("switch_probe"));
    }

    @Test
    public void eduResetsFromTheDeveloperCategoryClearTheirFlags() {
        SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("user_settings", 0);
        // Both edu flags are set beforehand, so each reset can be seen to remove its key.
        user.edit().putBoolean("pref_key_should_show_flipboard_tv_home_red_dot", false).commit();
        settings.edit().putBoolean("reader_view_visited", true).commit();
        SettingsFragment main = Screens.open(new SettingsFragment());
        click(main, "Edu & Hints");
        // The edu screen opens in place of the main screen in the content container.
        ResetEduFragment edu = (ResetEduFragment) main.getParentFragmentManager().findFragmentById(android.R.id.content);
        click(edu, "Reset all Flipboard TV Edu & CTA state");
        assertFalse(user.contains("pref_key_should_show_flipboard_tv_home_red_dot"));
        assertEquals("Flipboard TV Edu state reset", dialogTitle());
        click(edu, "Reset Reader View Edu state");
        assertFalse(settings.contains("reader_view_visited"));
    }
}
