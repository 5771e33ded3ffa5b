package flipboard.service

import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys

/** Ad tracking and the loaded ads it follows. */
object AdTracker {
    /** A loaded ad and the brand-safety keys fetched for it. */
    class AdHolder(val ad: Ad) {
        var brandSafetyKeys: BrandSafetyKeys? = null
    }
}
