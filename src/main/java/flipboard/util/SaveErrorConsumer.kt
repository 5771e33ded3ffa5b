/*
 * Error handler at the end of ImageSaver's save stream. When the activity is inactive, the error
 * is dropped with no dialog. Otherwise it dismisses the "saving_image" progress dialog and shows a
 * retry/cancel dialog.
 */
package flipboard.util

import androidx.fragment.app.DialogFragment
import flipboard.activities.BaseActivity
import flipboard.gui.dialog.BaseDialogFragment
import flipboard.gui.dialog.ChoiceDialogFragment
import flipboard.gui.dialog.DialogCallbacksAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer
import flipboard.app.R

/**
 * Presents an error message if the image saving failed.
 */
internal class SaveErrorConsumer(private val act: BaseActivity,
                                 private val feedItem: FeedItem,
                                 private val section: Section?) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        if (act.isActive()) {
            act.supportFragmentManager.findFragmentByTag("saving_image")?.let { fragment ->
                (fragment as BaseDialogFragment).dismiss()
            }

            val failedDialog = ChoiceDialogFragment()
            failedDialog.setTitle(R.string.image_save_failed)
            failedDialog.setCancelOnTouchOutside(false)
            failedDialog.setPositiveText(R.string.retry)
            failedDialog.setNegativeText(R.string.cancel)
            failedDialog.setCallbacks(object : DialogCallbacksAdapter() {
                override fun onPositive(dialog: DialogFragment) {
                    // Retry calls saveImage with the same arguments. That runs the policy check,
                    // usage event, progress dialog and download again; cancel only closes the
                    // dialog.
                    ImageSaver.saveImage(act, feedItem, section)
                }
            })
            failedDialog.show(act.supportFragmentManager, "save_failed")
        }
    }
}
