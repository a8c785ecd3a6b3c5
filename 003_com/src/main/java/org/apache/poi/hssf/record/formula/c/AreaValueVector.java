/*
 * Presents a rectangular area as a flat vector whose cells are read in row-major order. Each
 * index-based method splits its index into a row and column using the area's current width, then
 * hands them to the matching row/column method, which delegates to the area. The length is cached
 * as height times width. Only the constructor, Ee and Ef recompute it, so resizing the area by any
 * other path leaves getLength stale. getDoubleAt turns one cell into a double under the two flags
 * fixed at construction.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ai;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.record.formula.eval.y;

public class AreaValueVector implements ValueVector {

  private int _length;
  private b _area;
  private boolean _boolAsNumber;
  private boolean _textAsZero;

  
  public AreaValueVector(b area,  boolean boolAsNumber, boolean textAsZero) {
	  this._area = area;
	  _length = area.getHeight()*area.getWidth();
	  this._boolAsNumber = boolAsNumber;
	  this._textAsZero = textAsZero;
  }
  
  /**
   * Changes the area's height and recomputes the cached length from the new height and the current
   * width. With width 3, Ee(4) gives length 12.
   */
  public void Ee(int height) {
	  _area.setHeight(height);
	  _length = _area.getWidth()*height;
  }
  
  public void Ef(int width) {
	  _area.setWidth(width);
	  _length = _area.getHeight()*width;
  }
  
  @Override
  public double getDouble(int index) throws EvaluationException {
	  // With width 3, index 7 gives row 2 and column 1. A width of zero makes the integer division
	  // throw ArithmeticException.
	  int row = index / _area.getWidth();
	  int col = index % _area.getWidth();
	  return getDoubleAt(row,col);	      
  }

  @Override
  public ao getValue(int index) {
	  int row = index / _area.getWidth();
	  int col = index % _area.getWidth();
	  return getValueAt(row,col);      
  }

  @Override
  public boolean Ei(int index) {
	  int row = index / _area.getWidth();
	  int col = index % _area.getWidth();
	  return fo(row,col);      	  
  }

  @Override
  public boolean Ej(int index) {
	  int row = index / _area.getWidth();
	  int col = index % _area.getWidth();
	  return fp(row,col);      	  
  }
  
  @Override
  public int bhf() {
	  return _area.getHeight();
  }
  
  @Override
  public int bhg() {
	  return _area.getWidth();
  }
  
  
  
  @Override
  public double getDoubleAt(int row, int col) throws EvaluationException {
	  double retValue;
	  // Checks run in a fixed order: type x first, then the two f constants when _boolAsNumber is
	  // set, then type ai when _textAsZero is set, then type j as an error. Anything else becomes
	  // NaN.
	  ao singleValueEval = _area.fi(row,col);
	  if (singleValueEval instanceof x) {
		  retValue =  ((x)singleValueEval).bhi();
	  } else {
		  if (_boolAsNumber && (singleValueEval == org.apache.poi.hssf.record.formula.eval.f.eBw
				  || singleValueEval == org.apache.poi.hssf.record.formula.eval.f.eBx)) {
			  retValue =  ((y)singleValueEval).bhi();
		  } else {
			  if (_textAsZero && singleValueEval instanceof ai) {
				  retValue = 0d;
			  } else {
				  if (singleValueEval instanceof j) {
					  // The cell's own j value is thrown wrapped in EvaluationException, so the
					  // read stops at this cell instead of returning a number.
					  throw new EvaluationException((j)singleValueEval);
				  } else {
					  retValue = Double.NaN;
				  }
			  }
		  }
	  }
	  return retValue;
  }

  @Override
  public ao getValueAt(int row, int col) {
	  return _area.fi(row,col);
  }

  @Override
  public boolean fo(int row, int col) {
	  return _area.fj(row,col);      	  
  }

  @Override
  public boolean fp(int row, int col) {
	  return _area.fk(row,col);      	  
  }

  @Override
  public int getLength() {
    return _length;	  
  }
}
