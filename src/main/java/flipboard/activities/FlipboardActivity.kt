/*
 * Base screen type for the app's activities. It keeps every instance in a static list from
 * onCreate to onDestroy, sums resumed time over pause and resume pairs, maps request codes to
 * one-shot result listeners, and owns at most one progress dialog. The naming methods chain, each
 * defaulting to the one before, so overriding one changes those after it. Subclasses hook in
 * through applyOrientation during onCreate and applyExitTransition on finish.
 */
package flipboard.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.core.app.NavUtils
import androidx.lifecycle.Lifecycle
import flipboard.model.FeedItem
import flipboard.gui.dialog.FLAlertDialog
import flipboard.service.SettingsPreferences
import flipboard.util.Callback

/**
 * Base of the app's screens: names for usage, up navigation, result callbacks, a progress dialog,
 * full screen, and the time the screen has been resumed.
 */
abstract class FlipboardActivity : BaseActivity() {
    /** False when the screen animates its own finish, so the window's exit animation is skipped. */
    var useDefaultAnimations = true
    var defaultBehaviorEnabled = true
    var suppressDeepLink = true
    @JvmField protected var hideUpButton = false
    @JvmField protected var restrictedMode = false
    /** Milliseconds resumed before the current resume. */
    @JvmField protected var accumulatedActiveTime = 0L
    /** When the current resume began, or 0 while paused. */
    @JvmField protected var resumeTimestamp = 0L

    /**
     * Only finished resumes count; the current one is added at onPause.
     */
    var timeSpent: Long
        get() = accumulatedActiveTime
        set(value) { accumulatedActiveTime = value }
    /**
     * 0 while paused; during a resume, now minus this value gives the running span.
     */
    val timeSpentStart get() = resumeTimestamp
    val resumed get() = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    /**
     * Maps each request code to its listener. An entry is removed when its result arrives, and a
     * new listener for the same code replaces the old one.
     */
    private val resultListeners = SparseArray<ActivityResultListener>()
    private var progressDialog: ProgressDialog? = null

    /**
     * e.g. a screen that overrides only getScreenName with "about" also gets "about" as its
     * navigation id, usage type and nav-from.
     */
    open fun getActivityName(): String = javaClass.simpleName
    open fun getScreenName(): String = getActivityName()
    open fun getNavigationId(): String = getScreenName()
    open fun getUsageType(): String = getNavigationId()
    open fun getUsageNavFrom(): String = getUsageType()
    protected open fun getActivityViewModel(): ActivityViewModel? = null
    open fun getButtonContainer(): ViewGroup? = null
    fun getContentRoot(): View = getContentView()

