/*
 * Asks the user for a cell address, checks it, and hands an accepted address to a
 * GoToCellListener. create builds the AlertDialog around an inflated view and registers one
 * instance as the button, key and dismiss listener. Both the positive button and the Enter key
 * lead to submit. submit parses the text into a CellAddress and passes it on only when it is well
 * formed and the listener's canAccept agrees; otherwise it shows a toast.
 */
package com.fenlerel.office.excel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.address.CellAddress;

/**
 * GoToCellDialog asks for a cell address and passes it on
 * to navigate to the desired cell
 */

class GoToCellDialog implements DialogInterface.OnClickListener,
    DialogInterface.OnDismissListener, View.OnKeyListener {

  private View view;
  private Dialog dialog;
  private GoToCellListener listener;
  private EditText inputField;

  /**
   * canAccept is asked first, and onAccepted is called only for an address it approved.
   */
  public interface GoToCellListener {
    public boolean canAccept(CellAddress cellAddress);
    public void onAccepted(CellAddress cellAddress);
  }

  /**
   * The view is inflated without a parent because the builder attaches it later, in create.
   */
  protected GoToCellDialog(Context context, GoToCellListener listener) {
    this.listener = listener;
    view = LayoutInflater.from(context).inflate(AppResources.AppLayouts.go_to_cell_dialog, null);
    inputField = getInputField();

    getMessageView().setText(String.format(context.getString(AppResources.AppStrings.go_to_cell_message)));
    inputField.setOnKeyListener(this);

   }//END method GoToCellDialog ()

  /**
   * The same instance serves as both positive and negative button listener; onClick ignores the
   * negative button, so cancelling only closes the dialog.
   */
  public static Dialog create(Context context,
      GoToCellListener listener) {
    AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(context);
    GoToCellDialog instance = new GoToCellDialog(
        ThemedAlertDialog.getThemedContext(context, builder), listener);
    builder.setTitle(AppResources.AppStrings.go_to_cell_title);
    builder.setView(instance.view);
    builder.setPositiveButton(AppResources.AppStrings.go_to_cell_button, instance);
    builder.setNegativeButton(AppResources.AppStrings.cancel, instance);
    instance.dialog = builder.create();
    instance.dialog.setOnDismissListener(instance);
    instance.dialog.setCanceledOnTouchOutside(true);
    return instance.dialog;
  }

  /**
   * Returns true only when the address was valid and accepted. An invalid address and an address
   * the listener refuses each show a different toast and return false, which leaves the dialog
   * open when reached from the Enter key.
   */
  private boolean submit () {
    boolean accepted = true;
    final String addressString
        = getInputField().getText().toString();
    final CellAddress addr = new CellAddress(addressString);
    if (addr.isValid()) {
      if (listener.canAccept(addr)) {
        listener.onAccepted(addr);
        this.dialog.dismiss();
      } else {
        Toast.makeText(this.view.getContext(), AppResources.AppStrings.cell_not_accessible,
            Toast.LENGTH_LONG).show();
        accepted = false;
      }//END if addr is not restricted
    } else {
      Toast.makeText(this.view.getContext(), AppResources.AppStrings.invalid_cell_address, Toast.LENGTH_LONG).show();
      accepted = false;
    }//END if can format addr
    return accepted;
  }//END method submit ()

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (which == AlertDialog.BUTTON_POSITIVE) {
      submit ();
    }//END if confirmed
  }//END method onClick ()

  /**
   * Drops the view and dialog references; submit dereferences both, so it must not run after
   * dismissal.
   */
  @Override
  public void onDismiss(DialogInterface dlg) {
    this.view = null;
    this.dialog = null;
  }//END method onDismiss ()

  /**
   * Consumes both the down and up events of Enter but submits only on the up event, so one key
   * press submits once; other keys pass through.
   */
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    boolean handled = false;
    switch (keyCode) {
    case KeyEvent.KEYCODE_ENTER:
      if (event.getAction() == KeyEvent.ACTION_UP) {
        submit ();
      }
      handled = true;
      break;
    default: break;
    }//END switch
    return handled;
  }//END method onKey ()

  protected TextView getMessageView () {
    return (TextView) view.findViewById(AppResources.AppViewIds.go_to_cell_message);
  }//END method getMessageView ()

  protected EditText getInputField () {
    return (EditText) view.findViewById(AppResources.AppViewIds.go_to_cell_input);
  }//END method getInputField ()
}//END class GoToCellDialog
