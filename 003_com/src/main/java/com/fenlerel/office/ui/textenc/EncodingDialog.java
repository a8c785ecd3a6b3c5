/*
 * Shows a dialog in which the user picks a text encoding while seeing the decoded text. The
 * inflated layout holds a TextEncodingPreview and a TextEncodingView. setPreviewSource hands the
 * source to the preview, which connects it to the spinner. The OK button writes the spinner's
 * choice back through the source's setEncoding. onStop detaches the source again. Both
 * setPreviewSource and onClick look views up by id, so they only work once onCreate has inflated
 * the layout.
 */
package com.fenlerel.office.ui.textenc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.office.AppResources;

public class EncodingDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	private TextEncodingPreview.PreviewSource previewSource;
	private CharSequence title;
	
	public EncodingDialog(Context context, CharSequence title)
	{
		super(context);
		this.title = title;
	}

	public TextEncodingPreview.PreviewSource getPreviewSource()
	{
		return previewSource;
	}

	/**
	 * Call this after the dialog has been created, because the preview view only exists then. The
	 * preview's setSource at once asks the source for its detected encoding to preselect the
	 * spinner.
	 */
	public void setPreviewSource(TextEncodingPreview.PreviewSource previewSource)
	{
		this.previewSource = previewSource;
		
		TextEncodingPreview encodingPreview = (TextEncodingPreview)
				findViewById(AppResources.AppViewIds.encodingPreview);
		encodingPreview.setSource(previewSource);
	}

	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			TextEncodingView encodingView = (TextEncodingView)
					findViewById(AppResources.AppViewIds.encodingView);
			
			String encoding = encodingView.getSelectedEncoding();
			// The auto-detect entry gives the empty string here, which is stored as it is.
			previewSource.setEncoding(encoding);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(AppResources.AppLayouts.textEncodingDialog, null);
		// The view, title and button must be set before super.onCreate, because AlertDialog builds
		// its content from them there.
		setView(view);
		
		setTitle(title);
		setButton(BUTTON_POSITIVE, context.getString(AppResources.AppStrings.ok), this);
		
		super.onCreate(savedInstanceState);
		
		// Applied after super.onCreate so the dialog window fills the screen width instead of
		// wrapping its content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onStop()
	{
		((TextEncodingPreview) findViewById(AppResources.AppViewIds.encodingPreview))
				.setSource(null);
		// Clearing the source also removes the spinner's selection listener, so no preview is
		// requested after the dialog stops.
		super.onStop();
	}
}
