package org.apache.poi.hssf.usermodel;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.as;

/**
 * A cell of a sheet: its value record, its type and, for text, the string from the shared string
 * table. Types: 0 number, 1 text, 2 formula, 3 blank, 4 boolean, 5 error.
 */
public class f {

    public static final int CELL_TYPE_NUMERIC = 0;
    public static final int CELL_TYPE_STRING = 1;
    public static final int CELL_TYPE_FORMULA = 2;
    public static final int CELL_TYPE_BLANK = 3;
    public static final int CELL_TYPE_BOOLEAN = 4;
    public static final int CELL_TYPE_ERROR = 5;

    private final an book;
    private final aj sheet;
    private int cellType;
    private ae stringValue;
    private CellValueRecordInterface record;
    private p comment;

    /** A new blank cell. */
    protected f(an book, aj sheet, int row, short col) {
        this(book, sheet, row, col, CELL_TYPE_BLANK);
    }

    /** A new cell of the given type. */
    protected f(an book, aj sheet, int row, short col, int type) {
        this.book = book;
        this.sheet = sheet;
        short xfindex = sheet.blU().ar(col);
        setCellType(type, false, row, col, xfindex);
    }

    /** A cell for a value record read from a file. */
    protected f(an book, aj sheet, CellValueRecordInterface cval) {
        this.book = book;
        this.sheet = sheet;
        record = cval;
        cellType = d(cval);
        stringValue = null;
        if (cellType == CELL_TYPE_STRING)
            stringValue = new ae(book.bmp().BL(((LabelSSTRecord) cval).bae()));
        else if (cellType == CELL_TYPE_FORMULA && cval instanceof FormulaRecordAggregate)
            stringValue = new ae(nonNull(((FormulaRecordAggregate) cval).bfF()));
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** The cell type a value record stands for. */
    public static int d(CellValueRecordInterface cval) {
        if (cval instanceof FormulaRecordAggregate || cval instanceof FormulaRecord)
            return CELL_TYPE_FORMULA;
        if (cval instanceof NumberRecord)
            return CELL_TYPE_NUMERIC;
        if (cval instanceof BoolErrRecord)
            return ((BoolErrRecord) cval).isError() ? CELL_TYPE_ERROR : CELL_TYPE_BOOLEAN;
        if (cval instanceof LabelSSTRecord)
            return CELL_TYPE_STRING;
        if (cval instanceof BlankRecord)
            return CELL_TYPE_BLANK;
        throw new RuntimeException("Bad cell value rec (" + cval.getClass().getName() + ")");
    }

    public an getWorkbook() {
        return book;
    }

    public aj getSheet() {
        return sheet;
    }

    /** The row index. */
    public int bie() {
        return record.getRow();
    }

    /** The column index. */
    public int bif() {
        return record.aVU() & 0xFFFF;
    }

    /** The cell type. */
    public int big() {
        return cellType;
    }

    /** Changes the cell type; the value is converted where it can be. */
    public void Eu(int type) {
        if (type == cellType)
            return;
        setCellType(type, true, record.getRow(), record.aVU(), record.aVV());
    }

    /** Makes the cell a number cell, so that a number can be stored in it. */
    public void bih() {
        Eu(CELL_TYPE_NUMERIC);
    }

    private void setCellType(int type, boolean setValue, int row, short col, short styleIndex) {
        if (type > CELL_TYPE_ERROR)
            throw new RuntimeException("I have no idea what type that is!");
        switch (type) {
            case CELL_TYPE_FORMULA: {
                FormulaRecordAggregate frec;
                if (cellType != type || !(record instanceof FormulaRecordAggregate)) {
                    FormulaRecord fr = new FormulaRecord();
                    fr.setParsedExpression(new as[] { org.apache.poi.hssf.record.formula.MissingArgPtg.instance });
                    frec = new FormulaRecordAggregate(fr, null, org.apache.poi.hssf.record.aggregates.a.ezb);
                } else {
                    frec = (FormulaRecordAggregate) record;
                }
                frec.hR(row);
                frec.aA(col);
                if (setValue && cellType == CELL_TYPE_NUMERIC)
                    frec.bfD().setValue(bil());
                frec.aQ(styleIndex);
                record = frec;
                break;
            }
            case CELL_TYPE_NUMERIC: {
                NumberRecord nrec = cellType != type || !(record instanceof NumberRecord) ? new NumberRecord()
                        : (NumberRecord) record;
                nrec.aA(col);
                if (setValue)
                    nrec.setValue(numericValueForConversion());
                nrec.aQ(styleIndex);
                nrec.hR(row);
                record = nrec;
                break;
            }
            case CELL_TYPE_STRING: {
                LabelSSTRecord lrec;
                if (cellType == type && record instanceof LabelSSTRecord) {
                    lrec = (LabelSSTRecord) record;
                } else {
                    lrec = new LabelSSTRecord();
                    lrec.aA(col);
                    lrec.hR(row);
                    lrec.aQ(styleIndex);
                }
                if (setValue) {
                    String str = textValueForConversion();
                    int sstIndex = book.bmp().a(new org.apache.poi.hssf.record.h(str));
                    lrec.CV(sstIndex);
                    stringValue = new ae(book.bmp().BL(sstIndex));
                }
                record = lrec;
                break;
            }
            case CELL_TYPE_BLANK: {
                BlankRecord brec = cellType != type || !(record instanceof BlankRecord) ? new BlankRecord()
                        : (BlankRecord) record;
                brec.aA(col);
                brec.aQ(styleIndex);
                brec.hR(row);
                record = brec;
                break;
            }
            case CELL_TYPE_BOOLEAN: {
                BoolErrRecord boolRec = cellType != type || !(record instanceof BoolErrRecord) ? new BoolErrRecord()
                        : (BoolErrRecord) record;
                boolRec.aA(col);
                if (setValue)
                    boolRec.setValue(booleanValueForConversion());
                boolRec.aQ(styleIndex);
                boolRec.hR(row);
                record = boolRec;
                break;
            }
            case CELL_TYPE_ERROR: {
                BoolErrRecord errRec = cellType != type || !(record instanceof BoolErrRecord) ? new BoolErrRecord()
                        : (BoolErrRecord) record;
                errRec.aA(col);
                if (setValue)
                    errRec.setValue((byte) 0x0F);
                errRec.aQ(styleIndex);
                errRec.hR(row);
                record = errRec;
                break;
            }
        }
        if (type != CELL_TYPE_STRING && cellType == CELL_TYPE_STRING)
            book.bmp().removeSSTString();
        if (type != CELL_TYPE_STRING && type != CELL_TYPE_FORMULA)
            stringValue = null;
        cellType = type;
        if (sheet != null)
            sheet.blU().a(record);
    }

    private double numericValueForConversion() {
        switch (cellType) {
            case CELL_TYPE_NUMERIC:
                return ((NumberRecord) record).asG();
            case CELL_TYPE_BOOLEAN:
                return ((BoolErrRecord) record).asz() ? 1 : 0;
            case CELL_TYPE_FORMULA:
                return ((FormulaRecordAggregate) record).bfD().asG();
            case CELL_TYPE_STRING:
                try {
                    return Double.parseDouble(stringValue.getString());
                } catch (NumberFormatException e) {
                    return 0;
                }
        }
        return 0;
    }

    private String textValueForConversion() {
        switch (cellType) {
            case CELL_TYPE_STRING:
                return stringValue.getString();
            case CELL_TYPE_NUMERIC:
                return HSSFDataFormatter.eHp.format(Double.valueOf(((NumberRecord) record).asG()));
            case CELL_TYPE_BOOLEAN:
                return ((BoolErrRecord) record).asz() ? "TRUE" : "FALSE";
            case CELL_TYPE_ERROR:
                return org.apache.poi.hssf.record.formula.eval.j.getText(((BoolErrRecord) record).aVZ());
            case CELL_TYPE_FORMULA:
                return stringValue == null ? "" : stringValue.getString();
        }
        return "";
    }

    private boolean booleanValueForConversion() {
        switch (cellType) {
            case CELL_TYPE_BOOLEAN:
                return ((BoolErrRecord) record).asz();
            case CELL_TYPE_NUMERIC:
                return ((NumberRecord) record).asG() != 0;
            case CELL_TYPE_STRING:
                return Boolean.parseBoolean(stringValue.getString());
            case CELL_TYPE_FORMULA:
                return ((FormulaRecordAggregate) record).bfD().aZm();
        }
        return false;
    }

    /** Stores a number; a formula cell keeps its formula and caches the number. */
    public void ab(double value) {
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            ai((byte) (Double.isNaN(value) ? 0x24 : 0x07));
            return;
        }
        int row = record.getRow();
        short col = record.aVU();
        short styleIndex = record.aVV();
        switch (cellType) {
            case CELL_TYPE_FORMULA:
                FormulaRecordAggregate fra = (FormulaRecordAggregate) record;
                fra.bfD().setValue(value);
                fra.clearCachedStringResult();
                stringValue = new ae(HSSFDataFormatter.eHp.format(Double.valueOf(value)));
                return;
            case CELL_TYPE_NUMERIC:
                ((NumberRecord) record).setValue(value);
                return;
            default:
                setCellType(CELL_TYPE_NUMERIC, false, row, col, styleIndex);
                ((NumberRecord) record).setValue(value);
        }
    }

