/*
 * Runs the account sign-in and sign-up flow as one activity whose content is a ViewFlipper, with
 * pages chosen by SignInStep.index: sign-in choices, an identifier-and-password form, and a
 * profile details form. The current page and form step live in LoginViewModel, which is obtained
 * through ViewModelProvider and so outlives configuration changes. Text watchers set field errors,
 * and those errors decide whether the next buttons are enabled. Password sign-in goes through
 * SignInTracker, and social sign-in goes through SocialLoginHelper. Both end in finishLogin or in
 * the details page for new users, and the pref_pending_account_details flag lets a later launch
 * resume that page.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import com.rengwuxian.materialedittext.validation.METValidator
import com.rengwuxian.materialedittext.validation.RegexpValidator
import flipboard.app.R
import core.event.EventHub
import core.event.LoginSuccess
import flipboard.toolbox.TextFormatter
import core.util.ViewUtils
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.SimpleObserver
import core.util.subscribeOnIo
import flipboard.gui.AvatarChooserComponent
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.bindColor
import flipboard.gui.bindInteger
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.section.AuthorAvatars
import flipboard.model.UserInfo
import flipboard.service.AlertHelper
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.login.SmartLockCallbacks.SmartLockListener
import flipboard.service.login.SocialLoginHelper
import flipboard.service.login.SocialLoginListener
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtil
import flipboard.util.ConnectivityUsage
import flipboard.util.FlipboardNavigator
import flipboard.util.LoginTracker
import flipboard.util.SignInTracker
import flipboard.util.SignInTracker.SignInListener
import flipboard.util.SignInTracker.SignInMethod
import flipboard.util.SignInTracker.UserCredential

/**
 * Serves as the SignInListener for credential and social-token sign-ins (onSignedIn,
 * onSignInFailed) and as the SocialLoginListener that SocialLoginHelper calls back with tokens,
 * errors and cancellations.
 */
class AccountLoginActivity : FlipboardActivity(), SignInListener, SocialLoginListener {

    // The view flipper is itself the content layout, so both bind to the same view.
    private val contentLayout: View by bindView(R.id.account_login_view_flipper)
    private val viewFlipper: ViewFlipper by bindView(R.id.account_login_view_flipper)
    /**
     * onCreate inflates this stub before it touches skipButton, the header views or the sign-in
     * buttons.
     */
    private val buttonsViewStub: ViewStub by bindView(R.id.account_login_buttons_stub)
    private val buttonsViewStubNew: ViewStub by bindView(R.id.account_login_buttons_stub_new)
    private val skipButton: View by bindView(R.id.account_login_buttons_skip)

    private val buttonsHeaderTextView: TextView by bindView(R.id.account_login_buttons_header)
    private val buttonsSubheaderTextView: TextView by bindView(R.id.account_login_buttons_subheader)
    private val emailButton: IconButton by bindView(R.id.account_login_email_button)
    private val googleSsoButton: View by bindView(R.id.account_login_google)
    private val facebookSsoButton: View by bindView(R.id.account_login_facebook)
    private val twitterSsoButton: View by bindView(R.id.account_login_twitter)
    private val samsungSsoButton: View by bindView(R.id.account_login_samsung)
    private val tosAndPrivacyTextView: TextView by bindView(R.id.account_login_tos)

    private val emailHeaderTextView: TextView by bindView(R.id.account_login_email_header)
    private val emailSubheaderTextView: TextView by bindView(R.id.account_login_email_subheader)
    /**
     * The error on this layout also acts as the identifier's validity flag, which the next-button
     * watcher reads.
     */
    private val usernameOrEmailInputLayout: TextInputLayout by bindView(R.id.account_login_username_or_email_layout)
    private val usernameOrEmailEditText: EditText by bindView(R.id.account_login_username_or_email)

    private val avatarImageView: ImageView by bindView(R.id.account_login_avatar)
    private val fullNameEditText: FLEditText by bindView(R.id.account_login_full_name)
    private val usernameEditText: UsernameEditText by bindView(R.id.account_login_username)

    /**
     * As with the identifier layout, a null error here means the password is acceptable for the
     * current step.
     */
    private val passwordInputLayout: TextInputLayout by bindView(R.id.account_login_password_layout)
    private val passwordEditText: EditText by bindView(R.id.account_login_password)
    private val helpLinkTextView: TextView by bindView(R.id.account_login_help_link)
    private val emailNextButton: IconButton by bindView(R.id.account_login_email_next)

    private lateinit var avatarChooserComponent: AvatarChooserComponent
    private val detailsNextButton: IconButton by bindView(R.id.account_login_details_next)

