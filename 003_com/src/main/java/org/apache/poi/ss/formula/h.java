/*
 * Computes formula results for a workbook by running each formula's parsed tokens on an operand
 * stack. evaluate returns plain cell values at once; for a formula cell it checks the cache, marks
 * the cell in progress, runs the tokens through runTokens and dereference, and caches the result.
 * Reference tokens become RefEval and AreaEval objects that read cells only when asked, through
 * cellValue and back into evaluate, so dependencies are computed on demand. Operators go to
 * operate, and functions go to FunctionTable through invoke and call. Cached results hold until
 * clearAllCachedResultValues, notifyUpdateCell or recalculateAll empties the cache.
 */
package org.apache.poi.ss.formula;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.poi.hssf.record.formula.Area3DPtg;
import org.apache.poi.hssf.record.formula.AreaPtg;
import org.apache.poi.hssf.record.formula.ArrayPtg;
import org.apache.poi.hssf.record.formula.AttrPtg;
import org.apache.poi.hssf.record.formula.BoolPtg;
import org.apache.poi.hssf.record.formula.FuncPtg;
import org.apache.poi.hssf.record.formula.IntPtg;
import org.apache.poi.hssf.record.formula.MemPtg;
import org.apache.poi.hssf.record.formula.MissingArgPtg;
import org.apache.poi.hssf.record.formula.NamePtg;
import org.apache.poi.hssf.record.formula.NameXPtg;
import org.apache.poi.hssf.record.formula.NumberPtg;
import org.apache.poi.hssf.record.formula.OperatorPtg;
import org.apache.poi.hssf.record.formula.ParenthesisPtg;
import org.apache.poi.hssf.record.formula.Ref3DPtg;
import org.apache.poi.hssf.record.formula.RefErrorPtg;
import org.apache.poi.hssf.record.formula.RefPtg;
import org.apache.poi.hssf.record.formula.StringPtg;
import org.apache.poi.hssf.record.formula.as;
import org.apache.poi.hssf.record.formula.c.FreeRefFunction;
import org.apache.poi.hssf.record.formula.c.Function;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ah;
import org.apache.poi.hssf.record.formula.eval.ai;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.d;
import org.apache.poi.hssf.record.formula.eval.e;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.record.formula.eval.y;
import org.apache.poi.hssf.record.formula.eval.z;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

/**
 * Evaluates the formulas of a workbook: it runs the tokens of a formula on a stack, reads the
 * cells they refer to (evaluating their formulas first) and calls the worksheet functions. The
 * results are stored in the formula cells as their cached values.
 */
public final class h {

    private final an book;
    /** Results of the formula cells evaluated since the last change. */
    private final Map<org.apache.poi.hssf.usermodel.f, ao> cache = new IdentityHashMap<org.apache.poi.hssf.usermodel.f, ao>();
    /**
     * Cells whose formula is running right now. Meeting one of them again means its formula
     * depends on itself, and evaluate returns ak.eBS for that read.
     */
    private final Set<org.apache.poi.hssf.usermodel.f> inProgress = new HashSet<org.apache.poi.hssf.usermodel.f>();
    /** Formulas of the last recalculation that call functions the evaluator does not have. */
    private int unsupported;

    public h(an book) {
        this.book = book;
    }

    /** Forgets all results, so the next evaluation reads every formula again. */
    public void clearAllCachedResultValues() {
        // Needed after cells change without notifyUpdateCell, because evaluate otherwise keeps
        // returning the old cached results.
        cache.clear();
    }

    /** A cell changed: results that may depend on it are forgotten and its own formula runs. */
    public void notifyUpdateCell(org.apache.poi.hssf.usermodel.f cell) {
        // The whole cache is emptied, not only the dependents, so any cell read later is
        // recomputed; for a non-formula cell this clearing is all that happens.
        cache.clear();
        if (cell != null && cell.big() == org.apache.poi.hssf.usermodel.f.CELL_TYPE_FORMULA)
            storeResult(cell, evaluate(cell));
    }

