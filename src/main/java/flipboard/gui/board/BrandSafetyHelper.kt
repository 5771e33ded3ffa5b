/*
 * Returns the given flag unchanged, so the caller's setting alone decides.
 */
package flipboard.gui.board

/** Whether an ad request asks for brand-safe fill. */
object BrandSafetyHelper {
    fun isBrandSafetyActive(enabled: Boolean) = enabled
}
