/*
 * Builds a screen with one row per account in a copy of the user's state, read once when the
 * preferences are created, so later account changes do not show until it is rebuilt.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.FlipboardManager
import flipboard.service.ServiceRegistry

/** The services connected to the user's account, as the server lists them. */
class AccountsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceScreen = preferenceManager.createPreferenceScreen(requireContext()).apply {
            FlipboardManager.instance.user.stateCopy.state.accounts.forEach { account ->
                addPreference(Preference(requireContext()).apply {
                    // Falls back to the raw service id when the registry does not know the
                    // service.
                    title = ServiceRegistry.servicesById[account.service]?.displayName() ?: account.service
                    summary = account.name
                    isIconSpaceReserved = false
                })
            }
        }
    }
}
