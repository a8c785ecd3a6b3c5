/*
 * Holds an auto-filter range of a sheet and decides which of its rows are hidden. Rules sit in one
 * list sorted by column. The scanning methods rely on that order to stop at the first rule of a
 * later column, and to resume from the index left in eHD. Applying the filter first lets each rule
 * that asks for it (bkC) recompute values from its column. It then checks each cell of every data
 * row below _top and marks failing rows, and e(aj) clears those marks again. The nested custom,
 * list, top ten and single-criterion rules each write themselves to and read themselves from a
 * RandomAccessFile, with a byte count given by bkB().
 */
package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.record.AutoFilter12Record;
import org.apache.poi.hssf.record.AutoFilterRecord;

// Auto-filter range of a sheet: its bounds and its filter rules, kept sorted by column
public class w
{
  /**
   * _top is the header row. Filtering and rule preparation start at _top + 1, while e(aj) and
   * c(aj, int, int) start their range at _top itself.
   */
  protected int _top = 0;
  /**
   * A negative value means up to the sheet's last row, read from getLastRowNum() each time it is
   * needed.
   */
  protected int _bottom = -1;
  /**
   * Stays -1 until the first rule is added; a(int, d) lowers it to the smallest rule column.
   */
  protected int _left = -1;
  /**
   * A negative value means no right limit in Fr(int); a(int, d) raises it to the largest rule
   * column.
   */
  protected int _right = -1;
  // index of the rule at which the last scan along a row stopped
  protected int eHD = 0;

  /**
   * Sorted by ascending rule column by a(int, d), with rules of the same column in insertion
   * order. Fn, Fs and the cell check stop early at the first larger column, so filling this list
   * any other way breaks them.
   */
  private ArrayList<d> _filters = new ArrayList();

  // Creates an empty rule: 1 top ten, 2 list, 3 custom
  public static d Fq(int aType)
  {
    // Any other code leaves the result null.
    d rule = null;

    switch (aType) {
    case 1:
      rule = new e(); break;
    case 2:
      rule = new b(); break;
    case 3:
      rule = new a(); break;
    }

    return rule;
  }

  // Checks a cell against the rules of its column; the first column of a row starts
  // at the first rule, later columns resume where the previous scan stopped
  private boolean a(int aColumn, f cell, boolean first, an book)
  {
    d rule = null;
    int count = this._filters.size();
    // Resuming from eHD works only because columns are visited in ascending order and the rules
    // are sorted; a call for a smaller column than the previous one needs first set to true.
    int index = first ? 0 : this.eHD;

    while (index < count) {
      rule = this._filters.get(index);

      // Recorded before the check so that, after a break, the next column's scan starts at the
      // first rule of a larger column. Example: with rules for columns 1, 1, 3, checking column 1
      // stops with eHD 2; column 2 starts there, sees column 3 and stops at once.
      this.eHD = index;

      if (rule != null) {
        if (rule.bkA() == aColumn) {
          if (!rule.a(cell, book)) {
            return false;
          }
        }
        else if (rule.bkA() > aColumn) {
          break;
        }
      }
      index++;
    }

    // Reached when every rule of the column matched, or when the column has none.
    return true;
  }

  public void CE(int aTop) {
    this._top = aTop;
  }

  public void CF(int aBottom) {
    this._bottom = aBottom;
  }

  public d Fl(int index) {
    d rule = null;

    // Out-of-range indexes give null instead of an exception.
    if (index < 0)
      rule = null;
    else if (index >= this._filters.size()) {
      rule = null;
    } else {
      rule = null;
      try {
        rule = this._filters.get(index);
      }
      catch (Throwable t) {
      }
    }
    return rule;
  }

  public ArrayList<d> Fm(int aColumn) {
    d rule = null;
    ArrayList list = null;

    // Columns outside the range give null, and a column inside it with no rules gives an empty
    // list. The whole list is scanned, without the early stop the other lookups use.
    if (!Fr(aColumn)) {
      return null;
    }
    try
    {
      int count = this._filters.size();
      list = new ArrayList();

      for (int index = 0; index < count; index++) {
        rule = this._filters.get(index);

        if ((rule != null) && (rule.bkA() == aColumn)) {
          list.add(rule);
        }
      }
    }
    catch (Throwable t) {
      list = null;
    }
    return list;
  }

  // Removes all rules of the given column
  public void Fn(int aColumn)
  {
    // Columns outside the range are left alone.
    if (!Fr(aColumn)) {
      return;
    }
    try
    {
      int count = this._filters.size();
      ArrayList copy = new ArrayList();
      d rule = null; int index = 0;

      // After a removal the index stays put, because the next rule has moved into its place, and
      // count shrinks to match.
      while (index < count) {
        rule = this._filters.get(index);

        if (rule != null) {
          if (rule.bkA() == aColumn) {
            this._filters.remove(index);
            count--;
            continue;
          }
          // Because the list is sorted, no later rule can belong to this column.
          if (rule.bkA() > aColumn) {
            return;
          }
        }
        index++;
      }
    }
    catch (Throwable t) {
    }
  }

  public void Fo(int aLeft) {
    this._left = aLeft;
  }

  public void Fp(int aRight) {
    this._right = aRight;
  }