    /**
     * Evaluates every formula of the workbook and stores the results in the cells. Returns how
     * many formulas use functions the evaluator does not have, or refer to themselves.
     */
    public int recalculateAll() {
        // Starting from an empty cache, each formula runs at most once per pass: a formula already
        // computed as another one's dependency is taken from the cache.
        cache.clear();
        unsupported = 0;
        for (int s = 0; s < book.bmh(); s++) {
            aj sheet = book.FP(s);
            for (Iterator<af> rows = sheet.blT(); rows.hasNext();) {
                af row = rows.next();
                for (Iterator<org.apache.poi.hssf.usermodel.f> cells = row.blE(); cells.hasNext();) {
                    org.apache.poi.hssf.usermodel.f cell = cells.next();
                    if (cell.big() != org.apache.poi.hssf.usermodel.f.CELL_TYPE_FORMULA)
                        continue;
                    ao result = evaluate(cell);
                    // Matched by identity: only the NOT_IMPLEMENTED instance and ak.eBS are
                    // counted, not j.NAME_INVALID, even though it carries the same code.
                    if (result == NOT_IMPLEMENTED || result == ak.eBS)
                        unsupported++;
                    storeResult(cell, result);
                }
            }
        }
        return unsupported;
    }

    /** Puts a result into the cell as its cached value. */
    private static void storeResult(org.apache.poi.hssf.usermodel.f cell, ao result) {
        // Each result class has its own setter: x through ab, f through hm, ah through c, and j as
        // its error code byte through ai. Blank (e.eBu) stores 0.0, and any other result leaves
        // the cell untouched.
        if (result instanceof x)
            cell.ab(((x) result).bhi());
        else if (result instanceof f)
            cell.hm(((f) result).asz());
        else if (result instanceof ah)
            cell.c(new org.apache.poi.hssf.usermodel.ae(((ah) result).bfF()));
        else if (result instanceof j)
            cell.ai((byte) ((j) result).getErrorCode());
        else if (result == e.eBu)
            cell.ab(0.0);
    }

    /** The #NAME? a formula gives when it calls a function the evaluator does not have. */
    private static final j NOT_IMPLEMENTED = new NameError();

    /**
     * A separate subclass gives an instance distinct from j.NAME_INVALID, so recalculateAll can
     * spot unsupported functions by identity. It still carries code 0x1D, which errorOf maps back
     * to NAME_INVALID.
     */
    private static final class NameError extends j {
        NameError() {
            super(0x1D);
        }
    }

    /** The value of a cell: for a formula, its evaluated result. */
    public ao evaluate(org.apache.poi.hssf.usermodel.f cell) {
        // A null cell reads as blank, the same as a blank cell.
        if (cell == null)
            return e.eBu;
        // Non-formula types return at once; only formula cells fall through to the cache and the
        // token run.
        switch (cell.big()) {
            case org.apache.poi.hssf.usermodel.f.CELL_TYPE_NUMERIC:
                return new x(cell.bil());
            case org.apache.poi.hssf.usermodel.f.CELL_TYPE_STRING:
                return new ah(cell.bio().getString());
            case org.apache.poi.hssf.usermodel.f.CELL_TYPE_BOOLEAN:
                return f.hj(cell.biq());
            case org.apache.poi.hssf.usermodel.f.CELL_TYPE_ERROR:
                return errorOf(cell.bir());
            case org.apache.poi.hssf.usermodel.f.CELL_TYPE_BLANK:
                return e.eBu;
        }
        ao cached = cache.get(cell);
        if (cached != null)
            return cached;
        // add fails when this cell is already being evaluated higher up the call chain, which is a
        // circular reference. That inner read gets ak.eBS and is not cached, though the outer
        // result built from it is.
        if (!inProgress.add(cell))
            return ak.eBS;
        ao result;
        try {
            int sheetIndex = book.f(cell.getSheet());
            // srcRow and srcCol are the formula cell's own position, used later when references
            // are reduced to one value.
            as[] ptgs = ((org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate) cell.biu()).bfD().aZq();
            result = evaluateTokens(ptgs, sheetIndex, cell.bie(), cell.bif());
        } catch (StackOverflowError e) {
            result = ak.eBS;
        } finally {
            // Removed in finally, so a thrown error does not leave the cell marked and make later
            // reads of it look circular.
            inProgress.remove(cell);
        }
        // The result is cached even when it is an error value.
        cache.put(cell, result);
        return result;
    }