    /** Called from onCreate; screens that fix their orientation set it here. */
    open fun applyOrientation() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        liveActivities.add(this)
        // Runs inside this onCreate, so before any code a subclass puts after its super call.
        applyOrientation()
    }

    override fun onResume() {
        super.onResume()
        resumeTimestamp = System.currentTimeMillis()
    }

    override fun onPause() {
        // e.g. resumed at 10,000 ms and paused at 12,500 ms adds 2,500; a pause without a recorded
        // resume adds nothing.
        if (resumeTimestamp > 0) accumulatedActiveTime += System.currentTimeMillis() - resumeTimestamp
        // Reset so that a second pause adds nothing.
        resumeTimestamp = 0
        super.onPause()
    }

    override fun onDestroy() {
        // Removed first so forEachActivityOfClass stops reaching this screen.
        liveActivities.remove(this)
        // A dialog still showing is dismissed before its window goes.
        dismissProgressDialog()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // overridePendingTransition(0, 0) after finish replaces the exit animation with none.
        if (useDefaultAnimations) applyExitTransition() else overridePendingTransition(0, 0)
    }

    protected open fun applyExitTransition() {}

    fun setFullscreenMode(fullscreen: Boolean) {
        // Changes only the window's fullscreen flag; the system UI visibility flags stay as they
        // are.
        if (fullscreen) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN) else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /** Up: back to the screen below, or to the parent screen when this one is the task's root. */
    fun navigateUp() = if (isTaskRoot) startUpIntent(createUpIntent("up")) else finish()

    /** The parent activity named in the manifest, else the app's launcher. */
    open fun createUpIntent(navFrom: String): Intent =
            (NavUtils.getParentActivityIntent(this) ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("extra_nav_from", navFrom)

    fun startUpIntent(intent: Intent) {
        // CLEAR_TOP from createUpIntent brings back a parent already in the task instead of
        // stacking a new one; then this screen closes.
        startActivity(intent)
        finish()
    }

    /** The toolbar's action item was tapped. */
    open fun performToolbarAction(item: MenuItem?, view: View?) {}

    fun startActivityForResult(intent: Intent, requestCode: Int, listener: ActivityResultListener) {
        resultListeners.put(requestCode, listener)
        // The platform overload; the registered listener is picked up in onActivityResult.
        startActivityForResult(intent, requestCode)
    }

    fun startActivityForResultWithCallback(intent: Intent, requestCode: Int, callback: ActivityResultCallback) =
            startActivityForResult(intent, requestCode, callback)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val listener = resultListeners[requestCode] ?: return
        // Removed before the call, so each listener runs once and may register again for the same
        // code from inside its callback.
        resultListeners.remove(requestCode)
        listener.onActivityResult(requestCode, resultCode, data)
    }

    /** Replaces any progress dialog shown before; the caller sets it up and shows it. */
    fun createProgressDialog(): MessageProgressDialog {
        // Dismisses the previous dialog first, so at most one exists.
        dismissProgressDialog()
        return MessageProgressDialog(this).also { progressDialog = it }
    }

    fun dismissProgressDialog() {
        // Only a showing dialog is dismissed; the reference is dropped either way.
        progressDialog?.takeIf { it.isShowing }?.dismiss()
        progressDialog = null
    }

    /**
     * filter copies the list first, so the callback may finish screens while the loop runs;
     * screens are visited in creation order.
     */
    fun <T> forEachActivityOfClass(cls: Class<T>, callback: Callback<T>) =
            liveActivities.filter { cls.isInstance(it) }.forEach { callback.call(cls.cast(it)) }

    /**
     * A fun interface, so Kotlin callers may pass a lambda.
     */
    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    interface ActivityResultCallback : ActivityResultListener {
        fun onResult(requestCode: Int, resultCode: Int, data: Intent?)
        /**
         * Implementers write only onResult; the inherited onActivityResult forwards to it.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = onResult(requestCode, resultCode, data)
    }

    class MessageProgressDialog(context: Context) : ProgressDialog(context) {
        /**
         * Looks the text up from the dialog's context.
         */
        fun setMessage(@StringRes message: Int) = setMessage(context.getText(message))
    }

    /** The items the screen shows, for screens of a feed. */
    open fun getCurrentItems(): List<FeedItem>? = null
    /** Shows the dialog [builder] makes, while this screen can show dialogs. */
    fun showAlertDialog(builder: FLAlertDialog.AlertDialogBuilder) {
        // Otherwise the builder is dropped without showing.
        if (isActive()) builder.show()
    }

    private companion object {
        /**
         * Shared by all instances and holds them strongly until onDestroy removes them.
         */
        val liveActivities = mutableListOf<FlipboardActivity>()
    }

    /** Applies the "fullscreen" setting to this screen. */
    fun applyFullscreenSetting() = setFullscreenMode(SettingsPreferences.settingsPrefs.getBoolean("fullscreen", false))

    /** The section this screen shows, if any. */
    open fun getSection(): flipboard.service.Section? = null

    /** The toolbar of this screen's layout, if it has one. */
    fun getToolbar(): flipboard.gui.actionbar.FLToolbar? = findViewById(flipboard.app.R.id.toolbar)
}
