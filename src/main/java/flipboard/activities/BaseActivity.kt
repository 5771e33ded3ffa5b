/*
 * Shared activity plumbing. requestPermission builds a cold observable. On subscribe it emits true
 * at once when the permission is granted; otherwise it keeps its emitter and starts the system
 * request, and onRequestPermissionsResult later emits the first grant result and completes. Only
 * one emitter is kept, so requests must not overlap.
 */
package flipboard.activities

import android.content.pm.PackageManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import flipboard.gui.ToastHelper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

/** Base of the app's activities: lifecycle checks, toasts and runtime permissions. */
abstract class BaseActivity : AppCompatActivity() {
    private val toasts by lazy { ToastHelper(this) }
    private var permissionEmitter: ObservableEmitter<Boolean>? = null

    /** Started and not finishing, so dialogs and fragments may be shown. */
    fun isActive() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing

    /**
     * Unlike isActive, this is also true while stopped, until the activity is finishing or
     * destroyed.
     */
    fun isAlive() = !isFinishing && !isDestroyed

    fun getToastHelper() = toasts

    open fun getContentView(): View = findViewById(android.R.id.content)

    /** Emits once whether [permission] is granted, asking the user if it is not yet. */
    fun requestPermission(permission: String): Observable<Boolean> = Observable.create { emitter ->
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            emitter.onNext(true)
            emitter.onComplete()
        } else {
            permissionEmitter = emitter
            ActivityCompat.requestPermissions(this, arrayOf(permission), REQUEST_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes only reach super.
        if (requestCode != REQUEST_PERMISSION) return
        permissionEmitter?.run {
            // An empty result array, as on a cancelled request, counts as denied.
            onNext(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            onComplete()
        }
        // Cleared so a later result cannot reach an emitter that has completed.
        permissionEmitter = null
    }

    private companion object {
        const val REQUEST_PERMISSION = 4242
    }
}
