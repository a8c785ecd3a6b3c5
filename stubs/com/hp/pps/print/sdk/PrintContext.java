// Stand-in for the HP mobile print SDK: a print session hands the documents' pages to the HP print app.
package com.hp.pps.print.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class PrintContext {
    public static final String PRINT_APP = "com.hp.android.print";

    private Activity activity;
    private DocumentInfo.Type documentType = DocumentInfo.Type.DOCUMENT;

    public PrintContext(Activity activity, Object options) {
        this.activity = activity;
    }

    public void setDocumentType(DocumentInfo.Type type) {
        documentType = type;
    }

    /**
     * The intent that starts the print app on the pages of the documents.
     */
    public Intent startFilePrintSession(List<DocumentInfo> documents) {
        if (activity == null)
            throw new IllegalStateException("print context destroyed");
        ArrayList<Uri> pages = new ArrayList<Uri>();
        String mimeType = null;
        for (DocumentInfo document : documents) {
            mimeType = document.getMimeType();
            for (PageInfo page : document.getPages())
                pages.add(Uri.fromFile(page.getFile()));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setPackage(PRINT_APP);
        intent.setType(mimeType);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pages);
        intent.putExtra("documentType", documentType.name());
        return intent;
    }

    public void destroyPrintContext() {
        activity = null;
    }
}
