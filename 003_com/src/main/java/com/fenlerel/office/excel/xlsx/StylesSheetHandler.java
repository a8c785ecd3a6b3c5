package com.fenlerel.office.excel.xlsx;

import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.g;
import org.xml.sax.Attributes;

import com.fenlerel.util.ColorUtils;

/**
 * Parse style sheet.
 */
public class StylesSheetHandler extends BaseSaxHandler {

    /**
     * Each parser state names the innermost recognised element whose children are being read.
     * State 0 means outside styleSheet, and the states nest as styleSheet > section > entry >
     * sub-entry.
     */
    protected static final int STATE_STYLESHEET = 1;
    protected static final int STATE_FONTS = 2;
    protected static final int STATE_FONT = 3;
    protected static final int STATE_CELLXFS = 4;
    protected static final int STATE_CELLXF = 5;
    protected static final int STATE_CELLSTYLEXFS = 6;
    protected static final int STATE_NUMFMT = 7;
    protected static final int STATE_FILLS = 8;
    protected static final int STATE_FILL = 9;
    protected static final int STATE_GRADIENTFILL = 10;
    protected static final int STATE_PATTERNFILL = 11;
    protected static final int STATE_BORDERS = 12;
    protected static final int STATE_BORDER = 13;
    protected static final int STATE_COLORS = 14;
    protected static final int STATE_RGBCOLOR = 15;

    /**
     * Book containing styles.
     */
    protected an workbook;

    /**
     * Name of the styles part.
     */
    protected String styleName;
    /**
     * Current state of the state machine.
     */
    protected int state;
    /**
     * List of all cell style entries from the stylesheet.
     */
    protected ArrayList<CellFormat> cellStyleXfs;
    /**
     * List of all cell entries from the stylesheet.
     */
    protected ArrayList<CellFormat> cellXfs;
    /**
     * List of all fonts.
     */
    protected ArrayList<FontStyle> fonts;

    /**
     * Currently being added entry.
     */
    protected CellFormat currentXf;
    /**
     * Currently being added font.
     */
    protected FontStyle currentFont;

    /**
     * List of converted cell styles.
     */
    protected ArrayList<g> cellStyles;
    /**
     * List of fills.
     */
    protected ArrayList<LevelSettings> fills;
    /**
     * Currently being added fill.
     */
    protected LevelSettings currentFill;

    /**
     * Currently being added border.
     */
    protected FormatWriter currentBorder;
    /**
     * List of read borders until this point.
     */
    protected ArrayList<FormatWriter> borders;

    /**
     * Count of indexed colors already read.
     */
    protected int indexedColorCount;

    /**
     * Theme used to resolve theme color indexes. When it is null, themeColor returns the default
     * index 9.
     */
    protected ThemeHandler theme;

    /**
     * Constructor.
     *
     * @param workbook Book to read into.
     * @param theme Theme to resolve theme colors with.
     * @param styleFile Name of the styles part.
     */
    public StylesSheetHandler(an workbook, ThemeHandler theme, String styleFile) {
        // These checks run only with assertions enabled. themeColor still tolerates a null theme.
        assert workbook != null;
        assert theme != null;

        this.theme = theme;
        this.workbook = workbook;

        styleName = styleFile;

        state = 0;
        cellStyleXfs = null;
        cellXfs = null;
        fonts = null;
        currentXf = null;
        currentFont = null;
        cellStyles = null;
        fills = null;
        currentFill = null;
        currentBorder = null;
        borders = null;
        indexedColorCount = 0;
    }

    /**
     * Read font bold.
     *
     * @param attrs Attributes to read.
     */
    protected void readBold(Attributes attrs) {
        // The element's presence alone turns bold on. A val attribute can turn it off, and an
        // unparseable val keeps the current value, which is true.
        if (null != currentFont) {
            currentFont.setBold(true);

            int idx = attrs.getIndex("val");
            if (-1 != idx) {
                boolean bold = parseBoolean(attrs.getValue(idx), currentFont.bold);
                currentFont.setBold(bold);
            }
        }
    }

    /**
     * Read font italic.
     *
     * @param attrs Attributes to read.
     */
    protected void readItalic(Attributes attrs) {
        // Presence alone means italic. val can override it, and an unparseable val keeps true.
        if (null != currentFont) {
            currentFont.setItalic(true);

            int idx = attrs.getIndex("val");
            if (-1 != idx) {
                boolean italic = parseBoolean(attrs.getValue(idx), currentFont.italic);
                currentFont.setItalic(italic);
            }
        }
    }

    /**
     * Start reading a font.
     */
    protected void beginFont() {
        currentFont = null;
        currentFont = new FontStyle();
    }

    /**
     * Add current font to list of fonts.
     */
    protected void addFont() {
        if (null != currentFont) {
            // Lists are created lazily. A section with no entries leaves its list null, and every
            // reader checks for null.
            if (null == fonts) {
                fonts = new ArrayList<FontStyle>();
            }
            fonts.add(currentFont);
        }
    }

    /**
     * Add current style to list of cell styles.
     */
    protected void addCellXf() {
        if (null != currentXf) {
            if (null == cellXfs) {
                cellXfs = new ArrayList<CellFormat>();
            }
            cellXfs.add(currentXf);
        }
    }

    @Override
    protected boolean canParse() {
        // Parsing proceeds only when a stream is set, a part name was given, and the stream
        // contains that part.
        return (stream != null && styleName != null) ? stream.openEntry(styleName) : false;
    }

