/*
 * A style whose only extra data is a set of paragraph properties, from which it reads its
 * numbering id.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.implementation.DocumentPropertiesCopier;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public class NumberingStyle extends Style
{
	private static final long serialVersionUID = 5842206735772806434L;
	private ElementProperties _paragraphProps;
	
	@Override
	public void resolveReferences(DocumentPropertiesCopier propertiesCopier)
    {
        super.resolveReferences(propertiesCopier);
        propertiesCopier.remapSpanProperties(_paragraphProps);
    }

	public ElementProperties getParagraphProperties()
    {
        return _paragraphProps;
    }
	
	/**
	 * Reads int property 209 from the paragraph properties; a missing property and unset paragraph
	 * properties both give -1.
	 */
	public int getNumberingId()
    {
        return _paragraphProps != null ? _paragraphProps.getIntProperty(
            209, -1) : -1;
    }

	public void setParagraphProperties(ElementProperties properties)
    {
		 _paragraphProps = properties;
    }
	
	@Override
	public int getType()
	{
		// Type code 3 makes Styles.registerDefaultStyle record it as the default numbering style.
		return 3;
	}
}
