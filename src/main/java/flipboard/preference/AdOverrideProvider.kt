/*
 * Supplies the current ad override as summary text, or "(No override)" when none is set.
 */
package flipboard.preference

import flipboard.service.DebugOverrides

object AdOverrideProvider : () -> String {
    override fun invoke(): String = DebugOverrides.getAdOverride() ?: "(No override)"
}
