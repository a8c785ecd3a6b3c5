/*
 * Parses an inline drawing element. Its extent, docPr and graphic children report size, object id
 * and graphic back to this object, and when the element closes all three go to an InlineListener
 * in one setInlineLayout call. Unlike the anchored case, no wrap or position data is gathered.
 * Size and graphic are reset in open, so each inline element starts with size -1 and no graphic.
 */
package com.fenlerel.office.OOXML.drawing;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.shape.GraphicInfo;
import com.fenlerel.office.OOXML.shape.base.GraphicReceiver;
import com.fenlerel.office.OOXML.shape.base.GraphicHandler;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class InlineObject extends SequentialElementHandler implements GraphicReceiver.Listener,
DocPrHandler.ObjectIdListener, ExtentHandler.ExtentListener {
	
	/**
	 * Weakly held; onClose reaches the listener through get().
	 */
	protected WeakReference<InlineListener> listener;
	protected GraphicInfo graphic;
	protected int objectId;
	protected int _width;
	protected int _height;
	
	public InlineObject(InlineListener listener) {
		super(-1001, "inline");
		
		assert listener != null;
		
		this.listener = new WeakReference<InlineListener>(listener);
		// Children are matched in this order; effectExtent and cNvGraphicFramePr are given only a
		// name here.
		rules = (new ElementRule[] {
				new PositionElement("extent", new ExtentHandler(this), true),
				new PositionElement("effectExtent"),
				new PositionElement("docPr", new DocPrHandler(this), true),
				new PositionElement("cNvGraphicFramePr"),
				new ElementRule(-1000, "graphic",
						new GraphicHandler(this))
		});
	}

	@Override
	public void setExtent(int width, int height, BaseOoxmlHandler handler)
	{
		_width = width;
		_height = height;
	}

	@Override
	public void setGraphic(GraphicInfo graphic)
	{
		this.graphic = graphic;
	}

	@Override
	public void open(String uri, Attributes attrs, BaseOoxmlHandler handler)
			throws OOXMLException {
		super.open(uri, attrs, handler);
		// Reset after super.open, so the size and graphic of an earlier inline element are not
		// carried over; width and height stay -1 when no extent child appears.
		_width = -1;
		_height = -1;
		graphic = null;
		
	}
	
	@Override
	protected void onClose(BaseOoxmlHandler handler)
	{
		// Called after every child has been handled, so the reported values are final for this
		// element.
		listener.get().setInlineLayout(graphic, _width, _height, objectId);
	}

	@Override
	public void setObjectId(int id)
	{
		objectId = id;
	}

	public interface InlineListener {
		public void setInlineLayout(GraphicInfo object, int width, int height, int id);
	}
}
