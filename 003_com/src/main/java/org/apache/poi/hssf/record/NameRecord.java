/*
 * Reads and writes a defined name: a 15-byte fixed part of flags, lengths and sheet number, then a
 * built-in code or the name text, the formula bytes and four trailing strings. getRecordSize and
 * serialize lay out the same fields in the same order, so both must change together. The token
 * size is kept apart from the full formula length, which may also hold array data.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.hssf.record.formula.as;
import org.apache.poi.util.LittleEndian;

/**
 * NAME (0x18): a defined name: its text (or a built-in name code such as _FilterDatabase), the
 * sheet it belongs to (0 for the workbook) and its formula.
 */
public final class NameRecord extends Record {

    public static final short sid = 0x18;

    /** The built-in name of an auto-filter range. */
    public static final byte BUILTIN_FILTER_DB = 0x0D;

    private static final int OPT_HIDDEN_NAME = 0x0001;
    private static final int OPT_BUILTIN = 0x0020;

    private static final String[] BUILTIN_NAMES = { "Consolidate_Area", "Auto_Open", "Auto_Close", "Extract",
            "Database", "Criteria", "Print_Area", "Print_Titles", "Recorder", "Data_Form", "Auto_Activate",
            "Auto_Deactivate", "Sheet_Title", "_FilterDatabase" };

    private int optionFlag;
    private byte keyboardShortcut;
    private int sheetNumber;
    private String nameText = "";
    private byte builtinName;
    private byte[] formula = new byte[0];
    private int formulaTokenSize;
    private String customMenuText = "";
    private String descriptionText = "";
    private String helpTopicText = "";
    private String statusBarText = "";

    public NameRecord() {
    }

    /** A built-in name of the given sheet (0-based). */
    public NameRecord(byte builtin, int sheetIndex) {
        optionFlag = OPT_BUILTIN;
        builtinName = builtin;
        // The stored sheet number is 1-based with 0 meaning the workbook, so sheet index 0 is
        // stored as 1.
        sheetNumber = sheetIndex + 1;
        // An auto-filter name is also marked hidden, giving optionFlag 0x20 | 0x01 = 0x21.
        if (builtin == BUILTIN_FILTER_DB)
            optionFlag |= OPT_HIDDEN_NAME;
    }

    public NameRecord(RecordInputStream in) {
        optionFlag = in.readUShort();
        keyboardShortcut = in.readByte();
        int nameLength = in.readByte() & 0xFF;
        formulaTokenSize = in.readUShort();
        // These two bytes are read and dropped; serialize writes 0 in their place.
        in.readUShort();
        sheetNumber = in.readUShort();
        int menuLength = in.readByte() & 0xFF;
        int descLength = in.readByte() & 0xFF;
        int helpLength = in.readByte() & 0xFF;
        int statusLength = in.readByte() & 0xFF;
        boolean wide = (in.readByte() & 0x01) != 0;
        if (isBuiltInName()) {
            // A built-in name holds one code instead of text, read as a short when the wide flag
            // is set; the name length is not used in this branch.
            builtinName = wide ? (byte) in.readShort() : in.readByte();
        } else {
            nameText = wide ? in.Di(nameLength) : in.Dj(nameLength);
        }
        // the tokens and any array constants after them
        int rest = in.available() - (menuLength + descLength + helpLength + statusLength);
        formula = new byte[Math.max(formulaTokenSize, Math.max(0, rest))];
        in.readFully(formula, 0, formula.length);
        // Each string length is capped by what is left, so no request asks for more bytes than
        // remain.
        customMenuText = in.Dj(Math.min(menuLength, in.available()));
        descriptionText = in.Dj(Math.min(descLength, in.available()));
        helpTopicText = in.Dj(Math.min(helpLength, in.available()));
        statusBarText = in.Dj(Math.min(statusLength, in.available()));
    }

    public boolean isBuiltInName() {
        return (optionFlag & OPT_BUILTIN) != 0;
    }

    public byte getBuiltInName() {
        return builtinName;
    }

    public boolean isHiddenName() {
        return (optionFlag & OPT_HIDDEN_NAME) != 0;
    }

