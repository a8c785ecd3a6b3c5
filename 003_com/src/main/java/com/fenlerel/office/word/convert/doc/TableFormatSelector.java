/*
 * Returns the formatting region of a table style selected by a mode value, creating an empty
 * TableFormat and storing it in the style when that region has none. setMode chooses the region
 * and getTableFormat reads it, so the mode must be set before each lookup. The mode starts at 0,
 * which selects the whole-table region. Because created formats are stored back into the style,
 * repeated calls with the same mode return the same object, and edits to that object change the
 * style.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.documentModel.styles.TableStyle;

public class TableFormatSelector {
    /**
     * Expected values are 0 or one of the single-bit values 1, 2, 4, ... 2048. A combined value
     * such as 3 matches no case and falls to the default branch.
     */
    private int mode;
    /**
     * The style whose regions are read and, when missing, filled in by getTableFormat.
     */
    private TableStyle tableStyle;

    public TableFormatSelector(TableStyle tableStyle) {
        this.tableStyle = tableStyle;
    }

    /**
     * Each case reads one region and, when it is null, creates it and stores it back. For example,
     * setMode(512) on a style with no cell format 1 creates one, stores it with setCellFormat(1,
     * ...), and returns it.
     */
    public TableStyle.TableFormat getTableFormat() {
        TableStyle.TableFormat wholeTableFormat;
        switch (this.mode) {
            case 0:
                wholeTableFormat = this.tableStyle.getWholeTableFormat();
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setWholeTableFormat(wholeTableFormat);
                    break;
                } else {
                    break;
                }
            case 1:
                wholeTableFormat = this.tableStyle.getFirstRowFormat();
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setFirstRowFormat(wholeTableFormat);
                    break;
                } else {
                    break;
                }
            case 2:
                wholeTableFormat = this.tableStyle.getLastRowFormat();
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setLastRowFormat(wholeTableFormat);
                    break;
                } else {
                    break;
                }
            case 4:
                wholeTableFormat = this.tableStyle.getFirstColumnFormat();
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setFirstColumnFormat(wholeTableFormat);
                    break;
                } else {
                    break;
                }
            case 8:
                wholeTableFormat = this.tableStyle.getLastColumnFormat();
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setLastColumnFormat(wholeTableFormat);
                    break;
                } else {
                    break;
                }
            // Bit 16 selects column banding format 1 and bit 32 selects format 0. The row banding
            // bits 64 and 128 follow the same order below.
            case 16:
                wholeTableFormat = this.tableStyle.getColumnBandingFormat1();
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setColumnBandingFormat1(wholeTableFormat);
                    break;
                } else {
                    break;
                }
            case 32:
                wholeTableFormat = this.tableStyle.getColumnBandingFormat0();
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setColumnBandingFormat0(wholeTableFormat);
                    break;
                } else {
                    break;
                }
            case 64:
                wholeTableFormat = this.tableStyle.getRowBandingFormat1();
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setRowBandingFormat1(wholeTableFormat);
                    break;
                } else {
                    break;
                }
            case 128:
                wholeTableFormat = this.tableStyle.getRowBandingFormat0();
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setRowBandingFormat0(wholeTableFormat);
                    break;
                } else {
                    break;
                }
            // Bits 256, 512, 1024 and 2048 select cell formats 0, 1, 2 and 3.
            case 256:
                wholeTableFormat = this.tableStyle.getCellFormat(0);
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setCellFormat(0, wholeTableFormat);
                    break;
                } else {
                    break;
                }
            case 512:
                wholeTableFormat = this.tableStyle.getCellFormat(1);
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setCellFormat(1, wholeTableFormat);
                    break;
                } else {
                    break;
                }
            case 1024:
                wholeTableFormat = this.tableStyle.getCellFormat(2);
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setCellFormat(2, wholeTableFormat);
                    break;
                } else {
                    break;
                }
            case 2048:
                wholeTableFormat = this.tableStyle.getCellFormat(3);
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setCellFormat(3, wholeTableFormat);
                    break;
                } else {
                    break;
                }
            // An unknown mode trips the assertion when assertions are on. Otherwise it behaves
            // like mode 0 and returns the whole-table region.
            default:
                assert false;
                wholeTableFormat = this.tableStyle.getWholeTableFormat();
                if (wholeTableFormat == null) {
                    wholeTableFormat = new TableStyle.TableFormat();
                    this.tableStyle.setWholeTableFormat(wholeTableFormat);
                    break;
                } else {
                    break;
                }
        }
        return wholeTableFormat;
    }

    /**
     * The value is not checked here. Values that match no case are handled by the default branch
     * of getTableFormat.
     */
    public void setMode(int i) {
        this.mode = i;
    }
}
