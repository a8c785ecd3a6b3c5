/*
 * Declares callbacks a page view implementation supplies: visibility changes, width and height
 * computation from column and gap inputs, position updates, readiness, page count, and text
 * insertion and retrieval by offset.
 */
package com.fenlerel.office.word.view.pageView;

import com.fenlerel.office.util.IntRef;

public interface PageViewListener {
  boolean onVisibilityChanged(int firstVisiblePage, boolean updateDisplaySize);

  int computeWidth(int totalWidth, int columns, int gap, int textOffset, int[] widths, int containerPadding, int height);

  int computeHeight(int width, int columns, int gap, int[] lastPageWidths, IntRef outWidth2);

  void applyPosition(int pagePos, int x, int y, int width, boolean viewChanged);

  boolean isReady();

  int getPageCount();

  int insertText(int offset, int length, String text, boolean batchInsert);

  String getText(int start, int length, boolean computeRect);
}