    static j errorOf(int code) {
        // Maps a stored error code to its shared j constant: 0x07 gives DIV_ZERO, and any unknown
        // code gives VALUE_INVALID.
        switch (code) {
            case 0x00: return j.NULL_INTERSECTION;
            case 0x07: return j.DIV_ZERO;
            case 0x0F: return j.VALUE_INVALID;
            case 0x17: return j.REF_INVALID;
            case 0x1D: return j.NAME_INVALID;
            case 0x24: return j.NUM_ERROR;
            case 0x2A: return j.NA;
        }
        return j.VALUE_INVALID;
    }

    private ao evaluateTokens(as[] ptgs, int sheetIndex, int srcRow, int srcCol) {
        // The final operand may still be a reference, so it is reduced to one value at the formula
        // cell; an EvaluationException becomes its error value.
        k result = runTokens(ptgs, sheetIndex, srcRow, srcCol);
        try {
            return dereference(result, srcRow, srcCol);
        } catch (EvaluationException ex) {
            return ex.bhm();
        }
    }

    /** Runs the tokens on a stack and returns the operand left on top, not dereferenced. */
    private k runTokens(as[] ptgs, int sheetIndex, int srcRow, int srcCol) {
        // Tokens are in postfix order: each operand is pushed, and each operator or function pops
        // its arguments and pushes its result.
        Stack<k> stack = new Stack<k>();
        for (int i = 0; i < ptgs.length; i++) {
            as ptg = ptgs[i];
            if (ptg instanceof AttrPtg) {
                AttrPtg attr = (AttrPtg) ptg;
                // An attribute token marked as sum applies SUM (index 4) to the single operand on
                // top; every other attribute token is skipped.
                if (attr.isSum()) {
                    k arg = stack.pop();
                    stack.push(invoke(4, new k[] { arg }, sheetIndex, srcRow, srcCol));
                }
                continue;
            }
            // These tokens push nothing; the operands around them already carry the values.
            if (ptg instanceof MemPtg || ptg instanceof ParenthesisPtg)
                continue;
            if (ptg instanceof FuncPtg) {
                FuncPtg fp = (FuncPtg) ptg;
                k[] args = new k[fp.getNumberOfOperands()];
                // Popping into the last slot first puts the first argument in args[0]: for the
                // tokens 7, 2, SUBTRACT, args is {7, 2} and the result is 5.
                for (int a = args.length - 1; a >= 0; a--)
                    args[a] = stack.pop();
                // External calls carry the add-in name as their first operand, which
                // invokeExternal uses to find the function.
                if (fp.isExternalFunction())
                    stack.push(invokeExternal(args, sheetIndex, srcRow, srcCol));
                else
                    stack.push(invoke(fp.getFunctionIndex(), args, sheetIndex, srcRow, srcCol));
                continue;
            }
            if (ptg instanceof OperatorPtg) {
                OperatorPtg op = (OperatorPtg) ptg;
                k[] args = new k[op.getNumberOfOperands()];
                for (int a = args.length - 1; a >= 0; a--)
                    args[a] = stack.pop();
                stack.push(operate(op, args, sheetIndex, srcRow, srcCol));
                continue;
            }
            stack.push(operandOf(ptg, sheetIndex));
        }
        // The operand on top is the formula's value; anything left below it is ignored.
        return stack.pop();
    }

    /** The single value of an operand at the formula's cell. */
    private static ao dereference(k value, int srcRow, int srcCol) throws EvaluationException {
        // References and areas are read at the formula's cell through z.a. A blank result becomes
        // x(0), so a formula pointing at an empty cell yields 0 rather than blank.
        if (value instanceof ae || value instanceof b) {
            ao v = z.a(value, srcRow, srcCol);
            return v == e.eBu ? new x(0) : v;
        }
        // An array constant yields its top-left element, through fl(0, 0).
        if (value instanceof d)
            return ((d) value).fl(0, 0);
        return (ao) value;
    }

