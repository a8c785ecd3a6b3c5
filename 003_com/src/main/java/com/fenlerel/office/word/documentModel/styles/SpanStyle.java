/*
 * A character style made of span properties plus an optional linked-style index, both remapped
 * when the style's references are resolved through a DocumentPropertiesCopier.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.implementation.DocumentPropertiesCopier;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public class SpanStyle extends Style
{
	private static final long serialVersionUID = 836442031041706837L;
	private ElementProperties _spanProps;
	
	/**
	 * Index of the linked style, or -1 for none; Styles.swapLinkedStyles sets a paragraph style
	 * and a span style to point at each other's index.
	 */
	int _linkStyleID = -1;
	
	@Override
	public void resolveReferences(DocumentPropertiesCopier propertiesCopier)
    {
        // Style maps the base id first, then the link id is mapped unless it is -1, and the span
        // properties are remapped last.
        super.resolveReferences(propertiesCopier);

        int linkId = getLinkStyleId();
        if (linkId != -1)
            setLinkStyleId(propertiesCopier.mapStyleIndex(linkId));

        propertiesCopier.remapSpanProperties(_spanProps);
    }

	 public ElementProperties getSpanProperties()
	    {
	        return _spanProps;
	    }
	    
	 public int getLinkStyleId()
	    {
	        return _linkStyleID;
	    }

	    public void setSpanProperties(ElementProperties properties)
	    {
	    	_spanProps = properties;
	    }
	 
	@Override
	public int getType()
	{
		return 1;
	}
	
	public void setLinkStyleId(int linkIndex)
    {
        _linkStyleID = linkIndex;
    }

	public ElementProperties getSpanProps()
	{
		return getSpanProperties();
	}
}
