package com.fenlerel.pdfconverter;

/**
 * The conversion server reports that it could not convert the document.
 */
public class PdfConvertFailedException extends Exception {
    private static final long serialVersionUID = 1L;
}
