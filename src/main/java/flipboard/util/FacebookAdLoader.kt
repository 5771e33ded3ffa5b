/*
 * Always fails the load with an IllegalStateException, so every Facebook ad request ends on the
 * caller's no-fill path.
 */
package flipboard.util

import flipboard.service.AdTracker.AdHolder
import io.reactivex.rxjava3.core.Observable

/** Stand-in for the Facebook Audience Network loader: there is no network here, so no ad fills. */
object FacebookAdLoader {
    fun load(holder: AdHolder, brandSafety: Boolean): Observable<AdHolder> = Observable.error(IllegalStateException("No Facebook ad fill"))
}
