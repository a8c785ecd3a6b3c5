/*
 * Appends text-info records to an IndexedTextDocument as text is written, each record beginning at
 * the text length current when it opens.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.TextInfoSink;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public class TextInfoBuilder extends TextDocumentBase implements TextInfoSink
{
	IndexedTextDocument textDocument;

	TextInfoBuilder(IndexedTextDocument parent)
	{
		super(parent);
		textDocument = parent;
		// Opens the first record, so one is ready before any text arrives.
		startTextInfo(null);
	}

	@Override
	public int startTextInfo(ElementProperties p)
	{
		// Returns the index of the record that was open before, or -1 when none existed; p is
		// stored on that previous record, not on the new one.
		int textInfoIndex = textDocument._textInfos.size() - 1;
		if (textInfoIndex >= 0)
		{
			if (p!=null)
				textDocument._textInfos.get(textInfoIndex)._textProperties = p;
		}
		IndexedTextDocument.TextInfo newTextInfo = new IndexedTextDocument.TextInfo();
		newTextInfo._beginPosition = textDocument._text.getLength();
		textDocument._textInfos.add(newTextInfo);
		return textInfoIndex;
	}

	@Override
	public void closeTextInfo()
	{
		super.closeTextInfo();
		int lastIndex = textDocument._textInfos.size() - 1;

		//	remove text info if it did not contain any text
		if (textDocument._textInfos.get(lastIndex)._beginPosition == textDocument._text.getLength())
			textDocument._textInfos.remove(lastIndex);
	}
}
