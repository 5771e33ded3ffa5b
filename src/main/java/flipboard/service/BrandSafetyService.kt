/*
 * Every request, whatever the id, gets one default BrandSafetyKeys at once and then completes.
 */
package flipboard.service

import flipboard.model.BrandSafetyKeys
import io.reactivex.rxjava3.core.Observable

/** Stand-in for the outside brand-safety service: no topic is blocked for any ad. */
object BrandSafetyService {
    fun fetchKeys(id: String): Observable<BrandSafetyKeys> = Observable.just(BrandSafetyKeys())
}
