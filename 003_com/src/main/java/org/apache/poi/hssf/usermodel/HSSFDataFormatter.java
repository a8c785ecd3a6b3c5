/*
 * Turns a cell's value into the text a spreadsheet would show for it by converting the cell's
 * number format string into a java.text Format. A format string is split at unquoted semicolons,
 * the section for the value's sign is chosen, and that section is classified as a date or a
 * number. Date sections become SimpleDateFormat patterns, wrapped where needed so they accept
 * serial numbers. Number sections become DecimalFormat patterns or fixed text. Formats built by
 * the four-argument a are cached in a per-instance map, so one formatter reuses them across calls,
 * while the static helpers answer whether a cell shows a date or a percent.
 */
package org.apache.poi.hssf.usermodel;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats cell values as Excel shows them: the cell's number format is turned into a Java number
 * or date format. Of a format with sections (positive;negative;zero;text) the section for the
 * value is used; colors and conditions in brackets are left out.
 */
public class HSSFDataFormatter {

    /** Whole numbers. */
    public static final Format eHm = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
    /** Numbers with two decimals. */
    public static final Format eHo = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    /** The General format: up to ten significant digits, scientific when the number gets too long. */
    public static final Format eHp = new GeneralFormat();
    /** Scientific notation with up to five decimals. */
    public static final Format eHq = new ScientificFormat("0.#####E00");
    /** The first step to fit a number into a narrow cell: scientific with up to two decimals. */
    public static final Format eHr = new ScientificFormat("0.##E00");
    /** The second step: scientific without decimals. */
    public static final Format eHs = new ScientificFormat("0E00");

    /**
     * Accepts a whole section made of optional leading brackets, dollar signs, dashes, backslashes
     * or spaces, followed by runs of date or time letters, each run trailed by separators; for
     * example yyyy-mm-dd or h:mm matches, but a section with other text left in it does not.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("[\\[\\]$\\-\\\\ ]*([yYmMdDhHsS]+[\\-/., :]*)+");
    /**
     * Matches any bracketed text, so colors, conditions and locale tags such as [Red] or [>100]
     * are all removed by it, not only colors.
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile("\\[[^\\]]*\\]");
    /** A currency section [$symbol-locale]: its symbol is shown. */
    private static final Pattern CURRENCY_PATTERN = Pattern.compile("\\[\\$([^\\]\\-]*)(-[^\\]]*)?\\]");

    /**
     * Keyed by section text plus a sign marker and an optional 1904 suffix (built in the
     * four-argument a), so the same section formatted for different signs or date systems gets
     * separate entries.
     */
    private final Map<String, Format> formats = new HashMap<String, Format>();

    public HSSFDataFormatter() {
    }

    /** Whether a whole number, so that a format without decimals fits it. */
    public static boolean ac(double value) {
        // NaN fails the comparison because NaN never equals itself; infinities equal their own
        // rint, so they have to be excluded explicitly.
        return value == Math.rint(value) && !Double.isInfinite(value);
    }

    /** Whether the cell holds a number that its format shows as a date or time. */
    public static boolean a(f cell, r formatTable) {
        if (cell == null)
            return false;
        int type = cell.big();
        if (type == f.CELL_TYPE_FORMULA)
            type = cell.bix();
        if (type != f.CELL_TYPE_NUMERIC)
            return false;
        double d = cell.bil();
        // Negative or NaN values never count as dates, even under a date format.
        if (d < 0 || Double.isNaN(d))
            return false;
        g style = cell.bis();
        if (style == null)
            return false;
        short index = al.h(style);
        // With a format table the string is looked up by index; without one it comes from al.i on
        // the style.
        String formatString = formatTable != null ? formatTable.dw(index) : al.i(style);
        return isADateFormat(index, formatString);
    }

