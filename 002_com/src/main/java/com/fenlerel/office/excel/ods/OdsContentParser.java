/*
 * Reads the content part of an OpenDocument spreadsheet as SAX events and builds a workbook from
 * it, where each table element that opens successfully becomes a sheet. handleStartTag dispatches
 * on the current parser state to the parse*Level methods, each of which calls setState for the
 * element it recognises. handleEndTag then commits what the element gathered: row and column
 * counters advance by their repeat counts, cell text becomes a value, and a finished table has its
 * styles resolved and view settings applied. Cell formulas lose their namespace prefix and have
 * bracketed references rewritten to A1 form, named ranges become "Sheet1!$A$1" style names, and
 * formula cells wait in formulaCells until the spreadsheet element ends. Frames become shapes
 * anchored from rowIndex and colIndex and nested through shapeStack, and callers read the results
 * through getWorkbook and getObjectsBySheet.
 */
package com.fenlerel.office.excel.ods;

import android.graphics.Rect;
import android.util.Log;

import com.fenlerel.office.excel.shapes.CellShape;
import com.fenlerel.office.excel.shapes.DrawingShape;
import com.fenlerel.office.excel.shapes.ImageShape;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.excel.xlsx.DrawingPartParser;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.tempFiles.TempFileManager2;
import com.fenlerel.util.TimeKeyList;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.formula.NumberPtg;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.formula.StringPtg;
import org.apache.poi.hssf.record.formula.t;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;
import org.xml.sax.Attributes;

public class OdsContentParser extends OdfStylesHandler {
    /**
     * When true, the end of each opened table logs the seconds elapsed since construction, once
     * before and once after styles are resolved.
     */
    private static boolean DEBUG = false;

    private static String TAG = "OdsContentParser";

    /**
     * Parses date-value attributes that carry only a calendar date; readCellValue picks it when
     * the value contains no 'T'.
     */
    private DateFormat _dateFormat;

    /**
     * Parses date-value attributes that contain a 'T', that is a date followed by hours, minutes
     * and seconds.
     */
    private DateFormat dateTimeFormat;

    /**
     * Parses time-value attributes written as a duration of the form PT, hours, H, minutes, M,
     * seconds, S; readCellValue turns the result into a serial number through
     * HSSFDateUtil.getExcelDate.
     */
    private DateFormat timeFormat;

    private String sourcePath;

    private TempFileManager2 tempFileManager;

    private at _workbook;

    private am _sheet;

    private WorkbookListener workbookListener;

    private String _sheetName;

    private ShapeController _shapesManager;

    /**
     * Prefix mapped to the OpenDocument formula namespace by startPrefixMapping; formulas starting
     * with this prefix and ':=' go through bracketed reference conversion in convertFormula.
     */
    private String odfNamespace;

    /**
     * Prefix mapped to the second formula namespace recognised in startPrefixMapping;
     * convertFormula only strips this prefix and its ':=' and keeps the rest of the formula
     * unchanged.
     */
    private String formulaNamespace;

    /**
     * Every prefix seen in startPrefixMapping; extractNamespacePrefix accepts the text before a
     * formula's first colon only when it is in this set.
     */
    private Set<String> namespacePrefixes;

    /**
     * Cells that received a formula while parsing; bOG() is called on each of them when the
     * spreadsheet element ends, and the list is then replaced with an empty one.
     */
    private List<j> formulaCells;

    /**
     * Embedded objects found in frames, grouped by the sheet they were read on; startTable puts an
     * empty list in for each opened sheet so parseObjectLevel can append to it directly.
     */
    private Map<am, List<ObjectLink>> objectsBySheet;

    private Map<String, OdsSettingsParser.ViewSettings> sheetSettings;

    /**
     * Shapes of the frames that are currently open, innermost last; readShapeAnchor pushes and
     * endShapeGroup pops, so the element below the top is the parent of a nested frame.
     */
    private List<DrawingShape> shapeStack;

    /**
     * Parallel to shapeStack: holds the sheetIndex value at the time each shape was pushed, and is
     * pushed and popped in the same steps so both lists keep equal length.
     */
    private List<Integer> shapeIndexStack;

    private OdsStylesConverter workbookLoader;

    /**
     * True once startTable obtained a sheet for the current table; while inTable is set and this
     * is false, handleStartTag skips its own dispatch for every element inside the table.
     */
    private boolean tableOpened;

    private boolean inTable;

    private j currentCell;

    /**
     * Text of the current cell's paragraphs joined with newlines; null until the first paragraph
     * ends and reset to null at the end of each cell.
     */
    private StringBuilder cellText;

    /**
     * Value kind chosen by setCellValueType from value-type: 4 boolean, 1 string, 3 void, and 0
     * for numeric kinds and anything else; setCellContent branches on it.
     */
    private int cellType;

    private DrawingShape currentShape;

    /**
     * Cell-based anchor of the most recent frame, computed by readShapeAnchor and attached to the
     * ObjectLink of an object found inside that frame.
     */
    private ShapeAnchor currentAnchor;
    
    /**
     * Counts of row and cell objects created for the current table; parseTableLevel stops entering
     * table-row elements once either count reaches 10000.
     */
    private int rowCount;
    private int cellCount;

    /**
     * Zero-based index of the next row to fill; advanced by rowRepeat when a row ends, so repeated
     * rows occupy their full span without being created.
     */
    private int rowIndex;

    /**
     * Zero-based column of the next cell or column definition; reset to 0 at each row start and
     * advanced by colRepeat when a cell or column element ends.
     */
    private int colIndex;

    /**
     * Rows covered by the current table-row, at least 1 from parseCount and clamped so that
     * rowIndex plus this value never exceeds 65535.
     */
    private int rowRepeat;

    /**
     * Columns covered by the current cell or column element, at least 1 from parseCount and
     * clamped so that colIndex plus this value never exceeds 255.
     */
    private int colRepeat;

    /**
     * True when the current row carries number-rows-repeated; such rows get no row object, and
     * their cells are only registered as style ranges.
     */
    private boolean rowRepeated;

    private boolean colRepeated;

    /**
     * Set when readCellValue took the cell's value from attributes, so the end of the cell does
     * not overwrite it with the paragraph text.
     */
    private boolean cellValueSet;

    private ai currentRow;

    private String formula;

    /**
     * Index from _sheet.bxQ() for the open sheet, or -1 if that call throws; endShapeGroup does
     * nothing while it is negative and adds the counts from countShapeRecords to it.
     */
    private int sheetIndex;

    /**
     * True between the start and the end of the spreadsheet element; hasStyleScope returns it.
     */
    private boolean workbookStarted;

    /**
     * Style named by the current row's default-cell-style-name, cleared at row end. When it is
     * null and a repeated cell has no style-name, the cell's span is split along the column style
     * ranges.
     */
    private Style rowStyle;

    /**
     * Column style ranges of the current table keyed by half-open IndexRange, recreated for each
     * opened table and queried by applyRepeatedCellStyles.
     */
    private TimeKeyList<IndexRange, Style> columnStyles;

