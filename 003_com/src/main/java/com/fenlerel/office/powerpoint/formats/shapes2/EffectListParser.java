/*
 * Parses an effect list's shadow children: outerShdw, innerShdw and prstShdw, registered under
 * namespace key -1000, each go to a ShadowParser that fills the one ShadowProperties held here and
 * reports colours back to this object as its listener. setColor copies the reported ARGB value and
 * alpha into that shared object. Colour ids and the host shape are both resolved through the
 * ShapeState's getContext().
 */
package com.fenlerel.office.powerpoint.formats.shapes2;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.shape.ShapeState;
import com.fenlerel.office.OOXML.shape.handlers.ColorElementHandler;
import com.fenlerel.office.OOXML.theme.BoxHost;

import java.util.HashMap;

/**
 * Collects shadow effects. All three shadow parsers share one ShadowProperties, so it only ever
 * holds the values of the element being parsed.
 */
public class EffectListParser extends MappedElementHandler implements ColorElementHandler.ColorListener 
{
	
	private ShadowProperties shadowProps = new ShadowProperties();
	
	private com.fenlerel.office.OOXML.shape.ShapeState context;

	public EffectListParser(ShapeState context) {
		super(null);
		this.context=context;
		
		HashMap<String, ParseState> children = new HashMap<String, ParseState>();
		children.put("outerShdw", new ShadowParser("outerShdw", context, this, shadowProps));
		children.put("innerShdw", new ShadowParser("innerShdw", context, this, shadowProps));
		children.put("prstShdw", new ShadowParser("prstShdw", context, this, shadowProps));
		namespaceChildren.put(-1000, children);
	}

	@Override
	public void setColor(String pId, ArgbColor pColor1)
	{
		shadowProps._color = pColor1.getArgb();
		shadowProps.alpha = pColor1.getAlpha();
	}
	@Override
	public ArgbColor resolveColor(String pId)
	{
		// Ids are looked up in the same BoxHost that getShape returns, so both calls rely on the
		// context given to the constructor.
		return context.getContext().findColor(pId);
	}

	@Override
	public BoxHost getShape()
	{
		return context.getContext();
	}

}
