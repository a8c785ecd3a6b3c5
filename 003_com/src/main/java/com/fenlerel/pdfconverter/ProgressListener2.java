package com.fenlerel.pdfconverter;

/**
 * Told how many bytes of an upload have been written.
 */
public interface ProgressListener2 {
    void onProgress(long current);
}
