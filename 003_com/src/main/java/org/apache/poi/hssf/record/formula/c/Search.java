package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * SEARCH ([find_text],[within_text],[start_num]) 	Search for a string of text within another string. Not case sensitive
 */
public class Search implements Function {

	/**
	 * Holds the match start (eEu), the target resume index (eEv) and the pattern resume index
	 * (eEw) between calls to a.
	 */
	private static class a {
		int eEu;
		int eEv;
		int eEw;

		a(int startPos) {
			eEv = startPos;
			eEw = 0;
		}
	}
	
	/**
	 * Tries each target position from eEv, matching the pattern from eEw case-insensitively. '?'
	 * takes any one character, and '~' makes the next pattern character literal. Returns at a '*'
	 * with eEw left on it, at pattern end, or at a trailing '~'. eEv must not exceed the target
	 * length; at equality no position is tried and the result is false.
	 */
	private static boolean a(String pattern, String target, a state) {
		final int patternSize = pattern.length();
		final int targetSize = target.length();
		
		nextPosition:
		for (int firstMatchPosition = state.eEv; firstMatchPosition != targetSize; firstMatchPosition++) {
			

			int targetStartAt = firstMatchPosition;
			int patternStartAt = state.eEw;

			
			for(;;) {
				char c0 = pattern.charAt(patternStartAt);
				c0 = Character.toLowerCase(c0);
				switch (c0) {
				case '*':
					state.eEu = firstMatchPosition;
					state.eEv = targetStartAt;
					state.eEw = patternStartAt;
					return true;
				case '~':
					patternStartAt++;
					if (patternStartAt == patternSize) {
						state.eEu = firstMatchPosition;
						state.eEv = targetStartAt;
						state.eEw = patternStartAt;
						return true;
					}
					c0 = pattern.charAt(patternStartAt);
					// intentionally fall through
				default:
					if (c0 == Character.toLowerCase(target.charAt(targetStartAt))) {
						targetStartAt++;
						patternStartAt++;
					} else {
						// A mismatch abandons this start position and moves on to the next one.
						continue nextPosition;
					}
					break;
				case '?':
					// will match anything
					targetStartAt++;
					patternStartAt++;
					break;
				}
				
				// whole pattern matched
				if (patternStartAt == patternSize) {
					state.eEu = firstMatchPosition;
					state.eEv = targetStartAt;
					state.eEw = patternStartAt;
					return true;
				}
				
				// not yet
				
				if (targetStartAt == targetSize) {
					// no more target
					c0 = pattern.charAt(patternStartAt);
					// The target ran out just before a '*' or '~', which counts as a match; eEw
					// moves past that character.
					if (c0 == '*' || c0 == '~') {
						state.eEu = firstMatchPosition;
						state.eEv = targetStartAt;
						state.eEw = patternStartAt+1;
						return true;
					}
					break;	// check next firstMatchPosition
				}
			}
		}
		return false;
		
	}

	/*
	 * returns the zero-based start of the first match, or -1
	 */
	public static int c(String pattern, String target, int startPos)
	{
		int result = -1;

        a state = new a(startPos);

        if(a(pattern, target, state))
		{
			int patSize = pattern.length();
			
			int firstMatch = state.eEu;
			while (state.eEw<patSize)
			{
				if (!a(pattern, target, state)) 
					return result;
				state.eEw++;
			}
			// if all match
			result = firstMatch;
		}
		
		return result;
	}
	
	/**
	 * @param     args         valueeval args for this function
	 * @param     srcRowIndex  source cell row
	 * @param     srcColumnIndex  source cell column
	 *
	 * @return function result value
	 */
	@Override
	public k a(k[] args, int srcRowIndex, short srcColumnIndex) {

		k retval;
		int start = 0;	// first is 1.
		
		try {
			switch (args.length) {
			case 0:
				// fall through
			case 1:
				return j.NA;
			case 2:
				break;
			case 3:
				// start_num is 1-based and is turned into a zero-based index, so values below 1
				// yield j.VALUE_INVALID.
				start = OperandResolver.b(args[2], srcRowIndex, srcColumnIndex, 1)-1;
				if (start < 0) { 
					return j.VALUE_INVALID;
				}
				break;
			default:
				return j.VALUE_INVALID;
			}
			
			
			final String findText = OperandResolver.toText(args[0], srcRowIndex, srcColumnIndex);
			final String withinText = OperandResolver.toText(args[1], srcRowIndex, srcColumnIndex);

			// A start at or past the end of within_text yields j.VALUE_INVALID, even when the find text is
			// empty.
			if (withinText.length() <= start)  {
				retval = j.VALUE_INVALID;
			} else if (findText.length() == 0)  {
				retval = new x(start+1);
			} else {
				final int result = c(findText, withinText, start);
				if (result == -1) {
					retval = j.VALUE_INVALID;
				} else {
					retval = new x(result+1);
				}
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
