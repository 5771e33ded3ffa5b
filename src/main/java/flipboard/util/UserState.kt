/*
 * Returns 3 whenever the user's uid is anything but "0", and 0 otherwise.
 */
package flipboard.util

import flipboard.service.FlipboardManager

/** The user's state: 3 for a signed-in user who set the app up before, 0 for a new one. */
object UserState {
    fun getState(): Int = if (FlipboardManager.instance.user.uid != "0") 3 else 0
}
