package flipboard.util

import flipboard.model.AdHints
import flipboard.model.AdUnit

/** Ad settings of a section. */
object AdUtil {
    /** The ad-manager unit that the section's ad hints name first. */
    fun getAdUnit(adHints: AdHints): AdUnit? = adHints.units?.firstOrNull()
}
