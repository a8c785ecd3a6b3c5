package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

/**
 * Character-run properties. Ids are SP plus an offset, so with SP at 100, bold is 104 and
 * webHidden is 134. Offsets 18, 21 and 22 are unused.
 */
public class SpanProperties extends HashMapElementProperties
{
	private static final long serialVersionUID = 1;
	private final static SparseArray<Class> propertyClasses = new SparseArray<Class>();
	
	/**
	 * SP is not final, so the ids below are computed once at class initialization. Changing SP
	 * after loading does not move them.
	 */
	public static int SP = 100;
  public final static int charStyleId = SP + 0;
	public final static int fontId = SP + 1;
  public final static int fontSize = SP + 2;
  public final static int fontSizeComplex = SP + 3;
  public final static int bold = SP + 4;
  public final static int italic = SP + 5;
  public final static int underlineType = SP + 6;
  public final static int charSpacing = SP + 7;
  public final static int fontColor = SP + 8;
  public final static int shadingColor = SP + 9;
  public final static int backgroundColor = SP + 10;
  public final static int strikeType = SP + 11;
  public final static int doubleStrikeType = SP + 12;
  public final static int underlineColor = SP + 13;
  public final static int verticalAlign = SP + 14;
  public final static int fontHint = SP + 15;
  public final static int smallCaps = SP + 16;
  public final static int language = SP + 17;
  public final static int highlight = SP + 19;
  public final static int border = SP + 20;
  public final static int hidden = SP + 23;
  public final static int emphasisMark = SP + 24;
  public final static int textPosition = SP + 25;
  public final static int allCaps = SP + 26;
  public final static int shadowed = SP + 27;
  public final static int outlined = SP + 28;
  public final static int scaleWidth = SP + 29;
  public final static int characterSpacingValue = SP + 30;
  public final static int noProof = SP + 31;
  public final static int eastAsianLayout = SP + 32;
  public final static int textEffect = SP + 33;
  public final static int webHidden = SP + 34;
  public final static int fontSizeDefault = SP + 35;
  public final static int fontSizeEastAsia = SP + 36;
  public final static int fontSizeComplexScript = SP + 37;
	
