/*
 * Opens the Ads and partner-ads preference screens through the Screens helpers and works them the
 * way a user would. It clicks a row, picks from a list dialog, types into a text dialog and
 * presses a button. Each step is checked in the shared settings file or in the row's summary.
 * Toggles that announce themselves are checked by the title of the dialog they show.
 */
package flipboard.preference;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static flipboard.preference.Screens.choose;
import static flipboard.preference.Screens.click;
import static flipboard.preference.Screens.dialogTitle;
import static flipboard.preference.Screens.find;
import static flipboard.preference.Screens.press;
import static flipboard.preference.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import flipboard.service.DebugOverrides;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J36: the Ads screen and the partner-ads screen store their settings and show them in the rows. */
@RunWith(RobolectricTestRunner.class)
public class AdSettingsTest {
    /**
     * The same preferences file the screens write to, read back directly to check what was stored.
     */
    private final SharedPreferences settings =
            RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0);

    @Test
    public void adScreenStoresTheToggleRangesOverridesAndGamSettings() {
        AdsPreferenceFragment ads = Screens.open(new AdsPreferenceFragment());
        click(ads, "Enable GAM debug menu in Toolbar overflow");
        assertTrue(settings.getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false));
        assertEquals("GAM debug menu enabled", dialogTitle());

        click(ads, "Ad Insertion Range Override (Flipping)");
        // A range choice is stored as the chosen text, here "3".
        choose("3");
        assertEquals("3", settings.getString("pref_key_ad_insertion_range_override_flipping", null));

        click(ads, "Ad override");
        type("creative-42");
        press(BUTTON_POSITIVE);
        assertEquals("creative-42", find(ads, "Ad override").getSummary());

        click(ads, "FLCPM Override");
        type("2.5");
        press(BUTTON_POSITIVE);
        assertEquals("2.5", find(ads, "FLCPM Override").getSummary());

        // Turning ads off stores false and disables the ad-network row on this screen.
        click(ads, "Enable ads");
        assertFalse(settings.getBoolean("pref_key_enable_ads", true));
        assertFalse(find(ads, "GAM").isEnabled());
    }

    @Test
    public void partnerAdsScreenShowsFlintAndGamWithSummariesAndResetsOverrides() {
        // Set before the screen opens, so the row's first summary comes from the override.
        DebugOverrides.INSTANCE.setAdOverride("creative-7");
        DeveloperSettingsFragment partner = Screens.open(new DeveloperSettingsFragment());
        assertNotNull(find(partner, "Flint"));
        assertNotNull(find(partner, "GAM"));
        assertEquals("creative-7", find(partner, "Ad override").getSummary());
        // With no order override set, the row shows "(No override)".
        assertEquals("(No override)", find(partner, "Order override").getSummary());

        click(partner, "Order override");
        type("5");
        press(BUTTON_POSITIVE);
        assertEquals("5", find(partner, "Order override").getSummary());

        click(partner, "GAM Ad Unit ID Override");
        // The list dialog also needs a positive press to apply the chosen ad unit.
        choose("/6499/example/native");
        press(BUTTON_POSITIVE);
        assertEquals("/6499/example/native", find(partner, "GAM Ad Unit ID Override").getSummary());
        click(partner, "GAM Ad Unit ID Override");
        // The neutral button clears the override, bringing back the "(No override)" summary.
        press(BUTTON_NEUTRAL);
        assertEquals("(No override)", find(partner, "GAM Ad Unit ID Override").getSummary());

        click(partner, "Enable GAM debug menu in Toolbar overflow");
        // The debug-menu toggle on this screen writes the same key as the toggle on the Ads
        // screen.
        assertTrue(settings.getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false));
        assertEquals("GAM debug menu enabled", dialogTitle());
    }
}
