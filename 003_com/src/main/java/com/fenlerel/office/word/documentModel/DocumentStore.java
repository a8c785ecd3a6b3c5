package com.fenlerel.office.word.documentModel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the parts a document is read from by their names.
 */
public interface DocumentStore
{
    InputStream openPart(String name) throws IOException;
}
