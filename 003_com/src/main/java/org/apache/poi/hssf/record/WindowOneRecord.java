/*
 * Holds the workbook window settings. Position, size, options and tab width ratio are signed
 * 16-bit values, while the active sheet, first visible tab and selected tab count are unsigned
 * 16-bit values. A new record starts from fixed defaults with one selected tab. The stream
 * constructor replaces all nine fields in file order, and serialize writes them back in that order
 * after the type and a body length of 18.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * WINDOW1 (0x3D): the workbook window: position and size, the active sheet, the first visible
 * sheet tab and the number of selected sheets.
 */
public final class WindowOneRecord extends Record {

    public static final short sid = 0x3D;

    private short hHold = 0x168;
    private short vHold = 0x10E;
    private short width = 0x3A5C;
    private short height = 0x23BE;
    private short options = 0x38;
    private int activeSheet;
    private int firstVisibleTab;
    private int numSelectedTabs = 1;
    private short tabWidthRatio = 0x258;

    public WindowOneRecord() {
    }

    public WindowOneRecord(RecordInputStream in) {
        hHold = in.readShort();
        vHold = in.readShort();
        width = in.readShort();
        height = in.readShort();
        options = in.readShort();
        // These three are read unsigned into ints, so indexes from 32768 to 65535 stay positive.
        activeSheet = in.readUShort();
        firstVisibleTab = in.readUShort();
        numSelectedTabs = in.readUShort();
        tabWidthRatio = in.readShort();
    }

    public int getActiveSheetIndex() {
        return activeSheet;
    }

    /**
     * The index is stored as given, with no range check; it is written as an unsigned 16-bit
     * value.
     */
    public void setActiveSheetIndex(int index) {
        activeSheet = index;
    }

    public int getFirstVisibleTab() {
        return firstVisibleTab;
    }

    public void setFirstVisibleTab(int index) {
        firstVisibleTab = index;
    }

    /** The number of selected sheet tabs. */
    public int bfh() {
        return numSelectedTabs;
    }

    public void setNumSelectedTabs(int count) {
        numSelectedTabs = count;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, offset, sid);
        // The length is fixed at 18: nine 2-byte fields, matching the 22 of getRecordSize less the
        // 4-byte header.
        LittleEndian.putShort(data, offset + 2, (short) 18);
        LittleEndian.putShort(data, offset + 4, hHold);
        LittleEndian.putShort(data, offset + 6, vHold);
        LittleEndian.putShort(data, offset + 8, width);
        LittleEndian.putShort(data, offset + 10, height);
        LittleEndian.putShort(data, offset + 12, options);
        LittleEndian.putUShort(data, offset + 14, activeSheet);
        LittleEndian.putUShort(data, offset + 16, firstVisibleTab);
        LittleEndian.putUShort(data, offset + 18, numSelectedTabs);
        LittleEndian.putShort(data, offset + 20, tabWidthRatio);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 22;
    }

    @Override
    public short getSid() {
        return sid;
    }
}