    /** Stores a date as its Excel serial number. */
    public void setCellValue(Date value) {
        ab(HSSFDateUtil.a(value, book.bmp().isUsing1904DateWindowing()));
    }

    /** Stores text; null makes the cell blank. */
    public void c(ae value) {
        int row = record.getRow();
        short col = record.aVU();
        short styleIndex = record.aVV();
        if (value == null) {
            setCellType(CELL_TYPE_BLANK, false, row, col, styleIndex);
            return;
        }
        if (value.length() > 32767)
            throw new IllegalArgumentException("The maximum length of cell contents (text) is 32,767 characters");
        if (cellType == CELL_TYPE_FORMULA) {
            FormulaRecordAggregate fr = (FormulaRecordAggregate) record;
            fr.setCachedStringResult(value.getString());
            stringValue = new ae(value.getString());
            return;
        }
        if (cellType != CELL_TYPE_STRING)
            setCellType(CELL_TYPE_STRING, false, row, col, styleIndex);
        else
            book.bmp().removeSSTString();
        int index = book.bmp().a(value.getUnicodeString());
        ((LabelSSTRecord) record).CV(index);
        stringValue = new ae(book.bmp().BL(index));
    }

    /** Stores text a user typed into a formula-free cell, with its font runs. */
    public void d(ae value) {
        if (cellType == CELL_TYPE_FORMULA)
            setCellType(CELL_TYPE_BLANK, false, record.getRow(), record.aVU(), record.aVV());
        c(value);
    }

