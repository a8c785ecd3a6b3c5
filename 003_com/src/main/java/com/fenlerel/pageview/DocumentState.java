/*
 * Load status of a document: not yet loaded, loaded, or invalid.
 */
package com.fenlerel.pageview;

public enum DocumentState {
    NOT_LOADED,
    LOADED,
    INVALID
}
