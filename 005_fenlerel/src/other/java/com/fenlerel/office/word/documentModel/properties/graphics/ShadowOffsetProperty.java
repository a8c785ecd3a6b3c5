/*
 * Holds the shadow offset along x and y in two forms per axis: two Doubles named as percentages
 * and two Integers named as twips. isEqualTo compares all four fields through sameValue, and the
 * getters return the stored boxes unchanged.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.Property;

public class ShadowOffsetProperty extends Property
{
    private static final long serialVersionUID = 7971627001715291278L;
    
    /**
     * Any of these four may be null. The constructor stores the arguments as given, with no checks
     * or conversion.
     */
    Double _offsetXPerc;
    Double _offsetYPerc;
    Integer _offsetXTwips;
    Integer _offsetYTwips;
    
    public ShadowOffsetProperty(Double _offsetXPerc, Double _offsetYPerc, Integer _offsetXTwips, Integer _offsetYTwips)
    {
        this._offsetXPerc = _offsetXPerc;
        this._offsetYPerc = _offsetYPerc;
        this._offsetXTwips = _offsetXTwips;
        this._offsetYTwips = _offsetYTwips;
    }
    
    @Override
    public boolean isEqualTo(Property another)
    {
        // Compares the four fields by value. Two fields also match when both are null.
        return (another instanceof ShadowOffsetProperty) &&
               sameValue(_offsetXPerc, ((ShadowOffsetProperty)another)._offsetXPerc) &&
               sameValue(_offsetYPerc, ((ShadowOffsetProperty)another)._offsetYPerc) &&
               sameValue(_offsetXTwips, ((ShadowOffsetProperty)another)._offsetXTwips) &&
               sameValue(_offsetYTwips, ((ShadowOffsetProperty)another)._offsetYTwips);
    }

    private static boolean sameValue(Object a, Object b)
    {
        // A null matches only a null. Otherwise the first value's equals decides. For Doubles,
        // that means NaN matches NaN, but 0.0 does not match -0.0.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return the offsetXPerc
     */
    public Double getOffsetXPerc()
    {
        return _offsetXPerc;
    }

    /**
     * @return the offsetYPerc
     */
    public Double getOffsetYPerc()
    {
        return _offsetYPerc;
    }

    /**
     * @return the offsetXTwips
     */
    public Integer getOffsetXTwips()
    {
        return _offsetXTwips;
    }

    /**
     * @return the offsetYTwips
     */
    public Integer getOffsetYTwips()
    {
        return _offsetYTwips;
    }
}