    /**
     * Read font family entry.
     *
     * @param attrs Attributes to read.
     */
    protected void readFontFamily(Attributes attrs) {
        if (null != currentFont) {
            int idx = attrs.getIndex("val");
            if (-1 != idx) {
                String v = attrs.getValue(idx);
                int loc = Integer.valueOf(v);
                // Values outside 0..5 leave the family untouched. A non-numeric val throws
                // NumberFormatException.
                switch (loc) {
                    case 0:
                        currentFont.setFontFamily(EFontFamily.ENotSet);
                        break;
                    case 1:
                        currentFont.setFontFamily(EFontFamily.ERoman);
                        break;
                    case 2:
                        currentFont.setFontFamily(EFontFamily.ESwiss);
                        break;
                    case 3:
                        currentFont.setFontFamily(EFontFamily.EModern);
                        break;
                    case 4:
                        currentFont.setFontFamily(EFontFamily.EScript);
                        break;
                    case 5:
                        currentFont.setFontFamily(EFontFamily.EDecorative);
                        break;
                }
            }
        }
    }

    /**
     * Add current cell style entry to list of styles.
     */
    protected void addCellStyleXf() {
        if (null != currentXf) {
            if (null == cellStyleXfs) {
                cellStyleXfs = new ArrayList<CellFormat>();
            }
            cellStyleXfs.add(currentXf);
        }
    }

    /**
     * Apply all read in cell styles.
     */
    protected void applyCellXfs() {
        if (null == cellXfs) {
            return;
        }
        int nCells = cellXfs.size();
        // Stops at the first style the workbook fails to create. Later cellXfs entries then have
        // no style, and getCellStyle returns null for their indexes.
        for (int i = 0; i < nCells; ++i) {
            if (!createCellStyle(cellXfs.get(i))) {
                break;
            }
        }
    }

    /**
     * Begin reading a fill entry.
     */
    protected void beginFill() {
        currentFill = new LevelSettings();
    }

    /**
     * Begin reading a gradient fill entry.
     */
    protected void beginGradientFill() {
        // A gradient is recorded with the same mode as a solid pattern.
        if (null != currentFill) {
            currentFill.mode = 1;
        }
    }

    /**
     * Save current fill to list of all fills.
     */
    protected void addFill() {
        if (null != currentFill) {
            if (null == fills) {
                fills = new ArrayList<LevelSettings>();
            }
            fills.add(currentFill);
        }
    }

    /**
     * Save current border to list of all borders.
     */
    protected void addBorder() {
        if (null != currentBorder) {
            if (null == borders) {
                borders = new ArrayList<FormatWriter>();
            }
            borders.add(currentBorder);
        }
    }

    /**
     * Read font name for current font.
     *
     * @param attrs Attributes to read.
     */
    protected void readFontName(Attributes attrs) {
        if (null != currentFont) {
            int idx = attrs.getIndex("val");
            if (-1 != idx) {
                String fName = attrs.getValue(idx);
                currentFont.setFontName(fName);
            }
        }
    }

    /**
     * Read font size of current font.
     *
     * @param attrs Attributes to read.
     */
    protected void readFontSize(Attributes attrs) {
        if (null != currentFont) {
            int idx = attrs.getIndex("val");
            if (-1 != idx) {
                String v = attrs.getValue(idx);
                // A fractional size such as "10.5" is kept as a double. A non-numeric value throws
                // NumberFormatException.
                double fs = Double.valueOf(v);
                currentFont.setFontSize(fs);
            }
        }
    }

    @Override
    protected boolean validateEndTag(String uri, String localName) {
        boolean ok = true;

        // Each end handler changes state only when the closing name matches its own element.
        // Closing tags of ignored children leave the state as it was.
        if (STATE_CELLXF == state) {
            ok = endXf(uri, localName);
        } else if (STATE_FONT == state) {
            ok = endFont(uri, localName);
        } else if (STATE_FILL == state) {
            ok = endFill(uri, localName);
        } else if (STATE_BORDER == state) {
            ok = endBorder(uri, localName);
        } else if (STATE_FONTS == state) {
            ok = endFonts(uri, localName);
        } else if (STATE_CELLXFS == state) {
            ok = endCellXfs(uri, localName);
        } else if (STATE_CELLSTYLEXFS == state) {
            ok = endCellStyleXfs(uri, localName);
        } else if (STATE_NUMFMT == state) {
            ok = endNumFmts(uri, localName);
        } else if (STATE_FILLS == state) {
            ok = endFills(uri, localName);
        } else if (STATE_BORDERS == state) {
            ok = endBorders(uri, localName);
        } else if (STATE_RGBCOLOR == state) {
            ok = endIndexedColors(uri, localName);
        } else if (STATE_STYLESHEET == state) {
            ok = endStyleSheet(uri, localName);
        } else if (STATE_PATTERNFILL == state) {
            ok = endPatternFill(uri, localName);
        } else if (STATE_GRADIENTFILL == state) {
            ok = endGradientFill(uri, localName);
        } else if (STATE_COLORS == state) {
            ok = endColors(uri, localName);
        }

        return ok;
    }

    /**
     * Read strike out for current font.
     *
     * @param attrs Attributes to read.
     */
    protected void readStrike(Attributes attrs) {
        // Presence alone means strikeout. val can override it, and an unparseable val keeps true.
        if (null != currentFont) {
            currentFont.setStrikeout(true);

            int idx = attrs.getIndex("val");
            if (-1 != idx) {
                boolean strike = parseBoolean(attrs.getValue(idx), currentFont.strikeout);
                currentFont.setStrikeout(strike);
            }
        }
    }

