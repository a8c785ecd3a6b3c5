/*
 * Wraps the output stream given to writeTo in a counting filter, so the parent class writes the
 * multipart body through it and each write reports the running byte total to the listener.
 */
package com.fenlerel.pdfconverter;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart request body that tells a listener how much of it has been sent.
 */
public class MultipartUploadEntity extends MultipartEntity {
    private ProgressListener2 listener;

    public MultipartUploadEntity(HttpMultipartMode mode) {
        super(mode);
    }

    public void setProgressListener(ProgressListener2 listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        // A fresh counter for each call, so writing the entity again starts counting from zero.
        super.writeTo(new FilterOutputStream(out) {
            private long written;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writing the whole range at once avoids the default FilterOutputStream behaviour
                // of one write(int) call per byte, and counts len bytes.
                out.write(b, off, len);
                report(len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                report(1);
            }

            private void report(int count) {
                written += count;
                // The listener is read on each report, so one set during the upload takes effect
                // at the next write; it gets the total so far, e.g. 4096 and then 4196 after
                // writes of 4096 and 100 bytes.
                if (listener != null)
                    listener.onProgress(written);
            }
        });
    }
}
