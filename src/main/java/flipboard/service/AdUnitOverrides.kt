/*
 * Keeps two debug overrides in the settings preferences, a GAM ad unit ID and an FLCPM value, and
 * shows the dialogs that edit them. Each override is a nullable property whose setter removes its
 * key on null, so reading it back gives null again. The unit ID dialog lists a no-override row,
 * then custom IDs stored as a string set, then the fixed test IDs, then an add row. Picking the
 * add row opens a text prompt, and closing that prompt reopens the list so the new ID shows. Both
 * dialogs call the caller's callback only when a stored override changes, except the FLCPM clear
 * button, which always calls it.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import core.util.toNumberStringOrNull
import flipboard.service.SettingsPreferences.settingsPrefs

/**
 * Manages overrides of the GAM ad unit ID and of the FLCPM.
 */
object AdUnitOverrides {
    /**
     * Fixed test IDs, shown in the unit ID list in this order; a typed ID that matches one of them
     * is not added to the custom set.
     */
    private val testUnitIds = linkedSetOf(
            "/YOUR_NETWORK_CODE/testing/celtra/celtra1",
            "/YOUR_NETWORK_CODE/testing/celtra/celtra2",
            "/YOUR_NETWORK_CODE/testing/celtra/celtra3",
            "/YOUR_NETWORK_CODE/testing/celtra/celtra4",
            "/YOUR_NETWORK_CODE/testing/celtra/celtra5",

            "/YOUR_NETWORK_CODE/testing/celtra/celtra6",
            "/YOUR_NETWORK_CODE/testing/celtra/celtra10",
            "/YOUR_NETWORK_CODE/testing/celtra/celtra19",
            "/YOUR_NETWORK_CODE/testing/celtra/celtra26",

            "/YOUR_NETWORK_CODE/testing/InMobi_Android_Test",
            "/YOUR_NETWORK_CODE/testing/facebook_testing",

            "/YOUR_NETWORK_CODE/testing/in_feed_video_optional",

            "/YOUR_NETWORK_CODE/testing/display_300_250",
            "/YOUR_NETWORK_CODE/testing/display_300_600",

            "/YOUR_NETWORK_CODE/testing/constructed_native",

            "/YOUR_NETWORK_CODE/adx_native_test",

            "/YOUR_NETWORK_CODE/testing/static_fsa",
            "/YOUR_NETWORK_CODE/testing/static_fsa_multilink",
            "/YOUR_NETWORK_CODE/testing/cinemaloop_vertical",
            "/YOUR_NETWORK_CODE/testing/cinemaloop_horizontal",

            "/YOUR_NETWORK_CODE/testing/MoPub_Briefing_300x250_Android_Mobile",
            "/YOUR_NETWORK_CODE/testing/MoPub_FlipBoard_Android_300x250_Mobile",
            "/YOUR_NETWORK_CODE/testing/MoPub_FlipBoard_Android_Native_Mobile",
            "/YOUR_NETWORK_CODE/testing/MoPub_Briefing_Native_Android_Mobile",

            "/6499/example/native",
            "/6499/example/native-video",
            "/6499/example/native-backfill",

            "/YOUR_NETWORK_CODE/testing/custom_template",

            "/YOUR_NETWORK_CODE/testing/troubleshoot/collection"
    )

    /**
     * Read from and written to preferences on every access with nothing cached in memory; a null
     * value removes the key, so the getter's null default applies again.
     */
    var flcpmOverride: String?
        get() = settingsPrefs.getString("pref_key_flcpm_override", null)
        set(value) {
            with(settingsPrefs.edit()) {
                if (value == null) {
                    remove("pref_key_flcpm_override")
                } else {
                    putString("pref_key_flcpm_override", value)
                }
                apply()
            }
        }

    var gamUnitIdOverride: String?
        get() = settingsPrefs.getString("pref_key_gam_unit_id_override", null)
        set(value) {
            with(settingsPrefs.edit()) {
                if (value == null) {
                    remove("pref_key_gam_unit_id_override")
                } else {
                    putString("pref_key_gam_unit_id_override", value)
                }
                apply()
            }
        }

    /**
     * Returns null when no custom ID has been saved yet, or after Reset has cleared the set.
     */
    private fun readCustomOverrideSet(): MutableSet<String>? {
        return settingsPrefs.getStringSet("pref_key_gam_unit_id_custom_overrides_set", null)
    }

    private fun writeCustomOverrideSet(set: Set<String>?) {
        with(settingsPrefs.edit()) {
            // Null clears both the set and its size entry, as the Reset button does.
            if (set == null) {
                remove("pref_key_gam_unit_id_custom_overrides_set")
                remove("pref_key_gam_unit_id_custom_overrides_set_size")
            } else {
                putStringSet("pref_key_gam_unit_id_custom_overrides_set", set)
                // The size entry changes along with the set, so the edit is always persisted
                putInt("pref_key_gam_unit_id_custom_overrides_set_size", set.size)
            }
            apply()
        }
    }

