/*
 * Computes the pixel rectangle of a floating drawing object from its DrawingLayout. Callers first
 * store the converter, the reference edges with the container size (setBounds), and the margins
 * and gap (setSpacing). layoutObject reads this shared state and converts the layout's box with
 * emuToPixels and the reference edges with tenthsToPixels. It then picks a left edge from the
 * horizontal position code and its relative-to code, picks a top edge the same way from the
 * vertical codes, and writes the result into the caller's Rect.
 */
package com.fenlerel.office.word.view.pageView;

import android.graphics.Rect;

import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

/* Object layout resolver. */
public class ObjectLayout {
  /**
   * layoutObject calls this converter without a null check, so setConverter must run first.
   */
  DrawingCanvas converter;
  /**
   * Reference edges, kept in the unit tenthsToPixels takes and converted again on every
   * layoutObject call.
   */
  int refLeft;
  int refRight;
  int refTop;
  int refBottom;
  /**
   * Container size, used as pixels as it stands; the space beside or below a reference edge is
   * this size minus the converted edge.
   */
  int containerWidth;
  int containerHeight;
  /**
   * Margins and gap are added to pixel coordinates without conversion, and all of them stay 0
   * until setSpacing is called.
   */
  int topMargin;
  int bottomMargin;
  int leftMargin = 0;
  int rightMargin = 0;
  int gap;

