/*
 * Holds the content guide state. Fetching loads the cached guide file, parses it, stores its
 * editions and current edition, and posts each result on contentGuideSubject. The chosen edition's
 * language and locale are kept in settings prefs. The sentinel "use_system_default" removes those
 * keys, so the getters fall back to the device locale. The picker dialog puts a system-default
 * entry first. A pick moves the current flag, saves the language and locale, runs the callback,
 * fetches the guide again and refreshes FlipboardManager.
 */
package flipboard.service

import android.content.Context
import android.content.DialogInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import core.util.rx.EventStream
import core.util.rx.NullableValue
import flipboard.toolbox.rx.SimpleObserver
import flipboard.app.LocaleUtils
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import io.reactivex.rxjava3.core.Observable
import java.util.Locale

object ContentGuideManager {
    private val editionsSubject = EventStream<ContentGuideResult> ()

    @JvmStatic
    val contentGuideSubject: EventStream<ContentGuideResult>
        get() = editionsSubject

    @JvmStatic
    fun fetchContentGuide(): Observable<NullableValue<ConfigContentGuide>> {
        // Load results are parsed into a guide that may be empty. A non-empty guide updates the
        // editions and is posted. Errors are logged and still reach the subscriber.
        return StaticFileCache.getOrCreate(ContentGuideSource.CONTENT_GUIDE).load()
                .map(ContentGuideParser)
                .doOnNext(ContentGuideUpdater)
                .doOnError(ContentGuideErrorLogger)
    }

    /**
     * Empty until ContentGuideUpdater sets it, so until then the picker shows only the
     * system-default entry.
     */
    var editions: List<ConfigEdition> = emptyList()

    @JvmStatic
    var currentEdition: ConfigEdition? = null

    /**
     * Falls back to the default locale's part before the first underscore, e.g. "en_US" gives
     * "en". A locale with no underscore is used whole.
     */
    @JvmStatic
    var contentGuideLanguage: String
        get() = SettingsPreferences.settingsPrefs.getString("content_guide_language", null) ?: LocaleUtils.defaultLocale().substringBefore('_')
        set(value) {
            SettingsPreferences.settingsPrefs.edit().let {
                // The sentinel clears the stored key instead of saving it, so the getter falls
                // back to the device locale again.
                if (value == "use_system_default") it.remove("content_guide_language") else it.putString("content_guide_language", value)
            }.apply()
        }

    /**
     * Same storage rule as contentGuideLanguage, but the fallback is the full default locale
     * string.
     */
    @JvmStatic
    var contentGuideLocale: String
        get() = SettingsPreferences.settingsPrefs.getString("content_guide_locale", null) ?: LocaleUtils.defaultLocale()
        set(value) {
            SettingsPreferences.settingsPrefs.edit().let {
                if (value == "use_system_default") it.remove("content_guide_locale") else it.putString("content_guide_locale", value)
            }.apply()
        }

    @JvmStatic
    fun showEditionPicker(context: Context) {
        showEditionPickerWithCallback(context)
    }

    @JvmStatic
    fun showEditionPickerWithCallback(context: Context, callback: (() -> Unit)? = null) {
        // A first entry whose sentinel language and locale, when chosen, clear both stored
        // preferences.
        val systemDefault = ConfigEdition().apply {
            displayName = context.getString(R.string.current_edition_default)
            language = "use_system_default"
            locale = "use_system_default"
        }

        val editions = ContentGuideManager.editions.toMutableList()
        editions.add(0, systemDefault)

        val editionNames = editions.map { it.displayName ?: "" }.toTypedArray<CharSequence>()
        // Preselects the first edition flagged current; if none is flagged, index 0, the
        // system-default entry.
        val current = editions.withIndex().firstOrNull { it.value.currentEdition } ?: IndexedValue(0, systemDefault)

        MaterialAlertDialogBuilder(context)
                .setTitle(R.string.current_edition_title)
                .setSingleChoiceItems(editionNames, current.index, DialogInterface.OnClickListener { dialog, which ->
                    current.value.currentEdition = false
                    // The old selection's flag is cleared first, so it no longer reads as current
                    // once the new one is flagged.
                    val editionAt = editions[which].apply { currentEdition = true }

                    contentGuideLanguage = editionAt.language
                    contentGuideLocale = editionAt.locale
                    ContentGuideManager.currentEdition = editionAt
                    callback?.invoke()
                    // Fetches the guide again; when it parses, ContentGuideUpdater replaces
                    // editions and currentEdition from the new data.
                    ContentGuideManager.fetchContentGuide().subscribe(SimpleObserver())
                    FlipboardManager.instance.refreshObservable().subscribe()

                    dialog.dismiss()
                })
                .show()
    }
}
