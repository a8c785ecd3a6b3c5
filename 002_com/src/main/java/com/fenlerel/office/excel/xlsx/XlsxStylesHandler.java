package com.fenlerel.office.excel.xlsx;

import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.k;
import org.xml.sax.Attributes;

import com.fenlerel.util.ColorUtil;

/**
 * Read the styles definition part of the xlsx file. Upon successful read the user may get the cell style objects using
 * {@link #getCellFormat(int)}.
 */
public class XlsxStylesHandler extends BaseXmlParser {

	//
	// construction / initialization
	//

	/**
	 * Construct the handler object.
	 * 
	 * @param poiBook
	 *            the workbook whose styles we are loading.
	 * @param tp
	 *            the theme colors.
	 * @param key
	 *            the part in the zip file that defines the styles.
	 */
	public XlsxStylesHandler(at poiBook, ThemeParser tp, String key) {
		assert poiBook != null;
		assert tp != null;
		palette = tp;
		workbook = poiBook;
		this.key = key;
		state = 0;
		// Lists stay null until their first entry, and every reader checks for null rather than
		// for emptiness.
		cellStyleXfs = null;
		cellXfs = null;
		fonts = null;
		currentXf = null;
		currentFont = null;
		cellFormats = null;
		fills = null;
		currentFill = null;
		currentBorder = null;
		borders = null;
		colorIndex = 0;
	}

	@Override
	protected boolean openSource() {
		// This returns false, rather than throwing, when the zip stream or key is absent.
		return (zipStream != null && key != null) ? zipStream.openPart(key) : false;
	}

	@Override
	protected boolean handleStartTag(String uri, String localName, Attributes atts) {
		boolean success = true;
		// States: 0 outside styleSheet, 1 directly inside it, 2 fonts, 3 font, 4 cellXfs, 5 an xf
		// of either list, 6 cellStyleXfs, 7 numFmts, 8 fills, 9 fill, 10 gradientFill, 11
		// patternFill, 12 borders, 13 border, 14 colors, 15 indexedColors, 16 dxfs, 17 dxf, and 18
		// to 20 the border, fill and font of a dxf. Each handler moves the state only on the
		// element it expects, so sections with no state, such as cellStyles, leave the state at 1.
		if (5 == state) {
			success = handleAlignmentTag(uri, localName, atts);
		} else if (3 == state) {
			success = handleFontChild(uri, localName, atts);
		} else if (2 == state) {
			success = handleFontStart(uri, localName, atts);
		} else if (9 == state) {
			success = handleFillStart(uri, localName, atts);
		} else if (13 == state) {
			success = handleBorderChild(uri, localName, atts);
		} else if (4 == state) {
			success = handleCellXfEntry(uri, localName, atts);
		} else if (6 == state) {
			success = handleCellStyleXfEntry(uri, localName, atts);
		} else if (7 == state) {
			success = handleNumFmtEntry(uri, localName, atts);
		} else if (8 == state) {
			success = startFillTag(uri, localName, atts);
		} else if (15 == state) {
			success = handleIndexedColorsEntry(uri, localName, atts);
		} else if (12 == state) {
			success = handleBorderStart(uri, localName, atts);
		} else if (1 == state) {
			success = handleFontsStart(uri, localName, atts);
		} else if (11 == state) {
			success = handleFillChild(uri, localName, atts);
		} else if (10 == state) {
			success = handleGradientColor(uri, localName, atts);
		} else if (14 == state) {
			success = startIndexedColors(uri, localName, atts);
		} else if (16 == state) {
			success = handleDxfStart(uri, localName, atts);
		} else if (17 == state) {
			success = handleDxfChild(uri, localName, atts);
		} else if (18 == state) {
			success = handleDxfBorderChild(uri, localName, atts);
		} else if (19 == state) {
			success = handleDxfFillChild(uri, localName, atts);
		} else if (20 == state) {
			success = handleDxfFontChild(uri, localName, atts);
		} else if (localName.compareTo("styleSheet") == 0) {
			state = 1;
		}
		return success;
	}

	@Override
	protected boolean handleEndTag(String uri, String localName) {
		// Each end handler reverses exactly one transition of handleStartTag and ignores other end
		// tags, so a child closing inside a section does not leave that section early.
		boolean success = true;
		if (5 == state) {
			success = endXfTag(uri, localName);
		} else if (3 == state) {
			success = endFontTag(uri, localName);
		} else if (9 == state) {
			success = endFillTag(uri, localName);
		} else if (13 == state) {
			success = endBorderTag(uri, localName);
		} else if (2 == state) {
			success = endFontsTag(uri, localName);
		} else if (4 == state) {
			success = endCellXfsTag(uri, localName);
		} else if (6 == state) {
			success = endCellStyleXfsTag(uri, localName);
		} else if (7 == state) {
			success = endNumFmtsTag(uri, localName);
		} else if (8 == state) {
			success = endFillsTag(uri, localName);
		} else if (12 == state) {
			success = endBordersTag(uri, localName);
		} else if (15 == state) {
			success = endIndexedColorsTag(uri, localName);
		} else if (1 == state) {
			success = endStyleSheetTag(uri, localName);
		} else if (11 == state) {
			success = endPatternFillChildTag(uri, localName);
		} else if (10 == state) {
			success = endGradientTag(uri, localName);
		} else if (14 == state) {
			success = endColorsTag(uri, localName);
		} else if (16 == state) {
			success = endDxfsTag(uri, localName);
		} else if (17 == state) {
			success = endDxfTag(uri, localName);
		} else if (18 == state) {
			success = endDxfBorderTag(uri, localName);
		} else if (19 == state) {
			success = endDxfFillTag(uri, localName);
		} else if (20 == state) {
			success = endDxfFontTag(uri, localName);
		}
		return success;
	}

	//
	// helper methods
	//

	protected boolean handleIndexedColorsEntry(String uri, String localName, Attributes atts) {
		/*
		 * <colors> <indexedColors> <rgbColor rgb="00308614"/>
		 * <rgbColor rgb=""/>
		 * ...
		 * </indexedColors>
		 * </colors>
		 */
		if (localName.compareTo("rgbColor") == 0) {
			readIndexedColor(atts);
		}
		return true;
	}

	protected boolean endIndexedColorsTag(String uri, String localName) {
		if (localName.compareTo("indexedColors") == 0) {
			state = 14;
			// Resetting on both entry and exit makes a second indexedColors list start at slot 0
			// again.
			colorIndex = 0;
		}
		return true;
	}

	protected boolean startIndexedColors(String uri, String localName, Attributes atts) {
		if (localName.compareTo("indexedColors") == 0) {
			colorIndex = 0;
			state = 15;
		}
		return true;
	}

	protected boolean endColorsTag(String uri, String localName) {
		if (localName.compareTo("colors") == 0) {
			state = 1;
		}
		return true;
	}

	protected boolean handleBorderChild(String uri, String localName, Attributes atts) {
		/*
		 * <left style="dashed"> <color rgb="00200080"/> </left>
		 * <right style="hair"/> <top style="medium"/>
		 * <bottom style="hair"/> <diagonal style="thick"/>
		 */
		boolean success = true;
		if (null != currentBorder) {
			// Sides are stored as mapped here: left in the topBorder fields, right in
			// bottomBorder, top in leftBorder, bottom in rightBorder, and diagonal in fontIndex
			// and fontColor. The color branch below uses the same mapping, so the two lists must
			// change together.
			if (localName.compareTo("left") == 0) {
				currentBorder.topBorderIndex = readBorderStyle(atts);
			} else if (localName.compareTo("right") == 0) {
				currentBorder.bottomBorderIndex = readBorderStyle(atts);
			} else if (localName.compareTo("top") == 0) {
				currentBorder.leftBorderIndex = readBorderStyle(atts);
			} else if (localName.compareTo("bottom") == 0) {
				currentBorder.rightBorderIndex = readBorderStyle(atts);
			} else if (localName.compareTo("diagonal") == 0) {
				currentBorder.fontIndex = readBorderStyle(atts);
			} else if (localName.compareTo("color") == 0) {
				// The color belongs to the side named by the entry two from the end of
				// elementStack. With fewer than two entries, EBadXml is set and false is returned.
				int i = elementStack.size() - 2;
				if (i < 0) {
					parseError = EParseErr.EBadXml;
					return false;
				}
				ElementName p = elementStack.get(i);
				if (p.name.compareTo("left") == 0) {
					currentBorder.topBorderColor = readColorIdx(atts);
				} else if (p.name.compareTo("right") == 0) {
					currentBorder.bottomBorderColor = readColorIdx(atts);
				} else if (p.name.compareTo("top") == 0) {
					currentBorder.leftBorderColor = readColorIdx(atts);
				} else if (p.name.compareTo("bottom") == 0) {
					currentBorder.rightBorderColor = readColorIdx(atts);
				} else if (p.name.compareTo("diagonal") == 0) {
					currentBorder.fontColor = readColorIdx(atts);
				}
			}
		}
		return success;
	}

