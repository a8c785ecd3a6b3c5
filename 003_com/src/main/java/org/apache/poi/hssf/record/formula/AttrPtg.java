/*
 * Reads and writes an attribute token: an id byte, an option byte of bit flags and a two-byte data
 * field, followed in the CHOOSE form by a jump table. Only the SUM form changes evaluation or
 * appears in formula text; every other form counts as a no-operation.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * tAttr: an attribute of the formula that does not change its value: a volatile flag, the jumps
 * of IF and CHOOSE, a SUM of one argument, or white space.
 */
public final class AttrPtg extends as {

    public static final byte sid = 0x19;

    private static final int SEMI_VOLATILE = 0x01;
    private static final int OPTI_IF = 0x02;
    private static final int OPTI_CHOOSE = 0x04;
    private static final int OPTI_SKIP = 0x08;
    private static final int OPTI_SUM = 0x10;
    private static final int BAXCEL = 0x20;
    private static final int SPACE = 0x40;

    private final int options;
    private final int data;
    private final int[] jumpTable;
    private final int chooseFuncOffset;

    AttrPtg(byte[] bytes, int pos) {
        options = bytes[pos + 1] & 0xFF;
        data = LittleEndian.getUShort(bytes, pos + 2);
        if ((options & OPTI_CHOOSE) != 0) {
            // For CHOOSE the data field is the number of jump entries, and one more offset follows
            // the table, so three entries give 4 + 2 * (3 + 1) = 12 bytes.
            jumpTable = new int[data];
            for (int i = 0; i < data; i++)
                jumpTable[i] = LittleEndian.getUShort(bytes, pos + 4 + 2 * i);
            chooseFuncOffset = LittleEndian.getUShort(bytes, pos + 4 + 2 * data);
        } else {
            jumpTable = null;
            // -1 stands for no jump table; writeBytes never writes it because the table is null
            // then.
            chooseFuncOffset = -1;
        }
    }

    private AttrPtg(int options, int data) {
        this.options = options;
        this.data = data;
        jumpTable = null;
        chooseFuncOffset = -1;
    }

    /** A SUM of one argument, written in place of the SUM function. */
    public static AttrPtg createSum() {
        // Only the SUM bit set and data 0, giving a 4-byte token.
        return new AttrPtg(OPTI_SUM, 0);
    }

    public boolean isSum() {
        return (options & OPTI_SUM) != 0;
    }

    public boolean isOptimizedIf() {
        return (options & OPTI_IF) != 0;
    }

    public boolean isOptimizedChoose() {
        return (options & OPTI_CHOOSE) != 0;
    }

    public boolean isSkip() {
        return (options & OPTI_SKIP) != 0;
    }

    public boolean isSemiVolatile() {
        return (options & SEMI_VOLATILE) != 0;
    }

    public boolean isSpace() {
        return (options & SPACE) != 0;
    }

    /** Tokens that leave the evaluation stack as it is. */
    public boolean isNoOperation() {
        // Every attribute except SUM counts as a no-operation, including the IF, CHOOSE and skip
        // forms.
        return !isSum();
    }

    @Override
    public boolean isBaseToken() {
        return true;
    }

    @Override
    public int getSize() {
        if (jumpTable != null)
            return 4 + 2 * (jumpTable.length + 1);
        return 4;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        // As a base token it is written without the operand class added to the id.
        array[offset] = sid;
        array[offset + 1] = (byte) options;
        LittleEndian.putUShort(array, offset + 2, data);
        if (jumpTable != null) {
            for (int i = 0; i < jumpTable.length; i++)
                LittleEndian.putUShort(array, offset + 4 + 2 * i, jumpTable[i]);
            LittleEndian.putUShort(array, offset + 4 + 2 * jumpTable.length, chooseFuncOffset);
        }
    }

    @Override
    public String toFormulaString() {
        if (isSum())
            return "SUM";
        // Attributes other than SUM add no text to the rendered formula.
        return "";
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_VALUE;
    }
}
