package flipboard.activities

import androidx.fragment.app.Fragment

/** Base of the app's fragments. */
open class BaseFragment : Fragment() {
    fun getFlipboardActivity(): FlipboardActivity? = activity as? FlipboardActivity
}