	protected boolean endBorderTag(String uri, String localName) {
		if (localName.compareTo("border") == 0) {
			state = 12;
			endBorder();
		}
		return true;
	}

	protected boolean handleBorderStart(String uri, String localName, Attributes atts) {
		if (localName.compareTo("border") == 0) {
			readBorder(atts);
			state = 13;
		}
		return true;
	}

	protected boolean endBordersTag(String uri, String localName) {
		if (localName.compareTo("borders") == 0) {
			state = 1;
		}
		return true;
	}

	protected boolean handleFillChild(String uri, String localName, Attributes atts) {
		if (localName.compareTo("bgColor") == 0) {
			if (null != currentFill) {
				currentFill.backgroundColor = readColorIdx(atts);
			}
		} else if (localName.compareTo("fgColor") == 0) {
			if (null != currentFill) {
				currentFill.foregroundColor = readColorIdx(atts);
			}
		}
		return true;
	}

	protected boolean endPatternFillChildTag(String uri, String localName) {
		if (localName.compareTo("patternFill") == 0) {
			state = 9;
		}
		return true;
	}

	protected boolean handleGradientColor(String uri, String localName, Attributes atts) {
		if (localName.compareTo("color") == 0) {
			readColor(atts);
		}
		return true;
	}

	/**
	 * End the gradient fill element.
	 * @param uri The element's Namespace URI, or the empty string.
	 * @param localName The element's local name, or the empty string.
	 * @return true.
	 */
	protected boolean endGradientTag(String uri, String localName) {
		if (localName.compareTo("gradientFill") == 0) {
			state = 9;
		}
		return true;
	}

	protected boolean handleFillStart(String uri, String localName, Attributes atts) {
		/*
		 * <patternFill patternType="darkUp"> <fgColor indexed="5"/> <bgColor
		 * indexed="6"/> </patternFill>
		 * <gradientFill type="path" left="0" right="1" top="0" bottom="1">
		 * <stop position="0">
		 * <color theme="4"/>
		 * </stop>
		 * <stop position="1">
		 * <color theme="4" tint="0.40000000000000002"/>
		 * </stop>
		 * </gradientFill>
		 */
		if (localName.compareTo("gradientFill") == 0) {
			setSolidGradient();
			state = 10;
		} else if (localName.compareTo("patternFill") == 0) {
			readPatternFill(atts);
			state = 11;
		}
		return true;
	}

	protected boolean endFillTag(String uri, String localName) {
		if (localName.compareTo("fill") == 0) {
			endFill();
			state = 8;
		}
		return true;
	}

	/**
	 * Start the fill tag.
	 * @param uri The element's Namespace URI, or the empty string.
	 * @param localName The element's local name, or the empty string.
	 * @param atts The element's attributes, or empty.
	 * @return true.
	 */
	protected boolean startFillTag(String uri, String localName, Attributes atts) {
		if (localName.compareTo("fill") == 0) {
			startFill();
			state = 9;
		}
		return true;
	}

	/**
	 * End parsing the fills section in the document.
	 * @param uri The element's Namespace URI, or the empty string.
	 * @param localName The element's local name, or the empty string.
	 * @return true.
	 */
	protected boolean endFillsTag(String uri, String localName) {
		if (localName.compareTo("fills") == 0) {
			state = 1;
		}
		return true;
	}

	/**
	 * Handle the contents of the numFmt element.
	 * @param uri The element's Namespace URI, or the empty string.
	 * @param localName The element's local name, or the empty string.
	 * @param atts The element's attributes, or empty.
	 * @return true.
	 */
	protected boolean handleNumFmtEntry(String uri, String localName, Attributes atts) {
		if (localName.compareTo("numFmt") == 0) {
			readNumFmt(atts);
		}
		return true;
	}

	protected boolean endNumFmtsTag(String uri, String localName) {
		if (localName.compareTo("numFmts") == 0) {
			state = 1;
		}
		return true;
	}

	protected boolean handleAlignmentTag(String uri, String localName, Attributes atts) {
		if (localName.compareTo("alignment") == 0) {
			readAlignment(atts);
		}
		return true;
	}

	protected boolean endXfTag(String uri, String localName) {
		if (localName.compareTo("xf") == 0) {
			// cellXfs and cellStyleXfs both send their xf to state 5, so the entry two from the
			// end of elementStack decides which list the xf joins and which state to return to.
			// Any name other than cellStyleXfs sends it to cellXfs. With fewer than two entries,
			// EBadXml is set and false is returned.
			int i = elementStack.size() - 2;
			if (i < 0) {
				parseError = EParseErr.EBadXml;
				return false;
			}
			ElementName p = elementStack.get(i);
			if (p.name.compareTo("cellStyleXfs") == 0) {
				state = 6;
				endCellStyleXf();
			} else {
				state = 4;
				endCellXf();
			}
		}
		return true;
	}

	protected boolean handleCellStyleXfEntry(String uri, String localName, Attributes atts) {
		if (localName.compareTo("xf") == 0) {
			state = 5;
			readXf(atts);
		}
		return true;
	}

	protected boolean endCellStyleXfsTag(String uri, String localName) {
		if (localName.compareTo("cellStyleXfs") == 0) {
			state = 1;
		}
		return true;
	}

	protected boolean handleCellXfEntry(String uri, String localName, Attributes atts) {
		if (localName.compareTo("xf") == 0) {
			state = 5;
			readXf(atts);
		}
		return true;
	}

	protected boolean endCellXfsTag(String uri, String localName) {
		if (localName.compareTo("cellXfs") == 0) {
			state = 1;
		}
		return true;
	}

	protected boolean handleFontChild(String uri, String localName, Attributes atts) {
		boolean success = true;
		if (localName.compareTo("b") == 0) {
			readBold(atts);
		} else if (localName.compareTo("family") == 0) {
			readFontFamily(atts);
		} else if (localName.compareTo("i") == 0) {
			readItalic(atts);
		} else if (localName.compareTo("name") == 0) {
			readFontName(atts);
		} else if (localName.compareTo("sz") == 0) {
			readFontSize(atts);
		} else if (localName.compareTo("strike") == 0) {
			readStrike(atts);
		} else if (localName.compareTo("u") == 0) {
			readUnderline(atts);
		} else if (localName.compareTo("color") == 0) {
			if (currentFont != null) {
				// A font color is stored as a palette index; a dxf font color, by contrast, is
				// stored as rgb.
				short idx = readColorIdx(atts);
				currentFont.setColor((short) idx);
			}
		}
		return success;
	}

	protected boolean endFontTag(String uri, String localName) {
		if (localName.compareTo("font") == 0) {
			state = 2;
			endFont();
		}
		return true;
	}

	protected boolean handleFontStart(String uri, String localName, Attributes atts) {
		if (localName.compareTo("font") == 0) {
			state = 3;
			startFont();
		}
		return true;
	}

	protected boolean endFontsTag(String uri, String localName) {
		if (localName.compareTo("fonts") == 0) {
			state = 1;
		}
		return true;
	}

	protected boolean handleFontsStart(String uri, String localName, Attributes atts) {
		if (localName.compareTo("fonts") == 0) {
			state = 2;
		} else if (localName.compareTo("cellXfs") == 0) {
			state = 4;
		} else if (localName.compareTo("cellStyleXfs") == 0) {
			state = 6;
		} else if (localName.compareTo("numFmts") == 0) {
			state = 7;
		} else if (localName.compareTo("fills") == 0) {
			state = 8;
		} else if (localName.compareTo("borders") == 0) {
			state = 12;
		} else if (localName.compareTo("colors") == 0) {
			state = 14; // Next node should be indexedColors.
		} else if (localName.compareTo("dxfs") == 0) {
			state = 16; // Next node should be dxf.
		}
		return true;
	}

