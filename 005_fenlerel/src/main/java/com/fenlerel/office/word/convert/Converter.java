package com.fenlerel.office.word.convert;

import com.fenlerel.office.word.documentModel.DocumentModel;

import java.io.File;
import java.io.IOException;

/**
 * The converter a document was read or written with; the document keeps it, so it can be
 * reopened on the document's file (to read the images again), closed or cancelled.
 */
public interface Converter
{
    void reopen(File file, DocumentModel document) throws IOException;

    void close() throws IOException;

    void cancel();
}
