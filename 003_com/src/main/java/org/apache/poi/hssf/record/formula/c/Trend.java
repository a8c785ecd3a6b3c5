/*
 * Fits a straight line to known Y and X values and evaluates it at new X values. The evaluator
 * chooses arguments by count and resolves Y. It supplies default X when none is given, rejects
 * unequal lengths and calls the four-argument b. That b either delegates to the least-squares b or
 * fits a line through the origin. Each fitted value becomes an x, and the array is wrapped in a d.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.d;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Linear trend: y = b + m x, or y = m x when the fourth argument is false.
 * 
 */
public class Trend implements Function {


	/**
	 * Uses least squares around avgx and avgy: m = Σ(y−avgy)(x−avgx) / Σ(x−avgx)² and b1 = avgy −
	 * m·avgx. For example, Y {2,4,6}, X {1,2,3}, avgx 2 and avgy 4 give num 4, denom 2, m 2 and b1
	 * 0, so a new x of 4 yields 8.
	 */
	public static x[] b(ValueVector leastKnownY, ValueVector leastKnownX, ValueVector newX) throws EvaluationException{
	
	    double avgx, avgy, num, denom, m, b1;
		int sizeStart, sizeDestination;
	
		avgx = Growth.j(leastKnownX);
		avgy = Growth.j(leastKnownY);
		
		num = 0;
		denom = 0;
	
		sizeStart = leastKnownY.getLength();
	
		// The loop runs over Y's length; the evaluator has already checked that X has the same
		// length.
		for(int i = 0; i != sizeStart; i++) {
		    double xValue = leastKnownX.getDouble(i);
            num += (leastKnownY.getDouble(i) - avgy) * (xValue - avgx); 
            denom += (xValue - avgx) * (xValue - avgx);
		}
	
		m = num / denom;
		b1 = avgy - m * avgx;
	
		sizeDestination = newX.getLength();
		
		x[] values = new x[sizeDestination];
		for(int i = 0; i != sizeDestination; i++) {			
		    double x = newX.getDouble(i);
		    // A NaN new X throws EvaluationException.bhk(), and the evaluator turns it into bhm().
		    if(Double.isNaN(x))
		        throw EvaluationException.bhk();
            values[i] = new x(x * m + b1);
		}
		
		return values;
	}	
	
	
    /**
     * True delegates to the least-squares b; false fits y = m·x with m = Σxy / Σxx.
     */
    public static x[] b(ValueVector leastKnownY, ValueVector leastKnownX, ValueVector newX, boolean linearTrend) throws EvaluationException{
        x[] values;
        
        if(linearTrend) {
            values = b(leastKnownY, leastKnownX, newX);
        } else {		
            // fit through the origin
            double xy = 0;
            double xx = 0;
            
            int sizeStart = leastKnownY.getLength();
            // In this branch every known X and Y is checked for NaN before it is summed. For X
            // {1,2} and Y {2,4}, xy is 10, xx is 5 and m is 2.
            for(int i = 0; i != sizeStart; i++) {
	            double x = leastKnownX.getDouble(i);
	            if(Double.isNaN(x))
	                throw EvaluationException.bhk();
	            double y = leastKnownY.getDouble(i);
	            if(Double.isNaN(y))
	                throw EvaluationException.bhk();
	            xy += y * x;
	            xx += x * x;
            }
            
            double m = xy / xx;
            
            int sizeDestination = newX.getLength();
        
            values = new x[sizeDestination];
            for(int i = 0; i != sizeDestination; i++) {			
			    double x = newX.getDouble(i);
			    if(Double.isNaN(x))
			        throw EvaluationException.bhk();
	            values[i] = new x(x * m);
            }            
        }
        
        return values;
    }
    
    @Override
    public k a(k[] arguments, int srcRow, short srcCol) {
        k result;
        ValueVector destinationX = null, originalX = null, originalY = null;
        boolean linearTrend;
        
        try {
            // One argument gives Y alone, two add known X, three add new X, and four add the
            // linear flag.
            switch(arguments.length) {
	            case 0: 
	                return j.NA;
	           case 1:
	               linearTrend = true;
	               originalX = null;
	               destinationX = null;
	               break;
	            case 2:
	                linearTrend = true;
	                originalX = OperandResolver.a(arguments[1], false, false, false, false);
	                destinationX = null;
	                break;
	            case 3:
	                linearTrend = true;
	                destinationX = OperandResolver.a(arguments[2], false, false, false, false);
	                originalX =  OperandResolver.a(arguments[1], false, false, false, false);
	                break;
	            case 4:
	                // The fourth argument is resolved with OperandResolver.a and passes true as
	                // its last parameter.
	                linearTrend = OperandResolver.a(arguments[3], srcRow, srcCol, true);
	                destinationX = OperandResolver.a(arguments[2], false, false, false, false);
	                originalX =  OperandResolver.a(arguments[1], false, false, false, false);
	                break;
	            default: 
	                return j.VALUE_INVALID;
            }
        
            // Y is resolved only after the X arguments, so an error in those arguments surfaces
            // first.
            originalY = OperandResolver.a(arguments[0], false, false, false, false);
            
            int sizeStart = originalY.getLength();
        
            // Without known X, Growth.defaultXValues(sizeStart) supplies one of Y's length. A given X of a
            // different length gives j.REF_INVALID.
            if(originalX == null)
                originalX = Growth.defaultXValues(sizeStart);
            else if(sizeStart != originalX.getLength())
                return j.REF_INVALID;

            // Without new X, the fitted line is evaluated at the known X values.
            x[] values = b(originalY, originalX, destinationX != null ? destinationX : originalX, linearTrend);
			d subArrayEval = new d(values);
            result = subArrayEval;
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
