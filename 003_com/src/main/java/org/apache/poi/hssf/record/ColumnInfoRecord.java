package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * COLINFO: the width, style and options of a range of columns.
 */
public final class ColumnInfoRecord extends Record {

    public static final short sid = 0x7D;

    private static final int HIDDEN = 0x01;
    private static final int OUTLINE_LEVEL = 0x0700;
    private static final int COLLAPSED = 0x1000;

    /**
     * The settings of one range of columns, as the sheet lists them.
     */
    public static final class a {

        private final int _firstCol;
        private final int _lastCol;
        private final int _width;
        private final int _xfIndex;
        private final int _options;

        public a(ColumnInfoRecord record) {
            _firstCol = record.field_1_first_col;
            _lastCol = record.field_2_last_col;
            _width = record.field_3_col_width;
            _xfIndex = record.field_4_xf_index;
            _options = record.field_5_options;
        }

        /**
         * @return whether the range holds at least one column of the sheet
         */
        public boolean isValid() {
            return _firstCol <= _lastCol && _firstCol >= 0 && _firstCol <= 255;
        }

        /** @return the first column */
        public int aWD() {
            return _firstCol;
        }

        /** @return the last column */
        public int aWE() {
            return _lastCol;
        }

        /** @return the width in 1/256 of a character */
        public int getColumnWidth() {
            return _width;
        }

        /** @return the index of the column style */
        public int aWK() {
            return _xfIndex;
        }

        public boolean isHidden() {
            return (_options & HIDDEN) != 0;
        }

        /** @return the outline level, 0 to 7 */
        public int aWH() {
            return (_options & OUTLINE_LEVEL) >> 8;
        }

        /** @return whether the outline group is collapsed */
        public boolean aWI() {
            return (_options & COLLAPSED) != 0;
        }
    }

    private int field_1_first_col;
    private int field_2_last_col;
    /** the width in 1/256 of a character */
    private int field_3_col_width;
    private int field_4_xf_index;
    /** bit 0 hidden, bits 8-10 outline level, bit 12 collapsed */
    private int field_5_options;
    private int field_6_reserved;

    public ColumnInfoRecord() {
        field_3_col_width = 2275;
        field_5_options = 2;
        field_4_xf_index = 0x0F;
        field_6_reserved = 2;
    }

    public ColumnInfoRecord(RecordInputStream in) {
        field_1_first_col = in.eV();
        field_2_last_col = in.eV();
        field_3_col_width = in.eV();
        field_4_xf_index = in.eV();
        field_5_options = in.eV();
        switch (in.available()) {
            case 2:
                field_6_reserved = in.eV();
                break;
            case 1:
                // some writers store only one reserved byte
                field_6_reserved = in.readByte();
                break;
            default:
                field_6_reserved = 0;
                break;
        }
    }

    /** sets the first column */
    public void Ct(int firstCol) {
        field_1_first_col = firstCol;
    }

    /** sets the last column */
    public void Cu(int lastCol) {
        field_2_last_col = lastCol;
    }

    /** sets the index of the column style */
    public void Cv(int xfIndex) {
        field_4_xf_index = xfIndex;
    }

    /** @return the first column */
    public int aWD() {
        return field_1_first_col;
    }

    /** @return the last column */
    public int aWE() {
        return field_2_last_col;
    }

    /** @return the index of the column style */
    public int aWF() {
        return field_4_xf_index;
    }

    /** @return whether the columns are hidden */
    public boolean aWG() {
        return (field_5_options & HIDDEN) != 0;
    }

    /** sets whether the outline group is collapsed */
    public void dY(boolean collapsed) {
        field_5_options = collapsed ? field_5_options | COLLAPSED : field_5_options & ~COLLAPSED;
    }

    public int getColumnWidth() {
        return field_3_col_width;
    }

    public void setHidden(boolean hidden) {
        field_5_options = hidden ? field_5_options | HIDDEN : field_5_options & ~HIDDEN;
    }

    public int getOutlineLevel() {
        return (field_5_options & OUTLINE_LEVEL) >> 8;
    }

    public void setOutlineLevel(int level) {
        field_5_options = (field_5_options & ~OUTLINE_LEVEL) | ((level << 8) & OUTLINE_LEVEL);
    }

    public boolean isCollapsed() {
        return (field_5_options & COLLAPSED) != 0;
    }

    /** Whether the record covers the column. */
    public boolean containsColumn(int columnIndex) {
        return field_1_first_col <= columnIndex && columnIndex <= field_2_last_col;
    }


    public void setColumnWidth(int width) {
        field_3_col_width = width;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) 12);
        LittleEndian.putUShort(data, 4 + offset, field_1_first_col);
        LittleEndian.putUShort(data, 6 + offset, field_2_last_col);
        LittleEndian.putUShort(data, 8 + offset, field_3_col_width);
        LittleEndian.putUShort(data, 10 + offset, field_4_xf_index);
        LittleEndian.putUShort(data, 12 + offset, field_5_options);
        LittleEndian.putUShort(data, 14 + offset, field_6_reserved);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 12;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public ColumnInfoRecord aUk() {
        ColumnInfoRecord rec = new ColumnInfoRecord();
        rec.field_1_first_col = field_1_first_col;
        rec.field_2_last_col = field_2_last_col;
        rec.field_3_col_width = field_3_col_width;
        rec.field_4_xf_index = field_4_xf_index;
        rec.field_5_options = field_5_options;
        rec.field_6_reserved = field_6_reserved;
        return rec;
    }
}
