/*
 * Carries one text entry: position, length, text, an id and a height, plus the DocumentBoxMaster
 * and index it belongs to. The constructor's insert flag is reported by isFlagged and has no
 * setter; everything else is filled in later through setters.
 */
package com.fenlerel.office.word.view.pageView;

import com.fenlerel.office.word.view.BoxMaster.DocumentBoxMaster;

/** Text placed at a position, with its box. */
public class TextEntry {
  /** Position of insertion. */
  private int position;
  /** Length of insertion. */
  private int length;
  /** Text to inject. */
  private String text;
  private int _id;
  private int _height;
  /** Text box and box index. */
  private DocumentBoxMaster box;
  /**
   * Stays -1 until setBoxAndIndex stores an index.
   */
  private int index = -1;
  private boolean flagged;

  public TextEntry(boolean insert) {
    flagged = insert;
  }

  public void setBoxAndIndex(DocumentBoxMaster box, int index) {
    this.box = box;
    this.index = index;
  }

  public DocumentBoxMaster getBox() {
    return box;
  }

  public int getIndex() {
    return index;
  }

  public String getText() {
    return text;
  }

  public int getPosition() {
    return position;
  }

  public int getLength() {
    return length;
  }

  public boolean isFlagged() {
    return flagged;
  }

  public int getHeight() {
    return _height;
  }

  public int getId() {
    return _id;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setHeight(int height) {
    this._height = height;
  }

  @Override
  public String toString() {
    // Calls box.getDocument(), so it throws a NullPointerException before setBoxAndIndex. It
    // prints the whole document's text rather than the stored text.
    return "pos: " + position + " id: " + _id + " text: " + box.getDocument().getText(0, box.getDocument().getLength());
  }

  public void setId(int id) {
    _id = id;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public void setLength(int length) {
    this.length = length;
  }
}