    /**
     * Read underline style for current font.
     *
     * @param attrs Attributes to read.
     */
    protected void readUnderline(Attributes attrs) {
        if (null != currentFont) {
            // A u element without val means single underline. An unrecognised val also keeps
            // single.
            currentFont.setUnderline((byte) 1);

            int idx = attrs.getIndex("val");
            if (-1 != idx) {
                String value = attrs.getValue(idx);
                if (0 == value.compareTo("double")) {
                    currentFont.setUnderline((byte) 2);
                } else if (0 == value.compareTo("doubleAccounting")) {
                    currentFont.setUnderline((byte) 34);
                } else if (0 == value.compareTo("none")) {
                    currentFont.setUnderline((byte) 0);
                } else if (0 == value.compareTo("single")) {
                    currentFont.setUnderline((byte) 1);
                } else if (0 == value.compareTo("singleAccounting")) {
                    currentFont.setUnderline((byte) 33);
                }
            }
        }
    }

    /**
     * Read a cell style entry.
     *
     * @param attrs Attributes to read.
     */
    protected void readCellXf(Attributes attrs) {
        // Each xf element starts from a fresh entry, so no attribute leaks over from the previous
        // one.
        currentXf = null;
        currentXf = new CellFormat();

        // The ids land in CellFormat fields as they stand. borderId goes to leftBorder, fillId to
        // rightBorder, fontId to topBorder and numFmtId to bottomBorder. applyStyle reads them
        // back under the same names. A non-numeric value throws NumberFormatException out of the
        // handler.
        int idx = attrs.getIndex("borderId");
        if (-1 != idx) {
            String v = attrs.getValue(idx);
            currentXf.leftBorder = Integer.valueOf(v);
        }
        idx = attrs.getIndex("fillId");
        if (-1 != idx) {
            String v = attrs.getValue(idx);
            currentXf.rightBorder = Integer.valueOf(v);
        }
        idx = attrs.getIndex("fontId");
        if (-1 != idx) {
            String v = attrs.getValue(idx);
            currentXf.topBorder = Integer.valueOf(v);
        }
        idx = attrs.getIndex("numFmtId");
        if (-1 != idx) {
            String v = attrs.getValue(idx);
            currentXf.bottomBorder = Integer.valueOf(v);
        }

        // quotePrefix records only whether applyAlignment was present at all, and locked holds its
        // value. readAlignment relies on this pair to tell an explicit "false" from an absent
        // attribute.
        idx = attrs.getIndex("applyAlignment");
        if (-1 != idx) {
            String value = attrs.getValue(idx);
            currentXf.quotePrefix = true;
            currentXf.locked = parseBoolean(value, currentXf.locked);
        } else {
            currentXf.quotePrefix = false;
        }

        // Without an explicit applyBorder flag, any borderId of zero or more enables the border.
        // The same rule follows below for fill, font and number format against their ids.
        idx = attrs.getIndex("applyBorder");
        if (-1 != idx) {
            String value = attrs.getValue(idx);
            currentXf.hidden = parseBoolean(value, currentXf.hidden);
        } else if (currentXf.leftBorder > -1) {
            currentXf.hidden = true;
        }

        idx = attrs.getIndex("applyFill");
        if (-1 != idx) {
            String value = attrs.getValue(idx);
            currentXf.wrapped = parseBoolean(value, currentXf.wrapped);
        } else if (currentXf.rightBorder > -1) {
            currentXf.wrapped = true;
        }

        idx = attrs.getIndex("applyFont");
        if (-1 != idx) {
            String value = attrs.getValue(idx);
            currentXf.shrinkToFit = parseBoolean(value, currentXf.shrinkToFit);
        } else if (currentXf.topBorder > -1) {
            currentXf.shrinkToFit = true;
        }

        idx = attrs.getIndex("applyNumberFormat");
        if (-1 != idx) {
            String value = attrs.getValue(idx);
            currentXf.merged = parseBoolean(value, currentXf.merged);
        } else if (currentXf.bottomBorder > -1) {
            currentXf.merged = true;
        }

        // xfId is kept in rotation. createCellStyle uses it as an index into cellStyleXfs to find
        // the master entry applied first.
        idx = attrs.getIndex("xfId");
        if (-1 != idx) {
            String v = attrs.getValue(idx);
            currentXf.rotation = Integer.valueOf(v);
        }

        idx = attrs.getIndex("quotePrefix");
        if (-1 != idx) {
            String value = attrs.getValue(idx);
            currentXf.indented = parseBoolean(value, currentXf.indented);
        }
    }

    /**
     * Read a number format definition.
     *
     * @param attrs Attributes to read.
     */
    protected void readNumFmt(Attributes attrs) {
        // A format is registered only when both numFmtId and formatCode are present. It is stored
        // under that id in the workbook.
        int idx = attrs.getIndex("numFmtId");
        if (-1 != idx) {
            String ID = attrs.getValue(idx);
            int id = Integer.valueOf(ID);
            idx = attrs.getIndex("formatCode");
            if (-1 != idx) {
                String fmtS = attrs.getValue(idx);

                workbook.bms().z(id, fmtS);
            }
        }
    }

