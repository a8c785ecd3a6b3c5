/*
 * Adds a sticky flag to a BlockLayout range; setRange and mergeFrom AND the incoming flag into it,
 * so once false it stays false and a merged range is sticky only if every part was.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.Base.BlockLayout;

public class FlaggedRange extends BlockLayout
{
  boolean sticky;

  /**
   * This constructor and the two-argument one leave sticky false.
   */
  public FlaggedRange()
  {
  }

  public FlaggedRange(int offset, int length, boolean sticky)
  {
    super(offset, length);
    this.sticky = sticky;
  }

  public FlaggedRange(int offset, int length)
  {
    super(offset, length);
  }

  public void setRange(int offs, int len, boolean newSticky)
  {
    this.sticky = ((this.sticky) && (newSticky));

    super.extend(offs, len);
  }

  public void mergeFrom(BlockLayout range, boolean newSticky)
  {
    this.sticky = ((this.sticky) && (newSticky));

    super.merge(range);
  }

  public boolean getSticky()
  {
    return this.sticky;
  }
}
