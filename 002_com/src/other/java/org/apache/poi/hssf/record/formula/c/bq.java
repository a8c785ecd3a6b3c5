/*
 * Exposes one column of a base range as a one-column view, filtered by the rows of a criteria
 * range, where rows that fail the filter read as NaN or null. Construction picks the column (by
 * header text or a 1-based number) and maps the texts in row 0 of the base range to their columns.
 * It then computes one flag per data row: a row passes if, for at least one criteria row, every
 * criteria column matches. Each criteria cell is split into an operator (rB) and a rest, the base
 * value and the rest are sorted into kinds, and a g comparison is chosen by the two kinds. Reads
 * shift the requested index past the header row and consult the stored flags. The nested g classes
 * are stateless singletons, one per operator, and the static helpers also do case-insensitive
 * wildcard matching with '?', '*' and '~'.
 */
package org.apache.poi.hssf.record.formula.c;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ai;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.y;
import org.apache.poi.hssf.usermodel.w;

public class bq implements ia {
    /**
     * Base range every read goes to; its row 0 is read as the header row by i and by the row
     * matching.
     */
    private ia fuq;
    /**
     * Zero-based column of fuq that every read returns, whatever column argument the caller
     * passes.
     */
    private int fur;
    /**
     * One flag per data row: entry n belongs to row n+1 of fuq, because row 0 is the header, so
     * the length is fuq.bMR() minus one.
     */
    private boolean[] fus;

    public bq(
            ia baseRange, k criteriaValue, ia criteriaRange)
            throws EvaluationException {
        // Requires at least one character; an error value gives its error text instead, which is
        // then looked up like any header.
        String header = a(criteriaValue, 1);
        if (header == null) {
            throw EvaluationException.bMW();
        }

        // Fails when no cell in row 0 gives non-empty text, since the row matching needs this map
        // as well as the column lookup.
        Map<String, Integer> valueIndex = i(baseRange);
        if (valueIndex == null) {
            throw EvaluationException.bMW();
        }

        // A header name wins. Only when no column has this exact text is it read as a 1-based
        // column number, so "2" selects index 1. "0" gives -1 and a number above bMS() is
        // rejected. Non-numeric text goes to the NumberFormatException branch. The
        // EvaluationExceptions thrown inside the try are not caught by that catch.
        Integer colIdx = (Integer)valueIndex.get(header);
        if (colIdx == null) {
            try {
                colIdx = Integer.parseInt(header) - 1;
                if (colIdx < 0) {
                    throw EvaluationException.bMW();
                }
                if (colIdx >= baseRange.bMS()) {
                    throw EvaluationException.bMW();
                }
            } catch (NumberFormatException e) {
                throw EvaluationException.bMW();
            }
        }

        this.fuq = baseRange;
        fur = colIdx;

        // The flags are computed once, here; no later call in this class recomputes them.
        fus = a(baseRange, valueIndex, criteriaRange);
    }

    public bq(
            ia baseRange, int column, ia criteriaRange)
            throws EvaluationException {
        // Same contract as the header-based constructor but with a direct 1-based column, checked
        // against 1 to bMS(). The header map is still required because criteria are matched by
        // header name.
        if (column < 1) {
            throw EvaluationException.bMW();
        }

        if (column > baseRange.bMS()) {
            throw EvaluationException.bMW();
        }

        Map<String, Integer> valueIndex = i(baseRange);
        if (valueIndex == null) {
            throw EvaluationException.bMW();
        }

        this.fuq = baseRange;
        // Stored zero-based so that reads can pass it straight to fuq.
        fur = column - 1;

        fus = a(baseRange, valueIndex, criteriaRange);
    }

    @Override
    public int bMR() {
        // One less than the base range, because the header row is not exposed.
        return fuq.bMR() - 1;
    }

    @Override
    public int bMS() {
        return 1;
    }

    @Override
    public int getLength() {
        // Same count as bMR(): one entry per data row.
        return fuq.bMR() - 1;
    }

    @Override
    public double fW(int row, int column) throws EvaluationException {
        // The row index must lie in 0 to bMR()-1. It is shifted by one to skip the header, the
        // column argument is ignored in favour of fur, and a row that no criteria row matched
        // reads as NaN.
        if (fus[row]) {
            return fuq.fW(row+1, fur);
        } else {
            return Double.NaN;
        }
    }

    @Override
    public double JE(int offset) throws EvaluationException {
        // Same as fW, indexed by a single offset into the one column.
        if (fus[offset]) {
            return fuq.fW(offset+1, fur);
        } else {
            return Double.NaN;
        }
    }

