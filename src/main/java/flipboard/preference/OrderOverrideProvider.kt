/*
 * Supplies the current order override as summary text, or "(No override)" when none is set.
 */
package flipboard.preference

import flipboard.service.DebugOverrides

object OrderOverrideProvider : () -> String {
    override fun invoke(): String = DebugOverrides.getOrderOverride() ?: "(No override)"
}
