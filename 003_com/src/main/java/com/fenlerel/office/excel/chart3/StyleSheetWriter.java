/*
 * Builds the SpreadsheetML styles part of an export from the workbook style object passed in. The
 * constructor runs init, which goes through each format index from 0 up to getNumExFormats(). For
 * each one it adds the fill and border to the fills and borders lists without duplicates and
 * records one CellXfEntry. writeXml then emits the sections in a fixed order, and writeCellXf
 * points into those lists by index. Fonts and number formats are read straight from the style
 * object at write time, and font ids above 4 are shifted down to match a font list that leaves
 * index 4 out.
 */
package com.fenlerel.office.excel.chart3;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.g;
import org.apache.poi.hssf.usermodel.r;
import org.apache.poi.hssf.usermodel.x;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.an;

public class StyleSheetWriter extends PartWriter
{

	public StyleSheetWriter(ExportContext ctxt, an exStyles)
	{
		super(ctxt);
		this.workbookStyles = exStyles;
		// The palette has to be set before init, because init converts every fill and border
		// colour through it.
		this.palette = this.workbookStyles.bmt();
		// init fills all three lists here, so they are complete before any write method reads
		// them.
		init();
	}

	private void writeFonts(XmlWriter writer) throws IOException
	{
		int count = this.workbookStyles.bml();
		if (count > 0)
		{
			writer.startElement("fonts", "");
			writer.addLongAttribute("count", "", count);
			writer.closeStartTag();
			// Trace: with bml() = 6 the loop covers 0..6 and writes 0,1,2,3,5,6, which is six
			// fonts and matches the count attribute; with bml() = 3 the bound drops to 2 and
			// indices 0..2 are written, again three.
			if (count < 4)
				--count;
			// font index 4 is skipped; writeCellXf shifts later font ids down by one
			for (int i = 0; i <= count; ++i)
			{
				if (i != 4)
				{
					writeFont(writer, i);
				}
			}
			
			writer.endElement();
		}
	}

	private void writeFills(XmlWriter writer) throws IOException
	{
		// fills always holds at least the two entries init adds first, so this section is never
		// empty.
		int count = this.fills.size();
		writer.startElement("fills", "");
		writer.addLongAttribute("count", "", count);
		writer.closeStartTag();
		for (int i = 0; i < count; ++i)
		{
			writeFill(writer, i);
		}
		
		writer.endElement();
	}

	private void writeNumFmts(XmlWriter writer) throws IOException
	{
		r nf = this.workbookStyles.bms();
		if (nf != null)
		{
			// The count is the built-in indices for which dx() is false, plus the indices from the
			// built-in count up to getCount() whose dw() string is non-null; the section is left
			// out when that sum is zero or when bms() returns null.
			int builtInNamesCount = r.getNumberOfBuiltinBuiltinFormats();
			int namesCount = nf.getCount();
			int count = 0;
			for (int i = 0; i < builtInNamesCount; ++i)
			{
				if (!nf.dx((short)i))
				{
					++count;
				}
			}
			count += countFormats(nf, builtInNamesCount, namesCount);
			if (count != 0)
			{
				writer.startElement("numFmts", "");
				writer.addLongAttribute("count", "", count);
				writer.closeStartTag();
				for (int i = 0; i < builtInNamesCount; ++i)
				{
					if (!nf.dx((short)i))
					{
						writeNumFmt(writer, nf.dw((short)i), i);
					}
				}
				
				// Custom formats use their own index as numFmtId, so a numFmtId that writeCellXf
				// takes from biB() refers to the same numbering; writeNumFmt skips null strings,
				// as countFormats does.
				for (int i = builtInNamesCount; i < namesCount; ++i)
				{
					writeNumFmt(writer, nf.dw((short)i), i);
				}
				writer.endElement();
			}
		}
	}

	private void writeBorders(XmlWriter writer) throws IOException
	{
		int count = this.borders.size();
		if (count > 0)
		{
			writer.startElement("borders", "");
			writer.addLongAttribute("count", "", count);
			writer.closeStartTag();
			for (int i = 0; i < count; ++i)
			{
				BorderEntry be = this.borders.get(i);
				writeBorder(writer, be);
			}
			
			writer.endElement();
		}
	}

