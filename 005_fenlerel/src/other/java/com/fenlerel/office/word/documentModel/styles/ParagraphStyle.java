/*
 * A SpanStyle that also holds paragraph properties and the index of a next style. remapIds runs
 * the SpanStyle and Style remapping first, then maps the next-style index, then the paragraph
 * properties.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.implementation.PropertyRemapper;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public class ParagraphStyle extends SpanStyle
{

	// properties related to paragraph style
	private ElementProperties _paragraphProps; 
	/**
	 * -1 means no next style is set. remapIds never passes this value to the remapper.
	 */
	int _nextID = -1;
	
	private static final long serialVersionUID = -8397901372070110579L;

	public ElementProperties getParagraphProps() 
	{
		return _paragraphProps;
	}

	public void setParagraphProps(ElementProperties paragraphProps) 
	{
		_paragraphProps = paragraphProps;
	}

	@Override
	public int getType() 
	{
		return Style.TYPE_PARAGRAPH_STYLE;
	}

	public int getNextID() 
	{
		return _nextID;
	}

	public void setNextID(int nextID) 
	{
		this._nextID = nextID;
	}
	
	@Override
	public void remapIds(PropertyRemapper remapper)
    {
        super.remapIds(remapper);
        int nextID = getNextID();
        // Skipping -1 keeps the "unset" marker from being mapped as if it were a real style index.
        if(nextID != -1)
            setNextID(remapper.mapStyleIndex(nextID));
        ElementProperties paragraphProperties = getParagraphProps();
        remapper.remapElementProperties(paragraphProperties);                
    }
}