    /**
     * Collects rows, columns and cells with their styles for the current table; splitLongRanges
     * and resolveRows apply them when the table ends.
     */
    private DelayedStylesResolver tableBuilder;

    /**
     * Construction time in milliseconds, the base for elapsedSeconds in debug logging.
     */
    private long startTime;

    /**
     * Stores the inputs and builds empty collections; the style sheet is shared with the
     * OdsStylesConverter that later loads styles into the workbook, together with the inherited
     * style stack.
     */
    public OdsContentParser(String sourcePath, StyleSheet styles, TempFileManager2 tempFileManager,
            Map<String, OdsSettingsParser.ViewSettings> sheetSettings) {
        _dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        timeFormat = new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'");

        this.sourcePath = sourcePath;
        styleSheet = styles;
        this.tempFileManager = tempFileManager;
        this.sheetSettings = sheetSettings;

        // State 0 means nothing has been read yet; the first start tag, the document root,
        // switches it to 1.
        pushState(0);
        workbookLoader = new OdsStylesConverter(styleSheet, styleStack);
        namespacePrefixes = new HashSet<String>();
        formulaCells = new ArrayList<j>();
        objectsBySheet = new HashMap<am, List<ObjectLink>>();
        shapeStack = new ArrayList<DrawingShape>();
        shapeIndexStack = new ArrayList<Integer>();

        startTime = System.currentTimeMillis();
    }

    /**
     * Opens the entry at sourcePath in the inherited zip stream, and returns false when there is
     * no stream.
     */
    @Override
    protected boolean openSource() {
        return zipStream == null ? false : zipStream.openEntry(sourcePath);
    }

    /**
     * Handles children of the document root: font-face declarations enter state 2, automatic
     * styles state 4 and the body state 16; other elements keep the state, and the method returns
     * true in every case.
     */
    protected boolean parseDocumentRoot(String uri, String localName, Attributes atts) {
        if ("font-face-decls".equals(localName)) {
            setState(2);
        } else if ("automatic-styles".equals(localName)) {
            setState(4);
            // resetAutomaticStyles is called before the automatic-styles section of this part is
            // read.
            styleSheet.resetAutomaticStyles();
        } else if ("body".equals(localName)) {
            setState(16);
        }
        return true;
    }

    /**
     * Rejects null, empty names and names containing any of / \ ? * [ ]; for example 'Q1/Q2' fails
     * at index 2. startTable catches the exception and leaves the table closed.
     */
    private static void validateSheetName(String sheetName) {
        if (sheetName == null) {
            throw new IllegalArgumentException("sheetName must not be null");
        }
        int len = sheetName.length();
        if (len < 1) {
            throw new IllegalArgumentException("sheetName must not be empty string");
        }
        for (int i = 0; i < len; ++i) {
            char ch = sheetName.charAt(i);
            switch (ch) {
                case '/':
                case '\\':
                case '?':
                case '*':
                case '[':
                case ']':
                    throw new IllegalArgumentException("Invalid char (" + ch + ") found at index (" + i
                            + ") in sheet name '" + sheetName + "'");
            }
        }
    }

    /**
     * The superclass sees every start tag first; then the element is routed by the current state
     * to the matching parse*Level method. Elements arriving in states not listed here are ignored.
     */
    @Override
    protected boolean handleStartTag(String uri, String localName, Attributes atts) {
        super.handleStartTag(uri, localName, atts);
        boolean result = true;
        // Inside a table whose sheet could not be created, nothing nested is dispatched, so its
        // rows, cells and frames never touch _sheet.
        if (inTable && !tableOpened) {
            return result;
        }
        if (0 == currentState()) {
            setState(1);
        } else if (1 == currentState()) {
            result = parseDocumentRoot(uri, localName, atts);
        } else if (16 == currentState() && "spreadsheet".equals(localName)) {
            setState(17);
            createWorkbook();
            if (workbookListener != null) {
                workbookListener.onWorkbookReady(_workbook);
            }
            workbookStarted = true;
        } else if (17 == currentState()) {
            result = parseSpreadsheetLevel(uri, localName, atts);
        } else if (18 == currentState()) {
            result = parseTableLevel(uri, localName, atts);
        } else if (51 == currentState()) {
            result = parseNamedExpressionLevel(uri, localName, atts);
        } else if (54 == currentState()) {
            result = parseDatabaseRangeLevel(uri, localName, atts);
        } else if (50 == currentState()) {
            result = parseShapesLevel(uri, localName, atts);
        } else if (23 == currentState()) {
            result = parseRowLevel(uri, localName, atts);
        } else if (24 == currentState()) {
            result = parseParagraphLevel(uri, localName, atts);
        } else if (31 == currentState()) {
            result = parseObjectLevel(uri, localName, atts);
        } else if (49 == currentState()) {
            result = parseGroupLevel(uri, localName, atts);
        }

        return result;
    }

    /**
     * Handles children of the spreadsheet element. A table resets the per-table counters before
     * startTable, and the column style list and DelayedStylesResolver are only created when a
     * sheet was obtained.
     */
    protected boolean parseSpreadsheetLevel(String uri, String localName, Attributes attrs) {
        if ("table".equals(localName)) {
            setState(18);
            inTable = true;
            rowCount = 0;
            cellCount = 0;
            rowIndex = 0;
            colIndex = 0;
            startTable(attrs);
            if (tableOpened) {
                columnStyles = new TimeKeyList<IndexRange, Style>();
                tableBuilder = new DelayedStylesResolver(workbookLoader, _sheet, styleStack);
            }
        } else if ("named-expressions".equals(localName)) {
            setState(51);
        } else if ("database-ranges".equals(localName)) {
            setState(54);
        }

        return true;
    }

    /**
     * Obtains the sheet for a table: without a name attribute it comes from _workbook.ja(false),
     * otherwise the name is validated and passed to _workbook.rZ. Success sets tableOpened,
     * registers an empty object list and reads sheetIndex; a failure on the named path is logged
     * and leaves tableOpened false.
     */
    protected void startTable(Attributes attrs) {
        if (_workbook == null) {
            return;
        }
        String sheetName = attrs.getValue("name");
        if (sheetName == null) {
            _sheet = _workbook.ja(false);
            tableOpened = true;
            objectsBySheet.put(_sheet, new ArrayList<ObjectLink>());

            try {
                // A failing bxQ() does not close the table; sheetIndex -1 only turns off shape
                // attachment in endShapeGroup.
                sheetIndex = _sheet.bxQ();
            } catch (Throwable ex) {
                sheetIndex = -1;
            }
        } else {
            try {
                validateSheetName(sheetName);
                _sheet = _workbook.rZ(sheetName);
                _sheetName = sheetName;
                tableOpened = true;
                objectsBySheet.put(_sheet, new ArrayList<ObjectLink>());

                try {
                    sheetIndex = _sheet.bxQ();
                } catch (Throwable ex) {
                    sheetIndex = -1;
                }
            } catch (Exception ex) {
                tableOpened = false;
                Log.e(TAG, "Error creating table with name = " + sheetName, ex);
            }
        }
    }

