package com.fenlerel.office.OOXML.shape;

import com.fenlerel.office.image.IImageSource;

/**
 * A picture that a document part refers to: its bytes and MIME type come from the package it was
 * read from (DocxImage reads a zip entry, OdtImage an encrypted ODF entry).
 */
public abstract class ImageData implements IImageSource {
    private static final long serialVersionUID = 1L;
}
