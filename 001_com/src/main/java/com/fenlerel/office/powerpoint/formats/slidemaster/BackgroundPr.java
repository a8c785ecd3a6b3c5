/*
 * Reads a background's explicit fill. Each of the five fill kinds (none, solid, gradient, picture,
 * pattern) goes to its own fill handler, which calls back into applyFill on this object. The slide
 * state is captured when the element starts and dropped when it ends, so applyFill and
 * getBackground work only while the element is open. applyFill passes the fill to ShapeBuilder
 * together with the current slide's boQ() value and the slide state.
 */
package com.fenlerel.office.powerpoint.formats.slidemaster;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.model.FillInfo;
import com.fenlerel.office.OOXML.drawing.model.XmlContextSource;
import com.fenlerel.office.OOXML.drawing.model.XmlParseContext;
import com.fenlerel.office.OOXML.drawing.shape.fill.BlipFillHandler;
import com.fenlerel.office.OOXML.drawing.shape.fill.FillSource;
import com.fenlerel.office.OOXML.drawing.shape.fill.GradFillHandler;
import com.fenlerel.office.OOXML.drawing.shape.fill.NoFillHandler;
import com.fenlerel.office.OOXML.drawing.shape.fill.PattFillHandler;
import com.fenlerel.office.OOXML.drawing.shape.fill.SolidFillHandler;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.loader.ShapeBuilder;

import org.xml.sax.Attributes;

public class BackgroundPr extends ElementHandler
	implements FillSource
{
	/**
	 * Parse state for the element being read; set in startElement before any children are handled
	 * and reset to null in endElement.
	 */
	SlideShowState	slide;

    /* inherited */
    public XmlContextSource getFill()
    {
        return getBackground();
    }

	public BackgroundPr()
	{
		super( null );
		
		// All five entries take the same -1000 argument, and each fill handler gets this object as
		// its FillSource, so its result comes back through applyFill.
		childHandlers = new LocalLocationFactory[] {
			new LocalLocationFactory(
				-1000,
				"noFill",
				new NoFillHandler( this ) ),	
			new LocalLocationFactory(
				-1000,
				"solidFill",
				new SolidFillHandler( this ) ),	
			new LocalLocationFactory(
				-1000,
				"gradFill",
				new GradFillHandler( this ) ),	
			new LocalLocationFactory(
				-1000,
				"blipFill",
				new BlipFillHandler( this ) ),	
			new LocalLocationFactory(
				-1000,
				"pattFill",
				new PattFillHandler( this ) ),	
			
		};
	}
	/* inherited */
	public void startElement(String uri, Attributes attrs, BaseOoxmlHandler context)
	{
		// Must be assigned before super.startElement, which may dispatch to the fill handlers that
		// call applyFill and getBackground.
		slide = (SlideShowState) context.getState();
		super.startElement(uri, attrs, context);
	}
	
	/* inherited */
	protected void endElement(BaseOoxmlHandler context)
	{
		super.endElement( context );
		slide = null;
	}

	/* inherited */
	public void applyFill( FillInfo fill )
	{
		ShapeBuilder.applyFillProperties( 
			slide.getCurrentSlide().boQ(), fill, slide );
		slide.getCurrentSlide().fR( false );
	}
    /* inherited */
    public XmlParseContext getBackground()
    {
        return slide.getShapeStyles();
    }
}
