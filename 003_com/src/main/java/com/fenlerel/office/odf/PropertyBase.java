package com.fenlerel.office.odf;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.odf.styles.StyleSheet;

/**
 * What the readers of an OpenDocument file ask of the object they report to (the parser's
 * consumer): the styles read so far, and the state that reads the document's content.
 */
public interface PropertyBase<T extends ParseState> {
    StyleSheet getOdfStyles();

    T getElementFactory();
}
