/*
 * Keeps a local copy of a server file up to date. fetch reads the stored Last-Modified value
 * through versionInfo and sends it with the request. Only a 200 answer writes the body, then the
 * new version, then emits on updates. readBytes and readContents read whatever copy is on disk.
 * fetch blocks the calling thread until the response arrives.
 */
package flipboard.service

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.net.HttpURLConnection
import java.util.Locale

/**
 * A file that the server serves and the app keeps a local copy of. [fetch] asks the server for a newer copy and,
 * when one arrives, stores it and posts this file on [updates].
 */
class WatchedFile(val name: String, dir: File) {
    val local = File(dir, name)
    /**
     * The version lives in a sibling file named after the file plus ".last_modified", so two
     * instances with the same name and dir share it.
     */
    private val lastModifiedFile = File(dir, "$name.last_modified")
    /**
     * toSerialized keeps emissions one at a time even when fetch runs on several threads at once.
     */
    private val updates = PublishSubject.create<WatchedFile>().toSerialized()

    fun updates(): Observable<WatchedFile> = updates

    /** The local copy's size and its version: the server's Last-Modified value, or "" before the first fetch. */
    fun versionInfo(): Pair<Long, Any> =
        local.length() to (if (lastModifiedFile.exists()) lastModifiedFile.readText() else "")

    fun readBytes(): ByteArray = if (local.exists()) local.readBytes() else ByteArray(0)

    fun readContents(): String? = if (local.exists()) local.readText() else null

    fun fetch() {
        // versionInfo always puts a String in second place, so this cast holds.
        val lastModified = versionInfo().second as String
        val response = FlipboardManager.instance.flapClient.api.downloadStaticFile(
            name, null, lastModified.ifEmpty { null }, Locale.getDefault().language, Locale.getDefault().toString(), emptyMap()
        ).blockingFirst()
        // Any other code, such as 304 Not Modified, leaves the copy and its version untouched and
        // emits nothing.
        if (response.code() != HttpURLConnection.HTTP_OK) return
        val bytes = response.body()?.bytes() ?: return
        // Creates the directory first so the write also works on a fresh install.
        local.parentFile?.mkdirs()
        local.writeBytes(bytes)
        // With no Last-Modified header, the current time in milliseconds is stored instead and
        // sent on the next fetch.
        lastModifiedFile.writeText(response.headers()["Last-Modified"] ?: System.currentTimeMillis().toString())
        updates.onNext(this)
    }
}
