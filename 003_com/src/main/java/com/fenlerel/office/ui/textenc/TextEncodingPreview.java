/*
 * Binds a preview source to the encoding spinner and shows decoded text in a TextView. It relays
 * the spinner's requests: selections turn into preview text, and the detected encoding is taken
 * from the source.
 */
package com.fenlerel.office.ui.textenc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.office.AppResources;

public class TextEncodingPreview extends LinearLayout implements TextEncodingView.EncodingListener
{
	public interface PreviewSource
	{
		public void setEncoding(String encoding);
		
		public CharSequence getPreviewText(String encoding);
		
		public String getDetectedEncoding();
	}
	
	private PreviewSource source;

	public TextEncodingPreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * A non-null source registers this view as the spinner's listener, which at once queries
	 * getDetectedEncoding. Null unregisters it.
	 */
	public void setSource(PreviewSource source)
	{
		this.source = source;
		
		TextEncodingView encodingView = (TextEncodingView) findViewById(AppResources.AppViewIds.encodingView);
		encodingView.setListener(source == null ? null : this);
	}
	
	@Override
	public void onEncodingSelected(String encoding)
	{
		TextView textView = (TextView) findViewById(AppResources.AppViewIds.text);
		// source is non-null here, because clearing it also removes this listener.
		textView.setText(source.getPreviewText(encoding));
	}

	@Override
	public String getDetectedEncoding()
	{
		return source.getDetectedEncoding();
	}
}
