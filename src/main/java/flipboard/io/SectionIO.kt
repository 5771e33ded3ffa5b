/*
 * Sends follow or unfollow to the flap API off the main thread, then on the main thread updates
 * the user's sections and notifies listeners.
 */
package flipboard.io

import flipboard.service.EventBus
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdatedEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** Follows and unfollows sections on the server and keeps the user's sections in step. */
object SectionIO {
    /** On success the user's sections change, a [SectionUpdatedEvent] is posted and [done] runs on the main thread. */
    @JvmStatic
    @JvmOverloads
    fun setFollowing(section: Section, follow: Boolean, feedId: String? = null, from: String? = null, done: Runnable? = null) {
        // feedId and from are sent only with a follow.
        val api = FlipboardManager.instance.flapClient.api
        (if (follow) api.follow(section.remoteId, feedId, from) else api.unfollow(section.remoteId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val user = FlipboardManager.instance.user
                // This runs only after the server answers; on an error nothing changes and done
                // does not run.
                if (follow) user.addSection(section) else user.removeSection(section)
                EventBus(user).post(SectionUpdatedEvent(user, section))
                done?.run()
            }, {})
    }

    /**
     * An unfollow with no callback.
     */
    fun removeSection(section: Section) = setFollowing(section, false)
}
