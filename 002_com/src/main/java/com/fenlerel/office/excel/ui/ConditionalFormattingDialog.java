/*
 * Base dialog for editing a conditional format: it holds the target sheet and a working dxf object
 * that the user shapes through sub-dialogs. The constructor seeds dxf with a new bYD whose _color
 * is 0xffffea77. onStart fills the preview and wires the change-format button, which opens an
 * option list; choices 10, 11 and 12 open border, alignment and font dialogs that receive this
 * dialog and the current dxf. Their result returns through onItemSelected2, which replaces dxf and
 * refreshes the preview. Pressing OK calls the subclass's onApply.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fenlerel.office.AppResources;

public abstract class ConditionalFormattingDialog extends AlertDialog implements
		DialogInterface.OnClickListener, View.OnClickListener, OptionListDialog.OptionSelectListener,
		ItemSelectionListener {
	protected org.apache.poi.hssf.usermodel.d.g formatHelper;
	protected org.apache.poi.hssf.usermodel.am _sheet;
	protected org.apache.poi.hssf.usermodel.f.a dxf;

	public ConditionalFormattingDialog(Context context, org.apache.poi.hssf.usermodel.am sheet) {
		super(context);
		this._sheet = sheet;
		this.formatHelper = null;
		this.dxf = new org.apache.poi.hssf.usermodel.f.a();
		// Gives the preview an initial bYD to show before the user changes anything.
		this.dxf.bYD = new org.apache.poi.hssf.usermodel.f.a.c();
		this.dxf.bYD._color = 0xffffea77;
	}

	protected DXFPreviewExcel getPreviewView() {
		return (DXFPreviewExcel) findViewById(AppResources.IdRes.conditional_formatting_format_preview);
	}

	protected ImageButton getChangeFormatButton() {
		return (ImageButton) findViewById(AppResources.IdRes.conditional_formatting_change_format);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context _context = getContext();
		// Both buttons are set before super.onCreate so AlertDialog creates them; Cancel does
		// nothing beyond closing.
		setButton(BUTTON_POSITIVE, _context.getString(AppResources.StringIds.ok), this);
		setButton(BUTTON_NEGATIVE, _context.getString(AppResources.StringIds.cancel), this);
		try {
			// Keeps the soft keyboard hidden when the dialog opens; failures here are ignored.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} catch (Throwable e) {
		}

		super.onCreate(savedInstanceState);
	}

	private void updatePreview() {
		DXFPreviewExcel preview = getPreviewView();
		Context context = getContext();
		preview.setText(context.getString(AppResources.StringIds.conditional_formatting_format_preview));
		// Without a sheet the preview keeps its own showBorder value.
		if (_sheet != null) {
			preview.showBorder = _sheet.bxi();
		}
		preview.setDXF(dxf);
	}

	private void bindChangeButton() {
		getChangeFormatButton().setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Preview and button setup run on every start; a failure in either is ignored and
			// leaves the rest unset.
			updatePreview();
			bindChangeButton();
		} catch (Throwable t) {
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, int which) {
		// Only the positive button applies. Errors from onApply are shown to the user and the
		// dialog still closes.
		if (which == BUTTON_POSITIVE) {
			try {
				onApply();
			} catch (Throwable t) {
				Toast.makeText(getContext(), String.valueOf(t), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The change-format image button is the only view given this listener, so any view click
		// opens the options.
		OptionListDialog.showOptionsSeven(getContext(), this);
	}

	@Override
	public void onOptionChosen(int selection) {
		try {
			Context context = getContext();
			Dialog dialog = null;
			// Only these three selections open a dialog; any other value does nothing.
			switch (selection) {
				case 10:
					dialog = new BorderDialog2(this, context, dxf);
					break;
				case 11:
					dialog = new DxfAlignDialog(this, context, dxf);
					break;
				case 12:
					dialog = new DxfFontDialog(this, context, dxf);
					break;
			}
			if (dialog != null) {
				dialog.show();
			}
		} catch (Throwable t) {
		}
	}

	@Override
	public void onItemSelected2(org.apache.poi.hssf.usermodel.f.a dxf) {
		// The reference is replaced, so a later onApply sees the object returned by the
		// sub-dialog.
		this.dxf = dxf;
		getPreviewView().setDXF(dxf);
	}

	/**
	 * Called only from the positive button; anything it throws is shown as a toast.
	 */
	protected abstract void onApply();
}
