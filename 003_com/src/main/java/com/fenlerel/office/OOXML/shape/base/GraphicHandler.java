package com.fenlerel.office.OOXML.shape.base;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.shape.GraphicInfo;

import org.xml.sax.Attributes;

/**
 * Handler of a drawing's a:graphic element. It walks the graphic data and collects the picture's
 * relationship id (a:blip r:embed) and its frame (a:off, a:ext of the picture's a:xfrm); when the
 * element closes the listener gets them as a GraphicInfo.
 */
public class GraphicHandler extends ElementHandler
{
	protected GraphicReceiver.Listener listener;
	protected GraphicInfo graphic;

	public GraphicHandler(GraphicReceiver.Listener listener)
	{
		super(-1000, "graphic");
		this.listener = listener;
	}

	@Override
	public void open(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
	{
		super.open(qname, attributes, parser);
		graphic = new GraphicInfo();
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		startChild(new GraphicElement(), parser, qname, attributes);
	}

	@Override
	protected void onClose(BaseOoxmlHandler parser) throws OOXMLException
	{
		listener.setGraphic(graphic);
		super.onClose(parser);
	}

	/**
	 * Reads one element of the graphic data by its local name, then its children the same way.
	 */
	protected void readElement(String qname, Attributes attributes, BaseOoxmlHandler parser)
	{
		String name = qname.substring(qname.indexOf(':') + 1);
		if (name.equals("blip"))
		{
			String relId = getAttributeValueNS(attributes, "embed", -200, parser);
			if (relId == null)
				relId = getAttributeValueNS(attributes, "link", -200, parser);
			if (relId != null && graphic.id == null)
				graphic.id = relId;
		}
		else if (name.equals("off") && graphic.left == null)
		{
			graphic.left = parseLong(attributes.getValue("x"));
			graphic.top = parseLong(attributes.getValue("y"));
		}
		else if (name.equals("ext") && graphic.width == null && attributes.getValue("cx") != null)
		{
			graphic.width = parseLong(attributes.getValue("cx"));
			graphic.height = parseLong(attributes.getValue("cy"));
			if (graphic.width != null)
				graphic.boundsWidth = graphic.width.doubleValue();
		}
	}

	protected static Integer parseLong(String value)
	{
		if (value == null)
			return null;
		try
		{
			return Integer.valueOf((int) Long.parseLong(value.trim()));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	class GraphicElement extends ParseState
	{
		@Override
		public void open(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
		{
			super.open(qname, attributes, parser);
			readElement(qname, attributes, parser);
		}

		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
		{
			startChild(new GraphicElement(), parser, qname, attributes);
		}
	}
}
