/*
 * IntProperty that also carries a theme font id, which takes part in equality.
 */
package com.fenlerel.office.word.documentModel.properties;

public class ThemeFontProperty extends IntProperty
{
	private static final long serialVersionUID = -7921719704802836341L;
	private int _themeFontID;

	public ThemeFontProperty(int value, int themeFontID)
	{
		super(value);
		_themeFontID = themeFontID;
	}

	public int getThemeFontId()
	{
		return _themeFontID;
	}
	
	@Override
	public boolean isEqualTo(Property aProp)
	{
		// A plain IntProperty never equals a ThemeFontProperty here, even with the same value;
		// both the inherited value and _themeFontID must match.
		if (!(aProp instanceof ThemeFontProperty))
			return false;
		ThemeFontProperty tcp = (ThemeFontProperty)aProp;
		return super.isEqualTo((IntProperty)aProp) && _themeFontID == tcp._themeFontID;
	}

	/** Which theme font this is (major/minor East Asia, complex, ASCII, high ANSI). */
	public int getThemeFontType()
	{
		return getThemeFontId();
	}
}