	protected boolean endStyleSheetTag(String uri, String localName) {
		if (localName.compareTo("styleSheet") == 0) {
			state = 0;
			endStyleSheet(); // Build the cell formats.
		}
		return true;
	}

	protected void startFont() {
		currentFont = null;
		currentFont = new FontProperties2();
	}

	protected void readBold(Attributes atts) {
		if (null != currentFont) {
			// The element's presence sets bold, and a val attribute can then turn it off. The
			// current bold field is passed as the fallback to parseBoolean.
			currentFont.setBold(true);
			int idx = atts.getIndex("val");
			if (-1 != idx) {
				String val = atts.getValue(idx);
				boolean flagVal = parseBoolean(val, currentFont.bold);
				currentFont.setBold(flagVal);
			}
		}
	}

	/**
	 * Read the italic attribute.
	 * @param atts The element's attributes, or empty.
	 */
	protected void readItalic(Attributes atts) {
		if (null != currentFont) {
			currentFont.setItalic(true);
			int idx = atts.getIndex("val");
			if (-1 != idx) {
				String val = atts.getValue(idx);
				boolean boolVal = parseBoolean(val, currentFont.italic);
				currentFont.setItalic(boolVal);
			}
		}
	}

	/**
	 * Read the font family value.
	 * @param atts The element's attributes, or empty.
	 */
	protected void readFontFamily(Attributes atts) {
		if (null != currentFont) {
			int idx = atts.getIndex("val");
			if (-1 != idx) {
				String val = atts.getValue(idx);
				// Values outside 0 to 5 leave the family unchanged. A non-integer val throws
				// NumberFormatException.
				int family = Integer.valueOf(val);
				switch (family) {
				case 0:
					currentFont.setFamily(EFontFamily.ENotSet);
					break;
				case 1:
					currentFont.setFamily(EFontFamily.ERoman);
					break;
				case 2:
					currentFont.setFamily(EFontFamily.ESwiss);
					break;
				case 3:
					currentFont.setFamily(EFontFamily.EModern);
					break;
				case 4:
					currentFont.setFamily(EFontFamily.EScript);
					break;
				case 5:
					currentFont.setFamily(EFontFamily.EDecorative);
					break;
				}
			}
		}
	}

	/**
	 * Read the font name.
	 * @param atts The element's attributes, or empty.
	 */
	protected void readFontName(Attributes atts) {
		if (null != currentFont) {
			int idx = atts.getIndex("val");
			if (-1 != idx) {
				String name = atts.getValue(idx);
				currentFont.setFontName(name);
			}
		}
	}

	/**
	 * Read the size attribute.
	 * @param atts The element's attributes, or empty.
	 */
	protected void readFontSize(Attributes atts) {
		if (null != currentFont) {
			int idx = atts.getIndex("val");
			if (-1 != idx) {
				String val = atts.getValue(idx);
				// Sizes may be fractional, for example "10.5".
				double sizeVal = Double.valueOf(val);
				currentFont.setFontSize(sizeVal);
			}
		}
	}

	/**
	 * Read the strikethrough attribute.
	 * @param atts The element's attributes, or empty.
	 */
	protected void readStrike(Attributes atts) {
		if (null != currentFont) {
			currentFont.setStrikeout(true);
			int idx = atts.getIndex("val");
			if (-1 != idx) {
				String val = atts.getValue(idx);
				boolean flagVal = parseBoolean(val, currentFont.strikeout);
				currentFont.setStrikeout(flagVal);
			}
		}
	}

	/**
	 * Read the underline attribute.
	 * @param atts The element's attributes, or empty.
	 */
	protected void readUnderline(Attributes atts) {
		if (null != currentFont) {
			// A bare <u/> means single (1), and an unlisted val keeps 1.
			currentFont.setUnderline((byte) 1);
			int idx = atts.getIndex("val");
			if (-1 != idx) {
				String val = atts.getValue(idx);
				if (val.compareTo("double") == 0) {
					currentFont.setUnderline((byte) 2);
				} else if (val.compareTo("doubleAccounting") == 0) {
					currentFont.setUnderline((byte) 34);
				} else if (val.compareTo("none") == 0) {
					currentFont.setUnderline((byte) 0);
				} else if (val.compareTo("single") == 0) {
					currentFont.setUnderline((byte) 1);
				} else if (val.compareTo("singleAccounting") == 0) {
					currentFont.setUnderline((byte) 33);
				}
			}
		}
	}

	/**
	 * End tag of the current font.
	 */
	protected void endFont() {
		if (currentFont != null) {
			if (fonts == null) {
				fonts = new ArrayList<FontProperties2>();
			}
			// Fonts are kept in order of appearance, which is the position a fontId refers to.
			fonts.add(currentFont);
		}
	}

