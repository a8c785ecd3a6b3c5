/*
 * Writes user-typed text into one cell and keeps the cell's value record from before and after the
 * edit, so undo and redo can put either one back. setText gets an input type code from f.a and
 * stores the text as blank, string, boolean, number, percentage, date or formula, falling back to
 * a plain string whenever parsing fails. Only the sheet index, row, column and raw text are saved,
 * and load rebuilds the edit by running setText again with the workbook's date format. The
 * workbook reference is not saved; clear drops it.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ErrorDialogs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.Date;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.ae;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.g;
import org.apache.poi.hssf.usermodel.r;

public class SetTextInCellCommand extends ExcelUndoCommand {

    /**
     * The text exactly as typed; save writes this, not the parsed value.
     */
    String _text;

    private int _sheetId;

    private int _rowId;

    private int _colId;

    /**
     * Set by setText, so a loaded command gets it through the call in load.
     */
    private transient an _workbook;

    /**
     * Read from the cell before anything is written to it; undo hands it back to the cell.
     */
    CellValueRecordInterface _oldRecord;

    CellValueRecordInterface _newRecord;

    /**
     * Works on a never-touched cell too: when FJ gives null for the row, FG supplies one, and the
     * same pattern with FF and FC gives the cell.
     */
    public void setText(ExcelViewer act, aj sheet, int rowId, int columnId, String text, DateFormat dateFormat) {

        _workbook = sheet.getWorkbook();
        // This index is what FP receives in load, undo and redo to find the same sheet again.
        _sheetId = _workbook.f(sheet);
        _rowId = rowId;
        _colId = columnId;
        _text = text;

        af r = sheet.FJ(_rowId);
        if (r == null) {
            r = sheet.FG(_rowId);
        }

        f c = r.FF(_colId);
        if (c == null) {
            c = r.FC(_colId);
        }

        // type codes: 0 numeric, 1 string, 2 formula, 3 blank, 4 boolean
        int inputType = f.a(dateFormat, text, c);
        int prevType = c.big();
        // Taken before any reset below and before the new value is written; undo puts this back.
        _oldRecord = c.biu().aVX();
        // Only when the cell held a formula (2) and the new input is something else does Eu(3)
        // run; a formula typed over a formula skips it.
        if (prevType == 2) {
            if (inputType != prevType) {
                c.Eu(3);
            }
        }

        if (inputType == 3) {
            c.c((ae) null);
        } else if (inputType == 1) {
            c.d(new ae(text));
        } else if (inputType == 4) {
            c.Eu(4);
            // Any boolean text other than FALSE, in any letter case, becomes true, so "false"
            // gives false and "TRUE" gives true.
            if (text.compareToIgnoreCase("FALSE") == 0)
                c.hm(false);
            else
                c.hm(true);
        } else if (inputType == 0) {
            try {

                // A plain number such as "12.5" parses here; "50%" or a date throws and moves on
                // to the percent attempt.
                double value = Double.valueOf(text);

                c.bih();
                c.ab(value);

            } catch (NumberFormatException ex) {
                try {

                    // For "50%" the part before the sign gives 50, the cell stores 0.5, and
                    // HSSFDataFormatter.ac applied to 50 picks "0%" or "0.00%".
                    if (text.endsWith("%")) {
                        double value = Double.valueOf(text
                                .substring(0, text.length() - 1));
                        c.ab(value / 100);

                        r w = _workbook.bmp()
                                .getDataFormat();
                        short numFmt = HSSFDataFormatter
                                .ac(value) ? w
                                .mT("0%") : w
                                .mT("0.00%");

                        // When the cell already has a style, it is passed to the new style before
                        // the percent format is set; the new style then replaces the cell's style.
                        g s = c.bis();
                        g xf0 = _workbook.bmm();
                        if (s != null) {
                            xf0.d(s);
                        }

                        xf0.dl(numFmt);

                        xf0.hn(true);
                        c.e(xf0);
                    } else {
                        // Sends text without a trailing percent sign to the date attempts below;
                        // text such as "abc%" also gets there because Double.valueOf throws on
                        // "abc".
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException excPer) {
                    boolean isDataProc = false;
                    // First try uses the format already on the cell: if it is a DateFormat and
                    // formatting the parsed date reproduces the typed text ignoring case, the date
                    // is stored as a number. Any error here is swallowed so the second try still
                    // runs.
                    HSSFDataFormatter df = new HSSFDataFormatter();
                    try {
                        Format format = df.a(c, false);
                        if (format != null && format instanceof DateFormat) {
                            DateFormat dformat = (DateFormat) format;
                            Date d = dformat.parse(text);
                            String cellText = dformat.format(d).toLowerCase();
                            if (text.toLowerCase().compareTo(cellText) == 0) {
                                double dblVal = HSSFDateUtil.c(d);
                                c.ab(dblVal);
                                isDataProc = true;
                            }
                        }
                    } catch (Throwable e) {

                    }

                    if (!isDataProc) {
                        // Second try: f.a is built from the workbook date format and the text, and
                        // isValid decides whether the text is handled as a date at all.
                        f.a inptPatt = new f.a(dateFormat,
                                text);
                        boolean hasDate = inptPatt.isValid();
                        if (hasDate) {
                            try {
                                DateFormat dateFormatInt = inptPatt
                                        .a(dateFormat);
                                Date d = dateFormatInt.parse(text);

                                double dblVal = HSSFDateUtil.c(d);
                                c.ab(dblVal);

                                String cellText = df.c(c)
                                        .toLowerCase();
                                String textLow = text.toLowerCase();
                                // The date number is kept only if the typed text matches, ignoring
                                // case, either the cell's displayed text or the pattern's own
                                // formatting of the date; when neither matches, the raw text
                                // replaces it as a string.
                                if (textLow.compareTo(cellText) != 0) {
                                    String baseText = dateFormatInt.format(d)
                                            .toLowerCase();
                                    if (textLow.compareTo(baseText) != 0) {

                                        c.d(new ae(text));
                                    }
                                }

                            } catch (ParseException pe) {
                                // Text that passes isValid but then fails to parse is kept as a
                                // string.
                                c.d(new ae(text));
                            }

                        } else {
                            c.d(new ae(text));
                        }
                    }
                }

            }
        } else if (inputType == 2) {
            try {
                // Drops the first character and passes the rest to mQ. If mQ throws, the text
                // as typed is stored as a string.
                c.mQ(text.substring(1));
            } catch (Exception ex) {
                c.d(new ae(text));
            }
        } else {
            c.d(new ae(text));
        }
        // Read after every branch, so it holds whatever the cell finally got, including the string
        // fallbacks.
        _newRecord = c.biu().aVX();

        try {
            an wb = sheet.getWorkbook();
            // The edited cell's column and row go into eJw and eJv with eJu set before bmu runs; a
            // nonzero result from bmu shows the circular reference warning when a viewer is
            // present.
            wb.s(c);
            wb.eJu = true;
            wb.eJw = _colId;
            wb.eJv = _rowId;

            if (wb.bmu() != 0) {
                if (act != null) {
                    act
                            .showToastLater(AppResources.string.circularReferenceWarning);
                }
            }

        } catch (Throwable ex) {
            if (act != null) {
                ErrorDialogs.showError(act, ex);
            }
        }

    }

    @Override
    public void load(ExcelViewer act, an wrkBook,
            RandomAccessFile raf) throws IOException {

        // Reads in the order save writes: sheet, row, column, text; setText then refills both
        // records from the current cell.
        int sheetId = raf.readInt();
        int rowId = raf.readInt();
        int columnid = raf.readInt();
        String text = raf.readUTF();

        aj sheet = wrkBook.FP(sheetId);
        setText(act, sheet, rowId, columnid, text, wrkBook.uO());
    }

    @Override
    public void save(RandomAccessFile raf) throws IOException {
        raf.writeInt(_sheetId);
        raf.writeInt(_rowId);
        raf.writeInt(_colId);
        raf.writeUTF(_text);
    }

    @Override
    public void clear() {
        _workbook = null;
    }

    @Override
    public void undo() {
        // Recreates the row and cell if they are missing, writes aVX of the old record, then
        // repeats the same workbook update as setText; errors from bmu are ignored here, whereas
        // setText shows them.
        aj sheet = _workbook.FP(_sheetId);
        af r = sheet.FJ(_rowId);
        if (r == null)
            r = sheet.FG(_rowId);

        f c = r.FF(_colId);
        if (c == null)
            c = r.FC(_colId);
        c.e(_oldRecord.aVX());
        an wb = sheet.getWorkbook();

        wb.s(c);
        wb.eJu = true;
        wb.eJw = _colId;
        wb.eJv = _rowId;
        try {
            sheet.getWorkbook().bmu();
        } catch (Throwable ex) {
        }
    }

    @Override
    public void redo() {
        // Same steps as undo, but with the record taken after the edit.
        aj sheet = _workbook.FP(_sheetId);
        af r = sheet.FJ(_rowId);
        if (r == null)
            r = sheet.FG(_rowId);

        f c = r.FF(_colId);
        if (c == null)
            c = r.FC(_colId);
        c.e(_newRecord.aVX());
        an wb = sheet.getWorkbook();
        wb.s(c);
        wb.eJu = true;
        wb.eJw = _colId;
        wb.eJv = _rowId;
        try {
            sheet.getWorkbook().bmu();
        } catch (Throwable ex) {
        }
    }

    @Override
    public int getCommandId() {
        return 0;
    }
}
