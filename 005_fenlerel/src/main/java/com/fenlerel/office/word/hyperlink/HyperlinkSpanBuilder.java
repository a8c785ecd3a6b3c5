/*
 * Turns character properties carrying a hyperlink field code into an Android URLSpan. The first
 * createSpan finds the properties and the second builds the span from them, both through one
 * shared HyperlinkFieldParser whose state each parse overwrites.
 */
package com.fenlerel.office.word.hyperlink;

import android.text.style.URLSpan;

import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.PropertiesReader;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesCursorBase;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.fields.HyperlinkFieldParser;

final class HyperlinkSpanBuilder extends SpanBuilder
{
    private HyperlinkFieldParser hyperlinkParser = new HyperlinkFieldParser();
    
    @Override
	protected Object createSpan(ParagraphPropertiesResolver pResolver, ElementPropertiesCursorBase start, PropertiesReader props)
    {
        return findSpanProperties(pResolver, start, props);
    }

    @Override
	protected Object createSpan(Object spanProperties, DocumentModelCore core)
    {
        return createUrlSpan((ElementProperties)spanProperties, core);
    }
    
    protected ElementProperties findSpanProperties(ParagraphPropertiesResolver pResolver, ElementPropertiesCursorBase start, PropertiesReader props)
    {
        if (props == null)
            return null;

        int len = props.getLength();
        // Fast path: if the properties cached by the base class are still among the entries,
        // matched by reference, they are returned without parsing again.
        ElementProperties cached = (ElementProperties)getCachedProperties();
        if (cached != null)
        {
            while (len > 0)
            {
                --len;
                if (!props.hasPropertiesAt(len)
                    && props.getPropertiesAt(len) == cached)
                {
                    return cached;
                }
            }
        }

        // search backwards for properties holding a valid link
        len = props.getLength();
        // Scans from the last entry back, so the nearest entry whose field code yields an address
        // wins; entries for which hasPropertiesAt is true are skipped, and null means no link.
        while (len > 0)
        {
            --len;
            if (props.hasPropertiesAt(len))
                continue;
            ElementProperties chrProp = props.getPropertiesAt(len);

            // The parser keeps the result of this parse.
            hyperlinkParser.parseFromProperties(chrProp);

            if (hyperlinkParser.hasUrl())
            {
                return chrProp;
            }

            // not a URL, continue searching
        }
        return null;
    }

    /**
     * Parses the URL from sProp. The document is not read, so sProp must be properties for which
     * findSpanProperties found a URL.
     */
    protected Object createUrlSpan(ElementProperties sProp, DocumentModelCore _currentDoc)
    {
        // Parses again because the shared parser may hold the result of a later search; for
        // properties where a URL was found, getURL is non-null.
        hyperlinkParser.parseFromProperties(sProp);
        String url = hyperlinkParser.getURL();

        assert url != null;
        URLSpan urlSpan = new URLSpan(url);
        return urlSpan;
    }
}