    /**
     * Handles children of a table. Column definitions record default cell styles per column range;
     * rows set the row counters, create a row object when not repeated and register the row range
     * with tableBuilder.
     */
    protected boolean parseTableLevel(String uri, String localName, Attributes attrs) {
        if ("shapes".equals(localName)) {
            setState(50);
        } else if ("table-column".equals(localName)) {
            setState(22);

            String repeatedAttr = attrs.getValue("number-columns-repeated");
            if (repeatedAttr != null) {
                colRepeat = parseCount(repeatedAttr);
            } else {
                colRepeat = 1;
            }

            // Caps the span at column 255; for example colIndex 250 with 1000 repeats gives
            // colRepeat 5.
            if (colRepeat > 0xFF - colIndex) {
                colRepeat = 0xFF - colIndex;
            }

            String styleName = attrs.getValue("default-cell-style-name");
            Style columnStyle = null;
            if (styleName != null) {
                columnStyle = styleSheet.findStyle(styleName);
                if (columnStyle != null) {
                    // The range is half-open, so colIndex 3 with colRepeat 2 covers columns 3 and
                    // 4.
                    IndexRange range = new IndexRange(colIndex, colIndex + colRepeat);
                    columnStyles.put(range, columnStyle);
                }
            }

            // Registered even without a default style; colIndex moves past these columns only when
            // the column element ends.
            tableBuilder.addColumnRange(colIndex, colIndex + colRepeat, currentStyle(), columnStyle);
        } else if ("table-row".equals(localName) && rowCount < 10000 && cellCount < 10000) {
            setState(23);

            colIndex = 0;

            String repeatedAttr = attrs.getValue("number-rows-repeated");
            if (repeatedAttr != null) {
                rowRepeat = parseCount(repeatedAttr);
                rowRepeated = true;
            } else {
                rowRepeat = 1;
                rowRepeated = false;
            }

            // Caps the span at row 65535; for example rowIndex 65000 with 1048576 repeats gives
            // rowRepeat 535.
            if (rowRepeat > 65535 - rowIndex) {
                rowRepeat = 65535 - rowIndex;
            }

            // Repeated rows get no row object; currentRow stays null for them because the previous
            // row's end tag cleared it.
            if (!rowRepeated) {
                currentRow = _sheet.Lo(rowIndex);
                rowCount++;
            }

            String rowStyleName = attrs.getValue("default-cell-style-name");
            if (rowStyleName != null) {
                rowStyle = styleSheet.findStyle(rowStyleName);
            }

            // currentRow may be null here for a repeated row; the registered range runs from
            // rowIndex to rowIndex plus rowRepeat.
            tableBuilder.addRowRange(currentRow, rowIndex, rowIndex + rowRepeat, currentStyle(), rowStyle);
        }
        return true;
    }

    /**
     * Inside table shapes only frames are handled; each starts a shape anchored from the current
     * rowIndex and colIndex.
     */
    protected boolean parseShapesLevel(String uri, String localName, Attributes atts) {
        if ("frame".equals(localName)) {
            setState(31);
            startFrame(atts);
        }
        return true;
    }

    /**
     * Handles a cell or covered cell. A non-repeated cell in a non-repeated row gets a cell
     * object, a value type, an optional formula and a value; any other cell is only registered as
     * a styled column span.
     */
    protected boolean parseRowLevel(String uri, String localName, Attributes attrs) {
        if ("table-cell".equals(localName) || "covered-table-cell".equals(localName)) {
            setState(24);

            String rows = attrs.getValue("number-rows-spanned");
            String cols = attrs.getValue("number-columns-spanned");
            // A merge is recorded only when both span attributes are present, starting at the
            // current row and column.
            if (rows != null && cols != null) {
                mergeCells(rowIndex, colIndex, rows, cols);
            }

            String repeatedAttr = attrs.getValue("number-columns-repeated");
            if (repeatedAttr != null) {
                colRepeat = parseCount(repeatedAttr);
                colRepeated = true;
            } else {
                colRepeat = 1;
                colRepeated = false;
            }

            if (colRepeat > 0xFF - colIndex) {
                colRepeat = 0xFF - colIndex;
            }

            // A cell object is made only if neither the cell nor its row repeats, so large
            // repeated blocks create no cells.
            if (!rowRepeated && !colRepeated) {
                currentCell = currentRow.Lk(colIndex);
                cellCount++;

                setCellValueType(attrs.getValue("value-type"));

                formula = attrs.getValue("formula");
                if (formula != null) {
                    // Argument separators ';' become ',' before conversion; for example
                    // 'of:=SUM([.A1];[.B2])' becomes 'SUM(A1,B2)' when of is the OpenDocument
                    // formula prefix.
                    formula = formula.replaceAll(";", ",");
                    formula = convertFormula(formula);

                    currentCell.rI(formula);
                    formulaCells.add(currentCell);
                }

                // Attribute values take precedence: when they yield a value, the paragraph text is
                // not used at the cell's end.
                cellValueSet = readCellValue(attrs);

                tableBuilder.addCell(currentCell, colIndex, currentStyle());
            } else {
                // Without a cell style and without a row default, the span is split along column
                // style ranges; otherwise it is added as one range with the current style.
                if (attrs.getValue("style-name") == null && rowStyle == null) {
                    applyRepeatedCellStyles();
                } else {
                    tableBuilder.addCellToLastRow(colIndex, colIndex + colRepeat, currentStyle());
                }
            }
        }

        return true;
    }

    /**
     * Parses a repeat or span attribute, mapping zero and negative counts to 1; non-numeric text
     * throws NumberFormatException.
     */
    private static int parseCount(String value) {
        int count = Integer.parseInt(value);
        return count < 1 ? 1 : count;
    }

    /**
     * Registers a repeated, unstyled cell span split at column style boundaries. The probe range
     * from colIndex to colIndex plus 1 locates a keyframe and is inserted into columnStyles when
     * absent. If the keyframe found does not contain colIndex, or the span ends inside it, the
     * whole span is added as one piece.
     */
    private void applyRepeatedCellStyles() {
        int startColIndex = colIndex;
        int endColIndex = colIndex + colRepeat;
        IndexRange range = new IndexRange(startColIndex, startColIndex + 1);

        int index = columnStyles.indexOf(range);
        if (index == -1) {
            index = columnStyles.insert(range);
        }

        TimeKeyList.Keyframe<IndexRange, Style> keyframe = columnStyles.getKeyframe(index);

        if (keyframe == null || keyframe.key._x > startColIndex || startColIndex >= keyframe.key._y) {
            tableBuilder.addCellToLastRow(startColIndex, endColIndex, null);
            return;
        }

        if (endColIndex <= keyframe.key._y) {
            tableBuilder.addCellToLastRow(startColIndex, endColIndex, null);
        } else {
            // Example: keyframes [0,3) then [3,10), colIndex 2 and colRepeat 4 add the pieces
            // [2,3) and [3,6), after which startColIndex equals the end and the loop stops.
            while (keyframe != null && endColIndex >= keyframe.key._x && startColIndex < endColIndex) {
                int end = Math.min(keyframe.key._y, endColIndex);

                tableBuilder.addCellToLastRow(startColIndex, end, null);

                startColIndex = end;
                keyframe = columnStyles.getKeyframe(++index);
            }
        }
    }

