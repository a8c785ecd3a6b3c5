package org.apache.poi.hssf.record.formula;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * A token of a parsed formula. A formula is stored as its tokens in reverse Polish order: operands
 * first, then the operator or function that takes them. Tokens that stand for operands carry an
 * operand class (reference, value or array) in bits 5 and 6 of their id.
 */
public abstract class as {

    public static final byte CLASS_REF = 0x00;
    public static final byte CLASS_VALUE = 0x20;
    public static final byte CLASS_ARRAY = 0x40;

    private byte ptgClass = CLASS_REF;

    /** The number of bytes the token takes in a formula. */
    public abstract int getSize();

    /** Writes the token at offset. */
    public abstract void writeBytes(byte[] array, int offset);

    /** The formula text of the token, for operands and functions without their arguments. */
    public abstract String toFormulaString();

    /** The operand class the token gets when nothing else asks for one. */
    public abstract byte getDefaultOperandClass();

    /** Whether the token id has no operand class bits (operators, constants, control tokens). */
    public boolean isBaseToken() {
        return false;
    }

    public final byte getPtgClass() {
        return ptgClass;
    }

    public final void setClass(byte thePtgClass) {
        if (isBaseToken())
            throw new RuntimeException("setClass should not be called on a base token");
        ptgClass = thePtgClass;
    }

    /** Reads the tokens of a formula: size bytes of tokens at offset, then any array constants. */
    public static as[] readTokens(byte[] data, int offset, int size) {
        List<as> temp = new ArrayList<as>(4 + size / 2);
        int pos = offset;
        int end = offset + size;
        List<ArrayPtg> arrays = null;
        while (pos < end) {
            as ptg = createPtg(data, pos);
            if (ptg instanceof ArrayPtg) {
                if (arrays == null)
                    arrays = new ArrayList<ArrayPtg>(2);
                arrays.add((ArrayPtg) ptg);
            }
            pos += ptg instanceof ArrayPtg ? ArrayPtg.PLAIN_TOKEN_SIZE : ptg.getSize();
            temp.add(ptg);
        }
        if (pos != end)
            throw new RuntimeException("Ptg array size mismatch");
        if (arrays != null) {
            for (ArrayPtg a : arrays)
                pos += a.readTokenValues(data, pos);
        }
        return temp.toArray(new as[temp.size()]);
    }

    /** Reads the formula bytes as FORMULA, NAME and SHRFMLA records hold them: size, tokens, extra. */
    public static as[] readFormula(byte[] formula, int offset) {
        int size = LittleEndian.getUShort(formula, offset);
        return readTokens(formula, offset + 2, size);
    }

    private static as createPtg(byte[] data, int pos) {
        byte id = data[pos];
        if (id < 0x20)
            return createBasePtg(id, data, pos);
        as ptg = createClassifiedPtg(id, data, pos);
        if (id >= 0x60)
            ptg.setClass(CLASS_ARRAY);
        else if (id >= 0x40)
            ptg.setClass(CLASS_VALUE);
        else
            ptg.setClass(CLASS_REF);
        return ptg;
    }

    private static as createClassifiedPtg(byte id, byte[] data, int pos) {
        int baseId = id & 0x1F | 0x20;
        switch (baseId) {
            case ArrayPtg.sid:
                return new ArrayPtg(data, pos);
            case FuncPtg.sid:
                return new FuncPtg(data, pos);
            case FuncVarPtg.sid:
                return new FuncVarPtg(data, pos);
            case NamePtg.sid:
                return new NamePtg(data, pos);
            case RefPtg.sid:
            case RefPtg.sidN:
                return new RefPtg(data, pos);
            case AreaPtg.sid:
            case AreaPtg.sidN:
                return new AreaPtg(data, pos);
            case MemPtg.sidArea:
            case MemPtg.sidErr:
            case MemPtg.sidNoMem:
            case MemPtg.sidFunc:
                return new MemPtg(data, pos);
            case RefErrorPtg.sid:
            case RefErrorPtg.sidArea:
            case RefErrorPtg.sid3D:
            case RefErrorPtg.sidArea3D:
                return new RefErrorPtg(data, pos);
            case NameXPtg.sid:
                return new NameXPtg(data, pos);
            case Ref3DPtg.sid:
                return new Ref3DPtg(data, pos);
            case Area3DPtg.sid:
                return new Area3DPtg(data, pos);
        }
        throw new UnsupportedOperationException("Unknown formula token id 0x" + Integer.toHexString(id & 0xFF));
    }

    private static as createBasePtg(byte id, byte[] data, int pos) {
        switch (id) {
            case ExpPtg.sid:
            case ExpPtg.sidTbl:
                return new ExpPtg(data, pos);
            case ParenthesisPtg.sid:
                return ParenthesisPtg.instance;
            case MissingArgPtg.sid:
                return MissingArgPtg.instance;
            case StringPtg.sid:
                return new StringPtg(data, pos);
            case AttrPtg.sid:
                return new AttrPtg(data, pos);
            case s.sid:
                return s.valueOf(data[pos + 1] & 0xFF);
            case BoolPtg.sid:
                return new BoolPtg(data[pos + 1] != 0);
            case IntPtg.sid:
                return new IntPtg(LittleEndian.getUShort(data, pos + 1));
            case NumberPtg.sid:
                return new NumberPtg(LittleEndian.getDouble(data, pos + 1));
        }
        OperatorPtg op = OperatorPtg.forSid(id);
        if (op != null)
            return op;
        throw new UnsupportedOperationException("Unknown formula token id 0x" + Integer.toHexString(id & 0xFF));
    }

    /** The bytes the tokens take, array constants excluded. */
    public static int getEncodedSizeWithoutArrayData(as[] ptgs) {
        int result = 0;
        for (as p : ptgs)
            result += p instanceof ArrayPtg ? ArrayPtg.PLAIN_TOKEN_SIZE : p.getSize();
        return result;
    }

    /** The bytes the tokens take, array constants included. */
    public static int getEncodedSize(as[] ptgs) {
        int result = 0;
        for (as p : ptgs)
            result += p.getSize();
        return result;
    }

    /** Writes the tokens, then the values of any array constants. Returns the bytes written. */
    public static int serializePtgs(as[] ptgs, byte[] array, int offset) {
        int pos = offset;
        List<ArrayPtg> arrays = null;
        for (as ptg : ptgs) {
            ptg.writeBytes(array, pos);
            if (ptg instanceof ArrayPtg) {
                if (arrays == null)
                    arrays = new ArrayList<ArrayPtg>(2);
                arrays.add((ArrayPtg) ptg);
                pos += ArrayPtg.PLAIN_TOKEN_SIZE;
            } else {
                pos += ptg.getSize();
            }
        }
        if (arrays != null) {
            for (ArrayPtg a : arrays)
                pos += a.writeTokenValueBytes(array, pos);
        }
        return pos - offset;
    }

    /** The formula bytes for a record: token size, tokens and array constants. */
    public static byte[] toFormulaBytes(as[] ptgs) {
        byte[] result = new byte[2 + getEncodedSize(ptgs)];
        LittleEndian.putUShort(result, 0, getEncodedSizeWithoutArrayData(ptgs));
        serializePtgs(ptgs, result, 2);
        return result;
    }

    @Override
    public String toString() {
        return getClass().getName() + " " + toFormulaString();
    }
}
