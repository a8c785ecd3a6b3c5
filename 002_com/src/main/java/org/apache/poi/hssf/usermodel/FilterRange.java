package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.record.AutoFilter12Record;
import org.apache.poi.hssf.record.AutoFilterRecord;

/**
 * A rectangle of rows and columns with column filters kept sorted by column. Rows that fail any
 * filter are hidden.
 */
public class FilterRange {
    /**
     * filter top
     */
    protected int _top;

    /**
     * filter bottom (-1=end of the sheet)
     */
    protected int _bottom;

    /**
     * filter left = first column of filter range
     */
    protected int _left;

    /**
     * filter right (-1=end of the sheet)
     */
    protected int _right;

    /**
     * All filters
     */
    private ArrayList<ColumnFilter> _filters;



    /**
     * The base column filter interface.
     */
    public static interface ColumnFilter {
        /**
         * Tests if a sheet cell matches the filter.
         */
        boolean matches(j cell, at bbook);

        int getColumn();   // column

        /**
         * top and bot are inclusive rows; a negative bot means up to the sheet's bound.
         */
        void recalculate(am sheet, int col, int top, int bot);  // recalc filter based on its current value (if dynamic)

        // serialization methods
        void readFrom(RandomAccessFile in) throws IOException;

        void writeTo(RandomAccessFile out) throws IOException;

        /**
         * Must equal the bytes writeTo writes; containers store it as a length prefix.
         */
        int getRecordSize();

        int kind();

        void setColumn(int col);

        /**
         * When true, FilterRange calls recalculate before evaluating rows.
         */
        boolean isDynamic();
    }



    /**
     * used to store cursor in filter array while moving down rows
     */
    protected int filterCursor;


    /**
     * Creates a filter range object
     */
    public FilterRange() {
        _top = 0;
        _bottom = -1;
        // -1 in both means no column yet. isInRange then accepts any column >= -1.
        _left = -1;
        _right = -1;
        _filters = new ArrayList<ColumnFilter>();
        filterCursor = 0;
    }

    /**
     * Adds column filter to the filter range
     * @param col
     * @param f
     */
    public void addFilter(int col, ColumnFilter f) {
        // A null filter changes nothing, not even the range.
        if (f == null)
            return;

        f.setColumn(col);
        // The range grows to take in col, so a filter is never outside _left.._right when added.
        int fc = _filters.size();
        int idx = -1;
        int i = 0;

        // expand range if needed
        if (_left < 0 || _left > col)
            _left = col;
        if (_right < 0 || _right < col)
            _right = col;

        // _filters stays sorted by column. A new filter goes before the first filter with a larger
        // column, so filters on the same column keep their order of addition. matchesCell,
        // removeFilters and hasFilterOn rely on this order.
        for(i=0;i<fc;i++) {
            ColumnFilter cf = _filters.get(i);
            if (cf.getColumn() > col) {
                idx = i;
                break;
            }
        }

        if (idx < 0)
            _filters.add(f);
        else {
            _filters.add(idx, f);
        }
    }

    /**
     * Evaluate row
     * @param sheet
     * @param row
     * @param exceptCol  column to skip
     * @return true if the row matches all filters
     */
    public boolean evaluateRow(am sheet, int row, int exceptCol) {
        if (sheet == null)
            return true;

        int l = _bottom;
        if (l < 0) {
            l = sheet.bSc();
        }

        // Rows outside _top.._bottom are never reported as hidden.
        if (row > l || row < _top)
            return true;

        int fc = _filters.size();

        // recalc all dynamic filters
        for(int idx=0;idx<fc;idx++) {
            ColumnFilter cf = _filters.get(idx);

            if (cf == null)
                continue;

            if (cf.isDynamic()) {
                // Dynamic filters are recomputed from the rows below _top through l, so the top
                // row itself never affects thresholds or averages.
                cf.recalculate(sheet, cf.getColumn(), _top+1, l);
            }
        }


        boolean hidden = false;

        ai r = sheet.Lr(row);

        boolean first = true;
        at bbook = sheet.Qb();

        // evaluate each cell in the row
        for(int i=_left;i<=_right;i++) {
            // Filters on the excepted column are not applied. If it is the first column, first
            // stays true, so the cursor still resets for this row.
            if (i == exceptCol)
                continue;

            j c = null;
            if (r != null)
                c = r.Ln(i);

            // A missing cell is passed as null; each filter decides whether that matches.
            boolean match = matchesCell(i, c, first, bbook);
            if (!match) {
                hidden = true;   // no match (no filter); mark record to hide
                break;
            }
            if (first)
                first = false;
        }

        return !hidden;
    }

    /**
     * Apply filters on a sheet. Produces AutoFilter results (hide rows)
     * @param sheet
     */
    public void applyFilters(at bbook, am sheet) {
        if (sheet == null)
            return;

        int l = _bottom;
        if (l < 0) {
            l = sheet.bSc();
        }

        int fc = _filters.size();

        // recalc all dynamic filters
        for(int idx=0;idx<fc;idx++) {
            ColumnFilter cf = _filters.get(idx);

            if (cf == null)
                continue;

            if (cf.isDynamic()) {
                cf.recalculate(sheet, cf.getColumn(), _top+1, l);
            }
        }

        // handle each row of this table
        if (l > 0xffff) {  // autofilter is valid up to this row position
            // Rows past 65535 are not evaluated, but the recalculation above has already included
            // them.
            l = 0xffff;
        }

        // The top row is never hidden here.
        for(int ridx=_top+1;ridx<=l;ridx++) {
            boolean hidden = false;
            ai r = sheet.Lr(ridx);
            
            boolean first = true;

            // evaluate each cell in the row
            for(int i=_left;i<=_right;i++) {
                j c = null;
                if (r != null)
                    c = r.Ln(i);

                boolean match = matchesCell(i, c, first, bbook);
                if (!match) {
                    hidden = true;   // no match (no filter); mark record to hide
                    break;
                }
                if (first)
                    first = false;
            }

            // Rows are only hidden here, never shown again. A row that matches keeps whatever
            // hidden state it had.
            if(hidden) {
                if (r == null) {
                    // When Lr gives no row, Lo is used to get one so that it can be hidden.
                    r = sheet.Lo(ridx);
                }

                r.hL(true);
             }
        }

        at book = sheet.Qb();
        book.XN();  // update rows
    }

