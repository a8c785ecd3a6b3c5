/*
 * Asks the user to confirm a text encoding for a file and reports it to an EncodingListener. The
 * constructor builds and shows the dialog at once. When UTF-16LE is supported, a radio group
 * offers UTF-16LE, UTF-8, or another encoding picked in a TextEncodingView; otherwise those
 * options are hidden. OK maps the checked button to an encoding name, and Cancel and back both
 * report a cancel.
 */
package com.fenlerel.office.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.ui.textenc.TextEncodingView;

public class TextEncodingDialog
	implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, RadioGroup.OnCheckedChangeListener
{
	EncodingListener listener;
	/**
	 * Content view read by the OK and check-change handlers; OkClickListener clears it after
	 * reporting.
	 */
	View view;
	Context context;

	public interface EncodingListener
	{
		public void onEncodingSelected(String encoding);
		public void onEncodingCancelled();
	}

	public TextEncodingDialog(Context context, int titleResId, int messageResId, String fileName, String encoding, boolean supportUTF16LE, EncodingListener listener)
	{
		this.context = context;
		this.listener = listener;
		AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(context);
		builder.setTitle(titleResId);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		LayoutInflater inflater = LayoutInflater.from( ThemedAlertDialog.getThemedContext(context, builder) );
		View view = inflater.inflate(AppLayouts.text_encoding_dialog, null);
		((TextView)view.findViewById(AppViewIds.encoding_message)).setText(context.getString(messageResId, fileName));
		if (supportUTF16LE == false)
			view.findViewById(AppViewIds.encoding_options).setVisibility(View.GONE);
		else
			setupEncodingGroup(view, encoding);
		builder.setView(view);
		builder.setPositiveButton(AppStrings.ok, new OkClickListener());
		builder.setNegativeButton(AppStrings.cancel, this);
		builder.setOnCancelListener(this);
		AlertDialog dlg = builder.create();
		dlg.show();
		this.view = view;
		view.requestLayout();
	}

	private void setupEncodingGroup(View view, String encoding)
	{
		RadioGroup group = (RadioGroup)view.findViewById(AppViewIds.encoding_group);
		TextEncodingView tev = (TextEncodingView)view.findViewById(AppViewIds.text_encoding_view);
		tev.setEnabled(false);
		// A null encoding selects UTF-16LE. Any name other than UTF-16LE or UTF-8 selects the
		// other option and preselects that name in the picker, the only case in which the picker
		// starts enabled.
		if ((encoding == null) || (encoding.equals("UTF-16LE")))
			group.check(AppViewIds.encoding_utf16le);
		else if (encoding.equals("UTF-8"))
			group.check(AppViewIds.encoding_utf8);
		else
		{
			group.check(AppViewIds.encoding_other);
			tev.setEnabled(true);
			tev.selectEncoding(encoding);
		}
		// The listener is registered after the initial check, so that check does not call
		// onCheckedChanged, which reads the view field that is assigned only after show.
		group.setOnCheckedChangeListener(this);
	}

	public void onCancel(DialogInterface dialog)
	{
		listener.onEncodingCancelled();
	}

	class OkClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			RadioGroup group = (RadioGroup)view.findViewById(AppViewIds.encoding_group);
			TextEncodingView tev = (TextEncodingView)view.findViewById(AppViewIds.text_encoding_view);
			String encoding;
			int checkedButtonId = group.getCheckedRadioButtonId();
			if (checkedButtonId == AppViewIds.encoding_utf16le)
				encoding = "UTF-16LE";
			else if (checkedButtonId == AppViewIds.encoding_utf8)
				encoding = "UTF-8";
			else
			{
				encoding = tev.getSelectedEncoding();
				// An empty selection from the picker is reported as null.
				if (encoding.equals(""))
					encoding = null;
			}
			view = null;
			listener.onEncodingSelected(encoding);
		}
	}

	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		TextEncodingView tev = (TextEncodingView)view.findViewById(AppViewIds.text_encoding_view);
		tev.setEnabled(checkedId == AppViewIds.encoding_other);
	}

	/**
	 * Negative button handler; it reports the same cancel as a back press.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		listener.onEncodingCancelled();
	}
}
