package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ah;
import org.apache.poi.hssf.record.formula.eval.ai;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.e;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.s;
import org.apache.poi.hssf.record.formula.eval.y;

/**
 * 罗马格式 将阿拉伯数字转为罗马格式<br/>
 * 	ROMAN(0)		returns ""
 *	ROMAN(1) 		returns I
 *	ROMAN(100) 		returns C
 *	ROMAN(366) 		returns CCCLXVI
 *	ROMAN(999) 		returns CMXCIX
 *	ROMAN(3999)		returns MMMCMXCIX
 *	ROMAN(2750, 0)	returns MMDCCL
 *	ROMAN(2750, 1)	returns MMDCCL
 *	ROMAN(2750, 2)	returns MMDCCL
 *	ROMAN(2750, 3)	returns MMDCCL
 *	ROMAN(2750, 4)	returns MMDCCL
 */
public class Roman implements Function {

	/**
	 * 罗马数字符号及其对应的数值和形式
	 */
private static class a {

		int _value;
		
		String eEs;
		
		int eEt;
		
		a(int value, String string, int form)
		{
			this._value=value;
			this.eEs=string;
			this.eEt=form;
		}
		@Override
		public String toString() {
			return eEs;
		}
	}

/** this is used to calculate the common forms of roman numerals, with
* the forms map ordered in particular to provide the roman numeral for
* the highest quantity it can calculate
阿拉伯数字 拉丁字母
1   I
4   IV
5   V
9   IX
10  X
40  XL
45  VL
49  IL
50  L
90  XC
95  VC
99  IC
100 C
400 CD
450 LD
490 XD
495 VD
499 ID
500 D
900 CM
950 LM
990 XM
995 VM
999 IM
1000    M
*/
    private static final a[] eEr = {
        new a(   1,      "I",   0),
        new a(   4,     "IV",   0),
        new a(   5,      "V",   0),
        new a(   9,     "IX",   0),
        new a(  10,      "X",   0),
        new a(  40,     "XL",   0),
        new a(  45,     "VL",   1),
        new a(  49,     "IL",   2),
        new a(  50,      "L",   0),
        new a(  90,     "XC",   0),
        new a(  95,     "VC",   1),
        new a(  99,     "IC",   2),
        new a( 100,      "C",   0),
        new a( 400,     "CD",   0),
        new a( 450,     "LD",   1),
        new a( 490,     "XD",   2),
        new a( 495,     "VD",   3),
        new a( 499,     "ID",   4),
        new a( 500,      "D",   0),
        new a( 900,     "CM",   0),
        new a( 950,     "LM",   1),
        new a( 990,     "XM",   2),
        new a( 995,     "VM",   3),
        new a( 999,     "IM",   4),
        new a(1000,      "M",   0),
    };

    /**
* Parse the value for the "form" specifier of roman numerals.     This
* is because the argument can be representing 0 to 4, or TRUE&FALSE
* which is different when it regards the processing of numeric
* strings.
*
* A blank argument keeps the default argument, a missing argument
* gives 0.
*     @param arg a ValueEval containing the representation of the
*                argument
*     @param srcCellRow source cell reference for evaluation
*     @param srcCellCol source cell reference for evaluation
*     @param defaultArg default argument
*
*     @return the basic form of roman numerals to use
*
*     @exception EvaluationException
*/
    public static int a(k arg, int srcCellRow,
                                short srcCellCol, int defaultArg)
                                   throws EvaluationException {
        // f.eBw maps to form 4 and f.eBx to 0, while y is truncated to int. An ai string that is
        // not an integer makes Integer.parseInt throw NumberFormatException, which the Throwable
        // handler in the caller turns into j.VALUE_INVALID. s.eBL keeps defaultArg, e.eBu gives 0, and a j
        // value is rethrown as itself.
        k deref_arg = OperandResolver.getSingleValue(arg, srcCellRow, srcCellCol);
        int argument = defaultArg;

        if (deref_arg == f.eBw) {
            argument=4;
        } else if (deref_arg == f.eBx) {
            argument=0;
        } else if (deref_arg instanceof y) {
            argument=(int)((y)deref_arg).bhi();
        } else if (deref_arg instanceof ai) {
            argument = Integer.parseInt(((ai)deref_arg).bfF());
        } else if (deref_arg == s.eBL) {
            // leave at defaultArg
        }
        else if (deref_arg == e.eBu) {
            // treat as 0
            argument = 0;
        }
        else if (deref_arg instanceof j) {
            throw new EvaluationException((j)deref_arg);
        } else {
            throw EvaluationException.bhk();
        }
        return argument;
    }

    /**
* Convert a number to roman numerals representation
*
*     @param my_value the value to convert
*     @param my_form the form to represent the number in, where 0 is the clasical form, and the larger mode is more compact
*
*     @return the string representation of the number
*/
    public static String fu(int my_value, int my_form) {
        StringBuilder buf =    new StringBuilder();

        // Greedy scan from the largest entry down, skipping entries whose form exceeds my_form.
        // Entry 1 is form 0, so any non-negative value reaches zero. my_value must not be
        // negative; the caller limits it to 0..3999. For example, 499 gives CDXCIX in form 0 and
        // ID in form 4.
        for (int i = eEr.length-1 ; my_value != 0; --i) {
            if (eEr[i].eEt <=  my_form ) {
                int times = my_value / eEr[i]._value;
                for (int n = 0 ; n != times; ++n) {
                    buf.append(eEr[i]);

                }
                my_value = my_value % eEr[i]._value;
            }
        }
        return buf.toString();
    }

	/**
    * 实际的功能实现
	 */
	@Override
	public k a(k[] args, int srcRowIndex, short srcColumnIndex) {
		k retval;

		int value, form=0;

		try {
			switch (args.length) {
			case 0:
				return j.NA;
			case 1:
				break;
			case 2:
				form = a(args[1], srcRowIndex, srcColumnIndex, 0);
				// Only forms 0 to 4 occur in eEr; anything else yields j.VALUE_INVALID.
				if (form < 0) {
					return j.VALUE_INVALID;
				}
				if (form > 4) {
					return j.VALUE_INVALID;
				}
				break;
			default:
				return j.VALUE_INVALID;
			}
			
			value = OperandResolver.toInt(args[0], srcRowIndex, srcColumnIndex);
			
			// Values outside 0..3999 yield j.VALUE_INVALID, and 0 gives the empty string.
			if (value < 0) {
				retval = j.VALUE_INVALID;
			} else if(value > 3999) {
				retval = j.VALUE_INVALID;
			} else {
				String result = fu(value, form);
				retval = new ah(result);
			}
		} catch (EvaluationException ee) {
			retval = ee.bhm();
		} catch (OutOfMemoryError e)  { 
			retval = ak.eBS;
		} catch (StackOverflowError e)  { 
			retval = ak.eBS;
		} catch (Throwable e) { 
			retval = j.VALUE_INVALID;
		}
		return retval;
	}
}