    /** Stores a boolean. */
    public void hm(boolean value) {
        int row = record.getRow();
        short col = record.aVU();
        short styleIndex = record.aVV();
        switch (cellType) {
            case CELL_TYPE_FORMULA:
                ((FormulaRecordAggregate) record).bfD().setCachedResultBoolean(value);
                ((FormulaRecordAggregate) record).clearCachedStringResult();
                return;
            case CELL_TYPE_BOOLEAN:
                ((BoolErrRecord) record).setValue(value);
                return;
            default:
                setCellType(CELL_TYPE_BOOLEAN, false, row, col, styleIndex);
                ((BoolErrRecord) record).setValue(value);
        }
    }

    /** Stores an error code, e.g. 0x07 for #DIV/0!. */
    public void ai(byte errorCode) {
        int row = record.getRow();
        short col = record.aVU();
        short styleIndex = record.aVV();
        switch (cellType) {
            case CELL_TYPE_FORMULA:
                ((FormulaRecordAggregate) record).bfD().setCachedResultErrorCode(errorCode);
                ((FormulaRecordAggregate) record).clearCachedStringResult();
                stringValue = new ae(org.apache.poi.hssf.record.formula.eval.j.getText(errorCode));
                return;
            case CELL_TYPE_ERROR:
                ((BoolErrRecord) record).setValue(errorCode);
                return;
            default:
                setCellType(CELL_TYPE_ERROR, false, row, col, styleIndex);
                ((BoolErrRecord) record).setValue(errorCode);
        }
    }

