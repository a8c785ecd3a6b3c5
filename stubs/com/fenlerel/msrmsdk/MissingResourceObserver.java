// Stand-in for the PDF engine SDK's callback for a font that the document needs and the device lacks.
package com.fenlerel.msrmsdk;

public interface MissingResourceObserver {
    void onFontMissing(String filePath);
}