	/**
	 * Read the attributes from the current xf tag.
	 * @param atts the attributes collection for the current element.
	 */
	protected void readXf(Attributes atts) {
		// The ids are kept under these field names: borderId in firstRow, fillId in lastRow,
		// fontId in firstColumn, numFmtId in lastColumn and xfId in level. applyFormat reads them
		// back under the same names. Each id must parse as an integer, or Integer.valueOf throws.
		currentXf = null;
		currentXf = new CellFormatFlags();
		int idx = atts.getIndex("borderId");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			currentXf.firstRow = Integer.valueOf(val);
		}
		idx = atts.getIndex("fillId");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			currentXf.lastRow = Integer.valueOf(val);
		}
		idx = atts.getIndex("fontId");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			currentXf.firstColumn = Integer.valueOf(val);
		}
		idx = atts.getIndex("numFmtId");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			currentXf.lastColumn = Integer.valueOf(val);
		}
		// isUnderline records whether applyAlignment was present at all, and isHidden holds its
		// value. readAlignment uses the first to decide whether an alignment child may switch
		// isHidden on.
		idx = atts.getIndex("applyAlignment");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			currentXf.isUnderline = true;
			currentXf.isHidden = parseBoolean(val, currentXf.isHidden);
		} else {
			currentXf.isUnderline = false;
		}
		// With no applyBorder attribute, the border counts as applied whenever a non-negative
		// borderId was read. The flags below follow the same rule with their own ids: isDirty for
		// the fill, isBold for the font and isItalic for the number format.
		idx = atts.getIndex("applyBorder");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			currentXf.isSelected = parseBoolean(val, currentXf.isSelected);
		} else if (currentXf.firstRow > -1) {
			currentXf.isSelected = true;
		}
		idx = atts.getIndex("applyFill");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			currentXf.isDirty = parseBoolean(val, currentXf.isDirty);
		} else if (currentXf.lastRow > -1) {
			currentXf.isDirty = true;
		}
		idx = atts.getIndex("applyFont");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			currentXf.isBold = parseBoolean(val, currentXf.isBold);
		} else if (currentXf.firstColumn > -1) {
			currentXf.isBold = true;
		}
		idx = atts.getIndex("applyNumberFormat");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			currentXf.isItalic = parseBoolean(val, currentXf.isItalic);
		} else if (currentXf.lastColumn > -1) {
			currentXf.isItalic = true;
		}
		idx = atts.getIndex("xfId"); // parent id.
		if (-1 != idx) {
			String val = atts.getValue(idx);
			currentXf.level = Integer.valueOf(val);
		}
		idx = atts.getIndex("quotePrefix");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			currentXf.isMerged = parseBoolean(val, currentXf.isMerged);
		}
	}

	/**
	 * Read a single num fmt definition.
	 * @param atts the attributes collection for the current element.
	 */
	protected void readNumFmt(Attributes atts) {
		// Both numFmtId and formatCode are required; if either is missing, the entry is skipped.
		int idx = atts.getIndex("numFmtId");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			int numId = Integer.valueOf(val);
			idx = atts.getIndex("formatCode");
			if (-1 != idx) {
				String fmt = atts.getValue(idx);
				workbook.bSJ().J(numId, fmt);
			}
		}
	}

	protected void endCellXf() {
		if (currentXf != null) {
			if (cellXfs == null) {
				cellXfs = new ArrayList<CellFormatFlags>();
			}
			cellXfs.add(currentXf);
		}
	}

	protected void endCellStyleXf() {
		if (currentXf != null) {
			if (cellStyleXfs == null) {
				cellStyleXfs = new ArrayList<CellFormatFlags>();
			}
			cellStyleXfs.add(currentXf);
		}
	}

	protected void endStyleSheet() {
		// Create the poi style sheet.
		if (cellXfs == null) {
			return;
		}
		// Cell formats are built only here, at </styleSheet>, so getCellFormat returns null for
		// every index before that. Position i in cellFormats matches position i in cellXfs only up
		// to the first failure, because the loop stops there and leaves the later indices unset.
		int ct = cellXfs.size();
		for (int i = 0; i < ct; ++i) {
			CellFormatFlags cff = cellXfs.get(i);
			if (!applyCellXf(cff)) {
				break;
			}
		}
	}

	protected boolean applyCellXf(CellFormatFlags cff) {
		boolean success = false;
		if (cff != null) {
			k poiStyle = workbook.bSE();
			if (poiStyle != null) {
				// The parent cellStyleXfs entry is applied first and the xf's own values second,
				// so the xf wins wherever both write. A level outside cellStyleXfs skips the
				// parent without any error.
				if (cff.level >= 0) {
					CellFormatFlags parentFormat = null;
					if (cellStyleXfs != null) {
						int xsiz = cellStyleXfs.size();
						if (cff.level < xsiz)
							parentFormat = cellStyleXfs.get(cff.level);
					}
					if (parentFormat != null)
						applyFormat(poiStyle, parentFormat);
				}
				applyFormat(poiStyle, cff);
				if (cellFormats == null) {
					cellFormats = new ArrayList<k>();
				}
				k psClone = workbook.G(poiStyle);
				cellFormats.add(psClone);
				success = true;
			}
		}
		return success;
	}

	protected void applyFormat(k poiStyle, CellFormatFlags cff) {
		assert poiStyle != null;
		assert cff != null;
		if (cff.isBold) {
			if (cff.firstColumn >= 0) {
				if (fonts != null) {
					int fontCt = fonts.size();
					if (cff.firstColumn < fontCt) {
						FontProperties2 xmlFont = fonts.get(cff.firstColumn);
						xmlFont.writeFont(workbook, poiStyle);
					}
				}
			}
		}

		if (cff.isSelected) {
			if (cff.firstRow >= 0) {
				if (borders != null) {
					int xsiz = borders.size();
					if (cff.firstRow < xsiz) {
						CellStyleRecord border = borders.get(cff.firstRow);
						border.applyTo(poiStyle);
					}
				}
			}
		}
		if (cff.isItalic) {
			if (cff.lastColumn >= 0) {
				poiStyle.dr((short) cff.lastColumn);
			}
		}
		// The pattern is written on every path, so an xf that does not apply a fill, or whose
		// fillId is out of range, sets pattern 0 even over a pattern its parent style set. Fonts,
		// borders and number formats are written only when applied, so those keep the parent's
		// value.
		if (cff.isDirty) {
			if (cff.lastRow >= 0) {
				if (fills != null) {
					int xsiz = fills.size();
					if (cff.lastRow < xsiz) {
						FontInfo fi = fills.get(cff.lastRow);
						poiStyle.dl(fi.pattern);
						poiStyle.dm(fi.backgroundColor);
						poiStyle.dn(fi.foregroundColor);
					} else {
						poiStyle.dl((short) 0);
					}
				} else {
					poiStyle.dl((short) 0);
				}
			} else {
				poiStyle.dl((short) 0);
			}
		} else {
			poiStyle.dl((short) 0);
		}
		// Alignment is also always touched: without isHidden the horizontal value is reset to 0
		// over the parent's, while wrap and vertical are left as they were.
		if (cff.isHidden) {
			poiStyle.aS(cff.isCollapsed);
			poiStyle.bt((short) cff.indentLevel);
			poiStyle.bu((short) cff.alignment);
		} else {
			poiStyle.bt((short) 0);
		}
	}

	/**
	 * Retrieve the format at a given index.
	 * @param idx the index of the format.
	 * @return the cell style.
	 */
	public k getCellFormat(int idx) {
		k cf = null;
		// This also returns null for any index after the first cell format that failed to build.
		if (cellFormats != null && idx >= 0 && idx < cellFormats.size()) {
			cf = cellFormats.get(idx);
		}
		return cf;
	}

	/**
	 * Start a new fill definition.
	 */
	protected void startFill() {
		currentFill = new FontInfo();
	}

	/**
	 * A gradient fill is stored as a solid fill. Just expect a color entry within the gradient fill node.
	 */
	protected void setSolidGradient() {
		if (null != currentFill) {
			currentFill.pattern = 1;
		}

	}

	/**
	 * Finish the current fill.
	 */
	protected void endFill() {
		if (currentFill != null) {
			if (fills == null) {
				fills = new ArrayList<FontInfo>();
			}
			// Fills are kept in order of appearance, which is the position a fillId refers to.
			fills.add(currentFill);
		}
	}

	/**
	 * Read the color of a gradient fill and use it as both the background and the foreground color.
	 * @param atts the attributes collection for the current element.
	 */
	protected void readColor(Attributes atts) {
		/*
		 * Colors may be specified as raw colors, indexes, or themes.
		 */
		if (null != currentFill) {
			// No tint is read here. Each color overwrites both fill colors, so in a gradient with
			// several stops the last color wins. An auto value must parse as an integer, but only
			// 64 is stored.
			int idx = atts.getIndex("indexed");

			if (-1 != idx) {
				String strIdx = atts.getValue(idx);
				int idxVal = Integer.valueOf(strIdx);
				currentFill.backgroundColor = (short) idxVal;
				currentFill.foregroundColor = currentFill.backgroundColor;
			} else {
				idx = atts.getIndex("theme");
				if (-1 != idx) {
					String strIdx = atts.getValue(idx);
					int idxVal = Integer.valueOf(strIdx);
					short val = (short) themeToColor(idxVal, 0.0);
					currentFill.backgroundColor = val;
					currentFill.foregroundColor = currentFill.backgroundColor;
				} else {
					idx = atts.getIndex("auto");
					if (-1 != idx) {
						String strIdx = atts.getValue(idx);
						int autoVal = Integer.valueOf(strIdx);
						currentFill.backgroundColor = (short) 64;
						currentFill.foregroundColor = currentFill.backgroundColor;
					} else {
						idx = atts.getIndex("rgb");
						if (-1 != idx) {
							String strIdx = atts.getValue(idx);
							int rgbVal = (int) Long.parseLong(strIdx, 16);
							byte red = (byte) ((rgbVal & 0x00ff0000) >> 16);
							byte green = (byte) ((rgbVal & 0x0000ff00) >> 8);
							byte blue = (byte) (rgbVal & 0x000000ff);
							short idxVal = workbook.bSK().b(red, green, blue).bIA();
							currentFill.backgroundColor = idxVal;
							currentFill.foregroundColor = currentFill.backgroundColor;
						}
					}
				}
			}

		}
	}

	/**
	 * Get the palette index of a theme color with the tint applied.
	 * @param theme XLSX's color theme.
	 * @param tint Adjustment to the base theme color.
	 * @return the palette index, or 9 when there are no theme colors.
	 */
	protected int themeToColor(int theme, double tint) {
		// Theme 0 reads palette entry 1, 1 reads 0, 2 reads 3 and 3 reads 2; theme 4 and above are
		// used unchanged. The tint is applied to the rgb before it is turned into a palette index.
		short idxVal = 9;
		if (palette != null) {
			// The themes are in a different order than the colors themselves.
			// Here we map the order from the xml to the theme order.
			if (theme == 0) {
				theme = 1;
			} else if (theme == 1) {
				theme = 0;
			} else if (theme == 2) {
				theme = 3;
			} else if (theme == 3) {
				theme = 2;
			}
			int baseColor = ColorUtil.applyTint(tint, palette.getColor(theme));
			idxVal = workbook.bSK().b((byte) ((baseColor & 0xff0000) >> 16), (byte) ((baseColor & 0x00ff00) >> 8),
					(byte) (baseColor & 0x0000ff)).bIA();
		}
		return idxVal;
	}

	/**
	 * Read the fill pattern name and get the internal code.
	 * @param atts the attributes collection for the current element.
	 */
	protected void readPatternFill(Attributes atts) {
		if (null != currentFill) {
			// The pattern stays 0 when patternType is missing or not listed. darkGray, gray125,
			// lightGray and mediumGray all share code 2.
			currentFill.pattern = 0;
			int idx = atts.getIndex("patternType");
			if (-1 != idx) {
				String pattern = atts.getValue(idx);
				if (pattern.compareTo("solid") == 0) {
					currentFill.pattern = 1;
				} else if (pattern.compareTo("none") == 0) {
					currentFill.pattern = 0;
				} else if (pattern.compareTo("darkDown") == 0) {
					currentFill.pattern = 7;
				} else if (pattern.compareTo("darkGray") == 0) {
					currentFill.pattern = 2;
				} else if (pattern.compareTo("darkGrid") == 0) {
					currentFill.pattern = 3;
				} else if (pattern.compareTo("darkHorizontal") == 0) {
					currentFill.pattern = 5;
				} else if (pattern.compareTo("darkTrellis") == 0) {
					currentFill.pattern = 10;
				} else if (pattern.compareTo("darkUp") == 0) {
					currentFill.pattern = 8;
				} else if (pattern.compareTo("darkVertical") == 0) {
					currentFill.pattern = 6;
				} else if (pattern.compareTo("gray0625") == 0) {
					currentFill.pattern = 4;
				} else if (pattern.compareTo("gray125") == 0) {
					currentFill.pattern = 2;
				} else if (pattern.compareTo("lightDown") == 0) {
					currentFill.pattern = 13;
				} else if (pattern.compareTo("lightGray") == 0) {
					currentFill.pattern = 2;
				} else if (pattern.compareTo("lightGrid") == 0) {
					currentFill.pattern = 15;
				} else if (pattern.compareTo("lightHorizontal") == 0) {
					currentFill.pattern = 11;
				} else if (pattern.compareTo("lightTrellis") == 0) {
					currentFill.pattern = 16;
				} else if (pattern.compareTo("lightUp") == 0) {
					currentFill.pattern = 14;
				} else if (pattern.compareTo("lightVertical") == 0) {
					currentFill.pattern = 12;
				} else if (pattern.compareTo("mediumGray") == 0) {
					currentFill.pattern = 2;
				}
			}
		}
	}

	/**
	 * Read a color and save the rgb into the workbook color palette at the current color index.
	 * @param atts the attributes collection for the current element.
	 */
	protected void readIndexedColor(Attributes atts) {
		// colorIndex advances even when rgb is missing, so each rgbColor keeps its position as its
		// palette slot; the third entry always writes slot 2. The top byte is masked off:
		// "FF336699" gives red 0x33, green 0x66 and blue 0x99.
		int idx = atts.getIndex("rgb");
		if (-1 != idx) {
			String strRgb = atts.getValue(idx);
			long rgbVal = Long.parseLong(strRgb, 16);
			long red = (rgbVal & 0x00ff0000) >> 16;
			long green = (rgbVal & 0x0000ff00) >> 8;
			long blue = rgbVal & 0x000000ff;
			workbook.bSK().b((short) colorIndex, (byte) red,
					(byte) green, (byte) blue);
		}
		++colorIndex;
	}

	/**
	 * Read a color as a palette index.
	 * @param atts the attributes collection for the current element.
	 * @return the palette index of the color.
	 */
	protected short readColorIdx(Attributes atts) {
		// The order of precedence is indexed, then theme, then auto, then rgb, and otherwise 9.
		// The tint is applied only to theme and rgb colors; an indexed value is returned as given,
		// cut to short.
		double tint = 0.0;
		int idx = atts.getIndex("tint");
		if (-1 != idx) {
			tint = Double.valueOf(atts.getValue(idx));
		}
		short colorIdx;
		idx = atts.getIndex("indexed");
		if (-1 != idx) {
			colorIdx = (short) Integer.valueOf(atts.getValue(idx)).intValue();
		} else {
			idx = atts.getIndex("theme");
			if (-1 != idx) {
				colorIdx = (short) themeToColor((short) Integer.valueOf(atts.getValue(idx)).intValue(), tint);
			} else {
				idx = atts.getIndex("auto");
				if (-1 != idx) {
					// The auto value must parse as an integer, or Integer.valueOf throws; the
					// parsed value is not used.
					Integer.valueOf(atts.getValue(idx));
					colorIdx = 64;
				} else {
					idx = atts.getIndex("rgb");
					if (-1 != idx) {
						// The rgb text is parsed as a long and cut to int before tinting, so an
						// eight-digit value such as "FF336699" still parses, and only its low 24
						// bits reach the masks.
						long rgbVal = ColorUtil.applyTint(tint, (int) Long.parseLong(atts.getValue(idx), 16));
						colorIdx = workbook.bSK().b((byte) ((rgbVal & 0xff0000L) >> 16),
								(byte) ((rgbVal & 0xff00L) >> 8), (byte) (rgbVal & 0xffL)).bIA();
					} else {
						colorIdx = 9;
					}
				}
			}
		}
		return colorIdx;
	}

	/**
	 * Read the alignment of the current xf.
	 * @param atts the attributes collection for the current element.
	 */
	protected void readAlignment(Attributes atts) {
		// Alignment is applied unless the xf turns it off with applyAlignment.
		if (!currentXf.isUnderline && !currentXf.isHidden) {
			currentXf.isHidden = true;
		}
		// Horizontal codes: general 0, left 1, center 2, right 3, fill 4, justify 5,
		// centerContinuous 6 and distributed 7. An unlisted value keeps the previous code.
		int idx = atts.getIndex("horizontal");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			if (val.compareTo("center") == 0) {
				currentXf.indentLevel = 2;
			} else if (val.compareTo("centerContinuous") == 0) {
				currentXf.indentLevel = 6;
			} else if (val.compareTo("distributed") == 0) {
				currentXf.indentLevel = 7;
			} else if (val.compareTo("fill") == 0) {
				currentXf.indentLevel = 4;
			} else if (val.compareTo("general") == 0) {
				currentXf.indentLevel = 0;
			} else if (val.compareTo("justify") == 0) {
				currentXf.indentLevel = 5;
			} else if (val.compareTo("left") == 0) {
				currentXf.indentLevel = 1;
			} else if (val.compareTo("right") == 0) {
				currentXf.indentLevel = 3;
			}
		}
		idx = atts.getIndex("wrapText");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			currentXf.isCollapsed = parseBoolean(val, currentXf.isCollapsed);
		}
		idx = atts.getIndex("vertical");
		if (-1 != idx) {
			String val = atts.getValue(idx);
			// Vertical codes: top 0, center and distributed both 1, bottom 2 and justify 3.
			if (val.compareTo("bottom") == 0) {
				currentXf.alignment = 2;
			} else if (val.compareTo("center") == 0) {
				currentXf.alignment = 1;
			} else if (val.compareTo("distributed") == 0) {
				currentXf.alignment = 1;
			} else if (val.compareTo("justify") == 0) {
				currentXf.alignment = 3;
			} else if (val.compareTo("top") == 0) {
				currentXf.alignment = 0;
			}
		}
	}

	/**
	 * Start a new border and read its diagonal flags.
	 * @param atts the attributes collection for the current element.
	 */
	protected void readBorder(Attributes atts) {
		currentBorder = null;
		currentBorder = new CellStyleRecord();
		int idx = atts.getIndex("diagonalUp");
		if (-1 != idx) {
			String strVal = atts.getValue(idx);
			currentBorder.diagonalUpFlag = parseBoolean(strVal,
					currentBorder.diagonalUpFlag);
		}
		idx = atts.getIndex("diagonalDown");
		if (-1 != idx) {
			String strVal = atts.getValue(idx);
			currentBorder.boldFlag = parseBoolean(strVal,
					currentBorder.boldFlag);
		}
	}

	/**
	 * Add the current in-process border to the end of the border list.
	 */
	protected void endBorder() {
		if (currentBorder != null) {
			if (borders == null) {
				borders = new ArrayList<CellStyleRecord>();
			}
			// Borders are kept in order of appearance, which is the position a borderId refers to.
			borders.add(currentBorder);
		}
	}

	/**
	 * Convert the text based border style to the internal representation.
	 * @param atts the attributes collection for the current border element.
	 * @return the border style, 0 when there is none and -1 when it is not known.
	 */
	protected short readBorderStyle(Attributes atts) {
		int val = 0;
		int idx = atts.getIndex("style");
		if (-1 != idx) {
			String border = atts.getValue(idx);
			if (border.compareTo("dashDot") == 0) {
				val = 9;
			} else if (border.compareTo("dashDotDot") == 0) {
				val = 11;
			} else if (border.compareTo("dashed") == 0) {
				val = 3;
			} else if (border.compareTo("dotted") == 0) {
				val = 7;
			} else if (border.compareTo("double") == 0) {
				val = 6;
			} else if (border.compareTo("hair") == 0) {
				val = 4;
			} else if (border.compareTo("medium") == 0) {
				val = 2;
			} else if (border.compareTo("mediumDashDot") == 0) {
				val = 10;
			} else if (border.compareTo("mediumDashDotDot") == 0) {
				val = 12;
			} else if (border.compareTo("mediumDashed") == 0) {
				val = 8;
			} else if (border.compareTo("none") == 0) {
				val = 0;
			} else if (border.compareTo("slantDashDot") == 0) {
				val = 13;
			} else if (border.compareTo("thick") == 0) {
				val = 5;
			} else if (border.compareTo("thin") == 0) {
				val = 1;
			} else {
				val = -1;
			}
		}
		return (short) val;
	}

	protected boolean handleDxfStart(String uri, String localName,
			Attributes atts) {
		if (localName.compareTo("dxf") == 0) {
			state = 17;
			// One Dxf is reused for every dxf element and cleared at its start. Creating it here
			// is what makes dxfBuilder non-null in states 17 to 20, and the dxf handlers rely on
			// that without checks.
			if (dxfBuilder == null) {
				dxfBuilder = new Dxf();
			} else {
				dxfBuilder.clear();
			}
		}
		return true;
	}

	protected boolean endDxfsTag(String uri, String localName) {
		if (localName.compareTo("dxfs") == 0) {
			state = 1;
		}
		return true;
	}

	protected void readDxfAlignment(Attributes atts) {
		try {
			// Only center, left and right are recognized horizontally, and bottom, center and top
			// vertically. Other values leave both the value and its paired flag untouched. These
			// codes differ from those in readAlignment: center is 2 and left is 0 here.
			int idx = atts.getIndex("horizontal");
			if (-1 != idx) {
				String val = atts.getValue(idx);
				if (val.compareTo("center") == 0) {
					dxfBuilder.alignment.fxd = 2;
					dxfBuilder.alignment.fxf = true;
				} else if (val.compareTo("left") == 0) {
					dxfBuilder.alignment.fxd = 0;
					dxfBuilder.alignment.fxf = true;
				} else if (val.compareTo("right") == 0) {
					dxfBuilder.alignment.fxd = 1;
					dxfBuilder.alignment.fxf = true;
				}
			}
			idx = atts.getIndex("vertical");
			if (-1 != idx) {
				String val = atts.getValue(idx);
				if (val.compareTo("bottom") == 0) {
					dxfBuilder.alignment.fxc = 1;
					dxfBuilder.alignment.fxe = true;
				} else if (val.compareTo("center") == 0) {
					dxfBuilder.alignment.fxc = 2;
					dxfBuilder.alignment.fxe = true;
				} else if (val.compareTo("top") == 0) {
					dxfBuilder.alignment.fxc = 0;
					dxfBuilder.alignment.fxe = true;
				}
			}
		} catch (Throwable thr) {
			;
		}
	}

	protected boolean handleDxfChild(String uri, String localName,
			Attributes atts) {
		/*
		 * <dxf> <font> <sz val="11"/> <color theme="0"/> <name
		 * val="Calibri"/> <family val="2"/> <scheme val="minor"/> </font>
		 * <fill> <patternFill> <bgColor theme="1"/> </patternFill> </fill>
		 * <alignment horizontal="center"/> <border> <left
		 * style="thin"><color theme="4"/></left> <right
		 * style="thin"><color theme="4" tint="0.39997558519241921"/></right>
		 * <top style="thin"><color theme="4"/></top> <bottom
		 * style="thin"><color theme="4" tint="0.39997558519241921"/></bottom>
		 * </border> </dxf>
		 */
		if (localName.compareTo("alignment") == 0) {
			// The has flags decide which groups toFormat emits. Alignment is read in place because
			// it has no children; the other groups switch state to read their children.
			dxfBuilder.hasAlignment = true;
			readDxfAlignment(atts);
		} else if (localName.compareTo("border") == 0) {
			dxfBuilder.hasBorder = true;
			state = 18;
		} else if (localName.compareTo("fill") == 0) {
			dxfBuilder.hasFill = true;
			state = 19;
		} else if (localName.compareTo("font") == 0) {
			dxfBuilder.hasFont = true;
			state = 20;
		}
		return true;
	}

	protected boolean handleDxfBottomColor(String uri, String localName,
			Attributes atts) {
		if (localName.compareTo("color") == 0) {
			dxfBuilder.borderStyle.bPd = readColorValue(atts);
			dxfBuilder.borderStyle.fxp = true;
		}
		return true;
	}

	protected boolean handleDxfLeftColor(String uri, String localName,
			Attributes atts) {
		if (localName.compareTo("color") == 0) {
			dxfBuilder.borderStyle.bPf = readColorValue(atts);
			dxfBuilder.borderStyle.fxq = true;
		}
		return true;
	}

	protected boolean handleDxfRightColor(String uri, String localName,
			Attributes atts) {
		if (localName.compareTo("color") == 0) {
			dxfBuilder.borderStyle.bPh = readColorValue(atts);
			dxfBuilder.borderStyle.fxr = true;
		}
		return true;
	}

	protected boolean handleDxfTopColor(String uri, String localName,
			Attributes atts) {
		if (localName.compareTo("color") == 0) {
			dxfBuilder.borderStyle.bPb = readColorValue(atts);
			dxfBuilder.borderStyle.fxo = true;
		}
		return true;
	}

	/**
	 * Handle the sides of a dxf border and their colors. Sides that are not present are ignored.
	 */
	protected boolean handleDxfBorderChild(String uri, String localName,
			Attributes atts) {
		boolean success = true;
		try {
			/*
			 * <left style="dashed"> <color rgb="00200080"/> </left> <right
			 * style="hair"/> <top style="medium"/> <bottom style="hair"/>
			 * <diagonal style="thick"/>
			 */
			if (localName.compareTo("bottom") == 0) {
				// Stages 21 to 24 remember which side is open, so a following color goes to that
				// side. At stage 17 or 18 a color matches no branch, and diagonal sides are not
				// read.
				dxfBuilder.stage = 21;
				dxfBuilder.borderStyle.fxh = readBorderStyle(atts);
				dxfBuilder.borderStyle.fxl = true;
			} else if (localName.compareTo("left") == 0) {
				dxfBuilder.stage = 22; // The next node scoped to this stage
										// will be the color
				dxfBuilder.borderStyle.fxi = readBorderStyle(atts);
				dxfBuilder.borderStyle.fxm = true;
			} else if (localName.compareTo("right") == 0) {
				dxfBuilder.stage = 23; // The next node scoped to this stage
										// will be the color
				dxfBuilder.borderStyle.fxj = readBorderStyle(atts);
				dxfBuilder.borderStyle.fxn = true;
			} else if (localName.compareTo("top") == 0) {
				dxfBuilder.stage = 24; // The next sub node scoped to this stage
										// will be color
				dxfBuilder.borderStyle.fxg = readBorderStyle(atts);
				dxfBuilder.borderStyle.fxk = true;
			} else if (dxfBuilder.stage == 21) {
				success = handleDxfBottomColor(uri, localName, atts);
			} else if (dxfBuilder.stage == 22) {
				success = handleDxfLeftColor(uri, localName, atts);
			} else if (dxfBuilder.stage == 23) {
				success = handleDxfRightColor(uri, localName, atts);
			} else if (dxfBuilder.stage == 24) {
				success = handleDxfTopColor(uri, localName, atts);
			}
		} catch (Throwable thr) {
			;
		}
		return success;
	}

	protected boolean endDxfBorderTag(String uri, String localName) {
		if (localName.compareTo("border") == 0) {
			// Closing a side sets the stage to 18, not back to 17.
			state = 17;
		} else if (dxfBuilder.stage == 21) {
			return endDxfBorderBottom(uri, localName);
		} else if (dxfBuilder.stage == 22) {
			return endDxfBorderLeft(uri, localName);
		} else if (dxfBuilder.stage == 23) {
			return endDxfBorderRight(uri, localName);
		} else if (dxfBuilder.stage == 24) {
			return endDxfBorderTop(uri, localName);
		}
		return true;
	}

	protected boolean endDxfBorderBottom(String uri, String localName) {
		if (localName.compareTo("bottom") == 0) {
			dxfBuilder.stage = 18;
		}
		return true;
	}

	protected boolean endDxfBorderLeft(String uri, String localName) {
		if (localName.compareTo("left") == 0) {
			dxfBuilder.stage = 18;
		}
		return true;
	}

	protected boolean endDxfBorderRight(String uri, String localName) {
		if (localName.compareTo("right") == 0) {
			dxfBuilder.stage = 18;
		}
		return true;
	}

	protected boolean endDxfBorderTop(String uri, String localName) {
		if (localName.compareTo("top") == 0) {
			dxfBuilder.stage = 18;
		}
		return true;
	}

	protected boolean handleDxfFillColor(String uri, String localName,
			Attributes atts) {
		if (localName.compareTo("fgColor") == 0) {
			// For a solid pattern the fgColor is kept. For any other pattern, or when none is
			// given, the bgColor is kept; the other color element is ignored.
			if (dxfBuilder.solidFill) {
				dxfBuilder.fillStyle._color = readColorValue(atts);
			}
		} else if (localName.compareTo("bgColor") == 0) {
			if (!dxfBuilder.solidFill) {
				dxfBuilder.fillStyle._color = readColorValue(atts);
			}
		}
		return true;
	}

	protected boolean handleDxfStop(String uri, String localName,
			Attributes atts) {
		if (localName.compareTo("stop") == 0) {
			dxfBuilder.stage = 27;
		}
		return true;
	}

	protected boolean handleDxfGradientColor(String uri, String localName,
			Attributes atts) {
		if (localName.compareTo("color") == 0) {
			dxfBuilder.fillStyle._color = readColorValue(atts);
		}
		return true;
	}

	protected void readDxfPattern(Attributes atts) {
		int idx = atts.getIndex("patternType");
		if (idx != -1) {
			String patterType = atts.getValue(idx);
			if (patterType.compareTo("none") == 0) {
				// A patternType of none clears hasFill, so toFormat leaves the fill out even
				// though handleDxfChild set it.
				dxfBuilder.hasFill = false;
			}
			dxfBuilder.solidFill = (patterType.compareTo("solid") == 0);
		}
	}

	protected boolean handleDxfFillChild(String uri, String localName,
			Attributes atts) {
		try {
			/*
			 * <fill> <patternFill> <bgColor theme="1"/> </patternFill> </fill>
			 * Or <fill> <gradientFill> <stop position="0"> <color theme="4"/>
			 * </stop> </gradientFill> </fill>
			 */
			if (localName.compareTo("patternFill") == 0) {
				dxfBuilder.stage = 25;
				readDxfPattern(atts);
			} else if (localName.compareTo("gradientFill") == 0) {
				dxfBuilder.stage = 26;
			} else if (dxfBuilder.stage == 25) {
				return handleDxfFillColor(uri, localName, atts);
			} else if (dxfBuilder.stage == 26) {
				return handleDxfStop(uri, localName, atts);
			} else if (dxfBuilder.stage == 27) {
				return handleDxfGradientColor(uri, localName, atts);
			}
		} catch (Throwable thr) {
			;
		}
		return true;
	}

	protected boolean endDxfFillPatternTag(String uri, String localName) {
		if (localName.compareTo("patternFill") == 0) {
			dxfBuilder.stage = 19;
		}
		return true;
	}

	protected boolean endDxfFillGradientTag(String uri, String localName) {
		if (localName.compareTo("gradientFill") == 0) {
			dxfBuilder.stage = 19;
		}
		return true;
	}

	protected boolean endDxfFillStopTag(String uri, String localName) {
		if (localName.compareTo("stop") == 0) {
			// The stage returns to 19, which matches no branch in handleDxfFillChild. Later stops
			// and their colors are therefore skipped, and the first stop's color is the one kept.
			dxfBuilder.stage = 19;
		}
		return true;
	}

	protected boolean endDxfFillTag(String uri, String localName) {
		/*
		 * <fill> <patternFill> <bgColor theme="1"/> </patternFill> </fill> Or
		 * <fill> <gradientFill> <stop position="0"> <color theme="4"/> </stop>
		 * </gradientFill> </fill>
		 */
		if (localName.compareTo("fill") == 0) {
			state = 17;
		} else if (dxfBuilder.stage == 25) {
			return endDxfFillPatternTag(uri, localName);
		} else if (dxfBuilder.stage == 26) {
			return endDxfFillGradientTag(uri, localName);
		} else if (dxfBuilder.stage == 27) {
			return endDxfFillStopTag(uri, localName);
		}
		return true;
	}

	/**
	 * Read the bold flag of a dxf font. A missing val means bold.
	 * @param atts The element's attributes.
	 */
	protected void readFontSizeValue(Attributes atts) {
		boolean bold = true;
		int idx = atts.getIndex("val");
		if (idx != -1) {
			String strVal = atts.getValue(idx);
			bold = parseBoolean(strVal, true);
		}
		dxfBuilder.fontStyle.eng = bold;
		dxfBuilder.fontStyle.fxv = true;
	}

	/**
	 * Read the italic flag of a dxf font. A missing val means italic.
	 * @param atts The element's attributes.
	 */
	protected void readItalicFlag(Attributes atts) {
		boolean strikeOut = true;
		int idx = atts.getIndex("val");
		if (idx != -1) {
			String strVal = atts.getValue(idx);
			strikeOut = parseBoolean(strVal, true);
		}
		dxfBuilder.fontStyle._italic = strikeOut;
		dxfBuilder.fontStyle.fxw = true;
	}

	/**
	 * Read the strikethrough flag of a dxf font. A missing val means strikethrough.
	 * @param atts The element's attribute collection.
	 */
	protected void readStrikeFlag(Attributes atts) {
		boolean strikeOut = true;
		int idx = atts.getIndex("val");
		if (idx != -1) {
			String strVal = atts.getValue(idx);
			strikeOut = parseBoolean(strVal, true);
		}
		dxfBuilder.fontStyle.fxu = strikeOut;
		dxfBuilder.fontStyle.fxy = true;

	}

	/**
	 * Parse the underline flag of a dxf font. Any underline kind turns it on, none turns it off and a missing val
	 * turns it on.
	 * @param atts The element's attribute collection.
	 */
	protected void readUnderlineFlag(Attributes atts) {
		int idx = atts.getIndex("val");
		if (idx != -1) {
			String flagVal = atts.getValue(idx);
			if (flagVal.compareTo("single") == 0) {
				dxfBuilder.fontStyle.fxt = true;
				dxfBuilder.fontStyle.fxx = true;
			} else if (flagVal.compareTo("double") == 0) {
				dxfBuilder.fontStyle.fxt = true;
				dxfBuilder.fontStyle.fxx = true;
			} else if (flagVal.compareTo("singleAccounting") == 0) {
				dxfBuilder.fontStyle.fxt = true;
				dxfBuilder.fontStyle.fxx = true;
			} else if (flagVal.compareTo("doubleAccounting") == 0) {
				dxfBuilder.fontStyle.fxt = true;
				dxfBuilder.fontStyle.fxx = true;
			} else if (flagVal.compareTo("none") == 0) {
				dxfBuilder.fontStyle.fxt = false;
				dxfBuilder.fontStyle.fxx = true;
			}
		} else {
			dxfBuilder.fontStyle.fxt = true;
			dxfBuilder.fontStyle.fxx = true;
		}
	}

	/**
	 * Read the size of a dxf font.
	 * @param atts The element's attribute collection.
	 */
	protected void readBoldFlag(Attributes atts) {
		try {
			int idx = atts.getIndex("val");
			if (idx != -1) {
				String strVal = atts.getValue(idx);
				// A size that fails to parse is dropped, and fxz stays unset.
				double fval = Double.parseDouble(strVal);
				dxfBuilder.fontStyle.fxs = fval;
				dxfBuilder.fontStyle.fxz = true;
			}
		} catch (Throwable thr) {
			;
		}
	}

	protected boolean handleDxfFontChild(String uri, String localName,
			Attributes atts) {
		/*
		 * <b/> <i/> <strike/> <u/> <color theme="1"/> <sz val="11"/>
		 */
		try {
			if (localName.compareTo("b") == 0) {
				readFontSizeValue(atts);
			} else if (localName.compareTo("i") == 0) {
				readItalicFlag(atts);
			} else if (localName.compareTo("strike") == 0) {
				readStrikeFlag(atts);
			} else if (localName.compareTo("u") == 0) {
				readUnderlineFlag(atts);
			} else if (localName.compareTo("color") == 0) {
				dxfBuilder.fontStyle._color = readColorValue(atts);
				dxfBuilder.fontStyle.fxA = true;
			} else if (localName.compareTo("sz") == 0) {
				readBoldFlag(atts);
			}
		} catch (Throwable thr) {
			;
		}
		return true;
	}

	protected boolean endDxfFontTag(String uri, String localName) {
		if (localName.compareTo("font") == 0) {
			state = 17;
		}
		return true;
	}

	protected boolean endDxfTag(String uri, String localName) {
		if (localName.compareTo("dxf") == 0) {
			state = 16;
			f.a cfr = dxfBuilder.toFormat();
			if (cfr != null) {
				// The format goes to the object from workbook.bzc(). When that is null, bzb() is
				// called first and bzc() is asked again.
				f cfRule = workbook.bzc();
				if (cfRule == null) {
					workbook.bzb();
					cfRule = workbook.bzc();
				}
				cfRule.l(cfr);
			}
		}
		return true;
	}

	protected int themeToIndex(int theme) {
		// This uses the same swap as themeToColor but returns the palette rgb itself, or -1 when
		// there is no palette. The two swaps must stay alike.
		int idxVal = -1;
		if (palette != null) {
			// The themes are in a different order than the colors themselves.
			// Here we map the order from the xml to the theme order.
			if (theme == 0) {
				theme = 1;
			} else if (theme == 1) {
				theme = 0;
			} else if (theme == 2) {
				theme = 3;
			} else if (theme == 3) {
				theme = 2;
			}
			idxVal = palette.getColor(theme);
		}
		return idxVal;
	}

	/**
	 * Read a color value from a color structure.
	 * @param atts the attributes collection pointing to the current element.
	 * @return the rgb value of the color, or -1.
	 */
	public int readColorValue(Attributes atts) {
		/*
		 * Colors may be specified as raw colors, indexes, or themes.
		 */
		int colorIndex = -1;
		// NaN marks an absent tint, so the tint is applied only when the attribute was given. With
		// no color attribute at all, a given tint is still applied to -1.
		double tintValue = Double.NaN;
		int idx = atts.getIndex("tint");
		if (-1 != idx) {
			String strIdx = atts.getValue(idx);
			tintValue = Double.parseDouble(strIdx);
		}
		idx = atts.getIndex("indexed");
		if (-1 != idx) {
			String strIdx = atts.getValue(idx);
			int idxVal = Integer.parseInt(strIdx);
			colorIndex = org.apache.poi.hssf.b.i.b(workbook.bSK().Lg(idxVal));
			// Have to adjust the tint here.
			if (!Double.isNaN(tintValue)) {
				colorIndex = ColorUtil.applyTint(tintValue, colorIndex);
			}
		} else {
			idx = atts.getIndex("theme");
			if (-1 != idx) {
				String strIdx = atts.getValue(idx);
				int idxVal = Integer.parseInt(strIdx);
				colorIndex = themeToIndex(idxVal);
				// Have to adjust the tint here.
				if (!Double.isNaN(tintValue)) {
					colorIndex = ColorUtil.applyTint(tintValue, colorIndex);
				}
			} else {
				idx = atts.getIndex("auto");
				// An auto attribute that parses as false falls through to the rgb check.
				if (-1 != idx && parseBoolean(atts.getValue(idx), true)) {
					colorIndex = org.apache.poi.hssf.b.i.b(org.apache.poi.hssf.b.i.a.bTE());
					// Have to adjust the tint here.
					if (!Double.isNaN(tintValue)) {
						colorIndex = ColorUtil.applyTint(tintValue, colorIndex);
					}
				} else {
					idx = atts.getIndex("rgb");
					if (-1 != idx) {
						String strRgb = atts.getValue(idx);
						long rgbVal = Long.parseLong(strRgb, 16);
						colorIndex = (int) rgbVal;
						// Have to adjust the tint here.
						if (!Double.isNaN(tintValue)) {
							colorIndex = ColorUtil.applyTint(tintValue, colorIndex);
						}
					} else if (!Double.isNaN(tintValue)) {
						colorIndex = ColorUtil.applyTint(tintValue, -1);
					}
				}
			}
		}
		return colorIndex;
	}

	//
	// types
	//

	/**
	 * Collects the differential format of a dxf element.
	 */
	protected static class Dxf {
		// Group of alignment attributes.
		protected f.a.a_2 alignment = new f.a.a_2();

		// Group of border styles.
		protected f.a.b borderStyle = new f.a.b();

		// Group of colors.
		protected f.a.c fillStyle = new f.a.c();

		// Group of font attributes
		protected f.a.d fontStyle = new f.a.d();
		protected boolean hasAlignment = false;

		protected boolean hasBorder = false;

		protected boolean hasFill = false;

		protected boolean hasFont = false;

		// Element level in the xml.
		protected int stage = 17;

		protected boolean solidFill = false;

		/**
		 * Reset to the initial state.
		 */
		protected void clear() {
			alignment.clear();
			borderStyle.clear();
			fillStyle.clear();
			fontStyle.clear();
			hasAlignment = false;
			hasBorder = false;
			hasFill = false;
			hasFont = false;
			stage = 17;
			solidFill = false;
		}

		/**
		 * Render the properties as a format object.
		 * @return The format object.
		 */
		protected f.a toFormat() {
			f.a format = new f.a();
			// Only groups whose has flag is set are passed to new objects' constructors; the other
			// fields stay as new f.a leaves them.
			if (hasAlignment) {
				format.bYB = new f.a.a_2(
						alignment);
			}
			if (hasBorder) {
				format.bYC = new f.a.b(
						borderStyle);
			}
			if (hasFill) {
				format.bYD = new f.a.c(
						fillStyle);
			}
			if (hasFont) {
				format.bYE = new f.a.d(
						fontStyle);
			}
			return format;
		}
	}

	//
	// attributes
	//

	// Formats by xfId.
	protected ArrayList<CellFormatFlags> cellStyleXfs;

	// Formats by cell format.
	protected ArrayList<CellFormatFlags> cellXfs;

	// Fonts
	protected ArrayList<FontProperties2> fonts;

	// Parse the numFmts, fonts fills boarders, cellStyles cellFormats.
	protected int state; // Hold the current processing state.

	// Reference to the theme colors.
	protected ThemeParser palette;

	// Reference to the workbook at the point of the styles.
	protected at workbook;

	// Record state.
	protected CellFormatFlags currentXf; // template for xf cell style
											// objects.
	protected FontProperties2 currentFont; // template for the FontProperties
											// objects.
	protected ArrayList<k> cellFormats; // The map of the
										// cellXfs to the
										// poi styles (with
										// parent inheritance
										// applied).

	protected ArrayList<FontInfo> fills; // A map of the fill colors by
											// index.

	protected FontInfo currentFill;

	protected CellStyleRecord currentBorder;

	protected ArrayList<CellStyleRecord> borders; // A list of the borders
													// in the document.

	protected int colorIndex; // Track the current color out of
								// indexedColors.

	protected Dxf dxfBuilder; // Collects the alignment, border, fill and
								// font of the current dxf.

	/** the name key for the styles part in the zipped document. */
	protected String key;

} // XlsxStylesHandler