	private void writeCellStyleXfs(XmlWriter writer) throws IOException
	{
		// A single master xf with every id 0; each cellXf's xfId and the one Normal cellStyle
		// point at it, which relies on init having created fill 0 and border 0.
		int count = 1;
		writer.startElement("cellStyleXfs", "");
		writer.addLongAttribute("count", "", count);
		writer.closeStartTag();
		writer.startElement("xf", "");
		writer.addLongAttribute("numFmtId", "", 0L);
		writer.addLongAttribute("fontId", "", 0L);
		writer.addLongAttribute("fillId", "", 0L);
		writer.addLongAttribute("borderId", "", 0L);
		writer.endEmptyElement();
		writer.endElement();
	}

	private void writeCellXfs(XmlWriter writer) throws IOException
	{
		int count = this.cellXfs.size();
		// With no formats the element is still written, as an empty cellXfs with count 0.
		if (count <= 0)
		{
			writer.startElement("cellXfs", "");
			writer.addLongAttribute("count", "", 0);
			writer.endEmptyElement();
		}
		else
		{
			writer.startElement("cellXfs", "");
			writer.addLongAttribute("count", "", count);
			writer.closeStartTag();
			for (int i = 0; i < count; ++i)
			{
				writeCellXf(writer, i);
			}
			
			writer.endElement();
		}
	}

	private void writeCellStyles(XmlWriter writer) throws IOException
	{
		int count = 1;
		int builtInId = 0;
		writer.startElement("cellStyles", "");
		writer.addLongAttribute("count", "", count);
		writer.closeStartTag();
		writer.startElement("cellStyle", "");
		writer.addAttribute("name", "", "Normal");
		writer.addLongAttribute("xfId", "", 0L);
		writer.addLongAttribute("builtinId", "", (long)builtInId);
		writer.endEmptyElement();
		writer.endElement();
	}

	private void writeDxfs(XmlWriter writer) throws IOException
	{
		// No differential formats are exported, so this is always an empty dxfs with count 0.
		writer.startElement("dxfs", "");
		writer.addLongAttribute("count", "", 0L);
		writer.endEmptyElement();
	}

	private void writeTableStyles(XmlWriter writer) throws IOException
	{
		writer.startElement("tableStyles", "");
		writer.addAttribute("defaultTableStyle", "", "TableStyleMedium9");
		writer.addAttribute("defaultPivotStyle", "", "PivotStyleLight16");
		writer.endEmptyElement();
	}

	private int addBorder(BorderEntry be)
	{
		// Linear search with sameAs: it returns the first matching index, or appends and returns
		// the old size, which is the new entry's index. Example: with borders [empty], an entry
		// with top = 1 is appended and gets 1; an identical second entry also gets 1 and the list
		// does not grow.
		int count = this.borders.size();
		for (int i = 0; i < count; ++i)
		{
			BorderEntry cur = this.borders.get(i);
			if (be.sameAs(cur))
			{
				return i;
			}
		}
		this.borders.add(be);
		return count;
	}

	private int addFill(FillEntry fe)
	{
		// Works like addBorder; since FillEntry.sameAs treats every type 0 entry as equal, any
		// fill of type 0 maps to id 0 whatever its colours.
		int count = this.fills.size();
		for (int i = 0; i < count; ++i)
		{
			FillEntry cur = this.fills.get(i);
			if (fe.sameAs(cur))
			{
				return i;
			}
		}
		this.fills.add(fe);
		return count;
	}

	private int countFormats(r nf, int from, int to)
	{
		// Counts the non-null dw() strings in the half-open range [from, to); when from >= to it
		// returns 0.
		int count = 0;
		for (int i = from; i < to; ++i)
		{
			String fmt = nf.dw((short)i);
			if (fmt != null)
			{
				++count;
			}
		}
		
		return count;
	}