    /**
     * Read a color entry.
     *
     * @param attrs Attributes to read.
     */
    protected void readColor(Attributes attrs) {
        // Gradient colors carry no tint here, and both levels get the same index. Every color
        // element overwrites the previous one, so the last color in the gradient wins.
        if (null != currentFill) {
            int idx = attrs.getIndex("indexed");
            if (-1 != idx) {
                String v = attrs.getValue(idx);
                int i = Integer.valueOf(v);
                currentFill.minLevel = (short) i;
                currentFill.maxLevel = currentFill.minLevel;
            } else {
                idx = attrs.getIndex("theme");
                if (-1 != idx) {
                    String v = attrs.getValue(idx);
                    int i = Integer.valueOf(v);
                    {
                        int color = themeColor(i, 0);

                        currentFill.minLevel = (short) color;
                        currentFill.maxLevel = currentFill.minLevel;
                    }
                } else {
                    idx = attrs.getIndex("auto");
                    if (-1 != idx) {
                        String v = attrs.getValue(idx);
                        int i = Integer.valueOf(v);
                        currentFill.minLevel = (short) 64;
                        currentFill.maxLevel = currentFill.minLevel;
                    } else {
                        idx = attrs.getIndex("rgb");
                        if (-1 != idx) {
                            String v = attrs.getValue(idx);
                            // The long parse accepts eight-digit ARGB values that overflow
                            // Integer.parseInt. The int cast keeps the low 32 bits, and only the
                            // three low bytes are used. For example "FF336699" yields red 0x33,
                            // green 0x66, blue 0x99.
                            int rgb = (int) Long.parseLong(v, 16);
                            short color = workbook.bmt().b(
                                    (byte) ((rgb & 0x00FF0000) >> 16),
                                    (byte) ((rgb & 0x0000FF00) >> 8),
                                    (byte) (rgb & 0x000000FF)).bcU();

                            currentFill.minLevel = color;
                            currentFill.maxLevel = currentFill.minLevel;
                        }
                    }
                }
            }
        }
    }

    /**
     * Read a pattern fill entry.
     *
     * @param attrs Attributes to read.
     */
    protected void readPatternFill(Attributes attrs) {
        if (null != currentFill) {
            // The pattern starts at 0 so an absent or unrecognised patternType means no pattern.
            currentFill.mode = 0;

            int idx = attrs.getIndex("patternType");
            if (-1 != idx) {
                String type = attrs.getValue(idx);
                if (0 == type.compareTo("solid")) {
                    currentFill.mode = 1;
                } else if (0 == type.compareTo("none")) {
                    currentFill.mode = 0;
                } else if (0 == type.compareTo("darkDown")) {
                    currentFill.mode = 7;
                } else if (0 == type.compareTo("darkGray")) {
                    currentFill.mode = 3;
                } else if (0 == type.compareTo("darkGrid")) {
                    currentFill.mode = 9;
                } else if (0 == type.compareTo("darkHorizontal")) {
                    currentFill.mode = 5;
                } else if (0 == type.compareTo("darkTrellis")) {
                    currentFill.mode = 10;
                } else if (0 == type.compareTo("darkUp")) {
                    currentFill.mode = 8;
                } else if (0 == type.compareTo("darkVertical")) {
                    currentFill.mode = 6;
                } else if (0 == type.compareTo("gray0625")) {
                    currentFill.mode = 18;
                } else if (0 == type.compareTo("gray125")) {
                    currentFill.mode = 17;
                } else if (0 == type.compareTo("lightDown")) {
                    currentFill.mode = 13;
                } else if (0 == type.compareTo("lightGray")) {
                    currentFill.mode = 4;
                } else if (0 == type.compareTo("lightGrid")) {
                    currentFill.mode = 15;
                } else if (0 == type.compareTo("lightHorizontal")) {
                    currentFill.mode = 11;
                } else if (0 == type.compareTo("lightTrellis")) {
                    currentFill.mode = 16;
                } else if (0 == type.compareTo("lightUp")) {
                    currentFill.mode = 14;
                } else if (0 == type.compareTo("lightVertical")) {
                    currentFill.mode = 12;
                } else if (0 == type.compareTo("mediumGray")) {
                    currentFill.mode = 2;
                }
            }
        }
    }

    /**
     * Read an indexed rgb color.
     *
     * @param attrs Attributes to read.
     */
    protected void readIndexedRgbColor(Attributes attrs) {
        int idx = attrs.getIndex("rgb");
        if (-1 != idx) {
            String data = attrs.getValue(idx);
            // For example "FF336699" parses to 0xFF336699. The masks give red 0x33, green 0x66 and
            // blue 0x99, and the leading alpha byte is dropped.
            long rgb = Long.parseLong(data, 16);
            workbook.bmt().b((short) indexedColorCount,
                    (byte) ((rgb & 0x000000FF0000L) >> 16),
                    (byte) ((rgb & 0x0000000000FF00L) >> 8),
                    (byte) (rgb & 0x00000000000FFL));
        }

        // Counted even when rgb is missing, so each rgbColor element keeps the palette slot of its
        // position. For example, the third rgbColor always writes slot 2.
        ++indexedColorCount;
    }

    /**
     * Read a color of a cell.
     *
     * @param attrs Attributes to read.
     * @return Color index.
     */
    protected short readColorIndex(Attributes attrs) {
        // Index 9 is returned when the element carries none of indexed, theme, auto or rgb.
        // Precedence is indexed, then theme, then auto, then rgb.
        short index = 9;

        double tint = 0;
        // Tint affects only theme and rgb colors. An indexed color is returned unchanged.
        int idx = attrs.getIndex("tint");
        if (-1 != idx) {
            String t = attrs.getValue(idx);
            tint = Double.valueOf(t);
        }

        idx = attrs.getIndex("indexed");
        if (-1 != idx) {
            String i = attrs.getValue(idx);
            index = (short) Integer.valueOf(i).intValue();
        } else {
            idx = attrs.getIndex("theme");
            if (-1 != idx) {
                String i = attrs.getValue(idx);
                int theme = Integer.valueOf(i);
                {
                    index = (short) themeColor((short) theme, tint);
                }
            } else {
                idx = attrs.getIndex("auto");
                if (-1 != idx) {
                    String auto = attrs.getValue(idx);
                    int color = Integer.valueOf(auto);
                    // Any auto value maps to index 64. The parsed number is not consulted.
                    index = 64;
                } else {
                    idx = attrs.getIndex("rgb");
                    if (-1 != idx) {
                        String data = attrs.getValue(idx);
                        long rgb = ColorUtils.applyTint(tint, (int) Long.parseLong(data, 16));
                        index = workbook.bmt().b(
                                (byte) ((rgb & 0x00FF0000) >> 16),
                                (byte) ((rgb & 0x0000FF00) >> 8),
                                (byte) (rgb & 0x000000FF)).bcU();
                    }
                }
            }
        }
        return index;
    }