  // Whether the column lies within the range; a negative right bound means no limit
  public boolean Fr(int column)
  {
    boolean result = false;

    // Example: with _left 2 and _right -1, column 7 is inside, but with _right 5 it is not. While
    // _left is still -1, every column from -1 upward is inside.
    if (column >= this._left) {
      if (this._right < 0) {
        result = true;
      }
      else if (column <= this._right) {
        result = true;
      }
    }

    return result;
  }

  // Whether any rule is set for the given column
  public boolean Fs(int aColumn)
  {
    d rule = null;
    boolean result = false;

    // Columns outside the range report false without scanning.
    if (!Fr(aColumn)) {
      return false;
    }
    try
    {
      int count = this._filters.size();

      for (int index = 0; index < count; index++) {
        rule = this._filters.get(index);

        if (rule != null) {
          if (rule.bkA() == aColumn)
            return true;
          if (rule.bkA() > aColumn) {
            return false;
          }
        }
      }
    }
    catch (Throwable t) {
    }
    return result;
  }

  // Adds a rule for the column, widening the range and keeping the rules sorted by column
  public void a(int aColumn, d aRule)
  {
    int pos = -1;

    // A null rule is ignored and does not widen the range.
    if (aRule == null) return;

    // The rule takes the column here, and a custom rule passes it on to its criteria.
    aRule.hQ(aColumn);
    int count = this._filters.size();
    int compare = 0;

    // The range only grows, because adding a rule never narrows _left or _right.
    if ((this._left < 0) || (this._left > aColumn)) {
      this._left = aColumn;
    }
    if ((this._right < 0) || (this._right < aColumn)) {
      this._right = aColumn;
    }
    // Finds the first rule with a larger column; inserting before it puts the new rule after any
    // rules of the same column. Example: columns 1, 3, 3, 5 and a new rule for 3 give position 3,
    // so the list becomes 1, 3, 3, 3, 5.
    for (int index = 0; index < count; index++)
    {
      compare = this._filters.get(index).bkA();

      if (compare > aColumn) {
        pos = index;
        break;
      }
    }

    // With no larger column found, the rule is appended at the end.
    if (pos < 0)
      this._filters.add(aRule);
    else
      this._filters.add(pos, aRule);
  }

  // Hides every row below the header that fails one of the rules
  public void a(an aBook, aj aWorkSheet)
  {
    int top = 0;
    int bottom = 0;

    if (aWorkSheet == null) return;

    bottom = this._bottom;

    if (bottom < 0) {
      bottom = aWorkSheet.getLastRowNum();
    }

    d fr = null;
    int count = this._filters.size();

    // Rules that depend on the whole column, such as averages or top-ten thresholds, are prepared
    // over the data rows before any cell is checked; the header row at _top is left out.
    for (int index = 0; index < count; index++) {
      fr = this._filters.get(index);

      if ((fr == null) || (!fr.bkC()))
        continue;
      fr.a(aWorkSheet, fr.bkA(), this._top + 1, bottom);
    }

    top = this._top + 1;

    // The row loop is capped at 65535, the last row index of an .xls sheet, but the preparation
    // above already used the uncapped bottom.
    if (bottom > 65535) {
      bottom = 65535;
    }
    for (int row = top; row <= bottom; row++)
    {
      // first resets the rule scan to index 0 at the first column of each row.
      boolean first = true;
      af r = aWorkSheet.FJ(row);

      // Every column from _left to _right is checked, including columns without rules, which pass.
      for (int column = this._left; column <= this._right; column++)
      {
        f cell = null;

        if (r != null)
          cell = r.FF(column);
        else {
          cell = null;
        }
        // A failing row is created if it does not exist yet, so it can be marked. Rows that pass
        // are not touched, so a row hidden earlier stays hidden.
        if (!a(column, cell, first, aBook)) {
          if (r == null) {
            r = aWorkSheet.FG(row);
          }

          r.gx(true);
        }

        // The remaining columns of a failing row are still checked, and the scan state carries on
        // through them.
        if (first) {
          first = false;
        }
      }
    }
    aWorkSheet.getWorkbook().EG();
  }

  public int aXA()
  {
    return this._bottom;
  }

  public int aXz()
  {
    return this._top;
  }

  // Replaces the rules of the given column
  public void b(int aColumn, ArrayList<d> aRules)
  {
    // A column outside the current range is ignored, so this method does not widen the range the
    // way a(int, d) does.
    if (!Fr(aColumn)) {
      return;
    }
    d fr = null;

    // Old rules are removed first, so a null list just clears the column.
    Fn(aColumn);

    if (aRules == null) {
      return;
    }
    int count = aRules.size();

    for (int index = 0; index < count; index++) {
      fr = aRules.get(index);
      // Each rule goes through a(int, d), which sets its column and keeps the list sorted; null
      // entries are skipped.
      if (fr != null)
        a(aColumn, fr);
    }
  }

  public int bfA()
  {
    return this._right;
  }

  public int bku() {
    return this._filters.size();
  }

  public int bkv() {
    return this._left;
  }

