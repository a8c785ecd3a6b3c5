/*
 * Reads one shadow element's attributes into the ShadowProperties it shares with sibling parsers,
 * then on close hands that object to the ShapeState through setShadow. Colour handling is
 * inherited from ColorElementHandler, which reports to the listener given at construction.
 */
package com.fenlerel.office.powerpoint.formats.shapes2;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.shape.handlers.ColorElementHandler;

import org.xml.sax.Attributes;

public class ShadowParser extends ColorElementHandler
{	
	ShadowProperties shadowProps;
	
	com.fenlerel.office.OOXML.shape.ShapeState context;
	
	public ShadowParser(String pId, com.fenlerel.office.OOXML.shape.ShapeState context, ColorElementHandler.ColorListener pParent, ShadowProperties pShadow)
	{
		super(pParent);
		
		this.shadowProps = pShadow;
		this.context = context;
	}
	
	
	@Override
	public void open(String name, Attributes atts, BaseOoxmlHandler handler) throws OOXMLException
	{
		// One ShadowProperties is shared by every shadow kind, so earlier values are cleared
		// before reading this element's attributes. Colour and alpha arrive later through the
		// listener.
		shadowProps.clear();
		
		String s;
		s = getAttribute(atts, "blurRad", handler);	//$NON-NLS-1$
		if (s != null)
		{
			// Values must be decimal integers; Integer.parseInt throws NumberFormatException
			// otherwise, for example on blurRad="12.5".
			shadowProps.blurRadius = Integer.parseInt(s);
		}

		s = getAttribute(atts, "dist", handler); //$NON-NLS-1$
		if (s != null)
		{
			shadowProps.distance = Integer.parseInt(s);
		}

		s = getAttribute(atts, "dir", handler);	//$NON-NLS-1$
		if (s != null)
		{
			shadowProps.direction = Integer.parseInt(s);
		}

		s = getAttribute(atts, "sx", handler);	//$NON-NLS-1$
		if (s != null)
		{
			shadowProps.scaleX = Integer.parseInt(s);
		} else	
		{
			// An absent sx gives a scale of 100000 rather than the 0 left by clear. For example,
			// sx="50000" with no sy gives scaleX 50000 and scaleY 100000, while an absent dist,
			// dir, kx or ky stays 0.
			shadowProps.scaleX = 100000;
		}
		s = getAttribute(atts, "sy", handler);	//$NON-NLS-1$
		if (s != null)
		{
			shadowProps.scaleY = Integer.parseInt(s);
		} else	
		{
			shadowProps.scaleY = 100000;
		}
		
		s = getAttribute(atts, "kx", handler); //$NON-NLS-1$
		if (s != null)
		{
			shadowProps.skewX = Integer.parseInt(s);
		}

		s = getAttribute(atts, "ky", handler); //$NON-NLS-1$
		if (s != null)
		{
			shadowProps.skewY = Integer.parseInt(s);
		}

		s = getAttribute(atts, "algn", handler); //$NON-NLS-1$
		// align is assigned even when the attribute is absent, leaving it null.
		shadowProps.align = s;

    	super.open(name, atts, handler);
    
	}
	
			
	@Override
	protected void close(BaseOoxmlHandler ooxmlParser) throws OOXMLException 
	{
		// setShadow receives the shared instance itself, before the base class closes.
		context.setShadow(shadowProps);
			
		super.close(ooxmlParser);
	}
	
}
