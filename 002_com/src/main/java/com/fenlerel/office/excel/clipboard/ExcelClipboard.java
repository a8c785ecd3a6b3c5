/*
 * Keeps a clipboard workbook in the temporary file "clip.xls". loadWorkbook opens that file when
 * it exists, or creates an empty workbook, and remembers both the file and the workbook.
 * saveWorkbook writes the workbook back to the same file through XlsExporter and then closes.
 * loadWorkbook must run first, because saveWorkbook, close and releaseWorkbook all use the fields
 * it sets.
 */
package com.fenlerel.office.excel.clipboard;

import android.content.Context;

import com.fenlerel.office.excel.export.WorkbookExporter;
import com.fenlerel.office.excel.chart.biff.XlsExporter;
import com.fenlerel.office.storage.PropertyBase;

import java.io.File;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.poifs.filesystem.k;

public class ExcelClipboard extends PropertyBase {

    at workbook;
    File clipFile;

    public ExcelClipboard(Context context) {
        super(context, "excel");
    }

    public at loadWorkbook() {
        try {
            clipFile = tempFiles.getFile("clip.xls");
            workbook = null;
            if (clipFile.exists()) {
                RandomAccessFile raf = new RandomAccessFile(clipFile, "rw");
                try {
                    k fileSys = new k(raf);
                    workbook = new at(fileSys, null, null, null, tempFiles, false);
                } catch (Throwable openError) {
                    // The file is closed here only when opening fails; on success raf is handed to
                    // k and is not closed in this method.
                    raf.close();
                    throw openError;
                }
            } else {
                workbook = new at(tempFiles, false);
            }
            return workbook;
        } catch (Throwable throwable) {
            // sneakyThrow lets checked exceptions leave unchanged, even though loadWorkbook
            // declares none.
            throw sneakyThrow(throwable);
        }
    }

    public void saveWorkbook() {
        try {
            // gH(true) is set for the export, and gH(false) is restored on both the success path
            // and the failure path.
            workbook.gH(true);
            XlsExporter exporter = new XlsExporter(new ExportListener(), workbook, null, 0, null);
            exporter.export(clipFile);
            close();
            workbook.gH(false);
        }
        catch (Throwable e) {
            workbook.gH(false);
        }
    }

    @Override
    public void close() {
        workbook.mG(1);
        super.close();
    }

    public void releaseWorkbook() {
        // Unlike close, this drops the workbook without calling mG(1).
        workbook = null;
        super.close();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static class ExportListener implements WorkbookExporter.ProgressListener2 {
        @Override
        public void onError(Throwable e) {
            // Turns every export error into an unchecked exception instead of ignoring it.
            throw new RuntimeException(e);
        }

        @Override
        public void beginWork() {}

        @Override
        public void setProgress(int percent) {}

        @Override
        public void endWork() {}
    }
}