  // Whether the row passes all rules except those of the ignored column
  public boolean c(aj aWorkSheet, int aRow, int aIgnoreColumn)
  {
    d fr = null;
    af r = null;
    an book = null;
    boolean first = true;
    int bottom = 0;

    if (aWorkSheet == null) {
      return true;
    }

    bottom = this._bottom;

    if (bottom < 0) {
      bottom = aWorkSheet.getLastRowNum();
    }

    // Rows outside _top to bottom count as passing. A negative _bottom means the bottom comes from
    // getLastRowNum().
    if ((aRow > bottom) || (aRow < this._top)) {
      return true;
    }

    int count = this._filters.size();

    // Rules are prepared again on every call, so checking many rows this way repeats the column
    // scans.
    for (int index = 0; index < count; index++) {
      fr = this._filters.get(index);

      if ((fr == null) || (!fr.bkC()))
        continue;
      fr.a(aWorkSheet, fr.bkA(), this._top + 1, bottom);
    }

    r = aWorkSheet.FJ(aRow);
    book = aWorkSheet.getWorkbook();

    // The ignored column is skipped entirely. first stays true until the first checked column,
    // whose scan then starts from index 0.
    for (int column = this._left; column <= this._right; column++) {
      if (column != aIgnoreColumn)
      {
        f cell = null;

        if (r != null)
          cell = r.FF(column);
        else {
          cell = null;
        }
        // Stops at the first failing column.
        if (!a(column, cell, first, book))
          return false;
        if (first)
          first = false;
      }
    }
    return true;
  }

  // Shows again every hidden row of the range
  public void e(aj aWorkSheet)
  {
    int top = 0;
    int bottom = 0;

    if (aWorkSheet == null) {
      return;
    }
    bottom = this._bottom;

    if (bottom < 0) {
      bottom = aWorkSheet.getLastRowNum();
    }

    // Unlike filtering, this range starts at _top itself, and bottom is not capped at 65535.
    top = this._top;

    for (int row = top; row <= bottom; row++) {
      af r = aWorkSheet.FJ(row);

      // Missing rows and rows that do not report hidden are skipped, so no rows are created here.
      if ((r == null) || (!r.bcz()))
        continue;
      r.gx(false);
    }

    aWorkSheet.getWorkbook().EG();
  }

  // A filter rule bound to one column
  public static abstract interface d
  {
    /**
     * Whether the cell passes; callers pass null when the row does not exist.
     */
    public abstract boolean a(f cell, an book);

    // rule type code
    public abstract int aUC();

    // recomputes values that depend on the column's cells
    public abstract void a(aj sheet, int column, int startRow, int endRow);

    /**
     * Column the rule is bound to, which w uses to keep its list sorted.
     */
    public abstract int bkA();

    /**
     * Binds the rule to a column; w.a(int, d) calls it when the rule is added.
     */
    public abstract void hQ(int column);

    // size of the serialized rule
    public abstract int bkB();

    // whether a(aj, ...) must be called before matching
    public abstract boolean bkC();

    /**
     * Writes the rule; in each implementation here the number of bytes written equals bkB().
     */
    public abstract void c(RandomAccessFile file)
      throws IOException;

    /**
     * Reads the fields back in the order c(RandomAccessFile) writes them.
     */
    public abstract void e(RandomAccessFile file)
      throws IOException;
  }

  // Custom filter made of up to two criteria, joined by and or or
  public static class a
    implements w.d
  {
    protected int _col = 0;
    // first criterion
    protected c eHE = null;
    // second criterion
    protected c eHF = null;
    // true: both criteria must match, false: either one
    protected boolean bJk = true;
    protected AutoFilterRecord eHG = null;

    /**
     * Sets the first criterion; hQ passes the rule's column on to it.
     */
    public void a(c aCrit)
    {
      this.eHE = aCrit;
    }

    @Override
    public boolean a(f cell, an book)
    {
      boolean result = false;

      // In and mode a missing criterion counts as passing, so a rule without criteria passes every
      // cell. In or mode a missing criterion never passes, so such a rule passes nothing. Example:
      // first matches and second absent gives true in both modes.
      if (this.bJk) {
        if (((this.eHE == null) || (this.eHE.a(cell, book))) && ((this.eHF == null) || (this.eHF.a(cell, book))))
        {
          result = true;
        }
      }
      else if ((this.eHE != null) && (this.eHE.a(cell, book)))
        result = true;
      else if ((this.eHF != null) && (this.eHF.a(cell, book))) {
        result = true;
      }
      return result;
    }

    @Override
    public int aUC()
    {
      return 3;
    }

    public void b(AutoFilterRecord aRecord)
    {
      this.eHG = aRecord;
    }

    public void b(c aCrit)
    {
      this.eHF = aCrit;
    }

    @Override
    public int bkA()
    {
      return this._col;
    }

    @Override
    public int bkB()
    {
      // Counts the bytes c(RandomAccessFile) writes: 4 for the column and 1 for the flag, then for
      // each criterion a 4-byte size plus its own size. Example: no criteria give 5 + 4 + 4 = 13,
      // and one criterion with 3 characters adds 32.
      int size = 0;

      if (this.eHE != null) {
        size += 5 + this.eHE.bkB() + 4;
      }
      else
        size += 9;
      if (this.eHF != null) {
        size = size + this.eHF.bkB() + 4;
      }
      else
        size += 4;
      return size;
    }

    @Override
    public boolean bkC()
    {
      // Criteria compare against fixed values, so nothing is prepared from the column.
      return false;
    }

    @Override
    public void a(aj sheet, int aCol, int aStart, int aEnd)
    {
    }

    public AutoFilterRecord bkw()
    {
      return null;
    }

    public boolean bkx()
    {
      return this.bJk;
    }

    public c bky()
    {
      return this.eHE;
    }

    public c bkz()
    {
      return this.eHF;
    }

    @Override
    public void c(RandomAccessFile raf)
      throws IOException
    {
      // Layout is the column, the and/or flag byte, then for each criterion its size (0 when
      // absent) followed by its fields.
      raf.writeInt(this._col);
      raf.writeByte(this.bJk ? 1 : 0);

      if (this.eHE == null)
        raf.writeInt(0);
      else {
        raf.writeInt(this.eHE.bkB());
        this.eHE.c(raf);
      }

      if (this.eHF == null)
        raf.writeInt(0);
      else {
        raf.writeInt(this.eHF.bkB());
        this.eHF.c(raf);
      }
    }

    @Override
    public void e(RandomAccessFile raf)
      throws IOException
    {
      this._col = raf.readInt();
      if (raf.readByte() == 0) this.bJk = false; else {
        this.bJk = true;
      }
      int firstSize = raf.readInt();

      // The condition holds only for a size of zero. Any other size reads a criterion, and the
      // size itself is not used to skip bytes.
      if ((firstSize == 0) && (firstSize < 26))
      {
        this.eHE = null;
      }
      else {
        this.eHE = new w.c();
        this.eHE.e(raf);
      }
      int secondSize = raf.readInt();

      if ((secondSize == 0) && (secondSize < 26))
      {
        this.eHF = null;
      }
      else {
        this.eHF = new w.c();
        this.eHF.e(raf);
      }
    }

    public void hA(boolean aAnd)
    {
      this.bJk = aAnd;
    }

    @Override
    public void hQ(int column) {
      // The criteria are rebound too, so they test the same column as the rule.
      this._col = column;

      if (this.eHE != null) {
        this.eHE.hQ(this._col);
      }
      if (this.eHF != null)
        this.eHF.hQ(this._col);
    }
  }

