/*
 * Turns a VML line element into a Shape. handleStart creates the shape and reads the from, to and
 * type attributes into the inherited graphicsProperties. Nested handlers then report their results
 * through the callbacks, and handleEnd attaches the properties and passes the shape on.
 * handleStart must run before handleEnd, because it creates the shape that handleEnd uses.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.ShapeTemplate;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class LineShapeHandler extends VmlShapeParser implements StrokeHandler.ShapeCallback
{
	/**
	 * Binds a StrokeHandler for this instance under the name stroke in the sSchema table for key
	 * -5, creating that table if it is missing. If an entry already exists it is replaced, so the
	 * entry points at the most recently constructed handler.
	 */
	public LineShapeHandler(ShapeConsumer callback, DocxWriterContext ctx)
	{
		super (-5, "line", ctx);
		
		assert callback != null;
		// Only a weak reference is kept, so the consumer must stay strongly reachable elsewhere
		// until handleEnd; otherwise get() there returns null.
		m_ref = new WeakReference<ShapeConsumer> (callback);
		
		//stroke
		HashMap<String, HandlerEntry> parsers = sSchema.get(-5);
		// The -5 table of this shape gets a "stroke" entry bound to it.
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
		// Fill results are kept under the textPath key.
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
		// Stroke results are kept under the textBox key.
		graphicsProperties.setProperty(GraphicsProperties.textBox, new ContainerProperty(properties));
	}
		
	@Override
	public void handleStart (String uri, Attributes attrs, BaseOoxmlHandler docxHandler) throws OOXMLException
	{
		super.handleStart(uri, attrs, docxHandler);

		m_shape = new Shape(4);
		
		String value;
		value = getAttribute (attrs, "from", docxHandler);
		if(value != null)
		{
			// Expects two comma-separated lengths; each one is trimmed, lower-cased and converted
			// by ValueParser.toEmu.
			String[] xy = value.split(",");
			
			graphicsProperties.setProperty(GraphicsProperties.offsetX, IntProperty.valueOf (ValueParser.toEmu(xy[0].trim().toLowerCase())));
			graphicsProperties.setProperty(GraphicsProperties.offsetY, IntProperty.valueOf (ValueParser.toEmu(xy[1].trim().toLowerCase())));
		}
		
		value = getAttribute (attrs, "to", docxHandler);
		if(value != null)
		{
			String[] xy = value.split(",");
			
			// The to point is stored as widthEmu and heightEmu rather than as a second offset.
			graphicsProperties.setProperty(GraphicsProperties.widthEmu, IntProperty.valueOf (ValueParser.toEmu(xy[0].trim().toLowerCase())));
			graphicsProperties.setProperty(GraphicsProperties.heightEmu, IntProperty.valueOf (ValueParser.toEmu(xy[1].trim().toLowerCase())));
		}
		
		m_type = getAttribute (attrs, "type", docxHandler);
		if (m_type != null)
		{
			// A value such as #abc has its leading # dropped, so #abc and abc find the same
			// template.
			if (m_type.startsWith("#"))
				m_type = m_type.substring(1);
			
			ShapeTemplate template = ctx.get().findShapeTemplate(m_type);
			assert template != null;
			
			m_shape.setTemplate(template);
		}
	}
	
	@Override
	protected void handleEnd(BaseOoxmlHandler docxHandler) throws OOXMLException
	{
		super.handleEnd(docxHandler);
		
        // The map is attached only here, so properties reported by nested handlers after
        // handleStart are included.
        m_shape.setProperties(graphicsProperties);
        
        // A hidden line is still built but is never handed to the consumer.
        if (visible)
        	m_ref.get().accept(m_shape);
	}
	
	protected Shape m_shape;
	protected String m_type;
	
	protected WeakReference<ShapeConsumer> m_ref;
}
