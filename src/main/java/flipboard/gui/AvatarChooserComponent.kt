/*
 * Each tap on the image view opens the system content picker for an image. A successful pick shows
 * the image, stores its address and calls onChanged.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import flipboard.activities.FlipboardActivity

/** Lets the user pick a picture for their avatar by tapping [imageView]; [onChanged] runs after a pick. */
class AvatarChooserComponent(private val activity: FlipboardActivity, private val imageView: ImageView, private val onChanged: () -> Unit) {
    /** The picked picture's address, or null while none is picked. */
    var selectedAvatar: String? = null
        private set

    init {
        imageView.setOnClickListener {
            activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 132) { _, resultCode, data ->
                val uri = data?.data
                // A cancelled pick, or a result without data, leaves the previous choice and image
                // as they were.
                if (resultCode == Activity.RESULT_OK && uri != null) {
                    selectedAvatar = uri.toString()
                    imageView.setImageURI(uri)
                    onChanged()
                }
            }
        }
    }
}