  // List filter: matches any of its criteria, or values above or below the column average
  public static class b
    implements w.d
  {
    protected int _col = -1;
    /**
     * A _type other than 0 makes the rule pass every cell.
     */
    protected int _type = 0;
    // 0 any criterion, 1 above average, 2 below average
    protected int eHH = 0;
    // whether the filter is active
    protected boolean eHI = true;
    // average of the column's numbers
    protected double eHJ = (0.0D / 0.0D);
    protected AutoFilter12Record eHK = null;
    /**
     * Criteria of the list; in mode 0 one match is enough.
     */
    ArrayList<w.c> _filters = new ArrayList();

    private boolean b(f cell, an book)
    {
      c fc = null;
      int count = this._filters.size();
      // Starts true, so an empty list, or one holding only nulls, passes every cell. It turns
      // false once a criterion has been tried and failed.
      boolean result = true;

      for (int index = 0; index < count; index++) {
        fc = this._filters.get(index);

        if (fc == null)
          continue;
        if (fc.a(cell, book)) {
          return true;
        }
        result = false;
      }
      return result;
    }

    // below average
    private boolean h(f cell)
    {
      // While no average is computed (NaN) every cell passes; otherwise empty cells and cells
      // whose number cannot be read fail.
      boolean result = true;

      if (!Double.isNaN(this.eHJ)) {
        if (cell == null) {
          return false;
        }
        try
        {
          if (cell.bil() < this.eHJ)
            result = true;
          else {
            return false;
          }
        }
        catch (Throwable t) {
          return false;
        }
      }

      return result;
    }

    // above average
    private boolean i(f cell)
    {
      // Same rules as h(f) but with a strict greater-than test, so a cell equal to the average
      // fails.
      boolean result = true;

      if (!Double.isNaN(this.eHJ)) {
        if (cell == null) {
          return false;
        }
        try
        {
          if (cell.bil() > this.eHJ)
            result = true;
          else {
            return false;
          }
        } catch (Throwable t) {
          return false;
        }
      }

      return result;
    }

    public c Ft(int index)
    {
      return (index >= 0) && (index < this._filters.size()) ? this._filters.get(index) : null;
    }

    public void Fu(int mode)
    {
      this.eHH = mode;
    }

    // Computes the column average and passes it to the first criterion
    @Override
    public void a(aj aSheet, int aCol, int aStart, int aEnd)
    {
      // Only the average modes 1 and 2 compute anything; other modes keep the old eHJ.
      if ((bkC()) && (aSheet != null))
      {
        // The loop runs up to aEnd inclusive, clipped to getLastRowNum() + 1; a negative aEnd
        // means that same limit.
        int endRow = aSheet.getLastRowNum() + 1;
        int startRow = aStart < 0 ? 0 : aStart;
        int avgCount = 0;
        double total = 0.0D;

        if (aEnd < 0) aEnd = endRow;
        if (aEnd > endRow) {
          aEnd = endRow;
        }
        for (int row = startRow; row <= aEnd; row++) {
          af r = aSheet.FJ(row);

          if (r == null) continue;
          f cell = r.FF(aCol);

          if (cell == null) continue;
          // Cells whose number cannot be read are left out of both the total and the count.
          // Example: 2, 4, 9 and one cell that throws give 15 / 3 = 5.
          try {
            total += cell.bil();
            avgCount++;
          }
          catch (Throwable t) {
          }
        }
        // With no readable numbers the average is NaN, which makes h(f) and i(f) pass every cell.
        if (avgCount > 0)
          this.eHJ = (total / avgCount);
        else {
          this.eHJ = (0.0D / 0.0D);
        }
        try
        {
          // The first criterion receives the average, or 0 when there is none. Matching in modes 1
          // and 2 reads eHJ directly, not the criterion.
          switch (this.eHH) {
          case 1:
          case 2:
            c fc = Ft(0);

            if (fc == null) {
              return;
            }
            if (Double.isNaN(this.eHJ))
              fc.ag(0.0D);
            else
              fc.ag(this.eHJ);
          }
        }
        catch (Throwable t)
        {
        }
      }
    }

    @Override
    public boolean a(f cell, an book) {
      // An inactive rule, or any _type other than 0, passes every cell.
      if ((!this.eHI) || (this._type != 0)) return true;

      boolean result = true;

      switch (this.eHH) {
      case 0:
        result = b(cell, book);
        break;
      case 1:
        result = i(cell);
        break;
      case 2:
        result = h(cell);
        break;
      default:
        // Unknown modes fall back to the criteria test of mode 0.
        result = b(cell, book);
      }

      return result;
    }

    @Override
    public int aUC()
    {
      return 2;
    }

    public void b(AutoFilter12Record aRecord) {
      this.eHK = aRecord;
    }

    @Override
    public int bkA()
    {
      return this._col;
    }

    @Override
    public int bkB()
    {
      // The fixed part is 17 bytes: three ints for column, type and mode, one flag byte and the
      // count int. Each entry then adds 4 bytes plus the criterion's own size. Example: one
      // criterion with no text gives 17 + 4 + 26 = 47.
      int size = bkF();
      int count = this._filters.size();
      c fc = null;

      for (int index = 0; index < count; index++) {
        fc = this._filters.get(index);
        size += 4;

        if (fc != null)
          size += fc.bkB();
      }
      return size;
    }

    @Override
    public boolean bkC()
    {
      // True only in the average modes, which need a(aj, int, int, int) to run first.
      boolean result = false;

      switch (this.eHH) {
      case 1:
      case 2:
        result = true;
      }

      return result;
    }

    public AutoFilter12Record bkD()
    {
      return null;
    }

    public int bkE()
    {
      return this.eHH;
    }

    public int bkF()
    {
      return 17;
    }

    public int bku()
    {
      return this._filters.size();
    }

    @Override
    public void c(RandomAccessFile raf)
      throws IOException
    {
      raf.writeInt(this._col);
      raf.writeInt(this._type);
      raf.writeInt(this.eHH);
      raf.writeByte(this.eHI ? 1 : 0);

      int count = this._filters.size();
      c fc = null;

      // A null entry is written as size 0 with no fields.
      raf.writeInt(count);

      for (int index = 0; index < count; index++) {
        fc = this._filters.get(index);

        if (fc != null) {
          raf.writeInt(fc.bkB());
          fc.c(raf);
        }
        else {
          raf.writeInt(0);
        }
      }
    }

    public void c(c aCrit) {
      if (aCrit != null)
        this._filters.add(aCrit);
    }

    @Override
    public void e(RandomAccessFile raf)
      throws IOException
    {
      c fc = null;
      int filterSize = 0;
      int criterionSize = 0;

      this._col = raf.readInt();
      this._type = raf.readInt();
      this.eHH = raf.readInt();

      if (raf.readByte() == 0) this.eHI = false; else {
        this.eHI = true;
      }
      filterSize = raf.readInt();
      // Old criteria are dropped before reading.
      this._filters.clear();

      for (int index = 0; index < filterSize; index++) {
        criterionSize = raf.readInt();

        // A size of zero, as written for a null entry, reads nothing, so null entries are not
        // restored and the list comes back shorter.
        if ((criterionSize > 0) && (criterionSize >= 26)) {
          fc = new w.c();
          fc.e(raf);
          this._filters.add(fc);
        }
      }
    }

    public int getType() {
      return this._type;
    }

    public void hB(boolean aActive) {
      this.eHI = aActive;
    }

    @Override
    public void hQ(int column) {
      this._col = column;
    }

    public void setType(int type) {
      this._type = type;
    }
  }