    /**
     * Upper bound used by the last full-name validator in onCreate.
     */
    private val fullNameMaxLength: Int by bindInteger(R.integer.full_name_max_length)
    /**
     * The enabled and disabled text colors are applied to both next buttons whenever their enabled
     * state is recomputed.
     */
    private val enabledTextColor: Int by bindColor(R.color.primary_text)
    private val disabledTextColor: Int by bindColor(R.color.gray_text)

    private val emptyFieldError: String by bindString(R.string.error_empty_field)
    private val invalidNameError: String by bindString(R.string.error_name_invalid)
    private val emailError: String by bindString(R.string.error_email)
    /**
     * Lazy so that the config is read at first use, and its passwordMinLength is formatted into
     * the message.
     */
    private val passwordTooShortError: String by lazy {
        getString(R.string.error_password_too_short, ConfigLoader.loadConfig().passwordMinLength)
    }
    private val nameTooLongError: String by bindString(R.string.error_name_too_long)
    private val loginButtonText: String by bindString(R.string.login)
    private val signupButtonText: String by bindString(R.string.signup)

    private var isLoginOnly: Boolean = false
    private var isFirstLaunch: Boolean = false
    private var initializedFromBriefing: Boolean = false
    /**
     * Stays "unknown" unless the intent carries extra_nav_from; it is passed to every usage and
     * navigation call.
     */
    private var navFrom: String = "unknown"
    private lateinit var loginHelper: SocialLoginHelper
    /**
     * Holds the first step of the identifier form: INPUT_EMAIL_LOGIN_ONLY when isLoginOnly,
     * otherwise INPUT_EMAIL. Comparing viewModel.inputStep with this value tells whether the form
     * asks for the identifier alone or also for a password.
     */
    private var signupInputStep: InputStep = InputStep.INPUT_EMAIL

