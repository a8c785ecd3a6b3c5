package com.fenlerel.office.OOXML;

import java.util.HashMap;

/**
 * A rule that matches any of several elements of one namespace, each with its own handler (for
 * example the wrap elements of a drawing anchor, of which one stands).
 */
public class ChoiceHandler extends ElementRule
{
	protected HashMap<String, ParseState> choices;

	public ChoiceHandler(int namespaceId, HashMap<String, ParseState> choices)
	{
		super(namespaceId, null);
		this.choices = choices;
	}

	@Override
	public boolean matches(String otherElementName, BaseOoxmlHandler handler, ParseState[] parseState)
	{
		Namespace namespace = handler.findNamespaceById(namespaceId);
		for (String name : choices.keySet())
		{
			if (ParseState.isElement(otherElementName, name, handler, namespace))
			{
				parseState[0] = choices.get(name);
				return true;
			}
		}
		return false;
	}
}
