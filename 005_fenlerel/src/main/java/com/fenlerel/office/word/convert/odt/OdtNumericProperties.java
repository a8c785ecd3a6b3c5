/*
 * Holds four margins as ints and uses -1 to mean not set. The getters return null for a margin
 * that was never set and a boxed Integer otherwise. The setters ignore negative input, so once a
 * margin is set it can never go back to unset.
 */
package com.fenlerel.office.word.convert.odt;

import com.fenlerel.office.odf.styles.StyleComponent;

public class OdtNumericProperties extends StyleComponent 
{
    /**
     * Marks a margin that was never set. All four margins start with this value.
     */
    private final int unsetValue = -1; 
    private int bottomMargin = unsetValue;
    private int topMargin = unsetValue;
    private int rightMargin = unsetValue;
    private int leftMargin = unsetValue;

    /**
     * A stored margin of zero is returned as Integer 0, not null, because only -1 counts as unset.
     */
    public Integer getLeftMargin()
    {
        if (leftMargin == unsetValue) return null;
        return Integer.valueOf(leftMargin);
    }
    
    public Integer getRightMargin()
    {
        if (rightMargin == unsetValue) return null;
        return Integer.valueOf(rightMargin);
    }

    public Integer getTopMargin()
    {
        if (topMargin == unsetValue) return null;
        return Integer.valueOf(topMargin);
    }

    public Integer getBottomMargin()
    {
        if (bottomMargin == unsetValue) return null;
        return Integer.valueOf(bottomMargin);
    }

    public void setLeftMargin(int leftMargin)
    {
        // Negative values are silently ignored: after setLeftMargin(-5), the getter still returns
        // whatever was there before, or null if nothing was set.
        if (leftMargin >= 0) this.leftMargin = leftMargin;
    }

    public void setRightMargin(int rightMargin)
    {
        if (rightMargin >= 0) this.rightMargin = rightMargin;
    }

    public void setTopMargin(int topMargin)
    {
        if (topMargin >= 0) this.topMargin = topMargin;
    }

    public void setBottomMargin(int bottomMargin)
    {
        if (bottomMargin >= 0) this.bottomMargin = bottomMargin;
    }
    
    
}
