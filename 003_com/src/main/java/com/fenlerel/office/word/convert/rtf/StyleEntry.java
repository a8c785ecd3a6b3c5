/*
 * Wraps a parsed Style with the index the document model gives it in addStyle, together with the
 * RTF ids of related styles. resolveStyleLinks and resolveTableStyles turn these ids into model
 * indices once every style is registered.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.documentModel.styles.Style;

public class StyleEntry
{
    public Style style;
    public int styleIndex;
    /**
     * resolveTableStyles looks this up as a list override id and stores tabStyleOffset beside it.
     */
    public Long tabStyleId;
    public Integer tabStyleOffset;
    public Long basedOnId;
    public Long linkedStyleId;
    public Long nextStyleId;
    
    public StyleEntry(final Style style) {
        super();
        this.style = style;
    }
}