	private void writeBorder(XmlWriter writer, BorderEntry be) throws IOException
	{
		if (be != null)
		{
			writer.startElement("border", "");
			// The diagonal flags are attributes, so they must be added before closeStartTag ends
			// the open start tag.
			if (be.diagonalUp)
			{
				writer.addAttribute("diagonalUp", null, "1");
			}
			
			if (be.diagonalDown)
			{
				writer.addAttribute("diagonalDown", null, "1");
			}
			writer.closeStartTag();
			// Each side element is always written, and it is empty when its style is 0; a side
			// whose colour is 0 gets a style but no color child. The sides are written in the
			// order left, right, top, bottom, diagonal.
			if (be.left != 0)
			{
				writer.startElement("left", "");
				writer.addAttribute("style", "", borderStyleName(be.left));
				if (be.leftColor != 0)
				{
					writer.closeStartTag();
					writeColor(writer, be.leftColor);
					writer.endElement();
				}
				else
				{
					writer.endEmptyElement();
				}
			}
			else
			{
				writer.startElement("left", "");
				writer.endEmptyElement();
			}
			if (be.right != 0)
			{
				writer.startElement("right", "");
				writer.addAttribute("style", "", borderStyleName(be.right));
				if (be.rightColor != 0)
				{
					writer.closeStartTag();
					writeColor(writer, be.rightColor);
					writer.endElement();
				}
				else
				{
					writer.endEmptyElement();
				}
			}
			else
			{
				writer.startElement("right", "");
				writer.endEmptyElement();
			}
			if (be.top != 0)
			{
				writer.startElement("top", "");
				writer.addAttribute("style", "", borderStyleName(be.top));
				if (be.topColor != 0)
				{
					writer.closeStartTag();
					writeColor(writer, be.topColor);
					writer.endElement();
				}
				else
				{
					writer.endEmptyElement();
				}
			}
			else
			{
				writer.startElement("top", "");
				writer.endEmptyElement();
			}
			if (be.bottom != 0)
			{
				writer.startElement("bottom", "");
				writer.addAttribute("style", "", borderStyleName(be.bottom));
				if (be.bottomColor != 0)
				{
					writer.closeStartTag();
					writeColor(writer, be.bottomColor);
					writer.endElement();
				}
				else
				{
					writer.endEmptyElement();
				}
			}
			else
			{
				writer.startElement("bottom", "");
				writer.endEmptyElement();
			}
			if (be.diagonalStyle != 0)
			{
				writer.startElement("diagonal", "");
				writer.addAttribute("style", "", borderStyleName(be.diagonalStyle));
				if (be.diagonalColor != 0)
				{
					writer.closeStartTag();
					writeColor(writer, be.diagonalColor);
					writer.endElement();
				}
				else
				{
					writer.endEmptyElement();
				}
			}
			else
			{
				writer.startElement("diagonal", "");
				writer.endEmptyElement();
			}
			writer.endElement();
		}
	}

	private void writeAlignment(XmlWriter writer, g es) throws IOException
	{
		writer.startElement("alignment", "");
		// Horizontal codes 0 to 7 map to names and any other code adds no horizontal attribute;
		// case 7 falls into default, which only breaks.
		int halignVal = es.aXT();
		switch (halignVal)
		{
			case 0:
			{
				writer.addAttribute("horizontal", "", "general");
				break;
			}
			case 1:
			{
				writer.addAttribute("horizontal", "", "left");
				break;
			}
			case 2:
			{
				writer.addAttribute("horizontal", "", "center");
				break;
			}
			case 3:
			{
				writer.addAttribute("horizontal", "", "right");
				break;
			}
			case 4:
			{
				writer.addAttribute("horizontal", "", "fill");
				break;
			}
			case 5:
			{
				writer.addAttribute("horizontal", "", "justify");
				break;
			}
			case 6:
			{
				writer.addAttribute("horizontal", "", "centerContinuous");
				break;
			}
			case 7:
			{
				writer.addAttribute("horizontal", "", "distributed");
			}
			default:
				break;
		}
		
		// Vertical codes 0 to 3 are mapped; any other code leaves the vertical attribute out.
		int valignVal = es.aXU();
		switch (valignVal)
		{
			case 0:
			{
				writer.addAttribute("vertical", "", "top");
				break;
			}
			case 1:
			{
				writer.addAttribute("vertical", "", "center");
				break;
			}
			case 2:
			{
				writer.addAttribute("vertical", "", "bottom");
				break;
			}
			case 3:
			{
				writer.addAttribute("vertical", "", "justify");
			}
			default:
				break;
		}
		
		if (es.sl())
		{
			writer.addAttribute("wrapText", "", "1");
		}
		writer.endEmptyElement();
	}

