package org.apache.poi.hssf.record.formula.c;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ai;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.e;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.s;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.record.formula.eval.y;

/**
 * The values of one field of a database range, taken from the records that meet a criteria range,
 * as the database functions (DAVERAGE, DSTDEV, DVAR...) read them. The first row of the database
 * and of the criteria holds the field names. Each further criteria row is a set of conditions that
 * must all hold; a record is taken when any row holds. For example the criteria
 * <pre>
 *   Age  | Name
 *   &gt;30  |
 *        | B*
 * </pre>
 * takes the records older than 30 and those whose name starts with B.
 * <p>
 * The class also holds the two comparisons the lookup functions search with: eCY finds an equal
 * value, eDd a value that is not greater.
 */
public class bq implements ValueVector {

    /**
     * A comparison of a listed value with the value looked for.
     */
    public static final class a {

        private final boolean _orLess;

        private a(boolean orLess) {
            _orLess = orLess;
        }

        /** Text compares without regard to case. */
        public boolean cq(String listValue, String findValue) {
            int cmp = listValue.compareToIgnoreCase(findValue);
            return _orLess ? cmp <= 0 : cmp == 0;
        }

        /** FALSE is less than TRUE. */
        public boolean n(boolean listValue, boolean findValue) {
            int cmp = (listValue ? 1 : 0) - (findValue ? 1 : 0);
            return _orLess ? cmp <= 0 : cmp == 0;
        }

        public boolean k(double listValue, double findValue) {
            return _orLess ? listValue <= findValue : listValue == findValue;
        }
    }

    /** Finds an equal value. */
    public static final a eCY = new a(false);

    /** Finds a value that is not greater than the one looked for. */
    public static final a eDd = new a(true);

    private final List<ao> _values = new ArrayList<ao>();

    /**
     * @param database the database range, field names in its first row
     * @param field    the field: its name, or its 1-based column number in the database
     * @param criteria the criteria range, field names in its first row
     * @throws EvaluationException #VALUE! when the field or a criteria field name is not in the
     *                             database
     */
    public bq(ValueVector database, k field, ValueVector criteria) throws EvaluationException {
        int fieldColumn = findColumn(database, field);
        int critRows = criteria.bhf();
        int critCols = criteria.bhg();
        // for each criteria column, the database column it tests
        int[] critColumns = new int[critCols];
        for (int c = 0; c < critCols; c++) {
            ao name = criteria.getValueAt(0, c);
            critColumns[c] = (name instanceof ai) ? findColumn(database, name) : -1;
        }
        for (int r = 1; r < database.bhf(); r++) {
            if (matches(database, r, criteria, critRows, critColumns)) {
                _values.add(database.getValueAt(r, fieldColumn));
            }
        }
    }

    private static boolean matches(ValueVector database, int record, ValueVector criteria, int critRows, int[] critColumns)
            throws EvaluationException {
        if (critRows < 2) {
            // a criteria range with names only takes every record
            return true;
        }
        for (int cr = 1; cr < critRows; cr++) {
            boolean all = true;
            for (int cc = 0; cc < critColumns.length && all; cc++) {
                ao condition = criteria.getValueAt(cr, cc);
                if (condition == null || condition == e.eBu || condition == s.eBL) {
                    continue;
                }
                if (critColumns[cc] < 0) {
                    throw EvaluationException.bhk();
                }
                if (condition instanceof j) {
                    throw new EvaluationException((j) condition);
                }
                all = CountIfFunction.buildCriteria(condition).matches(database.getValueAt(record, critColumns[cc]));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static int findColumn(ValueVector database, k field) throws EvaluationException {
        if (field instanceof x) {
            int col = (int) Math.floor(((y) field).bhi()) - 1;
            if (col < 0 || col >= database.bhg()) {
                throw EvaluationException.bhk();
            }
            return col;
        }
        if (field instanceof ai) {
            String name = ((ai) field).bfF().trim();
            for (int c = 0; c < database.bhg(); c++) {
                ao header = database.getValueAt(0, c);
                if (header instanceof ai && ((ai) header).bfF().trim().equalsIgnoreCase(name)) {
                    return c;
                }
            }
        }
        if (field instanceof j) {
            throw new EvaluationException((j) field);
        }
        throw EvaluationException.bhk();
    }

    /**
     * @return the number of a taken record's field, NaN when the field holds no number
     */
    @Override
    public double getDouble(int index) throws EvaluationException {
        ao value = _values.get(index);
        if (value instanceof x) {
            return ((x) value).bhi();
        }
        if (value instanceof j) {
            throw new EvaluationException((j) value);
        }
        return Double.NaN;
    }

    @Override
    public ao getValue(int index) {
        return _values.get(index);
    }

    @Override
    public boolean Ei(int index) {
        return false;
    }

    @Override
    public boolean Ej(int index) {
        return false;
    }

    @Override
    public int getLength() {
        return _values.size();
    }

    @Override
    public int bhf() {
        return _values.size();
    }

    @Override
    public int bhg() {
        return 1;
    }

    @Override
    public double getDoubleAt(int row, int column) throws EvaluationException {
        return getDouble(row);
    }

    @Override
    public ao getValueAt(int row, int column) {
        return getValue(row);
    }

    @Override
    public boolean fo(int row, int column) {
        return false;
    }

    @Override
    public boolean fp(int row, int column) {
        return false;
    }
}
