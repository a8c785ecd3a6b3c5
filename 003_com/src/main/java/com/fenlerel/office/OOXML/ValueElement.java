package com.fenlerel.office.OOXML;

/**
 * An element whose text content is a value, passed to the listener when the element ends.
 */
public class ValueElement extends TextElementHandler
{
	public interface ValueListener
	{
		void setValue(String value);
	}

	protected ValueListener listener;

	public ValueElement(String elementName, ValueListener listener)
	{
		super(elementName);
		this.listener = listener;
	}

	public ValueElement(int namespaceId, String elementName, ValueListener listener)
	{
		super(namespaceId, elementName);
		this.listener = listener;
	}

	@Override
	protected void onText(String text, BaseOoxmlHandler parser)
	{
		if (this.listener != null)
			this.listener.setValue(text);
	}
}
