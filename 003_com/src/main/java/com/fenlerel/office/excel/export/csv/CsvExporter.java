/*
 * Writes one sheet as delimited text in the given encoding, using the separator from the
 * excel_settings preferences, which defaults to a comma. writeFile walks rows 0 to getLastRowNum,
 * turns each cell into text through cellText, quotes it and joins fields and rows. export wraps
 * this between the busy callbacks.
 */
package com.fenlerel.office.excel.export.csv;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.office.excel.export.ExportJob;
import com.fenlerel.office.util.EncodedTextWriter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.f;

public class CsvExporter extends ExportJob
{
    String separator;
    char decimalSeparator;
    String groupSeparator;
    String encoding;
    aj sheet;
    HSSFDataFormatter dataFormatter;

    public CsvExporter(ExportListener listener, aj sheet, String fileName, int sheetIndex, Context context, String encoding)
    {
        super(listener, sheet.getWorkbook(), fileName, sheetIndex);

        this.sheet = sheet;
        SharedPreferences sp = context.getSharedPreferences("excel_settings", Context.MODE_PRIVATE);
        separator = sp.getString("csv_separator", ",");
        // An empty decimal_separator value makes charAt(0) throw.
        String decimalSep = sp.getString("decimal_separator", ".");
        decimalSeparator = decimalSep.charAt(0);
        groupSeparator = sp.getString("group_separator","");
        this.encoding = encoding;
    }

    private void endFile(EncodedTextWriter writer) throws IOException
    {
        writer.flush();
    }

    private void writeSeparators(EncodedTextWriter writer, int count) throws IOException
    {
        for (int i = 0; i < count; i++)
            writeText(writer, separator);
    }

    private void writeText(EncodedTextWriter writer, String str) throws IOException
    {
        writer.write(str);
    }

    private void writeCell(EncodedTextWriter writer, f cell, int row, int column) throws IOException
    {
        String text = cellText(cell);
        writeText(writer, quote(text));
    }

    /**
     * Returns an empty string for any type other than 0, 1, 4 or 5, so such cells become empty
     * fields.
     */
    private String cellText(f cell)
    {
        String str = "";
        int cellType = cell.big();
        // formula cells are written by their cached result type
        if (cellType == 2)
            cellType = cell.bix();

        switch (cellType)
        {

            case 0:
                // value could be date, float   :)
                // we use hssfdateutil function here.

                if (HSSFDateUtil.g(cell))
                    str = dataFormatter.c(cell);
                else
                    str = dataFormatter.d(cell);

                break;
            case 1:
                str = cell.bio().getString();
                break;

            case 4:
                str = cell.biq() ? "true" : "false";
                break;

            case 5:
                str = j.getText(cell.bir());
                break;
        }
        return str;
    }

    private void writeNewlines(EncodedTextWriter writer, int count) throws IOException
    {
        for (int i = 0; i < count; i++)
            writeText(writer, "\n");
    }

    /**
     * Doubles embedded quotes, then wraps the text in quotes when it holds a quote, the separator
     * or a newline; with a comma separator, say "hi" becomes "say ""hi""" and a,b becomes "a,b".
     */
    private String quote(String s)
    {
        if (s.indexOf('\"') != -1)
            s = s.replace("\"", "\"\"");
        if (s.indexOf('\"') != -1 || s.indexOf(separator) != -1 || s.indexOf("\n") != -1)
            s = '\"' + s + '\"';
        return s;
    }

    /**
     * Turns an IOException into a RuntimeException, which leaves export before onEndBusy.
     */
    private void exportWrapped(File destination)
    {
        try
        {
            writeFile(destination);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private void writeFile(File destination) throws IOException
    {
        RandomAccessFile file = new RandomAccessFile(destination, "rw");
        // Truncates any earlier content, since rw mode alone keeps old bytes past the new end.
        file.setLength(0);
        aj sheet = this.sheet;

        EncodedTextWriter writer = new EncodedTextWriter(file, encoding);
        dataFormatter = new HSSFDataFormatter();
        int maxrow = sheet.getLastRowNum();
        int previousProgress = 0;
        for (int row = 0; row <= maxrow; row++)
        {
            af trow = sheet.FJ(row);
            // A missing row still gets its newline, so every row keeps its line position.
            if (trow != null)
            {
                int maxcell = trow.bly();
                for (int col = 0; col < maxcell; col++)
                {
                    f cell = trow.fI(col, 1);
                    if (cell != null)
                    {
                        writeCell(writer, cell, row, col);
                    }
                    // Separators go between columns even for missing cells, so each field stays in
                    // its column; none follows the last one.
                    if (col < maxcell - 1) writeSeparators(writer, 1);
                }
            }

            // No newline follows the last row.
            if (row < maxrow)
                writeNewlines(writer, 1);

            int progress = row;

            // Reports only after more than 20 rows since the last report; with maxrow 100 it
            // reports 21, 42, 63 and 84 percent. With maxrow 0 the check never passes, so the
            // division never runs.
            if (progress - previousProgress > 20)
            {
                int percent = progress * 100 / maxrow;
                listener.onPageProgress(percent);
                previousProgress = progress;
            }
        }

        // Flushes the writer before the file under it is closed.
        endFile(writer);
        listener.onPageProgress(100);
        file.close();
    }

    public void export(File destination)
    {
        listener.onStartBusy();
        exportWrapped(destination);
        listener.onEndBusy();
    }
}
