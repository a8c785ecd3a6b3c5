package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ai;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.record.formula.eval.y;

/**
 * Presents an area as a flat, row-major sequence of values, with optional coercion of booleans and
 * text.
 */
public class AreaValueVector implements ValueVector {

  private int _length;
  private b eCu;
  private boolean eCv;
  private boolean eCw;

  
  public AreaValueVector(b area,  boolean boolAsNumber, boolean textAsZero) {
	  this.eCu = area;
	  // The length is stored here and updated only by Ee and Ef.
	  _length = area.getHeight()*area.getWidth();
	  this.eCv = boolAsNumber;
	  this.eCw = textAsZero;
  }
  
  public void Ee(int height) {
	  eCu.setHeight(height);
	  _length = eCu.getWidth()*height;
  }
  
  public void Ef(int width) {
	  eCu.setWidth(width);
	  _length = eCu.getHeight()*width;
  }
  
  @Override
  public double getDouble(int index) throws EvaluationException {
	  // Row-major index. With a width of 3, index 7 is row 2, column 1. A width of 0 makes this
	  // division throw ArithmeticException.
	  int row = index / eCu.getWidth();
	  int col = index % eCu.getWidth();
	  return getDoubleAt(row,col);	      
  }

  @Override
  public ao getValue(int index) {
	  int row = index / eCu.getWidth();
	  int col = index % eCu.getWidth();
	  return getValueAt(row,col);      
  }

  @Override
  public boolean Ei(int index) {
	  int row = index / eCu.getWidth();
	  int col = index % eCu.getWidth();
	  return fo(row,col);      	  
  }

  @Override
  public boolean Ej(int index) {
	  int row = index / eCu.getWidth();
	  int col = index % eCu.getWidth();
	  return fp(row,col);      	  
  }
  
  @Override
  public int bhf() {
	  return eCu.getHeight();
  }
  
  @Override
  public int bhg() {
	  return eCu.getWidth();
  }
  
  
  
  @Override
  public double getDoubleAt(int row, int col) throws EvaluationException {
	  double retValue;
	  ao singleValueEval = eCu.fi(row,col);
	  if (singleValueEval instanceof x) {
		  retValue =  ((x)singleValueEval).bhi();
	  } else {
		  // Compared by identity against the two shared boolean instances.
		  if (eCv && (singleValueEval == org.apache.poi.hssf.record.formula.eval.f.eBw
				  || singleValueEval == org.apache.poi.hssf.record.formula.eval.f.eBx)) {
			  retValue =  ((y)singleValueEval).bhi();
		  } else {
			  if (eCw && singleValueEval instanceof ai) {
				  retValue = 0d;
			  } else {
				  if (singleValueEval instanceof j) {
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
	  return eCu.fi(row,col);
  }

  @Override
  public boolean fo(int row, int col) {
	  return eCu.fj(row,col);      	  
  }

  @Override
  public boolean fp(int row, int col) {
	  return eCu.fk(row,col);      	  
  }

  @Override
  public int getLength() {
    return _length;	  
  }
}
