/*
 * Holds a shadow offset as optional x and y percentages plus optional x and y twip values, any of
 * which may be null; isEqualTo compares all four.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.Property;

public class ShadowOffsetProperty extends Property
{

	/**
	 * The fields are boxed so that null can mark a part that is not given; the shadow defaults,
	 * for instance, set only the twip pair.
	 */
	Double _offsetXPerc;
	Double _offsetYPerc;
	Integer _offsetXTwips;
	Integer _offsetYTwips;

	private static final long serialVersionUID = 7971627001715291278L;

	public ShadowOffsetProperty(Double offsetXPerc, Double offsetYPerc, Integer offsetXTwips, Integer offsetYTwips)
	{
		_offsetXPerc = offsetXPerc;
		_offsetYPerc = offsetYPerc;
		_offsetXTwips = offsetXTwips;
		_offsetYTwips = offsetYTwips;
	}

	/**
	 * Equal only to another ShadowOffsetProperty whose four values each match, with null matching
	 * only null. (null, null, 40, 40) equals another (null, null, 40, 40) but not (0.0, null, 40,
	 * 40). Doubles compare with Double.equals, so 0.0 and -0.0 differ.
	 */
	@Override
	public boolean isEqualTo(Property property)
	{
        if (!(property instanceof ShadowOffsetProperty))
            return false;

        return sameValue(_offsetXPerc, ((ShadowOffsetProperty)property)._offsetXPerc) &&
            sameValue(_offsetYPerc, ((ShadowOffsetProperty)property)._offsetYPerc) &&
            sameValue(_offsetXTwips, ((ShadowOffsetProperty)property)._offsetXTwips) &&
            sameValue(_offsetYTwips, ((ShadowOffsetProperty)property)._offsetYTwips);
	}

    // Compares boxed values by value, treating two nulls as equal
    private static boolean sameValue(Object first, Object second)
    {
        return first == null ? second == null : first.equals(second);
    }

    public Double getOffsetXPerc()
    {
        return _offsetXPerc;
    }
    
    public Double getOffsetYPerc()
    {
        return _offsetYPerc;
    }

    public Integer getOffsetXTwips()
    {
        return _offsetXTwips;
    }

    public Integer getOffsetYTwips()
    {
        return _offsetYTwips;
    }

}
