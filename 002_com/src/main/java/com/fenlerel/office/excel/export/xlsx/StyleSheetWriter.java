/*
 * Builds the styles part of an XLSX package from the workbook held in the field workbook and its
 * palette. The constructor runs init, which walks the cell format indices in order, turns each
 * format's fill and border into FillEntry and BorderEntry values, deduplicates them into the fills
 * and borders lists, and records the resulting ids in one CellXf per format. write, an override of
 * PartWriter, emits the styleSheet root and its sections in the SpreadsheetML schema order. Fonts,
 * number formats and differential formats are read straight from the workbook while writing, while
 * fills, borders and cell formats come from the lists init built.
 */
package com.fenlerel.office.excel.export.xlsx;

import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.ab;
import org.apache.poi.hssf.usermodel.ad;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.k;
import org.apache.poi.hssf.usermodel.v;

public class StyleSheetWriter extends PartWriter {
	/**
	 * A fill entry data structure
	 */
	static class FillEntry {
		/**
		 * Pattern code shared with fillPatternToString and writeFill; the value 0x00 makes
		 * isSameAs ignore both colors.
		 */
		protected int type = 0;
		protected int fgColor = 0;
		protected int bgColor = 0;

		/**
		 * Entries match when their types agree and either the type is 0x00 or both colors agree,
		 * so two type-0x00 entries with different fgColor still match and share one index.
		 */
		protected boolean isSameAs(FillEntry e) {
			if (type == e.type) {
				if (type == 0x00)
					return true;
				else if (fgColor == e.fgColor && bgColor == e.bgColor)
					return true;
			}
			return false;
		}
		
	}

	/**
	 * A border data structure
	 */
	static class BorderEntry {
		/**
		 * Line style codes per side, turned into names by borderStyleToString; 0 makes writeBorder
		 * emit that side as an empty element.
		 */
		protected int top = 0;
		protected int bottom = 0;
		protected int left = 0;
		protected int right = 0;
		protected int diagonalStyle = 0;
		/**
		 * RGB values from the palette conversion; 0 means writeBorder writes no color child for
		 * that side.
		 */
		protected int topColor = 0;
		protected int bottomColor = 0;
		protected int leftColor = 0;
		protected int rightColor = 0;
		protected int diagonalColor = 0;
		/**
		 * Set from bits of the format's border flags in init and written as diagonalUp and
		 * diagonalDown attributes.
		 */
		protected boolean diagonalUp = false;
		protected boolean diagonalDown = false;
		
		/**
		 * Field-by-field equality over all twelve fields, so a freshly constructed entry equals
		 * the default border at index 0.
		 */
		protected boolean isSameAs(BorderEntry b) {
			if (top == b.top && bottom == b.bottom && left == b.left && right == b.right &&
				diagonalStyle == b.diagonalStyle && topColor == b.topColor && bottomColor == b.bottomColor &&
				leftColor == b.leftColor && rightColor == b.rightColor && 
				diagonalColor == b.diagonalColor && diagonalDown == b.diagonalDown && diagonalUp == b.diagonalUp) 
				return true;
			else
				return false;
		}
	}

	/**
	 * A cell xf data structure
	 */
	static class CellXf {
		/**
		 * Stays -1 when init skips the fill or border; writeCellXf reads these only under the same
		 * bNQ() and bNP() tests and writes 0 otherwise.
		 */
		protected int fillId = -1;
		protected int borderId = -1;
		/**
		 * Index passed to workbook.dQ; init appends one CellXf per index in ascending order, so an
		 * entry's position in cellXfs equals its xfIndex.
		 */
		protected int xfIndex = -1;
	}

	/**
	 * The workbook object
	 */
	private at workbook = null;
	/**
	 * The color palette
	 */
	private ad palette = null;
	/**
	 * The fills table
	 */
	private ArrayList<FillEntry> fills = new ArrayList<FillEntry>();
	/**
	 * The borders table
	 */
	private ArrayList<BorderEntry> borders = new ArrayList<BorderEntry>();
	/**
	 * The cell Xfs
	 */
	private ArrayList<CellXf> cellXfs = new ArrayList<CellXf>();
	
