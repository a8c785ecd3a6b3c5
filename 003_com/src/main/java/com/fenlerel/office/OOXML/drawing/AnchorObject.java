/*
 * Parses an anchored drawing element into a wrap style, horizontal and vertical placement, size,
 * object id, graphic and spacing values, then hands all of them to a layout listener in one call
 * when the element closes. open reads the element's own attributes and clears the graphic. Child
 * elements are matched in the order of the rules array and sent to small handlers, which call back
 * into this object through the listener interfaces it implements. Those callbacks only store
 * values in fields, so a field that no child sets in this element keeps its previous value when
 * onClose passes everything on.
 */
package com.fenlerel.office.OOXML.drawing;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ChoiceHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.OOXML.shape.GraphicInfo;
import com.fenlerel.office.OOXML.shape.base.GraphicReceiver;
import com.fenlerel.office.OOXML.shape.base.GraphicHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class AnchorObject extends SequentialElementHandler implements
		WrapTypeHandler.WrapTypeListener, VerticalPositionHandler.PositionListener,
		PositionHandler.PositionListener,
		ExtentHandler.ExtentListener, GraphicReceiver.Listener,
		DocPrHandler.ObjectIdListener {
	
	protected int _wrapType;
	protected boolean _behindDoc;
	protected int _zIndex;
	
	/**
	 * Held weakly, so this handler does not keep the layout listener reachable; onClose gets the
	 * listener back with get().
	 */
	protected WeakReference<AnchorLayoutListener> listener;
	protected boolean hidden;
	protected GraphicInfo graphic;
	protected int objectId;
	/**
	 * Set to -1 by the constructor and changed only by setExtent, so width and height are -1 until
	 * an extent child reports a size.
	 */
	protected int _width;
	protected int _height;
	protected int hPosOffset;
	protected int vPosOffset;
	protected int hAlign;
	protected int hRelativeFrom;
	protected int vAlign;
	protected int vRelativeFrom;
	
	/**
	 * Spacing taken from the distL, distT, distR and distB attributes as parsed integers; an
	 * absent attribute leaves the earlier value in place.
	 */
	protected int distLeft, distRight, distTop, distBottom;

	public AnchorObject(AnchorLayoutListener listener) {
		super(-1001, "anchor");
		
		assert listener != null;
		
		this.listener = new WeakReference<AnchorLayoutListener>(listener);
		hidden = false;
		graphic = null;
		_width = -1;
		_height = -1;
		// Each wrap element name gets its own WrapTypeHandler with a fixed code, so whichever one
		// appears sets _wrapType through onWrapType; the ChoiceHandler built from this map is a
		// single entry in the rule sequence.
		HashMap<String, ParseState> bltrSize = new HashMap<String, ParseState>(); 
		bltrSize.put("wrapNone", new WrapTypeHandler(3, this));
		bltrSize.put("wrapSquare", new WrapTypeHandler(2, this));
		bltrSize.put("wrapTight", new WrapTypeHandler(4, this));
		bltrSize.put("wrapThrough", new WrapTypeHandler(5, this));
		bltrSize.put("wrapTopAndBottom", new WrapTypeHandler(1, this));
		ChoiceHandler bltrZone = new ChoiceHandler(-1001, bltrSize);
		// Rules are in document order: simplePos is matched with no handler, positionH feeds
		// setPosition, positionV feeds onPosition, extent feeds setExtent, docPr feeds setObjectId
		// and graphic feeds setGraphic.
		rules = (new ElementRule[] {
				new PositionElement("simplePos", null, true),
				new PositionElement("positionH", new PositionHandler(this), true),
				new PositionElement("positionV", new VerticalPositionHandler(this), true),
				new PositionElement("extent", new ExtentHandler(this), true),
				new PositionElement("effectExtent"),
				bltrZone,
				new PositionElement("docPr", new DocPrHandler(this), true),
				new PositionElement("cNvGraphicFramePr"),
				new ElementRule(-1000, "graphic", new GraphicHandler(this), true)
		});
	}
	
	@Override
	public void handleElement(BaseOoxmlHandler handler, String uri,
			Attributes attrs) throws OOXMLException {
		super.handleElement(handler, uri, attrs);
	}
	
	@Override
	public void open(String uri, Attributes attrs, BaseOoxmlHandler handler)
			throws OOXMLException {
		// Cleared before the children are parsed, so an anchor without a graphic child reports
		// null instead of the previous anchor's graphic.
		graphic = null;
		super.open(uri, attrs, handler);
	
		// hidden and behindDoc fall back to false on every open, while relativeHeight and the dist
		// attributes are written only when present.
		String attrib = getAttribute(attrs, "hidden", handler);
		if (attrib != null) {
			BooleanProperty2 p = new BooleanProperty2();
			p.parseString(attrib);
			hidden = p.getValue();
		} else {
			hidden = false;
		}

		_behindDoc = false;
		attrib = getAttribute(attrs, "behindDoc", handler);
		if (attrib != null) {
			BooleanProperty2 p = new BooleanProperty2();
			p.parseString(attrib);
			_behindDoc = p.getValue();
		}
		
		// relativeHeight becomes the z-index passed to the listener.
		attrib = getAttribute(attrs, "relativeHeight", handler);
		if (attrib != null) {
			IntegerProperty p = new IntegerProperty();
			p.parseString(attrib);
			_zIndex = p.getValue();
		}

		attrib = getAttribute(attrs, "distL", handler);
		if (attrib != null) {
			IntegerProperty p = new IntegerProperty();
			p.parseString(attrib);
			distLeft= p.getValue();
		}

		attrib = getAttribute(attrs, "distT", handler);
		if (attrib != null) {
			IntegerProperty p = new IntegerProperty();
			p.parseString(attrib);
			distTop = p.getValue();
		}

		attrib = getAttribute(attrs, "distR", handler);
		if (attrib != null) {
			IntegerProperty p = new IntegerProperty();
			p.parseString(attrib);
			distRight = p.getValue();
		}

		attrib = getAttribute(attrs, "distB", handler);
		if (attrib != null) {
			IntegerProperty p = new IntegerProperty();
			p.parseString(attrib);
			distBottom = p.getValue();
		}
		
		
	}
	
	@Override
	protected void onClose(BaseOoxmlHandler handler)
	{
		// Runs after all children have been handled, so every callback value is in place; the
		// argument order must match layoutAnchor, which takes distances as left, top, right,
		// bottom.
		listener.get().layoutAnchor(graphic, hidden, objectId, _wrapType,
				hPosOffset, vPosOffset, _width, _height, hAlign,
				hRelativeFrom, vAlign, vRelativeFrom, _zIndex, _behindDoc,
				distLeft, distTop, distRight, distBottom);
	}

	/**
	 * Called by ExtentHandler with the cx and cy values of the extent child.
	 */
	@Override
	public void setExtent(int width, int height, BaseOoxmlHandler handler)
	{		
		_width = width;
		_height = height;
	}

	/**
	 * Receives the graphic reported for the graphic child.
	 */
	@Override
	public void setGraphic(GraphicInfo graphic)
	{
		this.graphic = graphic;
	}

	/**
	 * Receives the id attribute of the docPr child through DocPrHandler.
	 */
	@Override
	public void setObjectId(int id)
	{
		objectId = id;
	}

	/**
	 * Receives the code of whichever wrap element matched.
	 */
	@Override
	public void onWrapType(int wrapType) {
		_wrapType = wrapType;
	}

	/**
	 * Called by VerticalPositionHandler for positionV.
	 */
	@Override
	public void onPosition(int align, int relativeFrom, int posOffset)
	{
		vPosOffset = posOffset;
		vAlign = align;
		vRelativeFrom = relativeFrom;
	}

	/**
	 * Called by PositionHandler for positionH; stores the horizontal values that onClose passes
	 * on.
	 */
	@Override
	public void setPosition(int align, int relativeFrom, int posOffset)
	{
		hPosOffset = posOffset;
		hAlign = align;
		hRelativeFrom = relativeFrom;
	}

	/**
	 * Implemented by the owner of this handler, which receives one finished anchor per
	 * layoutAnchor call.
	 */
	public interface AnchorLayoutListener {
		public void layoutAnchor(GraphicInfo object, boolean hidden, int id,
				int wrapType, int hPosOffset, int vPosOffset, int width,
				int height, int hAlign, int hRelativeFrom, int vAlign,
				int vRelativeFrom, int zIndex, boolean behindDoc,
				 int distL, int distT, int distR, int distB);
		
	}
	
}
