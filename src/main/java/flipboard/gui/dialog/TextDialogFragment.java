/*
 * Keeps a LoadingDialog's text and close-button choice on the retained fragment, so each dialog
 * the fragment creates starts with them.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.os.Bundle;

// Shows the message in a LoadingDialog.
public class TextDialogFragment extends BaseDialogFragment {
    private boolean showClose;

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void updateMessage(String text) {
        // The text is stored as well as pushed to the live dialog, so a recreated dialog shows the
        // latest text; before the dialog exists getDialog() is null and only the field changes.
        message = text;
        LoadingDialog dialog = (LoadingDialog) getDialog();
        if (dialog != null) {
            dialog.setTitleText(text);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LoadingDialog dialog = new LoadingDialog(getActivity(), message);
        // showClose must be set before the dialog is created; changing it later does not affect a
        // dialog already shown.
        if (showClose) {
            dialog.showCloseButton();
        }
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }
}