    /**
     * Read an alignment entry.
     *
     * @param attrs Attributes to read.
     */
    protected void readAlignment(Attributes attrs) {
        // An alignment child switches alignment on only when applyAlignment was absent. An
        // explicit applyAlignment="0" still suppresses the alignment read here.
        if (!currentXf.quotePrefix && !currentXf.locked) {
            currentXf.locked = true;
        }
        int idx = attrs.getIndex("horizontal");
        if (-1 != idx) {
            String align = attrs.getValue(idx);

            // An unrecognised horizontal value leaves the previous alignment in place.
            if (0 == align.compareTo("center")) {
                currentXf.horizontalAlign = 2;
            } else if (0 == align.compareTo("centerContinuous")) {
                currentXf.horizontalAlign = 6;
            } else if (0 == align.compareTo("distributed")) {
                currentXf.horizontalAlign = 7;
            } else if (0 == align.compareTo("fill")) {
                currentXf.horizontalAlign = 4;
            } else if (0 == align.compareTo("general")) {
                currentXf.horizontalAlign = 0;
            } else if (0 == align.compareTo("justify")) {
                currentXf.horizontalAlign = 5;
            } else if (0 == align.compareTo("left")) {
                currentXf.horizontalAlign = 1;
            } else if (0 == align.compareTo("right")) {
                currentXf.horizontalAlign = 3;
            }
        }

        idx = attrs.getIndex("wrapText");
        if (-1 != idx) {
            String wrap = attrs.getValue(idx);
            currentXf.justified = parseBoolean(wrap, currentXf.justified);
        }

        idx = attrs.getIndex("vertical");
        if (-1 != idx) {
            String align = attrs.getValue(idx);

            if (0 == align.compareTo("bottom")) {
                currentXf.verticalAlign = 2;
            } else if (0 == align.compareTo("center")) {
                // center and distributed both map to vertical value 1. An unknown value keeps the
                // previous alignment.
                currentXf.verticalAlign = 1;
            } else if (0 == align.compareTo("distributed")) {
                currentXf.verticalAlign = 1;
            } else if (0 == align.compareTo("justify")) {
                currentXf.verticalAlign = 3;
            } else if (0 == align.compareTo("top")) {
                currentXf.verticalAlign = 0;
            }
        }
    }

    /**
     * Read a border.
     *
     * @param attrs Attributes to read.
     */
    protected void readBorder(Attributes attrs) {
        currentBorder = null;
        currentBorder = new FormatWriter();

        // diagonalUp and diagonalDown keep their defaults unless given, and an unparseable value
        // keeps the default.
        int idx = attrs.getIndex("diagonalUp");
        if (-1 != idx) {
            String up = attrs.getValue(idx);
            currentBorder.diagonalUp = parseBoolean(up, currentBorder.diagonalUp);
        }
        idx = attrs.getIndex("diagonalDown");
        if (-1 != idx) {
            String down = attrs.getValue(idx);
            currentBorder.diagonalDown = parseBoolean(down, currentBorder.diagonalDown);
        }
    }

    /**
     * Read border style.
     *
     * @param attrs Attributes to read.
     * @return Border style, 0 if not given, -1 if unknown.
     */
    protected short readBorderStyle(Attributes attrs) {
        short bs = 0;
        int idx = attrs.getIndex("style");
        if (-1 != idx) {
            String style = attrs.getValue(idx);
            if (0 == style.compareTo("dashDot")) {
                bs = 9;
            } else if (0 == style.compareTo("dashDotDot")) {
                bs = 11;
            } else if (0 == style.compareTo("dashed")) {
                bs = 3;
            } else if (0 == style.compareTo("dotted")) {
                bs = 7;
            } else if (0 == style.compareTo("double")) {
                bs = 6;
            } else if (0 == style.compareTo("hair")) {
                bs = 4;
            } else if (0 == style.compareTo("medium")) {
                bs = 2;
            } else if (0 == style.compareTo("mediumDashDot")) {
                bs = 10;
            } else if (0 == style.compareTo("mediumDashDotDot")) {
                bs = 12;
            } else if (0 == style.compareTo("mediumDashed")) {
                bs = 8;
            } else if (0 == style.compareTo("none")) {
                bs = 0;
            } else if (0 == style.compareTo("slantDashDot")) {
                bs = 13;
            } else if (0 == style.compareTo("thick")) {
                bs = 5;
            } else if (0 == style.compareTo("thin")) {
                bs = 1;
            } else {
                bs = -1;
            }
        }

        return bs;
    }