    /**
     * Show all filtered rows in a sheet
     * @param sheet
     */
    public void showFilteredRows(am sheet) {
        if (sheet == null)
            return;
        
        int l = _bottom;
        if (l < 0) {
            l = sheet.bSc();
        }

        // handle each row of this table
        for(int ridx=_top;ridx<=l;ridx++) {
            // Unlike applyFilters, the top row is included.
            ai r = sheet.Lr(ridx);

            if (r == null || !r.bIf())
                continue;

            r.hL(false);
        }

        at book = sheet.Qb();
        book.XN();   // update rows
    }

    /**
     * Tests if a cell of a column matches the filters on that column.
     * @param col  column index (0-based)
     * @param c  cell, might be null
     * @param newRow  true for the first column evaluated in a row
     */
    private boolean matchesCell(int col, j c, boolean newRow, at bbook) {
        int fc = _filters.size();
        int cursor = filterCursor;

        // a new row starts at the first filter, otherwise from the previous position
        int idx = newRow ? 0 : cursor;
        // _filters is sorted by column and columns are visited left to right within a row, so the
        // scan resumes at filterCursor rather than at 0. Filters on a skipped column have a column
        // below col and are stepped over.
        for(; idx<fc;idx++) {
            ColumnFilter f = _filters.get(idx);

            // filterCursor is shared state: rows must be evaluated one at a time on a FilterRange.
            filterCursor = idx;
            if ( f== null)
                continue;

            // Every filter on this column must match. A column with no filter matches.
            if (f.getColumn() == col) {
                if (!f.matches(c, bbook))
                    return false;
            }
            else   // no more filters on this column, record matches
            if (f.getColumn() > col)
                break;
        }
        return true;
    }

    /**
     * Gets the number of column filters
     * @return
     */
    public int getFilterCount() {
        return _filters.size();
    }

    /**
     * Gets a column filter (from its position in filter range), might be null
     * @param idx  position in the filter list
     * @return  column filter object or null
     */
    public ColumnFilter getFilter(int idx) {
        // Out of range gives null instead of an exception.
        if (idx < 0 || idx >= _filters.size())
            return null;

        ColumnFilter f = null;
        try {
            f = _filters.get(idx);
        } catch (Throwable t) {
            f = null;
        }

        return f;
    }

    /**
     * Get all filters on a column
     * May return empty filter list
     * @param col
     * @return
     */
    public ArrayList<ColumnFilter> getFiltersForColumn(int col) {
        // Returns null for a column outside the range, and an empty list for a column in range
        // that has no filter.
        if (!isInRange(col))
            return null;

        ArrayList<ColumnFilter> res = null;
        
        try {
            int fc = _filters.size();
            res = new ArrayList<ColumnFilter>();
            for(int i=0;i<fc;i++) {
                ColumnFilter cf = _filters.get(i);
                if (cf == null)
                    continue;
                if (cf.getColumn() == col) {
                    res.add(cf);
                }
            }
        } catch (Throwable t) {
            res = null;
        }

        return res;
    }

