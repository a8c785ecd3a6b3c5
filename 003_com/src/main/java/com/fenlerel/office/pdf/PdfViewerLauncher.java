/*
 * Has this launcher start PdfViewerV2 as the activity class for PDF files.
 */
package com.fenlerel.office.pdf;

import com.fenlerel.office.EditorLauncher;

public class PdfViewerLauncher extends EditorLauncher {

    @Override
    protected Class<?> getEditorClass() {
        return PdfViewerV2.class;
    }
}
