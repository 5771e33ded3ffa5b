/*
 * Shared setup and helpers for the TV tests. setUp waits until the start's config.json has landed,
 * saves it, and installs a copy with showThanks on. It then keeps re-installing that copy whenever
 * a config without showThanks is published. It also clears the TV home flags and writes a uid and
 * cleared content-guide validators into the prefs. tearDown undoes these steps. The remaining
 * functions lay a view out on a tall screen and walk its tree for texts.
 */
package flipboard.tv

import flipboard.awaitMain
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import flipboard.activities.ServiceLoginActivity
import flipboard.model.ConfigSetting
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.util.LocalTvManager
import flipboard.util.ThanksManager
import io.reactivex.rxjava3.disposables.Disposable
import org.junit.Assert.fail
import java.io.File

/** What the TV tests share: TV shown in slot 3 (config.json with showThanks on), a signed-in user, and waiting on the main thread. */
object Tv {
    /**
     * The config in force before setUp, which tearDown puts back.
     */
    private var saved: ConfigSetting? = null
    /**
     * The subscription that switches TV back on. It must be disposed before the saved config is
     * restored, or restoring a config without showThanks would set TV on again.
     */
    private var keepTv: Disposable? = null

    fun setUp() {
        // The start's fetch of config.json has landed once its values are there.
        awaitMain { ConfigLoader.loadConfig().termsOfUseURLString != null }
        saved = ConfigLoader.loadConfig()
        // Gson turns the edited JsonObject into a ConfigSetting.
        val tv = Gson().fromJson(configWithTv(), ConfigSetting::class.java)
        // The app's own start may still be bringing config.json: TV stays on for the test.
        keepTv = ConfigLoader.configSubject.events().filter { !it.showThanks }.subscribe { ConfigLoader.setCurrentConfig(tv) }
        // The config is also set now, so TV is on even if no later config is published.
        ConfigLoader.setCurrentConfig(tv)
        ThanksManager.clearTvHomeFlags()
        // The settings outlive each test's app, its cache folder does not: the content guide's validators go with it.
        FlipboardManager.instance.prefs.edit().putString("uid", "7")
            .remove("ETag-contentGuide.json").remove("LastModified-contentGuide.json").remove("CacheKey-contentGuide.json").commit()
    }

    /** The server replacement's config.json (stubs/data) with TV on. */
    fun configWithTv(): JsonObject =
        Gson().fromJson(File("stubs/data/static/config.json").readText(), JsonObject::class.java).apply { addProperty("showThanks", true) }

    fun tearDown() {
        // Disposing comes first, for the reason given on keepTv.
        keepTv?.dispose()
        saved?.let { ConfigLoader.setCurrentConfig(it) }
        ThanksManager.clearTvHomeFlags()
        // The selected local TV index, the billing plan and the uid are process-wide, so they are
        // reset for the next test.
        LocalTvManager.setSelectedIndex(-1)
        ServiceLoginActivity.billingPlan = null
        FlipboardManager.instance.prefs.edit().remove("uid").commit()
    }

    /** Lays [view] out on a tall screen, so that every row is made. */
    fun layOut(view: View) {
        // Both specs are EXACTLY 1080 by 6000, much taller than a phone screen, so the list lays
        // out and binds every row.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 6000)
    }

    /**
     * Walks children depth-first in child order. Only TextViews contribute text, and other leaves
     * give an empty list.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first TextView, depth-first, whose text equals the given text exactly, or null
     * when none matches.
     */
    fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