    /**
     * Removes filters on column
     * @param col
     */
    public void removeFilters(int col) {
        if (!isInRange(col))
            return;

        try {
            int i;
            int fc = _filters.size();
            ArrayList<ColumnFilter> removed = new ArrayList<ColumnFilter>();


            for(i=0;i<fc;) {
                ColumnFilter f = _filters.get(i);

                if (f ==null) {
                    i++;
                    continue;
                }

                int fcol = f.getColumn();
                if ( fcol == col) {
                    // i is not advanced, since remove shifts the next filter into slot i. The
                    // sorted order allows stopping at the first larger column.
                    _filters.remove(i);
                    fc--;
                }
                else if (fcol > col)
                    break;     // no more
                else i++;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Set/Add filters on column
     * @param col
     * @param filters
     */
    public void setFilters(int col, ArrayList<ColumnFilter> filters) {
        // A column outside the range is ignored, so unlike addFilter this never grows the range.
        if (!isInRange(col))
            return;

        // Existing filters on col are replaced. A null list just removes them.
        removeFilters(col);

        if (filters == null)
            return;

        int fc = filters.size();
        for(int i=0;i<fc;i++) {
            ColumnFilter f = filters.get(i);
            if (f == null)
                continue;
            addFilter(col, f);
        }
    }

    /**
     * Gets the top row of the filter's range.
     * @return
     */
    public int getTop() {
        return _top;
    }

    /**
     * Gets the bottom row of the filter's range (-1 = last row of the sheet).
     * @return
     */
    public int getBottom() {
        return _bottom;
    }

    public int getLeft() {
        return _left;
    }

    public int getRight() {
        return _right;
    }

    /**
     *
     * @param row
     */
    public void setTop(int row) {
        _top = row;
    }

    /**
     *
     * @param row
     */
    public void setBottom(int row) {
        _bottom = row;
    }

    /**
     *
     * @param col
     */
    public void setLeft(int col) {
        _left = col;
    }

    /**
     *
     * @param col
     */
    public void setRight(int col) {
        _right = col;
    }


    /**
     * Create a column filter based on its 'kind' (type):
     * 1 - top 10 filter
     * 2 - multiple criteria filter
     * 3 - criteria pair filter
     * @param kind  filter kind
     * @return a new filter object, or null for any other kind
     */
    public static ColumnFilter createFilter(int kind) {
        // The codes equal the kind() values of Top10Filter, MultiCriteriaFilter and
        // CriteriaPairFilter.
        ColumnFilter f = null;
        switch(kind) {
            case 1: // top 10
                f    = new Top10Filter();
                break;
            case 2: // multiple criteria
                f    = new MultiCriteriaFilter();
                break;
            case 3: // pair of criteria
                f    = new CriteriaPairFilter();
                break;
        }

        return f;
    }

    /**
     * Checks if a specified column is in range of the autofilter
     * @param col
     * @return true if col is withing _left and _right range
     */
    public boolean isInRange(int col) {
        boolean ok = false;
        // A negative _right leaves the range open to the right. Worked example with _left 2 and
        // _right 5: columns 2..5 are in range and 1 is not.
        if (col >= _left) {
            if (_right < 0)
                ok = true;
            else if (col <= _right)
                ok = true;
        }

        return ok;
    }

    /**
     * Checks if autofilter has any filter on a specific column (of the worksheet)
     * @param col
     * @return
     */
    public boolean hasFilterOn(int col) {
         if (!isInRange(col))
            return false;

        boolean has = false;

        try {
            int i;
            int fc = _filters.size();

            for(i=0;i<fc;i++) {
                ColumnFilter f = _filters.get(i);

                if (f ==null)
                    continue;

                int fcol = f.getColumn();
                if ( fcol == col)
                    return true;
                else if (fcol > col)
                    break;     // no more
            }
        } catch (Throwable t) {
            has = false;
        }

        return has;
    }


    /**
     * A filter on a column based on a single criterion
     */
    public static class CriterionFilter implements ColumnFilter {
        protected int _col = -1;
        protected int _type = FILTER_DEFAULT;
        protected int operator = 0;
        protected double value= 0;
        protected String text = null;
        protected boolean matchBlanks = false;
        protected boolean flag = false;

        public static final int EQ = 2;
        public static final int LE = 3;
        public static final int LT = 1;
        public static final int GT = 4;
        public static final int GET = 6;
        public static final int NOT_EQ = 5;

        public static final int FILTER_DEFAULT   = 0;
        public static final int FILTER_DOUBLE    = 2;
        public static final int FILTER_SINGLE    = 4;
        public static final int FILTER_STRING    = 6;
        public static final int FILTER_BOOL_ERROR = 8;
        public static final int FILTER_BLANKS    = 12;
        public static final int FILTER_NON_BLANK = 14;

        public CriterionFilter() {
        }

        public int kind() {
            return FILTER_SINGLE;
        }

        public void setColumn(int col) {
            _col = col;
        }

        /**
         * Gets/configures the type of column filter (FILTER_DOUBLE, FILTER_STRING, etc)
         * @param type
         */
        public void setType(int type) {
            _type = type;
        }

        /**
         * Gets the type for this column filter
         *
         * @return the FILTER_* type of this criterion
         */
        public int getType() {
            return _type;
        }

        /**
         * Returns the value of the criterion
         * @return  criterion's value
         */
        public double getValue() {
            return value;
        }

        /**
         * Gets if this criterion filter has its flag set to true
         * @return true if criterion's flag is set, false otherwise
         */
        public boolean isFlag() {
            return flag;
        }

        /**
         * Gets the operator code for this criterion (LT, LE, EQ, NOT_EQ, GT, GET)
         * @return operator code
         */
        public int getOperator() {
            return operator;
        }

        /**
         * Gets the text criterion (if mode is text)
         * @return text for a text criterion
         */
        public String getText() {
            return text;
        }

        /**
         * Sets logic operator for criterion (LT, LE, EQ, NOT_EQ, GT, GET)
         * @param op  operator
         */
        public void setOperator(int op) {
            this.operator  = op;
        }

        /**
         * Sets value for a numeric criterion
         * @param v  double value to set
         */
        public void setValue(double v) {
            this.value = v;
        }

        /**
         * Sets text for a text criterion
         * @param s  text value
         */
        public void setText(String s) {
            this.text = s;
        }

        /**
         * Checks is a number cell matches the filter condition.
         * Should be used only if filter mode is FILTER_DOUBLE or FILTER_SINGLE
         * @param c
         * @return  true if value matches filter, false otherwise
         */
        protected boolean matchesNumber(j c) {
            // A null cell or type 3 counts as blank and matches only when matchBlanks is set. A
            // cell whose bOK() throws does not match.
            if (c == null || c.bOE() == 3) {   // 3 = blank cell
                if (matchBlanks)
                    return true;
                else
                    return false;
            }

            double val;
            try {
               val = c.bOK();
            } catch (Throwable t) {
                return false;
            }

            boolean ok = true;
            switch(operator) {
                // An operator code outside the six constants never matches.
                default: ok=false;break;
                case LT: if (val>=value) ok=false;break;
                case LE: if (val>value) ok=false;break;
                case EQ: if (val !=value) ok=false;break;
                case NOT_EQ: if (val==value) ok=false;break;
                case GET: if (val<value) ok=false;break;
                case GT: if (val<=value) ok=false;break;
            }

            return ok;
        }

        protected boolean isNonBlank(j c) {
            return c != null && c.bOE() != 3;
        }

        protected boolean isBlank(j c) {
            return c == null || c.bOE() == 3;
        }

        protected static final double TRUE_VALUE  = 1;
        protected static final double FALSE_VALUE = 0;

        /**
         * Checks a boolean or error cell against the numeric criterion
         * (true = 1, false = 0, errors by their error value).
         * @param c
         * @return
         */
        protected boolean matchesCellValue(j c) {
            // Booleans compare as 1 and 0, errors by their bOQ() value, and other cell types as 0
            // against the numeric value.
            if (c!=null && c.bOE()!=3) {
                double val;
                try {
                    switch (c.bOE ()) {
                        case 2: // formula
                            try {
                                // If bOP() throws, the formula result is taken from bOQ() instead.
                                if (c.bOP ()) {
                                    val = TRUE_VALUE;
                                }
                                else {
                                    val = FALSE_VALUE;
                                }
                            }
                            catch (Throwable  t) {
                                // Not true or false
                                val = c.bOQ ();
                            }
                            break;

                        case 4: // boolean
                            if (c.bOP ()) {
                                val = TRUE_VALUE;
                            }
                            else {
                                val = FALSE_VALUE;
                            }
                            break;
                        case 5: // error
                            val = c.bOQ ();
                            break;
                        default:
                            val = FALSE_VALUE;
                    }
                }
                catch (Throwable  t) {
                    return false;
                }

                boolean ok = true;
                switch (operator) {
                    default:
                    ok = false;
                    break;
                    case LT:
                    if (val >= value) {
                        ok = false;
                    }
                    break;
                    case LE:
                    if (val > value) {
                        ok = false;
                    }
                    break;
                    case EQ:
                    if (val != value) {
                        ok = false;
                    }
                    break;
                    case NOT_EQ:
                    if (val == value) {
                        ok = false;
                    }
                    break;
                    case GET:
                    if (val < value) {
                        ok = false;
                    }
                    break;
                    case GT:
                    if (val <= value) {
                        ok = false;
                    }
                    break;
                }

                return ok;
            }
            else {
                if (matchBlanks) {
                    return true;
                }
                else {
                    return false;
                }
            }

        }

        protected String formatCell(j c, at bbook) {
            if (c == null) {
                return "";
            }

            String s = "";
            // Any failure while formatting gives the empty string.
            try {
                int cellType = c.bOE();

                if (cellType == 2) {   // formula: use the cached result type
                    cellType = c.bOW();
                }

                switch (cellType) {
                case 3: // blank
                    s = "";
                    break;
                case 4: // boolean
                    s  =  (c.bOP ()) ? "true" : "false";
                    break;
                case 1: // string
                    s = c.bON ().toString ();
                    break;
                case 5: // error
                    s = org.apache.poi.hssf.record.formula.eval.j.getText (c.bOQ ());
                    break;
                case 0: // numeric
                    HSSFDataFormatter df = new HSSFDataFormatter();
                    if (HSSFDataFormatter.a(c, bbook.bSH().byd())) {
                        s = df.l(c);
                    }
                    else {
                        s = df.m(c);
                    }
                    break;
                case 2: // formula
                    s = "=" + c.bOH ();
                    break;
                default:
                    s = "";
                    break;
                }
            } catch (Throwable t) {
                s = "";
            }
            return s;
        }

        protected boolean matchesText(j c, at bbook) {
            if (c == null || c.bOE() == 3) {
                if (matchBlanks)
                    return true;
                else
                    return false;
            }

            String val;
            try {
               val = formatCell(c, bbook);
            } catch (Throwable t) {
                return false;
            }

            boolean ok = true;
            String text = (this.text == null) ? "" : this.text;
            // String.compareTo is case-sensitive and ordinal by UTF-16 unit. The cell's formatted
            // text is compared, so as text "10" is less than "9".
            switch(operator) {
                default: ok=false;break;
                case GET: if (val.compareTo(text)<0) ok=false;break;
                case LT: if (val.compareTo(text)>=0) ok=false;break;
                case LE: if (val.compareTo(text)>0) ok=false;break;
                case EQ: if (val.compareTo(text)!=0) ok=false;break;
                case NOT_EQ: if (val.compareTo(text)==0) ok=false;break;
                case GT: if (val.compareTo(text)<=0) ok=false;break;
            }

            return ok;
        }


        // ColumnFilter impl
        public boolean matches(j c, at bbook) {
            boolean match = true;
            
            // FILTER_DEFAULT, and any type not listed below, matches every cell.
            if (_type == FILTER_DEFAULT)
                return true;    // no filter

            switch(_type) {
                // numeric filter
                case FILTER_DOUBLE:
                case FILTER_SINGLE:
                    match = matchesNumber(c);
                    break;
                case FILTER_STRING:
                    match = matchesText(c, bbook);
                    break;
                case FILTER_BOOL_ERROR:
                    match=  matchesCellValue(c);
                    break;
                case FILTER_BLANKS:
                    match = isBlank(c);
                    break;
                case FILTER_NON_BLANK:
                    match = isNonBlank(c);
                    break;
            }

            return match;
        }

        public int getColumn() {
            return _col;
        }

        /**
         * Field order and widths must match writeTo exactly; the stream has no tags.
         */
        public void readFrom(RandomAccessFile in) throws IOException {
            int val = in.readInt();
            _col = val;

            val = in.readInt();
            this._type = val;

            val = in.readInt();
            this.operator = val;

            double v = in.readDouble();
            this.value = v;

            byte b = in.readByte();
            if (b != 0)
                this.matchBlanks = true;
            else
                this.matchBlanks = false;

            b = in.readByte();
            if (b != 0)
                this.flag = true;
            else
                this.flag = false;


            int l = in.readInt();
            // writeTo writes 0 for both null and empty text, so an empty text reads back as null.
            if (l <= 0)
                this.text = null;
            else {
                StringBuilder sb = new StringBuilder(l);

                for(int i=0;i<l;i++) {
                    char c = in.readChar();
                    sb.append(c);
                }

                this.text = sb.toString();
            }
        }

        public void writeTo(RandomAccessFile out) throws IOException {
            out.writeInt(_col);
            out.writeInt(_type);

            out.writeInt(this.operator);
            out.writeDouble(this.value);

            out.writeByte((matchBlanks) ? 1 : 0);
            out.writeByte((flag) ? 1 : 0);

            // writeChar writes one 2-byte UTF-16 unit per char, which matches readChar in
            // readFrom.
            if (text != null) {
                int l = text.length();
                if (l < 0)
                    l = 0;

                out.writeInt(l);
                if (l > 0) {
                    for(int i=0;i<l;i++) {
                        char c = text.charAt(i);
                        out.writeChar(c);
                    }
                }
            }
            else {
                out.writeInt(0);
            }
        }

        public int getRecordSize() {
            int l = 0;

            if (text != null) {
                l = text.length();
                if (l < 0)
                    l = 0;
            }

            // Bytes written by writeTo: three ints and the text length (4*4), two flag bytes, one
            // double, and 2 bytes per char. An empty text gives 26; the text "abc" gives 32.
            // Containers use this value as the length prefix of the criterion.
            return 4*4+1*2+8+l*2;
        }

        public boolean isDynamic() {
            return false;
        }

        public void recalculate(am sheet, int col, int top, int bot) {
            // empty
        }
    }



    /**
     * A filter on a column with a list of criteria (any of them may match)
     * or an above/below average rule.
     */
    public static class MultiCriteriaFilter implements ColumnFilter {
        protected int _col = -1;
        protected int _type = CriterionFilter.FILTER_DEFAULT;

        // 0 = criteria, 1 = above average, 2 = below average
        protected int dynamicType = 0;

        protected boolean enabled = true;

        protected double average = Double.NaN;

        protected AutoFilter12Record record;

        /*
         * list of children filters
         */
        ArrayList<CriterionFilter> _filters = new ArrayList<>();


        public MultiCriteriaFilter() {
            record = null;
        }

        public void setRecord(AutoFilter12Record a) {
            record = a;
        }

        public AutoFilter12Record getRecord() {
            return null;
        }

        /**
         * Adds a new criterion to the filter
         * @param c
         */
        public void addCriterion(CriterionFilter c) {
            if (c == null)
                return;

            _filters.add(c);
        }

        public int kind() {
            return 2;

        }

        /**
         * Gets a criterion at the specified index.
         * @param idx
         * @return  criterion object, or null if out of range
         */
        public CriterionFilter getCriterion(int idx) {
            if (idx < 0 || idx >= _filters.size())
                return null;
            CriterionFilter f =  _filters.get(idx);
            return f;
        }

        /**
         * Gets number of criteria in this filter
         * @return
         */
        public int getCriterionCount() {
            return _filters.size();
        }

        /**
         * Gets/configures the type of column filter (FILTER_DOUBLE, FILTER_STRING, etc)
         * @param type
         */
        public void setType(int type) {
            _type = type;
        }

        /**
         * Gets the type for this column filter
         *
         * @return the FILTER_* type of this column filter
         */
        public int getType() {
            return _type;
        }

        /**
         * Gets/configures the dynamic type of column filter
         * @param type
         */
        public void setDynamicType(int type) {
            dynamicType = type;
        }

        /**
         * Gets the dynamic kind for this column filter
         *
         * @return 0 = criteria, 1 = above average, 2 = below average
         */
        public int getDynamicType() {
            return dynamicType;
        }

        public void setEnabled(boolean e) {
            enabled = e;
        }

        public int getColumn() {
            return _col;
        }

        public void setColumn(int col) {
            _col = col;
        }
        
        private boolean matchesAny(j c, at bbook) {
            // Criteria are ORed. With no criteria, or only null ones, every cell matches. Worked
            // example with criteria EQ 1 and EQ 2: a cell of 2 matches.
            boolean match = true;

            int fc = _filters.size();
            for(int f=0;f<fc;f++) {
                CriterionFilter c1 = _filters.get(f);
                if ( c1 == null)
                    continue;

                match = c1.matches(c, bbook);
                if (match)
                    break;
            }
            return match;
        }

        /**
         * Check if a cell value is below an average
         * only use for numeric cell
         * @param c
         * @return
         */
        private boolean isBelowAverage(j c) {
            boolean match = true;

            // NaN means recalculate found no numeric cell, or never ran.
            if (Double.isNaN(average))
                return true; // somehow this field as not been re-calculated

            if (c == null) {
                return false;
            } else {
                double val;

                try {
                   val = c.bOK();
                } catch (Throwable t) {
                    return false;
                }

                // A value equal to the average is neither below nor above it.
                if (val >= average)
                    match = false;
            }
            return match;
        }

        /**
         * Check if a cell value is above an average
         * only use for numeric cell
         * @param c
         * @return
         */
        private boolean isAboveAverage(j c) {
            boolean match = true;

            if (Double.isNaN(average))
                return true; // somehow this field as not been re-calculated

            if (c == null) {
                return false;
            } else {
                double val;

                try {
                   val = c.bOK();
                } catch (Throwable t) {
                    return false;
                }

                if (val <= average)
                    match = false;
            }
            return match;
        }

        // ColumnFilter impl

        public boolean matches(j c, at bbook) {            
            boolean match = true;

            // Criteria and average rules apply only when _type is 0 and the filter is enabled;
            // anything else passes every cell.
            if (!enabled || _type != 0)
                return true;

            switch(dynamicType) {
                case 0: match = matchesAny(c, bbook);break;
                case 1: match = isAboveAverage(c);break;       // above average
                case 2: match = isBelowAverage(c) ;break;       // below average
                // An unknown dynamic type falls back to the criteria list.
                default : match = matchesAny(c, bbook);break;
            }            

            return match;
        }
        

        public void readFrom(RandomAccessFile in) throws IOException {
            _col = in.readInt();
            _type = in.readInt();
            this.dynamicType = in.readInt();

            // The read byte is boxed; b == 0 compares the unboxed value.
            Byte b = in.readByte();

            if (b == 0)
                this.enabled = false;
            else
                this.enabled = true;

            int cf = in.readInt();

            _filters.clear();

            for (int f = 0; f < cf; f++) {
                // read a filter
                int l = in.readInt();

                // smaller than an empty criterion record
                if (l <= 0 || l < 26)
                    continue;

                // Each criterion is read in place right after its length prefix.
                CriterionFilter cb = new CriterionFilter(); // points to filter base record
                cb.readFrom(in);

                // add to filter list
                _filters.add(cb);
            }
        }

        public void writeTo(RandomAccessFile out) throws IOException {
            out.writeInt(_col);
            out.writeInt(_type);
            out.writeInt(this.dynamicType);

            out.writeByte((enabled) ? 1 : 0);

            int cf = _filters.size();
            out.writeInt(cf);

            for (int f = 0; f < cf; f++) {
                CriterionFilter c = _filters.get(f);
                if (c == null) {
                    // Writing length 0 for a null slot keeps the written count equal to the number
                    // of slots read back.
                    out.writeInt(0);
                    continue;
                }
                int l = c.getRecordSize();
                out.writeInt(l);

                c.writeTo(out);
            }
        }

        public int getBaseSize() {
            // Column, type and dynamic type (3 ints), the enabled byte, and the criterion count
            // int: 17 bytes.
            return 4*4+1;
        }

        public int getRecordSize() {
            int l = getBaseSize();

            int cf = _filters.size();

            for (int f = 0; f < cf; f++) {
                CriterionFilter c = _filters.get(f);
                // Every criterion slot has a 4-byte length prefix, and so does a null one, which
                // writeTo writes as length 0.
                l += 4;
                l = (c == null) ? l : (l + c.getRecordSize());
            }

            return l;
        }

        public boolean isDynamic() {
            boolean dy = false;
            switch(this.dynamicType) {
                // dynamic filter
                case 1: // above average
                case 2: // below average
                    dy = true;
                    break;
            }
            return dy;
        }

        public void recalculate(am sheet, int col, int top, int bot) {
            if(!isDynamic())
                return;

            // recalculate the dynamic average value
            // should only apply on numeric cells
            if (sheet == null)
                return;

            int cnt = 0;
            double avg = 0;

            // bot is clamped to bSc()+1, and a negative bot means that bound too. A negative top
            // starts at row 0.
            int bt = sheet.bSc()+1;
            int i = top;
            if (i<0)
                i=0;

            int b = bot;
            if (b < 0)
                b = bt;
            if (b > bt)
                b = bt;

            for(;i<=b;i++) {
                ai r = sheet.Lr(i);
                if (r == null)
                    continue;

                j cel = r.Ln(col);
                if (cel == null)
                    continue;

                double val = 0;
                try {
                   val = cel.bOK();
                   avg +=val;
                   cnt++;
                } catch (Throwable t) {}
            }

            // Worked example with cell values 2, 4, 9: average 5, so above-average keeps 9 only.
            // Cells whose bOK() throws are not counted.
            if (cnt > 0)
                average = (avg/cnt);
            else
                average = Double.NaN;

            // get the numeric criterion value
            try {
				switch (dynamicType)
				{
					case 1: // above average
					case 2: // below average
					{
						// The average is also copied into the first criterion's value, 0 when
						// there is none, so it is written out with the criteria.
						CriterionFilter c = getCriterion(0); 
						if (c != null)
						{
							if ( Double.isNaN(average) )
								c.setValue(0);
							else
								c.setValue(average);
						}
						break;
					}
				}
            }
            catch (Throwable ex)
            {

            }

        }


    }
    
    /**
     * A filter combining 2 criteria with an AND or an OR rule
     */
    public static class CriteriaPairFilter implements ColumnFilter {
        protected int _col = 0;

        /*
         * One or 2 filter records linked into the filter
         */
        protected CriterionFilter first = null;
        protected CriterionFilter second = null;

        /**
         * Gets if compares combined using an AND rule
         */
        protected boolean and = true;

        protected AutoFilterRecord record;

        public CriteriaPairFilter() {
            first = second = null;
            and = true;
            record = null;
        }

        public void setRecord(AutoFilterRecord a) {
            record = a;
        }

        public AutoFilterRecord getRecord() {
            return null;
        }

        public int kind() {
            return 3;

        }

        public void setAnd(boolean mode) {
            and = mode;
        }

        public boolean isAnd() {
            return and;

        }

        public void setFirst(CriterionFilter f) {
            first = f;
        }

        public CriterionFilter getFirst() {
            return first;
        }

        public void setSecond(CriterionFilter s) {
            second = s;
        }

        public CriterionFilter getSecond() {
            return second;

        }

        public int getColumn() {
            return _col;
        }

        /**
         * The column is pushed to the criteria present at this call.
         */
        public void setColumn(int col) {
            _col = col;
            if (first != null) {
                first.setColumn(_col);
            }
            if (second != null) {
                second.setColumn(_col);
            }
        }

        // ColumnFilter impl
        public boolean matches(j c, at bbook) {
            boolean match = false;

            // In AND mode an absent criterion counts as matching, so with none the cell matches.
            if (and) {
                match = true;
                if (first != null)
                    if (!first.matches(c, bbook))
                        match = false;
                if (second != null)
                    if (!second.matches(c, bbook))
                        match = false;
            } else {
                // In OR mode an absent criterion counts as failing, so with none the cell never
                // matches.
                match = false;
                if (first != null)
                    match = first.matches(c, bbook);

                if (!match && second != null) {
                    match = second.matches(c, bbook);
                }
            }
            return match;

        }
        

        public void readFrom(RandomAccessFile in) throws IOException {
            int l;

            _col = in.readInt();

            byte val = in.readByte();

            if (val == 0)
                this.and = false;
            else
                this.and = true;

            l = in.readInt();
            // A length of 0 marks an absent criterion, as writeTo writes it.
            if (l == 0 && l < 26)
                this.first = null;
            else {
                this.first = new CriterionFilter();
                this.first.readFrom(in);
            }

            l = in.readInt();
            if (l == 0 && l < 26)
                this.second = null;
            else {
                this.second = new CriterionFilter();
                this.second.readFrom(in);
            }
        }

        public void writeTo(RandomAccessFile out) throws IOException {
            out.writeInt(_col);
            out.writeByte((and) ? 1 : 0);

            if (first == null)
                out.writeInt(0);
            else {
                int l = first.getRecordSize();
                out.writeInt(l);
                first.writeTo(out);
            }

            if (second == null)
                out.writeInt(0);
            else {
                int l = second.getRecordSize();
                out.writeInt(l);
                second.writeTo(out);
            }

        }

        public int getRecordSize() {
            int l = 0;

            // 5 = column int + and byte. Each criterion adds its 4-byte length prefix. Worked
            // example with first text "ab" and no second: 5 + 30 + 4 + 4 = 43.
            if (first == null)
                l = 5 + 4;
            else
                l = 5 + first.getRecordSize() + 4;

            if (second != null)
                l += second.getRecordSize() + 4;
            else
                l += 4;

            return l;

        }

        public boolean isDynamic() {
            return false;
        }

        public void recalculate(am sheet, int col, int top, int bot) {
            // empty
        }
    }


    /**
     * A top/bottom filter (either a count of items, or a percentage)
     */
    public static class Top10Filter implements ColumnFilter {
        protected int _col = -1;

        /**
         * Count to display:
         * <br/>- if mode is PERCENT,  value is a percentage 0 ... 100
         * <br>- otherwise, it is a value
         */
        protected int count = 10;

        /**
         * Threshold value computed by recalculate()
         */
        protected double threshold = Double.NaN;

        /**
         * Display top  or bottom count items ?
         */
        protected boolean topMode = true;

        /**
         * Percentage filter ? (otherwise it is a top/bottom value filter)
         */
        protected boolean percent = false;

        public int getColumn() {
            return _col;
        }

        public void setColumn(int col) {
            _col = col;
        }

        /**
         * Change Top/bottom count to display
         * @param value: count (either % from 0...100, or any count)
         */
        public void setCount(int value) {
            count = value;
        }

        /**
         * Get Top/bottom count to display
         * @return integer value, last value specified with setCount()
         */
        public int getCount() {
            return count;
        }

        /**
         * Get if percent mode is selected
         * @return true is percent mode
         */
        public boolean isPercent() {
            return percent;
        }

        /**
         * Get if Top/bottom mode is selected
         * @return true is top mode
         */
        public boolean isTop() {
            return topMode;
        }

        /**
         * Set percent mode
         * @param value
         */
        public void setPercent(boolean value) {
            percent = value;
        }

        /**
         * Set top/bottom mode
         * @param value
         */
        public void setTop(boolean value) {
            topMode = value;
        }

        // ColumnFilter impl

        public boolean matches(j c, at bbook) {
            boolean match = true;

            // NaN means not yet computed and lets every cell match. Otherwise a missing cell, or
            // one whose bOK() throws, never matches.
            if (! Double.isNaN(threshold)) {
                if (c == null) {
                    return false;
                } else {
                    double val;

                    try {
                       val = c.bOK();
                    } catch (Throwable t) {
                        return false;
                    }

                    if (topMode) {
                        if (val >= threshold)
                            match = true;
                        else
                            match = false;
                    } else {
                        if (val <= threshold)
                            match = true;
                        else
                            match = false;
                    }
                }
            }
            return match;
        }
        

        public void readFrom(RandomAccessFile in) throws IOException {
            int l;

            _col = in.readInt();

            l = in.readInt();
            this.count = l;

            // Any nonzero byte reads as true.
            byte val = in.readByte();

            if (val == 0)
                topMode = false;
            else
                topMode = true;

            val = in.readByte();
            if (val == 0)
                percent = false;
            else
                percent = true;

            // The threshold is stored with the filter, so a read filter matches as it did when
            // written, until the next recalculate.
            double v = in.readDouble();
            threshold = v;
        }

        public void writeTo(RandomAccessFile out) throws IOException {
            out.writeInt(_col);
            out.writeInt(count);
            out.writeByte((topMode) ? 1 : 0);
            out.writeByte((percent) ? 1 : 0);
            out.writeDouble(threshold);
        }

        public int getRecordSize() {
            // 4 (column) + 4 (count) + 1 (top flag) + 1 (percent flag) + 8 (threshold) = 18 bytes,
            // as written by writeTo.
            return 18;
        }

        public boolean isDynamic() {
            // Always dynamic, so FilterRange recomputes the threshold before every evaluateRow and
            // applyFilters.
            return true;
        }

        /**
         * Keeps top descending, for bottom mode, so index 0 holds the largest kept value. Worked
         * example with count 2 and values 4, 7, 1: [4], [7,4], then [7,4,1] is trimmed to [4,1].
         * The threshold becomes 4, and cells <= 4 match.
         */
        private void insertDescending(double value, ArrayList<Double> top) {
            int l = top.size();

            // insert based on value

            if (l == 0)
                top.add(value);
            else if (l == 1) {
                // special case
                double val1 = top.get(0);
                if (val1 < value)
                    top.add(0, value);
                else if (val1 > value)
                    top.add(value);
                else if (!percent) // not percent, can be duplicated
                    top.add(value);
                // percent mode, just ignores it
                if (!percent && top.size() > this.count)
                    top.remove(0);
            }
            else {
                int start = 0;
                int end = l - 1;

                int idx;
                for (;;) {
                    idx = (start + end) / 2 + 1;
                    double val = top.get(idx);
                    if (val < value) {
                        end = idx - 1;
                        idx = start;
                    }
                    else if (val > value) {
                        start = idx;
                    }
                    else {
                        // same value
                        if (!percent) {// duplicate allowed
                            // An equal value in count mode stops the search at the equal entry, so
                            // the new value is inserted beside it. Duplicates do take a place in
                            // the count.
                            break;
                        }
                        else
                            return; // no duplicates allowed in percent mode

                    }
                    if (idx >= end) {
                        idx = end;
                        break;
                    }
                }

                // idx now points to the indice on each side of value
                double v = top.get(idx);
                // The search ends on a neighbour of value; step past it when it is larger, so the
                // descending order holds.
                if (v > value)
                    idx++; // add after index
                else if (v == value) {
                    // duplicate, ignore it
                    if (percent) // allow duplication in not percent mode
                        return;
                }
                top.add(idx, value);
                // Count mode keeps at most count values: once the list already held count entries,
                // the one at index 0 is dropped. In top mode that is the smallest, so index 0 is
                // always the cutoff for the top count values.
                if (!percent && l >= this.count)
                    top.remove(0);
            }
        }

        /**
         * Keeps top ascending, for top mode. Worked example with count 3 and cell values 5, 1, 8,
         * 3: [5], [1,5], [1,5,8], then [1,3,5,8] is trimmed to [3,5,8]. The threshold becomes 3.
         */
        private void insertAscending(double value, ArrayList<Double> top) {
            int l = top.size();

            // insert based on value

            if (l == 0)
                top.add(value);
            else if (l == 1) {
                // special case
                double val1 = top.get(0);
                if (val1 > value)
                    top.add(0, value);
                else if (val1 < value)
                    top.add(value);
                else if (!percent) // not percent, can be duplicated
                    top.add(value);
                // percent mode, just ignores it
                if (!percent && top.size() > this.count)
                    top.remove(0);
            }
            else {
                int start = 0;
                int end = l - 1;

                int idx;
                for (;;) {
                    idx = (start + end) / 2 + 1;
                    double val = top.get(idx);
                    if (val > value) {
                        end = idx - 1;
                        idx = start;
                    }
                    else if (val < value) {
                        start = idx;
                    }
                    else {
                        // same value
                        if (!percent) {// duplicate allowed
                            break;
                        }
                        else
                            return; // no duplicates allowed in percent mode

                    }
                    if (idx >= end) {
                        idx = end;
                        break;
                    }
                }

                // idx now points to the indice on each side of value
                double v = top.get(idx);
                // Step past a smaller neighbour, so the ascending order holds.
                if (v < value)
                    idx++; // add after index
                else if (v == value) {
                    // duplicate, ignore it
                    if (percent) // allow duplication in not percent mode
                        return;
                }
                top.add(idx, value);
                if (!percent && l >= this.count)
                    top.remove(0);
            }
        }

        public void recalculate(am sheet, int col, int top, int bot) {
            if (sheet == null)
                return;

            // A zero or negative count leaves the threshold unchanged.
            if (count <= 0)
                return;

            ArrayList<Double> topcell = new ArrayList<>();
            if (sheet == null)
                return;

            int bt = sheet.bSc()+1;
            int i = top;
            if (i<0)
                i=0;

            int b = bot;
            if (b < 0)
                b = bt;
            if (b > bt)
                b = bt;

            // The bounds are inclusive. Cells whose bOK() throws are left out of the list.
            for(;i<=b;i++) {
                ai r = sheet.Lr(i);
                if (r == null)
                    continue;

                j cel = r.Ln(col);
                if (cel == null)
                    continue;

                try {
                   double val = cel.bOK();

                   if (topMode)
                       insertAscending(val, topcell);    // top mode
                   else
                       insertDescending(val, topcell); // bottom mode
                } catch (Throwable t) {
                }
            }

            // get the numeric criterion value
            if (!percent) {
                if (topcell.size() > 0) {
                    // If no cell gave a number, threshold keeps its previous value, which is NaN
                    // on a new filter; matches() then lets every cell through.
                    threshold = topcell.get(0); // first value set
                }
            }
            else {
                if (topcell.size() > 0) {
                    // percentage to keep
                    if (count > 100)
                        count = 100;
                    if (count < 0)
                        count = 0;

                    int l = topcell.size();
                    // Percent mode keeps each distinct value once and never trims, so the index is
                    // taken from the end of the sorted list. Integer division applies. Worked
                    // example with 10 distinct values 1..10 in top mode and count 30: idx = 10 -
                    // 30*10/100 = 7, the threshold is 8, and 8..10 match.
                    int idx = l - (count*l / 100);
                    if (idx < 0)
                        idx = 0;
                    if (idx > l-1)
                        idx = l-1;
                    double val = topcell.get(idx);
                    threshold = val;
                }
            }
        }

        /**
         * Gets current threshold value
         */
        public double getThreshold() {
            return this.threshold;
        }

        public int kind() {
            return 1;

        }
    }
}
