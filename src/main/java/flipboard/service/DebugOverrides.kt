/*
 * Stores developer overrides for the Flint base URL, an order value and an ad value in the shared
 * settings preferences, and shows dialogs to edit them. Each override is a nullable property or
 * getter and setter pair in which null removes the key, so readers fall back to their defaults.
 * Each dialog reads the current value, writes the new value on confirm and calls the caller's
 * callback only when the stored or effective value changes. The base URL list and the custom URL
 * entry dialog pass control back and forth. Choosing the last list item opens the entry dialog,
 * and dismissing that dialog reopens the list.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import flipboard.app.R
import app.util.nullIfEmpty
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object DebugOverrides {
    /**
     * Returned by getBaseUrl whenever no override is stored, and shown in the first entry of the
     * base URL list.
     */
    @JvmStatic
    val defaultBaseUrl: String = "https://main.sample.example"
    /**
     * Null means no override. Assigning null removes the key instead of storing null, so the
     * getter then yields null again.
     */
    private var baseUrlOverride: String?
        get() = SettingsPreferences.settingsPrefs.getString("pref_key_flint_base_url_override", null)
        set(value) {
            SettingsPreferences.settingsPrefs.edit {
                if (value == null) {
                    remove("pref_key_flint_base_url_override")
                } else {
                    putString("pref_key_flint_base_url_override", value)
                }
            }
        }

    /**
     * Holds user-added base URLs as a string set. The entry count is written under a second key,
     * and both keys are removed together when the set is null.
     */
    private var customOverrides: MutableSet<String>?
        get() = SettingsPreferences.settingsPrefs.getStringSet("pref_key_flint_base_url_custom_overrides_set", null)
        set(value) {
            SettingsPreferences.settingsPrefs.edit {
                if (value == null) {
                    remove("pref_key_flint_base_url_custom_overrides_set")
                    remove("pref_key_flint_base_url_custom_overrides_set_size")
                } else {
                    putStringSet("pref_key_flint_base_url_custom_overrides_set", value)
                    putInt("pref_key_flint_base_url_custom_overrides_set_size", value.size)
                }
            }
        }
    /**
     * Insertion order fixes the order of the presets in the base URL list. The custom entry dialog
     * also checks this set, so a custom URL equal to a preset is never stored.
     */
    private val presetBaseUrls: LinkedHashSet<String> = linkedSetOf(
        "https://main.sample.example",
        "https://staging.sample.example",
    )

    /**
     * Gives the effective URL: the stored override if there is one, otherwise the default.
     */
    @JvmStatic
    fun getBaseUrl(): String = baseUrlOverride ?: defaultBaseUrl

    fun getOrderOverride(): String? = SettingsPreferences.settingsPrefs.getString("order_override", null)

    /**
     * Null removes the key and any other value stores it, in the same way as the base URL setter.
     */
    fun setOrderOverride(orderOverride: String?) {
        SettingsPreferences.settingsPrefs.edit {
            if (orderOverride == null) {
                remove("order_override")
            } else {
                putString("order_override", orderOverride)
            }
        }
    }

    fun getAdOverride(): String? = SettingsPreferences.settingsPrefs.getString("ad_override", null)

    fun setAdOverride(adOverride: String?) {
        SettingsPreferences.settingsPrefs.edit {
            if (adOverride == null) {
                remove("ad_override")
            } else {
                putString("ad_override", adOverride)
            }
        }
    }

    fun showAdOverrideDialog(context: Context, onAdOverrideChanged: () -> Unit) {
        val layout = View.inflate(context, R.layout.dialog_edit_text, null)
        val input = layout.findViewById<EditText>(R.id.edit_text).apply {
            setText(getAdOverride())
            selectAll()
        }
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("Enter ad override")
            .setView(layout)
            .setPositiveButton(R.string.ok_button) { _, _ ->
                val newValue = input.text.toString().trim().nullIfEmpty()
                // nullIfEmpty turns blank input into null, so saving an empty field clears the
                // override. The callback fires only when the value actually differs from the
                // stored one.
                if (newValue != getAdOverride()) {
                    setAdOverride(newValue)
                    onAdOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.clear_button) { _, _ ->
                setAdOverride(null)
                // Clear calls the callback even when no override was set.
                onAdOverrideChanged()
            }
            .create()
        // Asks for the keyboard to open with the dialog. Focus is requested after show so the text
        // field receives it.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }

    fun showOrderOverrideDialog(context: Context, onOrderOverrideChanged: () -> Unit) {
        val layout = View.inflate(context, R.layout.dialog_edit_text, null)
        val input = layout.findViewById<EditText>(R.id.edit_text).apply {
            // Asks for a numeric keyboard, but the value is still stored as a string.
            setRawInputType(InputType.TYPE_CLASS_NUMBER)
            setText(getOrderOverride())
            selectAll()
        }
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("Enter order override")
            .setView(layout)
            .setPositiveButton(R.string.ok_button) { _, _ ->
                val newValue = input.text.toString().trim().nullIfEmpty()
                if (newValue != getOrderOverride()) {
                    setOrderOverride(newValue)
                    onOrderOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.clear_button) { _, _ ->
                setOrderOverride(null)
                onOrderOverrideChanged()
            }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }

    fun showBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // Builds the options in this order: the default label at index 0, then custom URLs, then
        // presets, then the add entry last. The set drops a custom URL that equals a preset. With
        // no custom URLs this gives [default label, main, staging, add], with lastIndex 3.
        val options = LinkedHashSet<String>().apply {
            add("(Follow app default):\n$defaultBaseUrl")
            customOverrides?.let { addAll(it) }
            addAll(presetBaseUrls)
            add("(Add custom URL…)")
        }.toTypedArray()
        // Preselects the position of the stored override, for example 2 when the override is the
        // staging preset. With no override, index 0 (follow the default) is checked.
        var selectedIdx = baseUrlOverride?.let(options::indexOf) ?: 0

        MaterialAlertDialogBuilder(context)
            .setTitle("Override Flint base URL")
            .setSingleChoiceItems(options, selectedIdx) { dialog, which ->
                selectedIdx = which
                // Picking the last item closes this dialog and opens URL entry, which reopens this
                // list when it is dismissed.
                if (which == options.lastIndex) {
                    dialog.dismiss()
                    showCustomBaseUrlEntry(context, onBaseUrlChanged)
                }
            }
            .setPositiveButton(R.string.done_button) { _, _ ->
                val oldUrl = getBaseUrl()

                // Index 0 holds the label, not a URL, so it maps to no override.
                baseUrlOverride = if (selectedIdx == 0) {
                    null
                } else {
                    options.getOrNull(selectedIdx)
                }

                // Compares effective URLs, so switching from no override to an override equal to
                // the default does not call the callback.
                if (oldUrl != getBaseUrl()) {
                    onBaseUrlChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton("Reset") { _, _ ->
                customOverrides = null
                // getBaseUrl depends only on baseUrlOverride, so reading it after the custom URLs
                // are cleared still gives the URL from before the reset.
                val oldUrl = getBaseUrl()

                baseUrlOverride = null

                if (oldUrl != getBaseUrl()) {
                    onBaseUrlChanged()
                }
            }
            .show()
    }

    private fun showCustomBaseUrlEntry(context: Context, onBaseUrlChanged: () -> Unit) {
        val layout = View.inflate(context, R.layout.dialog_edit_text, null)
        val input = layout.findViewById<EditText>(R.id.edit_text).apply {
            setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
            setText("https://" + ".sample.example", TextView.BufferType.EDITABLE)
            // place the cursor right after the scheme
            setSelection(8)
        }
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("Enter custom Flint base URL")
            .setView(layout)
            .setPositiveButton(R.string.add_button) { _, _ ->
                val newBaseUrl = input.text.toString().trim()
                // Rejects text that OkHttp cannot parse as an http or https URL. A toast is shown
                // and nothing is stored.
                if (newBaseUrl.toHttpUrlOrNull() == null) {
                    Toast.makeText(context, "Custom Flint base URL is invalid!", Toast.LENGTH_LONG).show()
                } else if (newBaseUrl !in presetBaseUrls) {
                    // Adds the URL to the stored set, or to a new ordered set, and writes it back
                    // so the setter also updates the size key. The new URL is not selected as the
                    // override.
                    customOverrides = (customOverrides ?: linkedSetOf()).also {
                        it.add(newBaseUrl)
                    }
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setOnDismissListener {
                // Runs after add, cancel or invalid input alike, and rebuilds the list so a newly
                // added URL appears in it.
                showBaseUrlDialog(context, onBaseUrlChanged)
            }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }
}
