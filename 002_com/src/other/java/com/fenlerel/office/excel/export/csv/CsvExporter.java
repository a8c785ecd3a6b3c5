/*
 * Writes one sheet as CSV text through a LocalLocationFactory writer. export calls exportFile,
 * which wraps an IOException from writeCsv in a RuntimeException; export has no catch, so such
 * errors reach the caller without endWork being called. writeCsv walks every row index and every
 * cell up to each row's last one, quoting cell text where needed. It puts the separator from
 * preferences between cells and a newline between rows.
 */
package com.fenlerel.office.excel.export.csv;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.office.excel.export.WorkbookExporter;
import com.fenlerel.office.util.LocalLocationFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.record.formula.eval.ErrorEval;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.j;

public class CsvExporter extends WorkbookExporter {
    am sheet;
    HSSFDataFormatter formatter;
    String separator;
    String groupSeparator;
    char decimalSeparator;
    String encoding;

    public CsvExporter(ProgressListener2 listener, am sheet,
            String sourcePath, int mode, Context context, String encoding) {
        super(listener, sheet.Qb(), sourcePath, mode);
        this.sheet = sheet;
        SharedPreferences sp = context.getSharedPreferences(
                "excel_settings", Context.MODE_PRIVATE);
        separator = sp.getString("csv_separator", ",");
        String dsStr = sp.getString("decimal_separator", ".");
        decimalSeparator = dsStr.charAt(0);
        groupSeparator = sp.getString("group_separator", "");
        this.encoding = encoding;
    }

    public void export(File outputFile) {

        {
            listener.beginWork();
            exportFile(outputFile);
            listener.endWork();
        }
    }

    private void exportFile(File outputFile) {
        try {
            writeCsv(outputFile);
        } catch (IOException ioex) {
            throw new RuntimeException(ioex);
        }

    }

    private static final char NEWLINE = '\n';

    private void writeCsv(File csvFile) throws IOException {
        int percent = 0;
        RandomAccessFile fileWriter = null;
        LocalLocationFactory writer = null;
        int lastutilized = 0;
        fileWriter = new RandomAccessFile(csvFile, "rw");
        // A file opened with mode rw keeps its old bytes, so it is truncated first; otherwise a
        // shorter export would leave old text at the end.
        fileWriter.setLength(0);
        writer = new LocalLocationFactory(fileWriter, encoding);
        formatter = new HSSFDataFormatter();
        int lastRowIndex = sheet.bSc();
        // Every row index up to the last is visited; a missing row writes nothing but still gets
        // its newline, so line n of the output is row n.
        for (int rowIndex = 0; rowIndex <= lastRowIndex; rowIndex++) {
            ai row = sheet.Lr(rowIndex);
            if (row != null) {
                // Missing cells still get their separator, so columns stay aligned: cells at 0 and
                // 2 with a bRJ() of 3 give a,,c.
                int lastColumnIndex = row.bRJ() - 1;
                for (int colIndex = 0; colIndex <= lastColumnIndex; colIndex++) {
                    j cell = row.gx(colIndex, 1);
                    if (cell != null) {
                        writeCell(writer, cell, rowIndex, colIndex);
                    }

                    if (colIndex < lastColumnIndex) {
                        writeSeparators(writer, 1);
                    }
                }
            }
            // No newline follows the last row.
            if(rowIndex < lastRowIndex){
                writeNewlines(writer, 1);
            }
            // Progress is reported once more than 20 rows have passed: with lastRowIndex 100, row
            // 21 gives 21. lastRowIndex is at least 21 whenever this runs, so the division never
            // sees zero.
            if (rowIndex - lastutilized > 20) {
                percent = rowIndex * 100 / lastRowIndex;
                listener.setProgress(percent);
                lastutilized = rowIndex;
            }
        }
        // The writer is flushed while the file under it is still open.
        flush(writer);
        listener.setProgress(100);
        fileWriter.close();
    }

    private void writeCell(LocalLocationFactory writer, j cell, int row, int col) {
        String cellStr = cellText(cell);
        cellStr = quoteIfNeeded(cellStr);
        writeText(writer, cellStr);
    }

    // Quotes the text and doubles inner quotes when it holds a quote, the separator or a newline.
    private String quoteIfNeeded(String cellStr) {
        // Only the separator's first character and the newline trigger quoting; j marks where
        // uncopied text starts. Example a"b: at the quote the builder gets an opening quote, then
        // a", then a second quote, and j moves to 2. The tail then adds b and the closing quote,
        // giving "a""b".
        char delimiter = separator.charAt(0);
        char newline = Character.valueOf(NEWLINE);
        int j = 0;
        StringBuilder builder = null;

        int len = cellStr.length();
        for (int i = 0; i < len; i++) {
            final char c = cellStr.charAt(i);
            if (c == '"') {
                if (builder == null) {
                    builder = new StringBuilder();
                    builder.append('"');
                }
                builder.append(cellStr, j, i + 1);
                builder.append('"');
                j = i + 1;
            } else if ((c == delimiter || c == newline) && builder == null) {
                // A separator or newline only opens the quote; its text is copied later from j.
                builder = new StringBuilder();
                builder.append('"');
            }
        }
        if (builder != null) {
            if (j < len) {
                builder.append(cellStr, j, len);
            }
            cellStr = builder.append('"').toString();
        }
        return cellStr;
    }

    /**
     * Type 2 is replaced by the type from bOW() before the switch. 1 gives the string value; 0
     * gives formatter.l when HSSFDateUtil.p accepts the cell and formatter.m otherwise. 5 gives
     * the error text, 4 gives true or false, and any other type gives empty text.
     */
    private String cellText(j cell) {
        String cellStr = "";
        int type = cell.bOE();
        if (type == 2) {
            type = cell.bOW();
        }
        switch (type) {
            case 1:
                cellStr = cell.bON().getString();
                break;
            case 0:
                if (HSSFDateUtil.p(cell)) {
                    cellStr = formatter.l(cell);
                }else {
                    cellStr = formatter.m(cell);
                }
                break;
            case 5:
                int errcode = cell.bOQ();
                cellStr = ErrorEval.getText(errcode);
                break;
            case 4:
                boolean blnVal = cell.bOP();
                cellStr = blnVal ? "true" : "false";
                break;
            default:
                break;
        }
        return cellStr;
    }

    private void writeSeparators(LocalLocationFactory writer, int count) {
        for (int i = 0; i < count; i++) {
            writeText(writer, separator);
        }
    }

    private void writeNewlines(LocalLocationFactory writer, int count) {
        for (int i = 0; i < count; i++) {
            writeText(writer, "" + NEWLINE);
        }
    }

    private void writeText(LocalLocationFactory writer, String text) {
        writer.write(text);
    }

    private void flush(LocalLocationFactory writer) {
        writer.flush();
    }
}
