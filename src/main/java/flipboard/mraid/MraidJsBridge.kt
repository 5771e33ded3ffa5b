package flipboard.mraid

import app.extensions.pxToDp
import app.extensions.runJavascript

/**
 * Pushes MraidView state into mraid.js by running scripts in its webView; most methods run one
 * script, sendSupportedFeatures runs one per feature.
 */
internal class MraidJsBridge(private val mraidView: MraidView) {

    /**
     * Notifies webView that it is ready for MRAID
     */
    fun fireReadyEvent() {
        mraidView.webView.runJavascript("mraid.fireReadyEvent()")
    }

    /**
     * Checks for differences between previous and current state and if there are any, notifies mraid.js.
     * @return True if state was changed and false otherwise.
     */
    fun fireStateChangeIfChanged(): Boolean {
        // previousState is updated only after the event is sent, so a second call with no change
        // in between sends nothing and returns false.
        return if (mraidView.previousState != mraidView.state) {
            mraidView.webView.runJavascript("mraid.fireStateChangeEvent(\"${mraidView.state.value}\")")
            mraidView.previousState = mraidView.state
            true
        } else {
            false
        }
    }

    /**
     * Notifies webView about the view's visibility
     * @param isViewable true if webView is visible
     */
    fun fireViewableChangeEvent(isViewable: Boolean) {
        mraidView.webView.runJavascript("mraid.fireViewableChangeEvent($isViewable)")
    }


    /**
     * Sends the default position rectangle of the ad through mraid.setCurrentPosition
     */
    fun sendDefaultPosition() {
        // Each edge and size goes through pxToDp with the view's context before being placed in
        // the script.
        val left = mraidView.defaultPosition.left.pxToDp(mraidView.context)
        val top = mraidView.defaultPosition.top.pxToDp(mraidView.context)
        val width = mraidView.defaultPosition.width().pxToDp(mraidView.context)
        val height = mraidView.defaultPosition.height().pxToDp(mraidView.context)
        val script = "mraid.setCurrentPosition($left, $top, $width, $height)"
        mraidView.webView.runJavascript(script)
    }

    /**
     * Sets CurrentPosition property of ad
     */
    fun sendCurrentPosition() {
        // Same script as sendDefaultPosition, built from currentPosition instead of
        // defaultPosition.
        val result = mraidView.currentPosition
        val left = result.left.pxToDp(mraidView.context)
        val top = result.top.pxToDp(mraidView.context)
        val width = result.width().pxToDp(mraidView.context)
        val height = result.height().pxToDp(mraidView.context)
        val script = "mraid.setCurrentPosition($left, $top, $width, $height)"
        mraidView.webView.runJavascript(script)
    }

    /**
     * Sets the log level to error
     */
    fun setLogLevelError() {
        val script = "mraid.logLevel = mraid.LogLevelEnum.ERROR;"
        mraidView.webView.runJavascript(script)
    }

    /**
     * Sends supported features of the ad
     */
    fun sendSupportedFeatures() {
        for (feature in mraidView.getSupportedFeatures()) {
            val value = feature.value
            val script = "mraid.setSupports(\"$value\", true);"
            mraidView.webView.runJavascript(script)
        }
    }

    /**
     * Sets the placement type as Inline
     */
    fun setPlacementTypeInline() {
        // Placement type is always INLINE here; its value is placed inside double quotes as a JS
        // string literal.
        val placementType = MraidView.PlacementType.INLINE
        val placementTypeValue = placementType.value
        val script = "mraid.setPlacementType(\"$placementTypeValue\")"
        mraidView.webView.runJavascript(script)
    }

    /**
     * Sends screen size property of ad
     */
    fun sendScreenSize() {
        val width = mraidView.screenSize.width.pxToDp(mraidView.context)
        val height = mraidView.screenSize.height.pxToDp(mraidView.context)
        val script = "mraid.setScreenSize($width, $height)"
        mraidView.webView.runJavascript(script)
    }
}