    private k operandOf(as ptg, int sheetIndex) {
        if (ptg instanceof IntPtg)
            return new x(((IntPtg) ptg).getValue());
        if (ptg instanceof NumberPtg)
            return new x(((NumberPtg) ptg).getValue());
        if (ptg instanceof StringPtg)
            return new ah(((StringPtg) ptg).getValue());
        if (ptg instanceof BoolPtg)
            return f.hj(((BoolPtg) ptg).getValue());
        if (ptg instanceof org.apache.poi.hssf.record.formula.s)
            return errorOf(((org.apache.poi.hssf.record.formula.s) ptg).getErrorCode());
        if (ptg instanceof MissingArgPtg)
            return org.apache.poi.hssf.record.formula.eval.s.eBL;
        if (ptg instanceof RefErrorPtg)
            return j.REF_INVALID;
        if (ptg instanceof Ref3DPtg) {
            Ref3DPtg r = (Ref3DPtg) ptg;
            // The token's extern sheet index is mapped through book.FT; a negative result gives
            // REF_INVALID.
            int s = book.FT(r.getExternSheetIndex());
            if (s < 0)
                return j.REF_INVALID;
            return new RefEval(s, r.getRow(), r.getColumn());
        }
        if (ptg instanceof RefPtg) {
            RefPtg r = (RefPtg) ptg;
            // A reference with no sheet of its own is on the formula's sheet.
            return new RefEval(sheetIndex, r.getRow(), r.getColumn());
        }
        if (ptg instanceof Area3DPtg) {
            Area3DPtg a = (Area3DPtg) ptg;
            int s = book.FT(a.getExternSheetIndex());
            if (s < 0)
                return j.REF_INVALID;
            return new AreaEval(s, a.aXz(), a.aWD(), a.aXA(), a.aWE());
        }
        if (ptg instanceof AreaPtg) {
            AreaPtg a = (AreaPtg) ptg;
            return new AreaEval(sheetIndex, a.aXz(), a.aWD(), a.aXA(), a.aWE());
        }
        if (ptg instanceof NamePtg) {
            // A defined name with a single operand token becomes that operand directly. Otherwise
            // its tokens run as a small formula at position (0, 0), and the operand left on top,
            // possibly a reference, is used.
            as[] tokens = book.FS(((NamePtg) ptg).getIndex()).blh();
            if (tokens.length == 1 && !(tokens[0] instanceof OperatorPtg) && !(tokens[0] instanceof FuncPtg))
                return operandOf(tokens[0], sheetIndex);
            return runTokens(tokens, sheetIndex, 0, 0);
        }
        // The result is an ah, which is the form invokeExternal expects as an add-in name.
        if (ptg instanceof NameXPtg)
            return new ah(book.resolveNameXText((NameXPtg) ptg));
        if (ptg instanceof ArrayPtg) {
            ArrayPtg a = (ArrayPtg) ptg;
            // Array elements are converted one by one; an element of any other type becomes blank.
            ao[][] values = new ao[a.getRowCount()][a.getColumnCount()];
            for (int r = 0; r < values.length; r++) {
                for (int c = 0; c < values[r].length; c++) {
                    Object o = a.getValue(r, c);
                    if (o instanceof Double)
                        values[r][c] = new x((Double) o);
                    else if (o instanceof String)
                        values[r][c] = new ah((String) o);
                    else if (o instanceof Boolean)
                        values[r][c] = f.hj((Boolean) o);
                    else if (o instanceof ArrayPtg.ErrorCode)
                        values[r][c] = errorOf(((ArrayPtg.ErrorCode) o).code);
                    else
                        values[r][c] = e.eBu;
                }
            }
            return new d(values);
        }
        // Any token type not handled above throws.
        throw new RuntimeException("Unexpected formula token " + ptg);
    }

    // operators

