package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen

/**
 * Builds the developer screen in code; the Flint category is added before GAM, so it appears
 * first.
 */
class DeveloperSettingsFragment() : PreferenceFragmentCompat() {

    private fun addFlintCategory(screen: PreferenceScreen) {
        val flintCategory = PreferenceCategory(N0())
        flintCategory.a1("Flint")
        flintCategory.J0(false)
        screen.h1(flintCategory)

        // AdOverrideProvider() calls the object's invoke, so a String is read once here; only the
        // click listener's dialog callback reads it again.
        val adOverridePref = Preference(N0())
        adOverridePref.a1("Ad override")
        adOverridePref.W0(AdOverrideProvider())
        adOverridePref.setOnPreferenceClickListener(AdOverrideResetListener(adOverridePref))
        adOverridePref.J0(false)
        flintCategory.h1(adOverridePref)

        val orderOverridePref = Preference(N0())
        orderOverridePref.a1("Order override")
        orderOverridePref.W0(OrderOverrideProvider())
        orderOverridePref.setOnPreferenceClickListener(OrderOverrideResetListener(orderOverridePref))
        orderOverridePref.J0(false)
        flintCategory.h1(orderOverridePref)
    }

    private fun addGamCategory(screen: PreferenceScreen) {
        val gamCategory = PreferenceCategory(N0())
        gamCategory.a1("GAM")
        gamCategory.J0(false)
        screen.h1(gamCategory)

        // Both GAM checkboxes store under these keys; renaming a key drops any value already saved
        // under the old key.
        val enableGamPref = CheckBoxPreference(N0())
        enableGamPref.L0("pref_key_enable_dfp_direct_request")
        enableGamPref.a1("Enable GAM direct request")
        enableGamPref.D0(false)
        enableGamPref.J0(false)
        gamCategory.h1(enableGamPref)

        val gamDebugMenuPref = CheckBoxPreference(N0())
        gamDebugMenuPref.L0("pref_key_enable_dfp_debug_menu_in_toolbar")
        gamDebugMenuPref.a1("Enable GAM debug menu in Toolbar overflow")
        gamDebugMenuPref.T0(false)
        gamDebugMenuPref.D0(false)
        // The listener offers to close the app after a toggle and returns true, so the new value
        // is kept.
        gamDebugMenuPref.setOnPreferenceChangeListener(DebugMenuToggleListener(gamDebugMenuPref))
        gamDebugMenuPref.J0(false)
        gamCategory.h1(gamDebugMenuPref)

        val gamUnitIdOverridePref = Preference(N0())
        gamUnitIdOverridePref.a1("GAM Ad Unit ID Override")
        gamUnitIdOverridePref.W0(GamUnitIdOverrideProvider())
        gamUnitIdOverridePref.setOnPreferenceClickListener(GamUnitIdOverrideResetListener(gamUnitIdOverridePref))
        gamUnitIdOverridePref.J0(false)
        gamCategory.h1(gamUnitIdOverridePref)
    }

    /**
     * The order of the add calls is the order of categories on screen.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        s3().r("flipboard_settings")
        val screen = s3().a(N0())
        addFlintCategory(screen)
        addGamCategory(screen)

        D3(screen)
    }
}
