/*
 * Adds label formatting to ValueAxis: setFormat keeps a format index and the pattern looked up for
 * it from the workbook field. formatValue passes the value, index, pattern and the 1904 date
 * windowing flag to the HSSFDataFormatter. It uses ValueAxis's formatting at index 0xFFFF and
 * String.valueOf when the formatter yields no Format.
 */
package com.fenlerel.office.excel.chart;

import java.text.Format;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.r;

public class FormattedLabelAxis extends ValueAxis {
    protected String formatPattern;
    protected int formatIndex = 0;
    HSSFDataFormatter formatter = new HSSFDataFormatter();
    protected an workbook;

    public FormattedLabelAxis(an workbook, boolean vertical) {
        super(vertical);
        this.workbook = workbook;
    }

    @Override
    public String formatValue(double value) {
        String result;

        if (formatIndex == 0xFFFF) {
            result = super.formatValue(value);
        } else {
            // Until setFormat runs, index 0 and a null pattern are what get passed here, so call
            // setFormat first for labels to follow a chosen format.
            Format format = formatter.a(value, formatIndex,
                                       formatPattern, workbook.bmp().isUsing1904DateWindowing());
            if (format == null) {
                result = String.valueOf(value);
            } else {
                result = format.format(new Double(value));
            }
        }

        return result;
    }

    public void setFormat(int index) {
        formatIndex = index;
        r fr = workbook.bmp().getDataFormat();
        // index 0xFFFF stands for the General format
        if (formatIndex == 0xFFFF) {
            formatPattern = "General";
        } else {
            formatPattern = fr.dw((short) formatIndex);
        }
    }

    public HSSFDataFormatter getFormatter() {
        return formatter;
    }
}