    /** Parses and stores a formula, given without its leading '='; null makes the cell blank. */
    public void mQ(String formula) {
        int row = record.getRow();
        short col = record.aVU();
        short styleIndex = record.aVV();
        if (formula == null) {
            setCellType(CELL_TYPE_BLANK, false, row, col, styleIndex);
            return;
        }
        as[] ptgs = org.apache.poi.hssf.a.e.a(formula, book, book.f(sheet));
        setCellType(CELL_TYPE_FORMULA, false, row, col, styleIndex);
        FormulaRecordAggregate rec = (FormulaRecordAggregate) record;
        FormulaRecord frec = rec.bfD();
        frec.aQ(styleIndex);
        frec.setValue(0);
        frec.setParsedExpression(ptgs);
    }

    /**
     * Stores a formula that was written for a cell rowOffset rows and colOffset columns away, as
     * the cells of a shared formula in an XLSX file give it: its relative references are moved by
     * the offsets.
     */
    public void j(String formula, int rowOffset, int colOffset) {
        mQ(formula);
        if (rowOffset != 0 || colOffset != 0)
            org.apache.poi.hssf.record.formula.v.a((FormulaRecordAggregate) record, book.bmp().BT(book.f(sheet)),
                    rowOffset, colOffset, false);
    }

    /** The formula without its '='. */
    public String bik() {
        if (cellType != CELL_TYPE_FORMULA)
            throw new IllegalStateException("Cell is not a formula cell");
        return org.apache.poi.hssf.a.e.b(book, ((FormulaRecordAggregate) record).bfD().aZq());
    }

    /** The formula as shown to the user, without its '='. */
    public String bii() {
        return bik();
    }

    /** The name of the function the formula ends with, or "" when it ends with no function. */
    public String bij() {
        if (cellType != CELL_TYPE_FORMULA)
            return "";
        as[] ptgs = ((FormulaRecordAggregate) record).bfD().aZq();
        if (ptgs == null || ptgs.length == 0)
            return "";
        as last = ptgs[ptgs.length - 1];
        if (last instanceof org.apache.poi.hssf.record.formula.FuncPtg)
            return ((org.apache.poi.hssf.record.formula.FuncPtg) last).getName();
        return "";
    }

    /** The number: for a formula, its cached result. */
    public double bil() {
        switch (cellType) {
            case CELL_TYPE_BLANK:
                return 0.0;
            case CELL_TYPE_NUMERIC:
                return ((NumberRecord) record).asG();
            case CELL_TYPE_FORMULA:
                return ((FormulaRecordAggregate) record).bfD().asG();
            case CELL_TYPE_BOOLEAN:
                return ((BoolErrRecord) record).asz() ? 1 : 0;
        }
        throw typeMismatch(CELL_TYPE_NUMERIC, cellType, false);
    }

    /** The date of a number cell, or null for a blank one. */
    public Date getDateCellValue() {
        if (cellType == CELL_TYPE_BLANK)
            return null;
        return HSSFDateUtil.a(bil(), book.bmp().isUsing1904DateWindowing());
    }

    /** The text: for a formula, its cached text result. */
    public ae bio() {
        switch (cellType) {
            case CELL_TYPE_BLANK:
                return new ae("");
            case CELL_TYPE_STRING:
                return stringValue;
            case CELL_TYPE_FORMULA:
                String s = ((FormulaRecordAggregate) record).bfF();
                return new ae(s == null ? "" : s);
        }
        throw typeMismatch(CELL_TYPE_STRING, cellType, false);
    }

