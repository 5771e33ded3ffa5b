/*
 * Runs on the main thread after a downloaded image file is saved. If the activity is still active,
 * it dismisses the dialog tagged "saving_image" that ImageSaver.showSavingDialog shows. The "image
 * saved" toast appears even when the activity is inactive.
 */
package flipboard.util

import androidx.fragment.app.DialogFragment
import flipboard.activities.BaseActivity
import io.reactivex.rxjava3.functions.Consumer
import flipboard.app.R
import java.io.File

/**
 * Dismisses the progressbar dialog after saving the item is complete.
 */
internal class DismissProgressConsumer(private val act: BaseActivity) : Consumer<File> {

    override fun accept(file: File) {
        if (act.isActive()) {
            act.supportFragmentManager.findFragmentByTag("saving_image")?.let { fragment ->
                (fragment as DialogFragment).dismiss()
            }
        }
        act.getToastHelper().show(act.getString(R.string.image_saved))
    }
}
