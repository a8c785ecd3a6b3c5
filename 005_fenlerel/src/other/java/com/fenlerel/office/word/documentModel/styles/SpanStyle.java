/*
 * A Style of type TYPE_SPAN_STYLE holding span properties and the index of a linked style.
 * Remapping goes base ID first (in Style), then the link index, then the span properties.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.implementation.PropertyRemapper;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public class SpanStyle extends Style {

	private static final long serialVersionUID = 836442031041706837L;

	// properties related to span style
	private ElementProperties _spanProps;
	/**
	 * -1 means no linked style. Styles.swapLinkedStyles sets it on both styles of a pair, each to
	 * the other's index.
	 */
	int _linkStyleID = -1;

	public ElementProperties getSpanProps() 
	{
		return _spanProps;
	}

	public void setSpanProps(ElementProperties spanProps) 
	{
		_spanProps = spanProps;
	}

	@Override
	public int getType() 
	{
		return Style.TYPE_SPAN_STYLE;
	}

	public int getLinkStyleID() 
	{
		return _linkStyleID;
	}

	public void setLinkStyleID(int linkStyleID) 
	{
		this._linkStyleID = linkStyleID;
	}

	 @Override
	 public void remapIds(PropertyRemapper remapper)
	    {
        super.remapIds(remapper);
        int linkStyleID = getLinkStyleID();
        // Only a set link is mapped; -1 stays -1.
        if(linkStyleID != -1)
            setLinkStyleID(remapper.mapStyleIndex(linkStyleID));
        ElementProperties spanProperties = getSpanProps();
        remapper.remapElementProperties(spanProperties);
	    }
}
