/*
 * Asks the user whether to open a fixed URL and, on confirmation, starts a VIEW activity for it.
 * onOptionSelected must be called before the dialog is dismissed, or no result is reported.
 * Dismissal reports a false result once, whichever button was pressed, and then drops the callback
 * and the browser reference.
 */
package com.fenlerel.office;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;

public class UrlDialogFlow implements
    FileBrowserListener,
    DialogInterface.OnClickListener,
    DialogInterface.OnDismissListener
{
    String url;
    FileBrowser browser;
    FileBrowserListener.ActionCallback listener;

    public UrlDialogFlow(String url) {
        this.url = url;
    }

    @Override
    public void onOptionSelected(ActionCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onBrowserReady(FileBrowser browser) {
        // The browser is kept so that onClick can start the viewing activity later.
        this.browser = browser;

        AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(browser);

        builder.setTitle(R.string.open_url_title);

        String msg1 = browser.getString(R.string.open_url_message, browser.getString(R.string.open_url_target));
        builder.setMessage(msg1);

        builder.setPositiveButton(R.string.open_url_button, this);
        builder.setNegativeButton(R.string.cancel, this);

        AlertDialog dlg = builder.show();
        // The dismiss listener is attached to the dialog that show() returned, so it fires after
        // every button press and on back.
        dlg.setOnDismissListener(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button does something here; after a negative click the dialog is just
        // dismissed.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            browser.startActivity(intent);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The null check makes the result reported only once, and clearing the browser releases
        // the activity.
        if (listener != null) {
            listener.onResult(this, false);
            listener = null;
            browser = null;
        }
    }

}
