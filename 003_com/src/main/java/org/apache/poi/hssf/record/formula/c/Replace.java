/*
 * Builds the REPLACE result by copying the old text into a StringBuffer, deleting the requested
 * span and then inserting or appending the new text, returning it as an ah.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ah;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

/**
 * REPLACE(old_text, start_num, num_chars, new_text)：用新文本替换旧文本中从指定位置开始的指定个数的字符
 *
 */
public class Replace extends TextFunction {
    @Override
    protected ao evaluateFunc(k[] args, int srcRowIndex, short srcColumnIndex) throws EvaluationException {
        ao retval;
        int argsLength = args.length;
        if (argsLength != 4) {
            retval = j.VALUE_INVALID;
        } else {
            String oldText = evaluateStringArg(args[0], srcRowIndex, srcColumnIndex);
            int num1 = evaluateIntArg(args[1], srcRowIndex, srcColumnIndex);
            int num2 = evaluateIntArg(args[2], srcRowIndex, srcColumnIndex);
            String newText = evaluateStringArg(args[3], srcRowIndex, srcColumnIndex);
            // start_num is 1-based and num_chars may be zero; any smaller value yields j.VALUE_INVALID.
            if (num1 < 1 || num2 < 0) {
                retval = j.VALUE_INVALID;
            } else {
                StringBuffer newTextBuffer = new StringBuffer(oldText);
                if ((num1 <= oldText.length()) && (num2 != 0)) {
                    // StringBuffer.delete clamps an end past the length, so a count running off
                    // the end removes the whole tail; for example "abcdef" with start 3 and count
                    // 2 deletes indices 2 and 3, leaving "abef".
                    newTextBuffer.delete(num1 - 1, num2 + (num1 - 1));
                }
                // A start beyond the remaining text appends, so "abc" with start 5 and new text
                // "Z" gives "abcZ"; otherwise "abef" gets "XY" inserted at index 2, giving
                // "abXYef".
                if (num1 > newTextBuffer.length()) {
                    newTextBuffer.append(newText);
                } else {
                    newTextBuffer.insert(num1 - 1, newText);
                }
                retval = new ah(newTextBuffer.toString());
            }
        }
        return retval;
    }
}
