/*
 * Writes document-model property sets as WordprocessingML property elements into one zip entry.
 * The constructor builds one sub-writer for each property kind: paragraph, run, numbering level,
 * table, row, cell, and the one held in shadingWriter. All of them share the same export context.
 * Each write*Props method loads its input into the matching sub-writer and passes this writer back
 * as the output target, so every sub-writer emits into this one stream. The sub-writers are
 * reused, so each call replaces the input the previous call set. The remaining helpers turn
 * border, pattern, width, color and justification values into elements and attributes, using index
 * tables of token names and fixed-width hex formatting.
 */
package com.fenlerel.office.word.convert.docx.runs;

import com.fenlerel.office.OOXML.XmlByteConstants;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.ThemedColorProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.util.zip.ZipOutputStream;

public class PropertiesWriter extends XmlWriter
{
	/**
	 * Pairs an element tag with a border so that writeBorders can emit several sides under one
	 * parent; a null border makes that side be skipped.
	 */
	public static class TaggedBorder
	{
		byte tagName [] = null;
		BorderProperty border = null;

		public TaggedBorder(byte [] tagName, BorderProperty border)
		{
			this.tagName = tagName;
			this.border = border;
		}
	}

	/**
	 * A border style number from BorderProperty.getBorderStyle is used directly as an index, so
	 * each name's position is its style number; for example 2 writes "single", and reordering the
	 * table changes the output.
	 */
	static final byte [][] borderStyleNames = {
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
	 * Indexed by the align argument of writeJustification, 0 to 4; for example 3 writes "both".
	 */
	private static final byte [][] alignNames = {
			"left".getBytes(),
			"center".getBytes(),
			"right".getBytes(),
			"both".getBytes(),
			"distribute".getBytes()
	};

	/**
	 * Indexed by the pattern value; a value outside 0 to length-1 makes writePattern write nothing
	 * at all.
	 */
	static final byte [][] patternNames = {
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
	 * Created once per instance and reused for every call; each write*Props method sets new input
	 * before calling write.
	 */
	protected ParagraphWriter paragraphWriter = null;
	protected RunWriter2 runWriter = null;
	protected LevelWriter levelWriter = null;
	protected TableWriter tableWriter = null;
	protected TableRowWriter tableRowWriter = null;
	protected TableCellWriter tableCellWriter = null;

	protected SectionPropertiesWriter shadingWriter = null;

	/**
	 * The zip stream and entry path go to XmlWriter, and every sub-writer gets the same ctx.
	 */
	public PropertiesWriter(ZipOutputStream out, String path, ExportContext ctx)
	{
		super(out, path);

		paragraphWriter = new ParagraphWriter(ctx);
		runWriter = new RunWriter2(ctx);
		levelWriter = new LevelWriter(ctx);
		tableWriter = new TableWriter(ctx);
		tableRowWriter = new TableRowWriter(ctx);
		tableCellWriter = new TableCellWriter(ctx);
		shadingWriter = new SectionPropertiesWriter(ctx);
	}

	/**
	 * A null set writes nothing; otherwise the run sub-writer emits into this writer.
	 */
	public void writeRunProps(ElementProperties props)
	{
		if (props != null)
		{
			runWriter.setProperties(props);
			runWriter.write(this);
		}
	}

	public void writeParagraphProps(ElementProperties props)
	{
		if (props != null)
			writeParagraphPropsFull(props, null, null);
	}

	/**
	 * Writes when any one of the three sets is non-null, so a paragraph properties element can be
	 * produced from run properties or a change record alone.
	 */
	public void writeParagraphPropsFull(ElementProperties parProps, ElementProperties runProps, ElementProperties rPrChange)
	{
		if ((parProps != null)||(runProps != null)||(rPrChange != null))
		{
			paragraphWriter.setParagraphProperties(parProps, runProps, rPrChange);
			paragraphWriter.write(this);
		}
	}

	/**
	 * props must be non-null. Only a property that is explicitly set is written, and the value at
	 * propId is cast to BooleanProperty. fDefault is handed to writeBooleanElementWithDefault.
	 */
	public void writeBooleanProp(byte[] name, ElementProperties props, int propId, boolean fDefault)
	{
		Property prop = props.getPropertyIfSet(propId);
		if (prop != null)
		{
			BooleanProperty bp = (BooleanProperty)prop;
			writeBooleanElementWithDefault(name, bp.getValue(), fDefault);
		}
	}

	public void writeTableProps(ElementProperties props)
	{
		if (props != null)
		{
			tableWriter.setProperties(props);
			tableWriter.write(this);
		}
	}

	public void writeTableRowProps(ElementProperties props)
	{
		if (props != null)
		{
			tableRowWriter.setProperties(props);
			tableRowWriter.write(this);
		}
	}

	public void writeTableCellProps(ElementProperties props)
	{
		if (props != null)
		{
			tableCellWriter.setProperties(props);
			// Index -1 is used for cell properties that are not tied to a cell position;
			// writeTableCellPropsIndexed passes a real index instead.
			tableCellWriter.setCellIndex(-1);
			tableCellWriter.write(this);
		}
	}

	public void writeTableCellPropsIndexed(ElementProperties props, int cellx)
	{
		if (props != null)
		{
			tableCellWriter.setProperties(props);
			tableCellWriter.setCellIndex(cellx);
			tableCellWriter.write(this);
		}
	}

	public void writeShadingProps(ElementProperties props)
	{
		if (props != null)
		{
			shadingWriter.setProperties(props);
			shadingWriter.write(this);
		}
	}

	public void writeLevelProps(LvlDefinitionProperty p, int flags)
	{
		if (p != null)
		{
			levelWriter.setLevel(p, flags);
			levelWriter.write(this);
		}
	}

	/**
	 * align must be 0 to 4. With assertions disabled, a value outside that range throws
	 * ArrayIndexOutOfBoundsException on the table lookup instead.
	 */
	public void writeJustification(byte [] type, int align)
	{
		assert (align >= 0 && align <= 4);

		writeValueElement(type, alignNames[align]);
	}

	/**
	 * borders and each of its entries must be non-null. The parent element is always written, so
	 * it comes out empty when every border is null.
	 */
	public void writeBorders(byte [] type, TaggedBorder [] borders)
	{
		startElement(type);
		for (int i=0; i < borders.length; i++)
		{
			if (borders[i].border != null)
				writeBorder(borders[i].tagName, borders[i].border);
		}
		endElement(type);
	}

	public void writeBorder(byte [] type, BorderProperty border)
	{
		if (border != null)
		{
			startEmptyElement(type);

			int i = border.getBorderStyle();
			// With assertions off, an out-of-range style throws on the array index instead of
			// failing here.
			assert (i >= 0 && i < borderStyleNames.length);
			writeAttribute(XmlByteConstants.VAL, borderStyleNames[i]);

			ColorProperty c = border.getColor();
			if (c != null)
			{
				writeColorAttrs(DocxAttributeValues.COLOR,
						DocxAttributeValues.THEME_COLOR,
						DocxAttributeValues.THEME_TINT,
						DocxAttributeValues.THEME_SHADE,
						c);
			}

			// The size is written unchanged, with no unit conversion.
			int size = border.getSize();
			writeIntAttribute(DocxAttributeValues.SIZE, size);

			endEmptyElement();
		}
	}

	/**
	 * Nothing is written when pattern is null or out of range. A color or fill whose value is 0
	 * and that is not auto gets no attributes, so only the val attribute is emitted for it.
	 */
	public void writePattern(byte [] type, ColorProperty color, ColorProperty fill, IntProperty pattern)
	{
		if (pattern != null)
		{
			int p = pattern.getValue();

			if (p>=0 && p < patternNames.length)
			{
				startEmptyElement(type);

				writeAttribute(XmlByteConstants.VAL, patternNames[p]);

				if (color != null)
				{
					if ((color.isAutocolor())||((color.getColor() != 0)))
					{
						writeColorAttrs(DocxAttributeValues.COLOR,
								DocxAttributeValues.THEME_COLOR,
								DocxAttributeValues.THEME_TINT,
								DocxAttributeValues.THEME_SHADE,
								color);
					}
				}

				if (fill != null)
				{
					if ((fill.isAutocolor())||((fill.getColor() != 0)))
					{
						writeColorAttrs(DocxAttributeValues.FILL,
								DocxAttributeValues.THEME_FILL,
								DocxAttributeValues.THEME_FILL_TINT,
								DocxAttributeValues.THEME_FILL_SHADE,
								fill);
					}
				}

				endEmptyElement();
			}
		}
	}

	/**
	 * color must be non-null. Auto writes the AUTO token and nothing else. Otherwise the RGB value
	 * is written as six hex digits, and a themed color adds its name plus tint and shade only when
	 * they fall within 0 to 255. For example, tint 191 writes "bf", while tint -1 is left out.
	 */
	public void writeColorAttrs(byte [] autoColorTag,
	                               byte [] themeColorTag,
	                               byte [] themeTintTag,
	                               byte [] themeShadeTag,
	                               ColorProperty color)
	{
		if (color.isAutocolor())
			writeAttribute(autoColorTag, DocxAttributeValues.AUTO);
		else
		{
			writeAttribute(autoColorTag, toHexColor(color.getRgbValue()));

			if (color instanceof ThemedColorProperty)
			{
				ThemedColorProperty theme = (ThemedColorProperty)color;
				byte [] colorName = theme.getColorName().getBytes();
				writeAttribute(themeColorTag, colorName);

				int tint = theme.getTint();
				if (tint >= 0 && tint <= 255)
					writeAttribute(themeTintTag, toHexByte(tint));

				int shade = theme.getShade();
				if (shade >= 0 && shade <= 255)
					writeAttribute(themeShadeTag, toHexByte(shade));
			}
		}
	}

	/**
	 * The OR with 0xff000000 forces an eight-digit string that starts with "ff"; dropping those
	 * two digits leaves the low 24 bits, zero-padded and lowercase. For example, 0x00ff00 gives
	 * "ff00ff00" and then "00ff00".
	 */
	public static byte [] toHexColor(int color)
	{
		String res = Integer.toHexString(0x0ff000000 | color).substring(2);
		return res.getBytes();
	}

	/**
	 * For example, 10 becomes 0xff0a, which is "ff0a" and then "0a"; only the low 8 bits are kept.
	 */
	public static byte [] toHexByte(int value)
	{
		int val = (value & 0x0ff) | 0x0ff00; // ensure that the string is padded with zeros (correctly), if necessary
		String res = Integer.toHexString(val).substring(2);
		return res.getBytes();
	}

	/**
	 * The int is treated as unsigned and written as eight digits; for example, 255 gives
	 * "000000ff" and -1 gives "ffffffff".
	 */
	public static byte [] toHexLong(int value)
	{
		long val = (value & 0x0ffffffffL) | 0x0ff00000000L; // ensure that the string is padded with zeros (correctly), if necessary
		String res = Long.toHexString(val).substring(2);
		return res.getBytes();
	}

	/**
	 * Always four digits; for example, 'A' (0x41) gives "0041".
	 */
	public static byte [] toHexChar(char value)
	{
		int val = (value & 0x0ffff) | 0x0ff0000; // ensure that the string is padded with zeros (correctly), if necessary
		String res = Integer.toHexString(val).substring(2);
		return res.getBytes();
	}

	public void writeWidth(byte[] type, WidthProperty w)
	{
		if (w != null)
		{
			startEmptyElement(type);

			int wType = w.getType();
			int wValue = w.getValue();

			// Type 0 writes width 0 with type nil. Types 1, 2 and 3 write the value unchanged,
			// tagged as twips, percent or auto. Any other type writes only type auto, with no
			// width attribute.
			switch (wType)
			{
			case 0:
				writeIntAttribute(DocxAttributeValues.WIDTH, 0);
				writeAttribute(DocxAttributeValues.TYPE, DocxAttributeValues.WIDTH_NIL);
				break;
			case 1:
				writeIntAttribute(DocxAttributeValues.WIDTH, wValue);
				writeAttribute(DocxAttributeValues.TYPE, DocxAttributeValues.WIDTH_TWIPS);
				break;
			case 2:
				writeIntAttribute(DocxAttributeValues.WIDTH, wValue);
				writeAttribute(DocxAttributeValues.TYPE, DocxAttributeValues.WIDTH_PERCENT);
				break;
			case 3:
				writeIntAttribute(DocxAttributeValues.WIDTH, wValue);
				writeAttribute(DocxAttributeValues.TYPE, DocxAttributeValues.AUTO);
				break;
			default:
				assert (false);
				writeAttribute(DocxAttributeValues.TYPE, DocxAttributeValues.AUTO);
				break;
			}

			endEmptyElement();
		}
	}

	public void writeOnOffValue(IntProperty i)
	{
		if (i != null)
		{
			startEmptyElement(DocxAttributeValues.ON_OFF_ELEMENT);

			// Only 1 writes the true token; 0 and every other value write auto.
			if (i.getValue() == 0)
				writeAttribute(DocxAttributeValues.TYPE, DocxAttributeValues.AUTO);
			else if (i.getValue() == 1)
				writeAttribute(DocxAttributeValues.TYPE, DocxAttributeValues.TRUE_VALUE);
			else
				writeAttribute(DocxAttributeValues.TYPE, DocxAttributeValues.AUTO);
			endEmptyElement();
		}
	}

	public void writeHexValue(IntProperty i)
	{
		if (i != null)
		{
			startEmptyElement(DocxAttributeValues.HEX_VALUE_ELEMENT);
			// Uppercase, at least four digits; for example, 26 gives "001A". A negative value
			// prints its unsigned 32-bit form, so -1 gives "FFFFFFFF".
			String v = String.format("%04X", i.getValue());
			writeStringAttribute(XmlByteConstants.VALUE, v);
			endEmptyElement();
		}
	}
}
