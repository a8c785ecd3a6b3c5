/*
 * Resolves its single argument with OperandResolver.a and returns a d whose grid swaps rows and
 * columns. A wrong argument count gives j.NA or j.VALUE_INVALID, and exceptions map to bhm(),
 * ak.eBS or j.VALUE_INVALID.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.d;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

public class Transpose implements Function{
    
    public static d transpose(ValueVector array) {
    	
    	int rows = array.bhf();
    	int columns = array.bhg();
    	SingleValues: {
    	}
    	// The grid is sized columns by rows. For a 2×3 input the grid is 3×2, and the value at
    	// (0,2) lands in newValues[2][0].
    	ao[][] newValues = new ao[columns][rows];
    	
    	// rows and columns swap places
    	for(int i = 0; i != rows; i++)
    		for(int j = 0; j != columns; j++) 
    			newValues[j][i] = array.getValueAt(i, j);
    	
    	return new d(newValues);
    }
    
    @Override
    public k a(k[] arguments, int srcRow, short srcCol) {
        k result;
        try {
          if(arguments.length < 1)
              result = j.NA;
          else if (arguments.length > 1)
            result = j.VALUE_INVALID;
          else 
              result = transpose(OperandResolver.a(arguments[0], true, true, true, true));
           
        } catch (EvaluationException e) {
            result = e.bhm();
        } catch(OutOfMemoryError e){
            result = ak.eBS;  
        } catch(StackOverflowError e2) {
            result = ak.eBS;  
        } catch(Throwable e1) {
            result = j.VALUE_INVALID;
        }
        
        return result;
    }
}
