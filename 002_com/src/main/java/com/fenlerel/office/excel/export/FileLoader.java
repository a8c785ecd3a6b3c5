/*
 * Loads a file into an ExcelViewer on its own thread: openInBackground creates a loader and starts
 * it, and run calls loadFile, passing any failure to handleError so it does not escape the thread.
 */
package com.fenlerel.office.excel.export;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.File;

public class FileLoader extends Thread {
    private ExcelViewer viewer;
    private File _file = null;
    private String encoding;
    private String password;

    private FileLoader(ExcelViewer excelViewer, File file, String encoding,
            boolean loadBackground, String password) {
        viewer = excelViewer;
        _file = file;
        this.encoding = encoding;
        this.password = password;
    }

    public static void openInBackground(ExcelViewer excelViewer, File file,
            String encoding, String password) {
        FileLoader loader = new FileLoader(excelViewer, file, encoding, true,
                password);
        loader.start();
    }

    @Override
    public void run() {
        // With no viewer, the thread ends without doing anything.
        if (viewer != null) {
            try {
                viewer.loadFile(_file, encoding, password);
            } catch (Throwable e) {
                viewer.handleError(e);
            }
        }
    }
}
