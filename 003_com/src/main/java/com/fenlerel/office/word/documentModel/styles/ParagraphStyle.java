/*
 * A paragraph style that inherits SpanStyle's span properties and linked-style id. It adds
 * paragraph properties and the index of the style that follows it, and resolveReferences remaps
 * all of these ids in one pass.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.implementation.DocumentPropertiesCopier;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public class ParagraphStyle extends SpanStyle
{
	private static final long serialVersionUID = -8397901372070110579L;
	private ElementProperties _paragraphProps;
    int _nextID = -1;
	
	@Override
	public void resolveReferences(DocumentPropertiesCopier propertiesCopier)
    {
        super.resolveReferences(propertiesCopier);

        int nextId = getNextStyleId();
        // -1 marks no next style and is kept as it is; any other index is replaced by the copier's
        // mapping for it, so 4 becomes mapStyleIndex(4).
        if (nextId != -1)
            setNextStyleId(propertiesCopier.mapStyleIndex(nextId));

        propertiesCopier.remapSpanProperties(_paragraphProps);
    }

    public ElementProperties getParagraphProperties()
    {
        return _paragraphProps;
    }

    public int getNextStyleId()
    {
        return _nextID;
    }

    public void setParagraphProperties(ElementProperties properties)
    {
        _paragraphProps = properties;
    }

    @Override
    public int getType()
    {
        // Type 0 overrides SpanStyle's 1, so a default paragraph style is registered as the
        // paragraph default, not the span default.
        return 0;
    }

    public void setNextStyleId(int nextStyleId)
    {
        _nextID = nextStyleId;
    }

    public ElementProperties getParagraphProps()
    {
        return getParagraphProperties();
    }
}
