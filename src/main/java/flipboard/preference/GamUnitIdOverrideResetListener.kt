/*
 * On click, opens the unit ID override dialog; its callback resets the target's summary from
 * GamUnitIdOverrideProvider, and returning true consumes the click.
 */
package flipboard.preference

import androidx.preference.Preference
import flipboard.service.AdUnitOverrides

class GamUnitIdOverrideResetListener(private val target: Preference) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        val context = target.context
        AdUnitOverrides.showUnitIdOverrideDialog(context) {
            target.summary = GamUnitIdOverrideProvider()
        }
        return true
    }
}
