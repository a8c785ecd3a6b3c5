package com.fenlerel.office.word.convert.doc.escher;

import java.io.InputStream;

/**
 * An entry of the drawing group's blip store: the picture data of one image and its type.
 */
public interface BlipStoreEntry
{
    /**
     * A new stream over the picture data, or null when there is none.
     */
    InputStream getInputStream();

    String getMimeType();
}
