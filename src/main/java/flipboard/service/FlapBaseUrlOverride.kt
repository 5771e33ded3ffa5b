/*
 * Lets a user choose, through a dialog, which Flap service base URL the app uses, and saves that
 * choice in the settings preferences. The main dialog lists a follow-default entry, the saved
 * custom URLs, the built-in URLs and an add-custom entry. Its listeners share one selected index
 * and write either the override or the custom-URL set. Choosing the add-custom entry opens a
 * text-entry dialog, and closing that dialog reopens the main dialog with a rebuilt list.
 */
package flipboard.service

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Object used for overriding the Flap service base url.
 */
object FlapBaseUrlOverride {

    /**
     * The base url to use: the stored override if there is one, else the default.
     */
    @JvmStatic
    val baseUrl: String
        get() = _baseUrl

    /**
     * A linked set keeps insertion order, so first() is always the main URL, which is the fallback
     * when no override is stored.
     */
    private val defaultBaseUrls =
        linkedSetOf("https://main.service.example",
            "https://alt.service.example",
            "https://preview.service.example")
    /**
     * Preferences are read again on each access, so a newly written override takes effect at once.
     */
    private val _baseUrl: String
        get() = readBaseUrlOverride() ?: defaultBaseUrls.first()

    private const val customOverridesKey = "pref_key_flap_base_url_custom_overrides_set"
    private const val baseUrlOverrideKey = "pref_key_flap_base_url_override"

    /**
     * Null removes the key, so baseUrl falls back to the default. apply() updates the in-memory
     * preferences immediately, which lets the listeners compare baseUrl right after this call.
     */
    private fun writeBaseUrlOverride(baseUrl: String?) {
        val editor = SettingsPreferences.settingsPrefs.edit()
        if (baseUrl == null) {
            // No override, use default
            editor.remove(baseUrlOverrideKey)
        } else {

            // Set the override
            editor.putString(baseUrlOverrideKey, baseUrl)
        }
        editor.apply()
    }

    private fun readBaseUrlOverride(): String? {
        return SettingsPreferences.settingsPrefs.getString(baseUrlOverrideKey, null)
    }

    /**
     * Null removes both the set and its stored size.
     */
    private fun writeCustomOverrides(overrides: Set<String>?) {
        val editor = SettingsPreferences.settingsPrefs.edit()
        if (overrides == null) {
            editor.remove(customOverridesKey)
            editor.remove("pref_key_flap_base_url_custom_overrides_set_size")
        } else {
            editor.putStringSet(customOverridesKey, overrides)
            editor.putInt("pref_key_flap_base_url_custom_overrides_set_size", overrides.size)
        }
        editor.apply()
    }

    private fun readCustomOverrides(): MutableSet<String>? {
        return SettingsPreferences.settingsPrefs.getStringSet(customOverridesKey, null)
    }

    private fun showCustomUrlDialog(
        context: Context, onBaseUrlChanged: () -> Unit
    ) {
        val contentView = View.inflate(context, R.layout.edit_text_dialog, null)
        val editText = contentView.findViewById<EditText>(R.id.edit_text)
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val urlPrefix = "https://"
        val urlSuffix = ".service.example"
        editText.setText(urlPrefix + urlSuffix, TextView.BufferType.EDITABLE)
        // place the cursor right after the scheme
        editText.setSelection(urlPrefix.length)


        // The dismiss listener runs after confirm, cancel or back alike. It reopens the main
        // dialog, so a newly saved URL shows up in the list.
        val dialog = MaterialAlertDialogBuilder(context).setTitle("Enter custom Flap base URL").setView(contentView)
            .setPositiveButton(R.string.confirm_button, CustomUrlInputListener(editText, context))
            .setNegativeButton(R.string.cancel_button, null).setOnDismissListener(BaseUrlDismissListener(context, onBaseUrlChanged))
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.requestFocus()
    }

