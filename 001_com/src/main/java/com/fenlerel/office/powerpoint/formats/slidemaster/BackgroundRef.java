/*
 * Reads a background given by reference to a style. The FillRefHandler base parses the element
 * and, with this object as its listener, calls back into findRefFill and applyRefFill. findRefFill
 * resolves an index to a color from the slide's shape styles. applyRefFill builds a fill with
 * style index 0 and that color and passes it to ShapeBuilder for the current slide's boQ() value.
 */
package com.fenlerel.office.powerpoint.formats.slidemaster;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.model.FillInfo;
import com.fenlerel.office.OOXML.drawing.model.XmlContextSource;
import com.fenlerel.office.OOXML.drawing.model.XmlParseContext;
import com.fenlerel.office.OOXML.drawing.shape.FillRefHandler;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.loader.ShapeBuilder;

import org.apache.poi.hslf.model.c;
import org.xml.sax.Attributes;

public class BackgroundRef extends FillRefHandler
	implements FillRefHandler.FillRefListener
{
	SlideShowState	slide;

    /* inherited */
    public XmlContextSource getFill()
    {
        return getBackground();
    }

	public BackgroundRef()
	{
		super( null );		
	}

	/* inherited */
	public void startElement(String uri, Attributes attrs, BaseOoxmlHandler context)
	{
		slide = (SlideShowState) context.getState();
		// The listener is set before the base starts parsing, so the base's callbacks reach
		// applyRefFill and findRefFill on this object.
		listener = this;
		super.startElement(uri, attrs, context);
	}
	
	/* inherited */
	protected void endElement(BaseOoxmlHandler context)
	{
		super.endElement( context );
		slide = null;
	}
	/* inherited */
	public void applyRefFill( String id, ColorValue color )
	{
		c shape = slide.getCurrentSlide().boQ( );
		FillInfo fill = new FillInfo();
		// Only the style index and the color are set here; the other FillInfo fields keep the
		// values of a newly created object.
		fill.styleIndex = 0;
		fill.color = color;
		ShapeBuilder.applyFillProperties( shape, fill, slide );
		slide.getCurrentSlide().fR( false);
	}
	/* inherited */
	public ColorValue findRefFill( String idx )
	{
		return slide.getShapeStyles().getRefColor( idx );
	}
    /* inherited */
    public XmlParseContext getBackground()
    {
        return slide.getShapeStyles();
    }

}
