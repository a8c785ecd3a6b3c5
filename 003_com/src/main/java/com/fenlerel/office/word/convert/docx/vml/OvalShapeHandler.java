/*
 * Turns a VML oval element into a Shape whose path is a single rectangle inscribed in the ellipse.
 * handleStart creates the shape after the base class has handled the start tag. Nested stroke,
 * fill and path handlers report through the callbacks. handleEnd reads origin and extent, falling
 * back to GraphicsProperties.defaults when either is missing, builds the rectangle with
 * buildOvalRects, and passes the shape to the consumer only when it is visible.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.RectElement;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class OvalShapeHandler extends VmlShapeParser implements StrokeHandler.ShapeCallback
{
	/**
	 * Registers the stroke entry in the -5 schema table in the same way as the line handler,
	 * replacing any existing entry with one bound to this instance.
	 */
	public OvalShapeHandler(ShapeConsumer callback, DocxWriterContext ctx)
	{
		super (-5, "oval", ctx);
		
		assert callback != null;
		// The consumer is held weakly and must stay reachable until handleEnd.
		m_ref = new WeakReference<ShapeConsumer> (callback);

		//stroke
		HashMap<String, HandlerEntry> parsers = sSchema.get(-5);
		// The -5 table of this shape gets the "stroke" entry.
		if (parsers == null)
		{
			parsers = new HashMap<String, HandlerEntry> ();
			sSchema.put(-5, parsers);
		}
		
		HandlerEntry parser = new HandlerEntry (new StrokeHandler (this, ctx));
		parsers.put("stroke", parser);
	}

	@Override
	public void onFillProperties(FillProperties properties)
	{
		graphicsProperties.setProperty(GraphicsProperties.textPath, new ContainerProperty(properties));
	}

	@Override
	public void onPathReady(PathProperties properties)
	{
		graphicsProperties.setProperty(GraphicsProperties.path3d, new ContainerProperty(properties));
	}

	@Override
	public void onStrokeReady(StrokeProperties properties)
	{
		graphicsProperties.setProperty(GraphicsProperties.textBox, new ContainerProperty(properties));
	}
	
	@Override
	public void handleStart (String uri, Attributes attrs, BaseOoxmlHandler docxHandler) throws OOXMLException
	{
		super.handleStart(uri, attrs, docxHandler);
		
		m_shape = new Shape(3);
	}
	
	/**
	 * Returns a rectangle of w/√2 by h/√2 centred on the extent, which is the largest axis-aligned
	 * rectangle that fits inside the ellipse. For extent 1000x500 at origin (0,0): offsetXY =
	 * sqrt(1000000/2) ≈ 707.1, height ≈ 353.55 and step = 707. The rectangle then runs from
	 * (500-353, 250-176) = (147, 74) to (853, 426).
	 */
	public static ArrayList<RectElement> buildOvalRects(SizeProperty extentProperty, PointProperty offsetProperty)
	{
		double extentWidth = extentProperty.getWidth();
		double extentHeight = extentProperty.getHeight();
		
		double offsetXY = (Math.sqrt((extentWidth*extentWidth)/2.0));
		
		double width = offsetXY;
		// With a zero extent width this becomes 0/0, which is NaN; the int casts below turn NaN
		// into 0, so the rectangle collapses onto the centre.
		double height = ((offsetXY * extentHeight) / extentWidth);
		
		int step = (int) width;
		
		ArrayList<RectElement> rects = new ArrayList<RectElement> ();
		
		// The halves are taken with integer division, so an odd size loses one unit.
		int xLeft = (offsetProperty.getX() + (extentProperty.getWidth() / 2)) - (step / 2);
		int yLeft = (offsetProperty.getY() + (extentProperty.getHeight() / 2)) - ((int) height / 2);
		int xRight = (offsetProperty.getX() + (extentProperty.getWidth() / 2)) + (step / 2);
		int yRight = (offsetProperty.getY() + (extentProperty.getHeight() / 2)) + ((int) height / 2);
		
		rects.add(new RectElement(xLeft, yLeft, xRight, yRight));
		
		return rects;
	}
	
	@Override
	protected void handleEnd(BaseOoxmlHandler docxHandler) throws OOXMLException
	{
		super.handleEnd(docxHandler);
		
		//build path
		PointProperty offsetProperty = (PointProperty) graphicsProperties.getProperty(GraphicsProperties.origin);
		if (offsetProperty == null)
			offsetProperty = (PointProperty) GraphicsProperties.defaults.getProperty(GraphicsProperties.origin);
		
		SizeProperty extentProperty = (SizeProperty) graphicsProperties.getProperty(GraphicsProperties.extent);
		if (extentProperty == null)
			extentProperty = (SizeProperty) GraphicsProperties.defaults.getProperty(GraphicsProperties.extent);
		
		ArrayList<RectElement> rects = buildOvalRects (extentProperty, offsetProperty);
		
		PathProperties pathProperties = new PathProperties();
		
		// Uses id 2110, the same id under which PathHandler stores textboxrect rectangles.
		pathProperties.setProperty(2110, new ArrayProperty<RectElement> (rects));
		
		// Stored under the same key that onPathReady uses, and only after any path reported there.
		graphicsProperties.setProperty(GraphicsProperties.path3d, new ContainerProperty (pathProperties));
		
        m_shape.setProperties(graphicsProperties);
        
        if (visible)
        	m_ref.get().accept(m_shape);
	}
	
	protected Shape m_shape;
	protected WeakReference<ShapeConsumer> m_ref;
}
