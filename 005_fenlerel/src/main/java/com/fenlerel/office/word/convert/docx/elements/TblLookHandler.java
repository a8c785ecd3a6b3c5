/*
 * Reads the val attribute of a tblLook element as a hexadecimal number and reports it to a
 * TblLookListener each time the element starts. An absent, empty or unparseable value is reported
 * as 0.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TblLookHandler extends ElementHandler
{
	///////////////////// Constructors ////////////////////

	public TblLookHandler(TblLookListener listener)
	{
		super("tblLook");
		assert listener != null;
		// The listener is held through a weak reference, so this handler does not keep it alive,
		// and get() returns it only while something else still holds it.
		this.listener = new WeakReference(listener);
	}

	///////////////////// Fields ////////////////////

	protected WeakReference<TblLookListener> listener;

	///////////////////// Overrides ////////////////////

	@Override
	protected void endElement(BaseOoxmlHandler p)
	{
		super.endElement(p);
	}

	@Override
	public void startElement(String currentElement, Attributes attr, BaseOoxmlHandler p)
	{
		super.startElement(currentElement, attr, p);

		String value = getAttributeValue(attr, "val", p);
		if (value != null && value.length() != 0)
		{
			int look = 0;
			try
			{
				// The value is read in radix 16, so "04A0" becomes 1184. If parsing throws any
				// exception, look keeps its initial 0.
				look = Integer.parseInt(value, 16);
			}
			catch (Exception e)
			{
			}

			listener.get().setLook(look);
		}
		else
		{
			listener.get().setLook(0);
		}
	}

	///////////////////// Other Methods ////////////////////

	public interface TblLookListener
	{
		public void setLook(int look);
	}
}
