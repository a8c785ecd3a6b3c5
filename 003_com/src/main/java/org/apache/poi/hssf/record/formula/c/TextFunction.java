/*
 * Gathers spreadsheet text functions as shared Function constants, each one a subclass of the
 * abstract TextFunction. The final a method calls the subclass's evaluateFunc and turns any
 * EvaluationException into its bhm() value, so subclasses only return a result or throw.
 * SingleArgTextFunction requires exactly one argument, resolves it with OperandResolver.toText and
 * hands the String to evaluate. LeftRight serves both LEFT and RIGHT through one flag. Only
 * EvaluationException is caught here; other throwables pass to the caller.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ah;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.record.formula.eval.z;

public abstract class TextFunction implements Function{
	
	/**
     * Returns the length of a string.
     */
    public static final Function LEN = new SingleArgTextFunction() {
        /**
         * @param val - the string to be measured
         * @return the length of the given string
         */
    	@Override
    	protected ao evaluate(String val) {
            // Counts UTF-16 chars, so "abc" gives 3 and an empty string gives 0.
            return new x(val.length());
        }
    };

    /**
     * Lower function
     */
    public static final Function LOWER = new SingleArgTextFunction() {
        @Override
        protected ao evaluate(String val) {	
            // String.toLowerCase() with no argument follows the default locale.
            return new ah(val.toLowerCase());
        }
    };

    /**
     * Upper function
     */
    public static final Function UPPER = new SingleArgTextFunction() {
        @Override
        protected ao evaluate(String val) {	
            return new ah(val.toUpperCase());
        }
    };

    /**
     * Trims according to String class rules. 
     */
    public static final Function TRIM = new SingleArgTextFunction() {
        @Override
        protected ao evaluate(String val) {	
            // String.trim removes chars up to U+0020 from both ends only; spaces inside the text
            // stay.
            return new ah(val.trim());
        }
    };

    /**
     * Mid function
     */
    public static final Function MID = new TextFunction() {
        @Override
        protected ao evaluateFunc(k[] args, int srcRow, short srcCol) throws EvaluationException {
            ao result;
            
            if(args.length < 3)
              result = j.NA;
            else if(args.length > 3)
                result = j.VALUE_INVALID;
            else {
	            String text = OperandResolver.toText(args[0], srcRow, srcCol);
	            int textLength = text.length();                
	            // The 1-based start becomes a 0-based index, so start 1 maps to index 0. A start
	            // of 0 or less gives j.VALUE_INVALID.
	            int startCharIx = OperandResolver.toInt(args[1], srcRow, srcCol) - 1;
	            if(startCharIx < 0)
	                result =  j.VALUE_INVALID;
	            else {
		            // Clamping makes a start past the end give an empty string instead of a
		            // substring exception.
		            int startPosition = Math.min(startCharIx, textLength);	            
		            int resultLen = OperandResolver.toInt(args[2], srcRow, srcCol);
		            if( resultLen < 0)
		                result = j.VALUE_INVALID;
		            else {
			            // For "hello" with start 2 and length 10, startPosition is 1 and the end
			            // is min(11, 5) = 5, giving "ello".
			            result = new ah(text.substring(startPosition, Math.min(resultLen + startPosition, textLength)));
		            }
	            } 
            }
            
            return result;
        }
    };

    /**
     * Left function
     */
    public static final Function LEFT = new LeftRight(true);

    /**
     * Right function
     */
    public static final Function RIGHT = new LeftRight(false);

    /* 
     * Concatenate
     */
    public static final Function CONCATENATE = new TextFunction() {
        @Override
        protected ao evaluateFunc(k[] args, int srcRow, short srcCol) throws EvaluationException {
            // Accepts any number of arguments, and with none the result is an empty string.
            StringBuffer text = new StringBuffer();
            
            for (int i = 0; i < args.length; i++) 
                text.append(evaluateStringArg(args[i], srcRow, srcCol));
            
            return new ah(text.toString());
        }
    };

    /**
     * Exact
     */
    public static final Function EXACT = new TextFunction() {
        @Override
        protected ao evaluateFunc(k[] args, int srcRow, short srcCol) throws EvaluationException {
            if(args.length != 2)
                return j.VALUE_INVALID;
            
            // String.equals compares case-sensitively, so "A" and "a" differ. The boolean is
            // passed to f.hj.
            return f.hj(evaluateStringArg(args[0], srcRow, srcCol).equals(evaluateStringArg(args[1], srcRow, srcCol)));
        }
    };

    public static class LeftRight extends TextFunction {

        // true takes the characters from the start of the text, false from its end
        private final boolean fromStart;

        /**
         * LEFT passes true and RIGHT passes false.
         */
        protected LeftRight(boolean fromStart){
            this.fromStart = fromStart;
        }
 
        
        @Override
        protected ao evaluateFunc(k[] args, int srcRow, short srcCol) throws EvaluationException {
            // With only the text argument, one character is taken.
            int nChars = 1;
            ao result;
            
            switch(args.length) {
            	case 0: 
            		result = j.NA;
            	break;
	            case 1: 
	            case 2: {
	            	if(args.length == 2){
		                // The count is resolved with OperandResolver.b, with 1 as its last
		                // parameter.
		                nChars = OperandResolver.b(args[1], srcRow, srcCol, 1);
		                if(nChars < 0) {
		                	result = j.VALUE_INVALID;
		                	// The break leaves the switch before the text argument is resolved.
		                	break;
		                }
	            	}
	                
	                String text = OperandResolver.toText(args[0], srcRow, srcCol);	 
	                if(fromStart)
	                	result = new ah(text.substring(0, Math.min(text.length(), nChars)));
	                else {
	                    // For "hello" with 3 chars, the start is 2 and the result is "llo". A
	                    // count longer than the text clamps to 0 and returns the whole text.
	                    int startIndex = Math.max(0, text.length() - nChars);
	                    result = new ah(text.substring(startIndex));
	                }
	            }
	            break;
	            default:
	            	result = j.VALUE_INVALID;
            }            
            return result; 
        }
    };

    /**
     * Resolves through z.a with the source cell and then applies z.a again to that result.
     */
    protected static final int evaluateIntArg(k eval, int srcRow, short srcCol) throws EvaluationException {
        return z.a(z.a(eval, srcRow, srcCol));
    }

    /**
     * Resolves through z.a and then z.c, the path CONCATENATE and EXACT use for each argument.
     */
    protected static final String evaluateStringArg(k eval, int srcRow, short srcCol) throws EvaluationException {
        return z.c(z.a(eval, srcRow, srcCol));
    }

    /**
     * Being final, this keeps the same EvaluationException mapping for every subclass.
     */
    @Override
    public final k a(k[] args, int srcRow, short srcCol) {
        ao result;
        try {
            result = evaluateFunc(args, srcRow, srcCol);
        } catch (EvaluationException e) {
            result = e.bhm();
        }
        
        return result;
    }


    protected abstract ao evaluateFunc(k[] args, int srcRow, short srcCol) throws EvaluationException;

    /**
     * Base for one-string functions: no argument gives j.NA, more than one gives j.VALUE_INVALID.
     */
    private static abstract class SingleArgTextFunction extends TextFunction{

        protected SingleArgTextFunction() {}
 
        @Override
        protected ao evaluateFunc(k[] args, int srcRow, short srcCol) throws EvaluationException {
            if(args.length < 1)
                return j.NA;
            
            if(args.length > 1)
                return j.VALUE_INVALID;
            
            // An argument count of exactly one is guaranteed here, so args[0] exists.
            return evaluate(OperandResolver.toText(args[0], srcRow, srcCol));
        }
        
        protected abstract ao evaluate(String str);
    }
}
