/*
 * Works as the map step of ImageSaver's download stream. It writes the downloaded body into the
 * app's external Downloads folder, registers the file with the MediaStore, and returns it to
 * NotificationPresenter and DismissProgressConsumer. An IOException is logged and rethrown as a
 * RuntimeException so the stream ends in SaveErrorConsumer. The response body is closed in the
 * finally block on every path.
 */
package flipboard.util

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import flipboard.activities.BaseActivity
import flipboard.model.FeedItem
import flipboard.gui.section.AuthorAvatars
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.functions.Function
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.ResponseBody
import okio.sink
import java.io.File
import java.io.IOException

/**
 * Downloads the image using the response body.
 */
internal class ImageDownloadFunction(private val act: BaseActivity, private val url: String, private val feedItem: FeedItem) : Function<ResponseBody, File> {

    override fun apply(responseBody: ResponseBody): File {
        try {
            // getExternalFilesDir returns null when the storage is unavailable. Throwing an
            // IOException sends that case through the logging catch below.
            val storageDirectory = act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: throw IOException("Storage folder unavailable")
            storageDirectory.mkdirs()
            val decodedImageUrl = Uri.decode(url)
            // An unparseable URL throws a RuntimeException, which the IOException catch does not
            // handle. It still ends the stream with an error, but nothing is logged here.
            val imageUrl = decodedImageUrl?.toHttpUrlOrNull() ?: throw RuntimeException("Url to download was invalid: $url")
            // The last path segment becomes the file name: ".../a/b/pic.jpg" gives "pic.jpg".
            val originalFilename = imageUrl.pathSegments[imageUrl.pathSize - 1]
            var imageFile = File(storageDirectory, originalFilename)

            // ensure filename is unique
            if (imageFile.exists()) {
                // The timestamp goes before the first dot: "pic.jpg" becomes "pic-<millis>.jpg"
                // and "a.b.jpg" becomes "a-<millis>.b.jpg". A name with no dot, or one that starts
                // with a dot, gets the suffix at the end. The new name is not checked again.
                val index = originalFilename.indexOf('.')
                val filename = if (index > 0) {
                    "${originalFilename.substring(0, index)}-${System.currentTimeMillis()}${originalFilename.substring(index)}"
                } else {
                    "$originalFilename-${System.currentTimeMillis()}"
                }

                imageFile = File(storageDirectory, filename)
            }

            // create file
            imageFile.createNewFile()

            // write to file
            imageFile.sink().use { fileSink -> responseBody.source().readAll(fileSink) }

            // Add image to content provider
            val imageDetails = ContentValues()
            // Title and display name both come from the item's display title.
            imageDetails.put(MediaStore.Images.Media.TITLE, AuthorAvatars.getDisplayTitle(feedItem))
            imageDetails.put(MediaStore.Images.Media.DISPLAY_NAME, AuthorAvatars.getDisplayTitle(feedItem))
            imageDetails.put(MediaStore.Images.Media.DESCRIPTION, feedItem.description)
            imageDetails.put(MediaStore.Images.Media.MIME_TYPE, responseBody.contentType().toString())

            val parent = imageFile.parentFile
            val parentPath = parent.absolutePath.lowercase()
            val parentName = parent.name.lowercase()

            // The bucket id is the hash of the lowercased parent path, and the bucket name is the
            // lowercased folder name.
            imageDetails.put(MediaStore.Images.Media.BUCKET_ID, parentPath.hashCode())
            imageDetails.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, parentName)
            imageDetails.put(MediaStore.Images.Media.SIZE, imageFile.length())
            // The media store refuses a file path from Android 10 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) imageDetails.put(MediaStore.Images.Media.DATA, imageFile.absolutePath)
            // Registering the file uses the application context's resolver, so it does not depend
            // on the activity; the returned Uri is not used.
            FlipboardManager.instance.appContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageDetails)
            val logger = ImageSaver.logger
            if (logger.isEnabled()) {
                // The plain tag is used only for the main logger; any other logger appends its
                // name to the tag.
                Log.i(if (logger == Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "Image saved to " + imageFile.absoluteFile)
            }
            return imageFile
        } catch (e: IOException) {
            val log = Logger.main
            if (log.isEnabled()) {
                Log.w(if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name, "image save failed", e)
            }
            // Wrapping the exception turns the failure into an onError for the stream rather than
            // a returned value.
            throw RuntimeException(e)
        } finally {
            // Failures to close the body are only logged. This keeps them from replacing the saved
            // file or the original exception.
            try {
                responseBody.close()
            } catch (e: Exception) {
                val log = Logger.main
                if (log.isEnabled()) {
                    Log.w(if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name, "couldn't close response body", e)
                }
            }
        }
    }
}
