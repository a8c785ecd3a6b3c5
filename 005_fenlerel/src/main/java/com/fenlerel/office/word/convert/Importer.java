package com.fenlerel.office.word.convert;

import com.fenlerel.office.word.documentModel.DocumentElements;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.RecoveryListener;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;

/**
 * Reads a document file into a document model on its own thread, reporting to a listener.
 */
public interface Importer extends Converter
{
    /**
     * Takes the file to read and tells whether it is encrypted.
     */
    boolean detectFormat(File in);

    void startImport(TempFileManager tempFiles, DocumentElements document, RecoveryListener listener);

    /**
     * Points the importer at the file the document was saved to.
     */
    void prepareImport(File file, DocumentModel doc);

    /**
     * The kind of file the importer reads.
     */
    int getImportType();
}
