/*
 * Presents a d array operand as a ValueVector. A flat index is split row-major by bhg() into a row
 * and a column, and the element at that position is read from the source through fl. The numeric
 * getters coerce each element by the two flags fixed at construction. The value getters return the
 * element unchanged, and the four boolean queries are false for every position.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

/**
 * A value array over an array operand, indexed row by row.
 */
public class ArrayValueVector implements ValueVector {
    private org.apache.poi.hssf.record.formula.eval.d _source;
    private int _length;
    private boolean _boolAsNumber, _textAsZero;
    
    public ArrayValueVector(org.apache.poi.hssf.record.formula.eval.d source, boolean boolAsNumber, boolean textAsZero) {
        this._source = source;
        // Computed once as the product bhf() * bhg(), so a source with bhf() of 2 and bhg() of 3
        // has length 6 and valid indexes 0 to 5.
        this._length = source.bhf() * source.bhg();
        this._boolAsNumber = boolAsNumber;
        this._textAsZero = textAsZero;
    }
    
    
    @Override
    public double getDouble(int index) throws EvaluationException   {
        // Row-major split: with bhg() of 3, index 7 reads row 7 / 3 = 2 and column 7 % 3 = 1, so
        // the order runs along a row before moving down.
        return getDoubleAt(index / _source.bhg(), index % _source.bhg());
    }
    
    @Override
    public org.apache.poi.hssf.record.formula.eval.ao getValue(int index) {
        // Same split as getDouble, but nothing is coerced, so a j element comes back here as a
        // value instead of being thrown.
        return getValueAt(index / _source.bhg(), index % _source.bhg());        
    }


    @Override
    public boolean Ei(int index) {
        return false;
    }

    @Override
    public boolean Ej(int index) {
        return false;
    }
    
    
    @Override
    public int bhf() {
        return _source.bhf();
    }

    @Override
    public int bhg() {
        return _source.bhg();
    }
    
    /**
     * An x value passes through. f.eBw and f.eBx count only when _boolAsNumber, and ai text reads as 0 only
     * when _textAsZero. A j value throws. Everything else gives NaN, which the loops in Var skip rather
     * than count.
     */
    @Override
    public double getDoubleAt(int row, int column) throws EvaluationException {
        double result;
        org.apache.poi.hssf.record.formula.eval.ao value = _source.fl(row, column);
        if (value instanceof org.apache.poi.hssf.record.formula.eval.x) {
            org.apache.poi.hssf.record.formula.eval.x ne = (org.apache.poi.hssf.record.formula.eval.x)value;
            result = ne.bhi();
        }
        else if (_boolAsNumber && (value == org.apache.poi.hssf.record.formula.eval.f.eBw || value == org.apache.poi.hssf.record.formula.eval.f.eBx)) {
            result = ((org.apache.poi.hssf.record.formula.eval.y)value).bhi();
        }
        else if (_textAsZero && value instanceof org.apache.poi.hssf.record.formula.eval.ai) {
            result = 0;
        }
        else if (value instanceof org.apache.poi.hssf.record.formula.eval.j) {
            throw new EvaluationException((org.apache.poi.hssf.record.formula.eval.j)value);
        } 
        else {
            result = Double.NaN;
        }
        return result;
    }
    
    @Override
    public org.apache.poi.hssf.record.formula.eval.ao getValueAt(int row, int column) {
        return _source.fl(row, column);
    }
    
    @Override
    public boolean fo(int row, int column) {
        return false;
    }

    @Override
    public boolean fp(int row, int column) {
        return false;
    }

    @Override
    public int getLength() {
        return _length;
    }
}
