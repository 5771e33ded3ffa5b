/*
 * Caches the server's list of local TV locations and keeps the user's choice as a list position in
 * user preferences. fetchLocations fills the cache only when its result is subscribed to and
 * emits. Until then the cache is empty, and getDefaultIndex gives -1.
 */
package flipboard.util

import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import io.reactivex.rxjava3.core.Observable

/** The places local TV can be watched for, from the server, and the one the user chose. */
object LocalTvManager {
    private const val KEY_SELECTED = "pref_key_local_tv_selected_index"
    private var locations: List<Location> = emptyList()

    fun fetchLocations(): Observable<List<Location>> =
        FlipboardManager.instance.flapClient.api.localTvLocations().doOnNext { locations = it }

    /** The chosen location's index, or -1. */
    fun getSelectedIndex() = SettingsPreferences.userPrefs.getInt(KEY_SELECTED, -1)

    /**
     * Stored as a position, not an id, so it points at whatever location sits at that position in
     * the latest list.
     */
    fun setSelectedIndex(index: Int) = SettingsPreferences.userPrefs.edit().putInt(KEY_SELECTED, index).apply()

    /** The index of the location the server suggests, or -1. */
    fun getDefaultIndex() = locations.indexOfFirst { it.isDefault }

    /** A place and the section of its local news. */
    class Location(val title: String, val remoteId: String, val service: String?, val isDefault: Boolean)
}
