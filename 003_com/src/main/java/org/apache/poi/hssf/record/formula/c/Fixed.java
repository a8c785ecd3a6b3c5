/*
 * Formats a number as text with a fixed count of decimals and, unless suppressed, a comma between
 * each group of three integer digits. The evaluation method reads up to three operands: the
 * number, the decimals (default 2) and the comma suppression flag (default false). formatFixed
 * rounds through roundToDecimals, pads any missing decimal zeros, then inserts the separators.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class Fixed implements Function {
	/**
	 * Grouping starts with a partial leading group. "1234567.89" has 7 integer digits, so the
	 * first group is 7 % 3 = 1 digit: "1," then "234," then the rest "567.89", which gives
	 * "1,234,567.89". With a sign, "-1234.5" becomes "-1,234.5".
	 */
	public static String formatFixed(double number, int decimals,boolean supressComas ) {
		String result = roundToDecimals(number, decimals);
		
		int resultLength = result.length();
		int integerDigitsLength = result.indexOf('.');
		if( integerDigitsLength == -1 ) {
			integerDigitsLength = resultLength;
		}else{
			// Pads with zeros so that exactly decimals digits follow the point; a result without a
			// point gets no padding.
			int requiredLength = integerDigitsLength + decimals + 1;
			if( requiredLength > resultLength ) {
				result = result + com.google.common.base.Strings.repeat("0", requiredLength - resultLength);
				resultLength = requiredLength;
			}
		}

		// a leading minus sign is not part of the digit groups
		int signLength = result.startsWith("-") ? 1 : 0;
		if( !supressComas && integerDigitsLength - signLength > 3 ) {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(result, 0, signLength);
			int offset = signLength + (integerDigitsLength - signLength) % 3;
			
			if( offset != signLength ) {
				strBuilder.append(result, signLength, offset).append(',');
			}			
			integerDigitsLength -= 3;
			while( offset != integerDigitsLength ) {
				int endOffset = offset + 3;
				strBuilder.append(result, offset, endOffset).append(',');
				offset = endOffset;
			}
			strBuilder.append(result, offset, resultLength);
			
			result = strBuilder.toString();
		}

		return result;
	}

	/**
	 * A negative count rounds to a power of ten: decimals -2 turns 1234 into 12 * 100 = 1200. A
	 * count of zero uses Math.round, which rounds halves upward, so -2.5 gives -2. A positive
	 * count goes through BigDecimal.valueOf, which starts from the double's shortest decimal text
	 * and rounds halves away from zero, so 2.345 to two places gives "2.35".
	 */
	public static String roundToDecimals(double x, int decimals) {
		String r; 
		if( decimals < 0 ) {
			// round to tens, hundreds, thousands,...
			long d = (long) (Math.pow(10, -decimals));
			r  = String.valueOf(d * Math.round(x / d));
			
		} else if( decimals == 0 ) {
			r  = String.valueOf(Math.round(x));
			
		} else {
			double d = Math.pow(10, decimals);
			// plain notation, so large values do not turn into exponent form
			r  = java.math.BigDecimal.valueOf(x).setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
			
		}
		return r;
	}
	
	@Override
	public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] operands, int srcCellRow, short srcCellCol) {
		org.apache.poi.hssf.record.formula.eval.k result;
		try {
			int decimals = 2; // default;
			boolean supressComas = false; // default;  
            switch(operands.length) {
            default:
                return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            case 3:
                supressComas = OperandResolver.a(operands[2], srcCellRow, srcCellCol, false);
                // falls through
            case 2:
                // Three operands fall through to read decimals as well, and case 2 falls through
                // into the break of case 1. Decimals above 127 give VALUE_INVALID; no lower bound is applied
                // here.
                decimals  = OperandResolver.b(operands[1], srcCellRow, srcCellCol, 2);
				int maxDecimalSupport = 127;
				if (decimals > maxDecimalSupport) {
					return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
				}
            case 1:
            	break;
            case 0:
            	return org.apache.poi.hssf.record.formula.eval.j.NA;
            }            
            
			double x = OperandResolver.toDouble(operands[0], srcCellRow, srcCellCol);
			
			String r = formatFixed(x, decimals, supressComas); 
		
			result = new org.apache.poi.hssf.record.formula.eval.ah(r);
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
