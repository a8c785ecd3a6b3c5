/*
 * Formats axis values with an index and format string held on the axis: setFormat stores the index
 * and caches its format string, and formatValue turns a double into text with them. The index
 * 0xFFFF is paired with the string General and hands formatting to the inherited formatValue. Any
 * other index goes to formatter.a together with the format string and the 1904 date-windowing flag
 * read through workbook.bmp(), and a null Format from it yields the plain double text.
 */
package com.fenlerel.office.excel.chart;

import java.text.Format;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.r;

public class FormattedAxis2 extends RowLabelAxis {

    /** Format indices */
    protected int          formatIndex  = 0;

    /** Format */
    protected String       formatString;

    /** Formatter */
    HSSFDataFormatter formatter = new HSSFDataFormatter();

    /** Excel workbook info object */
    protected an workbook;


    /** Constructor */
    public FormattedAxis2 (an book, boolean cat) {
        super (cat);
        workbook = book;
    }

    /** Format value according to formatOption */
    @Override
    public String formatValue (double value) {
        if (formatIndex == 0xFFFF)
            return super.formatValue (value);

        Format format = formatter.a (value,
               formatIndex, formatString, workbook.bmp().isUsing1904DateWindowing());

        return (format == null)     ? String.valueOf (value) :
                format.format (new Double (value));
    }

    /**
     * Until this is called, formatIndex is 0 and formatString is null, and formatValue passes them
     * on as they are.
     */
    public void setFormat (int format) {
        formatIndex = format;

        r wkbkStyle = workbook.bmp().getDataFormat( );

        if (formatIndex == 0xFFFF)
            formatString = "General";
        else {
            // The index, narrowed to short, is passed to wkbkStyle.dw and the result is cached, so
            // formatValue does no lookup of its own.
            formatString = wkbkStyle.dw (
                                   (short) formatIndex);
        }

    }

    public HSSFDataFormatter getFormatter () {
        return formatter;
    }


}
