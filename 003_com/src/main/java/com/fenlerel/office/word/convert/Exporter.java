package com.fenlerel.office.word.convert;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.RecoveryListener;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes a document into a file on its own thread, reporting to a listener. Once the file is in
 * place the exporter is told where it ended up, and it hands out the converter the document keeps
 * for reading the file again.
 */
public interface Exporter
{
    /**
     * converter is the one the document holds (the importer that read it, or an earlier
     * exporter's), so the exporter can read parts that the document keeps in its file.
     */
    void export(File file, DocumentModel document, TempFileManager tempFiles, Converter converter, RecoveryListener listener);

    void setTargetFile(File file) throws IOException;

    /**
     * Whether the document's converter can go on reading the file this exporter wrote.
     */
    boolean isCompatible(Converter converter);

    Converter createConverter();

    void release() throws IOException;
}