  // Top or bottom n items (or n percent) of a column
  public static class e
    implements w.d
  {
    protected int _col = -1;
    // number of items, or percentage
    protected int eHQ = 10;
    // smallest (top) or largest (bottom) value that still matches
    protected double eHR = Double.NaN;
    // true: largest values, false: smallest
    protected boolean duq = true;
    // whether eHQ is a percentage
    protected boolean eHS = false;

    // Inserts into a list sorted from largest to smallest
    private void a(double aValue, ArrayList<Double> aValues)
    {
      // Used for bottom filters. The list keeps the eHQ smallest values, largest first, so index 0
      // holds the threshold and removing index 0 drops the largest. In percent mode equal values
      // are kept once and nothing is dropped.
      int count = aValues.size();

      if (count == 0)
        aValues.add(Double.valueOf(aValue));
      else if (count == 1) {
        double first = aValues.get(0).doubleValue();

        // With one element, an equal value is added only in count mode, the same duplicate rule as
        // the search below.
        if (first < aValue)
          aValues.add(0, Double.valueOf(aValue));
        else if (first > aValue)
          aValues.add(Double.valueOf(aValue));
        else if (!this.eHS)
          aValues.add(Double.valueOf(aValue));
        if ((!this.eHS) && (aValues.size() > this.eHQ))
          aValues.remove(0);
      }
      else {
        int l = 0;
        int u = count - 1;

        int mid = -1;
        double val = 0.0D;

        // Binary search on the element after mid. It ends with u at the insertion point or one
        // before it, which the check after the loop corrects.
        while (l < u)
        {
          mid = l + (u - l) / 2;

          val = aValues.get(mid + 1).doubleValue();

          if (val > aValue)
          {
            l = mid + 1;
          }
          else if (val < aValue)
          {
            u = mid;
          } else {
            if (this.eHS)
            {
              return;
            }

            // In count mode an equal value goes right after the match.
            u = mid + 1;
            break;
          }
        }
        val = aValues.get(u).doubleValue();

        if (val > aValue) {
          u++;
        } else if (val == aValue)
        {
          if (this.eHS) {
            return;
          }
        }
        aValues.add(u, Double.valueOf(aValue));

        // count is the size before inserting, so the list is cut back only when it was already
        // full, which keeps it at most eHQ long.
        if ((!this.eHS) && (count >= this.eHQ)) {
          aValues.remove(0);
        }
      }
    }

    // Inserts into a list sorted from smallest to largest
    private void b(double aValue, ArrayList<Double> aValues)
    {
      // Used for top filters. The list keeps the eHQ largest values in ascending order, so index 0
      // is the smallest kept value and the threshold. Example with eHQ 3 and [2, 5, 8], adding 6:
      // the search ends at u 1, then 5 < 6 moves u to 2. The list becomes [2, 5, 6, 8], and
      // removing index 0 leaves [5, 6, 8].
      int count = aValues.size();

      if (count == 0)
        aValues.add(Double.valueOf(aValue));
      else if (count == 1) {
        double first = aValues.get(0).doubleValue();

        if (first > aValue)
          aValues.add(0, Double.valueOf(aValue));
        else if (first < aValue)
          aValues.add(Double.valueOf(aValue));
        else if (!this.eHS)
          aValues.add(Double.valueOf(aValue));
        if ((!this.eHS) && (aValues.size() > this.eHQ))
          aValues.remove(0);
      }
      else {
        int l = 0;
        int u = count - 1;

        int mid = -1;
        double val = 0.0D;

        while (l < u)
        {
          mid = l + (u - l) / 2;

          val = aValues.get(mid + 1).doubleValue();

          if (val < aValue)
          {
            l = mid + 1;
          }
          else if (val > aValue)
          {
            u = mid;
          } else {
            if (this.eHS)
            {
              return;
            }

            u = mid + 1;
            break;
          }
        }

        val = aValues.get(u).doubleValue();

        if (val < aValue) {
          u++;
        } else if (val == aValue)
        {
          if (this.eHS) {
            return;
          }
        }
        aValues.add(u, Double.valueOf(aValue));

        // A value below every kept one is inserted at index 0 and removed again straight away.
        if ((!this.eHS) && (count >= this.eHQ))
          aValues.remove(0);
      }
    }

    public void Fw(int aCount)
    {
      this.eHQ = aCount;
    }

    // Collects the column's numbers and derives the threshold from them
    @Override
    public void a(aj aSheet, int aCol, int aStart, int aEnd)
    {
      // A missing sheet or a non-positive count leaves the threshold as it was.
      if ((aSheet == null) || (this.eHQ <= 0)) {
        return;
      }
      ArrayList values = new ArrayList();

      if (aSheet != null) {
        int endRow = aSheet.getLastRowNum() + 1;
        int startRow = aStart < 0 ? 0 : aStart;

        af r = null;
        f cell = null;

        double value = 0.0D;

        if (aEnd < 0) aEnd = endRow;
        if (aEnd > endRow) {
          aEnd = endRow;
        }
        for (int row = startRow; row <= aEnd; row++) {
          r = aSheet.FJ(row);

          if (r == null)
            continue;
          cell = r.FF(aCol);

          if (cell == null) continue;
          try {
            value = cell.bil();

            // Top filters keep the largest values in ascending order, bottom filters keep the
            // smallest in descending order.
            if (this.duq)
              b(value, values);
            else
              a(value, values);
          }
          catch (Throwable t) {
          }
        }
        // In count mode index 0 holds the nth best value. With fewer numbers than eHQ it is the
        // worst one found, so every number passes. With no numbers, eHR keeps its old value.
        if (!this.eHS) {
          if (values.size() > 0)
            this.eHR = ((Double)values.get(0)).doubleValue();
        }
        else {
          int size = 0;

          if (values.size() > 0) {
            // eHQ is clamped in place, so the stored percentage changes as well.
            if (this.eHQ > 100) {
              this.eHQ = 100;
            }
            if (this.eHQ < 0) this.eHQ = 0;

            size = values.size();
            // Integer division picks the index counted from the end of the list, at least the last
            // one. Example: 10 distinct values and eHQ 20 give index 10 - 2 = 8, which is the second
            // largest for top or the second smallest for bottom. eHQ 25 also gives 250 / 100 = 2.
            this.eHR = ((Double)values.get(Math.min(size - this.eHQ * size / 100, size - 1))).doubleValue();
          }
        }
      }
    }

    @Override
    public boolean a(f cell, an book)
    {
      // NaN means no threshold was computed, and every cell passes.
      if (!Double.isNaN(this.eHR)) {
        if (cell == null) {
          return false;
        }
        try
        {
          double value = cell.bil();

          // Ties with the threshold pass, so more than eHQ cells can pass in count mode.
          if (this.duq) {
            if (value >= this.eHR)
              return true;
          }
          else if (value <= this.eHR) {
            return true;
          }
        }
        catch (Throwable t)
        {
          return false;
        }
        return false;
      }

      return true;
    }

    @Override
    public int aUC()
    {
      return 1;
    }

    @Override
    public int bkA()
    {
      return this._col;
    }

    @Override
    public int bkB()
    {
      // The column and count ints, two flag bytes and the threshold double: 4 + 4 + 1 + 1 + 8.
      return 18;
    }

    @Override
    public boolean bkC()
    {
      return true;
    }

    public int bkJ()
    {
      return this.eHQ;
    }

    public boolean bkK()
    {
      return this.eHS;
    }

    public boolean bkL()
    {
      return this.duq;
    }

    public double bkM()
    {
      return this.eHR;
    }

    @Override
    public void c(RandomAccessFile raf)
      throws IOException
    {
      raf.writeInt(this._col);
      raf.writeInt(this.eHQ);
      raf.writeByte(this.duq ? 1 : 0);
      raf.writeByte(this.eHS ? 1 : 0);
      // The threshold is stored too, so a rule read back can match cells before it is prepared
      // again.
      raf.writeDouble(this.eHR);
    }

    @Override
    public void e(RandomAccessFile raf)
      throws IOException
    {
      this._col = raf.readInt();
      this.eHQ = raf.readInt();

      if (raf.readByte() != 0) this.duq = true; else {
        this.duq = false;
      }
      if (raf.readByte() != 0) this.eHS = true; else {
        this.eHS = false;
      }
      this.eHR = raf.readDouble();
    }

    public void hC(boolean aPercent) {
      this.eHS = aPercent;
    }

    public void hD(boolean aTop) {
      this.duq = aTop;
    }

    @Override
    public void hQ(int column) {
      this._col = column;
    }
  }

