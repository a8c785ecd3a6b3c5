/*
 * Passes the character data of a text element to a TextListener, turning newlines and tabs into
 * spaces unless the element carries xml:space="preserve".
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TextHandler extends ElementHandler
{
	///////////////////// Constructors ////////////////////

	public TextHandler(String name, TextListener aTextReceiver)
	{
		super(name);
		assert aTextReceiver != null;
		this.textListener = new WeakReference(aTextReceiver);
	}

	///////////////////// Fields ////////////////////

	protected WeakReference<TextListener> textListener;
	/**
	 * Set anew at each startElement, so it applies only to the element just opened.
	 */
	protected boolean preserveSpace = false;

	///////////////////// Overrides ////////////////////

	@Override
	public void startElement(String currentElement, Attributes attr, BaseOoxmlHandler p)
	{
		String xmlspace = getAttributeValue(attr, "xml:space", p);
		// True only when xml:space is present and equals "preserve" after trimming, so " preserve
		// " also counts. A missing attribute or any other value gives false.
		preserveSpace = !(xmlspace == null || !xmlspace.trim().equals("preserve"));
		super.startElement(currentElement, attr, p);
	}

	public void characters(BaseOoxmlHandler p, char[] ach, int offset, int count)
	{
		// Rewrites the caller's buffer in place between offset and offset+count, one character for
		// one, so offset and count stay valid for the listener.
		if (!preserveSpace)
		{
			final int end = offset + count;
			for (int i = offset; i < end; ++i)
				if (ach[i] == '\n' || ach[i] == '\t')
					ach[i] = ' ';
		}
		textListener.get().appendText(ach, offset, count);
	}

	///////////////////// Other Methods ////////////////////

	public interface TextListener
	{
		public void appendText(char[] ach, int offset, int count);
	}
}