    private k operate(OperatorPtg op, k[] args, int sheetIndex, int srcRow, int srcCol) {
        try {
            // Range yields the bounding area of both references.
            if (op == OperatorPtg.RANGE)
                return range(args[0], args[1]);
            if (op == OperatorPtg.UNION || op == OperatorPtg.INTERSECTION)
                return intersection(args[0], args[1]);
            if (op == OperatorPtg.CONCAT) {
                // Both sides are reduced to values before text() joins them.
                ao a = z.a(args[0], srcRow, srcCol);
                ao b2 = z.a(args[1], srcRow, srcCol);
                return new ah(text(a) + text(b2));
            }
            if (op == OperatorPtg.EQUAL || op == OperatorPtg.NOT_EQUAL || op == OperatorPtg.LESS_THAN
                    || op == OperatorPtg.LESS_EQUAL || op == OperatorPtg.GREATER_THAN || op == OperatorPtg.GREATER_EQUAL) {
                // compare returns a negative, zero or positive number, and each comparison
                // operator tests that sign.
                int cmp = compare(z.a(args[0], srcRow, srcCol), z.a(args[1], srcRow, srcCol));
                boolean result;
                if (op == OperatorPtg.EQUAL)
                    result = cmp == 0;
                else if (op == OperatorPtg.NOT_EQUAL)
                    result = cmp != 0;
                else if (op == OperatorPtg.LESS_THAN)
                    result = cmp < 0;
                else if (op == OperatorPtg.LESS_EQUAL)
                    result = cmp <= 0;
                else if (op == OperatorPtg.GREATER_THAN)
                    result = cmp > 0;
                else
                    result = cmp >= 0;
                return f.hj(result);
            }
            // One-operand operators: minus negates, percent divides by 100 (50 becomes 0.5), and
            // any other returns the number unchanged.
            if (op.getNumberOfOperands() == 1) {
                double v = z.b(z.a(args[0], srcRow, srcCol));
                if (op == OperatorPtg.UNARY_MINUS)
                    return new x(-v);
                if (op == OperatorPtg.PERCENT)
                    return new x(v / 100);
                return new x(v);
            }
            double a = z.b(z.a(args[0], srcRow, srcCol));
            double b2 = z.b(z.a(args[1], srcRow, srcCol));
            double result;
            if (op == OperatorPtg.ADD)
                result = a + b2;
            else if (op == OperatorPtg.SUBTRACT)
                result = a - b2;
            else if (op == OperatorPtg.MULTIPLY)
                result = a * b2;
            else if (op == OperatorPtg.DIVIDE) {
                // Division by zero gives DIV_ZERO explicitly; otherwise a / 0 would be infinite
                // and would turn into NUM_ERROR below.
                if (b2 == 0)
                    return j.DIV_ZERO;
                result = a / b2;
            } else {
                // Any other two-operand operator that reaches this point is computed as a power.
                result = Math.pow(a, b2);
            }
            // Results that are not finite become NUM_ERROR: 0 raised to -1 is infinite, so it
            // gives NUM_ERROR.
            if (Double.isNaN(result) || Double.isInfinite(result))
                return j.NUM_ERROR;
            return new x(result);
        } catch (EvaluationException ex) {
            return ex.bhm();
        }
    }

    private static String text(ao v) {
        if (v instanceof x) {
            double d = ((x) v).bhi();
            // Whole numbers below 1e15 in size print without a fraction: 3.0 becomes "3" and 2.5
            // stays "2.5". Other values use Java's double formatting, so 1e15 prints as "1.0E15".
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
        }
        return z.c(v);
    }

    /** Compares as Excel does: numbers before text before booleans; text without case; blank as 0 or "". */
    private static int compare(ao a, ao b2) {
        // A blank side is replaced by a value chosen from the other side's class: ah.eBR against
        // an ah, f.eBw against an f, and x(0) otherwise. Two blanks therefore compare as x(0) with
        // x(0).
        if (a == e.eBu)
            a = b2 instanceof ah ? ah.eBR : b2 instanceof f ? f.eBw : new x(0);
        if (b2 == e.eBu)
            b2 = a instanceof ah ? ah.eBR : a instanceof f ? f.eBw : new x(0);
        int ra = rank(a), rb = rank(b2);
        // Values of different ranks order by rank alone, so any y sorts before any text: 5 against
        // "a" gives -1.
        if (ra != rb)
            return ra - rb;
        if (a instanceof f)
            return Boolean.valueOf(((f) a).asz()).compareTo(((f) b2).asz());
        if (a instanceof y)
            return Double.compare(((y) a).bhi(), ((y) b2).bhi());
        // Text compares without regard to case, so "abc" equals "ABC".
        return ((ai) a).bfF().compareToIgnoreCase(((ai) b2).bfF());
    }

    private static int rank(ao v) {
        if (v instanceof f)
            return 2;
        if (v instanceof y)
            return 0;
        return 1;
    }

    private k range(k a, k b2) {
        int[] ra = bounds(a), rb = bounds(b2);
        // Both operands must be references on the same sheet; anything else gives VALUE_INVALID.
        if (ra == null || rb == null || ra[0] != rb[0])
            return j.VALUE_INVALID;
        // The smallest box covering both: A1:B2 with C3 gives rows 0 to 2 and columns 0 to 2,
        // which is A1:C3.
        return new AreaEval(ra[0], Math.min(ra[1], rb[1]), Math.min(ra[2], rb[2]), Math.max(ra[3], rb[3]),
                Math.max(ra[4], rb[4]));
    }

