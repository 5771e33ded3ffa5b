/*
 * Magazine options reuse the board dialog. The table-of-contents lookup fetches the sections the
 * user follows and keeps the first whose remoteid matches; no match gives an empty Optional rather
 * than an error. The request is subscribed on the io scheduler and no observeOn is added here, so
 * callers that touch views must switch threads themselves.
 */
package flipboard.gui.board

import android.app.Activity
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import lib.toolbox.util.Optional

/** Magazine options and the user's table-of-contents entry of a magazine. */
object BoardMagazineDialogs {
    /** The user's table-of-contents entry of [remoteId], from the server; empty when the user does not follow it. */
    fun loadTocSection(remoteId: String): Observable<Optional<TocSection>> =
        FlipboardManager.instance.flapClient.api.following().subscribeOn(Schedulers.io())
            .map { result -> Optional(result.sections?.firstOrNull { it.remoteid == remoteId }) }

    fun showMagazineOptions(activity: Activity?, section: Section, magazine: Magazine?, method: UsageEvent.MethodEventData, navFrom: String) =
        BoardDialogs.showBoardDialog(activity, section, method, navFrom)
}
