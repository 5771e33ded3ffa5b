/*
 * Base listener whose two callbacks do nothing, so a subclass overrides only the one it needs.
 */
package flipboard.gui

import android.view.View
import android.widget.AdapterView

/** A selection listener whose callbacks do nothing unless overridden. */
open class SimpleItemSelectedListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {}

    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
}