  /**
   * Overwrites boundingBox with the object's rectangle. Width and height always come straight from
   * the layout; only the left and top edges depend on the codes. Any code pair that no switch
   * handles leaves the edge at the layout's own converted left or top.
   */
  public void layoutObject(int firstLineWidth, int firstLineHeight, DrawingLayout dl, Rect boundingBox) {
    // This check runs only when assertions are enabled; otherwise a null layout fails on the next
    // line with a NullPointerException.
    assert dl != null;
    int objectTop = (int) converter.emuToPixels(dl.getTop());
    int objectLeft = (int) converter.emuToPixels(dl.getLeft());
    int objectWidth = (int) converter.emuToPixels(dl.getWidth());
    int objectHeight = (int) converter.emuToPixels(dl.getHeight());

    float refLeft2 = converter.tenthsToPixels(this.refLeft);
    float refRight2 = converter.tenthsToPixels(refRight);
    // Pixel width right of the right reference edge; e.g. containerWidth 800 and refRight2 700
    // give 100.
    int spaceToTheRight = (int) (containerWidth - refRight2);

    // HORIZONTAL LAYOUT
    switch (dl.getMsoPosHorizontal()) {
    case 0:
      // A non-null relative width places the object by fraction instead of by offset, and the
      // break after the inner switch skips the offset additions below.
      if (dl.getRelativeWidth() != null) {
        // relative (percentage) position
        switch (dl.getMsoPosHorizontalRelative()) {
        case 0:
          // containerWidth minus spaceToTheRight equals refRight2, so this is refLeft2 +
          // (refRight2 - refLeft2) * fraction; edges 100 and 700 with 0.25 give 250.
          objectLeft = (int) ((int) refLeft2 + (containerWidth - refLeft2 - spaceToTheRight) * dl.getRelativeWidth());
          break;

        case 1:
          objectLeft = (int) (containerWidth * dl.getRelativeWidth());
          break;

        case 4:
        case 6:
          objectLeft = (int) (refLeft2 * dl.getRelativeWidth());
          break;

        case 5:
        case 7:
          // Takes the fraction of the space right of refRight2, measured from refRight2.
          objectLeft = (int) refRight2 + (int) (spaceToTheRight * dl.getRelativeWidth());
          break;

        default:
          break;
        }
        break;
      }
      // Without a relative width, the layout's own left is an offset from the chosen edge;
      // relative-to codes 2 and 3 also add leftMargin and gap, and code 3 adds firstLineWidth too.
      switch (dl.getMsoPosHorizontalRelative()) {
      case 0:
        objectLeft = (int) (objectLeft + refLeft2);
        break;

      case 2:
        objectLeft = (int) (objectLeft + refLeft2) + leftMargin + gap;
        break;

      case 3:
        objectLeft = (int) (objectLeft + refLeft2) + leftMargin + gap + firstLineWidth;
        break;

      case 5:
        objectLeft = (int) (objectLeft + refRight2);
        break;

      default:
        break;
      }
      break;

    case 1:
      switch (dl.getMsoPosHorizontalRelative()) {
      case 0:
        objectLeft = (int) refLeft2;
        break;

      case 1:
        // Puts the right edge on refLeft2, clamped so the left edge is never below 0.
        objectLeft = (int) refLeft2 - objectWidth;
        if (objectLeft < 0) {
          objectLeft = 0;
        }
        break;

      case 2:
        objectLeft = (int) refLeft2 + gap + leftMargin;
        break;

      case 3:
        objectLeft = (int) refLeft2 + gap + leftMargin + firstLineWidth;
        break;

      case 4:
      case 5:
        objectLeft = (int) refRight2;
        break;

      case 6:
      case 7:
        objectLeft = 0;
        break;

      default:
        break;
      }
      break;

    case 2:
      switch (dl.getMsoPosHorizontalRelative()) {
      case 0:
        // Centres between the reference edges; edges 100 and 700 with width 200 give 100 + 300 -
        // 100 = 300.
        objectLeft = (int) ((int) refLeft2 + ((containerWidth - refLeft2 - spaceToTheRight) / 2.0f - objectWidth / 2));
        break;

      case 1:
        // Centres in the container; width 800 and object 200 give 300.
        objectLeft = containerWidth / 2 - objectWidth / 2;
        break;

      case 2:
        objectLeft = (int) refLeft2 + gap + (leftMargin + rightMargin / 2 - objectWidth / 2);
        break;

      case 3:
        objectLeft = (int) refLeft2 + gap + leftMargin + firstLineWidth - objectWidth / 2;
        break;

      case 4:
      case 5:
        // Centres the object in the space right of refRight2.
        objectLeft = (int) refRight2 + (spaceToTheRight / 2 - objectWidth / 2);
        break;

      case 6:
      case 7:
        // Centres the object in the space left of refLeft2.
        objectLeft = (int) (refLeft2 / 2.0f - objectWidth / 2);
        break;

      default:
        break;
      }
      break;

    case 3:
      switch (dl.getMsoPosHorizontalRelative()) {
      case 0:
        // Puts the right edge on refRight2.
        objectLeft = (int) (refRight2 - objectWidth);
        break;

      case 1:
        // An object narrower than the space on the right starts at refRight2; otherwise its right
        // edge meets the container's. With refRight2 700 in 800, width 60 gives 700 and width 150
        // gives 650.
        if (objectWidth < spaceToTheRight) {
          objectLeft = (int) refRight2;
          break;
        }
        objectLeft = containerWidth - objectWidth;
        break;

      case 2:
        objectLeft = (int) refLeft2 + gap + (leftMargin + rightMargin - objectWidth);
        break;

      case 3:
        objectLeft = (int) refLeft2 + gap + leftMargin + firstLineWidth - objectWidth;
        break;

      case 4:
      case 6:
        // Puts the right edge on refLeft2.
        objectLeft = (int) refLeft2 - objectWidth;
        break;

      case 5:
      case 7:
        objectLeft = containerWidth - objectWidth;
        break;

      default:
        break;
      }
      break;

    // Codes 4 and 5 handle only relative-to codes 0 and 1. They pin the left or right edge to the
    // reference edge or to the container side.
    case 4:
      switch (dl.getMsoPosHorizontalRelative()) {
      case 0:
        objectLeft = (int) refLeft2;
        break;

      case 1:
        objectLeft = 0;
        break;

      default:
        break;
      }
      break;

    case 5:
      switch (dl.getMsoPosHorizontalRelative()) {
      case 0:
        objectLeft = (int) (refRight2 - objectWidth);
        break;

      case 1:
        objectLeft = containerWidth - objectWidth;
        break;

      default:
        break;
      }
      break;

    default:
      break;
    }

    // VERTICAL LAYOUT
    switch (dl.getMsoPosVertical()) {
    case 0:
      // As in the horizontal case, a non-null relative height picks a fraction and skips the
      // offset additions.
      if (dl.getRelativeHeight() != null) {
        // relative (percentage) position
        switch (dl.getMsoPosVerticalRelative()) {
        case 0: {
          // bottomSpace makes the span equal refBottom minus refTop, so the fraction applies to
          // that band; top 50, bottom 650 and 0.5 give 350.
          int bottomSpace = containerHeight - (int) converter.tenthsToPixels(refBottom);
          int top = (int) converter.tenthsToPixels(refTop);
          objectTop = (int) ((containerHeight - top - bottomSpace) * dl.getRelativeHeight() + top);
          break;
        }

        case 1:
          objectTop = (int) (containerHeight * dl.getRelativeHeight());
          break;

        case 4:
        case 7:
        case 9:
          objectTop = (int) (converter.tenthsToPixels(refTop) * dl.getRelativeHeight());
          break;

        case 8:
          // Takes the fraction of the space below refBottom, measured from refBottom.
          objectTop = (int) converter.tenthsToPixels(refBottom)
              + (int) ((containerHeight - (int) converter.tenthsToPixels(refBottom)) * dl.getRelativeHeight());
          break;

        default:
          break;
        }
        break;
      }
      // The layout's own top is an offset added to refTop, to topMargin, to bottomMargin plus
      // firstLineHeight, or to refBottom, depending on the relative-to code.
      switch (dl.getMsoPosVerticalRelative()) {
      case 0:
        objectTop = (int) (objectTop + converter.tenthsToPixels(refTop));
        break;
      case 2:
        objectTop += topMargin;
        break;
      case 3:
        objectTop += bottomMargin + firstLineHeight;
        break;
      case 8:
        objectTop = (int) (objectTop + converter.tenthsToPixels(refBottom));
        break;
      default:
        break;
      }
      break;

    // Outside aligns the bottom edge to the reference.
    case 5:
      switch (dl.getMsoPosVerticalRelative()) {
      case 0:
        objectTop = (int) converter.tenthsToPixels(refBottom) - objectHeight;
        break;
      // This sets the top to bottomMargin outright and drops the layout's own top.
      case 3:
        objectTop = bottomMargin;
        break;
      case 8:
        objectTop = containerHeight - objectHeight;
        break;
      default:
        break;
      }
      break;

    // These two codes share one rule: the top edge snaps to the reference.
    case 1:
    case 4:
      switch (dl.getMsoPosVerticalRelative()) {
      case 0:
        objectTop = (int) converter.tenthsToPixels(refTop);
        break;
      case 3:
        objectTop = bottomMargin;
        break;
      case 8:
        objectTop = (int) converter.tenthsToPixels(refBottom);
        break;
      default:
        break;
      }
      break;

    case 2:
      switch (dl.getMsoPosVerticalRelative()) {
      case 0: {
        int bottomSpace = containerHeight - (int) converter.tenthsToPixels(refBottom);
        int top = (int) converter.tenthsToPixels(refTop);
        // Centres between refTop and refBottom; top 50, bottom 650 and height 100 give 50 + 300 -
        // 50 = 300.
        objectTop = top + ((containerHeight - top - bottomSpace) / 2 - objectHeight / 2);
        break;
      }

      case 1:
        objectTop = containerHeight / 2 - objectHeight / 2;
        break;

      case 3:
        objectTop = bottomMargin + firstLineHeight - objectHeight / 2;
        break;

      case 4:
      case 7:
      case 8: {
        int bottom = (int) converter.tenthsToPixels(refBottom);
        // Centres in the space below refBottom; container 1000, bottom 800 and height 100 give 100
        // - 50 + 800 = 850.
        objectTop = (containerHeight - (int) converter.tenthsToPixels(refBottom)) / 2 - objectHeight / 2 + bottom;
        break;
      }

      case 9:
        // Centres the object in the space above refTop.
        objectTop = (int) (converter.tenthsToPixels(refTop) / 2.0f - objectHeight / 2);
        break;

      default:
        break;
      }
      break;

    case 3:
      switch (dl.getMsoPosVerticalRelative()) {
      case 0:
        // Puts the bottom edge on refBottom.
        objectTop = (int) converter.tenthsToPixels(refBottom) - objectHeight;
        break;
      case 1:
      case 8:
        objectTop = containerHeight - objectHeight;
        break;
      case 3:
        // Puts the bottom edge at bottomMargin plus firstLineHeight.
        objectTop = bottomMargin + firstLineHeight - objectHeight;
        break;
      case 4:
      case 7:
      case 9:
        objectTop = (int) (converter.tenthsToPixels(refTop) - objectHeight);
        break;
      default:
        break;
      }
      break;

    default:
      break;
    }

    // Rect.set takes left, top, right, bottom, so right and bottom are the chosen edges plus the
    // converted size.
    boundingBox.set(objectLeft, objectTop, objectLeft + objectWidth, objectTop + objectHeight);
  }

  /**
   * These values persist across calls, so an object laid out without a new setSpacing reuses the
   * previous margins and gap.
   */
  public void setSpacing(int topMargin, int bottomMargin, int leftMargin, int rightMargin, int gap) {
    this.topMargin = topMargin;
    this.bottomMargin = bottomMargin;
    this.leftMargin = leftMargin;
    this.rightMargin = rightMargin;
    this.gap = gap;
  }

  /**
   * The parameter order is left, right, top, bottom, then width and height.
   */
  public void setBounds(int left, int right, int top, int bottom, int width, int height) {
    this.refLeft = left;
    this.refRight = right;
    this.refTop = top;
    this.refBottom = bottom;
    this.containerWidth = width;
    this.containerHeight = height;
  }

  public void setConverter(DrawingCanvas converter) {
    this.converter = converter;
  }
}
