/*
 * Wraps the system text clipboard so that text copied by the app carries a hidden Annotation on
 * its first character, keyed by a tag built from the constructor suffix. hasExternalText uses that
 * span to tell the app's own copies from text placed by other apps. open must run before setText,
 * hasText, getText or hasExternalText, because open is where the clipboard service and the temp
 * file manager are fetched. close drops only the temp file manager.
 */
package com.fenlerel.office.clipboard;

import android.content.Context;
import android.text.Annotation;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.IOException;

public abstract class BaseClipboard {
	protected Context context;
	protected String clipboardFileName, clipboardTag;
	protected TempFileManager tempFile;
	private ClipboardManager clipboardManager;
	
	/**
	 * @param suffix - used in clipboard file name and tag.
	 */
	public BaseClipboard(Context ctx, String suffix) {
		context = ctx;		
		// With suffix "A", the file name is ".clipboardA" and the tag is
		// "com.fenlerel.clipboardA", so clipboards built with different suffixes do not take each
		// other's text as their own.
		clipboardFileName = ".clipboard" + suffix;
		clipboardTag = "com.fenlerel.clipboard" + suffix;
	}

	public void close() {
		tempFile = null;		
	}

	public void setText(CharSequence text) {
		if(text.length() == 0) {
			// The annotation needs at least one character to span.
			text = " ";
		}
		
		Spannable spannable = (Spannable)(new SpannableString(text));
		
		// The span covers index 0 to 1, the same range hasExternalText inspects.
		spannable.setSpan(
				new Annotation(clipboardTag, "ewnh2839weiiu!@342@^&4"),
				0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		try {
			clipboardManager.setText(spannable);
		} catch (NullPointerException x) {
			// Ignored: the text is then not copied.
		}
	}

	public boolean hasText() {
		return clipboardManager.hasText();
	}

	public void open() throws IOException {
		tempFile = TempFileFactory.getTempFileManager(context.getFilesDir().getAbsolutePath() +
				"/" + clipboardFileName);
		
		clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/**
	 * Returns false only when the first Annotation over the first character has both this
	 * clipboard's tag and the fixed marker value. Text that is not Spanned, has no annotation
	 * there, or carries another key or value counts as external.
	 */
	public boolean hasExternalText() {		
		assert hasText();
	
		CharSequence text = clipboardManager.getText();
		
		if(text != null && text instanceof Spanned) {
			Spanned spanned = (Spanned)text;
        	Annotation[] annotations = spanned.getSpans(0, 1, Annotation.class);
        	
        	if(annotations.length > 0) {
        		if(!annotations[0].getKey().equals(clipboardTag) ||
        			!annotations[0].getValue().equals("ewnh2839weiiu!@342@^&4")) {
        			return true;
        		}
        		
        		return false;
        	}
        }		
		
		return true;
	}

	public CharSequence getText() {
		return clipboardManager.getText();		
	}

	public void clearTempFile() {
		tempFile.clear();
	}
}
