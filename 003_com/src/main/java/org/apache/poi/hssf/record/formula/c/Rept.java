package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ah;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

/**
 * repeat a text string <br/>
 *
 */
public class Rept implements Function {

	/**
	 * Returns stringToRepeat repeated extraCopies times in total, so 2 with "ab" gives "abab".
	 * Zero gives an empty string, and a negative count throws bhk().
	 */
	public static String repeat(String stringToRepeat, int extraCopies)
	throws EvaluationException
	{
		String stringToOutput;
		if( extraCopies < 0 ) {
			throw EvaluationException.bhk();
		} else if (extraCopies == 0) {
			stringToOutput = "";
		} else if(extraCopies == 1) {
			stringToOutput = stringToRepeat;
		} else  {
			// Results longer than 32767 characters are refused before allocating. For example, 4
			// characters times 8192 copies is 32768, which is rejected.
			int outputSize = stringToRepeat.length() * extraCopies;
			
			// if this answer is going to exceed the maximum cell size,
			// we won't even bother producing it
			if( outputSize > 32767 ) {
				throw EvaluationException.bhk();
			}
			
			StringBuilder output = new StringBuilder(outputSize);
			
			for (int m = 0; m != extraCopies; m++) {
				output.append(stringToRepeat);
			}
			
			stringToOutput = output.toString();
		}
		return stringToOutput;
	}
	
	/**
	 * @param     args         one or more args or arg holders
	 * @param     sheetRowIndex  row index of source cell including relative addresses
	 * @param     sheetColIndex  source cell column index
	 *
	 * @return function result value
	 */
	@Override
	public k a(k[] args, int sheetRowIndex, short sheetColIndex) {
		k retval;
		
		try {
			// Exactly two arguments are accepted: fewer give j.NA, and more give j.VALUE_INVALID.
			if (args.length < 2) { 
				return j.NA;
			} else if (args.length > 2) {
				retval = j.VALUE_INVALID;
			} else { 
				String stringToRepeat = OperandResolver.toText(args[0], sheetRowIndex, sheetColIndex);
				int extraCopies = OperandResolver.toInt(args[1], sheetRowIndex, sheetColIndex);

				String stringToOutput = repeat(stringToRepeat, extraCopies);
				retval = new ah(stringToOutput);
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
