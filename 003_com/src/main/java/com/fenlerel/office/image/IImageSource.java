/*
 * Supplies an image's bytes and MIME type; the loader opens a new stream for every read.
 */
package com.fenlerel.office.image;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public interface IImageSource extends Serializable {
    
    public InputStream openStream() throws IOException;
    public String getMimeType();
    
}