    /**
     * Apply style.
     *
     * @param style Style to modify.
     * @param format Format to apply.
     */
    protected void applyStyle(g style, CellFormat format) {
        assert null != style;
        assert null != format;

        // Each part is applied only when its apply flag is set and its index falls inside the list
        // read so far. An out-of-range id is skipped silently instead of failing.
        if (format.shrinkToFit && format.topBorder >= 0 && null != fonts) {
            int nFonts = fonts.size();
            if (format.topBorder < nFonts) {
                FontStyle f = fonts.get(format.topBorder);
                f.writeFont(workbook, style);
            }
        }
        // borders
        if (format.hidden && format.leftBorder >= 0 && null != borders) {
            int nBorders = borders.size();
            if (format.leftBorder < nBorders) {
                FormatWriter fw = borders.get(format.leftBorder);
                fw.apply(style);
            }
        }

        // number format
        if (format.merged && format.bottomBorder >= 0) {
            style.dl((short) format.bottomBorder);
        }

        // fills
        if (format.wrapped && format.rightBorder >= 0) {
            if (null != fills) {
                int nFills = fills.size();
                if (format.rightBorder < nFills) {
                    LevelSettings f = fills.get(format.rightBorder);
                    style.ds(f.mode);
                    style.dt(f.minLevel);
                    style.du(f.maxLevel);
                } else {
                    style.ds((short) 0);
                }
            } else {
                style.ds((short) 0);
            }
        }

        // When alignment is not applied, horizontal alignment is reset to 0 but wrap and vertical
        // alignment keep what the master set.
        if (format.locked) {
            // wrap text
            style.ap(format.justified);

            // alignment
            style.bs((short) format.horizontalAlign);
            style.bt((short) format.verticalAlign);
        } else {
            style.bs((short) 0);
        }
    }

    /**
     * Read a style.
     *
     * @param format Entry to create the style from.
     * @return True if successful. False if error occured.
     */
    protected boolean createCellStyle(CellFormat format) {
        // Returns false for a null entry or when the workbook cannot create a style. applyCellXfs
        // then stops.
        boolean ok = false;
        if (null != format) {
            // ok, create a new style
            g style = workbook.bmn();
            if (null != style) {
                CellFormat master = null;
                if (format.rotation >= 0) {
                    if (null != cellStyleXfs) {
                        int n = cellStyleXfs.size();
                        if (format.rotation < n) {
                            master = cellStyleXfs.get(format.rotation);
                        }
                    }
                }

                // The master (cellStyleXfs entry named by xfId) goes first so the cell's own entry
                // overrides it part by part. A negative or out-of-range xfId skips the master.
                if (null != master) {
                    applyStyle(style, master);
                }

                applyStyle(style, format);

                if (null == cellStyles) {
                    cellStyles = new ArrayList<g>();
                }
                // The style registered by the workbook is what gets stored, so cellStyles index i
                // corresponds to cellXfs index i.
                g styleOnFile = workbook.F(style);
                cellStyles.add(styleOnFile);
                ok = true;
            }
        }
        return ok;
    }

    @Override
    protected boolean checkStartTag(String uri, String localName, Attributes attributes) {
        boolean ok = true;

        // Unrecognised elements never change state, so their children are handled by the enclosing
        // state's reader.
        if (STATE_CELLXF == state) {
            ok = readAlignmentElement(uri, localName, attributes);
        } else if (STATE_FONT == state) {
            ok = readFontElement(uri, localName, attributes);
        } else if (STATE_FONTS == state) {
            ok = startFont(uri, localName, attributes);
        } else if (STATE_FILL == state) {
            ok = startFillType(uri, localName, attributes);
        } else if (STATE_BORDER == state) {
            ok = readBorderElement(uri, localName, attributes);
        } else if (STATE_CELLXFS == state) {
            ok = startCellXf(uri, localName, attributes);
        } else if (STATE_CELLSTYLEXFS == state) {
            ok = startCellStyleXf(uri, localName, attributes);
        } else if (STATE_NUMFMT == state) {
            ok = readNumFmtEntry(uri, localName, attributes);
        } else if (STATE_FILLS == state) {
            ok = startFill(uri, localName, attributes);
        } else if (STATE_RGBCOLOR == state) {
            ok = readRgbColor(uri, localName, attributes);
        } else if (STATE_BORDERS == state) {
            ok = startBorder(uri, localName, attributes);
        } else if (STATE_STYLESHEET == state) {
            ok = readSection(uri, localName, attributes);
        } else if (STATE_PATTERNFILL == state) {
            ok = readFillColors(uri, localName, attributes);
        } else if (STATE_GRADIENTFILL == state) {
            ok = readColorEntry(uri, localName, attributes);
        } else if (STATE_COLORS == state) {
            ok = startIndexedColors(uri, localName, attributes);
        } else if (0 == localName.compareTo("styleSheet")) {
            state = STATE_STYLESHEET;
        }

        return ok;
    }

