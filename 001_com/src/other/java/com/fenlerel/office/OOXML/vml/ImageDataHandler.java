/*
 * Handles a VML imagedata element and reports its relationship id attribute, taken from the office
 * namespace, to a listener.
 */
package com.fenlerel.office.OOXML.vml;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ParseContext;

import org.xml.sax.Attributes;

public class ImageDataHandler extends ElementHandler
{
	public interface RelationIdListener
	{
		void onRelationId(String relId);
	}
	
	RelationIdListener listener;

	public ImageDataHandler(RelationIdListener l)
	{
		super(4001, "imagedata");
		listener = l;
	}

	@Override
	public void startElement(String name, Attributes attributes, ParseContext context)
	{
		super.startElement(name, attributes, context);

		// The key is the office namespace prefix followed directly by relid, so the lookup matches
		// the attribute's qualified name as written and depends on that prefix.
		String relIdAttribute = context.getNamespace(4002).getPrefix() + "relid";

		String relId = attributes.getValue(relIdAttribute);

		// Nothing is reported when the attribute is absent or no listener was given.
		if (relId != null && listener != null)
		{
			listener.onRelationId(relId);
		}
	}
}
