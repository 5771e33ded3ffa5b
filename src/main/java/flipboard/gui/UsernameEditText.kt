/*
 * Provides a username field that validates its text and shows a gray or red helper message for the
 * result. Text changes go through a filter, a mapper, a 500 ms debounce and a switchMap stage,
 * which can replace lastResponse. validate() then applies local checks in a fixed order and
 * accepts a new name only when lastResponse covers exactly the current input and marks it
 * available. The result is cached in valid, which isValid() returns, and onStateChanged lets the
 * owner react.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.app.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import flipboard.toolbox.rx.SimpleObserver
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameEditText(context: Context, attrs: AttributeSet) : FLEditText(context, attrs) {
  companion object Validator {
    /**
     * matches() needs the whole string to be 3 to 15 letters, digits or underscores.
     */
    val usernamePattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
    /**
     * Allows 1 to 15 characters, so input that is still being typed can be checked.
     */
    private val partialUsernamePattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

    private fun matchesPattern(sequence: CharSequence): Boolean {
      return !sequence.isBlank() && usernamePattern.matcher(sequence).matches()
    }

    /**
     * A less strict pattern
     */
    fun getPartialPattern(): Pattern = partialUsernamePattern
  }

  private val colorGray by bindColor(R.color.gray_medium)
  private val colorRed by bindColor(R.color.brand_red)

  var lastResponse: CheckUsernameResponse? = null

  private var valid = true

  /**
   * Changing the setting re-runs validation and notifies the owner, since it decides whether an
   * empty field passes.
   */
  var allowEmptyInput = false
    set(value) {
      field = value
      validate()
      onStateChanged()
    }

  var onStateChanged = {}

  init {
    // Asks the keyboard for ASCII input to suit the pattern; assigning it replaces any other
    // imeOptions flags.
    imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
    textChanges()
        .doOnNext(TextChangeFilter(this))
        .map(TextChangeMapper.mapper)
        .debounce(500L, TimeUnit.MILLISECONDS)
        .switchMap(TextChangeSubscriber(this))
        .subscribe(SimpleObserver())
  }

  private fun showHelper(useGray: Boolean, messageId: Int, color: Int? = null) {
    helperText = context.getString(messageId)
    // An explicit color overrides useGray.
    setHelperTextColor(color ?: if (useGray) colorGray else colorRed)
  }

  override fun validate(): Boolean {
    val input = text.toString()
    // Reentering the current account username is accepted without a server check.
    val username = FlipboardManager.instance.user.getAccount("flipboard")?.username

    val lastResponse = lastResponse
    valid = if (input == username) {
      showHelper(true, R.string.username_current)
      true
    } else if (input.isEmpty()) {
      if (!allowEmptyInput) {
        showHelper(false, R.string.username_required)
        false
      } else {
        showHelper(true, R.string.username_optional)
        true
      }
    } else if (input.length < 3) {
      showHelper(false, R.string.username_too_short)
      false
    } else if (input.length > 15) {
      showHelper(false, R.string.username_too_long)
      false
    } else if (!matchesPattern(input)) {
      showHelper(false, R.string.username_invalid_characters)
      false
    } else if (input != lastResponse?.username) {
      showHelper(false, R.string.username_checking, colorGray)
      false
    } else if (!lastResponse!!.available) {
      showHelper(false, R.string.username_unavailable)
      false
    } else {
      showHelper(true, R.string.username_available)
      true
    }

    return valid
  }

  /**
   * Returns the result of the last validate() call without checking again.
   */
  override fun isValid(): Boolean {
    return valid
  }
}
