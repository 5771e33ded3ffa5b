/*
 * Builds a cache settings screen in code with a location list, a size list and a clear-cache
 * action, stored under "flipboard_settings". The enums define the valid choices, and the fragment
 * writes their strings to preferences. The companion reads those strings back from
 * SettingsPreferences.settingsPrefs and maps a missing or unknown value to external storage and
 * 128MB. getCacheSummary joins both into a label such as "<external label>, 128MB".
 */
package flipboard.preference

import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import flipboard.util.AccountUtil
import flipboard.app.R

/**
 * Fragment for cache settings.
 */
class CacheSettingsFragment : PreferenceFragmentCompat() {
    /**
     * The stored value is displayName, not sizeMegabytes. Renaming a displayName leaves saved
     * values unmatched, and getCacheSize then falls back to MB_128.
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB")
    }

    /**
     * The preference stores location; the label is resolved from displayNameResId.
     */
    enum class CacheLocation(val location: String, val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", R.string.storage_external),
        INTERNAL_STORAGE("internal", R.string.storage_internal)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val prefScreen = preferenceManager.createPreferenceScreen(requireContext())

        // Cache Location Preference
        val cacheLocation = ListPreference(requireContext()).apply {
            this.key = "cache_location"
            setTitle(R.string.cache_location_title)
            setDialogTitle(R.string.cache_location_title)
            // Entries and entryValues are mapped from the same enum order, so index i in both
            // refers to the same location.
            entries = CacheLocation.entries.map { getString(it.displayNameResId) }.toTypedArray()
            entryValues = CacheLocation.entries.map { it.location }.toTypedArray()
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDefaultValue(CacheLocation.EXTERNAL_STORAGE.location)
            isIconSpaceReserved = false
        }
        prefScreen.addPreference(cacheLocation)

        // Cache Size Preference
        val cacheSize = ListPreference(requireContext()).apply {
            this.key = "cache_size"
            setTitle(R.string.cache_size_title)
            setDialogTitle(R.string.cache_size_title)
            entries = CacheSize.entries.map { it.displayName }.toTypedArray()
            entryValues = CacheSize.entries.map { it.displayName }.toTypedArray()
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDefaultValue(CacheSize.MB_128.displayName)
            isIconSpaceReserved = false
        }
        prefScreen.addPreference(cacheSize)

        // Clear Cache Preference
        val clearCache = Preference(requireContext()).apply {
            setTitle(R.string.cache_clear_title)
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The cache is cleared only on the positive button. The negative button has no
                // listener and just dismisses. Returning true marks the click as handled.
                MaterialAlertDialogBuilder(this.context)
                    .setTitle(R.string.cache_clear_title)
                    .setMessage(R.string.cache_clear_message)
                    .setPositiveButton(R.string.confirm) { _, _ ->
                        AccountUtil.clearCache()
                        Toast.makeText(this.context, R.string.cache_cleared_toast, Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
                true
            }
            isIconSpaceReserved = false
        }
        prefScreen.addPreference(clearCache)

        preferenceScreen = prefScreen
    }

    companion object {
        /**
         * Gets the current cache location from preferences
         */
        fun getCacheLocation(): CacheLocation {
            // The default argument covers a missing key. The find covers a stored string that
            // matches no enum, for example "sd", which yields EXTERNAL_STORAGE.
            val locationString = SettingsPreferences.settingsPrefs.getString("cache_location", CacheLocation.EXTERNAL_STORAGE.location)
            return CacheLocation.entries.find { it.location == locationString } ?: CacheLocation.EXTERNAL_STORAGE
        }

        /**
         * Gets the current cache size from preferences
         */
        fun getCacheSize(): CacheSize {
            val sizeString = SettingsPreferences.settingsPrefs.getString("cache_size", CacheSize.MB_128.displayName)
            return CacheSize.entries.find { it.displayName == sizeString } ?: CacheSize.MB_128
        }

        /**
         * Gets a description of the current cache settings
         */
        fun getCacheSummary(): String {
            // It uses the application context from FlipboardManager, so it needs no fragment
            // instance.
            val context = FlipboardManager.instance.appContext
            return "${context.getString(getCacheLocation().displayNameResId)}, ${getCacheSize().displayName}"
        }
    }
}
