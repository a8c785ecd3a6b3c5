/*
 * Builds a Drawing model object from a drawing element and hands it to the inline content
 * listener. Between open and finish, the anchor or inline child is parsed by a reused AnchorObject
 * or InlineObject. That object reports its layout back through layoutAnchor or setInlineLayout,
 * and those callbacks fill the fields that finish later copies into the drawing's properties.
 * While the element is open, the writer context is installed as the parser's content listener.
 * Calls therefore run as open, then any layout callbacks, then finish.
 */
package com.fenlerel.office.word.convert.docx.elements.drawing;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.shape.GraphicInfo;
import com.fenlerel.office.OOXML.drawing.AnchorObject;
import com.fenlerel.office.OOXML.drawing.InlineObject;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.elements.InlineContentListener;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class DrawingHandler extends ElementHandler implements AnchorObject.AnchorLayoutListener, InlineObject.InlineListener
{
	public DrawingHandler(InlineContentListener listener, DocxWriterContext ctx)
	{
		super("drawing");
		bodyRef = new WeakReference<InlineContentListener>(listener);
		this.ctx = new WeakReference<DocxWriterContext>(ctx);
		// One AnchorObject and one InlineObject serve every drawing element this handler sees, and
		// each calls back into this instance.
		anchorHandler = new AnchorObject(this);
		inlineHandler = new InlineObject(this);
	}
	
	@Override
	public void setInlineLayout(GraphicInfo inlineObjInfo,
			int shapeWidth, int shapeHeight, int charPosition)
	{
		// An inline layout supplies only the graphic, the size and charPosition. Every anchor-only
		// field is therefore zeroed and layoutInCell cleared, so values left by an earlier
		// anchored drawing on this reused handler do not carry into this one.
		inlineInfo = inlineObjInfo;
		_width = shapeWidth;
		_height = shapeHeight;
		layoutInCell = false;
		this.charPosition = charPosition;
	
		distLeft = 0;
		distTop = 0;
		_wrapType = 0;
		distRight = 0;
		distBottom = 0;
		offsetX = 0;
		offsetY = 0;
		_zIndex = 0;
		_behindDoc = false;
		relativeX = 0;
		relativeY = 0;
	}
	
	@Override
	public void layoutAnchor(GraphicInfo objInfo, boolean layoutInCell,
			int charPosition, int wrapType, int offsetX, int offsetY,
			int width, int height, int hAlign, int relativeX,
			int vAlign, int relativeY, int zIndex, boolean behindDocument,
			int distLeft, int distTop, int distRight, int distBottom) 
	{
		inlineInfo = objInfo;
		_width = width;
		_height = height;
		this.layoutInCell = layoutInCell;
		this.charPosition = charPosition;
	
		this.distLeft = distLeft;
		this.distTop = distTop;
		_wrapType = wrapType;
		_zIndex = zIndex;
		_behindDoc = behindDocument;
		this.distRight = distRight;
		this.distBottom = distBottom;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.relativeX = relativeX;
		this.relativeY = relativeY;
	}
	
	@Override
	public void handleElement(BaseOoxmlHandler handler, String uri,
			Attributes attr) throws OOXMLException 
	{
		// Children are matched by local name against namespace id -1001; any child other than
		// anchor or inline throws an OOXMLException.
		String localName = getLocalName(uri, handler.findNamespaceById(-1001));
		if (localName.compareTo("anchor") == 0)
		{
			startChild(anchorHandler, handler, uri, attr);
		}
		else if (localName.compareTo("inline") == 0)
		{
			startChild(inlineHandler, handler, uri, attr);
		}
		else
		{
			throw new OOXMLException();
		}
	}
	

	@Override
	public void open(String uri, Attributes attr, BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.open(uri, attr, handler);
		BaseOoxmlHandler.ContentListener content = ctx.get();
		// Size starts at -1 and the graphic at null. A drawing with no layout child therefore
		// reports a width and height of -1 and gets no graphic-based properties.
		inlineInfo = null;
		_width = -1;
		_height = -1;
		try
		{
			// The context stays installed as the content listener until finish clears it; an
			// IOException raised here is rethrown as an OOXMLException.
			handler.setContentListener(content);
		}
		catch(IOException ex)
		{
			throw new OOXMLException(ex);
		}
	}

	@Override
	protected void finish(BaseOoxmlHandler handler) throws OOXMLException
	{
		super.finish(handler);
		// The content listener is cleared before any positions are read from the context, undoing
		// the setContentListener call made in open.
		handler.clearContentListener();
		try
		{
			// The unknown-data property covers the span from the total length, narrowed to int, up
			// to the current position. For a total length of 100 and a current position of 160, it
			// starts at 100 with a length of 60.
			int end = ctx.get().getCurrentPosition();
			int start = (int) ctx.get().getTotalLength();
			SimpleUnknownDataProperty prop = new SimpleUnknownDataProperty(
					DocxPropertyIds.unknownPropId0, start, end - start);
			Drawing drawingObj = new Drawing();
			HashMapElementProperties props = new HashMapElementProperties();
			props.put(DrawingProperties.WIDTH, IntProperty.fromInt(_width));
			props.put(DrawingProperties.HEIGHT, IntProperty.fromInt(_height));
			props.put(DrawingProperties.WRAP_TYPE, IntProperty.fromInt(_wrapType));
			props.put(DrawingProperties.Z_INDEX, IntProperty.fromInt(_zIndex));
			props.put(DrawingProperties.BEHIND_DOC, BooleanProperty.fromBoolean(_behindDoc));
			props.put(DrawingProperties.DIST_LEFT, IntProperty.fromInt(distLeft));
			props.put(DrawingProperties.DIST_TOP, IntProperty.fromInt(distTop));
			props.put(DrawingProperties.DIST_RIGHT, IntProperty.fromInt(distRight));
			props.put(DrawingProperties.DIST_BOTTOM, IntProperty.fromInt(distBottom));
			props.put(DrawingProperties.OFFSET_X, IntProperty.fromInt(offsetX));
			props.put(DrawingProperties.OFFSET_Y, IntProperty.fromInt(offsetY));
			props.put(DrawingProperties.RELATIVE_X, IntProperty.fromInt(relativeX));
			props.put(DrawingProperties.RELATIVE_Y, IntProperty.fromInt(relativeY));
			props.put(DrawingProperties.PCT_WIDTH, IntProperty.fromInt(pctWidth));
			props.put(DrawingProperties.PCT_HEIGHT, IntProperty.fromInt(pctHeight));
			// The span property is stored under the literal key 1, next to the named drawing keys.
			props.put(1, prop);
			// Graphic-based properties are added only when a layout callback supplied a graphic.
			// The image id is the context's getNumberingId result for the graphic's id, and each
			// layout dimension is added only when it is non-null.
			if(inlineInfo != null)
			{
				if(inlineInfo.getId() != null)
				{
					int pid = ctx.get().getNumberingId(inlineInfo.getId());
					props.put(DrawingProperties.IMAGE_ID, IntProperty.fromInt(pid));
				}
				props.put(DrawingProperties.BOUNDS_WIDTH, DoubleProperty.fromDouble(inlineInfo.boundsWidth));
				if(inlineInfo.height != null)
				{
					props.put(DrawingProperties.LAYOUT_HEIGHT, IntProperty.fromInt(inlineInfo.height));
				}
				if(inlineInfo.width != null)
				{
					props.put(DrawingProperties.LAYOUT_WIDTH, IntProperty.fromInt(inlineInfo.width));
				}
				if(inlineInfo.left != null)
				{
					props.put(DrawingProperties.LAYOUT_LEFT, IntProperty.fromInt(inlineInfo.left));
				}
				if(inlineInfo.top != null)
				{
					props.put(DrawingProperties.LAYOUT_TOP, IntProperty.fromInt(inlineInfo.top));
				}
			}
			// The properties are attached before the drawing reaches the listener, and
			// setListLevel then receives the charPosition recorded by the last layout callback.
			drawingObj.setProperties(props);
	
			InlineContentListener body = bodyRef.get();
			body.addDrawing(drawingObj);
			ctx.get().setListLevel(charPosition);
		}
		catch(java.io.IOException e)
		{
			// Any IOException from the context calls is rethrown as an OOXMLException.
			throw new OOXMLException(e);
		}
		
	}
	
	protected boolean _behindDoc;
	protected int _width;
	protected int _height;
	protected int _wrapType;
	protected int _zIndex;
	
	protected boolean layoutInCell;
	protected GraphicInfo inlineInfo;
	protected int distLeft;
	protected int distTop;
	protected int distRight;
	protected int distBottom;
	protected int offsetX;
	protected int offsetY;
	protected int relativeX;
	protected int pctWidth;
	protected int relativeY;
	protected int pctHeight;
	protected int charPosition;
	
	protected WeakReference<InlineContentListener> bodyRef;
	protected WeakReference<DocxWriterContext> ctx;
	protected AnchorObject anchorHandler;
	protected InlineObject inlineHandler;
}
