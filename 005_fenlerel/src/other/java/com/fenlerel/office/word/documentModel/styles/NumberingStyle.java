/*
 * A Style of type TYPE_NUMBERING_STYLE that carries its own paragraph properties. remapIds first
 * lets Style remap the base ID, then passes those paragraph properties to the remapper.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.implementation.PropertyRemapper;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public class NumberingStyle extends Style {

	private static final long serialVersionUID = 5842206735772806434L;

	private ElementProperties _paragraphProps; // paragraph properties

	public ElementProperties getParagraphProps()
    {
		return _paragraphProps;
	}

	// value of paragraph property 209, or -1 when there are no paragraph properties
	public int getParagraphIntValue(){
        // Example: with properties present but no value under 209, the getter's own default of -1
        // is returned, the same value returned when there are no properties at all.
        return (_paragraphProps!=null) ? _paragraphProps.getIntValue(209, -1) : -1;
	}

	public void setParagraphProps(ElementProperties paragraphProps)
    {
		_paragraphProps = paragraphProps;
	}

	@Override
	public int getType()
    {
		return TYPE_NUMBERING_STYLE;
	}

	@Override
	public void remapIds(PropertyRemapper remapper)
    {
		super.remapIds(remapper);
		ElementProperties paragraphProperties = getParagraphProps();
		remapper.remapElementProperties(paragraphProperties);
	}
	

}
