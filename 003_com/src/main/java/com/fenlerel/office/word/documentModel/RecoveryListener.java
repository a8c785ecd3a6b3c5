package com.fenlerel.office.word.documentModel;

/**
 * Told how the load of a document goes: its progress (in thousandths), its end, a cancel or an
 * error. An importer of an encrypted document asks it for the password (requestPassword; null
 * cancels the load).
 */
public interface RecoveryListener extends PasswordProvider
{
    void onProgressChanged(int progress);

    void onDocumentReady();

    void onDocumentLoadCancelled();

    void onLoadError(Throwable error);

    /** Told once the password given through requestPassword has opened the document. */
    default void onPasswordAccepted()
    {
    }
}
