/*
 * Writes WordprocessingML formatting markup for a DOCX part. It is the XmlWriter that property
 * writers emit into, and it also supplies shared helpers for borders, shading, widths, colours,
 * justification and hex values. Each write...Properties method loads a set of ElementProperties
 * into one of seven sub-writers made in the constructor, then has that sub-writer write back into
 * this same view, so one object holds both the output and the formatting logic. Sub-writers are
 * reused, so each call replaces the properties set by the previous one, and null property sets
 * write nothing.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.OoxmlAttributes;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.ThemedColorProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class DocumentView extends XmlWriter
{
	/**
	 * Pairs a border element's tag name with its border value, so writeBorders can write a list of
	 * sides in the order they are given.
	 */
	static public class BorderEntry
	{
		public BorderEntry(byte[] name, BorderProperty border)
		{
			this.name = name;
			this.border = border;
		}

		byte[]		  		 name;
		BorderProperty 		 border;
	}

	/**
	 * One sub-writer per kind of property, all built with the same export context. setProperties
	 * and write are two steps on a shared object, so a nested call on the same sub-writer between
	 * them would replace the properties.
	 */
	protected ParagraphPropertiesWriter paragraphWriter;
	protected RunPropertiesWriter       runWriter;
	protected LevelWriter           	numberingWriter;
	protected TablePropertiesWriter     tableWriter;
	protected RowPropertiesWriter       tableRowWriter;
	protected CellPropertiesWriter      tableCellWriter;
	protected SectionPropertiesWriter   sectionWriter;
	
	public DocumentView(ZipOutputStream zos, String fileName , DocxExportContext context)  throws IOException
	{
		super(zos, fileName);
		paragraphWriter  = new ParagraphPropertiesWriter(context); 
		runWriter        = new RunPropertiesWriter(context);
		numberingWriter	 = new LevelWriter(context);
		tableWriter      = new TablePropertiesWriter(context);
		tableRowWriter   = new RowPropertiesWriter(context);
		tableCellWriter  = new CellPropertiesWriter(context);
		sectionWriter    = new SectionPropertiesWriter(context);
	}

    /**
     * Returns four lowercase hex digits of a UTF-16 char. OR-ing with 0xFF0000 forces a six-digit
     * string that starts with "ff", and substring(2) drops that prefix, so leading zeros survive:
     * 'A' (0x41) gives 0xFF0041, then "ff0041", then "0041".
     */
    public static byte[] charToHexBytes(char value)
	{
    	return (Integer.toHexString(0xFF0000 | (0x0000ffff & value)).substring(2).getBytes());
	}
    
    /**
     * Returns six lowercase hex digits of the low 24 bits. OR-ing with 0xFF000000 sets the top
     * byte, so toHexString always yields eight digits and the first two are cut: 0x0000FF gives
     * "ff0000ff", then "0000ff".
     */
    public static byte[] colorToHexBytes(int value)
	{
    	return (Integer.toHexString(0xFF000000 | value).substring(2).getBytes());
	}
    
    /**
     * Returns two lowercase hex digits of the low byte: 5 gives 0xFF05, then "ff05", then "05".
     * Used for theme tint and shade.
     */
    public static byte[] byteToHexBytes(int value)
	{
    	return (Integer.toHexString(0xFF00 | (value & 0x000000FF)).substring(2).getBytes());
	}
    
    /**
     * Returns eight lowercase hex digits of all 32 bits. The work is done in long arithmetic, so
     * the mask treats a negative int as unsigned: -1 gives "ffffffff" and 255 gives "000000ff".
     */
    public static byte[] intToHexBytes(int value)
	{
    	return (Long.toHexString(0xFF00000000l | (value & 0x00000000FFFFFFFFL)).substring(2).getBytes());
	}

    public void writeRunProperties(final ElementProperties properties) throws OOXMLCanceledException, IOException
    {
		if(properties != null)
		{
			runWriter.setProperties(properties);
			runWriter.write(this);
		}
    }

    public void writeParagraphPropertiesElement(final ElementProperties properties) throws OOXMLCanceledException, IOException
    {
		if(properties != null)
		{
			writeParagraphProperties(properties, null, null);
		}
    }

    public void writeTableProperties(final ElementProperties properties) throws OOXMLCanceledException, IOException 
    {
		if(properties != null)
		{
			tableWriter.setProperties(properties);			
			tableWriter.write(this);
		}
	}

    public void writeTableRowProperties(final ElementProperties properties) throws OOXMLCanceledException, IOException 
    {
		if(properties != null)
		{
			tableRowWriter.setProperties(properties);			
			tableRowWriter.write(this);
		}
	}

    public void writeTableCellProperties(final ElementProperties properties) throws OOXMLCanceledException, IOException 
    {
		if(properties != null)
		{
			tableCellWriter.setProperties(properties);			
			// Resets the span override on the shared cell writer, so an index left by
			// writeTableCellPropertiesAt does not carry over into this call.
			tableCellWriter.setSpanOverride(-1);			
			tableCellWriter.write(this);
		}
	}

    public void writeSectionProperties(final ElementProperties properties) throws OOXMLCanceledException, IOException 
    {
		if(properties != null)
		{
			sectionWriter.setProperties(properties);			
			sectionWriter.write(this);
		}
	}

    /**
     * Writes one empty border element with val, colour and sz attributes. Every attribute must
     * come between writeOpenTagName and writeEmptyTagEnd, which is why the colour goes through
     * writeColor as attributes. A null border writes nothing.
     */
    public void writeBorder(byte[] tagName, BorderProperty value) throws IOException
    {
		if(value != null)
		{
			writeOpenTagName(tagName);
			int lineType = value.getBorderStyle();

			// The style number indexes borderStyleNames directly, e.g. 2 gives "single". With
			// assertions off, a value outside the table throws ArrayIndexOutOfBoundsException
			// after the open tag has already been written.
			assert( (lineType >= 0) && (lineType < borderStyleNames.length) );

			writeRawAttr( OoxmlAttributes.valAttr,   borderStyleNames[ lineType ] );

			ColorProperty color = value.getColor();
			if ( color != null ) 
				writeColor( DocxTagNames.colorTag, DocxTagNames.themeColorTag, DocxTagNames.themeTintTag, 
						DocxTagNames.themeShadeTag, color );

			int size = value.getSize();
			writeIntAttr( DocxTagNames.szTag,      size );
			writeEmptyTagEnd();
		}
	}

    /**
     * Writes a shading element only when a pattern is given and it indexes shadingPatternNames,
     * e.g. 2 gives "solid". A null or out-of-range pattern writes nothing, even if colours are
     * set.
     */
    public void writeShading(byte[] baseName, ColorProperty backColor, ColorProperty foreColor, IntProperty pattern) throws IOException
	{
		if(pattern != null)
		{
			int patternIndex = pattern.getValue();
			if(patternIndex >= 0 && patternIndex < shadingPatternNames.length)
			{
				writeOpenTagName(baseName);

				writeRawAttr(OoxmlAttributes.valAttr, shadingPatternNames[patternIndex]);

				// A colour is left out when it is null, or when it is not auto and getColor()
				// returns 0. backColor goes to the colour attributes and foreColor to the fill
				// attributes.
				if (backColor != null && (backColor.isAutoColor() || backColor.getColor() != 0)) {
					writeColor(DocxTagNames.colorTag, DocxTagNames.themeColorTag, DocxTagNames.themeTintTag, DocxTagNames.themeShadeTag, backColor);
				}
				if (foreColor != null && (foreColor.isAutoColor() || foreColor.getColor() != 0)) {
					writeColor(DocxTagNames.fillTag, DocxTagNames.themeFillTag, DocxTagNames.themeFillTintTag, DocxTagNames.themeFillShadeTag, foreColor);
				}

				writeEmptyTagEnd();
			}
		}
	}

    /**
     * Looks the property up by its numeric id, and writes nothing when it is absent. elementProps
     * must be non-null, and a property that is present must be a BooleanProperty, or the cast
     * throws ClassCastException.
     */
    public void writeBooleanProperty(byte[] name, ElementProperties elementProps, int property, boolean defValue) throws IOException
	{
		Property prop = elementProps.getProperty(property);
		if(prop != null)
			writeFlagElementIfDiffers(name, ((BooleanProperty)prop).getValue(), defValue);        
	}

    public void writeWidth(byte[] name, WidthProperty value) throws IOException
	{
		if(value != null)
		{
			writeOpenTagName(name);

			int vt  = value.getType();
			int val = value.getValue();

			// The type selects the unit. 0 writes w="0" with type nil and ignores the value; 1, 2
			// and 3 write the stored value with pct, dxa or auto. For example, type 2 with value
			// 1440 gives w="1440" and type dxa.
			switch ( vt ) {
			case 0:
				writeIntAttr( DocxTagNames.wTag, 0 );
				writeRawAttr( DocxTagNames.typeTag, DocxTagNames.nilTag );
				break;
			case 1:
				writeIntAttr( DocxTagNames.wTag, val );
				writeRawAttr( DocxTagNames.typeTag, DocxTagNames.pctTag );
				break;
			case 2:
				writeIntAttr( DocxTagNames.wTag, val );
				writeRawAttr( DocxTagNames.typeTag, DocxTagNames.dxaTag );
				break;
			case 3:
				writeIntAttr( DocxTagNames.wTag, val );
				writeRawAttr( DocxTagNames.typeTag, DocxTagNames.autoTag );
				break;
			// Any other type trips the assertion when assertions are enabled. Otherwise only type
			// auto is written, with no w attribute.
			default:
				assert( false );
				writeRawAttr( DocxTagNames.typeTag, DocxTagNames.autoTag );
				break;
			}

			writeEmptyTagEnd();
		}
	}

    /**
     * Writes only attributes, so callers must have an open tag pending, and color must be
     * non-null. An auto colour writes "auto"; any other writes its RGB as six hex digits.
     */
    public void writeColor( byte[] colorTag, byte[] themeTag, byte[] tintTag, byte[] shadeTag, ColorProperty color ) throws IOException
	{
		if ( color.isAutoColor() ) {
			// auto color
			writeRawAttr( colorTag, DocxTagNames.autoTag );
		}
		else {
			// specific color
			int rgbValue = color.getRgbValue();

			writeRawAttr( colorTag, colorToHexBytes( rgbValue ) );

			// Theme colours add the theme name, plus tint and shade as two hex digits when each
			// lies in 0..255. Tint 153 gives "99", while a value such as -1 leaves that attribute
			// out.
			if ( color instanceof ThemedColorProperty ) {
				// it is a theme color
				ThemedColorProperty tColor = (ThemedColorProperty)color;

				writeRawAttr( themeTag, tColor.getThemeColorName().getBytes() );

				int tintV = tColor.getTint();
				if ( (tintV >= 0) && (tintV <= 255) ) {
					writeRawAttr( tintTag, byteToHexBytes( tintV ) );
				}

				int shadeV = tColor.getShade();
				if ( (shadeV >= 0) && (shadeV <= 255) ) {
					writeRawAttr( shadeTag, byteToHexBytes( shadeV ) );
				}
			}
		}
	}

    /**
     * The container element is written even when every border is null, which leaves it empty.
     * borders and each of its entries must be non-null.
     */
    public void writeBorders(byte[] parentName, BorderEntry[] borders) throws IOException
	{
		writeStartTag(parentName);
		for (int i = 0; i < borders.length; i++) {
			if (borders[i].border != null)
				writeBorder(borders[i].name, borders[i].border);
		}
		writeClosingTag(parentName);
	}
	
    /**
     * Writes when any one of the three property sets is given. writeParagraphPropertiesElement is
     * the form that passes only paragraph properties.
     */
    public void writeParagraphProperties(ElementProperties paragraphProps, ElementProperties sectionProps, ElementProperties spanProps) throws OOXMLCanceledException, IOException 
	{
		if(paragraphProps != null || sectionProps != null || spanProps != null)
		{
			paragraphWriter.setProperties(paragraphProps, sectionProps, spanProps);			
			paragraphWriter.write(this);
		}
	}
    
    public void writeNumberingLevel(LvlDefinitionProperty lDef, int startFrom) throws OOXMLCanceledException, IOException 
    {
    	if(lDef != null)
     	{
        	numberingWriter.setDefinition(lDef, startFrom);
    		numberingWriter.write(this);
     	}
    }
    
    /**
     * Indexed by justification value 0..4, e.g. 3 gives "both".
     */
    private static final byte[][] alignmentNames	= { 
		"left".getBytes(), "center".getBytes(), "right".getBytes(), 
		"both".getBytes(), "distribute".getBytes()
	};

    /**
     * With assertions off, a value below 0 or above 4 throws ArrayIndexOutOfBoundsException before
     * anything is written.
     */
    public void writeJustification(byte[] name, int justification) throws IOException 
	{
		assert( (justification >= 0) && (justification <= 4) );

		writeEmptyBytesElement( name, alignmentNames[ justification ] );
	}
    
    /**
     * Each entry's position is the model's border style number, so the order must be kept: nil is
     * 0 and single is 2.
     */
    static final byte[][] borderStyleNames = {
		"nil".getBytes(),
		"none".getBytes(),
		"single".getBytes(),
		"thick".getBytes(),
		"double".getBytes(),
		"dotted".getBytes(),
		"dashed".getBytes(),
		"dotDash".getBytes(),
		"dotDotDash".getBytes(),
		"triple".getBytes(),
		"thinThickSmallGap".getBytes(),
		"thickThinSmallGap".getBytes(),
		"thinThickThinSmallGap".getBytes(),
		"thinThickMediumGap".getBytes(),
		"thickThinMediumGap".getBytes(),
		"thinThickThinMediumGap".getBytes(),
		"thinThickLargeGap".getBytes(),
		"thickThinLargeGap".getBytes(),
		"thinThickThinLargeGap".getBytes(),
		"wave".getBytes(),
		"doubleWave".getBytes(),
		"dashSmallGap".getBytes(),
		"dashDotStroked".getBytes(),
		"threeDEmboss".getBytes(),
		"threeDEngrave".getBytes(),
		"outset".getBytes(),
		"inset".getBytes()
	};
    
    /**
     * Each entry's position is the model's shading pattern number. Unlike writeBorder,
     * writeShading range-checks the index.
     */
    static final byte[][] shadingPatternNames = {
		"nil".getBytes(),
		"clear".getBytes(),
		"solid".getBytes(),
		"horzStripe".getBytes(),
		"vertStripe".getBytes(),
		"reverseDiagStripe".getBytes(),
		"diagStripe".getBytes(),
		"horzCross".getBytes(),
		"diagCross".getBytes(),
		"thinHorzStripe".getBytes(),
		"thinVertStripe".getBytes(),
		"thinReverseDiagStripe".getBytes(),
		"thinDiagStripe".getBytes(),
		"thinHorzCross".getBytes(),
		"thinDiagCross".getBytes(),
		"pct5".getBytes(),
		"pct10".getBytes(),
		"pct12".getBytes(),
		"pct15".getBytes(),
		"pct20".getBytes(),
		"pct25".getBytes(),
		"pct30".getBytes(),
		"pct35".getBytes(),
		"pct37".getBytes(),
		"pct40".getBytes(),
		"pct45".getBytes(),
		"pct50".getBytes(),
		"pct55".getBytes(),
		"pct60".getBytes(),
		"pct62".getBytes(),
		"pct65".getBytes(),
		"pct70".getBytes(),
		"pct75".getBytes(),
		"pct80".getBytes(),
		"pct85".getBytes(),
		"pct87".getBytes(),
		"pct90".getBytes(),
		"pct95".getBytes()
	};
	
    /**
     * Works like writeTableCellProperties but passes the cell's position in its row as the span
     * override.
     */
    public void writeTableCellPropertiesAt(ElementProperties properties, int cellInRow) throws OOXMLCanceledException, IOException 
    {
		if(properties != null)
		{
			tableCellWriter.setProperties(properties);
			tableCellWriter.setSpanOverride(cellInRow);			
			tableCellWriter.write(this);
		}
	}
    
	/**
	 * Always writes a tblLayout element when the property is non-null: value 1 gives type fixed,
	 * and 0 or any other value gives auto.
	 */
	public void writeToggleValue(IntProperty prop) throws IOException
    {
    	if(prop != null)
    	{
    		writeOpenTagName(DocxTagNames.tblLayoutTag);
            if (prop.getValue() == 0)
                writeRawAttr(DocxTagNames.typeTag, DocxTagNames.autoTag);
            else if (prop.getValue() == 1)
                writeRawAttr(DocxTagNames.typeTag, DocxTagNames.fixedTag);
            else 
                writeRawAttr(DocxTagNames.typeTag, DocxTagNames.autoTag);
    		writeEmptyTagEnd();
    	}
    }
	
	public void writeHexIntProperty(IntProperty prop) throws IOException
	{
		if(prop != null)
    	{
			writeOpenTagName(DocxTagNames.tblLookTag);
			// %04X pads to at least four uppercase hex digits, unlike the lowercase helpers above:
			// 0x4A0 gives "04A0". A negative int prints all eight digits, so -1 gives "FFFFFFFF".
			String val = String.format("%04X", prop.getValue());
			writeStringAttr(DocxTagNames.valAttr, val);
    		writeEmptyTagEnd();
    	}
	}
}
