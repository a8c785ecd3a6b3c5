/*
 * Parses formula text by recursive descent into a tree of Node objects, with one method per
 * precedence level from comparison down to primary. It then flattens the tree into reverse Polish
 * order by writing children before their parent. All parsing methods share the cursor pos over
 * formula; peek and accept skip whitespace before matching, so spaces may sit between tokens.
 * After parsing, setClass walks down from the root to give tokens their operand class, and collect
 * then emits them. The static b method runs the other way, rebuilding text from tokens with a
 * stack of strings.
 */
package org.apache.poi.hssf.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.poi.hssf.record.formula.Area3DPtg;
import org.apache.poi.hssf.record.formula.AreaPtg;
import org.apache.poi.hssf.record.formula.ArrayPtg;
import org.apache.poi.hssf.record.formula.AttrPtg;
import org.apache.poi.hssf.record.formula.BoolPtg;
import org.apache.poi.hssf.record.formula.Context;
import org.apache.poi.hssf.record.formula.FuncPtg;
import org.apache.poi.hssf.record.formula.FuncVarPtg;
import org.apache.poi.hssf.record.formula.IntPtg;
import org.apache.poi.hssf.record.formula.MemPtg;
import org.apache.poi.hssf.record.formula.MissingArgPtg;
import org.apache.poi.hssf.record.formula.NamePtg;
import org.apache.poi.hssf.record.formula.NameXPtg;
import org.apache.poi.hssf.record.formula.NumberPtg;
import org.apache.poi.hssf.record.formula.OperatorPtg;
import org.apache.poi.hssf.record.formula.ParenthesisPtg;
import org.apache.poi.hssf.record.formula.Ref3DPtg;
import org.apache.poi.hssf.record.formula.RefPtg;
import org.apache.poi.hssf.record.formula.StringPtg;
import org.apache.poi.hssf.record.formula.as;
import org.apache.poi.hssf.record.formula.s;

/**
 * Turns formula text into formula tokens and tokens back into text. The text is written without
 * its leading '='; references are in A1 style, with an optional sheet name.
 */
public final class e {

    /** A node of the parse tree; its tokens are written after those of its children. */
    private static final class Node {
        final as token;
        final Node[] children;

        Node(as token, Node... children) {
            this.token = token;
            this.children = children;
        }
    }

    private final String formula;
    private final int length;
    private final Context book;
    /**
     * Index of the next unread character. Each parse method leaves it just after what it consumed,
     * and the lookahead paths put it back when they fail.
     */
    private int pos;

    private e(String formula, Context book) {
        this.formula = formula;
        this.length = formula.length();
        this.book = book;
    }

    /** Parses a formula that does not belong to one sheet, such as a defined name. */
    public static as[] a(String formula, Context book) {
        return a(formula, book, -1);
    }

    /** Parses the formula of a cell on sheet sheetIndex. */
    public static as[] a(String formula, Context book, int sheetIndex) {
        // Only one leading '=' is removed, so "=1" and "1" parse alike.
        e parser = new e(formula.startsWith("=") ? formula.substring(1) : formula, book);
        Node root = parser.parseComparison();
        parser.skipWhite();
        // Anything left after a whole expression is an error: "1 2" stops after 1 and fails on
        // '2'.
        if (parser.pos < parser.length)
            throw parser.error("Unexpected character '" + parser.formula.charAt(parser.pos) + "'");
        List<as> tokens = new ArrayList<as>();
        // The root is asked for a value, and classes are set before collect copies the tokens out.
        setClass(root, as.CLASS_VALUE);
        collect(root, tokens);
        return tokens.toArray(new as[tokens.size()]);
    }

    /**
     * Post-order walk: for 1+2*3 the tree ADD(1, MULTIPLY(2,3)) yields 1, 2, 3, MULTIPLY, ADD.
     */
    private static void collect(Node node, List<as> out) {
        for (Node child : node.children)
            collect(child, out);
        out.add(node.token);
    }

