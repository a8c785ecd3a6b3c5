/*
 * Adapts TextEncodingTask to a WordEditor: the task takes its title from the editor, and on
 * failure it sets the activity result to RESULT_OK before reporting the exception.
 */
package com.fenlerel.office.word;

import android.app.Activity;

import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.ui.textenc.TextEncodingTask;

import java.io.File;

class WordEncodingTask extends TextEncodingTask
{
	private WordEditor editor;

	public WordEncodingTask(WordEditor editor, File newTextEncodingFile)
	{
		super(editor.getActivity(), newTextEncodingFile);
		this.editor = editor;
	}
	
	protected String getEditorTitle() 
	{
		return editor.getDocumentTitle();
	}

	protected void onError(Throwable ex) 
	{
		editor.getActivity().setResult(Activity.RESULT_OK);
		
		ExceptionReporter.report(editor.getActivity(), ex,
			null, null);
	}
	
}
