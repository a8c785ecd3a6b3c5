package com.fenlerel.office.word.view.pageView;

import android.graphics.Rect;

import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

/** Inserted object geometry. */
public class PositionedObject {
  /** Object id. */
  public int _id;
  
  /** Text position of the object. */
  public int _textPos;
  
  /** Object z-index. */
  public int _zIndex;
  
  /** Horizontal offset added to the object's rectangle. */
  public int offsetX;
  
  /** Vertical offset added to the object's rectangle. */
  public int offsetY;

  /**
   * offsetY comes before offsetX in the parameter list.
   */
  public PositionedObject(int id, int offsetY, int offsetX, int textPos, int zIndex) {
    _id = id;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    _textPos = textPos;
    _zIndex = zIndex;
  }

  /**
   * Converts the layout's EMU bounding rect to pixels and then shifts it by the pixel offsets. It
   * writes into the Rect that getBoundingRect returned and returns that same object.
   */
  public Rect computeRect(DrawingCanvas converter, DrawingLayout layout) {
    Rect rect = layout.getBoundingRect();
    rect.left = (int) converter.emuToPixels(rect.left);
    rect.top = (int) converter.emuToPixels(rect.top);
    rect.right = (int) converter.emuToPixels(rect.right);
    rect.bottom = (int) converter.emuToPixels(rect.bottom);
    // Offsets are added after conversion, so they are in pixels, not EMU.
    rect.left += offsetX;
    rect.top += offsetY;
    rect.right += offsetX;
    rect.bottom += offsetY;
    return rect;
  }
}