    private val viewModel: LoginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    /**
     * Rejects whitespace-only text, so "   " fails while " a " passes.
     */
    private val notBlankValidator by lazy {
        object : METValidator(emptyFieldError) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean = !text.isBlank()
        }
    }

    /**
     * Decides whether checkUsernameOrEmail treats the input as an email or as a username.
     */
    private val emailValidator by lazy { RegexpValidator(emailError, Patterns.EMAIL_ADDRESS.pattern()) }
    /**
     * Although named for usernames, it is attached to the full-name field, so a full name
     * containing '@' is rejected.
     */
    private val usernameValidator by lazy { RegexpValidator(invalidNameError, "[^@]+") }

    override fun getActivityName(): String {
        return "account_login"
    }

    override fun getActivityViewModel(): AccountLoginActivity.LoginViewModel {
        return viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turned off because the activity runs its own slide-up on entry and slide-down in
        // finish().
        useDefaultAnimations = false
        setContentView(R.layout.activity_account_login)
        isLoginOnly = intent.getBooleanExtra("extra_is_login_only", false)
        isFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false)
        navFrom = intent.getStringExtra("extra_nav_from") ?: navFrom

        buttonsViewStub.inflate()

        // Without extra_show_skip_button the skip button is hidden. With it, a tap returns
        // RESULT_OK with no data, so the caller's logged_into_existing_account reads false.
        val showSkipButton = intent.getBooleanExtra("extra_show_skip_button", false)
        if (showSkipButton) {
            skipButton.setOnClickListener {
                setResult(Activity.RESULT_OK)
                finish()
            }
        } else {
            skipButton.visibility = View.GONE
        }

        AuthorAvatars.setupTosAndPrivacyText(tosAndPrivacyTextView, navFrom)
        // The second argument is true when the intent came from briefing or when FlipboardManager
        // reports briefing itself.
        loginHelper = SocialLoginHelper(this, initializedFromBriefing || FlipboardManager.instance.isBriefing(), this)
        // Each provider button is hidden when the helper reports that provider unavailable; the
        // numeric arguments are passed through unchanged.
        if (!loginHelper.isGoogleAvailable(131)) googleSsoButton.visibility = View.GONE
        if (!loginHelper.isFacebookAvailable()) facebookSsoButton.visibility = View.GONE
        if (!loginHelper.isTwitterAvailable()) twitterSsoButton.visibility = View.GONE
        if (!loginHelper.isSamsungAvailable(133, 134)) samsungSsoButton.visibility = View.GONE

        // -1 when absent, which falls to the else branches below and gives the plain login or
        // signup texts.
        val briefingActionType = intent.getIntExtra("briefing_action_type", -1)
        val briefingTopicName = intent.getStringExtra("briefing_topic_name")

        // For example, type 1 with topic "Tech" formats briefing_header_topic_named with "Tech",
        // while type 1 with no topic uses briefing_header_topic.
        buttonsHeaderTextView.text = when(briefingActionType) {
            1 -> {
                if (briefingTopicName != null)
                    TextFormatter.format(getString(R.string.briefing_header_topic_named), briefingTopicName)
                else
                    getString(R.string.briefing_header_topic)
            }
            2 -> {
                getString(R.string.briefing_header_action2)
            }
            3 -> {
                getString(R.string.briefing_header_action3)
            }
            else -> {
                getString(if (isLoginOnly) R.string.login_header else R.string.signup_header)
            }
        }

        // Types 1 and 2 share the topic subheader, so type 2 gets its own header but a topic-based
        // subheader.
        buttonsSubheaderTextView.text = when(briefingActionType) {
            1, 2 -> {
                if (briefingTopicName != null)
                    TextFormatter.format(getString(R.string.briefing_sub_topic_named), briefingTopicName)
                else
                    getString(R.string.briefing_sub_topic)
            }
            3 -> {
                getString(R.string.briefing_sub_action3)
            }
            else -> {
                getString(if (isLoginOnly) R.string.login_sub else R.string.signup_sub)
            }
        }

        // Starts disabled, because the watchers only enable the button once the input passes
        // validation.
        emailNextButton.isEnabled = false

        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val emailInput = s.toString()
                // Only a real change re-applies the first step, so editing the identifier while on
                // a password step returns to signupInputStep and clears the password. Setting the
                // same text again leaves the step alone.
                if (viewModel.emailInput != emailInput) {
                    viewModel.emailInput = emailInput
                    applyInputStep(signupInputStep)
                }

                // Input that matches neither the email pattern nor
                // UsernameEditText.usernamePattern gets emailError, so a valid username counts as
                // acceptable.
                usernameOrEmailInputLayout.error = when {
                    emailInput.isBlank() -> emptyFieldError
                    !Patterns.EMAIL_ADDRESS.matcher(emailInput).matches() && !UsernameEditText.usernamePattern.matcher(emailInput).matches() -> emailError
                    else -> null
                }
            }
        })

        // This watcher is added after the error-setting watchers, and TextView calls watchers in
        // the order they were added, so it reads the errors just computed for the same edit.
        val updateNextButtonListener = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // On the first step only the identifier must be valid; on a password step both
                // fields must have no error.
                val enableButton = if (viewModel.inputStep == signupInputStep) {
                    usernameOrEmailInputLayout.error == null
                } else {
                    usernameOrEmailInputLayout.error == null && passwordInputLayout.error == null
                }
                emailNextButton.isEnabled = enableButton
                emailNextButton.setTextColor(if (enableButton) enabledTextColor else disabledTextColor)
            }
        }

        usernameOrEmailEditText.addTextChangedListener(updateNextButtonListener)

        passwordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val password = s.toString()
                passwordInputLayout.error = when {
                    password.isBlank() -> emptyFieldError
                    // The length rule applies only to steps whose enforcePasswordCharacterLimit is
                    // set. For example, with a minimum of 6, "abc" gets passwordTooShortError,
                    // while on a step without the limit any non-blank password passes.
                    viewModel.inputStep.enforcePasswordCharacterLimit && password.length < ConfigLoader.loadConfig().passwordMinLength -> passwordTooShortError
                    else -> null
                }
            }
        })

        passwordEditText.addTextChangedListener(updateNextButtonListener)

        detailsNextButton.isEnabled = false

        // Runs validate() on both fields, and both must pass for the details next button to
        // enable.
        val updateDetailsNextButton = {
            val enableButton = fullNameEditText.validate() && usernameEditText.validate()
            detailsNextButton.isEnabled = enableButton
            detailsNextButton.setTextColor(if (enableButton) enabledTextColor else disabledTextColor)
        }

        fullNameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateDetailsNextButton()
            }
        })

        // The username field reports through onStateChanged rather than a text watcher, so its
        // state changes also refresh the button.
        usernameEditText.onStateChanged = { updateDetailsNextButton() }

        // The validators are evaluated in order: not blank, no '@', then a length of at most
        // fullNameMaxLength.
        fullNameEditText.addValidator(notBlankValidator)
        fullNameEditText.addValidator(usernameValidator)
        fullNameEditText.addValidator(object : METValidator(nameTooLongError) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return text.length <= fullNameMaxLength
            }
        })
        usernameEditText.allowEmptyInput = true

        // After an avatar choice the callback moves focus to whichever details field still needs
        // input.
        avatarChooserComponent = AvatarChooserComponent(this, avatarImageView, {
            focusEmptyField()
        })

        // A non-anonymous user with the pending-details flag resumes on the details page.
        // isSignedIn is set so that onDestroy does not report an unfinished sign-in; every other
        // launch reports a start event instead.
        if (!FlipboardManager.instance.user.isAnonymous() &&
                FlipboardManager.instance.prefs.getBoolean("pref_pending_account_details", false)) {
            viewModel.isSignedIn = true
            showDetailsInput()
        } else {
            ConnectivityUsage.sendStart(isFirstLaunch, viewModel.signInPage.usageName, navFrom)
        }

        // Computed here, before initialize reads it; until this point the field holds INPUT_EMAIL.
        signupInputStep = if (isLoginOnly) {
            InputStep.INPUT_EMAIL_LOGIN_ONLY
        } else {
            InputStep.INPUT_EMAIL
        }

        // The lambda runs only on the first initialize for this view model, so after recreation
        // the saved inputStep is kept rather than reset.
        viewModel.initialize {
            it.inputStep = signupInputStep
        }

        // Restores the page and step from the view model, which may come from a previous instance
        // of the activity.
        applyLoginPage(viewModel.signInPage)
        applyInputStep(viewModel.inputStep)

        emailButton.setOnClickListener({
            startSmartLockLogin()
        })
        googleSsoButton.setOnClickListener({
            loginHelper.login(SignInMethod.google, isFirstLaunch, isLoginOnly, navFrom)
        })
        facebookSsoButton.setOnClickListener({
            loginHelper.login(SignInMethod.facebook, isFirstLaunch, isLoginOnly, navFrom)
        })
        twitterSsoButton.setOnClickListener({
            loginHelper.login(SignInMethod.twitter, isFirstLaunch, isLoginOnly, navFrom)
        })
        samsungSsoButton.setOnClickListener({
            loginHelper.login(SignInMethod.samsung, isFirstLaunch, isLoginOnly, navFrom)
        })

        helpLinkTextView.setOnClickListener({
            openHelpLink()
        })

        // On the first step the button checks the identifier; on a password step it submits login
        // or signup.
        emailNextButton.setOnClickListener({
            if (viewModel.inputStep == signupInputStep) {
                checkUsernameOrEmail()
            } else {
                submitPasswordLogin()
            }
        })

        detailsNextButton.setOnClickListener({
            submitDetails()
        })

        // IME Next or a hardware Enter both trigger the identifier check, and returning true
        // consumes the event.
        usernameOrEmailEditText.setOnEditorActionListener({ _, actionId, nativeEvent ->
            val handled = actionId == EditorInfo.IME_ACTION_NEXT ||
                    (nativeEvent != null && nativeEvent.keyCode == KeyEvent.KEYCODE_ENTER)
            if (handled) {
                checkUsernameOrEmail()
            }
            handled
        })

        // IME Done or Enter submits only while the password has no error. Otherwise the event is
        // not consumed.
        passwordEditText.setOnEditorActionListener({ _, actionId, nativeEvent ->
            val handled = (actionId == EditorInfo.IME_ACTION_DONE ||
                    (nativeEvent != null && nativeEvent.keyCode == KeyEvent.KEYCODE_ENTER)) &&
                    passwordInputLayout.error == null
            if (handled) {
                submitPasswordLogin()
            }
            handled
        })

        // Posted so the view has been measured and its height is known. The content starts one
        // full height below and slides up over 300 ms.
        contentLayout.post {
            contentLayout.translationY = contentLayout.height.toFloat()
            contentLayout.animate()
                    .translationY(0f)
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300)
        }
    }

    /**
     * Sets forward slide animations before switching pages, then logs entry to the details page
     * and focuses a field.
     */
    private fun showDetailsInput() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_right)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_left)

        applyLoginPage(SignInStep.DETAILS_INPUT)

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, SignInStep.DETAILS_INPUT.usageName)
                .submit()
        focusEmptyField()
    }

    /**
     * When offline it only reports no_network and returns, before the loading state starts. An
     * email-shaped input is checked with checkEmail; anything else is checked with
     * checkUsernameAvailability.
     */
    private fun checkUsernameOrEmail() {
        if (ConnectivityUsage.isOffline(this)) {
            SignInTracker.sendUsage(UsageEvent.EventDataType.no_network.name, SignInMethod.flipboard, isLoginOnly)
            return
        }

        emailNextButton.showLoading(null)
        val usernameOrEmail = usernameOrEmailEditText.text.toString()
        if (emailValidator.isValid(usernameOrEmail, false)) {
            // The filter drops a response if the field text changed while the request ran, so a
            // stale result cannot change the step. doAfterTerminate still restores the button
            // either way.
            FlipboardManager.instance.flapClient.api.checkEmail(usernameOrEmail)
                    .subscribeOnIo()
                    .filter { usernameOrEmailEditText.text.toString() == usernameOrEmail }
                    .observeOnMain()
                    .doOnNext { response ->
                        if (!isLoginOnly && response.valid) {
                            applyInputStep(InputStep.INPUT_PASSWORD_SIGNUP)
                        } else if (response.errorcode == 3109) {
                            // The email already belongs to an account
                            applyInputStep(InputStep.INPUT_PASSWORD_LOGIN)
                        } else {
                            usernameOrEmailInputLayout.error = emailError
                        }
                    }
                    .doAfterTerminate { emailNextButton.showContent() }
                    .subscribe(SimpleObserver())
        } else {
            FlipboardManager.instance.flapClient.api.checkUsernameAvailability(usernameOrEmail)
                    .subscribeOnIo()
                    .filter { usernameOrEmailEditText.text.toString() == usernameOrEmail }
                    .observeOnMain()
                    .doOnNext { response ->
                        if (response.available) {
                            usernameOrEmailInputLayout.error = emailError
                        } else {
                            applyInputStep(InputStep.INPUT_PASSWORD_LOGIN)
                        }
                    }
                    .doAfterTerminate { emailNextButton.showContent() }
                    .subscribe(SimpleObserver())
        }
    }

    /**
     * Called from the SmartLock hint callback or with null. A credential fills the fields and
     * keeps its token for signIn or signUp; null clears the fields and the token.
     */
    private fun showEmailInput(credential: UserCredential?) {
        if (credential != null) {
            viewModel.pendingToken = credential.token
            usernameOrEmailEditText.setText(credential.usernameOrEmail)
            passwordEditText.setText(credential.password)
            fullNameEditText.setText(credential.name)
        } else {
            viewModel.pendingToken = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }

        // setText above fires the watchers, which for empty text set emptyFieldError, so the
        // errors are cleared after the fields are filled.
        usernameOrEmailInputLayout.error = null
        passwordInputLayout.error = null
        fullNameEditText.error = null

        val initialEmailInputPage = viewModel.signInPage
        // The page switch and entry event happen only when the form is not already showing.
        if (initialEmailInputPage != SignInStep.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_right)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_left)

            applyLoginPage(SignInStep.EMAIL_INPUT)

            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, SignInStep.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, if (isFirstLaunch) UsageEvent.MethodEventData.unknown else ConnectivityUsage.method())
                    .submit()
        }

        // A prefilled identifier is checked right away; an empty one just gets focus.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            checkUsernameOrEmail()
        }
    }

    /**
     * Picks the full name when it is blank, otherwise the username. clearFocus before requestFocus
     * makes focus move again even when the field already has it.
     */
    private fun focusEmptyField() {
        val editText = if (fullNameEditText.text.isNullOrBlank()) {
            fullNameEditText
        } else {
            usernameEditText
        }
        editText.clearFocus()
        editText.requestFocus()
    }

    /**
     * A blank or null message falls back to error_try_again_later. When canRetry is true, a dialog
     * with a help link is shown; otherwise a plain alert.
     */
    private fun showErrorAlert(canRetry: Boolean, message: String?) {
        val errorMessage = if (message.isNullOrBlank()) getString(R.string.error_try_again_later) else message
        if (canRetry) {
            FLAlertDialog.AlertDialogBuilder(this).run {
                setTitle(getString(R.string.login_failed))
                setPositiveButton(R.string.ok_button, null)
                setNegativeButton(R.string.help) { _, _ ->
                    FlipboardNavigator.openUrl(this@AccountLoginActivity, null,
                            FlipboardManager.instance.getUrl(ConfigLoader.loadConfig().accountHelpURLString),
                            navFrom)
                }
                setMessage(errorMessage)
                showAlertDialog(this)
            }
        } else {
            AlertHelper.show(this@AccountLoginActivity, getString(R.string.error), errorMessage, false)
        }
    }

    /**
     * The full name is trimmed and the username is sent as typed. Success and error both finish
     * with false, but only success clears the pending-details flag, so after an error the next
     * launch returns to this page.
     */
    private fun submitDetails() {
        val fullName = fullNameEditText.text.toString().trim()
        val selectedAvatar = avatarChooserComponent.selectedAvatar
        val username = usernameEditText.text.toString()

        // Bound to the activity lifecycle; the result is observed on the main thread.
        ActivityUtil.bindToLifecycle(FlipboardManager.instance.updateAccountInfo(fullName, selectedAvatar, null, username).observeOnMain(), this)
                .subscribe(object : SimpleObserver<UserInfo>() {
                    override fun onComplete() {
                        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                                .set(UsageEvent.CommonEventData.type, SignInStep.DETAILS_INPUT.usageName)
                                .set(UsageEvent.CommonEventData.success, 1)
                                .submit()
                        FlipboardManager.instance.prefs.edit().run {
                            putBoolean("pref_pending_account_details", false)
                            apply()
                        }
                        finishLogin(false)
                    }

                    override fun onError(e: Throwable) {
                        finishLogin(false)
                    }
                })
    }

    /**
     * When SmartLock is enabled and requestSmartLockCredentials returns true, the callbacks
     * continue the flow. In every other case the form opens empty.
     */
    private fun startSmartLockLogin() {
        ConnectivityUsage.onSmartLockStart(isFirstLaunch, navFrom, SignInMethod.flipboard)
        val callbacks = object : SmartLockListener {
            override fun onHintRetrieved(userCredential: UserCredential?) {
                showEmailInput(userCredential)
            }

            override fun onCancelled(signInMethod: SignInMethod) {
                SignInTracker.sendUsage(UsageEvent.EventDataType.user_cancelled_smartlock.name, signInMethod, true)
            }

            // A retrieved credential signs in directly, with this activity as listener, so the
            // result arrives in onSignedIn or onSignInFailed.
            override fun onCredentialRetrieved(userCredential: UserCredential) {
                showLoading(true)
                SignInTracker.onCredential(userCredential, true, this@AccountLoginActivity)
            }
        }

        if (!FlipboardManager.smartLockDisabled) {
            if (loginHelper.requestSmartLockCredentials(true, 128, 130, callbacks)) {
                return
            }
        }
        showEmailInput(null)
    }

    override fun onLoginCancelled(signInMethod: SignInMethod) {
        SignInTracker.sendUsage(UsageEvent.EventDataType.user_cancelled.name, signInMethod, isLoginOnly)
    }

    /**
     * A social token shows the progress dialog and is handed to SignInTracker, which reports back
     * to this activity's SignInListener methods.
     */
    override fun onTokenReceived(serviceId: String, token: String, refreshToken: String?, expiry: String?) {
        showLoading(true)
        SignInTracker.onServiceTokenReceived(serviceId, token, refreshToken, expiry, isLoginOnly, this)
    }

    /**
     * Reports the error type, then reuses onSignInFailed with no credential, so nothing is
     * deleted.
     */
    override fun onLoginError(serviceId: String, errorMessage: String?, errorType: String?) {
        SignInTracker.sendUsage(errorType, SignInTracker.signInMethodForService(serviceId), isLoginOnly)
        onSignInFailed(errorMessage, null)
    }

    /**
     * The current step decides the action: INPUT_PASSWORD_LOGIN signs in, and any other step signs
     * up.
     */
    private fun submitPasswordLogin() {
        val wantsLogin = viewModel.inputStep == InputStep.INPUT_PASSWORD_LOGIN

        if (ConnectivityUsage.isOffline(this)) {
            SignInTracker.sendUsage(UsageEvent.EventDataType.no_network.name, SignInMethod.flipboard, wantsLogin)
            return
        }

        // Editor actions call this without a click, so they are also held back by the button's
        // clickable state.
        if (!emailNextButton.isClickable) {
            return
        }

        emailNextButton.showLoading(if (wantsLogin) {
            loginButtonText
        } else {
            signupButtonText
        })

        // The identifier is trimmed but the password is used exactly as typed.
        val emailOrUsername = usernameOrEmailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()

        // A listener local to this submission, so success and failure here update emailNextButton
        // instead of the progress dialog used by the activity-level callbacks.
        val listener = object : SignInListener {
            override fun onSignedIn(signInMethod: SignInMethod, isExistingUser: Boolean, credential: UserCredential?) {
                viewModel.isSignedIn = true

                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, SignInStep.EMAIL_INPUT.usageName)
                        .set(UsageEvent.CommonEventData.method, if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()
                ConnectivityUsage.sendEnd(isFirstLaunch, viewModel.signInPage.usageName, navFrom,
                        signInMethod, isExistingUser, credential, 1)
                // trackLogin runs here only for sign-up submissions; the activity-level onSignedIn
                // calls it for every sign-in.
                if (!wantsLogin) {
                    LoginTracker.trackLogin(isExistingUser)
                }

                // The next step waits for saveCredential's callback. An existing user finishes; a
                // new user gets the pending flag and the details page, and the button is restored.
                loginHelper.saveCredential(credential, 129) {
                    if (isExistingUser) {
                        finishLogin(true)
                    } else {
                        FlipboardManager.instance.prefs.edit().run {
                            putBoolean("pref_pending_account_details", true)
                            apply()
                        }
                        showDetailsInput()
                        emailNextButton.showContent()
                    }
                }
            }

            override fun onSignInFailed(errorMessage: String?, credential: UserCredential?) {
                emailNextButton.showContent()
                // Login failures get the retry dialog with help; sign-up failures get the plain
                // alert.
                showErrorAlert(wantsLogin, errorMessage)
            }
        }

        if (wantsLogin) {
            SignInTracker.signIn(emailOrUsername, password, viewModel.pendingToken, true, listener)
        } else {
            SignInTracker.signUp(emailOrUsername, password, null, viewModel.pendingToken, listener)
        }
    }

    /**
     * Used for social and credential sign-ins. It closes the progress dialog, shows the retry
     * dialog, and deletes a saved credential that just failed.
     */
    override fun onSignInFailed(errorMessage: String?, credential: UserCredential?) {
        dismissProgressDialog()
        showErrorAlert(true, errorMessage)
        if (credential != null && credential.isSaved) {
            loginHelper.deleteCredential(credential)
        }
    }

    private fun openHelpLink() {
        FlipboardNavigator.openUrl(this@AccountLoginActivity, null,
                FlipboardManager.instance.getUrl(ConfigLoader.loadConfig().accountHelpURLString),
                navFrom)
    }

    /**
     * Forwarded so SocialLoginHelper can complete the provider or credential flows it started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginHelper.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The keyboard is hidden and the result is set before finish(). The overridden finish() only
     * starts the slide-out animation, so the setup and relaunch calls after it still run.
     */
    private fun finishLogin(loggedIntoExistingAccount: Boolean) {
        ViewUtils.hideKeyboard(this)
        setResult(Activity.RESULT_OK, Intent().putExtra("logged_into_existing_account", loggedIntoExistingAccount))
        EventHub.getInstance().post(LoginSuccess())
        finish()
        if (intent.getBooleanExtra("extra_setup_account_after_login", false)) {
            SignInTracker.onSetupAccount(loggedIntoExistingAccount, navFrom)
        }
        if (intent.getBooleanExtra("extra_launch_main_activity_after_login", false)) {
            // The new-task and clear-task flags replace the whole task with the launch activity.
            startActivity(LaunchActivity.createIntent(this, "firstlaunch").also { it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK })
        }
    }

    /**
     * If no sign-in succeeded, an end event with success 0 is sent for the last page shown.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!viewModel.isSignedIn) {
            ConnectivityUsage.sendEnd(isFirstLaunch, viewModel.signInPage.usageName, navFrom, null, false, null, 0)
        }
    }

    /**
     * Stores the page in the view model so that a recreated activity shows the same child.
     */
    private fun applyLoginPage(loginPage: SignInStep) {
        viewModel.signInPage = loginPage
        viewFlipper.displayedChild = loginPage.index
    }

    /**
     * Every step change clears the password and its error. The first step hides the password
     * field, and the other steps show it and focus it.
     */
    private fun applyInputStep(inputStep: InputStep) {
        viewModel.inputStep = inputStep
        emailHeaderTextView.setText(inputStep.headerTextResId)
        emailSubheaderTextView.setText(inputStep.subheaderTextResId)
        emailNextButton.setText(inputStep.buttonTextResId)

        passwordEditText.setText(null)
        passwordInputLayout.error = null

        if (inputStep == signupInputStep) {
            passwordInputLayout.visibility = View.GONE
        } else {
            passwordInputLayout.visibility = View.VISIBLE
            passwordEditText.requestFocus()
        }

        // The help link appears only on the login password step.
        helpLinkTextView.visibility = if (inputStep == InputStep.INPUT_PASSWORD_LOGIN) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * On the form page, Back first returns from a password step to the first step and selects the
     * identifier. From the first step it slides back to the sign-in choices, and on other pages it
     * falls to the default.
     */
    override fun onBackPressed() {
        if (viewModel.signInPage == SignInStep.EMAIL_INPUT) {
            if (viewModel.inputStep != signupInputStep) {
                applyInputStep(signupInputStep)
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            } else {
                viewFlipper.setInAnimation(this, R.anim.slide_in_left)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_right)
                applyLoginPage(SignInStep.BUTTONS)
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Slides the content down by its height over 300 ms and calls the real finish only when the
     * animation ends.
     */
    override fun finish() {
        contentLayout.animate()
                .translationY(contentLayout.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object: AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super@AccountLoginActivity.finish()
                    }
                })
    }

    /**
     * A new user gets the full name from the user's account entry, the pending-details flag and
     * the details page, while an existing user finishes.
     */
    override fun onSignedIn(signInMethod: SignInMethod, isExistingUser: Boolean, credential: UserCredential?) {
        viewModel.isSignedIn = true
        ConnectivityUsage.sendEnd(isFirstLaunch, viewModel.signInPage.usageName, navFrom,
                signInMethod, isExistingUser, credential, 1)
        LoginTracker.trackLogin(isExistingUser)
        dismissProgressDialog()
        if (isExistingUser) {
            finishLogin(true)
        } else {
            fullNameEditText.setText(FlipboardManager.instance.user.getAccount("flipboard")?.name)
            FlipboardManager.instance.prefs.edit().run {
                putBoolean("pref_pending_account_details", true)
                apply()
            }
            showDetailsInput()
        }
    }

    /**
     * Non-cancelable, so the user cannot dismiss it while sign-in runs; both callers pass true and
     * get the login message.
     */
    private fun showLoading(isLogin: Boolean) {
        createProgressDialog().apply {
            setMessage(if (isLogin) R.string.login else R.string.signup)
            setCancelable(false)
            show()
        }
    }

    /**
     * Holds the flow state that must survive recreation. isSignedIn suppresses the failure event
     * in onDestroy, and pendingToken carries the SmartLock token into signIn and signUp.
     */
    protected class LoginViewModel : ActivityViewModel() {
        var isSignedIn: Boolean = false
        var pendingToken: String? = null

        /** Whether [initialize] has already run. */
        private var initialized = false

        var signInPage = SignInStep.BUTTONS
        var inputStep = InputStep.INPUT_EMAIL
        var emailInput: String = ""

        /**
         * Runs the given setup only on the first call for this instance.
         */
        fun initialize(initialization: (LoginViewModel) -> Unit) {
            if (!initialized) {
                initialized = true
                initialization(this)
            }
        }
    }

    companion object {
        /**
         * The extra keys must match those read in onCreate. Briefing and skip extras are added by
         * the callers below.
         */
        fun createIntent(context: Context, isLoginOnly: Boolean,
                         isFirstLaunch: Boolean,
                         navFrom: String?,
                         initializedFromBriefing: Boolean = false,
                         setupAccountAfterLogin: Boolean = false): Intent {
            return Intent(context, AccountLoginActivity::class.java).also {
                it.putExtra("extra_is_login_only", isLoginOnly)
                it.putExtra("in_first_launch", isFirstLaunch)
                it.putExtra("extra_initialized_from_briefing", initializedFromBriefing)
                it.putExtra("extra_nav_from", navFrom)
                it.putExtra("extra_setup_account_after_login", setupAccountAfterLogin)
            }
        }

        /**
         * Always asks for account setup and the launch activity after login. The zero transition
         * leaves the entry animation to the activity's own slide-up.
         */
        @JvmStatic
        fun startLogin(context: Context,
                       isLoginOnly: Boolean,
                       isFirstLaunch: Boolean,
                       navFrom: String,
                       briefingAction: BriefingAction) {
            val intent = AccountLoginActivity.createIntent(context,
                        isLoginOnly = isLoginOnly,
                        isFirstLaunch = isFirstLaunch,
                        navFrom = navFrom)
                    .apply {
                        putExtra("extra_setup_account_after_login", true)
                        putExtra("extra_launch_main_activity_after_login", true)
                        putExtra("briefing_action_type", briefingAction.actionType)
                        putExtra("briefing_topic_name", briefingAction.topicName)
                    }
            context.startActivity(intent)
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }

        /**
         * LoginResult gets the raw result code, whether it was RESULT_OK, whether it was RESULT_OK
         * with a non-anonymous user, and the logged_into_existing_account extra. For example, a
         * skip returns RESULT_OK with no data, so the last field is false.
         */
        @JvmStatic
        fun startLoginForResult(activity: FlipboardActivity,
                                navFrom: String?,
                                briefingAction: BriefingAction? = null,
                                isLoginOnly: Boolean = false,
                                isFirstLaunch: Boolean = false,
                                initializedFromBriefing: Boolean = false,
                                showSkipButton: Boolean = false,
                                setupAccountAfterLogin: Boolean = true,
                                requestCode: Int = 2421,
                                onResult: (LoginResult) -> Unit) {
            val intent = AccountLoginActivity.createIntent(activity,
                        isLoginOnly = isLoginOnly,
                        isFirstLaunch = isFirstLaunch,
                        navFrom = navFrom,
                        initializedFromBriefing = initializedFromBriefing,
                        setupAccountAfterLogin = setupAccountAfterLogin)
                    .apply {
                        if (briefingAction != null) {
                            putExtra("briefing_action_type", briefingAction.actionType)
                            putExtra("briefing_topic_name", briefingAction.topicName)
                        }
                        putExtra("extra_show_skip_button", showSkipButton)
                    }

            val callback = object : FlipboardActivity.ActivityResultCallback {
                override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    val loginResult = LoginResult(
                            resultCode,
                            resultCode == Activity.RESULT_OK,
                            resultCode == Activity.RESULT_OK &&
                                    !FlipboardManager.instance.user.isAnonymous(),
                            data != null &&
                                    data.getBooleanExtra(
                                            "logged_into_existing_account",
                                            false))
                    onResult(loginResult)
                }
            }

            activity.startActivityForResultWithCallback(intent, requestCode, callback)
            activity.overridePendingTransition(0, 0)
        }
    }
}
