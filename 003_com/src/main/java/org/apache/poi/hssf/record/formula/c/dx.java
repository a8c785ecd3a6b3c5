package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.k;

/**
 * Passes the evaluation on to the shared function TextFunction.LEN.
 */
public class dx implements Function {

    @Override
    public k a(k[] args, int srcRowIndex, short srcColumnIndex) {
    	// The arguments and source position are passed through unchanged.
    	return TextFunction.LEN.a(args, srcRowIndex, srcColumnIndex);
    }

}
