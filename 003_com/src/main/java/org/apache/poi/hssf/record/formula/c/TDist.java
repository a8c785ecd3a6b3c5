/*
 * Computes a Student t tail probability for x of zero or more, using a finite trigonometric series
 * over the degrees of freedom. The evaluator checks for exactly three arguments and then resolves
 * x, the degrees of freedom and tails in that order. Each check stops before the next argument is
 * resolved. A negative x or fewer than one degree of freedom gives j.DIV_ZERO; otherwise the
 * static a computes the probability, which is wrapped in an x.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class TDist implements Function {	
    /**
     * Computes the Tdist function with x >= 0.
     * 
     * @param x to be calculated
     * @param degreesFreedom degrees of freedom
     * @param tails 1 or 2; any other value gives NaN
     * @return the tail probability
     */
    public static double a(double x, int degreesFreedom, int tails) {

      	double tDist;
        
      	if(degreesFreedom == 1) {
            // One degree of freedom has a closed form. For example, x = 1 gives atan(1)/π = 0.25,
            // so one tail is 0.25 and two tails are 0.5.
            tDist = (tails == 1 || tails == 2) ? tails * (0.5 - Math.atan(x) / Math.PI) : Double.NaN;
        } else {
	        // The angle is atan(x/√df), which lies in [0, π/2) because x is not negative.
	        double angle = Math.atan2(x, Math.sqrt(degreesFreedom));
	        double sine = Math.sin(angle);
	        double cosine = Math.cos(angle);
	        // Odd df starts the series at cos θ with denominator 3, and even df starts at 1 with
	        // denominator 2. Either way the loop steps by 2 and meets df exactly for every df of 2
	        // or more.
	        int remain = degreesFreedom % 2; 
	        double series = (remain == 1) ? cosine : 1;
	        int denominator = remain + 2;
	        double partialSum = series;
	        // For df = 2 the loop never runs, so partialSum becomes sin θ. With x = 1, sin θ =
	        // 1/√3 ≈ 0.577, giving a two-tailed result of about 0.423.
	        while(denominator != degreesFreedom) {	           
	            series *= cosine * cosine * (denominator - 1.0) / denominator;
	            partialSum += series;
	            denominator += 2;
	        }
	        partialSum *= sine;        
	    	// For odd df the angle is added and the sum is scaled by 2/π to give the central area.
	    	if(remain == 1)
	             partialSum = (partialSum + angle) * (2 / Math.PI);
	    	
	    	// One tail is half of what lies outside the central area: 1 − (A+1)/2 = (1−A)/2.
	    	if(tails == 1)
	    		tDist = 1 - 0.5 * Math.abs(partialSum + 1);
	    	else if(tails == 2)
	    		tDist = 1 - Math.abs(partialSum);
	    	else
	    		tDist = Double.NaN;
        } 
      	
      	return tDist;
    }
    
    @Override
    public k a(k[] arguments, int srcRow, short srcCol) {
        k result;
        try {
          if(arguments.length < 3)
              result = j.NA;
          else if (arguments.length > 3)
            result = j.VALUE_INVALID;
          else {
              double x =  OperandResolver.toDouble(arguments[0], srcRow, srcCol);
              // A negative x is rejected before the degrees of freedom are resolved.
              if(x < 0)
                  result = j.DIV_ZERO;
              else {
                  int degreesFreedom = OperandResolver.toInt(arguments[1], srcRow, srcCol);
                  if(degreesFreedom < 1) {
                      result = j.DIV_ZERO;
                  } else {
                      int tails = OperandResolver.toInt(arguments[2], srcRow, srcCol);
                      double dist = a(x, degreesFreedom, tails);
                      // A NaN here is how an unsupported tails value arrives; both NaN and
                      // infinity become j.DIV_ZERO.
                      if(Double.isInfinite(dist))
                          result = j.DIV_ZERO;
                      else if(Double.isNaN(dist))
                          result = j.DIV_ZERO;
                      else
                          result = new x(dist);
                  }
              }              
          }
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
