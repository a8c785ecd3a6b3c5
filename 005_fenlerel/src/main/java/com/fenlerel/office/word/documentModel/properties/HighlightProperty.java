/*
 * Represents a highlight as an IntProperty whose value is an index into two parallel 17-entry
 * tables: colors, holding the color for each index, and byIndex, holding the shared constant for
 * that index. Index 0 is none, and its color entry is 0. indexOfColor and fromColor convert a
 * color to an index or constant, while fromIndex, ofIndex and colorPropertyAt fall back to none or
 * ColorProperty.AUTO for an index outside the tables.
 */
package com.fenlerel.office.word.documentModel.properties;

public class HighlightProperty extends IntProperty
{
    private static final long serialVersionUID = 7053639565347613459L;

	/** Same table as colors: index 0 is no highlight. */
	public static final int[] COLORS;

	/**
	 * Position i holds the color of byIndex[i], so the order here and in byIndex must stay the
	 * same.
	 */
	public static final int[] colors = 
    {
        0,
        0xFF000000,
        0xFF0000FF,
        0xFF00FFFF,
        0xFF00FF00,
        0xFFFF00FF,
        0xFFFF0000,
        0xFFFFFF00,
        0xFFFFFFFF,
        0xFF000080,
        0xFF008080,
        0xFF008000,
        0xFF800080,
        0xFF800000,
        0xFF808000,
        0xFF808080,
        0xFFC0C0C0 
    };

    /**
     * Linear search; a color not in the table gives 0, the same result as the color 0 itself, so
     * fromColor maps any unknown color to none.
     */
    public static final int indexOfColor(int color)
    {
    	int length= colors.length;
    	for (int i = 0; i < length; i++) {
			if (color == colors[i])
				return i;
		}
    	return 0;
    }
    
    public static final HighlightProperty fromColor(int color)
    {
        return byIndex[indexOfColor(color)];
    }
    
    public static final int colorAt(int index) {
        return index >= HighlightProperty.colors.length ? 0 : HighlightProperty.colors[index];
    }
    
    public static final ColorProperty colorPropertyAt(int index) {
        // Index 0 gives a ColorProperty holding 0, not ColorProperty.AUTO; AUTO comes back only
        // for an index below 0 or at 17 and above.
        return index < HighlightProperty.colors.length && index >= 0 ? new ColorProperty(HighlightProperty.colors[index]) : ColorProperty.AUTO;
    }

    /**
     * The class itself creates only the seventeen constants below, one per table index.
     */
    private HighlightProperty(int i)
    {
        super(i);
        if (!(i >= 0 || i < HighlightProperty.colors.length)) {
        	assert false;
        }
    }
    
    public int getIndex()
    {
        return getValue();
    }
    
    public int getHighlightColor()
    {
        // toString calls this only for an index above 0; with assertions off, none would return
        // colors[0], which is 0.
        assert getValue() != 0;
        return colors[getValue()];
    }
    
    @Override
    public boolean isEqualTo(Property p)
    {
        // Only another HighlightProperty with the same index matches; a plain IntProperty holding
        // the same number does not.
        return p instanceof HighlightProperty &&
            getValue() == ((HighlightProperty)p).getValue();
    }

    @Override
    public String toString()
    {
        // Example: red prints "Highlight(6/" followed by the hex digits of colors[6] and ")", and
        // none prints "Highlight(0/ none )".
        return getValue() > 0 ? "Highlight(" + getValue() + "/" + 
            Integer.toHexString(getHighlightColor()) + ")" : 
                "Highlight(" + getValue() + "/ none )";
    }
    
    public static final HighlightProperty none = new HighlightProperty(0);
    public static final HighlightProperty black = new HighlightProperty(1);
    public static final HighlightProperty blue = new HighlightProperty(2);
    public static final HighlightProperty cyan = new HighlightProperty(3);
    public static final HighlightProperty green = new HighlightProperty(4);
    public static final HighlightProperty magenta = new HighlightProperty(5);
    public static final HighlightProperty red = new HighlightProperty(6);
    public static final HighlightProperty yellow = new HighlightProperty(7);
    public static final HighlightProperty white = new HighlightProperty(8);
    public static final HighlightProperty darkBlue = new HighlightProperty(9);
    public static final HighlightProperty darkCyan = new HighlightProperty(10);
    public static final HighlightProperty darkGreen = new HighlightProperty(11);
    public static final HighlightProperty darkMagenta = new HighlightProperty(12);
    public static final HighlightProperty darkRed = new HighlightProperty(13);
    public static final HighlightProperty darkYellow = new HighlightProperty(14);
    public static final HighlightProperty darkGray = new HighlightProperty(15);
    public static final HighlightProperty lightGray = new HighlightProperty(16);
    
    /**
     * Declared after the constants because static fields initialize in text order; placed above
     * them, it would fill with nulls.
     */
    private static final HighlightProperty[] byIndex =
        new HighlightProperty[]
        {
            none, black, blue, cyan, green, magenta, red, yellow, white, darkBlue,
            darkCyan, darkGreen, darkMagenta, darkRed, darkYellow, darkGray, lightGray
        };
    
    public static final HighlightProperty fromIndex(int i)
    {
        assert i >= 0 && i < byIndex.length;
        // With assertions off, an index out of range falls back to none.
        return i >= 0 && i < byIndex.length? byIndex[i] : byIndex[0];
    }

    static
    {
        // COLORS and colors name the same array object, so a write through either one shows in
        // both.
        COLORS = colors;
    }

    /** The highlight with this index into COLORS; indexes out of range give none. */
    public static HighlightProperty ofIndex(int index)
    {
        return (index > 0 && index < byIndex.length) ? byIndex[index] : none;
    }

    /** Same as ofIndex. */
    public static HighlightProperty fromHighlightIndex(int index)
    {
        return ofIndex(index);
    }

    /** The ARGB color at index in COLORS, 0 for an index out of range. */
    public static int getColor(short index)
    {
        return colorAt(index);
    }

    /** The index of this highlight, 0 for none. */
    public int getHighlightType()
    {
        return getIndex();
    }

    /** Same as getHighlightType. */
    public int getHighlight()
    {
        return getIndex();
    }
}