    /** Gives the reference tokens the operand class their place asks for. */
    private static void setClass(Node node, byte wanted) {
        as t = node.token;
        // Function arguments take their classes from the parameter classes of fm: 'R' gives
        // reference, 'A' gives array, and anything else gives value. When fm is null, every
        // argument is treated as value.
        if (t instanceof FuncPtg) {
            org.apache.poi.hssf.record.formula.b.b fm = org.apache.poi.hssf.record.formula.b.d.getFunctionByIndex(
                    ((FuncPtg) t).getFunctionIndex());
            // For an external function, child 0 is the name token, so parameter numbering starts
            // at child 1 through i - start.
            int start = ((FuncPtg) t).isExternalFunction() ? 1 : 0;
            for (int i = start; i < node.children.length; i++) {
                char c = fm == null ? 'V' : fm.getParamClass(i - start);
                setClass(node.children[i], c == 'R' ? as.CLASS_REF : c == 'A' ? as.CLASS_ARRAY : as.CLASS_VALUE);
            }
            // The function itself is array class only when its place asks for an array; otherwise
            // it is value class.
            t.setClass(wanted == as.CLASS_ARRAY ? as.CLASS_ARRAY : as.CLASS_VALUE);
            return;
        }
        // Operands of a reference operator are all given reference class, whatever the operator's
        // own place asks.
        if (t instanceof OperatorPtg && ((OperatorPtg) t).isReferenceOperator()) {
            for (Node child : node.children)
                setClass(child, as.CLASS_REF);
            return;
        }
        if (t instanceof OperatorPtg || t instanceof ParenthesisPtg) {
            // Parentheses pass the wanted class straight through. Other operators hand down array
            // only when an array is wanted, and value otherwise.
            byte childClass = t instanceof ParenthesisPtg ? wanted : (wanted == as.CLASS_ARRAY ? as.CLASS_ARRAY : as.CLASS_VALUE);
            for (Node child : node.children)
                setClass(child, childClass);
            return;
        }
        // Leaves take the wanted class unless they are base tokens or MemPtg, whose class is left
        // as built.
        if (!t.isBaseToken() && !(t instanceof MemPtg))
            t.setClass(wanted);
    }

    private RuntimeException error(String message) {
        // The message carries the cursor position; parsing "(1" gives "Expected ')' at position 2
        // of "(1"". Callers throw what this returns.
        return new FormulaParseException(message + " at position " + pos + " of \"" + formula + "\"");
    }