    /** The boolean: for a formula, its cached boolean result. */
    public boolean biq() {
        switch (cellType) {
            case CELL_TYPE_BOOLEAN:
                return ((BoolErrRecord) record).asz();
            case CELL_TYPE_BLANK:
                return false;
            case CELL_TYPE_FORMULA:
                return ((FormulaRecordAggregate) record).bfD().aZm();
        }
        throw typeMismatch(CELL_TYPE_BOOLEAN, cellType, false);
    }

    /** The error code: for a formula, its cached error. */
    public byte bir() {
        switch (cellType) {
            case CELL_TYPE_ERROR:
                return ((BoolErrRecord) record).aVZ();
            case CELL_TYPE_FORMULA:
                return (byte) ((FormulaRecordAggregate) record).bfD().aZn();
        }
        throw typeMismatch(CELL_TYPE_ERROR, cellType, false);
    }

    /** The type of a formula's cached result. */
    public int bix() {
        if (cellType != CELL_TYPE_FORMULA)
            throw new IllegalStateException("Only formula cells have cached results");
        return ((FormulaRecordAggregate) record).bfD().aZl();
    }

    private static RuntimeException typeMismatch(int expected, int actual, boolean formula) {
        return new IllegalStateException("Cannot get a " + typeName(expected) + " value from a " + typeName(actual)
                + " " + (formula ? "formula " : "") + "cell");
    }

    private static String typeName(int type) {
        switch (type) {
            case CELL_TYPE_BLANK: return "blank";
            case CELL_TYPE_BOOLEAN: return "boolean";
            case CELL_TYPE_ERROR: return "error";
            case CELL_TYPE_FORMULA: return "formula";
            case CELL_TYPE_NUMERIC: return "numeric";
            case CELL_TYPE_STRING: return "text";
        }
        return "#unknown cell type (" + type + ")#";
    }

    // style

    /** The cell style. */
    public g bis() {
        return book.dM(record.aVV());
    }

    /** The index of the cell style. */
    public short bit() {
        return record.aVV();
    }

    /** Sets the cell style; a style not yet in the workbook is added to it. */
    public void e(g style) {
        if (style.bcU() < 0)
            style = book.G(style);
        style.h(book);
        record.aQ(style.bcU());
    }

    /** Sets the index of the cell style. */
    public void dk(short styleIndex) {
        record.aQ(styleIndex);
    }

    /**
     * Applies the attribute groups that style sets, and the font changes fontChanges collected, on
     * top of the cell's own style.
     */
    public void c(g style, c fontChanges) {
        record.aQ(book.a(bis(), style, fontChanges).bcU());
    }

    /** Whether the cell shows its number in the General format. */
    public boolean biz() {
        g style = bis();
        return style == null || al.h(style) == 0;
    }

    // record

    /** The value record of the cell. */
    public CellValueRecordInterface biu() {
        return record;
    }

    /** Replaces the value record, as undo puts an old one back. */
    public void e(CellValueRecordInterface cval) {
        if (cellType == CELL_TYPE_STRING)
            book.bmp().removeSSTString();
        record = cval;
        cellType = d(cval);
        stringValue = null;
        if (cellType == CELL_TYPE_STRING)
            stringValue = new ae(book.bmp().BL(((LabelSSTRecord) cval).bae()));
        else if (cellType == CELL_TYPE_FORMULA)
            stringValue = new ae(nonNull(((FormulaRecordAggregate) cval).bfF()));
        sheet.blU().a(record);
    }

    /** The comment of the cell, or null. */
    public p biv() {
        if (comment == null)
            comment = sheet.an(record.getRow(), record.aVU() & 0xFFFF);
        return comment;
    }

    void setComment(p c) {
        comment = c;
    }

    /** The merged range the cell lies in, or null. */
    public org.apache.poi.hssf.b.b bic() {
        return sheet.getMergedRegionAt(record.getRow(), record.aVU() & 0xFFFF);
    }