  // Single criterion: compares a cell against a number or a text
  public static class c
    implements w.d
  {
    protected int _col = -1;
    // 0 any, 2 or 4 number, 6 text, 8 boolean or error, 12 blank, 14 not blank
    protected int _type = 0;
    // 1 <, 2 ==, 3 <=, 4 >, 5 !=, 6 >=
    protected int eHL = 0;
    // number compared against
    protected double eHM = 0.0D;
    // text compared against
    protected String eHN = null;
    // whether blank cells match
    protected boolean eHO = false;
    protected boolean eHP = false;

    public void Fv(int aOp)
    {
      this.eHL = aOp;
    }

    @Override
    public void a(aj sheet, int aCol, int aStart, int aEnd)
    {
    }

    @Override
    public boolean a(f cell, an book)
    {
      boolean result = true;

      // Type 0 and any type code not listed pass every cell.
      if (this._type != 0) {
        if ((this._type == 2) || (this._type == 4)) {
          result = j(cell);
        }
        else if (this._type == 6)
          result = d(cell, book);
        else if (this._type == 8)
          result = m(cell);
        else if (this._type == 12) {
          result = l(cell);
        }
        else if (this._type == 14)
        {
          result = k(cell);
        }
      }
      else
        result = true;
      return result;
    }

    @Override
    public int aUC()
    {
      return 4;
    }

    public void ag(double aValue) {
      this.eHM = aValue;
    }

    public boolean asz()
    {
      return this.eHP;
    }

    @Override
    public int bkA()
    {
      return this._col;
    }

    @Override
    public int bkB()
    {
      int size = 0;
      int length = 0;

      if (this.eHN != null) {
        length = this.eHN.length();
        if (length < 0) length = 0;
      }
      else
      {
        length = 0;
      }
      size = length;

      // 26 fixed bytes (three ints, the double, two flag bytes and the length int) plus 2 bytes
      // per char, as writeChar stores them. Example: the text abc gives 32.
      return (size << 1) + 26;
    }

    @Override
    public boolean bkC()
    {
      return false;
    }

    public double bkG()
    {
      return this.eHM;
    }

    public int bkH()
    {
      return this.eHL;
    }

    public String bkI()
    {
      return this.eHN;
    }

    // Text of the cell as it is displayed, used by text comparisons
    protected String c(f cell, an book) {
      HSSFDataFormatter frmttr = null;
      String text = "";

      if (cell == null) {
        return "";
      }
      try {
        // For type 2 the code looks up a second type with bix() and formats by that.
        int type = cell.big();

        if (type == 2) {
          type = cell.bix();
        }
        switch (type)
        {
        case 0:
          frmttr = new HSSFDataFormatter();
          // Numbers are formatted through HSSFDataFormatter with the workbook's data formats;
          // HSSFDataFormatter.a decides which of the two formatter methods is used.
          text = HSSFDataFormatter.a(cell, book.bmp().getDataFormat()) ? frmttr.c(cell) : frmttr.d(cell);

          break;
        case 3:
          text = "";

          break;
        case 4:
          text = cell.biq() ? Boolean.TRUE.toString() : Boolean.FALSE.toString();

          break;
        case 1:
          text = cell.bio().toString();

          break;
        case 5:
          text = org.apache.poi.hssf.record.formula.eval.j.getText(cell.bir());

          break;
        case 2:
          text = "=" + cell.bii();

          break;
        default:
          text = "";
        }
      }
      catch (Throwable t) {
        // Any failure while reading the cell gives empty text.
        text = "";
      }
      return text;
    }

    @Override
    public void c(RandomAccessFile raf)
      throws IOException
    {
      int length = 0;

      raf.writeInt(this._col);
      raf.writeInt(this._type);
      raf.writeInt(this.eHL);
      raf.writeDouble(this.eHM);
      raf.writeByte(this.eHO ? 1 : 0);
      raf.writeByte(this.eHP ? 1 : 0);

      if (this.eHN != null) {
        length = this.eHN.length();
        if (length < 0) length = 0;
      }
      else {
        length = 0;
      }
      // The length is written in chars, then each char as two bytes.
      raf.writeInt(length);

      if (length > 0) {
        for (int chars = 0; chars < length; chars++)
          raf.writeChar(this.eHN.charAt(chars));
      }
    }

    protected boolean d(f cell, an book) {
      String value = null;
      boolean result = true;

      // Empty cells match only when eHO is set, and then return true without any comparison.
      if ((cell == null) || (cell.big() == 3)) {
        if (!this.eHO) {
          return false;
        }
      }
      else {
        try
        {
          value = c(cell, book);
        } catch (Throwable t) {
          return false;
        }

        // String.compareTo orders by UTF-16 code unit, so the comparison is case-sensitive. An
        // operator code not listed never matches. No text compares as empty text.
        String text = (this.eHN == null) ? "" : this.eHN;
        switch (this.eHL) {
        case 6:
          if (value.compareTo(text) >= 0) break; return false;
        case 4:
          if (value.compareTo(text) > 0) break; return false;
        case 1:
          if (value.compareTo(text) < 0) break; return false;
        case 2:
          if (value.compareTo(text) == 0) break; return false;
        case 5:
          if (value.compareTo(text) != 0) break; return false;
        case 3:
          if (value.compareTo(text) <= 0) break; return false;
        default:
          return false;
        }
      }

      return result;
    }

    @Override
    public void e(RandomAccessFile raf)
      throws IOException
    {
      int length = 0;
      StringBuilder sb = null;

      this._col = raf.readInt();
      this._type = raf.readInt();
      this.eHL = raf.readInt();
      this.eHM = raf.readDouble();

      if (raf.readByte() != 0) this.eHO = true; else {
        this.eHO = false;
      }
      if (raf.readByte() != 0) this.eHP = true; else {
        this.eHP = false;
      }
      length = raf.readInt();

      // A stored length of zero or less leaves the text null.
      if (length <= 0) {
        this.eHN = null;
      }
      else {
        sb = new StringBuilder(length);

        for (int chars = 0; chars < length; chars++)
          sb.append(raf.readChar());
        this.eHN = sb.toString();
      }
    }

    public int getType() {
      return this._type;
    }

    @Override
    public void hQ(int column) {
      this._col = column;
    }

    protected boolean j(f cell) {
      double value = 0.0D;
      boolean result = true;

      // Blank cells skip the comparison and match only when eHO is set, and a cell whose number
      // cannot be read fails. Example: operator 4 with eHM 10 passes 12 and fails 10.
      if ((cell == null) || (cell.big() == 3)) {
        if (this.eHO) return true;
        return false;
      }
      try
      {
        value = cell.bil();
      } catch (Throwable t) {
        return false;
      }

      switch (this.eHL) {
      case 6:
        if (value >= this.eHM) break; return false;
      case 4:
        if (value > this.eHM) break; return false;
      case 1:
        if (value < this.eHM) break; return false;
      case 2:
        if (value == this.eHM) break; return false;
      case 5:
        if (value != this.eHM) break; return false;
      case 3:
        if (value <= this.eHM) break; return false;
      default:
        return false;
      }

      return result;
    }

    protected boolean k(f cell) {
      return (cell != null) && (cell.big() != 3);
    }

    protected boolean l(f cell) {
      return (cell == null) || (cell.big() == 3);
    }

    // Compares a boolean (as 1 or 0) or error code against the number
    protected boolean m(f cell) {
      double value = 0.0D;

      if ((cell == null) || (cell.big() == 3)) {
        if (this.eHO)
          return true;
        return false;
      }
      try
      {
        // Booleans count as 1 or 0 and error cells as their code from bir(). For type 2 the
        // boolean is tried first, and the error code is used if that throws. Any other type
        // compares as 0.
        if (cell.big() == 4)
        {
          if (cell.biq() == true)
            value = 1.0D;
          else {
            value = 0.0D;
          }
        } else if (cell.big() == 5)
        {
          value = cell.bir();
        } else if (cell.big() == 2)
          try {
            if (cell.biq() == true)
              value = 1.0D;
            else
              value = 0.0D;
          }
          catch (Throwable t) {
            value = cell.bir();
          }
        else {
          value = 0.0D;
        }
      }
      catch (Throwable t) {
        return false;
      }
      // Example: operator 2 with eHM 1 passes a true boolean and fails a false one.
      switch (this.eHL) {
      case 6:
        if (value >= this.eHM) break; return false;
      case 4:
        if (value > this.eHM) break; return false;
      case 1:
        if (value < this.eHM) break; return false;
      case 2:
        if (value == this.eHM) break; return false;
      case 5:
        if (value != this.eHM) break; return false;
      case 3:
        if (value <= this.eHM) break; return false;
      default:
        return false;
      }

      return true;
    }

    public void nb(String aText)
    {
      this.eHN = aText;
    }

    public void setType(int aType) {
      this._type = aType;
    }
  }
}