	private void writeNumFmt(XmlWriter writer, String value, int id) throws IOException
	{
		// A null string writes nothing, so an index with no format string leaves no element.
		if (value != null)
		{
			writer.startElement("numFmt", "");
			writer.addLongAttribute("numFmtId", "", id);
			writer.addAttribute("formatCode", "", value);
			writer.endEmptyElement();
		}
	}

	private String borderStyleName(int borderCode)
	{
		// Codes 1 to 13 map to names, while 0 and any other code give "none"; for example, 8 gives
		// "mediumDashed".
		String result = "none";
		switch (borderCode)
		{
			case 1:
			{
				result = "thin";
				break;
			}
			case 2:
			{
				result = "medium";
				break;
			}
			case 3:
			{
				result = "dashed";
				break;
			}
			case 4:
			{
				result = "hair";
				break;
			}
			case 5:
			{
				result = "thick";
				break;
			}
			case 6:
			{
				result = "double";
				break;
			}
			case 7:
			{
				result = "dotted";
				break;
			}
			case 8:
			{
				result = "mediumDashed";
				break;
			}
			case 9:
			{
				result = "dashDot";
				break;
			}
			case 10:
			{
				result = "mediumDashDot";
				break;
			}
			case 11:
			{
				result = "dashDotDot";
				break;
			}
			case 12:
			{
				result = "mediumDashDotDot";
				break;
			}
			case 13:
			{
				result = "slantDashDot";
			}
		}
		
		return result;
	}

	private void init()
	{
		// The count is narrowed to short, matching the short index that dM takes below.
		short xfCount = (short) this.workbookStyles.bmp().getNumExFormats();
		// Fills 0 and 1 are added first, so they always get ids 0 and 1: type 0 becomes
		// patternType none and type 17 becomes gray125 in writeFill.
		FillEntry solidFill = new FillEntry();
		solidFill.type = 0;
		addFill(solidFill);
		FillEntry grayFill = new FillEntry();
		grayFill.type = 17;
		addFill(grayFill);
		// The empty border at borderId 0, which unbordered cellXfs point to.
		addBorder(new BorderEntry());
		// Each CellXfEntry is appended at position i, so the output cellXfs keep the source format
		// order and writeCellXf can find the format again through xfIndex.
		for (int i = 0; i < xfCount; ++i)
		{
			g xf = this.workbookStyles.dM((short)i);
			CellXfEntry cellXf = new CellXfEntry();
			cellXf.xfIndex = i;
			// A fill is built only when biP() is true; otherwise fillId stays -1 and writeCellXf
			// writes 0.
			if (xf.biP())
			{
				FillEntry fe = new FillEntry();
				fe.type = xf.bgr();
				// For type 1 the foreground colour is converted with b, for other types with a;
				// the background always goes through b.
				if (fe.type == 1)
				{
					fe.fgColor = org.apache.poi.hssf.b.i.b(this.palette.dE(xf.bgt()));
				}
				else
				{
					fe.fgColor = org.apache.poi.hssf.b.i.a(this.palette.dE(xf.bgt()));
				}
				fe.bgColor = org.apache.poi.hssf.b.i.b(this.palette.dE(xf.bgs()));
				cellXf.fillId = addFill(fe);
			}
			if (xf.biN())
			{
				BorderEntry be = new BorderEntry();
				be.top = xf.aYl();
				be.bottom = xf.aYm();
				be.left = xf.aYj();
				be.right = xf.aYk();
				be.diagonalStyle = xf.biK();
				be.topColor = org.apache.poi.hssf.b.i.a(this.palette.dE(xf.bfZ()));
				be.bottomColor = org.apache.poi.hssf.b.i.a(this.palette.dE(xf.bga()));
				be.leftColor = org.apache.poi.hssf.b.i.a(this.palette.dE(xf.bfX()));
				be.rightColor = org.apache.poi.hssf.b.i.a(this.palette.dE(xf.bfY()));
				be.diagonalColor = org.apache.poi.hssf.b.i.a(this.palette.dE(xf.biL()));
				
				// Bit 0x1 of p sets diagonalDown and bit 0x2 sets diagonalUp: p = 3 sets both and
				// p = 0 sets neither.
				short p = xf.biM();
				if ((p & 0x1) != 0)
				{
					be.diagonalDown = true;
				}
				if ((p & 0x2) != 0)
				{
					be.diagonalUp = true;
				}
				// Formats with identical borders share one borderId.
				cellXf.borderId = addBorder(be);
			}
			
			this.cellXfs.add(cellXf);
		}
		
	}