	/**
	 * Creates an instance of this class
	 * @param cxt the writer context
	 * @param wb the work book
	 */
	public StyleSheetWriter(WriterContext cxt, at wb) {
		super(cxt);
		workbook = wb;
		// The palette is fetched before init because init, and later writeFont, resolve every
		// color index through it.
		palette = workbook.bSK();
		// The fills, borders and cellXfs tables must be complete before write runs, so they are
		// built here.
		init();
	}
	
	/**
	 * Add a fill entry to the table
	 * @param f the fill entry
	 * @return its index in the table
	 */
	private int addFill(FillEntry f) {
		// Linear search keeps the table free of duplicates: with two entries present, a new solid
		// fill returns 2, and an identical one added later also returns 2.
		int size = fills.size();
		for (int i = 0; i < size; i++) {
			FillEntry entry = fills.get(i);
			if (f.isSameAs(entry))
				return i;
		}
		// The old size is the index of the appended entry.
		fills.add(f);
		return size;
	}
	
	/**
	 * Add a border entry to the table
	 * @param b the border entry
	 * @return its index in the table
	 */
	private int addBorder(BorderEntry b) {
		// Same dedup scheme as addFill, using BorderEntry.isSameAs.
		int size = borders.size();
		for (int i = 0; i < size; i++) {
			BorderEntry entry = borders.get(i);
			if (b.isSameAs(entry))
				return i;
		}
		borders.add(b);
		return size;
	}
	
	/**
	 * Prepare the fills, borders and xfs
	 */
	private void init() {
		BorderEntry b;
		FillEntry f;
		int numFormats = workbook.bSG();
		
		// Initially put the default fill entries that match
		// the default fills in the MS Excel
	    f = new FillEntry(); 
	    // The two defaults go in before any format so they hold indices 0 and 1; any later format
	    // fill of type 0x00 then resolves to index 0.
	    f.type = 0x00;
	    addFill(f);

	    f = new FillEntry(); 
	    // A format fill of type 0x02 with both colors 0 resolves to this entry at index 1; with
	    // any nonzero color it gets a new index.
	    f.type = 0x02;
	    addFill(f);

	    // The default empty border at index 0
	    b = new BorderEntry();
	    // An all-zero entry at index 0, so format borders with no styles or colors reuse index 0.
	    addBorder(b);
		
		// Reserve the fills and borders used by each of the existing formats
	    for (int i = 0; i < numFormats; ++i) {
			// Formats are visited from index 0 to numFormats - 1, which fixes the order of
			// cellXfs.
			k c = workbook.dQ((short) i);
			
			// For now we always output all the fonts 
			CellXf xf = new CellXf();
			xf.xfIndex = i;
			// Only formats passing bNQ() get a fill entry; the rest keep fillId -1.
			if (c.bNQ()) {
				f = new FillEntry();
				f.type = c.bLZ();
				// Pattern 0x01, named "solid" by fillPatternToString, converts its foreground with
				// i.b, the conversion also used for bgColor; other patterns use i.a.
				if (f.type == 0x01) {
					f.fgColor = org.apache.poi.hssf.b.i.b(palette.dI(c.bMb()));
				} else {
					f.fgColor = org.apache.poi.hssf.b.i.a(palette.dI(c.bMb()));
				}
				f.bgColor = org.apache.poi.hssf.b.i.b(palette.dI(c.bMa()));
				xf.fillId = addFill(f);
			}
			if (c.bNP()) {
				b = new BorderEntry();
			    b.top = c.bDO();
			    b.bottom = c.bDP();
			    b.left = c.bDM();
			    b.right = c.bDN();
			    b.diagonalStyle = c.bNM();
			    b.topColor =  org.apache.poi.hssf.b.i.a(palette.dI(c.bLG()));
			    b.bottomColor =  org.apache.poi.hssf.b.i.a(palette.dI(c.bLH()));
			    b.leftColor =  org.apache.poi.hssf.b.i.a(palette.dI(c.bLE()));
			    b.rightColor = org.apache.poi.hssf.b.i.a(palette.dI(c.bLF()));
			    b.diagonalColor =  org.apache.poi.hssf.b.i.a(palette.dI(c.bNN()));
			    // Bit 1 sets diagonalDown and bit 2 sets diagonalUp, so flags 3 set both.
			    short borderFlags = c.bNO();
				if ((borderFlags & 1) != 0) b.diagonalDown = true;
				if ((borderFlags & 2) != 0) b.diagonalUp = true;

				xf.borderId = addBorder(b);
			}
			// Added even when neither fill nor border was set, keeping each entry at the position
			// of its format index.
			cellXfs.add(xf);
	    }
	}
	
