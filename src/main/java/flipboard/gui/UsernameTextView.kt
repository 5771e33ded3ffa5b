/*
 * Shows the verified badge at the text's end whenever a verified type is given, whatever its
 * value, and clears every compound drawable when it is null.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.app.R

/** A person's name, followed by the verified badge when the account is verified. */
class UsernameTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    fun setVerifiedType(verifiedType: String?) =
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (verifiedType != null) R.drawable.ic_verified else 0, 0)
}
