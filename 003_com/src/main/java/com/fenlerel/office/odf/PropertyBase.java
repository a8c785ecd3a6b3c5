package com.fenlerel.office.odf;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.odf.styles.StyleSheet;

import java.io.InputStream;

/**
 * What the readers of an OpenDocument file ask of the object they report to (the parser's
 * consumer): the styles read so far, the state that reads the document's content, and the
 * package's entries as they are stored (decrypted when the package is encrypted).
 */
public interface PropertyBase<T extends ParseState> {
    StyleSheet getOdfStyles();

    T getElementFactory();

    /**
     * The plain content of the entry: in, decrypted when the manifest lists the entry as
     * encrypted.
     */
    InputStream wrapDecryptingStream(String entryName, InputStream in);

    /**
     * The size of the entry's plain content as the manifest gives it, or defaultSize.
     */
    long getSizeOrDefault(String entryName, long defaultSize);
}