	private void writeFont(XmlWriter writer, int index) throws IOException
	{
		if (this.workbookStyles.bml() > 0)
		{
			x f = this.workbookStyles.dK((short)index);
			writer.startElement("font", "");
			writer.closeStartTag();
			if (f.bkQ())
			{
				writer.emptyElement("strike", "");
			}
			// The size is aYQ() divided by 20.0, so 220 is written as "11.0".
			double sz = f.bkN().aYQ() / 20.0D;
			writer.startElement("sz", "");
			writer.addAttribute("val", "", Double.toString(sz));
			writer.endEmptyElement();
			short sh = f.bkR();
			int testColor = org.apache.poi.hssf.b.i.a(this.palette.dE(sh));
			writer.startElement("color", "");
			// Integer.toHexString gives lower-case digits with no zero padding.
			writer.addAttribute("rgb", "", Integer.toHexString(testColor));
			writer.endEmptyElement();
			String fontName = f.oQ();
			writer.startElement("name", "");
			writer.addAttribute("val", "", fontName);
			writer.endEmptyElement();
			if (f.bkP())
			{
				writer.startElement("i", "");
				writer.endEmptyElement();
			}
			// Bold is written only at exactly 700, so 600 or 800 give no b element.
			if (f.bkS() == 700)
			{
				writer.startElement("b", "");
				writer.endEmptyElement();
			}
			// Codes 1, 2, 33 and 34 are mapped; any other nonzero code still writes a u element
			// with val "none", and code 0 writes no u.
			byte u = f.aYY();
			if (u != 0)
			{
				String val = "none";
				switch (u)
				{
					case 1:
					{
						val = "single";
						break;
					}
					case 2:
					{
						val = "double";
						break;
					}
					case 33:
					{
						val = "singleAccounting";
						break;
					}
					case 34:
					{
						val = "doubleAccounting";
					}
					default:
						break;
				}
				
				writer.startElement("u", "");
				writer.addAttribute("val", "", val);
				writer.endEmptyElement();
			}
			byte charsetId = f.bkN().getCharset();
			writer.startElement("charset", "");
			// Masking makes the byte unsigned, so a charset byte of -128 is written as 128.
			writer.addLongAttribute("val", "", charsetId & 0xFF);
			writer.endEmptyElement();
			writer.endElement();
		}
	}

