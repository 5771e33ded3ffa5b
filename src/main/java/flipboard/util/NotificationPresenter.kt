package flipboard.util

import flipboard.activities.BaseActivity
import io.reactivex.rxjava3.functions.Consumer
import java.io.File

/**
 * Presents a notification of the image saved to the downloads.
 */
internal class NotificationPresenter(private val act: BaseActivity) : Consumer<File> {

    override fun accept(file: File) {
        // Every save uses the fixed id 5, on the same channel the builder names.
        val saveNotification = ImageSaver.SaveNotification(5)
        saveNotification.setImageFile(file)
        saveNotification.show(act, "general_flipboard")
    }
}
