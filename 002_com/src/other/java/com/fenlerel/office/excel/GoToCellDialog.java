/*
 * Builds an address-entry dialog that parses typed text as a CellAddress, checks it with the
 * Listener and jumps to it. show2 creates the AlertDialog around the inflated layout and returns
 * it without showing it. The Go button or an Enter key release runs submit. submit reports a bad
 * format or an out-of-range cell by toast, and otherwise hands the address to the listener and
 * dismisses the dialog. Dismissal drops the view and dialog references.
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

import com.fenlerel.android.ui.dialogs.DialogHelper;
import com.fenlerel.office.R;
import com.fenlerel.office.excel.util.CellAddress;

/**
 * AlertDialog-based implementation of the Go To Cell dialog.
 * After the cell is accepted, it is verified using {@link Listener#isCellInBounds(CellAddress)}.
 * If the cell is OK, it is passed to {@link Listener#onCellAccepted(CellAddress)}.
 * otherwise a {@link Toast} is displayed.
 */
class GoToCellDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnKeyListener {
	private Dialog dialog;
	private Listener listener;
	private View view;
	private EditText cellInput;

	/**
	 * show2 passes the builder's themed context, so the layout is inflated with the dialog's
	 * theme.
	 */
	protected GoToCellDialog(Context context, Listener listener) {
		this.listener = listener;

		view = LayoutInflater.from(context).inflate(R.layout.go_to_cell_dialog, null);
		cellInput = getCellInputView();
		getStaticTextView().setText(String.format(context.getString(R.string.excel_enter_cell)));

		cellInput.setOnKeyListener(this);
	}

	protected TextView getStaticTextView() {
		return (TextView) view.findViewById(R.id.go_to_cell_static_text);
	}

	protected EditText getCellInputView() {
		return (EditText) view.findViewById(R.id.go_to_cell);
	}

	public static Dialog show2(final Context context, Listener listener) {
		final AlertDialog.Builder dialogBuilder = DialogHelper.createBuilder(context);

		GoToCellDialog goToDialog = new GoToCellDialog(DialogHelper.themedContext(context, dialogBuilder), listener);
		final AlertDialog d;

		dialogBuilder.setTitle(R.string.go_to_cell_title);
		dialogBuilder.setView(goToDialog.view);
		dialogBuilder.setPositiveButton(R.string.go_to_cell_go_button, goToDialog);
		dialogBuilder.setNegativeButton(R.string.cancel, goToDialog);

		// The same instance handles button clicks and dismissal, and submit needs the dialog field
		// assigned here in order to dismiss it.
		goToDialog.dialog = d = dialogBuilder.create();
		d.setOnDismissListener(goToDialog);
		d.setCanceledOnTouchOutside (true);
		return d;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			submit();
		}
	}

	public void onDismiss(DialogInterface dialog) {
		this.view = null;
		this.dialog = null;
	}

	/**
	 * Enter is consumed on both key down and key up, so the EditText never receives it, but submit
	 * runs only on key up, once per press.
	 */
	public boolean onKey (View v, int keyCode, KeyEvent event) {
		boolean consumed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				submit();
			}
			consumed = true;
			break;
		}
		return consumed;
	}

	private boolean submit() {
		boolean res = false;
		String cellNameVal = getCellInputView().getText().toString();
		CellAddress address = new CellAddress(cellNameVal);
		// Format is checked before bounds; each failure shows its own long toast and returns
		// false.
		if (address.isValid()) {
			if (listener.isCellInBounds(address)) {
				listener.onCellAccepted(address);
				dialog.dismiss();
				res = true;
			} else {
				Toast.makeText (view.getContext(), R.string.excel_cell_is_outofbounds, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText (view.getContext(), R.string.wrong_cell_format, Toast.LENGTH_LONG).show();
		}
		return res;
	}

	public interface Listener {
		void onCellAccepted(CellAddress address);

		boolean isCellInBounds(CellAddress address);
	}
}
