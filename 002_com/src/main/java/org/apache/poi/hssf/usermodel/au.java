/*
 * Writes one HyperlinkRecord for each hyperlink in a hyperlink table to an output stream and
 * returns the total bytes written. The public method walks the table by index and adds up what the
 * private one writes for each entry. Each record is serialized into the caller's shared buffer and
 * then written from it.
 */
package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.record.HyperlinkRecord;

public class au {

    private static int a(org.apache.poi.hssf.a.e.a hyperlink, OutputStream outStream, int startOffset, byte[] buffer, at bookWriter) throws IOException {

        int byteCount = 0;
        org.apache.poi.hssf.b.b hyperlinkRange = hyperlink.bwT();
        // A hyperlink without a range writes nothing and adds 0 to the total.
        if (hyperlinkRange != null) {
            int firstRow = hyperlinkRange.bDa();
            int lastRow = hyperlinkRange.bDb();
            int firstCol = hyperlinkRange.bCd();
            int lastCol = hyperlinkRange.bCe();
            HyperlinkRecord hyperlinkRecord = new HyperlinkRecord();
            // Types 0, 1 and 2 pick bFy, bFz and bFA; any other type falls back to bFy.
            switch (hyperlink.getType()) {
                case 0 :
                    hyperlinkRecord.bFy();
                    break;

                case 1 :
                    hyperlinkRecord.bFz();
                    break;

                case 2 :
                    hyperlinkRecord.bFA();
                    break;

                default :
                    hyperlinkRecord.bFy();
            }

            // Column numbers are narrowed to short, while row numbers are passed as int.
            hyperlinkRecord.ce((short) firstCol);
            hyperlinkRecord.cf((short) lastCol);
            hyperlinkRecord.Ie(firstRow);
            hyperlinkRecord.If(lastRow);
            hyperlinkRecord.setAddress(hyperlink.getAddress());
            String label = hyperlink.getLabel();
            hyperlinkRecord.nG(label);
            // The record is serialized at offset 0 of the buffer, and the returned length is how
            // many bytes are copied to the stream.
            int len = hyperlinkRecord.a(0, buffer, bookWriter.bSH());
            outStream.write(buffer, 0, len);
            byteCount += len;
        }

        return byteCount;
    }


    public static int a(org.apache.poi.hssf.a.e hyperlinkTable, OutputStream outStream, int startOffset, byte[] buffer, at bookWriter) throws IOException {

        int byteCount = 0;
        if (hyperlinkTable != null) {
            int hyperlinkCount = hyperlinkTable.bwR();
            for (int i = 0; i < hyperlinkCount; i++) {
                org.apache.poi.hssf.a.e.a hyperlink = hyperlinkTable.Gu(i);
                if (hyperlink != null) {
                    // The offset for each hyperlink is the start offset plus the bytes written so
                    // far: if the first writes 30 bytes, the second gets startOffset + 30.
                    byteCount += a(hyperlink, outStream, startOffset + byteCount, buffer, bookWriter);
                }
            }
        }

        return byteCount;
    }
}
