package com.fenlerel.office.word.documentModel;

/**
 * Told how the load of a document goes: its progress (in thousandths), its end, a cancel or an
 * error.
 */
public interface RecoveryListener
{
    void onProgressChanged(int progress);

    void onDocumentReady();

    void onDocumentLoadCancelled();

    void onLoadError(Throwable error);
}
