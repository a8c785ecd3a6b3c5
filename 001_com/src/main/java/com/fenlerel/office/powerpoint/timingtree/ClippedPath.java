/*
 * Android Path that also carries clip bounds and the Region.Op used to combine them, REPLACE by
 * default; the class only stores both values.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

public class ClippedPath extends Path {
  RectF bounds;
  Region.Op op = Region.Op.REPLACE;

  public void setOp(Region.Op op) {
    this.op = op;
  }

  public Region.Op getOp() {
    return op;
  }

  public void setBounds(RectF bounds) {
    this.bounds = bounds;
  }

  public RectF getBounds() {
    return bounds;
  }
}
