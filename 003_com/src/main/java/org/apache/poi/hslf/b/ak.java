/*
 * Represents a table shape as a grid of cell shapes indexed [row][col]. A newly built table either
 * lays out default 100 by 40 cells or leaves the cells for a(row, cell, shape). It also inserts a
 * container whose property later holds one height per row. A loaded table has its grid rebuilt by
 * aKD on g, grouping child shapes into rows by their top edge. ab keeps lower rows and the table
 * bounds in step when a row is resized, and f writes row heights and passes each cell and its
 * borders to r.
 */
package org.apache.poi.hslf.b;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.poi.a_2;
import org.apache.poi.a.aa;
import org.apache.poi.a.b;
import org.apache.poi.a.k;
import org.apache.poi.a.q;
import org.apache.poi.util.LittleEndian;

public class ak extends y {
  /**
   * Table cells: [row, col]
   */
  protected al[][] eiX;
  
  /**
   * With init false every cell is created and placed left to right, top to bottom. For example, 2
   * rows by 3 cols gives cells at x 0, 100, 200 and y 0, 40, and table bounds of 300 by 80. With
   * init true the cells stay null for the caller to fill.
   */
  public ak(int rows, int cols, boolean init) {
    super();
    
    if (rows < 1)
      throw new IllegalArgumentException("The number of rows must be greater than 1");
    if (cols < 1)
      throw new IllegalArgumentException("The number of columns must be greater than 1");
    
    eiX = new al[rows][cols];
    if (!init) {
      int top = 0;
      int left = 0;
      for (int i = 0; i < eiX.length; i++) {
        left = 0;
        for (int j = 0; j < eiX[i].length; j++) {
          eiX[i][j] = new al(this);
          // create anchor
          RectF anchor = new RectF(left, top, left + 100, top + 40);
          eiX[i][j].y(anchor);
          left += 100;
        }
        top += 40;
      }
      
      y(new RectF(0, 0, left, top));
    }
    // The container goes just before the last child of the first record's children, where f later
    // reads it back as the second-to-last child.
    List<a_2> lists = ((k) aJv().xL(0)).getChildren();
    q container = new q();
    container.X((short) -3806);
    container.a(new aa((short) 927, 1));
    // f later writes one 4-byte value per row into this property, at indices 0 to rows-1.
    b store = new b((short) 0x43a0, false, null);
    store.xQ(4);
    store.xO(rows);
    store.xP(rows);
    container.a(store);
    lists.add(lists.size() - 1, container);
  }
  
  public ak(k record, w parent) {
    super(record, parent);
  }
  
  public void a(int row, int cell, al shape) {
    eiX[row][cell] = shape;
  }
  
  /**
   * Organizes the table cells into rows & cells based on the shape's positions
   */
  @SuppressWarnings("unchecked")
  protected void aKD() {
    // Children are sorted by top edge, then by left edge. Differences are truncated to int, so
    // edges less than one unit apart compare as equal.
    w[] children = aJE();
    // sort the children
    Arrays.sort(children, new Comparator() {
      @Override
      public int compare(Object arg0, Object arg1) {
        w left = (w) arg0;
        w right = (w) arg1;
        RectF leftRect = left.aJm();
        RectF rightRect = right.aJm();
        int res = (int)(leftRect.top - rightRect.top);
        if (res == 0)
          return (int)(leftRect.left - rightRect.left);        
        return res;
      }
    });
    
    int colCount = 0;
    int oldTop = -1;
    ArrayList<ArrayList<w>> nRows = new ArrayList<ArrayList<w>>();
    ArrayList<w> current = null;
    // Only at children become cells. A new row begins whenever the truncated top edge changes, so
    // cells in one row must share the same integer top. colCount ends as the longest row, and
    // shorter rows leave null cells at their end.
    for (int i = 0; i < children.length; i++) {
      if (!(children[i] instanceof at))
        continue;
      int pos = (int) children[i].aJm().top;
      if (pos != oldTop) {
        current = new ArrayList<w>();
        nRows.add(current);
        oldTop = pos;
      }
      current.add(children[i]);
      colCount = Math.max(colCount, current.size());
    }
    
    eiX = new al[nRows.size()][colCount];
    for (int i = 0; i < nRows.size(); i++) {
      ArrayList<w> row = nRows.get(i);
      for (int j = 0; j < row.size(); j++) {
        at shape = (at) row.get(j);
        // create cell
        eiX[i][j] = new al(shape.aJv(), aJj());
        eiX[i][j].g(shape.Vy());
      }
    }
  }
  
  /**
   * Creates an n owned by this table and sets four fixed properties on its -4085 record before
   * returning it.
   */
  public n aKE() {
    n role = new n(this);
    q cell = (q) a(role.aJv(), -4085);
    
    a(cell, (short) 0x144, -1);
    a(cell, (short) 0x17f, -1);
    a(cell, (short) 0x23f, 0x20000);
    a(cell, (short) 0x2bf, 0x80000);
    
    return role;
  }
  
  /**
   * Resizes the specified row and moves the rows below it.
   */
  public void ab(int row, int height) {
    // The height change is measured on column 0 of the row, and every later row shifts by that
    // delta. For example, a 40-high row set to 60 gives a delta of 20, so cells below move down 20
    // and the table bottom grows by 20. Null cells are skipped.
    int delta = height - (int) eiX[row][0].aJm().height();
    // cells
    for (int i = row; i < eiX.length; i++) {
      for (int j = 0; j < eiX[i].length; j++) {
        if (eiX[i][j] == null)
          continue;
        RectF curr = eiX[i][j].aJm();
        if (i == row)
          curr.bottom = curr.top + height;
        else {
          curr.top += delta;
          curr.bottom += delta;
        }
        eiX[i][j].y(curr);
      }
    }
    // table
    RectF curr = aJm();
    curr.bottom += delta;
    y(curr);
  }
  
  @Override
  protected void f(af context) {
    super.f(context);
    
    // Reads the second-to-last child, where the constructor inserted the row-height container.
    q lst = (q) ((k) aJv().xL(0)).getChildren().get(((k) aJv().xL(0)).getChildren().size() - 2);
    // write row heights
    b prop = (b) lst.yc(1);
    for (int i = 0; i < eiX.length; i++) {
      al row0 = eiX[i][0];
      // Heights are scaled by 576/72 = 8 after the int cast, so a 40-unit row writes 320, stored
      // little-endian. Column 0 of each row must be non-null here.
      int height = (int) row0.aJm().height() * 576 / 72;
      byte[] data = new byte[4];
      LittleEndian.putInt(data, height);
      prop.i(i, data);
      
      // write borders for cells
      for (int j = 0; j < eiX[i].length; j++) {
        al cell = eiX[i][j];
        if (cell == null)
          continue;
        r(cell);
        
        n curr = cell.aKH();
        if (curr != null)
          r(curr);
        curr = cell.aKG();
        if (curr != null)
          r(curr);
        curr = cell.aKI();
        if (curr != null)
          r(curr);
        curr = cell.aKF();
        if (curr != null)
          r(curr);
      }
    }
  }

  @Override
  public void g(af context) {
    super.g(context);
    
    // A loaded table has no grid until this point, so the grid is built once from the children.
    if (eiX == null)
      aKD();
  }
}
