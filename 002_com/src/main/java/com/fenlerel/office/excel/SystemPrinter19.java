/*
 * Sends the viewer's content to the Android print framework. It asks for A4 paper, no minimum
 * margins and a resolution derived from screen density, names the job after the document or an
 * untitled placeholder, and gives PrintManager a PrintAdapter that wraps the viewer's
 * PrintDataSource.
 */
package com.fenlerel.office.excel;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.DisplayMetrics;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.pdf.PrintAdapter;
import com.fenlerel.office.ui.DocumentInfo;

/**
 * Prints through the system print service.
 */
public class SystemPrinter19 extends Printer2 {
    @Override
    public void print(final ExcelViewer viewer, final DocumentInfo info, final DisplayMetrics metrics) {
        PrintAttributes.Builder constraints = new PrintAttributes.Builder();

        // DisplayMetrics.density is relative to 160 dpi, so density 2.0 gives 320 dpi on both
        // axes; the cast truncates, so 1.33 gives 212.
        int dpi = (int) (160.0 * metrics.density);
        PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("0", "0", dpi, dpi);

        constraints.setResolution(resolution);
        constraints.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        constraints.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        String name = info._name;
        if (name == null)
            name = viewer.getString(AppResources.StringIds.untitled_file_name);

        PrintManager printManager = (PrintManager) viewer.activity.getSystemService(Context.PRINT_SERVICE);
        PrintAdapter pa = new PrintAdapter(name, viewer.new PrintDataSource());
        printManager.print(name, pa, constraints.build());
    }
}
