/*
 * Counts the cells of a range that satisfy a criterion. a() takes the range and the criterion.
 * buildCriteria turns the criterion into a numeric, boolean or wildcard-text MatchPredicate, and
 * countMatching passes range and predicate to CountUtils, wrapping the count in an x. Text
 * criteria are split by Operator.parseOperator into a leading comparison sign and a value, and the
 * value picks the predicate kind: a boolean word first, then a number through z.my, else text.
 * Each predicate pairs its value with an Operator that turns the sign of a comparison into true or
 * false.
 */
package org.apache.poi.hssf.record.formula.c;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CountIfFunction implements Function {

    /**
     * Example: ">=5" gives GREATER_EQUAL, whose length 2 is cut off to leave "5"; "<>TRUE" leaves
     * "TRUE" and yields a BooleanCriteria with NOT_EQUAL. A string with no leading sign gets NONE,
     * of length 0, so the whole string is the value.
     */
    private static CountUtils.MatchPredicate parseCriteria(org.apache.poi.hssf.record.formula.eval.ah s) {
        String criteriaString = s.bfF();
        Operator operator = Operator.parseOperator(criteriaString);
        String valueString = criteriaString.substring(operator.getLength());

        // Boolean words are tried before numbers, so "TRUE" never reaches z.my; only a value that
        // is neither a boolean word nor accepted by z.my becomes a WildcardCriteria.
        Boolean bValue = parseBoolean(valueString);
        if (bValue != null) {
            return new BooleanCriteria(bValue.booleanValue(), operator);
        }

        Double dValue = org.apache.poi.hssf.record.formula.eval.z.my(valueString);
        if (dValue != null) {
            return new NumberCriteria(dValue.doubleValue(), operator);
        }
        return new WildcardCriteria(valueString, operator);
    }

    /**
     * Only an ae, counted as a single cell, or a b, counted as an area, is accepted; any other
     * range type throws IllegalArgumentException, which a() does not catch.
     */
    private org.apache.poi.hssf.record.formula.eval.k countMatching(org.apache.poi.hssf.record.formula.eval.k range,
            CountUtils.MatchPredicate criteria) {
        int result;
        if (range instanceof org.apache.poi.hssf.record.formula.eval.ae) {
            result = CountUtils.countMatchingCell((org.apache.poi.hssf.record.formula.eval.ae) range, criteria);
        } else if (range instanceof org.apache.poi.hssf.record.formula.eval.b) {
            result = CountUtils.countMatchingCellsInArea((org.apache.poi.hssf.record.formula.eval.b) range, criteria);
        } else {
            throw new IllegalArgumentException("Bad range arg type ("
                    + range.getClass().getName() + ")");
        }
        return new org.apache.poi.hssf.record.formula.eval.x(result);
    }

    /**
     * @return a {@link NumberCriteria}, {@link BooleanCriteria} or {@link WildcardCriteria}
     * based on the tested value
     */
    static CountUtils.MatchPredicate buildCriteria(org.apache.poi.hssf.record.formula.eval.k testValue) {
        // Numbers and booleans get Operator.NONE and so test for equality; only an ah can carry a
        // comparison sign, through parseCriteria.
        if (testValue instanceof org.apache.poi.hssf.record.formula.eval.x) {
            return new NumberCriteria(((org.apache.poi.hssf.record.formula.eval.x) testValue).bhi(),
                    Operator.NONE);
        }
        if (testValue instanceof org.apache.poi.hssf.record.formula.eval.f) {
            return new BooleanCriteria(((org.apache.poi.hssf.record.formula.eval.f) testValue).asz(), Operator.NONE);
        }
        if (testValue instanceof org.apache.poi.hssf.record.formula.eval.ah) {
            return parseCriteria(((org.apache.poi.hssf.record.formula.eval.ah) testValue));
        }
        // Any other type throws; a() returns early for an e, so an e never gets here.
        throw new RuntimeException("Unexpected type for criteria ("
                + testValue.getClass().getName() + ")");
    }

    /**
     * Returns TRUE or FALSE only for the whole word in any letter case, and null otherwise; the
     * length check keeps charAt from throwing on an empty string. Example: "fAlSe" gives FALSE,
     * while "Tr" and "1" give null.
     */
    static Boolean parseBoolean(String strVal) {
        Boolean result = null;
        if (strVal.length() >= 1) {
            switch (strVal.charAt(0)) {
                case 't':
                case 'T':
                    if ("TRUE".equalsIgnoreCase(strVal)) {
                        result = Boolean.TRUE;
                    }
                    break;
                case 'f':
                case 'F':
                    if ("FALSE".equalsIgnoreCase(strVal)) {
                        result = Boolean.FALSE;
                    }
                    break;
            }
        }
        return result;
    }

    @Override
    public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args,
            int srcRowIndex, short srcColumnIndex) {
        // Only the two-argument form is evaluated. Any other count returns VALUE_INVALID.
        switch (args.length) {
            case 2:
                // A criterion given as an ae is first replaced by what its bhs() returns, so the
                // tests below see that value rather than the ae.
                org.apache.poi.hssf.record.formula.eval.k arg1 = args[1];
                if (arg1 instanceof org.apache.poi.hssf.record.formula.eval.ae) {
                    arg1 = ((org.apache.poi.hssf.record.formula.eval.ae) arg1).bhs();
                }
                if (arg1 instanceof org.apache.poi.hssf.record.formula.eval.e) {
                    // the count is zero for this criteria type
                    return org.apache.poi.hssf.record.formula.eval.x.eBO;
                }
                CountUtils.MatchPredicate criteria = buildCriteria(arg1);
                // args[0] is passed on unchanged, so it must be an ae or a b or countMatching
                // throws.
                return countMatching(args[0], criteria);
        }
        return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
    }

    /**
     * The boolean is held as 1 or 0 so that matching reduces to an integer difference, which
     * Operator reads as a comparison result.
     */
    private static final class BooleanCriteria implements CountUtils.MatchPredicate {

        private final int _value;
        private final Operator operator;

        public BooleanCriteria(boolean value, Operator optr) {
            _value = toInt(value);
            operator = optr;
        }

        private static int toInt(boolean value) {
            return value ? 1 : 0;
        }

        @Override
        public boolean matches(org.apache.poi.hssf.record.formula.eval.k x) {
            boolean result = false;
            // Example: criterion TRUE gives _value 1; an f holding FALSE gives 0 - 1 = -1, which
            // matches with "<" or "<>" and fails with "=". Types other than ah and f also return
            // false.
            if (x instanceof org.apache.poi.hssf.record.formula.eval.ah) {
                return result; // ignore 'FALSE', 'TRUE' and strings in cells
            } else if (x instanceof org.apache.poi.hssf.record.formula.eval.f) {
                org.apache.poi.hssf.record.formula.eval.f be = (org.apache.poi.hssf.record.formula.eval.f) x;
                int testVal = toInt(be.asz());
                result = operator.evaluateCompare(testVal - _value);
            }
            return result;
        }
    }

    /**
     * Matches an x, and also an ah whose text z.my accepts, against _value using the operator.
     */
    private static final class NumberCriteria implements CountUtils.MatchPredicate {

        private final double _value;
        private final Operator operator;

        public NumberCriteria(double value, Operator optr) {
            _value = value;
            operator = optr;
        }

        @Override
        public boolean matches(org.apache.poi.hssf.record.formula.eval.k x) {
            double testValue;
            boolean result = false;
            if (x instanceof org.apache.poi.hssf.record.formula.eval.ah) {
                Double val = org.apache.poi.hssf.record.formula.eval.z.my(
                        ((org.apache.poi.hssf.record.formula.eval.ah) x).bfF());
                if (val == null) {
                    return result;
                } else {
                    testValue = val.doubleValue();
                }
            } else if (x instanceof org.apache.poi.hssf.record.formula.eval.x) {
                org.apache.poi.hssf.record.formula.eval.x ne = (org.apache.poi.hssf.record.formula.eval.x) x;
                testValue = ne.bhi();
            } else {
                // Any type other than ah and x never matches.
                return result;
            }
            // Double.compare orders NaN above every other value and -0.0 below 0.0, so its sign
            // can differ from plain < and == there. Example: criterion ">3" against a cell holding
            // 5 gives cmp 1, which GREATER accepts.
            int cmp = Double.compare(testValue, _value);
            result = operator.evaluateCompare(cmp);
            return result;
        }
    }

    /**
     * A pattern is built only for NONE, "=" and "<>". Those are the only types evaluateBoolean
     * accepts, so the match path in matches() never throws.
     */
    private static final class WildcardCriteria implements CountUtils.MatchPredicate {

        private final String _value;
        private final Operator operator;
        /**
         * Null for an ordering operator or for a value with no wildcard; matches() then falls back
         * to comparing the strings while ignoring case.
         */
        private final Pattern pattern;

        public WildcardCriteria(String value, Operator optr) {
            _value = value;
            operator = optr;
            switch (optr.getOperatorType()) {
                case Operator.VALUE_EQUAL:
                case Operator.VALUE_NOT_EQUAL:   // TODO - why are '<>' & '=' sensitive to wildcards?
                case Operator.VALUE_NONE:
                    pattern = toWildcardPattern(value);
                    break;
                default:
                    pattern = null;
                
            }
        }

        /**
         * Builds a regex: '*' becomes ".*", '?' becomes ".", "~*" and "~?" become "[*]" and "[?]"
         * to match the literal character, the listed regex metacharacters are escaped with a
         * backslash and all else is copied. Example: "a.b*" gives "a\.b.*". Returns null when no
         * wildcard was seen, so plain text is compared rather than matched.
         */
        private static Pattern toWildcardPattern(String value) {
            int len = value.length();
            StringBuffer sb = new StringBuffer(len);
            boolean hasWildCard = false;
            for (int i = 0; i < len; i++) {
                char ch = value.charAt(i);
                switch (ch) {
                    // A '~' before '*' or '?' still sets hasWildCard, so "a~*" yields the pattern
                    // "a[*]", which matches only the text "a*".
                    case '~':
                        if (i + 1 < len) {
                            char nextChar = value.charAt(i + 1);
                            switch (nextChar) {
                                case '*':
                                case '?':
                                    sb.append('[').append(nextChar).append(']');
                                    // Skips the escaped character so the loop does not read it
                                    // again as a wildcard.
                                    i++;
                                    hasWildCard = true;
                                    continue;
                            }
                        }
                        // TODO - anything special because tilda not followed by '*' or '?'?
                        sb.append(ch);
                        break;
                    case '*':
                        sb.append(".*");
                        hasWildCard = true;
                        break;
                    case '?':
                        sb.append('.');
                        hasWildCard = true;
                        break;
                    case '.':
                    case '(':
                    case ')':
                    case '[':
                    case ']':
                    case '^':
                    case '$':
                    case '+':
                    case '{':
                    case '}':
                    case '|':
                    case '\\':
                        // escape all other special regex characters
                        sb.append("\\").append(ch);
                        break;
                    default:
                        sb.append(ch);
                        break;
                }
            }
            return hasWildCard ? Pattern.compile(sb.toString()) : null;
        }

        @Override
        public boolean matches(org.apache.poi.hssf.record.formula.eval.k x) {
            boolean result = false;
            // For an e, only NONE and "=" can match, and only with an empty criterion value; every
            // other operator leaves result false.
            if (x instanceof org.apache.poi.hssf.record.formula.eval.e) {
                switch (operator.getOperatorType()) {
                    case Operator.VALUE_NONE:
                    case Operator.VALUE_EQUAL:
                    result = (_value.length()) == 0;
                }
            } else if (x instanceof org.apache.poi.hssf.record.formula.eval.ah) {
                String stringValue = ((org.apache.poi.hssf.record.formula.eval.ah) x).bfF();
                if ((stringValue.length() < 1) && (_value.length() < 1)) {
                    // both empty: only the plain criteria and '<>' match
                    switch (operator.getOperatorType()) {
                        case Operator.VALUE_NONE:
                        case Operator.VALUE_NOT_EQUAL:
                            result = true;
                            break;
                        default:
                            break;
                    }

                } else {
                    // Matcher.matches needs the pattern to cover the whole string, so "ab*"
                    // matches "abc" but not "xabc"; evaluateBoolean inverts the result for "<>".
                    if (pattern != null) {
                        Matcher matcher = pattern.matcher(stringValue);
                        return operator.evaluateBoolean(matcher.matches());
                    } 
                    // Without a pattern the text is ordered ignoring case, so "<b" matches "apple"
                    // and "=ABC" matches "abc". An empty cell text against a non-empty value also
                    // lands here and compares as smaller.
                    int cmp = stringValue.compareToIgnoreCase(_value);
                    return operator.evaluateCompare(cmp);
                }
            }
            return result;
        }
    }

    /**
     * Criteria operator
     */
    private static final class Operator {
        /**
         * Type codes read by evaluateCompare, evaluateBoolean and WildcardCriteria; the
         * constructor is private, so the seven instances below are the only Operators.
         */
        private static final int VALUE_NONE              = 0;
        private static final int VALUE_EQUAL             = 1;
        private static final int VALUE_NOT_EQUAL         = 2;
        private static final int VALUE_LESS_EQUAL        = 3;
        private static final int VALUE_LESS_THAN         = 4;
        private static final int VALUE_GREATER_THAN      = 5;
        private static final int VALUE_GREATER_EQUAL     = 6;

        public static final Operator NONE            = create("",   VALUE_NONE);
        public static final Operator EQUAL           = create("=",  VALUE_EQUAL);
        public static final Operator NOT_EQUAL       = create("<>", VALUE_NOT_EQUAL);
        public static final Operator LESS_EQUAL      = create("<=",  VALUE_LESS_EQUAL);
        public static final Operator LESS            = create("<",  VALUE_LESS_THAN);
        public static final Operator GREATER         = create(">",  VALUE_GREATER_THAN);
        public static final Operator GREATER_EQUAL   = create(">=",  VALUE_GREATER_EQUAL);
        /**
         * The prefix that parseCriteria strips, so its length matters as well as its content.
         */
        private final String text;
        private final int type;

        private Operator(String str, int type) {
            this.text = str;
            this.type = type;
        }
        private static Operator create(String str, int type) {
            return new Operator(str, type);
        }

        /**
         * Parses the operator off the front of the criteria string
         */
        public static Operator parseOperator(String s) {
            int len = s.length();
            if (len < 1) {
                return NONE;
            }
            // Only the first one or two characters are read: "=>5" parses as EQUAL with ">5" left
            // as the value, and "<x" as LESS. Any other first character gives NONE, so nothing is
            // stripped.
            switch(s.charAt(0)) {
                case '=':
                    return EQUAL;
                case '>':
                    if (len > 1) {
                        switch(s.charAt(1)) {
                            case '=':
                                return GREATER_EQUAL;
                        }
                    }
                    return GREATER;
                case '<':
                    if (len > 1) {
                        switch(s.charAt(1)) {
                            case '=':
                                return LESS_EQUAL;
                            case '>':
                                return NOT_EQUAL;
                        }
                    }
                    return LESS;
            }
            return NONE;
        }
        /**
         * Only the sign of cmp is read, as produced by Double.compare, compareToIgnoreCase or an
         * integer difference; NONE counts as equality, so a criterion with no sign tests cmp == 0.
         */
        public boolean evaluateCompare(int cmp) {
            boolean result;
            switch (type) {
                case VALUE_EQUAL:
                case VALUE_NONE:
                    result = cmp == 0;
                    break;
                case VALUE_NOT_EQUAL:
                    result = cmp != 0;
                    break;
                case VALUE_LESS_EQUAL:
                    result = cmp <= 0;
                    break;
                case VALUE_LESS_THAN:
                    result = cmp < 0;
                    break;
                case VALUE_GREATER_THAN:
                    result = cmp > 0;
                    break;
                case VALUE_GREATER_EQUAL:
                    result = cmp >= 0;
                    break;
                default:
                    throw new RuntimeException("Cannot call boolean evaluate on "
                            + "non-equality operator '" + text + "'");
            }
            return result;
        }
        /**
         * Returns the evaluation if equal
         * @return evaluation if equal otherwise !equal if NOT_EQUAL
         */
        public boolean evaluateBoolean(boolean equal) {
            // Accepts only the three equality types and throws RuntimeException for ordering
            // operators, which is why WildcardCriteria builds patterns only for those three.
            boolean result = equal;
            switch (type) {
                case VALUE_EQUAL:
                case VALUE_NONE:
                    break;
                case VALUE_NOT_EQUAL:
                    result = !equal;
                    break;
                default:
                    throw new RuntimeException("Cannot call boolean evaluate on "
                            + "non-equality operator '" + text + "'");
            }
            return result;
        }
        public int getOperatorType() {
            return type;
        }

        /**
         * Number of characters parseCriteria removes from the front of the criterion: 0, 1 or 2.
         */
        public int getLength() {
            return text.length();
        }

        @Override
        public String toString() {
            // Example: for GREATER_EQUAL this gives the nested class name followed by " [>=]".
            StringBuffer sb = new StringBuffer(64);
            sb.append(getClass().getName());
            sb.append(" [").append(text).append("]");
            return sb.toString();
        }
    }
}