    private k intersection(k a, k b2) {
        int[] ra = bounds(a), rb = bounds(b2);
        if (ra == null || rb == null || ra[0] != rb[0])
            return j.VALUE_INVALID;
        // The overlap box: rows 0 to 4 of column A meeting row 2 across columns A to D gives the
        // single cell A3.
        int r1 = Math.max(ra[1], rb[1]), c1 = Math.max(ra[2], rb[2]), r2 = Math.min(ra[3], rb[3]),
                c2 = Math.min(ra[4], rb[4]);
        // Boxes that do not overlap give NULL_INTERSECTION.
        if (r1 > r2 || c1 > c2)
            return j.NULL_INTERSECTION;
        return new AreaEval(ra[0], r1, c1, r2, c2);
    }

    /** Sheet, first row, first column, last row, last column of a reference operand. */
    private static int[] bounds(k v) {
        if (v instanceof RefEval) {
            RefEval r = (RefEval) v;
            // A single cell has the same first and last row, and the same first and last column.
            return new int[] { r.sheet, r.row, r.col, r.row, r.col };
        }
        if (v instanceof AreaEval) {
            AreaEval a = (AreaEval) v;
            return new int[] { a.sheet, a.firstRow, a.firstCol, a.lastRow, a.lastCol };
        }
        // Null marks an operand that is not a reference; range and intersection return
        // VALUE_INVALID for it.
        return null;
    }

    // functions

    private k invoke(int functionIndex, k[] args, int sheetIndex, int srcRow, int srcCol) {
        // An index with no entry gives null, which call turns into NOT_IMPLEMENTED.
        Object function = FunctionTable.get(functionIndex);
        return call(function, args, sheetIndex, srcRow, srcCol);
    }

