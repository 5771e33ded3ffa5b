/*
 * On click, opens the ad override dialog; its callback resets the target's summary from
 * AdOverrideProvider, and returning true consumes the click.
 */
package flipboard.preference

import androidx.preference.Preference
import flipboard.service.DebugOverrides

class AdOverrideResetListener(private val target: Preference) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        val context = target.context
        DebugOverrides.showAdOverrideDialog(context) { target.summary = AdOverrideProvider() }
        return true
    }
}
