/*
 * Saves a feed item's image. saveWithPermission first asks for write-storage permission and then
 * calls saveImage. saveImage checks the save policy, sends a usage event, shows a dialog tagged
 * "saving_image", and starts a download stream: ImageDownloadFunction writes the file, then
 * NotificationPresenter and DismissProgressConsumer run on the main thread, or SaveErrorConsumer
 * on error. SaveErrorConsumer's retry calls saveImage again. SaveNotification builds the system
 * notification from the saved file, using makeSquareThumbnail for its large icon.
 */
package flipboard.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.BaseActivity
import flipboard.gui.dialog.TextDialogFragment
import flipboard.model.FeedItem
import flipboard.notifications.NotificationBase
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import flipboard.app.R
import core.util.ColorUtil
import core.toolbox.rx.BaseObserver
import shared.usage.DisplayStyles
import java.io.File

/**
 * Implements the saving of an image.
 */
object ImageSaver {

    /**
     * Shared with ImageDownloadFunction, which logs the saved path through it.
     */
    val logger = Logger.getOrCreate("imageSave")

    /**
     * Check for permission before saving image.
     */
    @JvmStatic
    fun saveWithPermission(act: BaseActivity, feedItem: FeedItem, section: Section?) {
        // When permission is denied, a snackbar with a Settings action opens this app's details
        // page. setDuration(8000) replaces LENGTH_INDEFINITE, so the snackbar hides after 8000 ms.
        act
            .requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .doOnNext(Consumer { granted ->
                if (granted) {
                    saveImage(act, feedItem, section)
                } else {
                    val snackbar = Snackbar.make(act.getContentView(), R.string.storage_permission_denied, Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction(R.string.settings) {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.data = Uri.fromParts("package", act.packageName, null)
                        act.startActivity(intent)
                    }
                    snackbar.setDuration(8000)
                    snackbar.show()
                }
            })
            .subscribe(BaseObserver())
    }

    /**
     * Shows a progress dialog.
     */
    private fun showSavingDialog(act: BaseActivity) {
        // The dialog appears only for an active activity. If it was never shown, the later lookups
        // by the "saving_image" tag find nothing and dismiss nothing.
        if (act.isActive()) {
            val dialog = TextDialogFragment()
            dialog.setMessage(R.string.saving_image)
            dialog.setShowClose(true)
            dialog.setCancelOnTouchOutside(false)
            dialog.show(act.supportFragmentManager, "saving_image")
        }
    }

    /**
     * Saves the image, showing progress while downloading and a notification when done.
     */
    @SuppressLint("MissingPermission")
    fun saveImage(act: BaseActivity, feedItem: FeedItem, section: Section?) {
        // An item that fails allowedToSaveImage is logged as an exception and dropped before any
        // event, dialog or download.
        if (!feedItem.allowedToSaveImage()) {
            ErrorLogger.logException(IllegalStateException("Trying to save invalid image"))
            return
        }

        // section_id is added only when a section is given.
        val event = UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general)
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        }

        event
            .set(UsageEvent.CommonEventData.item_id, feedItem.idString)
            .set(UsageEvent.CommonEventData.item_type, feedItem.type)
            .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
            .set(UsageEvent.CommonEventData.display_style, DisplayStyles.getDisplayStyle(feedItem))
            .submit()
        // largestUrl must be non-null here; !! throws before the dialog is shown.
        // ImageDownloadFunction gets the same URL so it can name the file after it.
        val largestUrl = feedItem.largestUrl!!
        showSavingDialog(act)
        // map comes before observeOn, so the file write runs off the main thread. The notification
        // is posted before the progress dialog is dismissed.
        ImageLoader.with(act)
            .loadUrl(largestUrl)
            .download()
            .map(ImageDownloadFunction(act, largestUrl, feedItem))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(NotificationPresenter(act))
            .doOnNext(DismissProgressConsumer(act))
            .doOnError(SaveErrorConsumer(act, feedItem, section))
            .subscribe(BaseObserver())
    }

    /**
     * Make a square thumbnail matching image
     */
    private fun makeSquareThumbnail(bitmap: Bitmap): Bitmap {
        // Crops a centered square with the length of the shorter side, then scales it down to 512
        // if it is larger. For example, a 2000x1000 bitmap gives a 1000 square at x=500, y=0,
        // scaled by 0.512 to 512x512. A 300x400 bitmap gives a 300 square at y=50 with no scaling.
        val width = bitmap.width
        val height = bitmap.height
        val thumbWidth: Int
        val y: Int
        val x: Int
        if (width > height) {
            thumbWidth = height
            y = 0
            x = (width - height) / 2
        } else {
            thumbWidth = width
            x = 0
            y = (height - width) / 2
        }
        var matrix: Matrix? = null
        if (thumbWidth > 512f) {
            val scale = 512f / thumbWidth
            matrix = Matrix()
            matrix.setScale(scale, scale)
        }

        return Bitmap.createBitmap(bitmap, x, y, thumbWidth, thumbWidth, matrix, true)
    }

    /**
     * setImageFile must be called before the notification is built. With no file set,
     * createNotification emits nothing and no notification is shown.
     */
    class SaveNotification(id: Int) :
        NotificationBase(id) {
        private var imageFile: File? = null

        override fun createNotification(context: Context, channelId: String): Observable<Notification> {
            val file = imageFile
            if (file != null) {

                // Tapping the notification opens the file through a FileProvider Uri with read
                // permission granted. The share action sends the same Uri. Both PendingIntents use
                // request code 0.
                val imageUri = FileProvider.getUriForFile(
                    context,
                    context.resources.getString(R.string.file_provider_authority),
                    file)
                val viewIntent = Intent(Intent.ACTION_VIEW)
                viewIntent.setDataAndType(imageUri, "image/*")
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_IMMUTABLE)

                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "image/*"
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                val sharePendingIntent = PendingIntent.getActivity(context, 0, shareIntent, PendingIntent.FLAG_IMMUTABLE)

                // The full decoded bitmap is used as the big picture and as the source of the
                // square large icon.
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)

                // This channel id matches the one NotificationPresenter passes to show.
                val builder = NotificationCompat.Builder(context, "general_flipboard")
                builder.setContentIntent(viewPendingIntent)
                builder.setAutoCancel(true)
                builder.setContentTitle(context.getString(R.string.image_saved))
                builder.addAction(R.drawable.ic_share, context.getString(R.string.share), sharePendingIntent)
                builder.setSmallIcon(R.drawable.ic_notification)
                builder.setColor(ColorUtil.getColor(context, R.color.notification_color))
                val bigPictureStyle = NotificationCompat.BigPictureStyle()
                bigPictureStyle.bigLargeIcon(makeSquareThumbnail(bitmap))
                bigPictureStyle.bigPicture(bitmap)
                builder.setStyle(bigPictureStyle)
                return Observable.just(builder.build())
            }
            return Observable.empty()
        }

        fun setImageFile(file: File?) {
            imageFile = file
        }
    }
}
