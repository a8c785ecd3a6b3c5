package com.fenlerel.pageview;

/**
 * Thrown when a page is requested from a document that is not loaded.
 */
public class InvalidDocumentStateException extends IllegalStateException {
    private static final long serialVersionUID = 1L;
}
