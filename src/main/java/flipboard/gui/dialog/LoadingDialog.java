/*
 * Modal progress dialog with a title line, an indeterminate spinner tinted white and an optional
 * close button that cancels it. show() hands the actual display to FlipboardManager.runOnUiThread,
 * then positions the window from the offset and gravity fields, each of which uses -1 to mean not
 * set. An IllegalStateException or BadTokenException while showing is logged and ignored instead
 * of thrown.
 */
package flipboard.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import flipboard.service.FlipboardManager;
import flipboard.util.Logger;

import flipboard.app.R;
import flipboard.toolbox.ColorFilterUtil;

public class LoadingDialog extends Dialog {
    private final TextView titleView;
    private final ImageButton closeButton;
    /**
     * -1 keeps the window's default x position.
     */
    protected int xOffset = -1;
    /**
     * -1 keeps the gravity given by the dialog's style.
     */
    protected int gravity = -1;

    public LoadingDialog(Activity context, int resId) {
        this(context, context.getResources().getString(resId));
    }

    /**
     * -1 makes show() move the window up by a quarter of the display height instead of using a
     * fixed y.
     */
    protected int yOffset = -1;

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void showCloseButton() {
        // Calling cancel rather than dismiss runs any cancel listener as well, then closes the
        // dialog.
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    @Override
    public void show() {
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Window attributes are changed only after super.show(), once the window has
                    // been added.
                    LoadingDialog.super.show();

                    // Without a y offset, move the dialog up by a quarter of the screen height
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    if (yOffset == -1) {
                        // Example: a display 2000 pixels high gives lp.y = -2000 / 4 = -500, which
                        // moves the window up from its gravity position.
                        lp.y = -((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() / 4;
                    } else {
                        lp.y = yOffset;
                    }

                    if (xOffset != -1) {
                        lp.x = xOffset;
                    }

                    if (gravity != -1) {
                        lp.gravity = gravity;
                    }

                    getWindow().setAttributes(lp);
                } catch (IllegalStateException | WindowManager.BadTokenException e) {
                    // Example: the window token of a finishing activity is no longer valid; the
                    // failure is logged at debug level and the dialog is not shown.
                    Logger.main.debugException(e);
                }
            }
        });

    }

    public LoadingDialog(Activity context, String titleText) {
        super(context, R.style.loading_dialog);
        // The layout must contain loading_title, close_button and progress_bar; their lookups are
        // used without null checks.
        setContentView(R.layout.loading_dialog);
        titleView = findViewById(R.id.loading_title);
        setTitleText(titleText);
        closeButton = findViewById(R.id.close_button);

        ProgressBar progressBar = findViewById(R.id.progress_bar);
        
        // Only the spinner's indeterminate drawable is tinted white.
        progressBar.getIndeterminateDrawable().setColorFilter(ColorFilterUtil.createColorFilter(Color.WHITE));
        setCancelable(true);
    }

}