    /**
     * Returns the OpenDocument formula prefix when the text starts with it and ':=', otherwise the
     * text before the first colon if that prefix was declared, else null. For example 'p:=A1+1'
     * gives p when p was declared and null when it was not.
     */
    private String extractNamespacePrefix(String formula) {
        String ns = null;
        if (odfNamespace != null && formula.startsWith(odfNamespace + ":=")) {
            ns = odfNamespace;
        } else {
            int colonIndex = formula.indexOf(':');
            if (colonIndex != -1) {
                ns = formula.substring(0, colonIndex);
                if (!namespacePrefixes.contains(ns)) {
                    ns = null;
                }
            }
        }
        return ns;
    }

    /**
     * Converts a range address such as 'Sheet1.A1:Sheet1.B5' into 'Sheet1!$A$1:$B$5'. The text is
     * split at its last colon, both halves go through buildReference with '$' markers, and the
     * second half loses everything up to its '!'. Without a colon the whole address is converted
     * as one reference.
     */
    private String convertRangeAddress(String odfFormula) {
        String ooxFormula = null;
        if (odfFormula == null) {
            return ooxFormula;
        }

        // odfLen now holds the last character index, because buildReference takes inclusive
        // bounds.
        int odfLen = odfFormula.length();
        odfLen--;

        StringBuilder ooxFormulaBuilder = new StringBuilder();
        StringBuilder reference = new StringBuilder();
        boolean convertedSecondRef = false;
        int sepIndex = -1;
        for (int i = 0; i < odfFormula.length(); i++) {
            if (odfFormula.charAt(i) == ':') {
                sepIndex = i;
            }
        }

        if (sepIndex != -1) {
            ooxFormulaBuilder.append(buildReference(0, sepIndex - 1, odfFormula, true));
            ooxFormulaBuilder.append(":");
            reference = buildReference(sepIndex + 1, odfLen, odfFormula, true);
            for (int i = 0; i < reference.length(); i++) {
                if (reference.charAt(i) == '!') {
                    ooxFormulaBuilder.append(reference.substring(i + 1));
                    convertedSecondRef = true;
                    break;
                }
            }

            if (!convertedSecondRef) {
                ooxFormulaBuilder.append(reference);
            }

            ooxFormula = ooxFormulaBuilder.toString();
        } else {
            ooxFormulaBuilder.append(buildReference(0, odfLen, odfFormula, true));
            ooxFormula = ooxFormulaBuilder.toString();
        }
        return ooxFormula;
    }

    /**
     * Turns a cell formula into the form stored on the cell. With the second recognised namespace
     * only the prefix and ':=' are removed. With an accepted prefix, text outside brackets is
     * copied and each bracketed reference, single or a start:end pair, is rewritten by
     * buildReference without added '$'. Returns null when no accepted prefix is found.
     */
    private String convertFormula(String odfFormula) {
        String ooxFormula = null;
        if (odfFormula == null) {
            return ooxFormula;
        }

        if (formulaNamespace != null && odfFormula.startsWith(formulaNamespace + ":=")) {
            ooxFormula = odfFormula.substring(formulaNamespace.length() + 2);
            return ooxFormula;
        }

        String ns = extractNamespacePrefix(odfFormula);
        if (ns != null) {
            StringBuilder ooxFormulaBuilder = new StringBuilder();
            StringBuilder reference = new StringBuilder();
            // Skips the prefix, its colon and the '='.
            int currentCharIndex = ns.length() + 2;
            int sepIndex = -1;
            int refCharIndex = -1;
            while (currentCharIndex < odfFormula.length()) {
                char ch = odfFormula.charAt(currentCharIndex);
                switch (ch) {
                    // Characters between '[' and ']' are not copied directly; a colon inside
                    // brackets only marks the split point of a range.
                    case '[':
                        refCharIndex = currentCharIndex;
                        break;
                    case ':':
                        if (refCharIndex >= 0) {
                            sepIndex = currentCharIndex;
                        } else {
                            ooxFormulaBuilder.append(ch);
                        }
                        break;
                    case ']':
                        if (refCharIndex >= 0) {
                            if (sepIndex >= 0) {
                                reference = buildReference(refCharIndex + 1, sepIndex - 1, odfFormula, false);
                                ooxFormulaBuilder.append(reference);
                                ooxFormulaBuilder.append(":");
                                reference = buildReference(sepIndex + 1, currentCharIndex - 1, odfFormula, false);
                                ooxFormulaBuilder.append(reference);
                            } else {
                                reference = buildReference(refCharIndex + 1, currentCharIndex - 1, odfFormula, false);
                                ooxFormulaBuilder.append(reference);
                            }

                            refCharIndex = -1;
                            sepIndex = -1;
                        }
                        break;
                    default:
                        if (refCharIndex == -1) {
                            ooxFormulaBuilder.append(ch);
                        }
                        break;
                }
                currentCharIndex++;
            }

            ooxFormula = ooxFormulaBuilder.toString();
        }

        return ooxFormula;
    }

    // Walks the ODF reference backwards and turns "Sheet.A1" into "Sheet!A1",
    // making the column and row absolute when requested.
    private StringBuilder buildReference(int beginIndex, int endIndex, String odfFormula, boolean relative) {
        // The scan runs right to left: digits form the row, then letters the column, and a '.'
        // ends the cell part. With markers, 'Sheet1.A1' gives 'Sheet1!$A$1', and a leading '$'
        // before the sheet name is dropped, so '$Sheet1.$A$1' gives the same result.
        boolean digit = true;
        boolean letter = false;
        boolean dot = false;
        StringBuilder builder = new StringBuilder();

        for (int i = endIndex; i >= beginIndex; i--) {
            char ch = odfFormula.charAt(i);
            if ((digit || letter) && Character.isLetter(ch)) {
                if (digit && relative) {
                    // Adds a '$' between row digits and column letters unless the source already
                    // had one there.
                    if (builder.charAt(builder.length() - 1) != '$') {
                        builder.append('$');
                    }
                }
                builder.append(ch);
                letter = true;
                digit = false;
                continue;
            }

            if (digit && Character.isDigit(ch)) {
                builder.append(ch);
                continue;
            }

            // A dot ends the cell part; with markers on, a '$' is added before the column letters
            // unless one is already there.
            if (ch == '.') {
                dot = true;
                digit = letter = false;
                if (relative) {
                    if (builder.charAt(builder.length() - 1) != '$') {
                        builder.append('$');
                    }
                }
            } else if ((digit || letter) && ch == '$') {
                builder.append(ch);
            } else if (dot) {
                if (odfFormula.charAt(beginIndex) == '$') {
                    if (builder.charAt(builder.length() - 1) == '$') {
                        builder.append("!");
                    } else {
                        builder.append("$!");
                    }
                    builder.reverse();
                    builder.insert(0, odfFormula.substring(beginIndex + 1, i + 1));
                } else {
                    builder.append('!').reverse();
                    builder.insert(0, odfFormula.substring(beginIndex, i + 1));
                }
                return builder;
            }
        }
        // No sheet name was found, so the reversed cell part alone is returned; without markers
        // '.A1' gives 'A1'.
        return builder.reverse();

    }

