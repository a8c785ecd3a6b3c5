/*
 * Formats chart axis values with a workbook number format. setFormat stores the format index and,
 * unless the index is 0xFFFF (General), reads the format's text from the object returned by
 * workbook.bSH().byd(). formatValue then uses the base class for General, and otherwise builds a
 * Format from the index and text through the shared HSSFDataFormatter.
 */
package com.fenlerel.office.excel.chart;

import java.text.Format;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.v;

public class FormatAwareRenderer extends LabelAxis {

    /**
     * Starts at 0, not 0xFFFF, so until setFormat runs formatValue takes the data-formatter path
     * with formatText still null.
     */
    protected int formatIndex = 0;
    protected String formatText;
    protected at workbook;
    HSSFDataFormatter dataFormatter = new HSSFDataFormatter();

    public FormatAwareRenderer(at workbook, boolean b) {
        super(b);
        this.workbook = workbook;
    }

    public void setFormat(int formatIndex) {
        this.formatIndex = formatIndex;
        v df = workbook.bSH().byd();
        // 0xFFFF stands for the General format
        if (formatIndex == 0xFFFF)
            formatText = "General";
        else
            formatText = df.dA((short) formatIndex);
    }

    @Override
    public String formatValue(double value) {
        if (formatIndex == 0xFFFF)
            return super.formatValue(value);
        else {
            Format format = dataFormatter.a(value, formatIndex, formatText, true);
            // When no Format comes back, the plain double text is returned, for example 1.5
            // becomes "1.5".
            return format == null ? String.valueOf(value) : format.format(new Double(value));
        }
    }

    public HSSFDataFormatter getDataFormatter() {
        return dataFormatter;
    }

}
