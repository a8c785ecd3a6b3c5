/*
 * Handles a VML shape element: it reports the shape's id to a ShapeListener when the element
 * starts and, through an ImageDataHandler child, the relationship id of its image. Because the id
 * is reported in startElement, the listener receives it before any imagedata child reports a path.
 */
package com.fenlerel.office.OOXML.vml;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.IdElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import org.xml.sax.Attributes;

public class ShapeElementHandler extends IdElementHandler implements ImageDataHandler.RelationIdListener
{
	public interface ShapeListener
	{
		void setShapeId(String id);
		void setImagePath(String path);
	}
	
	ShapeListener shapeListener;

	public ShapeElementHandler(ShapeListener l)
	{
		super(4001, "shape");
		shapeListener = l;
	}

	@Override
	public void startElement(String name, Attributes attributes, BaseOoxmlHandler context)
	{
		super.startElement(name, attributes, context);

		String id = getNsAttribute(attributes, "spid", 4002, context); // prefer the office namespace "spid", fall back to "id"

		if (id == null)
			id = getAttribute(attributes, "id", context);

		// A shape with neither attribute sends no id, so the listener keeps whatever id it had.
		if (id != null)
			shapeListener.setShapeId(id);
	}

	public void startChild(BaseOoxmlHandler context, String nsUri, Attributes atts)
	{
		// Children are matched by local name within the VML namespace id 4001; only imagedata gets
		// a handler, and every other child is skipped along with its content.
		String local = getLocalName(nsUri, context.getNamespace(4001));

		if (local.compareTo("imagedata") == 0)
		{
			ElementHandler eh = new ImageDataHandler(this);
			startChildHandler(eh, context, nsUri, atts);
		}
		else
		{
			context.skipElement();
		}
	}

	@Override
	public void onRelationId(String relId)
	{
		// The relationship id is forwarded unchanged; turning it into a path is left to the
		// listener.
		shapeListener.setImagePath(relId);
	}
}