    /** Parses a number as a cell holds it: the decimal point is '.', a trailing '%' divides by 100. */
    public static double mR(String text) throws java.text.ParseException {
        String s = text.trim();
        boolean percent = s.endsWith("%");
        if (percent)
            s = s.substring(0, s.length() - 1).trim();
        java.text.ParsePosition pos = new java.text.ParsePosition(0);
        Number n = java.text.NumberFormat.getInstance(java.util.Locale.US).parse(s, pos);
        if (n == null || pos.getIndex() != s.length() || s.length() == 0)
            throw new java.text.ParseException("Not a number: " + text, pos.getErrorIndex());
        double value = n.doubleValue();
        return percent ? value / 100.0 : value;
    }

    /**
     * The kind of value typed text stands for: 2 a formula ('=' first), 3 blank, 4 TRUE or FALSE,
     * 0 a number, percentage or date, 1 other text. A cell formatted as text ("@") takes all input
     * as text.
     */
    public static int a(DateFormat dateFormat, String text, f cell) {
        if (text == null || text.length() == 0)
            return CELL_TYPE_BLANK;
        if (cell != null) {
            g style = cell.bis();
            if (style != null && "@".equals(style.biC()))
                return CELL_TYPE_STRING;
        }
        if (text.charAt(0) == '=' && text.length() > 1)
            return CELL_TYPE_FORMULA;
        if (text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE"))
            return CELL_TYPE_BOOLEAN;
        try {
            mR(text);
            return CELL_TYPE_NUMERIC;
        } catch (java.text.ParseException e) {
        }
        if (new a(dateFormat, text).isValid())
            return CELL_TYPE_NUMERIC;
        return CELL_TYPE_STRING;
    }

    /**
     * Finds the date or time pattern typed text follows: the locale's short date, day-month-year
     * and year-month-day dates, with or without a time, or a time alone.
     */
    public static class a {

        private static final String[] TIMES = { "", " HH:mm", " HH:mm:ss" };

        private String pattern;

        public a(DateFormat dateFormat, String text) {
            String localDate = dateFormat instanceof SimpleDateFormat ? ((SimpleDateFormat) dateFormat).toPattern()
                    : "M/d/yyyy";
            String[] dates = { localDate, "M/d/yyyy", "d.M.yyyy", "yyyy-M-d", "d-MMM-yyyy", "d-MMM-yy" };
            String trimmed = text.trim();
            for (String d : dates) {
                for (String t : TIMES) {
                    if (matches(d + t, trimmed)) {
                        pattern = d + t;
                        return;
                    }
                }
            }
            for (String t : new String[] { "HH:mm", "HH:mm:ss" }) {
                if (matches(t, trimmed)) {
                    pattern = t;
                    return;
                }
            }
        }

        private static boolean matches(String pattern, String text) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(text, pos);
            return d != null && pos.getIndex() == text.length();
        }

        public boolean isValid() {
            return pattern != null;
        }

        /** The date format of the pattern the text follows. */
        public DateFormat a(DateFormat dateFormat) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            if (dateFormat != null)
                f.setTimeZone(dateFormat.getTimeZone());
            return f;
        }

        /** The pattern as a cell number format, e.g. "m/d/yyyy h:mm". */
        public String b(DateFormat dateFormat) {
            return pattern.replace("MMM", "mmm").replace("M", "m").replace("HH", "h");
        }
    }

    @Override
    public String toString() {
        switch (cellType) {
            case CELL_TYPE_BLANK:
                return "";
            case CELL_TYPE_BOOLEAN:
                return biq() ? "TRUE" : "FALSE";
            case CELL_TYPE_ERROR:
                return org.apache.poi.hssf.record.formula.eval.j.getText(bir());
            case CELL_TYPE_FORMULA:
                return bik();
            case CELL_TYPE_NUMERIC:
                return String.valueOf(bil());
            case CELL_TYPE_STRING:
                return bio().getString();
        }
        return "Unknown Cell Type: " + cellType;
    }
}