    private fun showCustomUnitIdInput(context: Context, onUnitIdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.base_1_4_dialog_edit_text, null)
        val editText = view.findViewById<EditText>(R.id.edit_text).apply {
            // Prefills the network prefix and puts the cursor after it, so only the rest of the
            // path needs typing.
            setText("/YOUR_NETWORK_CODE/", TextView.BufferType.EDITABLE)
            setSelection(text.length)
        }

        // Any dismissal, whether from OK, Cancel or tapping outside, reopens the unit ID list
        // through the dismiss listener; the list rereads the custom set, so a newly added ID
        // appears there but is not selected.
        val alertDialog = MaterialAlertDialogBuilder(context)
                .setTitle("Enter custom GAM unit ID")
                .setView(view)
                .setPositiveButton(R.string.ok_button) { _, _ ->
                    val unitId = editText.text.toString().trim().replace(" ", "")
                    // Spaces are already stripped, e.g. " /a/ b " becomes "/a/b"; IDs that are
                    // already test IDs are not stored, because the list shows them anyway.
                    if (!testUnitIds.contains(unitId)) {
                        // Starts a new set when none is stored, and the whole set is then written
                        // back.
                        val customOverrideSet = readCustomOverrideSet() ?: mutableSetOf()
                        customOverrideSet.add(unitId)
                        writeCustomOverrideSet(customOverrideSet)
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                .setOnDismissListener { showUnitIdOverrideDialog(context, onUnitIdOverrideChanged) }
                .create()
        // Asks for the keyboard to be shown as soon as the dialog opens.
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        alertDialog.show()
        editText.requestFocus()
    }

    /**
     * Edits the FLCPM override in a numeric field prefilled with the current value and fully
     * selected, so typing replaces it.
     */
    fun showFlcpmOverrideDialog(context: Context, onFlcpmOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.base_1_4_dialog_edit_text, null)
        val editText = view.findViewById<EditText>(R.id.edit_text).apply {
            setRawInputType(InputType.TYPE_CLASS_NUMBER)
            setText(flcpmOverride)
            selectAll()
        }

        val alertDialog = MaterialAlertDialogBuilder(context)
                .setTitle("Enter FLCPM override")
                .setView(view)
                .setPositiveButton(R.string.save_button) { _, _ ->
                    val flcpmOverride = editText.text.toString().trim().toNumberStringOrNull()
                    // The callback runs only when the parsed value differs from the stored one; a
                    // null result from parsing clears the override.
                    if (this.flcpmOverride != flcpmOverride) {
                        this.flcpmOverride = flcpmOverride
                        onFlcpmOverrideChanged()
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                .setNeutralButton(R.string.clear_button) { _, _ ->
                    this.flcpmOverride = null
                    // Clear always notifies, even when no override was stored.
                    onFlcpmOverrideChanged()
                }
                .create()
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        alertDialog.show()
        editText.requestFocus()
    }

    fun showUnitIdOverrideDialog(context: Context, onUnitIdOverrideChanged: () -> Unit) {
        // Index 0 is the no-override row and the last index is the add row; e.g. with two custom
        // IDs they sit at 1 and 2 and the test IDs follow. The linked set keeps insertion order
        // and drops duplicates.
        val unitIds = linkedSetOf("(No override)").apply {
            readCustomOverrideSet()?.let { addAll(it) }
            addAll(testUnitIds)
            add("(Add custom ad unit ID…)")
        }.toTypedArray()

        // With no override, row 0 is checked; a stored ID missing from the list gives indexOf -1,
        // so no row is checked.
        var selectedIndex = gamUnitIdOverride?.let { unitIds.indexOf(it) } ?: 0

        MaterialAlertDialogBuilder(context)
                .setTitle("Override GAM ad unit ID")
                .setSingleChoiceItems(unitIds, selectedIndex) { dialog, which ->
                    selectedIndex = which
                    // The add row is not a real ID: it closes this dialog and opens the text
                    // prompt, which reopens this list when it closes.
                    if (which == unitIds.lastIndex) {
                        dialog.dismiss()
                        showCustomUnitIdInput(context, onUnitIdOverrideChanged)
                    }
                }
                .setPositiveButton(R.string.apply_button) { _, _ ->
                    val unitIdOverride = if (selectedIndex == 0) null else unitIds.getOrNull(selectedIndex)
                    // Row 0 maps to null; the override is stored and reported only when it differs
                    // from the current value.
                    if (gamUnitIdOverride != unitIdOverride) {
                        gamUnitIdOverride = unitIdOverride
                        onUnitIdOverrideChanged()
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                .setNeutralButton("Reset") { _, _ ->
                    writeCustomOverrideSet(null)
                    // Every custom ID is dropped above; the override itself is cleared and
                    // reported only when one was set.
                    if (gamUnitIdOverride != null) {
                        gamUnitIdOverride = null
                        onUnitIdOverrideChanged()
                    }
                }
                .show()
    }
}
