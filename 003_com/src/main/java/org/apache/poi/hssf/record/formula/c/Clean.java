package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

/**
 * Excel function CLEAN
 */
public class Clean implements Function {

    /**
     * Only codes below 0x20 count as non-printable; 0x7F and everything above are kept.
     */
    public static boolean isPrintable(char c) {
        return (c >= 0x20);
    }

    /**
     * 
     * @param input
     *            - string
     * @return
     *            - not printable characters removed
     */
    public static String clean(String input) {
        // The output will be shortened if there are any non-printable characters
        int start = 0;
        /** Lazy builder, for quick usual case
         *  (is created when input contains not printable characters) */
        StringBuilder sb = null;
        int size = input.length();
        // start marks the first char of the pending printable run. Each stripped char flushes the
        // run before it, so "a\tb" appends "a" and then, after the loop, "b".
        for (int i = 0; i != size; ++i) {
            if (!isPrintable(input.charAt(i))) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                if (start < i) {
                    sb.append(input, start, i);
                }
                start = i + 1;
            }
        }

        if (sb != null) {
            // only need to bother with 'sb',
            // if any non-printable characters were stripped
            if (start < size) {
                sb.append(input, start, size);
            }
            // If no char was stripped, the same input instance is returned without a copy.
            input = sb.toString();
        }
        return input;
    }

    @Override
    public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcCellRow, short srcCellCol) {
        org.apache.poi.hssf.record.formula.eval.k ve;
        try {
            if (args.length < 1) {
                ve = org.apache.poi.hssf.record.formula.eval.j.NA;
            } else if (args.length > 1) {
                ve = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            } else {
                String s = clean(OperandResolver.toText(args[0], srcCellRow, srcCellCol));
                ve = new org.apache.poi.hssf.record.formula.eval.ah(s);
            }
        } catch (EvaluationException e) {
            ve = e.bhm();
        } catch (OutOfMemoryError | StackOverflowError e) {
            ve = org.apache.poi.hssf.record.formula.eval.ak.eBS;
        } catch (Throwable e) {
            ve = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
        }
        return ve;
    }
}