    @Override
    public ao fX(int row, int column) {
        // A row that failed the filter returns null rather than a value from fuq.
        if (fus[row]) {
            return fuq.fX(row+1, fur);
        } else {
            return null;
        }
    }

    @Override
    public ao JF(int offset) {
        // Single-offset form of fX, with the same header shift and null for filtered-out rows.
        if (fus[offset]) {
            return fuq.fX(offset+1, fur);
        } else {
            return null;
        }
    }

    public static String a(k v, int length) {
        // Returns an ai's text only when it has at least length characters, so 1 rejects empty
        // text and 0 accepts it. A j value gives the text of its error code whatever the length,
        // and any other value gives null.
        String textValue = null;
        if (v instanceof ai) {
            String cv = ((ai)v).bLi();
            if (cv.length() >= length) {
                textValue = cv;
            }
        } else if (v instanceof j) {
            textValue = j.getText(((j)v).getErrorCode());
        }
        return textValue;
    }

    // Returns the error code whose text matches, or 32783 when the text is none of them.
    public static int rC(String text) {
        // Null and empty text return the sentinel at once. Otherwise the codes are tried in a
        // fixed order against w.getText, ignoring case, and the first equal text wins.
        int result = 32783;
        if (text != null) {
            if (text.length() >= 1) {
                if (text.equalsIgnoreCase(w.getText(7))) {
                    result = 7;
                } else if (text.equalsIgnoreCase(w.getText(42))) {
                    result = 42;
                } else if (text.equalsIgnoreCase(w.getText(29))) {
                    result = 29;
                } else if (text.equalsIgnoreCase(w.getText(0))) {
                    result = 0;
                } else if (text.equalsIgnoreCase(w.getText(36))) {
                    result = 36;
                } else if (text.equalsIgnoreCase(w.getText(23))) {
                    result = 23;
                } else if (text.equalsIgnoreCase(w.getText(15))) {
                    result = 15;
                }
            }
        }
        return result;
    }

    private static Map<String, Integer> i(ia range) {
        // Maps each non-empty text in row 0 to its column. With duplicate headers the first column
        // wins, so "Qty", "Name", "Qty" gives Qty to 0 and Name to 1. Keys are exact, so later
        // lookups are case-sensitive. Returns null, not an empty map, when no cell gives text.
        int colLimit = range.bMS();
        Map<String, Integer> result = null;
        for (int x=0; x!=colLimit; ++x) {
            ao cv = range.fX(0, x);
            String columnName = a(cv, 1);
            if (columnName != null) {
                if (result == null) {
                    result = new HashMap<String, Integer>();
                    result.put(columnName, Integer.valueOf(x));
                } else if (result.get(columnName) == null) {
                    result.put(columnName, Integer.valueOf(x));
                }
            }
        }
        return result;
    }

