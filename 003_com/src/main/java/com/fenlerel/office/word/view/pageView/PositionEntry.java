package com.fenlerel.office.word.view.pageView;

/** Value stored for a text position. */
public class PositionEntry {
  /** Whether the stored value is valid. */
  public boolean valid;
  /** Text position of the entry. */
  public int position; 
  /** Stored value. */
  public int value;
  
  /**
   * Set only by the constructor; PositionList.setEntry keeps the old extent when it updates an
   * existing entry.
   */
  public int extent; 
  
  public PositionEntry(boolean valid, int position, int value, int size) {
    this.valid = valid;
    this.position = position;
    this.value = value;
    extent = size;
  }
}