    /**
     * Currency, date, float, percentage, time and unknown or missing types all map to 0, which
     * setCellContent parses as a double.
     */
    private void setCellValueType(String valueType) {
        if ("boolean".equals(valueType)) {
            cellType = 4;
        } else if ("currency".equals(valueType)) {
            cellType = 0;
        } else if ("date".equals(valueType)) {
            cellType = 0;
        } else if ("float".equals(valueType)) {
            cellType = 0;
        } else if ("percentage".equals(valueType)) {
            cellType = 0;
        } else if ("string".equals(valueType)) {
            cellType = 1;
        } else if ("time".equals(valueType)) {
            cellType = 0;
        } else if ("void".equals(valueType)) {
            cellType = 3;
        } else {
            cellType = 0;
        }
    }

    /**
     * Handles a cell's children: a paragraph switches on text collection, a frame starts a shape
     * anchored at this cell, and a group enters state 49.
     */
    protected boolean parseParagraphLevel(String uri, String localName, Attributes atts) {
        boolean result = true;
        if ("p".equals(localName)) {
            setState(25);
            collectingText = true;
        } else if ("frame".equals(localName)) {
            setState(31);
            startFrame(atts);
        } else if ("g".equals(localName)) {
            setState(49);
        }
        return result;
    }

    /**
     * Groups may nest; frames inside a group start shapes in the same way as those in a cell.
     */
    protected boolean parseGroupLevel(String uri, String localName, Attributes atts) {
        if ("frame".equals(localName)) {
            setState(31);
            startFrame(atts);
        } else if ("g".equals(localName)) {
            setState(49);
        }
        return true;
    }

    /**
     * Creates one ShapeController per sheet on first use and hands it to _sheet.c; the field is
     * cleared when the table ends, so the next sheet gets its own.
     */
    private void startFrame(Attributes atts) {
        if (_shapesManager == null) {
            _shapesManager = new ShapeController();
            _sheet.c(_shapesManager);
        }
        readShapeAnchor(atts);
    }

    /**
     * Creates the workbook with the temp file manager and lets workbookLoader load the styles into
     * it; an IOException is rethrown as an unchecked exception.
     */
    protected void createWorkbook() {
        try {
            _workbook = new at(tempFileManager, true);
            workbookLoader.loadWorkbook(_workbook);
        } catch (IOException e) {
            RuntimeException out = new RuntimeException(e);
            throw out;
        }
    }

    /**
     * Null until the spreadsheet element is reached.
     */
    public at getWorkbook() {
        return _workbook;
    }