    private k invokeExternal(k[] args, int sheetIndex, int srcRow, int srcCol) {
        // The first operand must be the add-in name as an ah. It is removed and the rest are
        // passed on, so a call with operands (name, 1, 2) passes {1, 2}.
        if (args.length == 0 || !(args[0] instanceof ah))
            return NOT_IMPLEMENTED;
        String name = ((ah) args[0]).bfF();
        k[] rest = new k[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        return call(FunctionTable.getAddIn(name), rest, sheetIndex, srcRow, srcCol);
    }

    private k call(Object function, k[] args, final int sheetIndex, int srcRow, int srcCol) {
        try {
            // A Function gets only the arguments and the position; a FreeRefFunction also gets the
            // sheet-name lookup, the current sheet and this evaluator.
            if (function instanceof Function)
                return ((Function) function).a(args, srcRow, (short) srcCol);
            if (function instanceof FreeRefFunction)
                return ((FreeRefFunction) function).a(args, workbookScope, new ac() {
                    public int getSheetIndex() {
                        return sheetIndex;
                    }
                }, this, sheetIndex, srcRow, (short) srcCol);
        } catch (StackOverflowError e) {
            return ak.eBS;
        } catch (RuntimeException e) {
            return j.VALUE_INVALID;
        }
        // Reached for null and for an object that is neither type.
        return NOT_IMPLEMENTED;
    }

    /**
     * Resolves sheet names and indices through the book for FreeRefFunction calls.
     */
    private final i workbookScope = new i() {
        public int getSheetIndex(String sheetName) {
            return book.mc(sheetName);
        }

        public String getSheetName(int sheetIndex) {
            return book.fz(sheetIndex);
        }
    };

    // operand values over the cells

    private ao cellValue(int sheetIndex, int row, int col) {
        aj sheet = book.FP(sheetIndex);
        // A row that does not exist reads as blank.
        af r = sheet.FJ(row);
        if (r == null)
            return e.eBu;
        org.apache.poi.hssf.usermodel.f cell = r.FF(col);
        // Reading a cell runs its formula if it has one, so references pull in the results of the
        // cells they point to recursively; a null cell reads as blank.
        return evaluate(cell);
    }

    private boolean rowHidden(int sheetIndex, int row) {
        return book.FP(sheetIndex).gf(row);
    }

    private boolean isSubtotal(int sheetIndex, int row, int col) {
        aj sheet = book.FP(sheetIndex);
        af r = sheet.FJ(row);
        org.apache.poi.hssf.usermodel.f cell = r == null ? null : r.FF(col);
        // A missing row or cell, or a non-formula cell, always gives false.
        if (cell == null || cell.big() != org.apache.poi.hssf.usermodel.f.CELL_TYPE_FORMULA)
            return false;
        for (as p : ((org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate) cell.biu()).bfD().aZq()) {
            // True when any token of the formula calls the function with index 344.
            if (p instanceof FuncPtg && ((FuncPtg) p).getFunctionIndex() == 344)
                return true;
        }
        return false;
    }

    /** A reference to one cell. */
    private final class RefEval implements ae {
        final int sheet;
        final int row;
        final int col;

        RefEval(int sheet, int row, int col) {
            this.sheet = sheet;
            this.row = row;
            this.col = col;
        }

        /**
         * The cell is read only when asked, so the value reflects the cache at that moment.
         */
        public ao bhs() {
            return cellValue(sheet, row, col);
        }

        public int getRow() {
            return row;
        }

        public int zh() {
            return col;
        }

        public boolean isHidden() {
            // Hidden or not is decided by the row alone.
            return rowHidden(sheet, row);
        }

        public boolean bht() {
            return isSubtotal(sheet, row, col);
        }

        /**
         * Offsets are relative to this cell: from row 5, offsets (0, 2, 0, 0) cover rows 5 to 7 of
         * the same column.
         */
        public b F(int relFirstRowIx, int relLastRowIx, int relFirstColumnIx, int relLastColumnIx) {
            return new AreaEval(sheet, row + relFirstRowIx, col + relFirstColumnIx, row + relLastRowIx,
                    col + relLastColumnIx);
        }
    }

    /** A rectangle of cells. */
    private final class AreaEval implements b {
        final int sheet;
        int firstRow;
        int firstCol;
        int lastRow;
        int lastCol;

        AreaEval(int sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
            this.sheet = sheet;
            this.firstRow = firstRow;
            this.firstCol = firstCol;
            this.lastRow = lastRow;
            this.lastCol = lastCol;
            // a whole-column area stops at the last row of the sheet
            int sheetLast = book.FP(sheet).getLastRowNum();
            if (this.lastRow > sheetLast && this.lastRow == 65535)
                this.lastRow = Math.max(firstRow, sheetLast);
        }

        public int aXz() {
            return firstRow;
        }

        public int aXA() {
            return lastRow;
        }

        public int aWD() {
            return firstCol;
        }

        public int aWE() {
            return lastCol;
        }

        public boolean bhd() {
            return firstRow == lastRow;
        }

        public boolean bhe() {
            return firstCol == lastCol;
        }

        public boolean DY(int row) {
            return firstRow <= row && row <= lastRow;
        }

        public boolean df(int col) {
            return firstCol <= col && col <= lastCol;
        }

        public ao fh(int row, int col) {
            return cellValue(sheet, row, col);
        }

        /**
         * Relative coordinates: for an area starting at row 2, column 1, fi(1, 1) reads row 3,
         * column 2.
         */
        public ao fi(int relativeRow, int relativeCol) {
            return cellValue(sheet, firstRow + relativeRow, firstCol + relativeCol);
        }

        /**
         * Only the row decides whether the cell is hidden; the column offset is not used.
         */
        public boolean fj(int relativeRow, int relativeCol) {
            return rowHidden(sheet, firstRow + relativeRow);
        }

        public boolean fk(int relativeRow, int relativeCol) {
            return isSubtotal(sheet, firstRow + relativeRow, firstCol + relativeCol);
        }

        public int getWidth() {
            // Bounds are inclusive: columns 1 to 3 give a width of 3.
            return lastCol - firstCol + 1;
        }

        public int getHeight() {
            return lastRow - firstRow + 1;
        }

        /**
         * Moves only the last column; the first column stays fixed.
         */
        public void setWidth(int width) {
            lastCol = firstCol + width - 1;
        }

        public void setHeight(int height) {
            lastRow = firstRow + height - 1;
        }

        /**
         * Offsets are from the top-left corner, and the new area goes through the constructor, so
         * a last row of 65535 is trimmed again.
         */
        public b F(int relFirstRowIx, int relLastRowIx, int relFirstColumnIx, int relLastColumnIx) {
            return new AreaEval(sheet, firstRow + relFirstRowIx, firstCol + relFirstColumnIx, firstRow + relLastRowIx,
                    firstCol + relLastColumnIx);
        }
    }
}
