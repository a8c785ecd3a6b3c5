/*
 * Reads a file for the word editor's encoding preview, using the editor's saved encoding as the
 * fallback; on a read error it sets the editor's result and reports the error through
 * ErrorDialogs.
 */
package com.fenlerel.office.word;

import android.app.Activity;

import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.ui.textenc.FilePreviewSource;

import java.io.File;

class WordEncodingTask extends FilePreviewSource
{
	private WordEditor wordEditor;
	
	public WordEncodingTask(WordEditor wordEditor, File file)
	{
		super(wordEditor, file);
		this.wordEditor = wordEditor;
	}
	
	@Override
	protected String getFallbackEncoding()
	{
		return wordEditor.getSavedEncoding();
	}
	
	@Override
	protected void onReadError(Throwable e)
	{
		wordEditor.setResult(Activity.RESULT_OK);
		ErrorDialogs.reportError((Activity) wordEditor, e, (File) null, (String) null);
	}
}
