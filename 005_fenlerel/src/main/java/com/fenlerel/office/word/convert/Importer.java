package com.fenlerel.office.word.convert;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelHost;
import com.fenlerel.office.word.documentModel.DocumentModelListener;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;

/**
 * An import source that can also check encryption and report progress.
 */
public interface Importer extends OutputSink
{
    void start(TempFileManager tempFiles, DocumentModelHost document, DocumentModelListener listener);

    int getProgressValue();

    boolean checkEncrypted(File in);

    void prepare(File file, DocumentModel doc);
}