    /** A formula that cannot be parsed. */
    public static final class FormulaParseException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        FormulaParseException(String message) {
            super(message);
        }
    }

    private void skipWhite() {
        while (pos < length && Character.isWhitespace(formula.charAt(pos)))
            pos++;
    }

    /**
     * Whitespace is skipped even when the text does not match, so pos may move although nothing is
     * consumed.
     */
    private boolean peek(String s) {
        skipWhite();
        return formula.startsWith(s, pos);
    }

    private boolean accept(String s) {
        if (peek(s)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private Node parseComparison() {
        Node left = parseConcat();
        while (true) {
            OperatorPtg op = null;
            // Two-character operators are tried before their one-character prefixes, so "<=" is
            // not read as '<' followed by '='.
            if (accept("<>"))
                op = OperatorPtg.NOT_EQUAL;
            else if (accept("<="))
                op = OperatorPtg.LESS_EQUAL;
            else if (accept(">="))
                op = OperatorPtg.GREATER_EQUAL;
            else if (accept("<"))
                op = OperatorPtg.LESS_THAN;
            else if (accept(">"))
                op = OperatorPtg.GREATER_THAN;
            else if (accept("="))
                op = OperatorPtg.EQUAL;
            if (op == null)
                return left;
            // The loops make every binary level left-associative: 1-2-3 becomes
            // SUBTRACT(SUBTRACT(1,2),3).
            left = new Node(op, left, parseConcat());
        }
    }

    private Node parseConcat() {
        Node left = parseAdditive();
        while (accept("&"))
            left = new Node(OperatorPtg.CONCAT, left, parseAdditive());
        return left;
    }

    private Node parseAdditive() {
        Node left = parseTerm();
        while (true) {
            if (accept("+"))
                left = new Node(OperatorPtg.ADD, left, parseTerm());
            else if (accept("-"))
                left = new Node(OperatorPtg.SUBTRACT, left, parseTerm());
            else
                return left;
        }
    }

    private Node parseTerm() {
        Node left = parsePower();
        while (true) {
            if (accept("*"))
                left = new Node(OperatorPtg.MULTIPLY, left, parsePower());
            else if (accept("/"))
                left = new Node(OperatorPtg.DIVIDE, left, parsePower());
            else
                return left;
        }
    }

    private Node parsePower() {
        Node left = parseUnary();
        // Power binds looser than unary minus here, so -2^2 becomes POWER(-2, 2), and 2^3^2 groups
        // as (2^3)^2.
        while (accept("^"))
            left = new Node(OperatorPtg.POWER, left, parseUnary());
        return left;
    }

    private Node parseUnary() {
        if (accept("-")) {
            Node operand = parseUnary();
            // A minus before a plain number literal is folded into the literal, so -5 gives one
            // NumberPtg of -5. An IntPtg operand also turns into a NumberPtg holding the negated
            // value.
            if (operand.token instanceof NumberPtg && operand.children.length == 0)
                return new Node(new NumberPtg(-((NumberPtg) operand.token).getValue()));
            if (operand.token instanceof IntPtg && operand.children.length == 0)
                return new Node(new NumberPtg(-((IntPtg) operand.token).getValue()));
            return new Node(OperatorPtg.UNARY_MINUS, operand);
        }
        if (accept("+"))
            return new Node(OperatorPtg.UNARY_PLUS, parseUnary());
        return parsePercent();
    }

    private Node parsePercent() {
        Node operand = parseRange();
        // Each trailing percent sign wraps the operand once more, so 50%% gives
        // PERCENT(PERCENT(50)).
        while (accept("%"))
            operand = new Node(OperatorPtg.PERCENT, operand);
        return operand;
    }

    private Node parseRange() {
        Node left = parsePrimary();
        // A colon continues the range only when the left side passes isReference; MyName:C3 gives
        // RANGE(name, C3). peek has already skipped whitespace, so pos++ lands just past the
        // colon.
        while (peek(":") && isReference(left)) {
            pos++;
            left = new Node(OperatorPtg.RANGE, left, parsePrimary());
        }
        return left;
    }

    private static boolean isReference(Node n) {
        return n.token instanceof RefPtg || n.token instanceof org.apache.poi.hssf.record.formula.i
                || n.token instanceof NamePtg || (n.token == OperatorPtg.RANGE);
    }

    private Node parsePrimary() {
        skipWhite();
        if (pos >= length)
            throw error("Missing operand");
        char c = formula.charAt(pos);
        // The parentheses become a token of their own, whose inner text b later hands to it.
        if (c == '(') {
            pos++;
            Node inner = parseComparison();
            if (!accept(")"))
                throw error("Expected ')'");
            return new Node(ParenthesisPtg.instance, inner);
        }
        if (c == '"')
            return new Node(new StringPtg(parseString()));
        if (c == '{')
            return new Node(parseArray());
        if (c == '#')
            return new Node(parseError());
        // Text starting with a digit or '.' is first tried as a row range such as 1:3. Only if
        // that fails is it read as a number, so .5 gives 0.5.
        if (Character.isDigit(c) || c == '.') {
            Node ref = tryRowRange();
            if (ref != null)
                return ref;
            return new Node(parseNumber());
        }
        if (c == '\'' || c == '$' || Character.isLetter(c) || c == '_' || c == '\\')
            return parseNameOrReference();
        throw error("Unexpected character '" + c + "'");
    }

    private String parseString() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= length)
                throw error("Unterminated string");
            char c = formula.charAt(pos++);
            if (c == '"') {
                // A doubled quote inside the string stands for one quote: "a""b" gives a"b.
                if (pos < length && formula.charAt(pos) == '"') {
                    sb.append('"');
                    pos++;
                    continue;
                }
                return sb.toString();
            }
            sb.append(c);
        }
    }

    private as parseNumber() {
        int start = pos;
        while (pos < length && (Character.isDigit(formula.charAt(pos)) || formula.charAt(pos) == '.'))
            pos++;
        // An exponent is taken only when digits follow the E, with an optional sign between. In 1e
        // the E is given back, and the leftover e later fails as an unexpected character.
        if (pos < length && (formula.charAt(pos) == 'E' || formula.charAt(pos) == 'e')) {
            int save = pos;
            pos++;
            if (pos < length && (formula.charAt(pos) == '+' || formula.charAt(pos) == '-'))
                pos++;
            if (pos < length && Character.isDigit(formula.charAt(pos))) {
                while (pos < length && Character.isDigit(formula.charAt(pos)))
                    pos++;
            } else {
                pos = save;
            }
        }
        String text = formula.substring(start, pos);
        double value;
        // Text with more than one point, such as 1.2.3, fails here with Invalid number.
        try {
            value = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw error("Invalid number '" + text + "'");
        }
        // IntPtg is chosen only for plain digit text whose value is whole and passes
        // IntPtg.isInRange: 42 gives IntPtg, while 42.0 or 4E1 gives NumberPtg.
        if (value == Math.rint(value) && IntPtg.isInRange((int) value) && text.indexOf('.') < 0
                && text.indexOf('E') < 0 && text.indexOf('e') < 0)
            return new IntPtg((int) value);
        return new NumberPtg(value);
    }

    private s parseError() {
        String[] codes = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };
        s[] ptgs = { s.NULL_INTERSECTION, s.DIV_ZERO, s.VALUE_INVALID, s.eAy, s.NAME_INVALID, s.NUM_ERROR, s.N_A };
        for (int i = 0; i < codes.length; i++) {
            // Codes are matched at pos ignoring case, and are paired by index with ptgs.
            if (formula.regionMatches(true, pos, codes[i], 0, codes[i].length())) {
                pos += codes[i].length();
                return ptgs[i];
            }
        }
        throw error("Invalid error constant");
    }

    private ArrayPtg parseArray() {
        pos++;
        List<Object[]> rows = new ArrayList<Object[]>();
        List<Object> row = new ArrayList<Object>();
        while (true) {
            skipWhite();
            Object value;
            // At the end of the text c is 0, which falls to the number branch and fails there.
            char c = pos < length ? formula.charAt(pos) : 0;
            if (c == '"') {
                value = parseString();
            } else if (c == '#') {
                value = new ArrayPtg.ErrorCode(parseError().getErrorCode());
            } else if (accept("TRUE") || accept("true")) {
                value = Boolean.TRUE;
            } else if (accept("FALSE") || accept("false")) {
                value = Boolean.FALSE;
            } else {
                // Numbers become Double whatever their token kind. A leading minus is applied here
                // because parseNumber reads no sign. {} fails with Invalid number ''.
                boolean negative = accept("-");
                as num = parseNumber();
                double d = num instanceof IntPtg ? ((IntPtg) num).getValue() : ((NumberPtg) num).getValue();
                value = Double.valueOf(negative ? -d : d);
            }
            row.add(value);
            // A comma ends a value, a semicolon ends a row and a closing brace ends the array, so
            // {1,2;3,4} gives rows {1.0,2.0} and {3.0,4.0}.
            if (accept(",")) {
                continue;
            }
            if (accept(";")) {
                rows.add(row.toArray());
                row = new ArrayList<Object>();
                continue;
            }
            if (accept("}")) {
                rows.add(row.toArray());
                break;
            }
            throw error("Expected ',' ';' or '}' in array");
        }
        // The first row sets the width; a row of another length, as in {1,2;3}, is rejected.
        int width = rows.get(0).length;
        Object[][] values = new Object[rows.size()][];
        for (int i = 0; i < values.length; i++) {
            if (rows.get(i).length != width)
                throw error("Array rows differ in length");
            values[i] = rows.get(i);
        }
        return new ArrayPtg(values);
    }

    /** A row range such as 1:3 or $2:$2, or null. */
    private Node tryRowRange() {
        int save = pos;
        int[] first = parseRowPart();
        // For 1:3 this gives rows 0 to 2 across columns 0 to 255, with the columns marked absolute
        // and each row relative unless written with '$'.
        if (first != null && accept(":")) {
            int[] last = parseRowPart();
            if (last != null)
                return createArea(first[0], last[0], 0, 255, first[1] == 0, last[1] == 0, false, false, -1);
        }
        // On any failure pos returns to where the digits began, so 12 or 1:A is read again as a
        // number.
        pos = save;
        return null;
    }

    private int[] parseRowPart() {
        skipWhite();
        boolean abs = false;
        if (pos < length && formula.charAt(pos) == '$') {
            abs = true;
            pos++;
        }
        int start = pos;
        while (pos < length && Character.isDigit(formula.charAt(pos)))
            pos++;
        if (start == pos)
            return null;
        // Rows are written from 1 and stored from 0, so 0 and anything above 65536 make this part
        // fail.
        int row = Integer.parseInt(formula.substring(start, pos)) - 1;
        if (row < 0 || row > 65535)
            return null;
        return new int[] { row, abs ? 1 : 0 };
    }

    private Node parseNameOrReference() {
        int start = pos;
        String sheetName = null;
        // A quoted sheet name may contain any characters, with '' standing for one quote, and must
        // be followed directly by '!'.
        if (formula.charAt(pos) == '\'') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= length)
                    throw error("Unterminated sheet name");
                char c = formula.charAt(pos++);
                if (c == '\'') {
                    if (pos < length && formula.charAt(pos) == '\'') {
                        sb.append('\'');
                        pos++;
                        continue;
                    }
                    break;
                }
                sb.append(c);
            }
            if (pos >= length || formula.charAt(pos) != '!')
                throw error("Expected '!' after the sheet name");
            pos++;
            sheetName = sb.toString();
        } else {
            // An unquoted prefix counts as a sheet name only when its letters, digits, '_' and '.'
            // run straight into '!', as in Sheet1!A1. Otherwise nothing is consumed.
            int p = pos;
            while (p < length && (Character.isLetterOrDigit(formula.charAt(p)) || formula.charAt(p) == '_'
                    || formula.charAt(p) == '.'))
                p++;
            if (p < length && formula.charAt(p) == '!') {
                sheetName = formula.substring(pos, p);
                pos = p + 1;
            }
        }
        int externSheet = -1;
        // A sheet name makes the reference 3D when getExternSheetIndex gives 0 or more. With a
        // negative index, the 2D token is built instead.
        if (sheetName != null)
            externSheet = book.getExternSheetIndex(sheetName);
        // a cell, a column range or an area
        int[] first = parseCellPart(false);
        if (first != null) {
            if (peek(":")) {
                int save = pos;
                pos++;
                int[] last = parseCellPart(true);
                // Both ends must be cells, or both whole columns. Otherwise pos goes back to the
                // colon and the first cell stands alone, leaving the colon to parseRange.
                if (last != null && (first[0] >= 0) == (last[0] >= 0)) {
                    if (first[0] < 0) {
                        // A column range A:C covers rows 0 to 65535 and columns 0 to 2, with the
                        // rows marked absolute.
                        return createArea(0, 65535, first[1], last[1], false, false, first[3] == 0, last[3] == 0,
                                externSheet);
                    }
                    return createArea(first[0], last[0], first[1], last[1], first[2] == 0, last[2] == 0,
                            first[3] == 0, last[3] == 0, externSheet);
                }
                pos = save;
            }
            // A whole column with no valid range after it is given up, and the text is read again
            // as a name.
            if (first[0] >= 0) {
                if (externSheet >= 0)
                    return new Node(new Ref3DPtg(first[0], first[1], first[2] == 0, first[3] == 0, externSheet));
                return new Node(new RefPtg(first[0], first[1], first[2] == 0, first[3] == 0));
            }
        }
        pos = start;
        // After a sheet name only a cell, an area or a column range may follow, so Sheet1!Total
        // fails rather than being looked up as a name.
        if (sheetName != null) {
            throw error("Invalid reference after sheet name '" + sheetName + "'");
        }
        // a name: a function, a boolean or a defined name
        int p = pos;
        while (p < length && (Character.isLetterOrDigit(formula.charAt(p)) || formula.charAt(p) == '_'
                || formula.charAt(p) == '.' || formula.charAt(p) == '\\'))
            p++;
        String name = formula.substring(pos, p);
        pos = p;
        // A name followed by '(' is a function call whatever its spelling. TRUE and FALSE are
        // recognised in any case, but only without parentheses.
        if (peek("(")) {
            pos++;
            return parseFunction(name);
        }
        if (name.equalsIgnoreCase("TRUE"))
            return new Node(new BoolPtg(true));
        if (name.equalsIgnoreCase("FALSE"))
            return new Node(new BoolPtg(false));
        // Any other name must be known to the workbook; a negative index from getNameIndex ends
        // parsing with Unknown name.
        int nameIndex = book.getNameIndex(name);
        if (nameIndex < 0)
            throw error("Unknown name '" + name + "'");
        return new Node(new NamePtg(nameIndex));
    }

    /**
     * A cell or a column: {row (-1 for a whole column), column, row absolute, column absolute},
     * or null.
     */
    private int[] parseCellPart(boolean afterColon) {
        skipWhite();
        int save = pos;
        boolean colAbs = false;
        if (pos < length && formula.charAt(pos) == '$') {
            colAbs = true;
            pos++;
        }
        int cs = pos;
        // The column is a run of one to three ASCII letters; four or more make this part fail.
        while (pos < length && Character.isLetter(formula.charAt(pos)) && formula.charAt(pos) < 128)
            pos++;
        if (pos == cs || pos - cs > 3) {
            pos = save;
            return null;
        }
        int col = 0;
        // Letters count in base 26 from A=1, and one is then taken off. AB gives 1*26+2-1 = 27, IV
        // gives 255, and IW gives 256, which the check below rejects.
        for (int i = cs; i < pos; i++)
            col = col * 26 + (Character.toUpperCase(formula.charAt(i)) - 'A' + 1);
        col--;
        boolean rowAbs = false;
        if (pos < length && formula.charAt(pos) == '$') {
            rowAbs = true;
            pos++;
        }
        int rs = pos;
        while (pos < length && Character.isDigit(formula.charAt(pos)))
            pos++;
        if (col > 255) {
            pos = save;
            return null;
        }
        // A column alone is allowed when a colon comes next, or as the second end when no letter
        // or digit follows. A '$' before the missing row rejects it.
        if (pos == rs) {
            // a whole column, only as part of a column range
            boolean rangeStart = !afterColon && peek(":");
            boolean rangeEnd = afterColon && (pos == length || !Character.isLetterOrDigit(formula.charAt(pos)));
            if (rowAbs || !(rangeStart || rangeEnd)) {
                pos = save;
                return null;
            }
            return new int[] { -1, col, 0, colAbs ? 1 : 0 };
        }
        // A cell followed by a letter, digit, '_' or '(' is not a cell, so text such as A1B or A1(
        // goes on to be read as a name.
        if (pos < length && (Character.isLetterOrDigit(formula.charAt(pos)) || formula.charAt(pos) == '_'
                || formula.charAt(pos) == '(')) {
            pos = save;
            return null;
        }
        // A0 and rows above 65536 are not cells; A0 then fails as an unknown name unless the
        // workbook defines it.
        int row = Integer.parseInt(formula.substring(rs, pos)) - 1;
        if (row < 0 || row > 65535) {
            pos = save;
            return null;
        }
        return new int[] { row, col, rowAbs ? 1 : 0, colAbs ? 1 : 0 };
    }

    private Node createArea(int firstRow, int lastRow, int firstCol, int lastCol, boolean firstRowRel,
            boolean lastRowRel, boolean firstColRel, boolean lastColRel, int externSheet) {
        // The ends are put in ascending order together with their relative flags, so B3:A1 becomes
        // rows 0 to 2 and columns 0 to 1.
        if (firstRow > lastRow) {
            int t = firstRow;
            firstRow = lastRow;
            lastRow = t;
            boolean r = firstRowRel;
            firstRowRel = lastRowRel;
            lastRowRel = r;
        }
        if (firstCol > lastCol) {
            int t = firstCol;
            firstCol = lastCol;
            lastCol = t;
            boolean r = firstColRel;
            firstColRel = lastColRel;
            lastColRel = r;
        }
        if (externSheet >= 0)
            return new Node(new Area3DPtg(firstRow, lastRow, firstCol, lastCol, firstRowRel, lastRowRel, firstColRel,
                    lastColRel, externSheet));
        return new Node(new AreaPtg(firstRow, lastRow, firstCol, lastCol, firstRowRel, lastRowRel, firstColRel,
                lastColRel));
    }

    private Node parseFunction(String name) {
        List<Node> args = new ArrayList<Node>();
        // An empty pair of parentheses gives no arguments. Otherwise an empty slot before a comma
        // or ')' becomes MissingArgPtg, so f(1,) has two arguments.
        if (!peek(")")) {
            while (true) {
                if (peek(",") || peek(")"))
                    args.add(new Node(MissingArgPtg.instance));
                else
                    args.add(parseComparison());
                if (accept(","))
                    continue;
                break;
            }
        }
        if (!accept(")"))
            throw error("Expected ')' after the arguments of " + name);
        String upper = name.toUpperCase();
        // The function is looked up by its upper-case name, and a null result ends parsing as an
        // unknown function.
        org.apache.poi.hssf.record.formula.b.b fm = org.apache.poi.hssf.record.formula.b.d.mG(upper);
        if (fm == null)
            throw error("Unknown function '" + name + "'");
        int n = args.size();
        // The argument count, missing arguments included, must lie between fm's minimum and
        // maximum.
        if (n < fm.getMinParams() || n > fm.getMaxParams())
            throw error("Wrong number of arguments for " + upper);
        // An external function gets the workbook's NameXPtg as its first child, and one more
        // operand in its FuncVarPtg.
        if (fm.getIndex() == org.apache.poi.hssf.record.formula.b.d.FUNCTION_INDEX_EXTERNAL) {
            NameXPtg namex = book.getNameXPtg(upper);
            if (namex == null)
                throw error("Unknown function '" + name + "'");
            args.add(0, new Node(namex));
            return new Node(new FuncVarPtg(fm.getIndex(), n + 1), args.toArray(new Node[args.size()]));
        }
        as func = fm.hasFixedArgsLength() ? new FuncPtg(fm.getIndex(), n) : new FuncVarPtg(fm.getIndex(), n);
        // Functions with a fixed count get FuncPtg and the others get FuncVarPtg, both carrying
        // the index and the argument count.
        return new Node(func, args.toArray(new Node[n]));
    }

    /** The formula text of tokens, without '='. */
    public static String b(Context book, as[] ptgs) {
        // Tokens are read in order as reverse Polish: operands push their text, and each function
        // or operator pops as many strings as it has operands.
        Stack<String> stack = new Stack<String>();
        for (as ptg : ptgs) {
            // MemPtg tokens add nothing to the text and are skipped.
            if (ptg instanceof MemPtg)
                continue;
            if (ptg instanceof ParenthesisPtg) {
                stack.push(((ParenthesisPtg) ptg).toFormulaString(stack.pop()));
                continue;
            }
            if (ptg instanceof AttrPtg) {
                AttrPtg attr = (AttrPtg) ptg;
                // A sum attribute wraps the top string in SUM(); every other attribute leaves the
                // stack as it is.
                if (attr.isSum())
                    stack.push("SUM(" + stack.pop() + ")");
                continue;
            }
            if (ptg instanceof FuncPtg) {
                FuncPtg f = (FuncPtg) ptg;
                String[] operands = new String[f.getNumberOfOperands()];
                // Operands are popped last-first, so operands[0] holds the earliest pushed text.
                for (int i = operands.length - 1; i >= 0; i--)
                    operands[i] = stack.pop();
                stack.push(f.toFormulaString(operands));
                continue;
            }
            if (ptg instanceof OperatorPtg) {
                OperatorPtg op = (OperatorPtg) ptg;
                String[] operands = new String[op.getNumberOfOperands()];
                for (int i = operands.length - 1; i >= 0; i--)
                    operands[i] = stack.pop();
                stack.push(op.toFormulaString(operands));
                continue;
            }
            // These kinds are given the workbook when turned into text; every other token is asked
            // without it.
            if (ptg instanceof Ref3DPtg) {
                stack.push(((Ref3DPtg) ptg).toFormulaString(book));
                continue;
            }
            if (ptg instanceof Area3DPtg) {
                stack.push(((Area3DPtg) ptg).toFormulaString(book));
                continue;
            }
            if (ptg instanceof NamePtg) {
                stack.push(((NamePtg) ptg).toFormulaString(book));
                continue;
            }
            if (ptg instanceof NameXPtg) {
                stack.push(((NameXPtg) ptg).toFormulaString(book));
                continue;
            }
            stack.push(ptg.toFormulaString());
        }
        // Exactly one string must remain, so an empty token array, or operands left over, raises
        // IllegalStateException.
        if (stack.size() != 1)
            throw new IllegalStateException("The tokens do not make one formula");
        return stack.pop();
    }
}