    fun showBaseUrlOverrideDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val appDefault = "(Follow app default):\nhttps://main.service.example"
        // mutableSetOf keeps insertion order and drops duplicates, so index 0 is always the
        // follow-default label and the last index is always the add-custom entry. With one saved
        // URL the list is: label, custom URL, three defaults, add-custom, at indexes 0 to 5.
        val urlSet = mutableSetOf(appDefault)
        readCustomOverrides()?.let { urlSet.addAll(it) }
        urlSet.addAll(defaultBaseUrls)
        urlSet.add("(Add custom URL\u2026)")
        val urls = urlSet.toTypedArray()
        // shared by the choice and apply listeners
        val selectedItem = Ref.IntRef()
        // With no override the index stays 0, which checks the follow-default entry. indexOf gives
        // -1 if the stored URL is not in the list.
        if (readBaseUrlOverride() != null) {
            selectedItem.element = urls.indexOf(readBaseUrlOverride())
        }
        MaterialAlertDialogBuilder(context).setTitle("Override Flap base URL").setSingleChoiceItems(urls, selectedItem.element, BaseUrlChoiceListener(selectedItem, urls, context, onBaseUrlChanged)).setPositiveButton(R.string.apply_button, BaseUrlApplyListener(selectedItem, urls, onBaseUrlChanged))
            .setNegativeButton(R.string.cancel_button, null).setNeutralButton("Reset", BaseUrlResetListener(onBaseUrlChanged)).show()
    }

    /**
     * Index 0 clears the override, and so does -1, because getOrNull returns null for it. The
     * callback fires only if the effective URL changed, so choosing the main URL while already
     * following the default fires nothing.
     */
    private class BaseUrlApplyListener(
        private val selectedItem: Ref.IntRef, private val urls: Array<String>, private val onBaseUrlChanged: () -> Unit
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            val prevBaseUrl = baseUrl
            writeBaseUrlOverride(if (selectedItem.element == 0) null else urls.getOrNull(selectedItem.element))
            if (prevBaseUrl != baseUrl) {
                onBaseUrlChanged()
            }
        }
    }

    /**
     * Drops the saved custom URLs and the override, and notifies only if the effective URL
     * changes.
     */
    private class BaseUrlResetListener(
        private val onBaseUrlChanged: () -> Unit
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            writeCustomOverrides(null)
            val prevBaseUrl = baseUrl
            writeBaseUrlOverride(null)
            if (prevBaseUrl != baseUrl) {
                onBaseUrlChanged()
            }
        }
    }

    /**
     * The input is trimmed and must parse as an http or https URL; otherwise a toast shows and
     * nothing is saved. A valid URL is only added to the custom list; the user must then select
     * and apply it in the reopened dialog.
     */
    private class CustomUrlInputListener(
        private val dialogEditText: EditText, private val context: Context
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            val baseUrl = dialogEditText.text.toString().trim()
            if (baseUrl.toHttpUrlOrNull() == null) {
                Toast.makeText(context, "Custom Flap base URL is invalid!", Toast.LENGTH_LONG).show()
            } else if (!defaultBaseUrls.contains(baseUrl)) {
                val overrides = readCustomOverrides() ?: mutableSetOf()
                overrides.add(baseUrl)
                writeCustomOverrides(overrides)
            }
        }
    }

    /**
     * Only records the tapped index for the apply button. The last entry is the exception: it
     * closes this dialog and opens the custom URL dialog.
     */
    private class BaseUrlChoiceListener(
        private val selectedItem: Ref.IntRef, private val urls: Array<String>, private val context: Context, private val onBaseUrlChanged: () -> Unit
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            selectedItem.element = which
            if(selectedItem.element == urls.lastIndex) {
                dialog.dismiss()
                showCustomUrlDialog(context, onBaseUrlChanged)
            }
        }
    }

    private class BaseUrlDismissListener(
        private val context: Context, private val onBaseUrlChanged: () -> Unit
    ) : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface?) {
            showBaseUrlOverrideDialog(context, onBaseUrlChanged)
        }
    }
}
