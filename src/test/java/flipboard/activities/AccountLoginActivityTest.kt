/*
 * Drives the login activity as a caller would. A bare host activity calls startLoginForResult, and
 * the intent it records is built into the login activity. Helpers then fill the email, password
 * and details pages, waiting on the main looper for the server's replies. When the login finishes,
 * its result code and intent are handed back to the host through receiveResult, which is what
 * makes the callback passed to startLoginForResult fire with a LoginResult. Afterwards the tests
 * read the user from the manager and ask the server replacement directly whether a username is
 * taken.
 */
package flipboard.activities

import flipboard.awaitMain
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flipboard.app.R
import core.event.EventHub
import core.event.LoginSuccess
import flipboard.TestApp
import flipboard.gui.FLEditText
import flipboard.gui.UsernameEditText
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.time.Duration

/** J25: signing in and creating an account against the server replacement's accounts. */
@RunWith(RobolectricTestRunner::class)
class AccountLoginActivityTest {
    /**
     * An empty subclass gives a concrete activity that can start the login for a result.
     */
    class Host : FlipboardActivity()

    private fun Activity.text(id: Int) = findViewById<TextView>(id)
    /**
     * performClick returns false when the view has no click listener, so the assert fails the test
     * instead of silently doing nothing.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    /** The sign-in screen as startLoginForResult opens it from [host], on its email page. */
    private fun openEmailPage(host: Host): AccountLoginActivity {
        /**
         * Requires startLoginForResult to have been called on host already; otherwise there is no
         * recorded for-result intent to build from.
         */
        val started = shadowOf(host).nextStartedActivityForResult
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, started.intent).setup().get()
        login.click(R.id.account_login_email_button)
        return login
    }

    private fun enter(login: AccountLoginActivity, emailOrUsername: String, password: String) {
        login.text(R.id.account_login_username_or_email).text = emailOrUsername
        // The same next button is pressed twice. The first press sends only the identifier, and
        // the password field appears once the server answers. The second press submits the
        // password.
        login.click(R.id.account_login_email_next)
        awaitMain { login.findViewById<View>(R.id.account_login_password_layout).visibility == View.VISIBLE }
        login.text(R.id.account_login_password).text = password
        login.click(R.id.account_login_email_next)
    }

    private fun host() = Robolectric.buildActivity(Host::class.java).setup().get()

    /** Waits for [login] to close and hands its result to [host]. */
    private fun returnResult(login: AccountLoginActivity, host: Host) {
        // The 400 ms idle runs on every poll so that work posted after finish gets to run; the
        // also block still returns the isFinishing value read before it.
        awaitMain { login.isFinishing.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) } }
        // Robolectric does not deliver results between activities, so the login's result code and
        // intent are passed to the host here.
        shadowOf(host).receiveResult(Intent(host, AccountLoginActivity::class.java), shadowOf(login).resultCode, shadowOf(login).resultIntent)
    }

    /**
     * Queries the server replacement over HTTP, outside the app, and counts the name as free only
     * when the raw reply contains the available-true pair.
     */
    private fun isFree(username: String) =
        URL(TestApp.server.baseUrl() + "/v1/accounts/checkUsername?username=$username").readText().contains("\"available\":true")

    @Test
    fun newEmailCreatesAccountWithDetailsAndReturnsOk() {
        val host = host()
        var result: LoginResult? = null
        AccountLoginActivity.startLoginForResult(host, "settings") { result = it }
        // Subscribed before the login screen opens, so the events emitted during the whole flow
        // are recorded.
        val events = EventHub.getInstance().events().test()
        val login = openEmailPage(host)
        enter(login, "newbie@mail.example", "hunter22")

        val flipper = login.findViewById<android.widget.ViewFlipper>(R.id.account_login_view_flipper)
        // An unknown email leads to account creation. The flipper moves to the details page, and
        // by then the user is already no longer anonymous.
        awaitMain { flipper.displayedChild == SignInStep.DETAILS_INPUT.index }
        assertFalse(FlipboardManager.instance.user.isAnonymous())
        login.text(R.id.account_login_full_name).text = "New Bie"
        login.text(R.id.account_login_username).text = "newbie"
        awaitMain { login.findViewById<View>(R.id.account_login_details_next).isEnabled }
        login.click(R.id.account_login_details_next)
        returnResult(login, host)
        assertTrue(events.values().any { it is LoginSuccess })
        // The last flag is false here and true in the sign-in test below, where an existing
        // account signs in.
        assertEquals(LoginResult(Activity.RESULT_OK, true, true, false), result)
        val user = FlipboardManager.instance.user
        // A User rebuilt from the uid alone must carry the chosen username as well, not only the
        // live user object.
        assertEquals("newbie", User(user.uid).getAccount("flipboard")?.username)
        assertEquals("New Bie", user.getAccount("flipboard")?.name)
        assertEquals(user.uid, FlipboardManager.instance.prefs.getString("uid", null))
        assertFalse(isFree("newbie"))
    }

    @Test
    fun usernameFieldChecksLocallyThenOnTheServer() {
        val login = openEmailPage(host().also { AccountLoginActivity.startLoginForResult(it, "settings") {} })
        val field = login.findViewById<UsernameEditText>(R.id.account_login_username)
        // With empty input disallowed, the empty string shows the required message instead of
        // counting as valid.
        field.allowEmptyInput = false
        // Each input breaks a local rule: empty, 2 characters, 16 characters, and a space. The
        // helper text is therefore set synchronously, with no wait for the server.
        for ((input, helper) in listOf("" to "Username is required", "ab" to "Username is too short",
                "abcdefghijklmnop" to "Username is too long", "bad name" to "Use only letters, numbers and underscores")) {
            field.setText(input)
            assertEquals(helper, field.helperText.toString())
            assertFalse(field.isValid())
        }
        // A well-formed name shows the checking message at once, and the server's verdict arrives
        // later on the looper; reader is an existing account there, so it comes back taken.
        field.setText("reader")
        assertEquals("Checking availability…", field.helperText.toString())
        awaitMain { field.helperText.toString() == "Username is taken" }
        assertFalse(field.isValid())
        field.setText("fresh_name")
        awaitMain { field.helperText.toString() == "Username is available" }
        assertTrue(field.isValid())
    }

    @Test
    fun existingEmailOrUsernameSignsInWithTheRightPasswordOnly() {
        val host = host()
        var result: LoginResult? = null
        AccountLoginActivity.startLoginForResult(host, "settings") { result = it }
        val login = openEmailPage(host)
        enter(login, "reader@mail.example", "wrong")
        // The failure dialog appears only after the server's refusal reaches the main looper.
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Login failed", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Wrong email, username or password", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button opens the help page, whose address travels in the started intent's
        // url extra.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("https://help.service.example/account", shadowOf(login).nextStartedActivity.getStringExtra("extra_url"))
        assertTrue(FlipboardManager.instance.user.isAnonymous())

        // The failure dialog is closed before retrying on the same login screen, which keeps its
        // state.
        dialog.dismiss()
        // An uppercase username in the email field must still match the existing account, so the
        // lookup accepts either identifier regardless of case.
        enter(login, "READER", "secret123")
        returnResult(login, host)
        assertEquals(LoginResult(Activity.RESULT_OK, true, true, true), result)
        assertEquals("1001", FlipboardManager.instance.user.uid)
        assertEquals("Rea Der", FlipboardManager.instance.user.getAccount("flipboard")?.name)
    }

    @Test
    fun emptyFieldsShowTheirErrorsAndSocialButtonsReportUnavailable() {
        val login = openEmailPage(host().also { AccountLoginActivity.startLoginForResult(it, "settings") {} })
        login.text(R.id.account_login_username_or_email).text = "x"
        // The field is filled and then emptied so that a text change happens with empty input;
        // only then is the required error expected.
        login.text(R.id.account_login_username_or_email).text = ""
        assertEquals("This field is required", login.findViewById<TextInputLayout>(R.id.account_login_username_or_email_layout).error)
        assertFalse(login.findViewById<View>(R.id.account_login_email_next).isEnabled)
        val fullName = login.findViewById<FLEditText>(R.id.account_login_full_name)
        // validate() is called directly on the empty full-name field, so it reports false and sets
        // its error without the details page being shown.
        assertFalse(fullName.validate())
        assertEquals("This field is required", fullName.error)

        // Back leaves the email page for the first page, which holds the terms text and the
        // provider buttons.
        login.onBackPressed()
        val tos = login.text(R.id.account_login_tos) // J12: its Terms link opens the page under the link's title
        (tos.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java)[0] }.onClick(tos)
        assertEquals("Terms of use", Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(login).nextStartedActivity).setup().get().title.toString())
        assertEquals(View.GONE, login.findViewById<View>(R.id.account_login_facebook).visibility)
        // One provider button is hidden; the other stays visible but only reports in a dialog that
        // its sign-in is not available.
        login.click(R.id.account_login_twitter)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Signing in with Twitter is not available.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