	private void writeFill(XmlWriter writer, int index) throws IOException
	{
		FillEntry fe = this.fills.get(index);
		writer.startElement("fill", "");
		writer.closeStartTag();
		String fillName = "none";
		boolean saveFillColor = true;
		// Type 0, and any unknown code, become patternType "none" with no colour children.
		switch (fe.type)
		{
			case 1:
			{
				fillName = "solid";
				break;
			}
			case 2:
			{
				fillName = "mediumGray";
				break;
			}
			case 3:
			{
				fillName = "darkGray";
				break;
			}
			case 4:
			{
				fillName = "lightGray";
				break;
			}
			case 5:
			{
				fillName = "darkHorizontal";
				break;
			}
			case 6:
			{
				fillName = "darkVertical";
				break;
			}
			case 7:
			{
				fillName = "darkDown";
				break;
			}
			case 8:
			{
				fillName = "darkUp";
				break;
			}
			case 9:
			{
				fillName = "darkGrid";
				break;
			}
			case 10:
			{
				fillName = "darkTrellis";
				break;
			}
			case 11:
			{
				fillName = "lightHorizontal";
				break;
			}
			case 12:
			{
				fillName = "lightVertical";
				break;
			}
			case 13:
			{
				fillName = "lightDown";
				break;
			}
			case 14:
			{
				fillName = "lightUp";
				break;
			}
			case 15:
			{
				fillName = "lightGrid";
				break;
			}
			case 16:
			{
				fillName = "lightTrellis";
				break;
			}
			case 17:
			{
				fillName = "gray125";
				break;
			}
			case 18:
			{
				fillName = "gray0625";
				break;
			}
			case 0:
			default:
			{
				saveFillColor = false;
			}
		}
		
		writer.startElement("patternFill", "");
		writer.addAttribute("patternType", "", fillName);
		// With a pattern, fgColor and bgColor children are written only for nonzero colours, so a
		// pattern with both colours 0 gets an open and close tag with no children.
		if (saveFillColor)
		{
			writer.closeStartTag();
			int colorValue = fe.fgColor;
			if (colorValue != 0)
			{
				String colorStr = Integer.toHexString(colorValue);
				colorStr.toUpperCase();
				writer.startElement("fgColor", "");
				writer.addAttribute("rgb", "", colorStr);
				writer.endEmptyElement();
			}
			colorValue = fe.bgColor;
			if (colorValue != 0)
			{
				String colorStr = Integer.toHexString(colorValue);
				colorStr.toUpperCase();
				writer.startElement("bgColor", "");
				writer.addAttribute("rgb", "", colorStr);
				writer.endEmptyElement();
			}
			writer.endElement();
		}
		else
		{
			writer.endEmptyElement();
		}
		writer.endElement();
	}

	private void writeColor(XmlWriter writer, int color) throws IOException
	{
		writer.startElement("color", "");
		// toHexString drops leading zeros: 0xFF0000 gives "ff0000", but 0x0000FF gives just "ff".
		String colorStr = Integer.toHexString(color);
		writer.addAttribute("rgb", "", colorStr);
		writer.endEmptyElement();
	}

	private void writeCellXf(XmlWriter writer, int index) throws IOException
	{
		// Because init appends in format order, cx.xfIndex equals index; the format is read again
		// here for its flags and numbers.
		CellXfEntry cx = this.cellXfs.get(index);
		g es = this.workbookStyles.dM((short)cx.xfIndex);
		writer.startElement("xf", "");
		if (es.biD())
		{
			int numFmtId = es.biB();
			writer.addLongAttribute("numFmtId", "", numFmtId);
		}
		else
		{
			writer.addLongAttribute("numFmtId", "", 0L);
		}
		if (es.biF())
		{
			int fontId = es.aWB();
			// Example: font 6 becomes 5 and font 5 becomes 4, matching the positions writeFonts
			// produced after leaving index 4 out; ids 0 to 4 are unchanged.
			if (fontId > 4)
				--fontId;
			writer.addLongAttribute("fontId", "", (long)fontId);
		}
		else
		{
			writer.addLongAttribute("fontId", "", 0L);
		}
		if (es.biP())
		{
			// The same biP() and biN() checks guarded the assignments in init, so the -1 defaults
			// never reach the output.
			int fillId = cx.fillId;
			writer.addLongAttribute("fillId", "", fillId);
		}
		else
		{
			writer.addLongAttribute("fillId", "", 0L);
		}
		if (es.biN())
		{
			int borderId = cx.borderId;
			writer.addLongAttribute("borderId", "", borderId);
		}
		else
		{
			writer.addLongAttribute("borderId", "", 0L);
		}
		writer.addLongAttribute("xfId", "", 0L);
		if (es.biD())
		{
			writer.addLongAttribute("applyNumberFormat", "", 1L);
		}
		if (es.biF())
		{
			writer.addLongAttribute("applyFont", "", 1L);
		}
		if (es.biP())
		{
			writer.addLongAttribute("applyFill", "", 1L);
		}
		if (es.biN())
		{
			writer.addLongAttribute("applyBorder", "", 1L);
		}
		// The alignment child needs the start tag closed first; without alignment the xf is closed
		// as an empty element.
		if (es.biJ())
		{
			writer.addLongAttribute("applyAlignment", "", 1L);
			writer.closeStartTag();
			writeAlignment(writer, es);
			writer.endElement();
		}
		else
		{
			writer.endEmptyElement();
		}
		
	}

