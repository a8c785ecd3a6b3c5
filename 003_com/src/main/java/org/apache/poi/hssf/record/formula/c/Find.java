/*
 * Searches case-sensitively for the first operand's text inside the second's and returns the
 * one-based position of the first match. An optional third operand gives a one-based start
 * position, which is turned into a zero-based offset before searching. No match, a start below
 * one, or a wrong operand count gives an error value.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class Find implements Function {
    @Override
    public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] operands, int srcCellRow, short srcCellCol) {
        org.apache.poi.hssf.record.formula.eval.k result;
        try {
            int startPos = 0;
            switch (operands.length) {
                case 0:
                case 1:
                    return org.apache.poi.hssf.record.formula.eval.j.NA;
                case 2:
                    // No start offset supplied.  Default is one
                    break;
                case 3:
                    // The third operand minus one is the zero-based offset, so a start of 1
                    // searches from the first character, and 0 or below is rejected.
                    startPos = OperandResolver.b(operands[2], srcCellRow, srcCellCol, 1) - 1;
                    if (startPos < 0) {
                        return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                    }
                    break;
                default:
                    return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            }
            String matchText = OperandResolver.toText(operands[0], srcCellRow, srcCellCol);
            String targetText = OperandResolver.toText(operands[1], srcCellRow, srcCellCol);
            // An empty search text matches at the start position itself, which may be one past the
            // end. With target "abc", start 4 gives 4 and start 5 gives VALUE_INVALID.
            if( matchText.length() == 0 ) {
                if( startPos > targetText.length() ) {
                    return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                }
                result = new org.apache.poi.hssf.record.formula.eval.x(startPos + 1);
            	
            } else {
                // indexOf returns -1 both when the text is absent and when the offset lies past
                // the end, so both cases give VALUE_INVALID. Searching "b" in "abcb" from start 3
                // uses offset 2, finds index 3 and returns 4.
                int findAt = targetText.indexOf(matchText, startPos);
                if (findAt == -1) {
                    return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                }
                result = new org.apache.poi.hssf.record.formula.eval.x(findAt + 1);
            	
            }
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
