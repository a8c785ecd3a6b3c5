package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

/**
 * A view of a list of values as doubles,
 * converting the values using traditional coercion conventions
 */
public interface ValueVector {
    
    /**
     * @param index index of the value to retrieve
     * @throws EvaluationException if the value at the requested index is an error value
     */
    double getDouble(int index) throws EvaluationException;
    
    org.apache.poi.hssf.record.formula.eval.ao getValue(int index);
    
    boolean Ei(int index);
    
    boolean Ej(int index);
   
    /**
     * Callers in Var read indexes 0 to getLength() - 1 through getDouble and skip any NaN it returns.
     */
    int getLength(); 
    
    int bhf();
    
    int bhg();

    double getDoubleAt(int row, int column) throws EvaluationException;
    
    org.apache.poi.hssf.record.formula.eval.ao getValueAt(int row, int column);
    
    boolean fo(int row, int column);
    
    boolean fp(int row, int column);

}
