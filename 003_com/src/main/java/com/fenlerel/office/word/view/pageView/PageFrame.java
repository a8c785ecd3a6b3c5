/*
 * Pairs a page's DocumentBoxMaster with its positioned objects, an offset and a height. The
 * getters return the stored values as they are, and getObjects returns null until setObjects is
 * called.
 */
package com.fenlerel.office.word.view.pageView;

import com.fenlerel.office.word.view.BoxMaster.DocumentBoxMaster;

import java.util.ArrayList;

/** Page layout data. */
public class PageFrame {
  DocumentBoxMaster box;
  ArrayList<PositionedObject> objects;
  int offset;
  int _height;

  public PageFrame(DocumentBoxMaster box) {
    this.box = box;
  }

  public DocumentBoxMaster getBox() {
    return box;
  }

  public ArrayList<PositionedObject> getObjects() {
    return objects;
  }

  public int getOffset() {
    return offset;
  }

  public int getHeight() {
    return _height;
  }

  public void setHeight(int height) {
    this._height = height;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public void setObjects(ArrayList<PositionedObject> objects) {
    this.objects = objects;
  }
}
