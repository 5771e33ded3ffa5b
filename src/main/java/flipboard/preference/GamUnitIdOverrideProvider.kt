/*
 * Supplies the current GAM unit ID override as summary text, or "(No override)" when none is set.
 */
package flipboard.preference

import flipboard.service.AdUnitOverrides

object GamUnitIdOverrideProvider : () -> String {
    override fun invoke(): String = AdUnitOverrides.gamUnitIdOverride ?: "(No override)"
}
