/*
 * Defines the id space for span (character-run) properties, records which Property class each id
 * accepts, and holds the shared defaults. Lower-case ids are SP plus an offset, running from 100
 * to 167. The upper-case names are aliases that resolve to those same numbers, often several names
 * to one id. The static blocks first fill propertyClasses, which isValidProperty consults, and
 * then build defaultSpanProperties, an array-backed container of default values. Two static
 * helpers turn a script number or font key signature into the id under which the matching language
 * or font size is stored.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class SpanProperties extends HashMapElementProperties
{
	private static final long serialVersionUID = 1;
	/**
	 * Shared registry keyed by property id; it is filled once in the first static block and never
	 * per instance.
	 */
	private final static SparseArray<Class> propertyClasses = new SparseArray<Class>();
	
	/**
	 * SP is a mutable static, but every id below is a static final copied from it during class
	 * initialization, so later changes to SP move no id; because these are not compile-time
	 * constants they cannot serve as case labels in a switch.
	 */
	public static int SP = 100;
	public static final int baseId = SP;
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
  // Ids that only the upper-case names below use.
  public final static int fontHAnsi = SP + 38;
  public final static int fontEastAsia = SP + 39;
  public final static int fontComplex = SP + 40;
  public final static int symbolFont = SP + 41;
  public final static int strikeColor = SP + 42;
  public final static int eastAsianLanguage = SP + 43;
  public final static int bidiLanguage = SP + 44;
  /**
   * Offsets 18, 21 and 22 are declared here, out of sequence, filling the gaps left in the run
   * above.
   */
  public final static int shadingPattern = SP + 18;
  public final static int shadingThemeFill = SP + 45;
  public final static int hiddenSpaces = SP + 21;
  public final static int specialCharacter = SP + 22;
  public final static int symbol = SP + 46;
  public final static int graphicId = SP + 47;
  public final static int rawPictureId = SP + 48;
  public final static int mathId = SP + 49;
  public final static int mathText = SP + 50;
  public final static int footnoteReference = SP + 51;
  public final static int endnoteReference = SP + 52;
  public final static int spanBreak = SP + 53;
  public final static int linkedObject = SP + 54;
  public final static int rightToLeft = SP + 55;
  public final static int snapToGrid = SP + 56;
  public final static int deleted = SP + 57;
  public final static int referenceStyleFlag = SP + 58;
  public final static int rawTableLayoutId = SP + 59;
  public final static int rawSectionId = SP + 60;
  public final static int rawIsFieldType = SP + 61;
  public final static int propertiesRefFirst = SP + 62;
  public final static int propertiesRefSecond = SP + 63;
  public final static int propertiesRefThird = SP + 64;
  public final static int propertiesRefFourth = SP + 65;
  public final static int extraSpacingEnabled = SP + 66;
  public final static int backgroundMode = SP + 67;

  // The ids under the upper-case names the callers use for them.
  public final static int CHAR_STYLE = charStyleId, DEFAULT_STYLE_INDEX = charStyleId;
  /**
   * Each alias is a plain copy of the id on its right, so a value stored under one name is read
   * back under every other name with the same id; when adding or using an alias, go by the
   * right-hand id, not the name.
   */
  public final static int FONT = fontId, FONT_ID = fontId, FONT_ASCII = fontId, ASCII_FONT = fontId, FONT_INDEX = fontId,
      FONT_NAME = fontId, PRIMARY_FONT = fontId;
  public final static int FONT_HANSI = fontHAnsi, HANSI_FONT = fontHAnsi, H_ANSI_FONT = fontHAnsi, HIGH_ANSI_FONT = fontHAnsi,
      FONT_NAME_HIGH_ANSI = fontHAnsi, OTHER_FONT = fontHAnsi, FONT_ID_OTHER = fontHAnsi, FONT_INDEX_ALT = fontHAnsi;
  public final static int FONT_EAST_ASIA = fontEastAsia, EAST_ASIAN_FONT = fontEastAsia, EAST_ASIA_FONT = fontEastAsia,
      FONT_FAREAST = fontEastAsia, FONT_ID_EAST_ASIAN = fontEastAsia, FONT_NAME_EAST_ASIAN = fontEastAsia,
      SECONDARY_FONT = fontEastAsia;
  public final static int FONT_CS = fontComplex, CS_FONT = fontComplex, COMPLEX_FONT = fontComplex, FONT_BIDI = fontComplex,
      FONT_ID_COMPLEX = fontComplex, FONT_NAME_COMPLEX = fontComplex;
  public final static int FONT_HINT_INDEX = fontHint, SYMBOL_FONT = symbolFont;
  public final static int FONT_SIZE = fontSize, COMPLEX_FONT_SIZE = fontSizeComplex;
  public final static int BOLD = bold, ITALIC = italic;
  public final static int UNDERLINE = underlineType, UNDERLINE_TYPE = underlineType, UNDERLINE_STYLE = underlineType;
  public final static int KERNING = charSpacing;
  public final static int SPACING = characterSpacingValue, CHARACTER_SPACING = characterSpacingValue;
  public final static int COLOR = fontColor, FONT_COLOR = fontColor, TEXT_COLOR = fontColor, FOREGROUND_COLOR = fontColor;
  // The shading's fill, which the page draws behind the text, is shadingColor (transparent by
  // default); its pattern colour is backgroundColor.
  public final static int SHADING_COLOR = backgroundColor, SHADING_FORE_COLOR = backgroundColor, SHADING_FOREGROUND = backgroundColor,
      PATTERN_COLOR = backgroundColor;
  public final static int BACKGROUND_COLOR = shadingColor, SHADING_BACKGROUND = shadingColor,
      SHADING_BACK_COLOR = shadingColor, SHADING_FILL = shadingColor, SHADING_THEME_FILL = shadingColor;
  public final static int BACKGROUND_PATTERN = shadingPattern, SHADING_PATTERN = shadingPattern;
  public final static int STRIKETHROUGH = strikeType, STRIKE_TYPE = strikeType, STRIKE_COLOR = strikeColor;
  public final static int UNDERLINE_COLOR = underlineColor;
  public final static int VERTICAL_ALIGNMENT = verticalAlign, VERTICAL_ALIGN = verticalAlign, VERT_ALIGN = verticalAlign,
      SCRIPT_POSITION = verticalAlign;
  public final static int SMALL_CAPS = smallCaps, CAPS = allCaps, ALL_CAPS = allCaps;
  public final static int LANGUAGE = language, EAST_ASIAN_LANGUAGE = eastAsianLanguage, EAST_ASIA_LANGUAGE = eastAsianLanguage,
      BIDI_LANGUAGE = bidiLanguage;
  public final static int HIGHLIGHT = highlight, HIGHLIGHT_INDEX = highlight, BORDER = border;
  public final static int HIDDEN = hidden, VANISH = hidden, WEB_HIDDEN = webHidden, HIDDEN_SPACES = hiddenSpaces;
  public final static int EMPHASIS_MARK = emphasisMark, POSITION = textPosition, TEXT_RISE = textPosition;
  public final static int SHADOW = shadowed, NO_PROOF = noProof, TEXT_EFFECT = textEffect;
  public final static int CHARACTER_SCALE = scaleWidth, WIDTH_SCALE = scaleWidth, HORIZONTAL_SCALE = scaleWidth,
      SCALE = scaleWidth, WIDTH = scaleWidth;
  public final static int SPECIAL_CHARACTER = specialCharacter, SPECIAL_CHAR = specialCharacter;
  public final static int SYMBOL = specialCharacter;
  public final static int GRAPHIC_ID = graphicId, GRAPHIC = graphicId, DRAWING_ID = graphicId, DRAWING_INDEX = graphicId,
      OBJECT_ID = graphicId, RAW_PICTURE_ID = graphicId, MATH_ID = mathId, MATH_TEXT = mathText;
  public final static int FOOTNOTE_REFERENCE = footnoteReference, FOOTNOTE_ID = footnoteReference, FOOTNOTE = footnoteReference;
  public final static int ENDNOTE_REFERENCE = endnoteReference, ENDNOTE_ID = endnoteReference, ENDNOTE = endnoteReference;
  public final static int SPAN_BREAK = spanBreak, LINKED_OBJECT = graphicId, LINKED_REFERENCE = linkedObject;
  public final static int RTL = rightToLeft, RIGHT_TO_LEFT = rightToLeft;
  public final static int SNAP_TO_GRID = snapToGrid, DELETED = deleted, REFERENCE_STYLE_FLAG = referenceStyleFlag;
  public final static int RAW_TABLELAYOUT_ID = endnoteReference, RAW_SECTION_ID = footnoteReference,
      RAW_IS_FIELD_TYPE = fontComplex;
  // The four font references, remapped alike when text is copied between documents.
  public final static int RAW_LTR = fontId, RAW_BOLD = fontHAnsi, RAW_ITALIC = fontEastAsia;
  public final static int PROPERTIES_REF_FIRST = propertiesRefFirst, PROPERTIES_REF_SECOND = propertiesRefSecond,
      PROPERTIES_REF_THIRD = propertiesRefThird, PROPERTIES_REF_FOURTH = propertiesRefFourth;
  public final static int EXTRA_SPACING_ENABLED = webHidden, BACKGROUND_MODE = backgroundMode;
	
	static
	{
		PropertyNames.registerConstants(SpanProperties.class);
		
		// Registration follows declaration order; a second put for the same id would replace the
		// earlier class, since SparseArray keeps one value per key.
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
		// Keys 0 and 1 lie below SP; 0 is registered here as IntProperty and 1 further down as
		// SimpleUnknownDataProperty, so isValidProperty accepts both for spans too.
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
		propertyClasses.put(fontHAnsi, IntProperty.class);
		propertyClasses.put(fontEastAsia, IntProperty.class);
		propertyClasses.put(fontComplex, IntProperty.class);
		propertyClasses.put(symbolFont, IntProperty.class);
		propertyClasses.put(strikeColor, ColorProperty.class);
		propertyClasses.put(eastAsianLanguage, IntProperty.class);
		propertyClasses.put(bidiLanguage, IntProperty.class);
		propertyClasses.put(shadingPattern, IntProperty.class);
		// Ids registered as Property.class accept any Property subclass, because every value
		// passed in is a Property; only null is then turned away.
		propertyClasses.put(shadingThemeFill, Property.class);
		propertyClasses.put(hiddenSpaces, BooleanProperty.class);
		propertyClasses.put(specialCharacter, BooleanProperty.class);
		propertyClasses.put(symbol, BooleanProperty.class);
		propertyClasses.put(graphicId, IntProperty.class);
		propertyClasses.put(rawPictureId, IntProperty.class);
		propertyClasses.put(mathId, IntProperty.class);
		propertyClasses.put(mathText, BooleanProperty.class);
		propertyClasses.put(footnoteReference, Property.class);
		propertyClasses.put(endnoteReference, Property.class);
		propertyClasses.put(spanBreak, Property.class);
		propertyClasses.put(linkedObject, Property.class);
		propertyClasses.put(rightToLeft, BooleanProperty.class);
		propertyClasses.put(snapToGrid, BooleanProperty.class);
		propertyClasses.put(deleted, BooleanProperty.class);
		propertyClasses.put(referenceStyleFlag, Property.class);
		propertyClasses.put(rawTableLayoutId, Property.class);
		propertyClasses.put(rawSectionId, Property.class);
		propertyClasses.put(rawIsFieldType, Property.class);
		propertyClasses.put(propertiesRefFirst, Property.class);
		propertyClasses.put(propertiesRefSecond, Property.class);
		propertyClasses.put(propertiesRefThird, Property.class);
		propertyClasses.put(propertiesRefFourth, Property.class);
		propertyClasses.put(extraSpacingEnabled, BooleanProperty.class);
		propertyClasses.put(backgroundMode, IntProperty.class);
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.word.documentModel.properties.HashMapElementProperties#isValidProperty(int, com.fenlerel.office.word.documentModel.properties.Property)
	 */
	@Override
	public boolean isValidProperty(int key, Property value)
	{
		// Unregistered ids fail even for a NullProperty; a registered id accepts an instance of
		// its class or a NullProperty, e.g. bold takes BooleanProperty.TRUE or a NullProperty but
		// not IntProperty.create(1).
		Class spCls = propertyClasses.get(key);
		return spCls != null && (spCls.isInstance(value) || value instanceof NullProperty);
	}

  /**
   * Returns the font size property id for the given font key signature.
   */
	public static int getFontSizeId(int keySignature)
	{
		// Worked mapping: 0 gives fontSizeDefault (135), 2 gives fontSizeComplexScript (137), and
		// 3 gives fontSizeEastAsia (136); 1 and any other value fall through to fontSizeDefault,
		// and fontSize (102) and fontSizeComplex (103) are never returned.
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
  
  /**
   * DEFAULT_PROPERTIES and DEFAULTS are assigned the very same object, so all three names see any
   * change made through one of them.
   */
  public static final ArrayPropertiesContainer defaultSpanProperties;
  public static final ArrayPropertiesContainer DEFAULT_PROPERTIES, DEFAULTS;
  static {
  	// Constructed with SP and webHidden - SP + 1 = 134 - 100 + 1 = 35; webHidden is the highest id
  	// given a default below, and ids above it, such as fontSizeDefault or the font ids from
  	// fontHAnsi on, get no entry.
  	defaultSpanProperties = new ArrayPropertiesContainer(SpanProperties.SP, SpanProperties.webHidden - SpanProperties.SP + 1);
  	// Only ids with a stated default are set; fontId, fontSize, fontSizeComplex, underlineColor,
  	// emphasisMark, textPosition, eastAsianLayout and textEffect are left without one.
  	defaultSpanProperties.setProperty(SpanProperties.charStyleId, IntProperty.create(0));
  	defaultSpanProperties.setProperty(SpanProperties.bold, BooleanProperty.FALSE);
  	defaultSpanProperties.setProperty(SpanProperties.italic, BooleanProperty.FALSE);
  	defaultSpanProperties.setProperty(SpanProperties.underlineType, IntProperty.create(0));
  	// charSpacing starts at 20, while characterSpacingValue, a separate id, starts at 0.
  	defaultSpanProperties.setProperty(SpanProperties.charSpacing, IntProperty.create(20));
  	defaultSpanProperties.setProperty(SpanProperties.fontColor, ColorProperty.AUTO);
  	defaultSpanProperties.setProperty(SpanProperties.shadingColor, new ColorProperty(0x00ffffff));
  	// Opaque black: alpha 0xff with RGB 0, unlike the zero-alpha shadingColor above.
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
  	// webHidden is the one boolean that starts TRUE; bold, italic, hidden and the other flags here
  	// all start FALSE.
  	defaultSpanProperties.setProperty(SpanProperties.webHidden, BooleanProperty.TRUE);
  	DEFAULT_PROPERTIES = defaultSpanProperties;
  	DEFAULTS = defaultSpanProperties;
  }

  /**
   * The language property for a script as CharClassifier.getScript reports it: complex scripts
   * (2) use the bidi language, East Asian scripts (3) the East Asian language, all others the
   * default language.
   */
  public static int getLanguageProperty(int script)
  {
    // Returns an id, not a language value: e.g. script 3 yields eastAsianLanguage (143), script 2
    // yields bidiLanguage (144), and 0, 1 or any other number yields language (117).
    switch (script)
    {
      case 2:
        return bidiLanguage;
      case 3:
        return eastAsianLanguage;
      default:
        return language;
    }
  }
}
