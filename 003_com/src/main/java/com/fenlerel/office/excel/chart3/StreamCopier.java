package com.fenlerel.office.excel.chart3;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.an;

public class StreamCopier {

    private BufferedZipOutputStream out;
    private an _workbook = null;

    public StreamCopier(BufferedZipOutputStream out, an workbook) {
        this.out = out;
        _workbook = workbook;
    }

    /**
     * Appends the workbook's file to the current archive entry in 8000-byte chunks. A failure is
     * rethrown unchecked, and the file is closed either way.
     */
    public void copy() {
        if(_workbook != null && out != null) {
            RandomAccessFile file = _workbook.bmI();
            if(file != null) {
                try {
                    byte buffer[] = new byte[8000];
                    int read = file.read(buffer);
                    while(read > 0) {
                        out.write(buffer, 0, read);
                        read = file.read(buffer);
                    }

                } catch(Throwable _e) {
                    throw new RuntimeException(_e);
                } finally {
                    try {
                        file.close();
                    } catch(Throwable _t) {

                    }
                }
            }
        }
    }
}
