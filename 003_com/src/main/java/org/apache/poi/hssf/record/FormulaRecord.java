package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * FORMULA: a cell holding a formula: its cached result, its options and its parsed tokens.
 * <p>
 * A number result is stored as such. Other results store 0xFFFF in the last two bytes of the
 * result field and their kind in the first byte: 0 text (in the STRING record that follows),
 * 1 boolean, 2 error, 3 empty text; the value of a boolean or error is in the third byte.
 */
public final class FormulaRecord extends Record implements CellValueRecordInterface {

    public static final short sid = 0x06;

    private static final int ALWAYS_CALC = 0x01;
    private static final int SHARED_FORMULA = 0x08;

    private int field_1_row;
    private short field_2_column;
    private short field_3_xf;
    /** the cached result, 8 bytes */
    private byte[] field_4_value;
    private short field_5_options;
    private int field_6_zero;
    /** the parsed expression: its size and its tokens, and any extra array data */
    private byte[] field_8_parsed_expr;

    public FormulaRecord() {
        field_4_value = new byte[8];
        field_8_parsed_expr = new byte[2];
    }

    public FormulaRecord(RecordInputStream in) {
        field_1_row = in.eV();
        field_2_column = in.readShort();
        field_3_xf = in.readShort();
        field_4_value = new byte[8];
        in.readFully(field_4_value, 0, 8);
        field_5_options = in.readShort();
        field_6_zero = in.readInt();
        field_8_parsed_expr = in.bcm();
    }

    private boolean isSpecial() {
        return (field_4_value[6] & 0xFF) == 0xFF && (field_4_value[7] & 0xFF) == 0xFF;
    }

    /**
     * @return the kind of the cached result: 0 number, 1 text, 4 boolean, 5 error
     */
    public int aZl() {
        if (!isSpecial()) {
            return 0;
        }
        switch (field_4_value[0]) {
            case 1:
                return 4;
            case 2:
                return 5;
            default:
                return 1;
        }
    }

    /** @return the cached number */
    public double asG() {
        return isSpecial() ? 0 : LittleEndian.getDouble(field_4_value, 0);
    }

    /** @return the cached boolean */
    public boolean aZm() {
        return field_4_value[2] != 0;
    }

    /** @return the cached error code */
    public int aZn() {
        return field_4_value[2];
    }

    /** @return whether the formula is shared by a range of cells */
    public boolean isSharedFormula() {
        return (field_5_options & SHARED_FORMULA) != 0;
    }

    /** @return whether the formula is calculated on every change */
    public boolean aZp() {
        return (field_5_options & ALWAYS_CALC) != 0;
    }


    /** @return the parsed tokens of the formula */
    public org.apache.poi.hssf.record.formula.as[] aZq() {
        return org.apache.poi.hssf.record.formula.as.readFormula(field_8_parsed_expr, 0);
    }

    /** Replaces the tokens of the formula. */
    public void setParsedExpression(org.apache.poi.hssf.record.formula.as[] ptgs) {
        field_8_parsed_expr = org.apache.poi.hssf.record.formula.as.toFormulaBytes(ptgs);
    }

    public void setSharedFormula(boolean shared) {
        field_5_options = (short) (shared ? field_5_options | SHARED_FORMULA : field_5_options & ~SHARED_FORMULA);
    }

    /** Stores a number as the cached result. */
    public void setValue(double value) {
        LittleEndian.putDouble(field_4_value, 0, value);
    }

    private void setSpecialResult(int type, int value) {
        java.util.Arrays.fill(field_4_value, (byte) 0);
        field_4_value[0] = (byte) type;
        field_4_value[2] = (byte) value;
        field_4_value[6] = (byte) 0xFF;
        field_4_value[7] = (byte) 0xFF;
    }

    /** Marks the cached result as text, held in the STRING record that follows, or as empty text. */
    public void setCachedResultTypeString(boolean empty) {
        setSpecialResult(empty ? 3 : 0, 0);
    }

    public void setCachedResultBoolean(boolean value) {
        setSpecialResult(1, value ? 1 : 0);
    }

    public void setCachedResultErrorCode(int errorCode) {
        setSpecialResult(2, errorCode);
    }

    @Override
    public int getRow() {
        return field_1_row;
    }

    @Override
    public void hR(int row) {
        field_1_row = row;
    }

    @Override
    public short aVU() {
        return field_2_column;
    }

    @Override
    public void aA(short col) {
        field_2_column = col;
    }

    @Override
    public short aVV() {
        return field_3_xf;
    }

    @Override
    public void aQ(short xf) {
        field_3_xf = xf;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putUShort(data, 4 + offset, field_1_row);
        LittleEndian.putShort(data, 6 + offset, field_2_column);
        LittleEndian.putShort(data, 8 + offset, field_3_xf);
        System.arraycopy(field_4_value, 0, data, 10 + offset, 8);
        LittleEndian.putShort(data, 18 + offset, field_5_options);
        LittleEndian.putInt(data, 20 + offset, field_6_zero);
        System.arraycopy(field_8_parsed_expr, 0, data, 24 + offset, field_8_parsed_expr.length);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 20 + field_8_parsed_expr.length;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public FormulaRecord aVX() {
        FormulaRecord rec = new FormulaRecord();
        rec.field_1_row = field_1_row;
        rec.field_2_column = field_2_column;
        rec.field_3_xf = field_3_xf;
        rec.field_4_value = field_4_value.clone();
        rec.field_5_options = field_5_options;
        rec.field_6_zero = field_6_zero;
        rec.field_8_parsed_expr = field_8_parsed_expr.clone();
        return rec;
    }

    @Override
    public Record aUk() {
        return aVX();
    }
}
