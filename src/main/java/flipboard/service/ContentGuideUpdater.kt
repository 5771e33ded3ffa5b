/*
 * For each non-empty guide, replaces ContentGuideManager's editions and sets the current edition
 * to the first flagged one, or null. It then posts the guide. Empty values change nothing.
 */
package flipboard.service

import core.util.rx.NullableValue
import flipboard.model.ConfigContentGuide
import io.reactivex.rxjava3.functions.Consumer

object ContentGuideUpdater : Consumer<NullableValue<ConfigContentGuide>> {
    override fun accept(optionalGuide: NullableValue<ConfigContentGuide>) {
        optionalGuide.value()?.run {
            ContentGuideManager.editions = editions
            ContentGuideManager.currentEdition = editions.firstOrNull { it.currentEdition }
            ContentGuideManager.contentGuideSubject.post(ContentGuideResult(this))
        }
    }
}
