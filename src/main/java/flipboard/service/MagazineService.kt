package flipboard.service

import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Magazine requests to the server. */
class MagazineService {
    /** The link that invites someone to contribute to the magazine (first) and the link to its comments (second). */
    fun getInviteLinks(activity: FlipboardActivity, remoteId: String, title: String?, imageUrl: String?, contributor: Boolean, rootTopicId: String?): Observable<Pair<String?, String?>> =
        FlipboardManager.instance.flapClient.api.inviteLinks(remoteId, rootTopicId).subscribeOn(Schedulers.io())
            .map { Pair(it.inviteUrl, it.commentUrl) }
}
