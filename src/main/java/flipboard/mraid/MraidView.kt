/*
 * Hosts an inline MRAID ad in a WebView and keeps the ad's script informed through MraidJsBridge.
 * loadAd resets the view to LOADING and loads the embedded container script ahead of the ad's
 * HTML; when the page finishes, the view sends log level, placement, features, screen size and
 * default position, switches to DEFAULT, fires ready and reports viewability. Layout and
 * visibility callbacks then keep position and viewability current, but only once loading is over,
 * so nothing reaches the script before setup.
 */
package flipboard.mraid

import android.content.Context
import android.graphics.Rect
import android.util.Size
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Shows an inline MRAID ad: a WebView with the ad's HTML after the container's mraid.js, which
 * [MraidJsBridge] keeps told of the ad's state, viewability, position and screen size.
 */
class MraidView(context: Context) : FrameLayout(context) {
    enum class State(val value: String) { LOADING("loading"), DEFAULT("default") }
    enum class Feature(val value: String) { INLINE_VIDEO("inlineVideo") }
    enum class PlacementType(val value: String) { INLINE("inline") }

    val webView = WebView(context)
    var state = State.LOADING
    var previousState: State? = null
    val defaultPosition = Rect()
    val currentPosition = Rect()
    val screenSize get() = resources.displayMetrics.let { Size(it.widthPixels, it.heightPixels) }
    private val bridge = MraidJsBridge(this)
    /**
     * Null means not yet reported, so the first sendViewable after a load always fires an event.
     */
    private var viewable: Boolean? = null

    init {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Setup runs once per load: a later page finish, as when the ad navigates inside
                // the WebView, is ignored until loadAd resets the state.
                if (state != State.LOADING) return
                bridge.setLogLevelError()
                bridge.setPlacementTypeInline()
                bridge.sendSupportedFeatures()
                bridge.sendScreenSize()
                bridge.sendDefaultPosition()
                // The state is set before the change is fired and ready follows, so listeners that
                // ask getState already see the default state.
                state = State.DEFAULT
                bridge.fireStateChangeIfChanged()
                bridge.fireReadyEvent()
                sendViewable(isShown)
            }
        }
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getSupportedFeatures(): Iterable<Feature> = Feature.values().asIterable()

    /** Loads the ad's HTML; the ad becomes ready when the page has loaded. */
    fun loadAd(html: String) {
        // Resets state, previous state and viewability so the next page finish repeats the setup
        // and reports viewability afresh.
        state = State.LOADING
        previousState = null
        viewable = null
        // The container script comes first in the document, so window.mraid exists before any of
        // the ad's own scripts run.
        webView.loadDataWithBaseURL(null, "<script>$MRAID_JS</script>$html", "text/html", "UTF-8", null)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val location = IntArray(2).also { getLocationOnScreen(it) }
        // In screen pixels: a view at (0, 300) sized 1080 by 600 gives the rectangle 0, 300, 1080,
        // 900.
        currentPosition.set(location[0], location[1], location[0] + width, location[1] + height)
        // A rectangle with zero width or height counts as empty, so the default keeps following
        // layouts until the view first has a real size.
        if (defaultPosition.isEmpty) defaultPosition.set(currentPosition)
        if (changed && state != State.LOADING) bridge.sendCurrentPosition()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (state != State.LOADING) sendViewable(isShown)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Checks the window's new visibility as well as isShown, so a hidden window reports the ad
        // as not viewable.
        if (state != State.LOADING) sendViewable(visibility == VISIBLE && isShown)
    }

    private fun sendViewable(isViewable: Boolean) {
        // Events go out only on a real change, so repeated layout or visibility callbacks do not
        // flood the ad.
        if (viewable != isViewable) bridge.fireViewableChangeEvent(isViewable)
        viewable = isViewable
    }

    /**
     * In the script, fire copies the listener list before calling, so a listener that removes
     * itself does not make others skip; setCurrentPosition fires sizeChange only when width or
     * height changed, and the first position becomes the default.
     */
    private companion object {
        /** The container side of MRAID 2.0 for inline ads: state, events and the values the bridge sets. */
        const val MRAID_JS = """window.mraid = (function () {
  var state = 'loading', viewable = false, placementType = 'inline', supports = {}, listeners = {};
  var current = {x: 0, y: 0, width: 0, height: 0}, initial = null, screen = {width: 0, height: 0};
  function fire(event, args) { (listeners[event] || []).slice().forEach(function (l) { l.apply(null, args); }); }
  return {
    LogLevelEnum: {DEBUG: 0, INFO: 1, WARNING: 2, ERROR: 3, NONE: 4}, logLevel: 0,
    getVersion: function () { return '2.0'; },
    addEventListener: function (e, l) { (listeners[e] = listeners[e] || []).push(l); },
    removeEventListener: function (e, l) { listeners[e] = l ? (listeners[e] || []).filter(function (x) { return x !== l; }) : []; },
    getState: function () { return state; },
    isViewable: function () { return viewable; },
    getPlacementType: function () { return placementType; },
    getCurrentPosition: function () { return current; },
    getDefaultPosition: function () { return initial || current; },
    getScreenSize: function () { return screen; },
    getMaxSize: function () { return screen; },
    supports: function (f) { return supports[f] === true; },
    setPlacementType: function (t) { placementType = t; },
    setSupports: function (f, v) { supports[f] = v; },
    setScreenSize: function (w, h) { screen = {width: w, height: h}; },
    setCurrentPosition: function (x, y, w, h) {
      var resized = w !== current.width || h !== current.height;
      current = {x: x, y: y, width: w, height: h}; initial = initial || current;
      if (resized) fire('sizeChange', [w, h]);
    },
    fireStateChangeEvent: function (s) { state = s; fire('stateChange', [s]); },
    fireViewableChangeEvent: function (v) { viewable = v; fire('viewableChange', [v]); },
    fireReadyEvent: function () { fire('ready', []); }
  };
})();"""
    }
}