    /**
     * Sets the current cell from collected text according to cellType: strings and other
     * non-numeric kinds become rich text, booleans go through parseBoolean with false as default,
     * numeric kinds through Double.valueOf. Any failure, such as non-numeric text in a float cell,
     * is swallowed.
     */
    protected void setCellContent(String cellContent) {
        if (currentCell != null && cellContent != null) {
            try {
                if (cellType == 1) {
                    ah richText = new ah(cellContent);
                    currentCell.c(richText);
                } else if (cellType == 4) {
                    boolean value = parseBoolean(cellContent, false);
                    currentCell.iI(value);
                } else if (cellType == 5) {
                    int errorCode = Integer.valueOf(cellContent);
                    currentCell.an((byte) errorCode);
                } else {
                    if (cellType == 0) {
                        double value = Double.valueOf(cellContent);
                        currentCell.ah(value);
                    } else {
                        ah richText = new ah(cellContent);
                        currentCell.c(richText);
                    }
                }
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Finishes each element according to the state it put the parser in, then lets the superclass
     * handle the tag.
     */
    @Override
    protected boolean handleEndTag(String uri, String localName) {
        if (23 == state) {
            // Repeated rows advance the index by their full count even though no row objects were
            // created.
            rowIndex += rowRepeat;
            currentRow = null;
            rowStyle = null;
        } else if (24 == state) {
            // Paragraph text only becomes the value when no attribute value was set, as for a
            // string cell whose text lives only in its paragraphs.
            if (!cellValueSet && cellText != null) {
                setCellContent(cellText.toString());
            }

            // Covered cells advance colIndex too, so the following cells keep their column
            // positions.
            colIndex += colRepeat;
            currentCell = null;
            cellText = null;
            cellValueSet = false;
        } else if (22 == state) {
            colIndex += colRepeat;
        } else if (25 == state) {
            // Joins paragraphs with newlines: paragraphs 'a' and 'b' give 'a\nb'. An empty first
            // paragraph yields an empty builder, and an empty later one appends just a newline.
            if (cellText == null) {
                if (textBuffer == null) {
                    cellText = new StringBuilder();
                } else {
                    cellText = new StringBuilder(textBuffer);
                }
            } else {
                if (textBuffer == null) {
                    cellText.append('\n');
                } else {
                    cellText.append("\n" + textBuffer);
                }
            }
            resetText();

            collectingText = false;
        } else if (18 == state) {
            if (tableOpened) {
                if (DEBUG) {
                    Log.e(TAG, "Before applying styles " + elapsedSeconds());
                }
                // Styles are applied only now, once all rows are known; resolveRows gets the final
                // rowIndex as the table's row extent.
                tableBuilder.splitLongRanges();
                tableBuilder.resolveRows(rowIndex);
                if (DEBUG) {
                    Log.e(TAG, "After applying styles " + elapsedSeconds());
                }

                _sheet.bRX();

                // Must run before _sheetName is cleared, because the settings are looked up by
                // that name.
                applySheetSettings();

                _sheet = null;
                _sheetName = null;
                _shapesManager = null;
                shapeStack = new ArrayList<DrawingShape>();
                shapeIndexStack = new ArrayList<Integer>();
            }

            inTable = false;

            System.gc();
        } else if (17 == state) {
            workbookStarted = false;

            // Formula cells are processed only after every table of the spreadsheet has been read.
            for (j cell : formulaCells) {
                cell.bOG();
            }
            formulaCells = new ArrayList<j>();
        } else if (31 == state) {
            endShapeGroup();
        } else if (49 == state) {

        }

        return super.handleEndTag(uri, localName);
    }

    /**
     * Records which prefixes map to the two formula namespaces and keeps every declared prefix for
     * extractNamespacePrefix.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) {
        if ("urn:oasis:names:tc:opendocument:xmlns:of:1.2".equals(uri)) {
            odfNamespace = prefix;
        } else if ("http://schemas.microsoft.com/office/excel/formula".equals(uri)) {
            formulaNamespace = prefix;
        }
        namespacePrefixes.add(prefix);

        super.startPrefixMapping(prefix, uri);
    }

    /**
     * Style scope is only active inside the spreadsheet element.
     */
    @Override
    protected boolean hasStyleScope() {
        return workbookStarted;
    }

    /**
     * Passes the style on only for elements that carry a style-name attribute.
     */
    @Override
    protected void applyStyleName(String styleName, Attributes atts) {
        if (atts.getValue("style-name") != null) {
            super.applyStyleName(styleName, atts);
        }
    }

    /**
     * Handles named-expression and named-range children; only named ranges with both a name and an
     * address become workbook names.
     */
    protected boolean parseNamedExpressionLevel(String uri, String localName, Attributes attrs) {
        if ("named-expression".equals(localName)) {
            setState(52);
        } else if ("named-range".equals(localName)) {
            setState(53);
            String rangeName = attrs.getValue("name");
            String cellRangeAddress = attrs.getValue("cell-range-address");
            if (rangeName != null && cellRangeAddress != null) {
                addNamedRange(rangeName, cellRangeAddress);
            }
        }

        return true;
    }

    /**
     * Converts the address, prefixes '=', parses it into tokens with no sheet, row or column
     * context (-1) and stores a NameRecord in the workbook. For 'Sheet1.A1:Sheet1.B5' the stored
     * formula is '=Sheet1!$A$1:$B$5'. Any failure skips the name silently.
     */
    private void addNamedRange(String rangeName, String rangeAddress) {
        String refersTo = convertRangeAddress(rangeAddress);
        if (refersTo != null) {
            try {
                if (!refersTo.startsWith("=")) {
                    refersTo = "=" + refersTo;
                }

                Ptg[] tokens = parseFormulaTokens(_workbook, refersTo, -1, -1, -1);
                NameRecord name = new NameRecord();
                name.rg(rangeName);
                name.ID(0);
                name.g(tokens);
                name.rh(refersTo);
                _workbook.f(name);
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Database ranges are registered as named ranges using their target address.
     */
    protected boolean parseDatabaseRangeLevel(String uri, String localName, Attributes attrs) {
        if ("database-range".equals(localName)) {
            setState(55);
            String rangeName = attrs.getValue("name");
            String targetRangeAddress = attrs.getValue("target-range-address");
            if (rangeName != null && targetRangeAddress != null) {
                addNamedRange(rangeName, targetRangeAddress);
            }
        }

        return true;
    }

    /**
     * Sets the current cell's value from typed attributes and returns true on success; false means
     * the paragraph text is used instead. Booleans use boolean-value, numeric kinds value, dates
     * date-value and times time-value, the last two turned into serial numbers by
     * HSSFDateUtil.getExcelDate.
     */
    protected boolean readCellValue(Attributes attrs) {
        String valueType = attrs.getValue("value-type");
        if ("boolean".equals(valueType)) {
            String value = attrs.getValue("boolean-value");
            if (value != null) {
                boolean boolValue = Boolean.parseBoolean(value);
                currentCell.iI(boolValue);
                return true;
            }
        } else if ("currency".equals(valueType) || "float".equals(valueType) || "percentage".equals(valueType)) {
            String value = attrs.getValue("value");
            if (value != null) {
                try {
                    double doubleValue = Double.parseDouble(value);
                    currentCell.ah(doubleValue);
                    return true;
                } catch (NumberFormatException ex) {
                    // A malformed number is logged and the method returns false, leaving the text
                    // to setCellContent.
                    Log.e(TAG, "Cannot parse double:", ex);
                }
            }

        } else if ("date".equals(valueType)) {
            String value = attrs.getValue("date-value");
            try {
                Date date;

                // A 'T' separates date and time, so the combined format is used; otherwise the
                // date-only format.
                if (value.indexOf('T') != -1) {
                    date = dateTimeFormat.parse(value);
                } else {
                    date = _dateFormat.parse(value);
                }

                double doubleValue = HSSFDateUtil.getExcelDate(date);
                currentCell.ah(doubleValue);
                return true;
            } catch (ParseException ex) {
                Log.e(TAG, "Cannot parse date:", ex);
            }
        } else if ("time".equals(valueType)) {
            String value = attrs.getValue("time-value");
            try {
                Date date = timeFormat.parse(value);
                double doubleValue = HSSFDateUtil.getExcelDate(date);
                currentCell.ah(doubleValue);
                return true;
            } catch (ParseException ex) {
                Log.e(TAG, "Cannot parse time:", ex);
            }
        }

        return false;
    }

    /**
     * Turns value or formula text into tokens. Null or empty text gives the single token t.frX;
     * text starting with '=' is passed without the '=' to f.d with the given sheet, row and
     * column; other text becomes a NumberPtg when parseNumericOperand accepts it, else a
     * StringPtg, falling back to t.frX if that fails.
     */
    public static Ptg[] parseFormulaTokens(at workbook, String amount, int sheetIndex, int sheetRow,
            int sheetCol) {

        Ptg[] ptgs;
        if (amount == null) {
            ptgs = new Ptg[] { t.frX };
            return ptgs;
        }

        int len = amount.length();
        if (len < 1) {
            ptgs = new Ptg[] { t.frX };
            return ptgs;
        }

        if (amount.charAt(0) == '=') {
            ptgs = org.apache.poi.hssf.a.f.d(amount.substring(1), workbook, sheetIndex, sheetRow, sheetCol);
        } else {
            NumberPtg p = parseNumericOperand(amount);
            if (p != null) {
                ptgs = new Ptg[] { p };
            } else {
                try {
                    ptgs = new Ptg[] { new StringPtg(amount) };
                } catch (Throwable ex) {
                    ptgs = new Ptg[] { t.frX };
                }
            }
        }

        return ptgs;
    }

    /**
     * Parses text as a number, ignoring surrounding whitespace and one trailing '%' that
     * multiplies by 0.01. For ' 12.5 % ' the bounds become 1 and 6, the '%' and the blank before
     * it are dropped, and '12.5' gives 0.125. Empty text, blank text or a lone '%' return null, as
     * does anything Double.parseDouble rejects.
     */
    public static NumberPtg parseNumericOperand(String amount) {
        char ch = 0;
        int len = amount.length();

        int i = 0;
        while (i < len) {
            ch = amount.charAt(i);
            if (!Character.isWhitespace(ch)) {
                break;
            }
            i++;
            continue;
        }

        int j = len - 1;
        while (j > i) {
            ch = amount.charAt(j);
            if (!Character.isWhitespace(ch)) {
                break;
            }

            j--;
        }

        if (i > j) {
            return null;
        }

        boolean isPct = ch == '%';
        if (isPct) {
            if (i == j) {
                return null;
            }

            j--;
            while (i < j && Character.isWhitespace(amount.charAt(j))) {
                j--;
            }

            if (i > j) {
                return null;
            }
        }

        String text = amount.substring(i, j + 1);
        try {
            double pct = Double.parseDouble(text);
            if (isPct) {
                pct *= 0.01;
            }

            return new NumberPtg(pct);
        } catch (Throwable ex) {
        }

        return null;
    }

    /**
     * Applies the stored view settings of the finished sheet, looked up by its name, only when at
     * least one split mode equals 2. If the stored right and bottom positions are not below the
     * split positions, all four values go to _sheet.H; otherwise only the split positions go to
     * _sheet.gz.
     */
    private void applySheetSettings() {
        OdsSettingsParser.ViewSettings settings = null;
        if (sheetSettings != null) {
            settings = sheetSettings.get(_sheetName);
        }

        if (settings == null || settings.horizontalSplitMode != 2
                && settings.verticalSplitMode != 2) {
            return;
        }

        if (settings.positionRight >= settings.horizontalSplitPosition
                && settings.positionBottom >= settings.verticalSplitPosition) {
            _sheet.H(settings.horizontalSplitPosition, settings.verticalSplitPosition,
                    settings.positionRight, settings.positionBottom);
        } else {
            _sheet.gz(settings.horizontalSplitPosition, settings.verticalSplitPosition);
        }
    }

    /**
     * Records a merged region starting at the current cell when either span exceeds 1. Spans are
     * clamped to row 65535 and column 255: row 65530 with 10 rows spanned covers rows 65530 to
     * 65535. Cells starting at row 65535 or column 255 or beyond are not merged.
     */
    private void mergeCells(int currentRowIndex, int currentColIndex, String rows, String cols) {
        int rowSpan = parseCount(rows);
        int colSpan = parseCount(cols);
        if (rowSpan > 1 || colSpan > 1) {
            if (currentRowIndex < 65535) {
                if (rowSpan > 65536 - currentRowIndex) {
                    rowSpan = 65536 - currentRowIndex;
                }
                if (currentColIndex < 255) {
                    if (colSpan > 256 - currentColIndex) {
                        colSpan = 256 - currentColIndex;
                    }
                    org.apache.poi.hssf.b.b r = new org.apache.poi.hssf.b.b(currentRowIndex,
                            currentRowIndex + rowSpan - 1, currentColIndex, currentColIndex + colSpan - 1);

                    _sheet.s(r);
                }
            }
        }
    }

    /**
     * Handles an object inside a frame: its href, minus a leading '.' and file separator, is
     * linked to a CellShape copied from the frame's shape, and the link with the frame's anchor
     * goes into the current sheet's list. The CellShape replaces currentShape, so endShapeGroup
     * later attaches it.
     */
    protected boolean parseObjectLevel(String uri, String localName, Attributes attrs) {
        if ("object".equals(localName)) {
            setState(32);

            String path = attrs.getValue("href");
            if (path != null && currentShape != null) {
                if (path.startsWith("." + File.separator)) {
                    path = path.substring(2, path.length());
                }

                CellShape shape = new CellShape();
                shape.copyFrom(currentShape, false);
                currentShape = shape;

                ObjectLink link = new ObjectLink(path, (CellShape) currentShape);
                link.anchor = currentAnchor;
                List<ObjectLink> sheetObjects = objectsBySheet.get(_sheet);
                sheetObjects.add(link);
            }
        }

        return true;
    }

    /**
     * Creates the frame's shape and its cell anchor. With end-cell-address, end-x and end-y the
     * anchor runs from the current cell plus the x and y offsets to the named end cell plus the
     * end offsets. With only x, y, width and height the box is divided into cells. Without either
     * set, or when the end cell cannot be parsed, the shape is not pushed onto shapeStack.
     */
    protected void readShapeAnchor(Attributes attrs) {
        currentShape = new DrawingShape();

        String x = attrs.getValue("x");
        String y = attrs.getValue("y");
        String hVal = attrs.getValue("height");
        String wVal = attrs.getValue("width");
        String endXVal = attrs.getValue("end-x");
        String endYVal = attrs.getValue("end-y");
        String endAddrVal = attrs.getValue("end-cell-address");
        if (x != null && y != null && endXVal != null && endYVal != null && endAddrVal != null) {
            // The OpenDocument address separates sheet and cell with '.', which is replaced by '!'
            // before parsing, as in 'Sheet1.B5' to 'Sheet1!B5'.
            endAddrVal = endAddrVal.replace('.', '!');
            org.apache.poi.hssf.b.b endCell = org.apache.poi.hssf.b.b.b(endAddrVal, _workbook);
            if (endCell == null) {
                return;
            }

            currentAnchor = new ShapeAnchor();
            currentAnchor.startColumn = colIndex;
            currentAnchor.startColumnOffset = UnitConverter.parseLength(x);
            currentAnchor.endColumn = endCell.bCd();
            currentAnchor.endColumnOffset = UnitConverter.parseLength(endXVal);
            currentAnchor.startRow = rowIndex;
            currentAnchor.startRowOffset = UnitConverter.parseLength(y);
            currentAnchor.endRow = endCell.bDa();
            currentAnchor.endRowOffset = UnitConverter.parseLength(endYVal);
        } else if (x != null && y != null && hVal != null && wVal != null) {
            // colW is the width from _sheet.bxD() passed through toEmu and toPixels, rowH the
            // height from _sheet.bSe() through toPixels; the offsets below are remainders in these
            // units.
            int colWidth = DrawingPartParser.toEmu(_sheet.bxD());
            int colW = DrawingPartParser.toPixels(colWidth);
            int rowH = DrawingPartParser.toPixels(_sheet.bSe());

            Rect anchor = new Rect();
            anchor.left = UnitConverter.parseLength(x);
            anchor.top = UnitConverter.parseLength(y);
            anchor.right = anchor.left + UnitConverter.parseLength(wVal);
            anchor.bottom = anchor.top + UnitConverter.parseLength(hVal);

            Rect cellAnchor = new Rect();
            cellAnchor.left = anchor.left + (colIndex + 1) * colW;
            cellAnchor.top = anchor.top + rowIndex * rowH;
            cellAnchor.right = cellAnchor.left + UnitConverter.parseLength(wVal);
            cellAnchor.bottom = cellAnchor.top + UnitConverter.parseLength(hVal);

            currentAnchor = new ShapeAnchor();

            // In this branch the new anchor's start fields are all 0, so the end cell and offsets
            // come from the box's right and bottom alone.
            if (cellAnchor.top == 0 && cellAnchor.left == 0) {
                int w = cellAnchor.right + currentAnchor.startColumnOffset;
                currentAnchor.endColumn = w / colW + currentAnchor.startColumn;
                currentAnchor.endColumnOffset = w % colW;

                int h = cellAnchor.bottom + currentAnchor.startRowOffset;
                currentAnchor.endRow = h / rowH + currentAnchor.startRow;
                currentAnchor.endRowOffset = h % rowH;
            } else {
                // The box shifted by the current cell position is kept on the shape as pending
                // bounds.
                currentShape.setPendingBounds(cellAnchor);

                // Example with colW 64, rowH 20, colIndex 2, rowIndex 5 and a box left 100, top
                // 30, right 150, bottom 40: start column 3 offset 36, end column 4 offset 22,
                // start row 6 offset 10, end row 7 offset 0.
                currentAnchor.startColumn = colIndex + anchor.left / colW;
                currentAnchor.startColumnOffset = anchor.left % colW;

                currentAnchor.endColumn = colIndex + anchor.right / colW;
                currentAnchor.endColumnOffset = anchor.right % colW;

                currentAnchor.startRow = rowIndex + anchor.top / rowH;
                currentAnchor.startRowOffset = anchor.top % rowH;

                currentAnchor.endRow = rowIndex + anchor.bottom / rowH;
                currentAnchor.endRowOffset = anchor.bottom % rowH;
            }
        } else {
            return;
        }

        // The shape carries the same cells and offsets as the anchor.
        currentShape.setTopCell(currentAnchor.startRow);
        currentShape.setLeftCell(currentAnchor.startColumn);
        currentShape.setBottomCell(currentAnchor.endRow);
        currentShape.setRightCell(currentAnchor.endColumn);
        currentShape.setFractions(currentAnchor.startRowOffset, currentAnchor.startColumnOffset,
                currentAnchor.endRowOffset, currentAnchor.endColumnOffset);

        // Pushed together so endShapeGroup can pop both and recover the sheetIndex at push time.
        shapeStack.add(currentShape);
        shapeIndexStack.add(Integer.valueOf(sheetIndex));
    }

    /**
     * Returns the field itself, holding one list per opened sheet.
     */
    public Map<am, List<ObjectLink>> getObjectsBySheet() {
        return objectsBySheet;
    }

    /**
     * Runs when a frame ends. Pops the frame's shape; if an enclosing frame remains it becomes the
     * parent, otherwise the shape goes to the sheet's ShapeController. Only CellShape instances,
     * made for objects in parseObjectLevel, are attached. Does nothing while sheetIndex is
     * negative.
     */
    protected void endShapeGroup() {
        if (sheetIndex < 0) {
            return;
        }

        DrawingShape parent = null;
        int count = shapeStack.size();
        int index = sheetIndex;
        if (count > 0) {
            index = shapeIndexStack.get(count - 1).intValue();
            shapeStack.remove(count - 1);
            shapeIndexStack.remove(count - 1);
            count--;
            if (count > 0) {
                parent = shapeStack.get(count - 1);
            }
        }

        if (currentShape == null) {
            return;
        }

        if (parent != null) {
            if (currentShape instanceof CellShape) {
                // A parent with no children yet is replaced in the stack by a CellShape copy
                // before the child is added.
                if (parent.getChildCount() == 0) {
                    CellShape shape = new CellShape();
                    shape.copyFrom(parent, false);
                    parent = shape;

                    shapeStack.set(count - 1, parent);
                }

                parent.addChild(currentShape);
                currentShape.setSelected(true);
                // sheetIndex grows by the number of records countShapeRecords reports for the
                // child.
                sheetIndex += countShapeRecords(index);
            }

            // The parent becomes current, so closing the enclosing frame attaches it in turn.
            currentShape = parent;
        } else {
            if (_shapesManager == null) {
                return;
            }

            if (currentShape instanceof CellShape) {
                ((CellShape) currentShape).setRotated(true);
                // Top-level shapes are marked rotated and added to the sheet's controller.
                _shapesManager.addShape((CellShape) currentShape);
                currentShape.setSelected(true);
                sheetIndex += countShapeRecords(sheetIndex);
            }

            currentShape = null;
        }
    }

    /**
     * Counts the records produced for currentShape: an image through _sheet.b(image), a shape with
     * children through _sheet.q. The count is returned only when the list is non-empty and
     * _sheet.b(records, index) returns true; otherwise, and for a negative index, the result is 0.
     */
    private int countShapeRecords(int index) {
        int count = 0;
        if (index < 0) {
            return count;
        }

        if (currentShape instanceof ImageShape) {
            ImageShape image = (ImageShape) currentShape;
            ArrayList<Record> records = _sheet.b(image);
            if (records != null) {
                count = records.size();
                if (count <= 0 || !_sheet.b(records, index)) {
                    count = 0;
                }
            }
        } else if (currentShape.getChildCount() > 0) {
            ArrayList<Record> records = _sheet.q(currentShape);
            if (records != null) {
                int recordCount = records.size();
                if (recordCount > 0 && _sheet.b(records, index)) {
                    count = recordCount;
                }
            }
        }

        return count;
    }

    /**
     * Seconds since construction; 2500 ms gives 2.5.
     */
    private double elapsedSeconds() {
        return (System.currentTimeMillis() - startTime) / 1000.0;
    }

    /**
     * Notified once per spreadsheet element, right after the workbook is created and before any
     * table is read.
     */
    public interface WorkbookListener {
        void onWorkbookReady(at workbook);
    }

    /**
     * Position of a shape as start and end cells with offsets inside them; the offsets come from
     * UnitConverter.parseLength or from remainders of the column and row sizes in readShapeAnchor.
     */
    public static class ShapeAnchor {
        protected int startColumn;

        protected int startColumnOffset;

        protected int startRow;

        protected int startRowOffset;

        protected int endColumn;

        protected int endColumnOffset;

        protected int endRow;

        protected int endRowOffset;

        protected ShapeAnchor() {
            startColumn = 0;
            startColumnOffset = 0;
            startRow = 0;
            startRowOffset = 0;

            endColumn = 0;
            endColumnOffset = 0;
            endRow = 0;
            endRowOffset = 0;
        }
    }

    /**
     * Links an embedded object's href, with any leading '.' and separator removed, to the
     * CellShape made for it and the anchor of its frame.
     */
    public static class ObjectLink {
        public String path;

        public CellShape shape;

        public ShapeAnchor anchor;

        public ObjectLink(String path, CellShape shape) {
            this.path = path;
            this.shape = shape;
        }
    }

    /**
     * Half-open column range [_x, _y), as toString shows, ordered by start and then by end.
     */
    public static class IndexRange implements Comparable {
        int _x;

        int _y;

        public IndexRange(int start, int end) {
            this._x = start;
            this._y = end;
        }

        /**
         * Compares starts first and ends on a tie: [2,5) against [2,7) gives -2, since differences
         * rather than signs are returned.
         */
        public int compareRange(IndexRange other) {
            return _x - other._x == 0 ? _y - other._y : _x - other._x;
        }

        @Override
        public String toString() {
            return "[" + _x + ", " + _y + ")";
        }

        @Override
        public int compareTo(Object o) {
            return compareRange((IndexRange) o);
        }
    }
}