	static
	{
		PropertyNames.registerConstants(SpanProperties.class);
		
		propertyClasses.put(charStyleId, IntProperty.class);
		propertyClasses.put(fontId, IntProperty.class);
		propertyClasses.put(fontSize, IntProperty.class);
		propertyClasses.put(fontSizeComplex, IntProperty.class);
		propertyClasses.put(bold, BooleanProperty.class);
		propertyClasses.put(italic, BooleanProperty.class);
		propertyClasses.put(underlineType, IntProperty.class);
		propertyClasses.put(charSpacing, IntProperty.class);
		propertyClasses.put(fontColor, ColorProperty.class);
		propertyClasses.put(shadingColor, ColorProperty.class);
		propertyClasses.put(backgroundColor, ColorProperty.class);
		propertyClasses.put(strikeType, IntProperty.class);
		propertyClasses.put(doubleStrikeType, IntProperty.class);
		propertyClasses.put(underlineColor, ColorProperty.class);
		propertyClasses.put(verticalAlign, IntProperty.class);
		// Keys 0 and 1 are registered directly rather than from SP, outside the 100–137 range of
		// the named ids.
		propertyClasses.put(0, IntProperty.class);
		propertyClasses.put(fontHint, IntProperty.class);
		propertyClasses.put(smallCaps, BooleanProperty.class);
		propertyClasses.put(language, IntProperty.class);
		propertyClasses.put(highlight, HighlightProperty.class);
		propertyClasses.put(border, BorderProperty.class);
		propertyClasses.put(hidden, BooleanProperty.class);
		propertyClasses.put(emphasisMark, IntProperty.class);
		propertyClasses.put(textPosition, IntProperty.class);
		propertyClasses.put(allCaps, BooleanProperty.class);
		propertyClasses.put(shadowed, BooleanProperty.class);
		propertyClasses.put(outlined, BooleanProperty.class);
		propertyClasses.put(scaleWidth, IntProperty.class);
		propertyClasses.put(characterSpacingValue, IntProperty.class);
		propertyClasses.put(1, SimpleUnknownDataProperty.class);
		propertyClasses.put(noProof, BooleanProperty.class);
		propertyClasses.put(eastAsianLayout, IntProperty.class);
		propertyClasses.put(textEffect, IntProperty.class);
		propertyClasses.put(webHidden, BooleanProperty.class);
		propertyClasses.put(fontSizeDefault, IntProperty.class);
		propertyClasses.put(fontSizeEastAsia, IntProperty.class);
		propertyClasses.put(fontSizeComplexScript, IntProperty.class);
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.word.documentModel.properties.HashMapElementProperties#isValidProperty(int, com.fenlerel.office.word.documentModel.properties.Property)
	 */
	@Override
	public boolean isValidProperty(int key, Property value)
	{
		Class spCls = propertyClasses.get(key);
		// Unlike the other property tables here, any registered key also accepts a NullProperty. A
		// null value fails both checks and is rejected.
		return spCls != null && (spCls.isInstance(value) || value instanceof NullProperty);
	}

  /**
   * Returns the font size property id for the given font key signature.
   */
	public static int getFontSizeId(int keySignature)
	{
		// Keys 0, 2 and 3 map to their own size ids. Any other key, including 1, falls back to
		// fontSizeDefault (135). fontSize and fontSizeComplex are never returned.
		switch (keySignature)
		{
		case 0:
			return SpanProperties.fontSizeDefault;
		case 2:
			return SpanProperties.fontSizeComplexScript;
		case 3:
			return SpanProperties.fontSizeEastAsia;
		}
		return SpanProperties.fontSizeDefault;
	}
  
  public static final ArrayPropertiesContainer defaultSpanProperties;
  static {
  	// The second argument is webHidden - SP + 1 = 134 - 100 + 1 = 35, covering ids 100 through
  	// 134. The fontSize ids 135–137 fall past that end and get no default.
  	defaultSpanProperties = new ArrayPropertiesContainer(SpanProperties.SP, SpanProperties.webHidden - SpanProperties.SP + 1);
  	// fontId, fontSize, fontSizeComplex, underlineColor, emphasisMark, textPosition,
  	// eastAsianLayout and textEffect are left unset.
  	defaultSpanProperties.setProperty(SpanProperties.charStyleId, IntProperty.create(0));
  	defaultSpanProperties.setProperty(SpanProperties.bold, BooleanProperty.FALSE);
  	defaultSpanProperties.setProperty(SpanProperties.italic, BooleanProperty.FALSE);
  	defaultSpanProperties.setProperty(SpanProperties.underlineType, IntProperty.create(0));
  	defaultSpanProperties.setProperty(SpanProperties.charSpacing, IntProperty.create(20));
  	defaultSpanProperties.setProperty(SpanProperties.fontColor, ColorProperty.AUTO);
  	defaultSpanProperties.setProperty(SpanProperties.shadingColor, new ColorProperty(0x00ffffff));
  	defaultSpanProperties.setProperty(SpanProperties.backgroundColor, new ColorProperty(0xff000000));
  	defaultSpanProperties.setProperty(SpanProperties.strikeType, IntProperty.create(0));
  	defaultSpanProperties.setProperty(SpanProperties.doubleStrikeType, IntProperty.create(0));
  	defaultSpanProperties.setProperty(SpanProperties.verticalAlign, IntProperty.create(0));
  	defaultSpanProperties.setProperty(SpanProperties.fontHint, IntProperty.create(0));
  	defaultSpanProperties.setProperty(SpanProperties.smallCaps, BooleanProperty.FALSE);
  	defaultSpanProperties.setProperty(SpanProperties.language, IntProperty.create(0));
  	defaultSpanProperties.setProperty(SpanProperties.highlight, HighlightProperty.none);
  	defaultSpanProperties.setProperty(SpanProperties.border, BorderProperty.NONE);
  	defaultSpanProperties.setProperty(SpanProperties.hidden, BooleanProperty.FALSE);
  	defaultSpanProperties.setProperty(SpanProperties.allCaps, BooleanProperty.FALSE);
  	defaultSpanProperties.setProperty(SpanProperties.shadowed, BooleanProperty.FALSE);
  	defaultSpanProperties.setProperty(SpanProperties.outlined, BooleanProperty.FALSE);
  	defaultSpanProperties.setProperty(SpanProperties.scaleWidth, IntProperty.create(100));
  	defaultSpanProperties.setProperty(SpanProperties.characterSpacingValue, IntProperty.create(0));
  	defaultSpanProperties.setProperty(SpanProperties.noProof, BooleanProperty.FALSE);
  	defaultSpanProperties.setProperty(SpanProperties.webHidden, BooleanProperty.TRUE);
  }
}