    /**
     * Whether the number format of a cell, or of its row or column when the cell has no style, is
     * a percent format.
     */
    public static boolean d(aj sheet, int row, int col) {
        if (sheet == null)
            return false;
        g style = null;
        af r = sheet.FJ(row);
        f cell = r == null ? null : r.FF(col);
        if (cell != null)
            style = cell.bis();
        // Style lookup falls back in order: the cell's own style, then the row's, then the
        // column's.
        if (style == null && r != null)
            style = r.blC();
        if (style == null)
            style = sheet.FL(col);
        if (style == null)
            return false;
        String format = style.a(sheet.getWorkbook().bmp());
        if (format == null)
            return false;
        boolean quoted = false;
        // A quote toggles literal text and a backslash skips the next character, so 0.0% is a
        // percent format while 0"%" and 0\% are not.
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '"')
                quoted = !quoted;
            else if (c == '\\')
                i++;
            else if (c == '%' && !quoted)
                return true;
        }
        return false;
    }

    /** Whether a number format shows dates or times. */
    public static boolean isADateFormat(int formatIndex, String formatString) {
        // These built-in indices count as dates whatever the string says, so a date cell is
        // detected even when the string is null.
        if ((formatIndex >= 0x0e && formatIndex <= 0x16) || (formatIndex >= 0x2d && formatIndex <= 0x2f))
            return true;
        if (formatString == null || formatString.length() == 0)
            return false;
        String fs = formatString;
        int sep = fs.indexOf(';');
        // Only the first section is examined; with sep > 0, a string that starts with a semicolon
        // is examined whole.
        if (sep > 0)
            fs = fs.substring(0, sep);
        // drop quoted text, escaped characters and bracketed colors or conditions
        fs = fs.replaceAll("\"[^\"]*\"", "").replaceAll("\\\\.", "");
        // Elapsed-time brackets are checked before COLOR_PATTERN strips brackets, because [h]:mm
        // would otherwise shrink to :mm, which DATE_PATTERN rejects.
        if (fs.startsWith("[h]") || fs.startsWith("[hh]") || fs.startsWith("[m]") || fs.startsWith("[s]"))
            return true;
        fs = COLOR_PATTERN.matcher(fs).replaceAll("");
        // Any 0 or # marks a number format, so mm:ss.00 is a date here only through its built-in
        // index.
        if (fs.length() == 0 || fs.equalsIgnoreCase("General") || fs.indexOf('#') >= 0 || fs.indexOf('0') >= 0)
            return false;
        // matches() needs the whole remaining section to fit the pattern, not just a part of it.
        return DATE_PATTERN.matcher(fs).matches();
    }

    /** The format of the cell's number format, or null for General. */
    public Format a(f cell, boolean forceGeneral) {
        g style = cell.bis();
        short formatIndex = al.h(style);
        String formatStr = al.i(style);
        // A null result stands for General; d turns it into eHp output.
        if (forceGeneral || formatStr == null || formatStr.trim().length() == 0)
            return null;
        // Date sections get a fresh, uncached SimpleDateFormat here; all other sections go through
        // the cached method, which picks the section again from the full string.
        String section = pickSection(formatStr, cell.bil());
        if (isADateFormat(formatIndex, section))
            return createDateFormat(section);
        return a(cell.bil(), formatIndex, formatStr, cell.getWorkbook().bmp().isUsing1904DateWindowing());
    }

    /**
     * The format for a number, by its format index and string. For a date format date1904 picks
     * the date system.
     */
    public Format a(double cellValue, int formatIndex, String formatStr, boolean date1904) {
        String section = pickSection(formatStr, cellValue);
        // General or an empty section returns the shared eHp instance, which is never put in the
        // cache.
        if (section.equalsIgnoreCase("General") || section.length() == 0)
            return eHp;
        // True when the value is negative and the format has its own negative section, so the sign
        // should come from that section's text rather than from a minus sign.
        boolean ownNegative = cellValue < 0 && splitSections(formatStr).length > 1;
        // For 0.00 and -3 the key is 0.00-; for 0.00;(0.00) and -3 the section is (0.00) and the
        // key (0.00)~, so an own-negative format never shares an entry with a borrowed one.
        String key = section + (cellValue < 0 ? (ownNegative ? "~" : "-") : "+") + (date1904 ? "1904" : "");
        Format format = formats.get(key);
        if (format != null)
            return format;
        if (isADateFormat(formatIndex, section))
            format = new ExcelDateFormat(createDateFormat(section), date1904);
        else
            format = createNumberFormat(section, cellValue);
        // Replaces the empty negative prefix set in createNumberFormat with the positive prefix:
        // for 0.00;(0.00) and -3 the pattern '('0.00')' has prefix ( and suffix ), and the output
        // is (3.00) without a minus.
        if (ownNegative && format instanceof DecimalFormat)
            ((DecimalFormat) format).setNegativePrefix(((DecimalFormat) format).getPositivePrefix());
        formats.put(key, format);
        return format;
    }

    /** The section of a format for a value: positive, negative, zero. */
    private static String pickSection(String formatStr, double value) {
        String[] sections = splitSections(formatStr);
        String s = sections[0];
        // Negative values take the second section when there are at least two, and zero takes the
        // third only when there are at least three; with two sections zero uses the first, and a
        // fourth (text) section is never chosen.
        if (sections.length > 1 && value < 0)
            s = sections[1];
        else if (sections.length > 2 && value == 0)
            s = sections[2];
        return s;
    }

    /**
     * Semicolons inside quotes or right after a backslash do not split; the result always has at
     * least one element, and an empty string gives one empty section.
     */
    private static String[] splitSections(String formatStr) {
        java.util.List<String> parts = new java.util.ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < formatStr.length(); i++) {
            char c = formatStr.charAt(i);
            if (c == '"')
                quoted = !quoted;
            else if (c == '\\')
                i++;
            else if (c == ';' && !quoted) {
                parts.add(formatStr.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(formatStr.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    private SimpleDateFormat createDateFormat(String pFormatStr) {
        String formatStr = COLOR_PATTERN.matcher(pFormatStr).replaceAll("");
        // An AM/PM or A/P marker decides between 12-hour h and 24-hour H for every hour letter.
        boolean hasAmPm = formatStr.toUpperCase().contains("AM/PM") || formatStr.toUpperCase().contains("A/P");
        // The markers become SimpleDateFormat's a before the scan, and the letter branch below
        // keeps that a.
        formatStr = formatStr.replaceAll("(?i)AM/PM", "a").replaceAll("(?i)A/P", "a");
        StringBuilder sb = new StringBuilder();
        char[] chars = formatStr.toCharArray();
        // m means month until an hour letter sets it to minutes; ms remembers where month M's were
        // written so that a later seconds letter can turn them back into minutes.
        boolean mIsMonth = true;
        java.util.List<Integer> ms = new java.util.ArrayList<Integer>();
        for (int j = 0; j < chars.length; j++) {
            char c = chars[j];
            if (c == '"') {
                int end = formatStr.indexOf('"', j + 1);
                if (end < 0)
                    end = chars.length;
                // Quoted text is copied inside single quotes so SimpleDateFormat prints it as is;
                // an unclosed quote runs to the end.
                sb.append('\'').append(formatStr, j + 1, end).append('\'');
                j = end;
            } else if (c == '\\' && j + 1 < chars.length) {
                sb.append('\'').append(chars[++j]).append('\'');
            } else if (c == 'h' || c == 'H') {
                mIsMonth = false;
                sb.append(hasAmPm ? 'h' : 'H');
            } else if (c == 'm' || c == 'M') {
                if (mIsMonth) {
                    // Trace: mm:ss first writes MM, and the s at 555 turns both into mm;
                    // yyyy-mm-dd keeps MM because no seconds follow.
                    sb.append('M');
                    ms.add(Integer.valueOf(sb.length() - 1));
                } else {
                    sb.append('m');
                }
            } else if (c == 's' || c == 'S') {
                sb.append('s');
                // an m run right before seconds means minutes
                for (int k : ms) {
                    if (sb.charAt(k) == 'M')
                        sb.setCharAt(k, 'm');
                }
                // After seconds, a following m is read as month again.
                mIsMonth = true;
                ms.clear();
            } else if (Character.isLetter(c)) {
                // Any other letter also ends an hour or minute context and forgets the recorded
                // month positions.
                mIsMonth = true;
                ms.clear();
                if (c == 'y' || c == 'Y')
                    sb.append('y');
                else if (c == 'd' || c == 'D')
                    sb.append('d');
                else if (c == 'a')
                    sb.append('a');
                else
                    sb.append('\'').append(c).append('\'');
            } else {
                // Separators such as /, :, - and spaces pass through unchanged.
                sb.append(c);
            }
        }
        try {
            return new SimpleDateFormat(sb.toString(), Locale.getDefault());
        } catch (IllegalArgumentException iae) {
            // If the built pattern is rejected, M/d/yy is used instead.
            return new SimpleDateFormat("M/d/yy", Locale.getDefault());
        }
    }

    private Format createNumberFormat(String formatStr, double cellValue) {
        StringBuilder sb = new StringBuilder();
        // Currency brackets must be rewritten before COLOR_PATTERN runs, otherwise the symbol
        // would be deleted along with its bracket: [$£] becomes "£" and later the quoted literal
        // '£'.
        String f = COLOR_PATTERN.matcher(CURRENCY_PATTERN.matcher(formatStr).replaceAll("\"$1\"")).replaceAll("");
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            if (c == '"') {
                int end = f.indexOf('"', i + 1);
                if (end < 0)
                    end = f.length();
                sb.append('\'').append(f, i + 1, end).append('\'');
                i = end;
            } else if (c == '\\' && i + 1 < f.length()) {
                sb.append('\'').append(f.charAt(++i)).append('\'');
            } else if (c == '_' && i + 1 < f.length()) {
                // room for a character: a space
                sb.append(' ');
                i++;
            } else if (c == '*' && i + 1 < f.length()) {
                // fill character: dropped
                i++;
            } else if (c == '?') {
                // A question mark digit placeholder is treated as an optional digit.
                sb.append('#');
            } else if (c == '@') {
                continue;
            } else if (c == '(' || c == ')' || c == '$' || c == '-' || c == '+' || c == ' ' || c == '/' || c == ':') {
                // These characters are quoted so DecimalFormat copies them literally instead of
                // reading them as pattern syntax.
                sb.append('\'').append(c).append('\'');
            } else {
                sb.append(c);
            }
        }
        // Joins adjacent quoted pieces: -$ first becomes '-''$' and then '-$'; left in place, ''
        // would print a quote.
        String pattern = sb.toString().replace("''", "");
        // With no digit placeholder left, the text alone is printed: "N/A" becomes 'N/A' and then
        // N/A.
        if (pattern.indexOf('0') < 0 && pattern.indexOf('#') < 0)
            return new ConstantFormat(pattern.replace("'", ""));
        try {
            DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.getDefault()));
            // The section text supplies the sign, so the minus prefix is removed here; the
            // four-argument a then sets the final prefix.
            if (cellValue < 0 && splitSections(formatStr).length > 1)
                df.setNegativePrefix("");
            return df;
        } catch (IllegalArgumentException iae) {
            // A pattern that DecimalFormat rejects falls back to General.
            return eHp;
        }
    }

    /** The cell's value as its format shows it, taking numbers as dates where the format says so. */
    public String c(f cell) {
        if (cell == null)
            return "";
        int type = cell.big();
        if (type == f.CELL_TYPE_FORMULA)
            type = cell.bix();
        // The date path is taken only for numbers whose format counts as a date, checked against
        // the workbook's table from bms().
        if (type == f.CELL_TYPE_NUMERIC && a(cell, cell.getWorkbook().bms())) {
            Format dateFormat = a(cell, false);
            // The Date is obtained from HSSFDateUtil.a, using the workbook's 1904 flag.
            Date d = HSSFDateUtil.a(cell.bil(), cell.getWorkbook().bmp().isUsing1904DateWindowing());
            // Without a usable date format the M/d/yy pattern is used.
            if (dateFormat == null || dateFormat == eHp)
                return new SimpleDateFormat("M/d/yy", Locale.getDefault()).format(d);
            return dateFormat.format(d);
        }
        return d(cell);
    }

    /** The cell's value as its number format shows it. */
    public String d(f cell) {
        if (cell == null)
            return "";
        int type = cell.big();
        if (type == f.CELL_TYPE_FORMULA)
            type = cell.bix();
        switch (type) {
            case f.CELL_TYPE_NUMERIC: {
                double value = cell.bil();
                Format numberFormat = a(cell, false);
                // A bare SimpleDateFormat would take a Double as milliseconds, so it is wrapped to
                // read the value as a serial date.
                if (numberFormat instanceof SimpleDateFormat)
                    numberFormat = new ExcelDateFormat((SimpleDateFormat) numberFormat, cell.getWorkbook().bmp().isUsing1904DateWindowing());
                if (numberFormat == null)
                    return eHp.format(Double.valueOf(value));
                return numberFormat.format(Double.valueOf(value));
            }
            case f.CELL_TYPE_STRING:
                return cell.bio().getString();
            case f.CELL_TYPE_BOOLEAN:
                return cell.biq() ? "TRUE" : "FALSE";
            case f.CELL_TYPE_ERROR:
                return org.apache.poi.hssf.record.formula.eval.j.getText(cell.bir());
        }
        // Blank cells and any other type give an empty string.
        return "";
    }

    /** The number in the General format, with the decimal separator of the locale. */
    public String e(f cell) {
        String s = d(cell);
        int type = cell == null ? -1 : cell.big();
        if (type == f.CELL_TYPE_FORMULA)
            type = cell.bix();
        // Number patterns built by createNumberFormat already use the default locale's symbols, so
        // their output is returned as is.
        if (type == f.CELL_TYPE_NUMERIC && a(cell, false) instanceof DecimalFormat)
            return s;
        char sep = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
        // Other outputs use US symbols, so every period is swapped for the local separator,
        // including periods in text and dates.
        return sep == '.' ? s : s.replace('.', sep);
    }

    /** The plain number as typed into a cell, with the decimal separator of the locale. */
    public String f(f cell) {
        // Ignores the cell's format and always uses General; the cell must not be null.
        String s = eHp.format(Double.valueOf(cell.bil()));
        char sep = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
        return sep == '.' ? s : s.replace('.', sep);
    }

    /** Excel's General format. */
    private static final class GeneralFormat extends Format {
        private static final long serialVersionUID = 1L;

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            double value = ((Number) obj).doubleValue();
            if (value == 0)
                return toAppendTo.append('0');
            double abs = Math.abs(value);
            // Magnitudes of 1e11 or more, or below 1e-9, switch to scientific notation: 1.5e12
            // gives 1.5E+12.
            if (abs >= 1e11 || abs < 1e-9)
                return toAppendTo.append(eHq.format(obj));
            // Rounds to ten significant digits, then strips trailing zeros; toPlainString keeps
            // 100 from printing as 1E+2.
            BigDecimal bd = new BigDecimal(value).round(new java.math.MathContext(10)).stripTrailingZeros();
            String s = bd.toPlainString();
            // Caps the text at eleven characters: 1/3 gives 0.3333333333 (12 characters), keep =
            // 11 - 1 - 1 = 9, and the result is 0.333333333.
            if (s.length() > 11 && s.indexOf('.') >= 0) {
                int keep = Math.max(0, 11 - s.indexOf('.') - 1);
                bd = bd.setScale(Math.min(keep, bd.scale()), java.math.RoundingMode.HALF_UP).stripTrailingZeros();
                s = bd.toPlainString();
            }
            return toAppendTo.append(s);
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            // Parses with the default locale and up to ten decimals.
            return new DecimalFormat("0.##########").parseObject(source, pos);
        }
    }

    /** Scientific notation as the spreadsheet writes it: the exponent always has its sign (1.5E+03). */
    private static final class ScientificFormat extends Format {
        private static final long serialVersionUID = 1L;
        private final DecimalFormat format;

        ScientificFormat(String pattern) {
            format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        }

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            String s = format.format(obj);
            int e = s.indexOf('E');
            // Inserts a plus sign when the exponent is not negative: 1500 with 0.#####E00 prints
            // 1.5E03 and becomes 1.5E+03.
            if (e >= 0 && e + 1 < s.length() && s.charAt(e + 1) != '-')
                s = s.substring(0, e + 1) + '+' + s.substring(e + 1);
            return toAppendTo.append(s);
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            // The plus sign is removed again because DecimalFormat does not parse it.
            return format.parseObject(source.replace("E+", "E"), pos);
        }
    }

    /** A date format over the numbers a cell holds (Excel serial dates). */
    private static final class ExcelDateFormat extends Format {
        private static final long serialVersionUID = 1L;
        private final SimpleDateFormat dateFormat;
        private final boolean date1904;

        ExcelDateFormat(SimpleDateFormat dateFormat, boolean date1904) {
            this.dateFormat = dateFormat;
            this.date1904 = date1904;
        }

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            // Numbers are read as serial dates in the chosen date system; Date values pass
            // through, and any other type fails the cast.
            Date d = obj instanceof Number ? HSSFDateUtil.a(((Number) obj).doubleValue(), date1904) : (Date) obj;
            // When no Date comes back, the value is written in General format instead.
            if (d == null)
                return eHp.format(obj, toAppendTo, pos);
            return dateFormat.format(d, toAppendTo, pos);
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return dateFormat.parseObject(source, pos);
        }
    }

    /** A format without digits: always the same text. */
    private static final class ConstantFormat extends Format {
        private static final long serialVersionUID = 1L;
        private final String text;

        ConstantFormat(String text) {
            this.text = text;
        }

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            return toAppendTo.append(text);
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            // Fixed text cannot be parsed back into a value, so this always returns null.
            return null;
        }
    }
}
