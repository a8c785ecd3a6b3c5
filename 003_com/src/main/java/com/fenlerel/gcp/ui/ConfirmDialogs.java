package com.fenlerel.gcp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.R;

/**
 * Utility class for creating "confirm" dialogs.
 */
public class ConfirmDialogs {

  /**
   * Creates a yes/no confirmation dialog.
   *
   * @param context the context for the dialog
   * @param listener called when "yes" is pressed
   * @return confirm dialog.
   */
  public static Dialog createConfirmDialog(Context context,
      DialogInterface.OnClickListener listener)
  {
    AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(context);
    builder.setIcon(android.R.drawable.ic_dialog_alert);

    builder.setTitle(R.string.confirm_title);
    builder.setMessage(R.string.confirm_message);

    // Only "yes" gets the caller's listener. "No" has a null listener, so it just closes the
    // dialog with no callback.
    builder.setPositiveButton(R.string.yes, listener);
    builder.setNegativeButton(R.string.no, null);

    return builder.create();
  }
}