	@Override
	protected void writeXml(XmlWriter writer) throws IOException
	{
		// The sections are written in the order the SpreadsheetML schema defines for styleSheet
		// children, so these calls must stay in this sequence.
		writer.startDocument();
		writer.startElement("styleSheet", "");
		writer.addAttribute("xmlns", "", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
		writer.closeStartTag();
		writeNumFmts(writer);
		writeFonts(writer);
		writeFills(writer);
		writeBorders(writer);
		writeCellStyleXfs(writer);
		writeCellXfs(writer);
		writeCellStyles(writer);
		writeDxfs(writer);
		writeTableStyles(writer);
		writer.endElement();
	}

	private an workbookStyles = null;
	private aa palette = null;
	/**
	 * Indexed by fillId; entries are only ever appended, so an id returned by addFill stays valid.
	 */
	private ArrayList<FillEntry> fills = new ArrayList<FillEntry>();
	private ArrayList<BorderEntry> borders = new ArrayList<BorderEntry>();
	/**
	 * One entry per source format, in format index order.
	 */
	private ArrayList<CellXfEntry> cellXfs = new ArrayList<CellXfEntry>();

	static class CellXfEntry
	{

		/**
		 * fillId and borderId stay -1 unless init finds the matching flag set.
		 */
		protected int fillId;
		protected int borderId;
		protected int xfIndex;

		protected CellXfEntry()
		{
			this.fillId = -1;
			this.borderId = -1;
			this.xfIndex = -1;
		}
	}

	static class BorderEntry
	{

		protected int top;
		protected int bottom;
		protected int left;
		protected int right;
		protected int diagonalStyle;
		protected int topColor;
		protected int bottomColor;
		protected int leftColor;
		protected int rightColor;
		protected int diagonalColor;
		protected boolean diagonalUp;
		protected boolean diagonalDown;

		/**
		 * An all-zero entry means no border on any side; init adds one of these first, so it
		 * becomes borderId 0.
		 */
		protected BorderEntry()
		{
			this.top = 0;
			this.bottom = 0;
			this.left = 0;
			this.right = 0;
			this.diagonalStyle = 0;
			this.topColor = 0;
			this.bottomColor = 0;
			this.leftColor = 0;
			this.rightColor = 0;
			this.diagonalColor = 0;
			this.diagonalUp = false;
			this.diagonalDown = false;
		}

		/**
		 * All twelve fields must match for two borders to share an id.
		 */
		protected boolean sameAs(BorderEntry be)
		{
			return (this.top == be.top) && (this.bottom == be.bottom) && (this.left == be.left) && (this.right == be.right) && (this.diagonalStyle == be.diagonalStyle) && (this.topColor == be.topColor) && (this.bottomColor == be.bottomColor) && (this.leftColor == be.leftColor) && (this.rightColor == be.rightColor) && (this.diagonalColor == be.diagonalColor) && (this.diagonalDown == be.diagonalDown) && (this.diagonalUp == be.diagonalUp);
		}
	}

	static class FillEntry
	{

		protected int type;
		protected int fgColor;
		protected int bgColor;

		protected FillEntry()
		{
			this.type = 0;
			this.fgColor = 0;
			this.bgColor = 0;
		}

		/**
		 * Two type 0 entries are equal whatever their colours; for other types the type and both
		 * colours must match.
		 */
		protected boolean sameAs(FillEntry fe)
		{
			boolean result = false;
			if (this.type == fe.type)
			{
				if (this.type == 0)
				{
					result = true;
				}
				else if ((this.fgColor == fe.fgColor) && (this.bgColor == fe.bgColor))
				{
					result = true;
				}
				
			}
			return result;
		}
	}
}
