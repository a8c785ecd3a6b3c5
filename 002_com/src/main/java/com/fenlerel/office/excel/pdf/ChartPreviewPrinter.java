/*
 * Prints the inherited chart onto a PdfCanvas, sizing the page to the given width and height
 * before drawing and flushing.
 */
package com.fenlerel.office.excel.pdf;

import android.content.Context;

import com.fenlerel.office.excel.tableView.ChartPreview;

public class ChartPreviewPrinter extends ChartPreview
{

    public ChartPreviewPrinter(Context context)
    {
        super(context);
    }

    public void printTo(PdfCanvas canvas, int width, int height, Context context)
    {
        // Without a renderer the canvas is left untouched.
        if (chartRenderer != null)
        {
            canvas.setPageSize(width, height, 1.0f, context);
            chartRenderer.draw(canvas, false);
            canvas.flush();
        }
    }

}