    public static boolean rD(String s) {
        // True as soon as a '?' or '*' appears anywhere; null and empty text give false. This
        // choice decides whether a text comparison goes through dh.
        boolean result = false;
        if (s != null) {
            int limit = s.length();
            for (int pos=0; pos<limit; ++pos) {
                char c = s.charAt(pos);
                if (c == '?') {
                    result = true;
                    break;
                } else if (c == '*') {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    // Packs two ints into one long: the first in the high half, the second in the low half.
    private static long fZ(int x, int y) {
        long xLong = x;
        long yLong = y;
        return (xLong << Integer.SIZE) | yLong;
    }

    private static int bj(long pair) {
        // The arithmetic right shift brings the high half back down.
        return (int)(pair >> Integer.SIZE);
    }

    private static int bk(long pair) {
        // Shifting left and then arithmetically right keeps only the low 32 bits. For example
        // fZ(3, 2) is 3 times 2^32 plus 2, for which bj returns 3 and bk returns 2.
        return (int)((pair << Integer.SIZE) >> Integer.SIZE);
    }

    // Matches the pattern from patternPos against the text from textPos;
    // returns the packed positions reached, or -1 on a mismatch.
    private static long a(String text, String pattern,
            int textPos, int patternPos) {
        long result = -1;
        int textLimit = text.length();
        // Starting at the end of the text gives -1 at once, so an empty text never matches a
        // pattern through dh.
        if (textPos != textLimit) {
            int patternLimit = pattern.length();
            boolean terminal = false;

            do {
                boolean matched = false;
                char p = pattern.charAt(patternPos);
                // Pattern characters are lowercased here and text characters below, so literal
                // characters compare without regard to case.
                p = Character.toLowerCase(p);
                // A star ends the scan and reports the star's own position; dh decides how much
                // text the star absorbs.
                if (p == '*') {
                    matched = true;
                    terminal = true;
                    result = fZ(textPos, patternPos);
                    break;
                } else if (p == '?') {
                    matched = true;
                    textPos += 1;
                    patternPos += 1;
                } else if (p == '~') {
                    patternPos += 1;
                    if (patternPos == patternLimit) {
                        matched = true;
                        terminal = true;
                        result = fZ(textPos, patternPos);
                        break;
                    }
                    p = pattern.charAt(patternPos);
                }

                if (!matched) {
                    char t = Character.toLowerCase(text.charAt(textPos));
                    matched = (p == t);
                    if (matched) {
                        textPos += 1;
                        patternPos += 1;
                    } else {
                        // A mismatch forces textPos to the end, so the loop exits with terminal
                        // still false.
                        textPos = textLimit;
                    }
                }

                // Reaching the end of the pattern is success, reported with the text position
                // reached, which may be short of the end of the text.
                if (patternPos == patternLimit) {
                    matched = true;
                    terminal = true;
                    result = fZ(textPos, patternPos);
                    break;
                }
            } while (textPos < textLimit);

            // The text ran out, or a character mismatched, before the pattern ended. The result
            // stays -1 unless the pattern character at patternPos is '*' or '~', in which case the
            // position just past it is reported.
            if (!terminal) {
                char p = pattern.charAt(patternPos);
                if ((p == '*') || (p == '~')) {
                    result = fZ(textPos, patternPos + 1);
                }
            }
        }
        return result;
    }

    public static int dh(String text, String pattern) {
        // Returns the text position a full wildcard match reaches, or -1. Example with "abc" and
        // "a*c": the first call matches "a" and stops at the star with (1,1). The star call gives
        // (1,1) again and patternPos becomes 2. Then "c" fails against "b", so textPos becomes 2,
        // "c" matches giving (3,3), and the result is 3, the text length.
        int result = -1;
        if (text != null) {
            if (pattern != null) {
                long match = a(text, pattern, 0, 0);
                if (match >= 0) {
                    int textLimit = text.length();
                    int patternLimit = pattern.length();
                    int textPos = bj(match);
                    int patternPos = bk(match);
                    while (patternPos < patternLimit) {
                        match = a(text, pattern, textPos, patternPos);
                        if (match >= 0) {
                            textPos = bj(match);
                            // The +1 steps past the star at which a stopped; when a stopped at the
                            // pattern's end it only ends the loop.
                            patternPos = bk(match) + 1;
                            // A star that ends the pattern absorbs the rest of the text.
                            if ((patternPos == patternLimit) && (pattern.charAt(patternPos - 1) == '*')) {
                                textPos = textLimit;
                            }
                        } else {
                            // A failed segment is retried one text character further right, giving
                            // up with -1 once the text is used up.
                            textPos += 1;
                            if (textPos >= textLimit) {
                                return result;
                            }
                        }
                    }
                    // Callers compare this position with the text length: b and a need it equal to
                    // the length, h only needs it above zero.
                    result = textPos;
                }
            }
        }
        return result;
    }

    public static g rB(String text) {
        // Reads the operator from the first one or two characters and returns a shared instance:
        // "<=" gives f, "<>" gives a, "<" gives e, ">=" gives d, ">" gives c and "=" gives b.
        // Anything else, including null and empty text, gives h. Callers strip toString().length()
        // characters, so "<=10" gives f and leaves "10".
        g result;

        if (text == null) {
            result = h.fuz;
        } else {
            int limit = text.length();
            if (limit == 0) {
                result = h.fuz;
            } else {
                char c0 = text.charAt(0);
                if (c0 == '<') {
                    if (limit == 1) {
                        result = e.fux;
                    } else {
                        char c1 = text.charAt(1);
                        if (c1 == '=') {
                            result = f.fuy;
                        } else if (c1 == '>') {
                            result = a.fut;
                        } else {
                            result = e.fux;
                        }
                    }
                } else if (c0 == '=') {
                    result = b.fuu;
                } else if (c0 == '>') {
                    if (limit == 1) {
                        result = c.fuv;
                    } else {
                        char c1 = text.charAt(1);
                        if (c1 == '=') {
                            result = d.fuw;
                        } else {
                            result = c.fuv;
                        }
                    }
                } else {
                    result = h.fuz;
                }
            }
        }

        return result;
    }

    // Value kinds: 0 number, 1 text, 4 boolean, 5 error code.
    public static boolean a(
            ao baseValue, g baseOp, String criteriaValue) {
        // The base kind is set by identity with the fsX and fsY instances first, then by
        // instanceof. A value of any other class is treated as text with baseString null.
        double baseDouble = Double.NaN;
        int baseInt = 32783;
        boolean baseBool = false;
        String baseString = null;
        int type;

        if (baseValue == org.apache.poi.hssf.record.formula.eval.f.fsX) {
            type = 4;
        } else if (baseValue == org.apache.poi.hssf.record.formula.eval.f.fsY) {
            type = 4;
            baseBool = true;
        } else if (baseValue instanceof j) {
            type = 5;
            baseInt = ((j)baseValue).getErrorCode();
        } else if (baseValue instanceof y) {
            type = 0;
            baseDouble = ((y)baseValue).bMU();
        } else if (baseValue instanceof ai) {
            type = 1;
            baseString = ((ai)baseValue).bLi();
        } else {
            type = 1;
        }

        g op = baseOp;
        // A null operator is treated as h, the comparison used when there is no operator prefix.
        if (op == null) {
            op = h.fuz;
        }

        String textValue = criteriaValue;
        double argDouble = Double.NaN;
        int argInt = 32783;
        boolean argBool = false;
        int argType = 1;

        // The criterion is classified in a fixed order: error text via rC, then the fsX and fsY
        // texts ignoring case, then a number via Double.parseDouble, and otherwise plain text. So
        // "12.5" becomes kind 0 with 12.5, and null stays kind 1 with textValue null.
        if (textValue != null) {
            String falseText = org.apache.poi.hssf.record.formula.eval.f.fsX.bLi();
            String trueText = org.apache.poi.hssf.record.formula.eval.f.fsY.bLi();
            argInt = rC(textValue);
            if (argInt != 32783) {
                argType = 5;
            } else if (textValue.equalsIgnoreCase(falseText)) {
                argType = 4;
            } else if (textValue.equalsIgnoreCase(trueText)) {
                argType = 4;
                argBool = true;
            } else {
                try {
                    argDouble = Double.parseDouble(textValue);
                    argType = 0;
                } catch (Throwable e) {
                    argType = 1;
                }
            }
        }

        boolean result;
        // Dispatches on the pair of kinds to one of the sixteen g methods, base value first and
        // criterion second. The default labels send any unknown kind to the text case.
        switch (type) {
        default:
        case 1:
            switch (argType) {
            default:
            case 1:
                result = op.dg(baseString, textValue);
                break;
            case 4:
                result = op.x(baseString, argBool);
                break;
            case 0:
                result = op.c(baseString, argDouble);
                break;
            case 5:
                result = op.ac(baseString, argInt);
                break;
            }
            break;
        case 0:
            switch (argType) {
            default:
            case 1:
                result = op.a(baseDouble, textValue);
                break;
            case 4:
                result = op.a(baseDouble, argBool);
                break;
            case 0:
                result = op.l(baseDouble, argDouble);
                break;
            case 5:
                result = op.e(baseDouble, argInt);
                break;
            }
            break;
        case 4:
            switch (argType) {
            default:
            case 1:
                result = op.a(baseBool, textValue);
                break;
            case 4:
                result = op.s(baseBool, argBool);
                break;
            case 0:
                result = op.a(baseBool, argDouble);
                break;
            case 5:
                result = op.m(baseBool, argInt);
                break;
            }
            break;
        case 5:
            switch (argType) {
            default:
            case 1:
                result = op.H(baseInt, textValue);
                break;
            case 4:
                result = op.ae(baseInt, argBool);
                break;
            case 0:
                result = op.c(baseInt, argDouble);
                break;
            case 5:
                result = op.ga(baseInt, argInt);
                break;
            }
            break;
        }
        return result;
    }

    private static boolean a
        (ia subjectRange, int subjectRow, Map<String, Integer> valueIndex,
                ia criteriaRange, int criteriaRow) {
        // Tests one subject row against one criteria row, and every criteria column must match. A
        // criteria header with no text, or one naming no header of the subject range, makes the
        // row fail, as does any single failing cell. With zero criteria columns the result stays
        // true.
        boolean result = true;
        int limit = criteriaRange.bMS();
        // The loop condition also stops at the first failed column, so later columns are not
        // evaluated.
        for (int pos=0; result && (pos<limit); ++pos) {
            ao cvBlank = criteriaRange.fX(0, pos);
            String cvSubject = a(cvBlank, 1);
            if (cvSubject == null) {
                result = false;
                break;
            }

            Integer cvIndex = (Integer)valueIndex.get(cvSubject);
            if (cvIndex != null) {
                ao cv = subjectRange.fX(subjectRow, cvIndex.intValue());

                // Length 0 lets an empty criteria cell through as "", while a cell that is neither
                // ai nor j gives null.
                String cvText = a(criteriaRange.fX(criteriaRow, pos), 0);
                g op = rB(cvText);

                // Without criteria text subcv stays null. h then accepts any number, boolean or
                // error value and any non-null base text.
                String subcv = null;
                if (cvText != null) {
                    subcv = cvText.substring(op.toString().length());
                }
                result = a(cv, op, subcv);
            } else {
                result = false;
                break;
            }
        }
        return result;
    }

    private static boolean[] a(
            ia subjectRange, Map<String, Integer> valueIndex,
            ia criteriaRange) {
        // One flag per data row of the subject range: row pos+1 is tried against criteria rows 1
        // onward and stops at the first that matches. A criteria range holding only its header row
        // leaves every flag false.
        int rowLimit = subjectRange.bMR() - 1;
        boolean[] result = new boolean[rowLimit];
        for (int pos=0; pos!=rowLimit; ++pos) {
            result[pos] = false;
            int recordLimit = criteriaRange.bMR();
            int record = 1;
            while ((!result[pos]) && (record != recordLimit)) {
                result[pos] = a(subjectRange, pos+1, valueIndex, criteriaRange, record);
                ++record;
            }
        }
        return result;
    }

    /**
     * One comparison operator per implementation. a picks the method by base kind and criterion
     * kind, with the base as the first argument. For example l takes two numbers, dg two texts, s
     * two booleans and ga two error codes, and the overloads with mixed types cover the mixed
     * pairs.
     */
    public interface g {
        public boolean s(boolean a, boolean b);
        public boolean m(boolean a, int b);
        public boolean a(boolean a, double b);
        public boolean a(boolean a, String b);
        public boolean ae(int a, boolean b);
        public boolean ga(int a, int b);
        public boolean c(int a, double b);
        public boolean H(int a, String b);
        public boolean a(double a, boolean b);
        public boolean e(double a, int b);
        public boolean l(double a, double b);
        public boolean a(double a, String b);
        public boolean x(String a, boolean b);
        public boolean ac(String a, int b);
        public boolean c(String a, double b);
        public boolean dg(String a, String b);
    }

    /**
     * Used when the criterion has no operator prefix. Booleans, numbers and error codes compare
     * for equality, and text matches as a case-insensitive prefix or wildcard. Mixed kinds fail,
     * except base text that parses to an equal number, and a null criterion text, which accepts
     * numbers, booleans and errors.
     */
    public static class h implements g {
        public final static h fuz = new h();

        @Override
        public boolean s(boolean a, boolean b) {
            // True exactly when both flags are equal.
            boolean result = true;
            if (a) {
                if (!b) {
                    result = false;
                }
            } else if (b) {
                result = false;
            }
            return result;
        }

        @Override
        public boolean m(boolean a, int b) {
            return false;
        }

        @Override
        public boolean a(boolean a, double b) {
            return false;
        }

        @Override
        public boolean a(boolean a, String b) {
            return (b == null);
        }

        @Override
        public boolean ae(int a, boolean b) {
            return false;
        }

        @Override
        public boolean ga(int a, int b) {
            return (a == b);
        }

        @Override
        public boolean c(int a, double b) {
            return false;
        }

        @Override
        public boolean H(int a, String b) {
            return (b == null);
        }

        @Override
        public boolean a(double a, boolean b) {
            return false;
        }

        @Override
        public boolean e(double a, int b) {
            return false;
        }

        @Override
        public boolean l(double a, double b) {
            return (a == b);
        }

        @Override
        public boolean a(double a, String b) {
            return (b == null);
        }

        @Override
        public boolean x(String a, boolean b) {
            return false;
        }

        @Override
        public boolean ac(String a, int b) {
            return false;
        }

        @Override
        public boolean c(String a, double b) {
            boolean result = false;
            try {
                // Base text that Double.parseDouble rejects gives false; "007" against 7 gives
                // true.
                double av = Double.parseDouble(a);
                result = l(av, b);
            } catch (Throwable e) { }
            return result;
        }

        protected boolean di(String a, String b) {
            // Case-insensitive prefix test: true when a starts with b, as "Apples" does with
            // "app". A b longer than a gives false, and both must be non-null.
            boolean result = false;
            int limit = b.length();
            if (limit > a.length()) {
                result = false;
            } else {
                result = true;
                for (int pos=0; pos<limit; ++pos) {
                    char ac = a.charAt(pos);
                    ac = Character.toLowerCase(ac);
                    char bc = b.charAt(pos);
                    bc = Character.toLowerCase(bc);
                    if (ac != bc) {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        }

        @Override
        public boolean dg(String a, String b) {
            // A null or empty criterion matches any non-null text, and an empty base fails a
            // non-empty criterion. With '?' or '*' the wildcard match only has to reach past
            // position 0, so "Apples" with "a*" is true. Otherwise di's prefix rule applies.
            boolean result = false;
            if (a != null) {
                if (b == null) {
                    result = true;
                } else if (b.length() < 1) {
                    result = true;
                } else if (a.length() >= 1) {
                    if (rD(b)) {
                        int wcIndex = dh(a, b);
                        if (wcIndex > 0) {
                            result = true;
                        }
                    } else if (di(a, b)) {
                        result = true;
                    }
                }
            }
            return result;
        }

        @Override
        public String toString() {
            // Empty, so the caller of rB strips nothing from the criterion text.
            return "";
        }
    }

    /**
     * The '=' operator compares same-kind values for equality. Base text parsed as a number can
     * equal a numeric criterion, and every other mixed pair is false. Unlike h, a null criterion
     * text matches nothing.
     */
    public static class b implements g {
        public final static b fuu = new b();

        @Override
        public boolean s(boolean a, boolean b) {
            boolean result = true;
            if (a) {
                if (!b) {
                    result = false;
                }
            } else if (b) {
                result = false;
            }
            return result;
        }

        @Override
        public boolean m(boolean a, int b) {
            return false;
        }

        @Override
        public boolean a(boolean a, double b) {
            return false;
        }

        @Override
        public boolean a(boolean a, String b) {
            return false;
        }

        @Override
        public boolean ae(int a, boolean b) {
            return false;
        }

        @Override
        public boolean ga(int a, int b) {
            return (a == b);
        }

        @Override
        public boolean c(int a, double b) {
            return false;
        }

        @Override
        public boolean H(int a, String b) {
            return false;
        }

        @Override
        public boolean a(double a, boolean b) {
            return false;
        }

        @Override
        public boolean e(double a, int b) {
            return false;
        }

        @Override
        public boolean l(double a, double b) {
            return (a == b);
        }

        @Override
        public boolean a(double a, String b) {
            return false;
        }

        @Override
        public boolean x(String a, boolean b) {
            return false;
        }

        @Override
        public boolean ac(String a, int b) {
            return false;
        }

        @Override
        public boolean c(String a, double b) {
            boolean result = false;
            try {
                double av = Double.parseDouble(a);
                result = l(av, b);
            } catch (Throwable e) { }
            return result;
        }

        @Override
        public boolean dg(String a, String b) {
            // Needs non-null, non-empty text on both sides. A wildcard pattern must consume the
            // whole base text, with dh equal to its length. Otherwise the texts must be equal
            // ignoring case, so "ABC" matches "abc" but "ABCD" does not.
            boolean result = false;
            if (a != null) {
                if (b != null) {
                    if (b.length() >= 1) {
                        if (a.length() >= 1) {
                            if (rD(b)) {
                                int wcIndex = dh(a, b);
                                if (wcIndex == a.length()) {
                                    result = true;
                                }
                            } else if (a.equalsIgnoreCase(b)) {
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public String toString() {
            // One character, the length that rB's caller strips after choosing b.
            return "=";
        }
    }

    /**
     * The '<>' operator: booleans must differ, and numbers and error codes must be unequal. Every
     * mixed pair with a non-text base is true, and text against a non-text criterion only needs
     * non-null base text. The text is not parsed here, so "10" against 10 counts as different.
     */
    public static class a implements g {
        public final static a fut = new a();

        @Override
        public boolean s(boolean a, boolean b) {
            boolean result = false;
            if (a) {
                if (!b) {
                    result = true;
                }
            } else if (b) {
                result = true;
            }
            return result;
        }

        @Override
        public boolean m(boolean a, int b) {
            return true;
        }

        @Override
        public boolean a(boolean a, double b) {
            return true;
        }

        @Override
        public boolean a(boolean a, String b) {
            return true;
        }

        @Override
        public boolean ae(int a, boolean b) {
            return true;
        }

        @Override
        public boolean ga(int a, int b) {
            return (a != b);
        }

        @Override
        public boolean c(int a, double b) {
            return true;
        }

        @Override
        public boolean H(int a, String b) {
            return true;
        }

        @Override
        public boolean a(double a, boolean b) {
            return true;
        }

        @Override
        public boolean e(double a, int b) {
            return true;
        }

        @Override
        public boolean l(double a, double b) {
            return (a != b);
        }

        @Override
        public boolean a(double a, String b) {
            return true;
        }

        @Override
        public boolean x(String a, boolean b) {
            return (a != null);
        }

        @Override
        public boolean ac(String a, int b) {
            return (a != null);
        }

        @Override
        public boolean c(String a, double b) {
            return (a != null);
        }

        @Override
        public boolean dg(String a, String b) {
            // A null base text gives false. Otherwise it is true when the criterion is null or
            // empty, when the base text is empty, when a wildcard pattern does not consume the
            // whole text, or when the texts differ ignoring case.
            boolean result = false;
            if (a != null) {
                if (b == null) {
                    result = true;
                } else if (b.length() < 1) {
                    result = true;
                } else if (a.length() < 1) {
                    result = true;
                } else if (rD(b)) {
                    int wcIndex = dh(a, b);
                    if (wcIndex != a.length()) {
                        result = true;
                    }
                } else if (!a.equalsIgnoreCase(b)) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return "<>";
        }
    }

    /**
     * The '>' operator: only pairs of the same kind can pass, and every mixed pair, including text
     * against a number, is false.
     */
    public static class c implements g {
        public final static c fuv = new c();

        @Override
        public boolean s(boolean a, boolean b) {
            // True only for a true base against a false criterion.
            return ((!b) && a);
        }

        @Override
        public boolean m(boolean a, int b) {
            return false;
        }

        @Override
        public boolean a(boolean a, double b) {
            return false;
        }

        @Override
        public boolean a(boolean a, String b) {
            return false;
        }

        @Override
        public boolean ae(int a, boolean b) {
            return false;
        }

        @Override
        public boolean ga(int a, int b) {
            return (a > b);
        }

        @Override
        public boolean c(int a, double b) {
            return false;
        }

        @Override
        public boolean H(int a, String b) {
            return false;
        }

        @Override
        public boolean a(double a, boolean b) {
            return false;
        }

        @Override
        public boolean e(double a, int b) {
            return false;
        }

        @Override
        public boolean l(double a, double b) {
            return (a > b);
        }

        @Override
        public boolean a(double a, String b) {
            return false;
        }

        @Override
        public boolean x(String a, boolean b) {
            return false;
        }

        @Override
        public boolean ac(String a, int b) {
            return false;
        }

        @Override
        public boolean c(String a, double b) {
            return false;
        }

        @Override
        public boolean dg(String a, String b) {
            // Case-insensitive ordering with no wildcard handling. Null or empty text on either
            // side gives false, and "b" against "A" is true.
            boolean result = false;
            if (a != null) {
                if (b == null) {
                    result = false;
                } else if (b.length() < 1) {
                    result = false;
                } else if (a.length() < 1) {
                    result = false;
                } else {
                    int c = a.compareToIgnoreCase(b);
                    result = (c > 0);
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return ">";
        }
    }

    /**
     * The '>=' operator: same-kind pairs only, and every mixed pair is false.
     */
    public static class d implements g {
        public final static d fuw = new d();

        @Override
        public boolean s(boolean a, boolean b) {
            // False only for a false base against a true criterion.
            return (a || (!b));
        }

        @Override
        public boolean m(boolean a, int b) {
            return false;
        }

        @Override
        public boolean a(boolean a, double b) {
            return false;
        }

        @Override
        public boolean a(boolean a, String b) {
            return false;
        }

        @Override
        public boolean ae(int a, boolean b) {
            return false;
        }

        @Override
        public boolean ga(int a, int b) {
            return (a >= b);
        }

        @Override
        public boolean c(int a, double b) {
            return false;
        }

        @Override
        public boolean H(int a, String b) {
            return false;
        }

        @Override
        public boolean a(double a, boolean b) {
            return false;
        }

        @Override
        public boolean e(double a, int b) {
            return false;
        }

        @Override
        public boolean l(double a, double b) {
            return (a >= b);
        }

        @Override
        public boolean a(double a, String b) {
            return false;
        }

        @Override
        public boolean x(String a, boolean b) {
            return false;
        }

        @Override
        public boolean ac(String a, int b) {
            return false;
        }

        @Override
        public boolean c(String a, double b) {
            return false;
        }

        @Override
        public boolean dg(String a, String b) {
            // Like the '>' text rule but equal texts also pass, so "abc" against "ABC" is true.
            boolean result = false;
            if (a != null) {
                if (b == null) {
                    result = false;
                } else if (b.length() < 1) {
                    result = false;
                } else if (a.length() < 1) {
                    result = false;
                } else {
                    int c = a.compareToIgnoreCase(b);
                    result = (c >= 0);
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return ">=";
        }
    }

    /**
     * The '<' operator: same-kind pairs only, and every mixed pair is false.
     */
    public static class e implements g {
        public final static e fux = new e();

        @Override
        public boolean s(boolean a, boolean b) {
            // True only for a false base against a true criterion.
            return ((b) && (!a));
        }

        @Override
        public boolean m(boolean a, int b) {
            return false;
        }

        @Override
        public boolean a(boolean a, double b) {
            return false;
        }

        @Override
        public boolean a(boolean a, String b) {
            return false;
        }

        @Override
        public boolean ae(int a, boolean b) {
            return false;
        }

        @Override
        public boolean ga(int a, int b) {
            return (a < b);
        }

        @Override
        public boolean c(int a, double b) {
            return false;
        }

        @Override
        public boolean H(int a, String b) {
            return false;
        }

        @Override
        public boolean a(double a, boolean b) {
            return false;
        }

        @Override
        public boolean e(double a, int b) {
            return false;
        }

        @Override
        public boolean l(double a, double b) {
            return (a < b);
        }

        @Override
        public boolean a(double a, String b) {
            return false;
        }

        @Override
        public boolean x(String a, boolean b) {
            return false;
        }

        @Override
        public boolean ac(String a, int b) {
            return false;
        }

        @Override
        public boolean c(String a, double b) {
            return false;
        }

        @Override
        public boolean dg(String a, String b) {
            // An empty base text counts as less than any non-empty criterion. Otherwise the
            // ordering ignores case, so "apple" against "Banana" is true.
            boolean result = false;
            if (a != null) {
                if (b == null) {
                    result = false;
                } else if (b.length() < 1) {
                    result = false;
                } else if (a.length() < 1) {
                    result = true;
                } else {
                    int c = a.compareToIgnoreCase(b);
                    result = (c < 0);
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return "<";
        }
    }

    /**
     * The '<=' operator: same-kind pairs only, and every mixed pair is false.
     */
    public static class f implements g {
        public final static f fuy = new f();

        @Override
        public boolean s(boolean a, boolean b) {
            // False only for a true base against a false criterion.
            return (b || (!a));
        }

        @Override
        public boolean m(boolean a, int b) {
            return false;
        }

        @Override
        public boolean a(boolean a, double b) {
            return false;
        }

        @Override
        public boolean a(boolean a, String b) {
            return false;
        }

        @Override
        public boolean ae(int a, boolean b) {
            return false;
        }

        @Override
        public boolean ga(int a, int b) {
            return (a <= b);
        }

        @Override
        public boolean c(int a, double b) {
            return false;
        }

        @Override
        public boolean H(int a, String b) {
            return false;
        }

        @Override
        public boolean a(double a, boolean b) {
            return false;
        }

        @Override
        public boolean e(double a, int b) {
            return false;
        }

        @Override
        public boolean l(double a, double b) {
            return (a <= b);
        }

        @Override
        public boolean a(double a, String b) {
            return false;
        }

        @Override
        public boolean x(String a, boolean b) {
            return false;
        }

        @Override
        public boolean ac(String a, int b) {
            return false;
        }

        @Override
        public boolean c(String a, double b) {
            return false;
        }

        @Override
        public boolean dg(String a, String b) {
            // An empty base text passes as it does for '<', and texts equal ignoring case also
            // pass.
            boolean result = false;
            if (a != null) {
                if (b == null) {
                    result = false;
                } else if (b.length() < 1) {
                    result = false;
                } else if (a.length() < 1) {
                    result = true;
                } else {
                    int c = a.compareToIgnoreCase(b);
                    result = (c <= 0);
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return "<=";
        }
    }
}
