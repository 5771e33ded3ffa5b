/*
 * Implementers return the extras bundle for their slot, or null when there is none.
 */
package lib.layout

import android.os.Bundle

/** The layout slot an ad is requested for: its network extras go with the ad request. */
interface AdSizeProvider {
    fun extras(): Bundle?
}
