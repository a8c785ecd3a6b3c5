/*
 * Builds the text of a cell reference from a row and a column number, for a formula function that
 * takes two to five operands. The evaluation method a checks the operand count, then reads the
 * reference mode, the relative flag and the sheet name in descending operand order. It checks the
 * row and column ranges and hands everything to formatAddress, which writes an optionally quoted
 * sheet name and places '$' signs according to the mode. Each failure path returns an error value
 * instead of throwing.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class Address implements Function {
    /**
     * Output is the sheet part, then the column text built from column - 1 (so column is
     * one-based), then the decimal row. A sheet name containing an apostrophe is wrapped in
     * apostrophes with each inner one doubled. One with spaces but no apostrophe is wrapped as is,
     * any other name is written bare, and a null name adds no sheet part. For example, sheet "Q1's
     * data" gives 'Q1''s data'!, and mode 2 with row 5 gives the column text followed by $5.
     */
    public static String formatAddress(int row, short column, byte refApp, boolean includeSheet, String sheetName) {
        StringBuilder sb = new StringBuilder();
        if (sheetName != null) {
            boolean containsQuote = sheetName.contains("'");
            boolean containsSpace = sheetName.contains(" ");
            if (containsQuote) {
                sb.append('\''); //goes before AND after
                appendEscapedSheetName(sb, sheetName);
                sb.append("'!");
            } else if (containsSpace) {
                sb.append('\'').append(sheetName).append("'!");
            } else {
                sb.append(sheetName).append('!');
            }
        }

        boolean absoluteColumn = isColumnAbsolute(refApp);
        boolean absoluteRow = isRowAbsolute(refApp);
        if (absoluteColumn) {
            sb.append('$');
        }
        sb.append(org.apache.poi.hssf.b.d.getColumnName(column - 1));
        if (absoluteRow) {
            sb.append('$');
        }
        sb.append(row);
        return sb.toString();
    }

    /**
     * Only modes 1 and 3 put '$' before the column; 2, 4 and any other value leave it relative.
     */
    private static boolean isColumnAbsolute(byte refApp) {
        boolean result;
        switch (refApp) {
            case 1:
            case 3:
                result = true;
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Only modes 1 and 2 put '$' before the row.
     */
    private static boolean isRowAbsolute(byte refApp) {
        boolean result;
        switch (refApp) {
            case 1:
            case 2:
                result = true;
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Copies the name one character at a time and writes each apostrophe twice, so "a'b" becomes
     * "a''b"; the caller supplies the enclosing apostrophes.
     */
    private static void appendEscapedSheetName(StringBuilder sb, String sheetName) {

        int len = sheetName.length();

        for(int i=0; i!=len; i++) {
            char ch = sheetName.charAt(i);
            if(ch == '\'') {
                sb.append('\''); // apostrophes are escaped by doubling them
            }
            sb.append(ch);
        }

    }

    /**
     * Operands are, in order, row, column, reference mode, relative flag and sheet name. Fewer
     * than two give NA and more than five give VALUE_INVALID. A conversion failure raises
     * EvaluationException, which becomes e.bhm(); memory or stack exhaustion becomes ak.eBS, and
     * any other throwable becomes VALUE_INVALID.
     */
    @Override
    public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] operands, int srcCellRow, short srcCellCol) {
        org.apache.poi.hssf.record.formula.eval.k result;
        try {
            byte refApp=1; // Absolute reference = 1, Relative Reference = 4
            boolean relative=true;
            String sheetName = null; // Defaults to null
            // Each case reads only the operands it has, so with two operands the mode stays 1 and
            // the sheet stays null. Every case that reads a mode rejects values outside 1..4.
            switch (operands.length) {
                default:
                    return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                case 0:
                case 1:
                    return org.apache.poi.hssf.record.formula.eval.j.NA;
                case 5:
                    sheetName = OperandResolver.a(operands[4], srcCellRow, srcCellCol, null);
                    relative = OperandResolver.a(operands[3], srcCellRow, srcCellCol, true);
                    refApp = OperandResolver.a(operands[2], srcCellRow, srcCellCol, (byte) 1);
                    if (refApp < 1) {
                        return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                    }
                    if (refApp > 4) {
                        return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                    }
                    break;
                case 4:
                    relative = OperandResolver.a(operands[3], srcCellRow, srcCellCol, true);
                    refApp = OperandResolver.a(operands[2], srcCellRow, srcCellCol, (byte) 1);
                    if (refApp < 1) {
                        return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                    }
                    if (refApp > 4) {
                        return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                    }
                    break;
                case 3:
                    refApp = OperandResolver.a(operands[2], srcCellRow, srcCellCol, (byte) 1);
                    if (refApp < 1) {
                        return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                    }
                    if (refApp > 4) {
                        return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                    }
                    break;
                case 2:
                    relative = true;
                    break;


            }
            // Row must lie in 1..65536 and column in 1..4096; anything outside gives VALUE_INVALID before
            // any text is built.
            int row = OperandResolver.toInt(operands[0], srcCellRow, srcCellCol);
            if ((row - 1) < 0) {
                return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            }
            if ((row - 1) > 65535) {
                return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            }
            short column = OperandResolver.toShort(operands[1], srcCellRow, srcCellCol);
            if ((column - 1) < 0) {
                return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            }
            if ((column - 1) > 4095) {
                return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            }
            String address = formatAddress(row, column, refApp, relative, sheetName);
            result = new org.apache.poi.hssf.record.formula.eval.ah(address);
        } catch (EvaluationException e) {
            result = e.bhm();
        } catch (OutOfMemoryError | StackOverflowError e) {
            result = org.apache.poi.hssf.record.formula.eval.ak.eBS;
        } catch (Throwable e) {
            result = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
        }

        return result;
    }
}
