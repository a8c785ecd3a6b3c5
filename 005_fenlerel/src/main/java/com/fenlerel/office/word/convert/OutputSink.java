package com.fenlerel.office.word.convert;

import com.fenlerel.office.word.documentModel.DocumentModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Sink that is opened on a file and document, then closed or cancelled.
 */
public interface OutputSink
{
    void open(File file, DocumentModel document) throws FileNotFoundException;

    void close() throws IOException;

    void cancel();
}