    /** The name as formulas show it; built-in names get their standard text. */
    public String getNameText() {
        if (isBuiltInName()) {
            int code = builtinName & 0xFF;
            // A code past the table gives its hex form: code 32 returns "0x20", while code 13
            // returns _FilterDatabase.
            return code < BUILTIN_NAMES.length ? BUILTIN_NAMES[code] : "0x" + Integer.toHexString(code);
        }
        return nameText;
    }

    public void setNameText(String name) {
        nameText = name;
        // Clearing the built-in flag makes getNameText, getRecordSize and serialize use this text
        // instead of the code.
        optionFlag &= ~OPT_BUILTIN;
    }

    /** The 1-based index of the sheet the name belongs to, 0 for the workbook. */
    public int getSheetNumber() {
        return sheetNumber;
    }

    public void setSheetNumber(int number) {
        sheetNumber = number;
    }

    /** The tokens of the formula. */
    public as[] getNameDefinition() {
        if (formulaTokenSize == 0)
            return new as[0];
        // Only the first formulaTokenSize bytes are parsed as tokens; any bytes after them in
        // formula are left out.
        return as.readTokens(formula, 0, formulaTokenSize);
    }

    public void setNameDefinition(as[] ptgs) {
        // formulaTokenSize excludes array data while formula holds the full encoding, matching how
        // the stream constructor keeps the two apart.
        formulaTokenSize = as.getEncodedSizeWithoutArrayData(ptgs);
        formula = new byte[as.getEncodedSize(ptgs)];
        as.serializePtgs(ptgs, formula, 0);
    }

    private boolean isWideName() {
        for (int i = 0; i < nameText.length(); i++) {
            if (nameText.charAt(i) > 0xFF)
                return true;
        }
        return false;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        int size = getRecordSize();
        // Text with any character above 0xFF is written two bytes per character; in serialize a
        // built-in name is never written wide.
        boolean wide = !isBuiltInName() && isWideName();
        LittleEndian.putShort(data, offset, sid);
        LittleEndian.putShort(data, offset + 2, (short) (size - 4));
        LittleEndian.putUShort(data, offset + 4, optionFlag);
        data[offset + 6] = keyboardShortcut;
        data[offset + 7] = (byte) (isBuiltInName() ? 1 : nameText.length());
        LittleEndian.putUShort(data, offset + 8, formulaTokenSize);
        LittleEndian.putUShort(data, offset + 10, 0);
        LittleEndian.putUShort(data, offset + 12, sheetNumber);
        data[offset + 14] = (byte) customMenuText.length();
        data[offset + 15] = (byte) descriptionText.length();
        data[offset + 16] = (byte) helpTopicText.length();
        data[offset + 17] = (byte) statusBarText.length();
        data[offset + 18] = (byte) (wide ? 1 : 0);
        int pos = offset + 19;
        if (isBuiltInName()) {
            data[pos++] = builtinName;
        } else {
            for (int i = 0; i < nameText.length(); i++) {
                if (wide) {
                    LittleEndian.putShort(data, pos, (short) nameText.charAt(i));
                    pos += 2;
                } else {
                    data[pos++] = (byte) nameText.charAt(i);
                }
            }
        }
        System.arraycopy(formula, 0, data, pos, formula.length);
        pos += formula.length;
        for (String s : new String[] { customMenuText, descriptionText, helpTopicText, statusBarText }) {
            for (int i = 0; i < s.length(); i++)
                data[pos++] = (byte) s.charAt(i);
        }
        return size;
    }

    @Override
    public int getRecordSize() {
        // For example, "Data" takes 4 bytes, and a name of one character above 0xFF plus 3 others
        // takes 8; 19 covers the 4-byte header and the 15 fixed bytes.
        int nameSize = isBuiltInName() ? 1 : nameText.length() * (isWideName() ? 2 : 1);
        return 19 + nameSize + formula.length + customMenuText.length() + descriptionText.length()
                + helpTopicText.length() + statusBarText.length();
    }

    @Override
    public short getSid() {
        return sid;
    }
}