    /**
     * Start reading a border entry.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean startBorder(String uri, String localName, Attributes attributes) {
        if (0 == localName.compareTo("border")) {
            readBorder(attributes);
            state = STATE_BORDER;
        }
        return true;
    }

    /**
     * Read colors of a fill entry.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean readFillColors(String uri, String localName, Attributes attributes) {
        // bgColor is stored in minLevel and fgColor in maxLevel. applyStyle passes them on through
        // dt and du respectively.
        if (0 == localName.compareTo("bgColor")) {
            if (null != currentFill) {
                currentFill.minLevel = readColorIndex(attributes);
            }
        } else if (0 == localName.compareTo("fgColor")) {
            if (null != currentFill) {
                currentFill.maxLevel = readColorIndex(attributes);
            }
        }
        return true;
    }

    /**
     * Read a color entry.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean readColorEntry(String uri, String localName, Attributes attributes) {
        if (0 == localName.compareTo("color")) {
            readColor(attributes);
        }
        return true;
    }

    /**
     * Start reading a gradient type fill entry.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean startFillType(String uri, String localName, Attributes attributes) {
        if (0 == localName.compareTo("gradientFill")) {
            beginGradientFill();
            state = STATE_GRADIENTFILL;
        } else if (0 == localName.compareTo("patternFill")) {
            readPatternFill(attributes);
            state = STATE_PATTERNFILL;
        }
        return true;
    }

    /**
     * Start reading a fill entry.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean startFill(String uri, String localName, Attributes attributes) {
        if (0 == localName.compareTo("fill")) {
            beginFill();
            state = STATE_FILL;
        }
        return true;
    }

    /**
     * Read a num fmt id.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean readNumFmtEntry(String uri, String localName, Attributes attributes) {
        if (0 == localName.compareTo("numFmt")) {
            readNumFmt(attributes);
        }
        return true;
    }

    /**
     * Read an alignment entry.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean readAlignmentElement(String uri, String localName, Attributes attributes) {
        if (0 == localName.compareTo("alignment")) {
            readAlignment(attributes);
        }
        return true;
    }

    /**
     * Start reading a cell entry.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean startCellXf(String uri, String localName, Attributes attributes) {
        if (0 == localName.compareTo("xf")) {
            state = STATE_CELLXF;
            readCellXf(attributes);
        }
        return true;
    }

    /**
     * Read a cell style entry.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean startCellStyleXf(String uri, String localName, Attributes attributes) {
        // This deliberately uses the same state as cellXfs so alignment children are read by one
        // code path. endXf sorts the finished entry into the right list by looking at its parent.
        if (0 == localName.compareTo("xf")) {
            state = STATE_CELLXF;
            readCellXf(attributes);
        }
        return true;
    }

    /**
     * Read a font element entry.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean readFontElement(String uri, String localName, Attributes attributes) {
        if (0 == localName.compareTo("b")) {
            readBold(attributes);
        } else if (0 == localName.compareTo("family")) {
            readFontFamily(attributes);
        } else if (0 == localName.compareTo("i")) {
            readItalic(attributes);
        } else if (0 == localName.compareTo("name")) {
            readFontName(attributes);
        } else if (0 == localName.compareTo("sz")) {
            readFontSize(attributes);
        } else if (0 == localName.compareTo("strike")) {
            readStrike(attributes);
        } else if (0 == localName.compareTo("u")) {
            readUnderline(attributes);
        } else if (0 == localName.compareTo("color")) {
            // The resolved color index is stored through setCharset.
            if (null != currentFont) {
                short color = readColorIndex(attributes);
                currentFont.setCharset(color);
            }
        }

        return true;
    }

    /**
     * Start reading a font entry.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean startFont(String uri, String localName, Attributes attributes) {
        if (0 == localName.compareTo("font")) {
            // The state is set before the font is created, so the font children that follow go to
            // readFontElement.
            state = STATE_FONT;
            beginFont();
        }
        return true;
    }

    /**
     * Read a section.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean readSection(String uri, String localName, Attributes attributes) {
        if (0 == localName.compareTo("fonts")) {
            state = STATE_FONTS;
        } else if (0 == localName.compareTo("cellXfs")) {
            state = STATE_CELLXFS;
        } else if (0 == localName.compareTo("cellStyleXfs")) {
            state = STATE_CELLSTYLEXFS;
        } else if (0 == localName.compareTo("numFmts")) {
            state = STATE_NUMFMT;
        } else if (0 == localName.compareTo("fills")) {
            state = STATE_FILLS;
        } else if (0 == localName.compareTo("borders")) {
            state = STATE_BORDERS;
        } else if (0 == localName.compareTo("colors")) {
            state = STATE_COLORS;
        }
        return true;
    }

    /**
     * Closing of a colors section is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endColors(String uri, String localName) {
        if (0 == localName.compareTo("colors")) {
            state = STATE_STYLESHEET;
        }
        return true;
    }

    /**
     * Read a rgb color entry.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean readRgbColor(String uri, String localName, Attributes attributes) {
        if (0 == localName.compareTo("rgbColor")) {
            readIndexedRgbColor(attributes);
        }
        return true;
    }

    /**
     * Read a border element.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean readBorderElement(String uri, String localName, Attributes attributes) {
        if (null != currentBorder) {
            // Side elements carry the style. Their nested color elements are resolved further down
            // through the tag stack.
            if (0 == localName.compareTo("left")) {
                currentBorder.leftStyle = readBorderStyle(attributes);
            } else if (0 == localName.compareTo("right")) {
                currentBorder.rightStyle = readBorderStyle(attributes);
            } else if (0 == localName.compareTo("top")) {
                currentBorder.topStyle = readBorderStyle(attributes);
            } else if (0 == localName.compareTo("bottom")) {
                currentBorder.bottomStyle = readBorderStyle(attributes);
            } else if (0 == localName.compareTo("diagonal")) {
                currentBorder.diagonalStyle = readBorderStyle(attributes);
            } else if (0 == localName.compareTo("color")) {
                // A color element's owner is its parent on the tag stack. The top entry at size -
                // 1 is the color element itself, so size - 2 names the side (left, right, top,
                // bottom, diagonal) it colors. With fewer than two open tags the document cannot
                // be well formed, so parsing stops with EBadXml.
                int idx = tagStack.size();
                idx = idx - 2;
                if (idx < 0) {
                    parseError = EParseErr.EBadXml;
                    return false;
                }

                TagName tagNameSt = tagStack.get(idx);
                if (0 == tagNameSt.name.compareTo("left")) {
                    currentBorder.leftColor = readColorIndex(attributes);
                } else if (0 == tagNameSt.name.compareTo("right")) {
                    currentBorder.rightColor = readColorIndex(attributes);
                } else if (0 == tagNameSt.name.compareTo("top")) {
                    currentBorder.topColor = readColorIndex(attributes);
                } else if (0 == tagNameSt.name.compareTo("bottom")) {
                    currentBorder.bottomColor = readColorIndex(attributes);
                } else if (0 == tagNameSt.name.compareTo("diagonal")) {
                    currentBorder.diagonalColor = readColorIndex(attributes);
                }
            }
        }
        return true;
    }

    protected int themeColor(int themeIndex, double tint) {
        int index;
        // Without a theme, every theme color falls back to index 9, the same default as an
        // unspecified color.
        if (theme == null) {
            index = 9;
            return index;
        }
        // theme indexes 0 and 1, 2 and 3 are swapped
        switch (themeIndex) {
            case 0:
                themeIndex = 1;
                break;
            case 1:
                themeIndex = 0;
                break;
            case 2:
                themeIndex = 3;
                break;
            case 3:
                themeIndex = 2;
                break;
        }

        // The resulting index is whatever the workbook palette returns for the tinted RGB value.
        int rgb = ColorUtils.applyTint(tint, theme.getColor(themeIndex));
        index = workbook.bmt().b(
                (byte) ((rgb & 0x00FF0000) >> 16),
                (byte) ((rgb & 0x0000FF00) >> 8),
                (byte) (rgb & 0x000000FF)).bcU();
        return index;
    }

    /**
     * Closing of an indexed colors section.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endIndexedColors(String uri, String localName) {
        if (0 == localName.compareTo("indexedColors")) {
            state = STATE_COLORS;
            // Resetting here as well keeps a second indexedColors section from continuing the old
            // numbering.
            indexedColorCount = 0;
        }
        return true;
    }

    /**
     * Closing border is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endBorder(String uri, String localName) {
        if (0 == localName.compareTo("border")) {
            state = STATE_BORDERS;
            // Every border element is added, so the list index matches borderId.
            addBorder();
        }
        return true;
    }

    /**
     * Closing borders is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endBorders(String uri, String localName) {
        if (0 == localName.compareTo("borders")) {
            state = STATE_STYLESHEET;
        }
        return true;
    }

    /**
     * Closing pattern fill is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endPatternFill(String uri, String localName) {
        if (0 == localName.compareTo("patternFill")) {
            state = STATE_FILL;
        }
        return true;
    }

    /**
     * Closing gradient fill is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endGradientFill(String uri, String localName) {
        if (0 == localName.compareTo("gradientFill")) {
            state = STATE_FILL;
        }
        return true;
    }

    /**
     * Closing fill is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endFill(String uri, String localName) {
        if (0 == localName.compareTo("fill")) {
            // Every fill element is added, even an empty one, so the list index matches the fillId
            // used by xf entries.
            addFill();
            state = STATE_FILLS;
        }
        return true;
    }

    /**
     * Closing fills is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endFills(String uri, String localName) {
        if (0 == localName.compareTo("fills")) {
            state = STATE_STYLESHEET;
        }
        return true;
    }

    /**
     * Closing numFmts is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endNumFmts(String uri, String localName) {
        if (0 == localName.compareTo("numFmts")) {
            state = STATE_STYLESHEET;
        }
        return true;
    }

    /**
     * Closing xf is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endXf(String uri, String localName) {
        if (0 == localName.compareTo("xf")) {
            // switch back to main state, dependent on current parent
            int idx = tagStack.size();
            idx = idx - 2;
            if (idx < 0) {
                parseError = EParseErr.EBadXml;
                return false;
            }
            TagName tgn = tagStack.get(idx);

            if (0 == tgn.name.compareTo("cellStyleXfs")) {
                state = STATE_CELLSTYLEXFS;
                addCellStyleXf();
            } else {
                state = STATE_CELLXFS;
                addCellXf();
            }
        }
        return true;
    }

    /**
     * Closing cellStyleXfs is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endCellStyleXfs(String uri, String localName) {
        if (0 == localName.compareTo("cellStyleXfs")) {
            state = STATE_STYLESHEET;
        }
        return true;
    }

    /**
     * Closing cellXfs is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endCellXfs(String uri, String localName) {
        if (0 == localName.compareTo("cellXfs")) {
            state = STATE_STYLESHEET;
        }
        return true;
    }

    /**
     * Closing font is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endFont(String uri, String localName) {
        if (0 == localName.compareTo("font")) {
            state = STATE_FONTS;
            // beginFont always creates a font, so every font element is added and the list index
            // matches fontId.
            addFont();
        }
        return true;
    }

    /**
     * Closing fonts is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endFonts(String uri, String localName) {
        if (0 == localName.compareTo("fonts")) {
            state = STATE_STYLESHEET;
        }
        return true;
    }

    /**
     * Closing stylesheet is read.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @return True.
     */
    protected boolean endStyleSheet(String uri, String localName) {
        if (0 == localName.compareTo("styleSheet")) {
            state = 0;
            // Styles are built only here, after every section has been read. fonts, fills, borders
            // and cellStyleXfs can therefore appear in any order before cellXfs is resolved
            // against them.
            applyCellXfs();
        }
        return true;
    }

    /**
     * Retrieve a style entry.
     *
     * @param idx Index of the format entry to retrieve.
     * @return The requested format if found. Null otherwise.
     */
    public g getCellStyle(int idx) {
        g format = null;
        // Returns null for negative or out-of-range indexes, for entries whose style creation
        // stopped early, and before the stylesheet has been closed.
        if (null != cellStyles && idx >= 0 && idx < cellStyles.size()) {
            format = cellStyles.get(idx);
        }
        return format;
    }

    /**
     * Start reading a indexed colors section.
     *
     * @param uri Namespace.
     * @param localName Tag.
     * @param attributes Associated attributes.
     * @return True.
     */
    protected boolean startIndexedColors(String uri, String localName, Attributes attributes) {
        if (0 == localName.compareTo("indexedColors")) {
            // The palette position restarts at 0 for each indexedColors section.
            indexedColorCount = 0;
            state = STATE_RGBCOLOR;
        }
        return true;
    }
}
