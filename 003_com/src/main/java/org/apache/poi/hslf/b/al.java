/*
 * A table cell shape that holds four optional border shapes and keeps them aligned to its edges.
 * Each border setter places its border with a(type, border) before storing it, and A re-places
 * every present border after the cell's bounds change. eP adds fixed properties to the cell's
 * record.
 */
package org.apache.poi.hslf.b;

import android.graphics.RectF;

import org.apache.poi.a.k;
import org.apache.poi.a.q;

public class al extends am {
  // left, right, top and bottom borders
  private n eiZ, eja, ejb, ejc;
  
  protected al(final k root, final w parent) {
    super(root, parent);
  }
  
  public al(final w parent) {
    super(parent);
    dB(1);
    ejF.zd(7);
    ejF.aKR()[0].c(false, 0, false);
  }
  
  public al(final w parent, final boolean load) {
    super(parent, load);
    dB(1);
    ejF.zd(7);
    ejF.aKR()[0].c(false, 0, false);
  }
  
  @Override
  public void A(RectF old) {
    // Runs after the base handling, so borders are placed against the updated bounds returned by
    // aJm.
    super.A(old);
    if (ejb != null)
      a(1, ejb);
    if (eja != null)
      a(2, eja);
    if (ejc != null)
      a(3, ejc);
    if (eiZ != null)
      a(4, eiZ);
  }
  
  // border types: 1 top, 2 right, 3 bottom, 4 left
  protected void a(int type, n border) {
    // Each border becomes a zero-thickness rectangle on one edge. Top and bottom borders span the
    // width at one y; left and right borders span the height at one x. For example, a cell from
    // 0,0 to 100,40 gives a right border from (100,0) to (100,40). Any other type throws.
    RectF curr = aJm();
    RectF res = new RectF();
    
    switch (type) {
    case 1:
      res.left = curr.left;
      res.top = curr.top;
      res.right = curr.right;
      res.bottom = res.top;
      break;
    case 4:
      res.left = res.right = curr.left;
      res.top = curr.top;
      res.bottom = curr.bottom;
      break;
    case 2:
      res.left = res.right = curr.right;
      res.top = curr.top;
      res.bottom = curr.bottom;
      break;
    case 3:
      res.left = curr.left;
      res.top = curr.bottom;
      res.right = curr.right;
      res.bottom = res.top;
      break;
    default:
      throw new IllegalArgumentException("Unknown border type: " + type);
    }
    
    border.y(res);
  }
  
  
  /**
   * Placement happens only for a non-null border; passing null simply clears the stored border.
   * The other three setters follow the same rule.
   */
  public void a(n aLeftBorder) {
    if (aLeftBorder != null)
      a(4, aLeftBorder);
    this.eiZ = aLeftBorder;
  }

  public n aKF() {
    return eiZ;
  }

  public n aKG() {
    return eja;
  }

  public n aKH() {
    return ejb;
  }

  public n aKI() {
    return ejc;
  }
  
  public void b(n aRightBorder) {
    if (aRightBorder != null)
      a(2, aRightBorder);
    this.eja = aRightBorder;
  }

  public void c(n aTopBorder) {
    if (aTopBorder != null)
      a(1, aTopBorder);
    this.ejb = aTopBorder;
  }

  public void d(n aBottomBorder) {
    if (aBottomBorder != null)
      a(3, aBottomBorder);
    this.ejc = aBottomBorder;
  }

  @Override
  protected k eP(boolean dat) {
    // The record from the base class is kept in ehW, and its -4085 child gets five fixed
    // properties.
    ehW = super.eP(dat);
    
    q cellRec = (q) a(ehW, -4085);
    a(cellRec, (short) 0x80, 0);
    a(cellRec, (short) 0xbf, 0x20000);
    a(cellRec, (short) 0x1bf, 0x150001);
    a(cellRec, (short) 0x23f, 0x20000);
    a(cellRec, (short) 0x7f, 0x40000);
    
    return ehW;
  }
}
