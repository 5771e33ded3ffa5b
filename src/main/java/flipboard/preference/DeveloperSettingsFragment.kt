/*
 * Builds a developer settings screen in code with two categories. Flint holds the ad and order
 * override entries; GAM holds two checkboxes and a unit ID override entry. Each override entry
 * shows its current value as its summary, read from a provider object, and on click opens a dialog
 * through a listener that refreshes that summary. The checkbox keys persist to the
 * flipboard_settings file, and toggling the debug menu checkbox also offers an app restart.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen

class DeveloperSettingsFragment() : PreferenceFragmentCompat() {

    /**
     * The category is added to the screen before its children, so it is already attached to the
     * preference manager when they join it.
     */
    private fun addFlintCategory(screen: PreferenceScreen) {
        val flintCategory = PreferenceCategory(requireContext())
        flintCategory.title = "Flint"
        flintCategory.isIconSpaceReserved = false
        screen.addPreference(flintCategory)

        val adOverridePref = Preference(requireContext())
        adOverridePref.title = "Ad override"
        // The summary is read only once here; after that, only the dialog callback in the listener
        // updates it.
        adOverridePref.summary = AdOverrideProvider()
        adOverridePref.setOnPreferenceClickListener(AdOverrideResetListener(adOverridePref))
        adOverridePref.isIconSpaceReserved = false
        flintCategory.addPreference(adOverridePref)

        val orderOverridePref = Preference(requireContext())
        orderOverridePref.title = "Order override"
        orderOverridePref.summary = OrderOverrideProvider()
        orderOverridePref.setOnPreferenceClickListener(OrderOverrideResetListener(orderOverridePref))
        orderOverridePref.isIconSpaceReserved = false
        flintCategory.addPreference(orderOverridePref)
    }

    private fun addGamCategory(screen: PreferenceScreen) {
        val gamCategory = PreferenceCategory(requireContext())
        gamCategory.title = "GAM"
        gamCategory.isIconSpaceReserved = false
        screen.addPreference(gamCategory)

        val enableGamPref = CheckBoxPreference(requireContext())
        // This key holds the checkbox state in flipboard_settings; with a default of false, a
        // missing value shows as unchecked.
        enableGamPref.key = "pref_key_enable_dfp_direct_request"
        enableGamPref.title = "Enable GAM direct request"
        enableGamPref.setDefaultValue(false)
        enableGamPref.isIconSpaceReserved = false
        gamCategory.addPreference(enableGamPref)

        val gamDebugMenuPref = CheckBoxPreference(requireContext())
        gamDebugMenuPref.key = "pref_key_enable_dfp_debug_menu_in_toolbar"
        gamDebugMenuPref.title = "Enable GAM debug menu in Toolbar overflow"
        gamDebugMenuPref.isSingleLineTitle = false
        gamDebugMenuPref.setDefaultValue(false)
        gamDebugMenuPref.setOnPreferenceChangeListener(DebugMenuToggleListener(gamDebugMenuPref))
        gamDebugMenuPref.isIconSpaceReserved = false
        gamCategory.addPreference(gamDebugMenuPref)

        val gamUnitIdOverridePref = Preference(requireContext())
        gamUnitIdOverridePref.title = "GAM Ad Unit ID Override"
        gamUnitIdOverridePref.summary = GamUnitIdOverrideProvider()
        gamUnitIdOverridePref.setOnPreferenceClickListener(GamUnitIdOverrideResetListener(gamUnitIdOverridePref))
        gamUnitIdOverridePref.isIconSpaceReserved = false
        gamCategory.addPreference(gamUnitIdOverridePref)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This is set before the screen and any keyed preference are created, so checkbox values
        // are stored in flipboard_settings and not in the default preferences file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        addFlintCategory(screen)
        addGamCategory(screen)

        preferenceScreen = screen
    }
}
