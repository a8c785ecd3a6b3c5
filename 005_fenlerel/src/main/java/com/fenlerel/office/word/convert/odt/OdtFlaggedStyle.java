package com.fenlerel.office.word.convert.odt;

import com.fenlerel.office.word.documentModel.styles.Style;

/**
 * An OdtStyle wrapping an already registered style, carrying a hidden flag.
 */
public class OdtFlaggedStyle extends OdtStyle 
{
    /**
     * A hidden flag separate from the wrapped style's own hidden state, fixed at construction.
     */
    protected boolean hidden3 = false;
    
    public OdtFlaggedStyle(int styleId, Style style, boolean isHidden)
    {
        this.styleId = styleId;
        this.wrappedStyle = style;
        hidden3 = isHidden;
    }
    
    public boolean isHidden()
    {
        return hidden3;
    }
}
