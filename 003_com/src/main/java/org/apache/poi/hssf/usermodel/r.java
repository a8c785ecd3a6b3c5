package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.FormatRecord;

/**
 * The number formats of a workbook by index: the built-in ones (0 to 49) and those the workbook
 * defines.
 */
public class r {

    private static final String[] BUILTIN_FORMATS = { "General", "0", "0.00", "#,##0", "#,##0.00",
            "\"$\"#,##0_);(\"$\"#,##0)", "\"$\"#,##0_);[Red](\"$\"#,##0)", "\"$\"#,##0.00_);(\"$\"#,##0.00)",
            "\"$\"#,##0.00_);[Red](\"$\"#,##0.00)", "0%", "0.00%", "0.00E+00", "# ?/?", "# ??/??", "m/d/yy",
            "d-mmm-yy", "d-mmm", "mmm-yy", "h:mm AM/PM", "h:mm:ss AM/PM", "h:mm", "h:mm:ss", "m/d/yy h:mm",
            "reserved-0x17", "reserved-0x18", "reserved-0x19", "reserved-0x1A", "reserved-0x1B",
            "reserved-0x1C", "reserved-0x1D", "reserved-0x1E", "reserved-0x1F", "reserved-0x20",
            "reserved-0x21", "reserved-0x22", "reserved-0x23", "reserved-0x24", "#,##0_);(#,##0)",
            "#,##0_);[Red](#,##0)", "#,##0.00_);(#,##0.00)", "#,##0.00_);[Red](#,##0.00)",
            "_(* #,##0_);_(* (#,##0);_(* \"-\"_);_(@_)", "_(\"$\"* #,##0_);_(\"$\"* (#,##0);_(\"$\"* \"-\"_);_(@_)",
            "_(* #,##0.00_);_(* (#,##0.00);_(* \"-\"??_);_(@_)",
            "_(\"$\"* #,##0.00_);_(\"$\"* (#,##0.00);_(\"$\"* \"-\"??_);_(@_)", "mm:ss", "[h]:mm:ss", "mm:ss.0",
            "##0.0E+0", "@" };

    private final org.apache.poi.hssf.a.p workbook;
    private final List<String> formats = new ArrayList<String>();
    /** Built-in indexes whose format the workbook replaced. */
    private final List<Integer> overridden = new ArrayList<Integer>();

    public r(org.apache.poi.hssf.a.p workbook) {
        this.workbook = workbook;
        for (String f : BUILTIN_FORMATS)
            formats.add(f);
        for (FormatRecord fr : workbook.getFormats())
            put(fr.getIndexCode(), fr.getFormatString());
    }

    private void put(int index, String format) {
        while (formats.size() <= index)
            formats.add(null);
        if (index < BUILTIN_FORMATS.length && !BUILTIN_FORMATS[index].equals(format)
                && !overridden.contains(Integer.valueOf(index)))
            overridden.add(Integer.valueOf(index));
        formats.set(index, format);
    }

    /** The number of built-in formats. */
    public static int getNumberOfBuiltinBuiltinFormats() {
        return BUILTIN_FORMATS.length;
    }

    /** The built-in index of a format string, or -1. */
    public static short getBuiltinFormat(String format) {
        String f = "TEXT".equalsIgnoreCase(format) ? "@" : format;
        for (short i = 0; i < BUILTIN_FORMATS.length; i++) {
            if (BUILTIN_FORMATS[i].equals(f))
                return i;
        }
        return -1;
    }

    /** The index of a format string, added to the workbook when it has none. */
    public short mT(String format) {
        if ("TEXT".equalsIgnoreCase(format))
            format = "@";
        for (int i = 0; i < formats.size(); i++) {
            if (format.equals(formats.get(i)))
                return (short) i;
        }
        short index = workbook.getFormat(format, true);
        put(index, format);
        return index;
    }

    /** The format string at index, or null. */
    public String dw(short index) {
        return index >= 0 && index < formats.size() ? formats.get(index) : null;
    }

    /** Whether index holds the standard built-in format, not one the workbook replaced. */
    public boolean dx(short index) {
        return index < BUILTIN_FORMATS.length && !overridden.contains(Integer.valueOf(index));
    }

    /** One past the highest format index in use. */
    public int getCount() {
        return formats.size();
    }

    /** Puts a format string under a given index, as a file that numbers its formats itself needs. */
    public void z(int index, String format) {
        workbook.addFormat(index, format);
        put(index, format);
    }
}
