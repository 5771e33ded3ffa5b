/*
 * Text field whose isValid runs MaterialEditText's validate over the validators added to it;
 * subclasses may override isValid.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import com.rengwuxian.materialedittext.MaterialEditText

/** The app's text field: checks its text with the validators added to it and shows helper text below. */
open class FLEditText(context: Context, attrs: AttributeSet) : MaterialEditText(context, attrs) {
    open fun isValid(): Boolean = validate()
}
