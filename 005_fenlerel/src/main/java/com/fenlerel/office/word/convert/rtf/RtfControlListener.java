/*
 * Callback for one RTF control word, its optional numeric argument and the current settings.
 */
package com.fenlerel.office.word.convert.rtf;

public interface RtfControlListener
{
	void onControlWord(String name, Long argument, RtfDocumentSettings format);
}
