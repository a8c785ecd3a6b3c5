/*
 * Keeps the spreadsheet clipboard as a workbook backed by a file from the clipboard's temporary
 * storage. openClipWorkbook must run first, since it sets clipFile and workbook, which saveClip,
 * close and discard then use. saveClip writes the workbook to clipFile and then closes, while
 * discard drops it without calling sc.
 */
package com.fenlerel.office.excel.clipboard;

import android.content.Context;

import com.fenlerel.office.clipboard.BaseClipboard;
import com.fenlerel.office.excel.export.ExportJob;
import com.fenlerel.office.excel.chart2.OleExporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.poifs.filesystem.k;

public class ClipWorkbook extends BaseClipboard
{
    an workbook;
    File clipFile;

    public ClipWorkbook(Context context)
    {
        super(context, "excel");
    }

    @Override
    public void close()
    {
        workbook.sc(1);
        super.close();
    }

    public an openClipWorkbook()
        throws IOException
    {
        clipFile = tempFile.createTempFile( "clip.xls" );

        workbook = null;

        if ( clipFile.exists() ) {
            // On any failure while reading, the file handle is closed before the error is
            // rethrown; on success this method leaves it open.
            RandomAccessFile clipData = new RandomAccessFile( clipFile, "rw" );
            try {
                k dfs =
                    new k( clipData );
                workbook = new an(dfs, null, null, null, tempFile, false);
            } catch ( Throwable e ) {
                clipData.close();
                throw e;
            }
        }
        else
            workbook =  new an(tempFile, false);

        return workbook;
    }

    public void saveClip()
    {
        OleExporter exporter = new OleExporter(
        		new NoOpListener(), workbook, null, 0, null);
        exporter.exportFile( clipFile );
        close();
    }

    public void discard()
    {
        workbook = null;
        super.close();
    }

    /**
     * onError rethrows as RuntimeException, so an error reported to this listener is raised rather
     * than ignored.
     */
    public static class NoOpListener implements ExportJob.ExportListener {
        @Override
        public void onPageProgress(int page) {}
        @Override
        public void onError(Throwable error) { throw new RuntimeException(error); }
        @Override
        public void onStartBusy() {}
        @Override
        public void onEndBusy() {}
    }

}
