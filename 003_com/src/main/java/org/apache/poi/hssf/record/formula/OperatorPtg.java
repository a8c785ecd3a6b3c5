/*
 * A fixed set of operator tokens with one shared instance per operator. Each instance has its
 * one-byte id, its text and its operand count. The reader maps an id to its instance through
 * forSid. A renderer that has already rendered the operands passes them to
 * toFormulaString(String[]), which places the symbol before, between or after them. The three
 * reference operators take the reference class by default, and all others take the value class.
 */
package org.apache.poi.hssf.record.formula;

/**
 * An operator token: the binary and unary operators, percent, and the reference operators
 * (intersection, union, range). It takes its operands from the tokens before it.
 */
public final class OperatorPtg extends as {

    public static final OperatorPtg ADD = new OperatorPtg(0x03, "+", 2);
    public static final OperatorPtg SUBTRACT = new OperatorPtg(0x04, "-", 2);
    public static final OperatorPtg MULTIPLY = new OperatorPtg(0x05, "*", 2);
    public static final OperatorPtg DIVIDE = new OperatorPtg(0x06, "/", 2);
    public static final OperatorPtg POWER = new OperatorPtg(0x07, "^", 2);
    public static final OperatorPtg CONCAT = new OperatorPtg(0x08, "&", 2);
    public static final OperatorPtg LESS_THAN = new OperatorPtg(0x09, "<", 2);
    public static final OperatorPtg LESS_EQUAL = new OperatorPtg(0x0A, "<=", 2);
    public static final OperatorPtg EQUAL = new OperatorPtg(0x0B, "=", 2);
    public static final OperatorPtg GREATER_EQUAL = new OperatorPtg(0x0C, ">=", 2);
    public static final OperatorPtg GREATER_THAN = new OperatorPtg(0x0D, ">", 2);
    public static final OperatorPtg NOT_EQUAL = new OperatorPtg(0x0E, "<>", 2);
    public static final OperatorPtg INTERSECTION = new OperatorPtg(0x0F, " ", 2);
    public static final OperatorPtg UNION = new OperatorPtg(0x10, ",", 2);
    public static final OperatorPtg RANGE = new OperatorPtg(0x11, ":", 2);
    public static final OperatorPtg UNARY_PLUS = new OperatorPtg(0x12, "+", 1);
    public static final OperatorPtg UNARY_MINUS = new OperatorPtg(0x13, "-", 1);
    public static final OperatorPtg PERCENT = new OperatorPtg(0x14, "%", 1);

    /**
     * forSid scans this array, so a new constant must also be added here, or forSid never returns
     * it.
     */
    private static final OperatorPtg[] ALL = { ADD, SUBTRACT, MULTIPLY, DIVIDE, POWER, CONCAT, LESS_THAN,
            LESS_EQUAL, EQUAL, GREATER_EQUAL, GREATER_THAN, NOT_EQUAL, INTERSECTION, UNION, RANGE, UNARY_PLUS,
            UNARY_MINUS, PERCENT };

    private final byte sid;
    private final String symbol;
    private final int numberOfOperands;

    private OperatorPtg(int sid, String symbol, int numberOfOperands) {
        this.sid = (byte) sid;
        this.symbol = symbol;
        this.numberOfOperands = numberOfOperands;
    }

    /**
     * A linear search over the 18 entries; it returns null for an id that matches no operator, and
     * the reader then throws.
     */
    static OperatorPtg forSid(byte sid) {
        for (OperatorPtg op : ALL) {
            if (op.sid == sid)
                return op;
        }
        return null;
    }

    public byte getSid() {
        return sid;
    }

    public int getNumberOfOperands() {
        return numberOfOperands;
    }

    /** Whether the operator works on references rather than values. */
    public boolean isReferenceOperator() {
        // Identity comparison is enough because the constructor is private and only the constants
        // exist.
        return this == INTERSECTION || this == UNION || this == RANGE;
    }

    /** The formula text of the operator with its operands. */
    public String toFormulaString(String[] operands) {
        // Unary operators go before the operand, except percent, which follows it: UNARY_MINUS
        // with {"A1"} gives -A1 and PERCENT gives A1%. Binary operators join two operands, so
        // UNION with {"A1","B2"} gives A1,B2.
        if (numberOfOperands == 1) {
            if (this == PERCENT)
                return operands[0] + symbol;
            return symbol + operands[0];
        }
        return operands[0] + symbol + operands[1];
    }

    @Override
    public boolean isBaseToken() {
        return true;
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        // The sid is written without class bits because operators are base tokens, and setClass
        // throws for base tokens.
        array[offset] = sid;
    }

    @Override
    public String toFormulaString() {
        return symbol;
    }

    @Override
    public byte getDefaultOperandClass() {
        return isReferenceOperator() ? CLASS_REF : CLASS_VALUE;
    }
}