	@Override
	protected void write(XmlWriter w) {
		// The sections below follow the order the styleSheet schema requires, so reordering these
		// calls yields an invalid part.
		w.writeStartDocument();
		w.startElement("styleSheet", "");
		w.addAttribute("xmlns", "", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
		w.closeStartTag();

		writeNumFmts(w);
		writeFonts(w);
		writeFills(w);
		writeBorders(w);
		writeCellStyleXfs(w);
		writeCellXfs(w);
		writeCellStyles(w);
		writeDxfs(w);
		writeTableStyles(w);
		
		w.endElement();
	}
	
	private void writeFonts(XmlWriter w) {
		// The count attribute equals the number of font elements written: with 6 fonts the loop
		// writes indices 0, 1, 2, 3, 5 and 6; with 3 fonts size drops to 2 and it writes 0, 1 and
		// 2.
		int size = workbook.bSC();
		
		if (size > 0) {
			w.startElement("fonts", "");
			w.addAttribute2("count", "", size);
			w.closeStartTag();
			
			// Font index 4 is never used, so it is skipped
			if (size < 4)
				size--;
			for (int i = 0; i <= size; i++) {
				if (i == 4)
					continue;
				writeFont(w, i);
			}
			
			w.endElement();
		}
	}

	/**
	 * Codes not listed return "none"; writeFont only calls this for nonzero codes.
	 */
	static String underlineToString(int style) {
		switch(style) {
			case 0x01:
				return "single";
			case 0x02:
				return "double";
			case 0x21:
				return "singleAccounting";
			case 0x22:
				return "doubleAccounting";
		}
		return "none";
	}

	private void writeFont(XmlWriter w, int index) {
		int size = workbook.bSC();
		
		// With no fonts the element is not started at all, so the fonts section stays well formed.
		if (size <= 0)
			return;
		ab font = workbook.dO((short) index);
		w.startElement("font", "");
		w.closeStartTag();
		if (font.bRc())
			w.emptyElement("strike", "");
		// The raw value is divided by 20, so 240 becomes 12.0 and is written as "12.0".
		double sz = (font.bEt() / 20.0);
		w.startElement("sz", "");
		w.addAttribute("val", "", Double.toString(sz));
		w.endEmptyElement();
		short fpt = font.bRd();
		// The font's color index is resolved through the palette and written as hex without
		// leading zeros.
		int rgb = org.apache.poi.hssf.b.i.a(palette.dI(fpt));
		w.startElement("color", "");
		w.addAttribute("rgb", "", Integer.toHexString(rgb));
		w.endEmptyElement();
		String name = font.BD();
		w.startElement("name", "");
		w.addAttribute("val", "", name);
		w.endEmptyElement();
		if (font.bRb()) {
			w.startElement("i", "");
			w.endEmptyElement();
		}
		// Only the exact value 0x02bc emits b; any other value writes no b element.
		if (font.bRe() == 0x02bc) {
			w.startElement("b", "");
			w.endEmptyElement();
		}
		
		byte u = font.bEB();
		if (u != 0x00) {
			w.startElement("u", "");
			w.addAttribute("val", "", underlineToString(u));
			w.endEmptyElement();
		}
	    byte charSet = font.bRg();
		w.startElement("charset", "");
		w.addAttribute2("val", "", charSet);
		w.endEmptyElement();
		
		w.endElement();
	}

	private void writeFills(XmlWriter w) {
		// init always adds two defaults, so the count is at least 2.
		int size = fills.size();
		
		w.startElement("fills", "");
		w.addAttribute2("count", "", size);
		w.closeStartTag();
		
		for (int i = 0; i < size; i++) {
			writeFill(w, i);
		}
		
		w.endElement();
	}

	/**
	 * 0x00 and codes not listed, such as 0x09, map to "none".
	 */
	static String fillPatternToString(final int fillPattern) {
		switch(fillPattern) {
			case 0x01:
				return "solid";
			case 0x02:
				return "gray125";
			case 0x03:
				return "darkGrid";
			case 0x04:
				return "gray0625";
			case 0x05:
				return "darkHorizontal";
			case 0x06:
				return "darkVertical";
			case 0x07:
				return "darkDown";
			case 0x08:
				return "darkUp";
			case 0x0a:
				return "darkTrellis";
			case 0x0b:
				return "lightHorizontal";
			case 0x0c:
				return "lightVertical";
			case 0x0d:
				return "lightDown";
			case 0x0e:
				return "lightUp";
			case 0x0f:
				return "lightGrid";
			case 0x10:
				return "lightTrellis";
		}
		return "none";
	}

	private void writeFill(XmlWriter w, int index) {
		FillEntry f = fills.get(index);
		
		w.startElement("fill", "");
		w.closeStartTag();
		
		String ps = fillPatternToString(f.type);
		// close ends up true exactly for the codes that fillPatternToString names, and only those
		// fills get color children.
		boolean close = false;
		
		w.startElement("patternFill", "");
		w.addAttribute("patternType", "", ps); 
		switch (f.type) {
			case 0x01:
				close = true;
				break;
			case 0x02:
				close = true;
				break;
			case 0x03:
				close = true;
				break;
			case 0x04:
				close = true;
				break;
			case 0x05:
				close = true;
				break;
			case 0x06:
				close = true;
				break;
			case 0x07:
				close = true;
				break;
			case 0x08:
				close = true;
				break;
			case 0x0a:
				close = true;
				break;
			case 0x0b:
				close = true;
				break;
			case 0x0c:
				close = true;
				break;
			case 0x0d:
				close = true;
				break;
			case 0x0e:
				close = true;
				break;
			case 0x0f:
				close = true;
				break;
			case 0x10:
				close = true;
				break;
		}
		if (close) {
			w.closeStartTag();
			// A zero color is treated as absent and gets no element.
			if (f.fgColor != 0) {
				String fg = Integer.toHexString(f.fgColor);
				fg.toUpperCase();
				w.startElement("fgColor", "");
				w.addAttribute("rgb", "", fg);
				w.endEmptyElement();
			}
			if (f.bgColor != 0) {
				String bg = Integer.toHexString(f.bgColor);
				bg.toUpperCase();
				w.startElement("bgColor", "");
				w.addAttribute("rgb", "", bg);
				w.endEmptyElement();
			}
			w.endElement();
		} else {
			// Type 0x00 and unknown codes produce an empty patternFill carrying patternType
			// "none".
			w.endEmptyElement();
		}
		w.endElement();
	}
	
	private void writeNumFmts(XmlWriter w) {
		// With no format table the numFmts section is left out.
		v df = workbook.bSJ();
		
		if (df == null)
			return;
		
		int i = 0;
		int max = v.bQB();
		int count = 0;
		int n = df.getCount();
		
		// Count the formats of the built-in range that have to be written
		while (i < max) {
			// In the range below max, only ids for which dB() is false are counted and later
			// written.
			if (!df.dB((short) i)) {
				++count;
			}
			++i;
		}
		// Format ids from max up to n are user formats
		count += countCustomFormats(df, max, n);
		
		// Nothing to write if there are no custom formats
		if (count == 0)
			return;

		w.startElement("numFmts", "");
		w.addAttribute2("count", "", count);
		w.closeStartTag();
		
		// The second pass repeats the counting passes so the elements written match the count
		// attribute.
		i = 0;
		while (i < max) {
			if (!df.dB((short) i)) {
				String format = df.dA((short) i);
				writeNumFmt(w, format, i);
			}
			++i;
		}
		i = max;
		// Ids from max up to n are written; writeNumFmt drops null formats, matching
		// countCustomFormats, which counts only non-null ones.
		while (i < n) {
			String format = df.dA((short) i);
			writeNumFmt(w, format, i);
			++i;
		}
		
		w.endElement();
	}
	
	/**
	 * Counts non-null format strings for ids i up to n - 1; returns 0 when i >= n.
	 */
	private int countCustomFormats(v df, int i, int n) {
		int c = 0;
		while (i < n) {
			String format = df.dA((short) i);
			if (format != null)
				++ c;
			++i;
		}
		return c;
	}
	
	private void writeNumFmt(XmlWriter w, String format, int i) {
		if (format != null) {
			w.startElement("numFmt", "");
			w.addAttribute2("numFmtId", "", i);
			// The format string is escaped before it goes into the attribute.
			w.addAttribute("formatCode", "", w.escape(format));
			w.endEmptyElement();
		}
	}
	
	private void writeBorders(XmlWriter w) {
		// init always adds the default border, so this section is always written with at least one
		// entry.
		int size = borders.size();
		
		if (size > 0) {
			w.startElement("borders", "");
			w.addAttribute2("count", "", size);
			w.closeStartTag();
			for (int i = 0; i < size; i++) {
				writeBorder(w, borders.get(i));
			}
			w.endElement();
		}
	}
	
	/**
	 * Codes 0x01 to 0x0d map to line style names; 0 and unknown codes give "none".
	 */
	private String borderStyleToString(int st) {
		switch(st) {
            case 0x01:
            	return "thin";
            case 0x02:
            	return "medium";
            case 0x03:
            	return "dashed"; 
            case 0x04:
            	return "hair";
            case 0x05:
            	return "thick";
            case 0x06:
            	return "double";
            case 0x07:
            	return "dotted";
            case 0x08:
            	return "mediumDashed";
            case 0x09:
            	return "dashDot";
            case 0x0a:
            	return "mediumDashDot";
            case 0x0b:
            	return "dashDotDot";
            case 0x0c:
            	return "mediumDashDotDot";
            case 0x0d:
            	return "slantDashDot";
        }
		return "none";
	}

	/**
	 * A null entry writes nothing.
	 */
	private void writeBorder(XmlWriter w, BorderEntry b) {
		
		if (b == null)
			return;
		
		w.startElement("border", "");
		// Attributes must be added before closeStartTag, so both diagonal flags are checked first.
		if (b.diagonalUp)
			w.addAttribute("diagonalUp", null, "1");
		if (b.diagonalDown)
			w.addAttribute("diagonalDown", null, "1");
		w.closeStartTag();
		
		// Each side is always present: empty when its style is 0, with a style but no child when
		// its color is 0, and otherwise with a color child.
		if (b.left != 0) {
			w.startElement("left", "");
			w.addAttribute("style", "", borderStyleToString(b.left));
			if (b.leftColor != 0) {
				w.closeStartTag();
				writeColor(w, b.leftColor);
				w.endElement();
			} else {
				w.endEmptyElement();
			}
		} else {
			w.startElement("left", "");
			w.endEmptyElement();
		}
		
		if (b.right != 0) {
			w.startElement("right", "");
			w.addAttribute("style", "", borderStyleToString(b.right));
			if (b.rightColor != 0) {
				w.closeStartTag();
				writeColor(w, b.rightColor);
				w.endElement();
			} else {
				w.endEmptyElement();
			}
		} else {
			w.startElement("right", "");
			w.endEmptyElement();
		}
		
		if (b.top != 0) {
			w.startElement("top", "");
			w.addAttribute("style", "", borderStyleToString(b.top));
			if (b.topColor != 0) {
				w.closeStartTag();
				writeColor(w, b.topColor);
				w.endElement();
			} else {
				w.endEmptyElement();
			}
		} else {
			w.startElement("top", "");
			w.endEmptyElement();
		}
		
		if (b.bottom != 0) {
			w.startElement("bottom", "");
			w.addAttribute("style", "", borderStyleToString(b.bottom));
			if (b.bottomColor != 0) {
				w.closeStartTag();
				writeColor(w, b.bottomColor);
				w.endElement();
			} else {
				w.endEmptyElement();
			}
		} else {
			w.startElement("bottom", "");
			w.endEmptyElement();
		}
		
		// The diagonal comes last, after left, right, top and bottom, as the border schema orders
		// them.
		if (b.diagonalStyle != 0) {
			w.startElement("diagonal", "");
			w.addAttribute("style", "", borderStyleToString(b.diagonalStyle));
			if (b.diagonalColor != 0) {
				w.closeStartTag();
				writeColor(w, b.diagonalColor);
				w.endElement();
			} else {
				w.endEmptyElement();
			}
		} else {
			w.startElement("diagonal", "");
			w.endEmptyElement();
		}
		
		w.endElement();
	}
	
	private void writeColor(XmlWriter w, int rgb) {
		w.startElement("color", "");
		String ss = Integer.toHexString(rgb);
		w.addAttribute("rgb", "", ss);
		w.endEmptyElement();
	}

	private void writeCellStyleXfs(XmlWriter w) {
		// One master format with all ids 0; every cell format and the Normal style point at it
		// through xfId 0.
		w.startElement("cellStyleXfs", "");
		w.addAttribute2("count", "", 1L);
		w.closeStartTag();
		
		w.startElement("xf", "");
		w.addAttribute2("numFmtId", "", 0L);
		w.addAttribute2("fontId", "", 0L);
		w.addAttribute2("fillId", "", 0L);
		w.addAttribute2("borderId", "", 0L);
		w.endEmptyElement();
		
		w.endElement();
	}

	private void writeCellXfs(XmlWriter w) {
		int size = cellXfs.size();
		
		// With no formats an empty cellXfs with count 0 is still written.
		if (size <= 0) {
			w.startElement("cellXfs", "");
			w.addAttribute2("count", "", 0);
			w.endEmptyElement();
			return;
		}
		
		w.startElement("cellXfs", "");
		w.addAttribute2("count", "", size);
		w.closeStartTag();
		
		for (int i = 0; i < size; i++) {
			writeCellXf(w, i);
		}
		
		w.endElement();
	}
	
	private void writeAlignment(XmlWriter w, k c) {
		w.startElement("alignment", "");

		// Codes 0 to 7 map to horizontal names; any other value adds no horizontal attribute.
		switch (c.bDw()) {
			case 0: 
				w.addAttribute("horizontal", "", "general");
				break;
			case 1: 
				w.addAttribute("horizontal", "", "left");
				break;
			case 2: 
				w.addAttribute("horizontal", "", "center");
				break;
			case 3: 
				w.addAttribute("horizontal", "", "right");
				break;
			case 4: 
				w.addAttribute("horizontal", "", "fill");
				break;
			case 5: 
				w.addAttribute("horizontal", "", "justify");
				break;
			case 6: 
				w.addAttribute("horizontal", "", "centerContinuous");
				break;
			case 7: 
				w.addAttribute("horizontal", "", "distributed");
				break;
		}
		// Here 0 means top and 1 center; writeDxfAlignment maps its own codes differently.
		switch (c.bDx()) {
			case 0: 
				w.addAttribute("vertical", "", "top");
				break;
			case 1: 
				w.addAttribute("vertical", "", "center");
				break;
			case 2: 
				w.addAttribute("vertical", "", "bottom");
				break;
			case 3: 
				w.addAttribute("vertical", "", "justify");
				break;
		}
		
		if (c.JT()) {
			w.addAttribute("wrapText", "", "1");
		}
		
		w.endEmptyElement();
	}

	private void writeCellXf(XmlWriter w, int index) {
		CellXf xf = cellXfs.get(index);
		// The format is looked up again by xfIndex, because font, number format and alignment are
		// not stored in CellXf.
		k c = workbook.dQ((short) xf.xfIndex);
		w.startElement("xf", "");
		if (c.bNG()) {
			w.addAttribute2("numFmtId", "", c.bNE());
		} else {
			w.addAttribute2("numFmtId", "", 0L);
		}
		if (c.bNH()) {
			// Font index 4 is skipped when writing the fonts
			int fontId = c.bCb();
			// Fonts are written without index 4, so ids above 4 move down one: font 5 becomes
			// fontId 4 and font 7 becomes 6.
			if (fontId > 0x04)
				fontId--;
			w.addAttribute2("fontId", "", fontId);
		} else {
			w.addAttribute2("fontId", "", 0L);
		}
		if (c.bNQ()) {
			w.addAttribute2("fillId", "", xf.fillId);
		} else {
			w.addAttribute2("fillId", "", 0L);
		}
		if (c.bNP()) {
			w.addAttribute2("borderId", "", xf.borderId);
		} else {
			w.addAttribute2("borderId", "", 0L);
		}
		// Every cell format inherits from the single master format written by writeCellStyleXfs.
		w.addAttribute2("xfId", "", 0L);
		if (c.bNG()) {
			w.addAttribute2("applyNumberFormat", "", 1L);
		}
		if (c.bNH()) {
			w.addAttribute2("applyFont", "", 1L);
		}
		if (c.bNQ()) {
			w.addAttribute2("applyFill", "", 1L);
		}
		if (c.bNP()) {
			w.addAttribute2("applyBorder", "", 1L);
		}
		// Only formats passing bNL() get an alignment child; the others end as an empty xf
		// element.
		if (c.bNL()) {
			w.addAttribute2("applyAlignment", "", 1L);
			w.closeStartTag();
			writeAlignment(w, c);
			w.endElement();
		} else {
			w.endEmptyElement();
		}
	}

	private void writeCellStyles(XmlWriter w) {
		// Declares the one named style, Normal, tied to master format 0.
		w.startElement("cellStyles", "");
		w.addAttribute2("count", "", 1L);
		w.closeStartTag();
		
		w.startElement("cellStyle", "");
		w.addAttribute("name", "", "Normal");
		w.addAttribute2("xfId", "", 0L);
		w.addAttribute2("builtinId", "", 0L);
		w.endEmptyElement();
		
		w.endElement();
	}

	/**
	 * Each property has a gate flag and a value: fxv gates b and eng picks between a bare b and
	 * val "0"; i, strike and u follow the same pattern.
	 */
	private void writeDxfFont(XmlWriter w, org.apache.poi.hssf.usermodel.f.a.d font) {
		w.openElement("font", "");
		
		if (font.fxv) {
			if (font.eng)
				w.emptyElement("b", "");
			else {
				w.startElement("b", "");
				w.addAttribute("val", "", "0");
				w.endEmptyElement();
			}
		}

		if (font.fxw) {
			if (font._italic)
				w.emptyElement("i", "");
			else {
				w.startElement("i", "");
				w.addAttribute("val", "", "0");
				w.endEmptyElement();
			}
		}
		
		if (font.fxy) {
			if (font.fxu)
				w.emptyElement("strike", "");
			else {
				w.startElement("strike", "");
				w.addAttribute("val", "", "0");
				w.endEmptyElement();
			}
		}
		
		// Color and size are written only when fxA and fxz are set, with no fallback value.
		if (font.fxA) {

			w.startElement("color", "");
			String ss = Integer.toHexString(font._color);
			w.addAttribute("rgb", "", ss);
			w.endEmptyElement();
		}

		if (font.fxz) {
			w.startElement("sz", "");
			w.addAttribute2("val", "", font.fxs);
			w.endEmptyElement();
		}
		
		if (font.fxx) {
			// When fxt is false the underline is written as val "none" rather than left out.
			if (font.fxt)
				w.emptyElement("u", "");
			else {
				w.startElement("u", "");
				w.addAttribute("val", "", "none");
				w.endEmptyElement();
			}
		}

		w.endElement();
	}
	
	private void writeDxfFill(XmlWriter w, org.apache.poi.hssf.usermodel.f.a.c fill) {
		// Only a background color is written, inside a patternFill with no patternType attribute.
		w.openElement("fill", "");
		w.openElement("patternFill", "");
		w.startElement("bgColor", "");
		String bg = Integer.toHexString(fill._color);
		w.addAttribute("rgb", "", bg);
		w.endEmptyElement();
		w.endElement();
		w.endElement();
	}
	
	private void writeDxfAlignment(XmlWriter w, org.apache.poi.hssf.usermodel.f.a.a_2 alignment) {
		w.startElement("alignment", "");
		
		// When fxf is set, 0x01 means right and 0x02 center, and any other code falls back to
		// left.
		if (alignment.fxf)
			switch (alignment.fxd) {
				case 0x01: 
					w.addAttribute("horizontal", "", "right");
					break;
				case 0x02: 
					w.addAttribute("horizontal", "", "center");
					break;
				default: 
					w.addAttribute("horizontal", "", "left");
					break;
			}
		
		if (alignment.fxe)
			switch (alignment.fxc) {
				case 0x00: 
					w.addAttribute("vertical", "", "top");
					break;
				case 0x01: 
					w.addAttribute("vertical", "", "bottom");
					break;
				default: 
					w.addAttribute("vertical", "", "center");
					break;
			}

		w.endEmptyElement();
	}

	/**
	 * Writes a color element and closes the enclosing border side element
	 */
	private void writeDxfColor(XmlWriter w, int color) {
		w.startElement("color", "");
		String bg = Integer.toHexString(color);
		w.addAttribute("rgb", "", bg);
		w.endEmptyElement();
		
		w.endElement();
	}
	
	private void writeDxfBorderSide(XmlWriter w, String elementName, int style, boolean styleChanged, int color,
			boolean colorChanged) {
		// Writes nothing when neither flag is set; otherwise writeDxfColor closes the side element
		// whenever a color is written.
		if (styleChanged) {
			w.startElement(elementName, "");
			String side = borderStyleToString(style);
			w.addAttribute("style", "", side);
			if (colorChanged) {
				w.closeStartTag();
				writeDxfColor(w, color);
			} else {
				w.endEmptyElement();
			}
		} else if (colorChanged) {
			// With only the color set, the side is opened without a style attribute and
			// writeDxfColor closes it.
			w.openElement(elementName, "");
			writeDxfColor(w, color);
		}
	}

	private void writeDxfBorder(XmlWriter w, org.apache.poi.hssf.usermodel.f.a.b border) {
		w.openElement("border", "");
		
		// Sides go out in left, right, top, bottom order; diagonals are not written for
		// differential formats.
		writeDxfBorderSide(w, "left", border.fxi, border.fxm, border.bPf, border.fxq);
		writeDxfBorderSide(w, "right", border.fxj, border.fxn, border.bPh, border.fxr);
		writeDxfBorderSide(w, "top", border.fxg, border.fxk, border.bPb, border.fxo);
		writeDxfBorderSide(w, "bottom", border.fxh, border.fxl, border.bPd, border.fxp);
		
		w.endElement();
	}
	
	private void writeDxf(XmlWriter w, org.apache.poi.hssf.usermodel.f.a dxf) {
		w.openElement("dxf", "");
		// A null entry still yields an empty dxf, so each rule index keeps its position in the
		// list.
		if (dxf != null) {
			if (dxf.bYE != null) {
				writeDxfFont(w, dxf.bYE);
			}
			if (dxf.bYD != null) {
				writeDxfFill(w, dxf.bYD);
			}
			if (dxf.bYB != null) {
				writeDxfBorder(w, dxf.bYB);
			}
			if (dxf.bYC != null) {
				writeDxfAlignment(w, dxf.bYC);
			}
		}
		w.endElement();
	}
	
	private void writeDxfs(XmlWriter w) {
		f rules = workbook.bzc();
		
		// The section is left out when there is no rule table or fewer than one entry.
		if (rules == null)
			return;
		
		int count = rules.bOy();
		
		if (count < 1)
			return;
		
		w.startElement("dxfs", "");
		w.addAttribute2("count", "", count);
		w.closeStartTag();
		
		// One dxf per index from 0 to count - 1, so the count attribute matches what is written.
		for (int i = 0; i < count; ++i) {
			org.apache.poi.hssf.usermodel.f.a fmt = rules.Kb(i);
			writeDxf(w, fmt);
		}
		
		w.endElement();
	}
	
	private void writeTableStyles(XmlWriter w) {
		w.startElement("tableStyles", "");
		// Fixed default table and pivot style names; nothing from the workbook is consulted.
		w.addAttribute("defaultTableStyle", "", "TableStyleMedium9");
		w.addAttribute("defaultPivotStyle", "", "PivotStyleLight16");
		w.endEmptyElement();
	}

}
