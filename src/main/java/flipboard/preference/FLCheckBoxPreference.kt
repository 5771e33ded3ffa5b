/*
 * A checkbox preference that can show an info button: assigning clickMessage switches the widget
 * layout, and each bind wires the info_button found in that layout to a listener that shows the
 * message through ActivityHelper.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import flipboard.util.ActivityHelper
import flipboard.app.R

class FLCheckBoxPreference(context: Context) : CheckBoxPreference(context) {

    /**
     * Even a null assignment switches the widget layout, because the setter changes it on every
     * call.
     */
    var clickMessage: String? = null
        set(value) {
            field = value
            widgetLayoutResource = R.layout.checkbox_preference_info_widget
        }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(R.id.info_button)?.let { it.setOnClickListener(ClickListener(it, this)) }
    }

    private class ClickListener(private val anchorView: View, private val preference: FLCheckBoxPreference) : View.OnClickListener {
        /**
         * Does nothing when the preference's context is not an Activity.
         */
        override fun onClick(view: View) {
            (preference.context as? Activity)?.let {
                ActivityHelper.showMessage(it, preference.clickMessage)
            }
        }
    }
}
