/*
 * Lays out and paints the visible part of a document box tree by walking it top-down with one
 * mutable DrawState. layoutFrom resets per-pass fields, picks up the view's table selection and
 * highlight range, and calls layoutBoxRange, which seeds the state and starts at the root.
 * layoutBoxes visits the children that overlap the clip, sending text blocks to layoutEntry and
 * tables to layoutTable, which goes row by row and cell by cell into layoutCell and back into
 * layoutBoxes. Table nesting is counted in _tableLevel, and nested tables save their table fields
 * on stateStack. Each painting step is reported to drawCallback, which drawSelection and
 * drawCursor replace with their own listeners.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.implementation.TextDocument;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.View;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.layout.CompositeLayoutNode;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import com.fenlerel.office.word.view.layout.TableCell;
import com.fenlerel.office.word.view.layout.TableLayout;

import java.util.ArrayList;

public class BoxMasterLayout extends Drawer {

   public BoxMasterLayout() {
   }

   public BoxMasterLayout(View view, DrawingCanvas canvas, DocumentBoxMaster boxMaster, ElementRangeSink document, DocumentModel model) {
      super(view, canvas, boxMaster, document, model);
   }

   /**
    * Seeds a fresh DrawState for one pass. rangeHeight is the height of the content before index.
    * The clip rectangle's x values are moved by offsetX, while its y range stays clipTop to
    * clipTop + clipHeight; later clip tests add rangeHeight back to compare against document y.
    * pageRect takes the visible bounds shifted by the offsets and by rangeHeight.
    */
   private void setupLayoutState(int offsetX, int offsetY, int index, int clipTop, int clipHeight, Drawer.DrawState state, boolean atPageEnd) {
      state.atPageEnd = atPageEnd;
      state.listener = this.drawCallback;
      state.endIndex = index;
      state.rangeHeight = this.scrollHelper.getRangeHeight(0, index);
      state.clipRect = new BoxRect(this.clipBounds.left - offsetX, clipTop, this.clipBounds.right - offsetX, clipTop + clipHeight);
      state.visibleRect = new BoxRect(this.visibleBounds);
      state.width = this.visibleWidth;
      this.pageRect.set(this.visibleBounds.left - offsetX, this.visibleBounds.top - offsetY + state.rangeHeight, this.visibleBounds.width(), this.visibleBounds.height());
   }

   // Walks the child boxes of a node that lie inside the clip rectangle.
   private void layoutBoxes(CompositeLayoutNode node, int x, int y, int textOffset, Drawer.DrawState state) {
      // Converts the clip into this node's own y range. With clip top 100, rangeHeight 0 and the
      // node at y 40, children from 60 up to the clip bottom minus 40 are laid out. A node that
      // starts below the clip top gives a negative top, which is clamped to 0.
      int top = state.clipRect.top + state.rangeHeight - y;
      int bottom = state.clipRect.bottom + state.rangeHeight - y;
      if (top < 0) {
         top = 0;
      }

      CompositeLayoutNode.BlockCursor cursor;
      int offset;
      int yOffset;
      // The seek and the reads of the cursor's offsets hold the node's monitor, so the starting
      // child, its y-offset and its text offset are read together under that lock.
      synchronized (node) {
         cursor = node.seekPosition(0, top);
         yOffset = cursor.getYOffset();
         offset = cursor.getOffset();
      }

      this.drawCallback.trimTrailingSpace(state, y, yOffset);
      // isFirstBox is true only when no child comes before the one the cursor landed on; it is
      // cleared after each child, so later children see false.
      state.isFirstBox = !cursor.hasPrevious();
      boolean proceed = true;

      while (cursor.hasNext() && proceed) {
         LayoutNode child = cursor.nextNode();
         state.isLastBox = !cursor.hasNext();
         int childY = y + yOffset;
         // The walk ends at the first child whose top reaches the clip bottom, so children below
         // the clip are not laid out.
         if (yOffset >= bottom) {
            break;
         }

         int childOffset = textOffset + offset;
         if (child instanceof SimpleLayoutNode) {
            SimpleLayoutNode block = (SimpleLayoutNode) child;
            // blockEndsPage is true only in a page-end pass, and only when this block's bottom
            // lands exactly on the clip bottom.
            state.blockEndsPage = state.atPageEnd && block.height() + yOffset == bottom;
            state.blockPadding = 0;
            state.hasOverflow = false;
            proceed = this.layoutTextBox(block, x, childY, childOffset, state);
            // Once a block that starts at or below the clip top has been laid out, the accumulated
            // topPadding is dropped for the rest of this walk.
            if (yOffset >= top) {
               state.topPadding = 0;
            }

            int blockTop = state.tableOffset + yOffset;
            // Bottom of the block's content in table coordinates, including currentParagraph's
            // space after, rounded up to whole pixels. For example, 2.3 becomes (int) 3.299 = 3,
            // while 2.0 stays (int) 2.999 = 2.
            state.contentBottom = block.getStartIndex() + blockTop + state.blockPadding + (int) (this.canvas.tenthsToPixels(this.currentParagraph.spaceAfter) + 0.999);
            state.rowLevel = state._tableLevel;
            // remainingHeight drops by the content bottom measured from the block top, capped at
            // the child's height, so one block never takes more than its own height.
            state.remainingHeight -= Math.min(state.contentBottom - state.tableOffset - yOffset, child.height());
         } else if (child instanceof TableLayout) {
            int savedTableOffset = state.tableOffset;
            // The table's y-offset within its parent is added to tableOffset only inside another
            // table; the saved value is put back once the table is done.
            if (state._tableLevel > 0) {
               state.tableOffset += yOffset;
            }

            proceed = this.layoutTable((TableLayout) child, x, childY, childOffset, state);
            state.remainingHeight -= child.height();
            // childOffset equals textOffset only when the table is at this node's first text
            // position; in that case topPadding is given back to remainingHeight.
            if (childOffset == textOffset) {
               state.remainingHeight += state.topPadding;
            }

            state.tableOffset = savedTableOffset;
         }

         state.isFirstBox = false;
         // Moves the y-offset and text offset past this child, so the next child's position is the
         // sum of the earlier heights and lengths.
         yOffset += child.height();
         offset = child.length() + offset;
      }
   }

   private boolean layoutTextBox(SimpleLayoutNode block, int x, int y, int textOffset, Drawer.DrawState state) {
      return this.layoutEntry(state, block, x - this._scrollX, y, textOffset);
   }

   /**
    * Lays out one row's cells from left to right. x advances by each cell's width and the text
    * offset by each cell's length, even for cells that are skipped or lie outside the clip. The
    * loop stops once a cell returns false, and afterwards tableOffset moves down by the row
    * height.
    */
   private boolean layoutTableRow(TableLayout table, int x, int y, int textOffset, int row, Drawer.DrawState state) {
      int firstCell = table.getFirstCellIndex(row);
      int lastCell = table.getLastCellIndex(row);
      int rowHeight = table.getRowHeight(row);
      BoxRect clip = state.clipRect;
      boolean proceed = true;
      state.spanContinued = false;
      int rowCount = table.getRowCount();
      int maxRightPadding = 0;
      int cellOffset = textOffset;

      for (int cellIndex = firstCell; cellIndex <= lastCell && proceed; cellIndex++) {
         state.firstColumn = cellIndex == firstCell;
         state.lastColumn = cellIndex == lastCell;
         TableCell cell = table.getCell(cellIndex);
         state.lastInRow = row == rowCount - 1;
         int cellHeight;
         if (cell.hasCellSpan()) {
            // A span that reaches the table's final row marks this cell lastInRow even when the
            // current row is not the final one.
            if (table.getRowIndex(cell.getCellEnd()) == rowCount - 1) {
               state.lastInRow = true;
            }

            int spanStart = cell.getCellStart();
            // A cell that is not its span's start is not laid out again; x advances by the start
            // cell's width instead of its own.
            if (spanStart != cellIndex) {
               // Covered by a spanning cell that was already handled
               x += table.getCell(spanStart).width();
               cellOffset = cell.length() + cellOffset;
               continue;
            }

            int spanEnd = cell.getCellEnd();
            // A spanning cell is as tall as all rows from this one through its end row;
            // getHeightBetween takes the row after the end row as its exclusive bound.
            cellHeight = table.getHeightBetween(row, table.getRowIndex(spanEnd) + 1);
            state.spanContinued = spanEnd != cellIndex;
         } else {
            cellHeight = rowHeight;
         }

         int width = cell.width();
         // The cell is laid out only when it overlaps the clip: horizontally in scrolled
         // coordinates, and vertically against the clip moved down by rangeHeight into document y.
         if (x - this._scrollX <= clip.right && x + width - this._scrollX >= clip.left && y < clip.bottom + state.rangeHeight
               && y + cellHeight > clip.top + state.rangeHeight) {
            boolean savedSpanContinued = state.spanContinued;
            // maxRightPadding is the largest right padding among the visible cells so far in this
            // row, and it is added to contentBottom after the row.
            maxRightPadding = Math.max(maxRightPadding, cell.getRightPadding());
            // layoutCell rewrites remainingHeight and spanContinued, so both are restored after
            // each cell and every sibling cell starts from the row's values.
            int savedRemainingHeight = state.remainingHeight;
            proceed = this.layoutCell(cell, x, y, cellOffset, cellHeight, state);
            // When the last block laid out belongs to this table level, the cell's bottom is its
            // content bottom relative to the table, plus padding and any leftover minimum height.
            // Otherwise only the padding is added to maxBottom.
            if (state.rowLevel == state._tableLevel) {
               int cellBottom = state.contentBottom - state.tableOffset + maxRightPadding + Math.max(0, state.remainingHeight);
               state.maxBottom = Math.max(state.maxBottom, cellBottom + y);
            } else {
               state.maxBottom += maxRightPadding;
            }

            state.remainingHeight = savedRemainingHeight;
            state.spanContinued = savedSpanContinued;
         }

         x += width;
         cellOffset = cell.length() + cellOffset;
      }

      // The non-short-circuit & calls canMerge for every row, even after a cell has asked to stop.
      boolean result = state.listener.canMerge(state, textOffset, y) & proceed;
      state.contentBottom += maxRightPadding;
      state.tableOffset += rowHeight;
      return result;
   }

   /**
    * Lays out a table's rows until one returns false, with the listener's onBoxEnd called before
    * the rows and endLine after them.
    */
   private boolean layoutTable(TableLayout table, int x, int y, int textOffset, Drawer.DrawState state) {
      this.drawCallback.onBoxEnd(state);
      state._tableLevel++;
      // A nested table snapshots the enclosing table's fields and gets its own borders list.
      // popState restores both under the same level test, made before the level is decremented, so
      // each push is matched by a pop.
      if (state._tableLevel > 1) {
         this.pushState(state);
         state.borders = new ArrayList<>();
      }

      state.tableLayout = table;
      // Horizontal scrolling applies to an outermost table only: _scrollX is clamped for it here
      // and reset to 0 when it ends, and nested tables use the same value.
      if (state._tableLevel == 1) {
         this._scrollX = this.clampScrollX(table);
      }

      if (this.pageViewMode || state._tableLevel > 1) {
         x += table.getAvailableWidth();
      }

      state.tableX = x - this._scrollX;
      state.tableY = textOffset;
      state.inTable = this.drawBorders && table == this.scrollItem;
      int savedContentWidth = state.width;
      int rowCount = table.getRowCount();
      boolean proceed = true;
      // The border queue size is recorded before the rows, and borderSize is set to that count
      // once the table is done.
      int borderCount = this.mainBorderQueue.size();
      int savedRowIndex = state.cellIndex;
      boolean savedBorderWidthMixed = this.borderWidthMixed;
      float savedLastBorderWidth = this.lastBorderWidth;
      // Border width tracking starts over for this table, and the enclosing table's values are put
      // back after its rows.
      this.lastBorderWidth = -1.0F;
      this.borderWidthMixed = false;

      for (int row = 0; row < rowCount && proceed; row++) {
         state.firstInRow = row == 0;
         state.cellIndex = row;
         // Each row starts at a y below all earlier rows' heights and at a textOffset after their
         // lengths.
         proceed = this.layoutTableRow(table, x, y, textOffset, row, state);
         y += table.getRowHeight(row);
         textOffset += table.getRowLength(row);
      }

      state.cellIndex = savedRowIndex;
      state.borderSize = borderCount;
      state.width = savedContentWidth;
      this.borderWidthMixed = savedBorderWidthMixed;
      this.lastBorderWidth = savedLastBorderWidth;
      this.drawCallback.endLine(state);
      if (state._tableLevel == 1) {
         this._scrollX = 0;
      } else {
         this.popState(state);
      }

      state._tableLevel--;
      return proceed;
   }

   private void popState(Drawer.DrawState state) {
      this.stateStack.pop().restore(state);
   }

   private void pushState(Drawer.DrawState state) {
      BoxMasterLayout.SavedState saved = new BoxMasterLayout.SavedState(state);
      this.stateStack.push(saved);
   }

   /**
    * Sets the cell's insets, text range and inner width, paints the cell through paintCell, lays
    * out the cell's blocks, and returns paintInlineBox's answer on whether the pass goes on.
    */
   private boolean layoutCell(TableCell cell, int x, int y, int cellStart, int height, Drawer.DrawState state) {
      int savedTopPadding = state.topPadding;
      // remainingHeight starts as the row's minimum height plus the top inset, and layoutBoxes
      // then subtracts child heights from it.
      state.remainingHeight = state.tableLayout.getRowMinHeight(state.cellIndex);
      state.remainingHeight += cell.getTopPadding() + cell.getTopMargin();
      // rightPad holds the left-side inset and is the x shift given to the cell's content below;
      // leftPad holds the right-side inset. For example, width 200 with insets 10 and 6 gives a
      // content width of 184.
      state.rightPad = cell.getLeftPadding() + cell.getLeftMargin();
      state.leftPad = cell.getRightPadding() + cell.getRightMargin();
      int topInset = cell.getTopPadding() + cell.getTopMargin();
      state.cellStart = cellStart;
      state.cellEnd = cell.length() + cellStart;
      state.width = cell.width() - state.rightPad - state.leftPad;
      boolean savedFirstBox = state.isFirstBox;
      boolean savedLastBox = state.isLastBox;
      // cellOverflows marks a cell whose bottom reaches or passes the clip bottom in document y.
      state.cellOverflows = y + height >= state.clipRect.bottom + state.rangeHeight;
      this.drawCallback.paintCell(state, cell, x - this._scrollX, y, cellStart, height);
      // The top inset is added to topPadding only while the content is laid out, and layoutBoxes
      // may clear it. The saved value is put back afterwards, along with the first and last box
      // flags that the walk overwrote.
      state.topPadding += topInset;
      this.layoutBoxes(cell, x + state.rightPad, y, cellStart, state);
      state.isFirstBox = savedFirstBox;
      state.isLastBox = savedLastBox;
      state.topPadding = savedTopPadding;
      return this.drawCallback.paintInlineBox(cell, x - this._scrollX, y, cellStart, height, state);
   }

   /**
    * Starts one layout pass. It does nothing unless lineEnd > startIndex, and it runs the walk
    * only when scrollHelper reports the range as detached.
    */
   @Override
   protected void layoutFrom(int offsetX, int offsetY, int startIndex, int clipTop, int clipHeight, int lineEnd, Drawer.RenderListener drawCallback, boolean atPageEnd) {
      assert drawCallback != null;
      if (lineEnd > startIndex) {
         this.layoutCounter = 0;
         this.maxCharPos = lineEnd;
         this.checkCacheValidity();
         this.resetRunState();
         this.pdfPath.reset();
         this.tableSelection = null;
         // The table selection is kept only when paths are enabled, a view exists, and its
         // selection is non-empty with its start before its end.
         if (this.pathEnabled && this.view != null && !this.view.getTableSelection().isEmpty()) {
            this.tableSelection = this.view.getTableSelection();
            this._selectionStart = this.tableSelection.getStart();
            this._selectionEnd = this.tableSelection.getEnd();
            if (this._selectionStart >= this._selectionEnd) {
               this.tableSelection = null;
            }
         }

         this.rectDrawer = null;
         if (this.view != null && !this.view.getHighlightRange().isEmpty()) {
            this.rectDrawer = this.view.getHighlightRange();
            this.viewCallback = this.rectDrawer;
            this.highlightStart = this.rectDrawer.getStart();
            this.highlightEnd = this.rectDrawer.getEnd();
         }

         this.currentLine = null;
         this.elementHighlight.reset();
         this._scrollX = 0;
         if (this.scrollHelper.isDetached(startIndex, lineEnd - startIndex)) {
            // drawCallback is replaced only when the walk actually runs; otherwise the previous
            // listener stays in place.
            this.drawCallback = drawCallback;
            if (this.columnBreaks != null) {
               this.initColumnBreaks(startIndex);
            }

            this.layoutBoxRange(offsetX, offsetY, startIndex, clipTop, clipHeight, atPageEnd);
            this.resetRunState();
            this.tableSelection = null;
         }
      }
   }

   /**
    * Runs a page-end pass from the document start, with a clip that starts at y and is one
    * visible-bounds height tall. It reports to floatBox while holding the box master's monitor.
    */
   @Override
   public void drawSelection(int x, int y, int index, int lineEnd, LayoutState layoutState, Integer tag) {
      this.checkCacheValidity();
      this.floatBox.init(layoutState, tag, x, y, this.scrollHelper.getRangeHeight(0, index));
      synchronized (this.scrollHelper.getBoxMaster()) {
         this.layoutFrom(0, 0, 0, y, this.visibleBounds.height(), lineEnd, this.floatBox, true);
      }
   }

   /**
    * Lays out from the cursor to endIndex with positionBox as the listener and a clip 100000
    * pixels tall. When the position is past its paragraph's start, the pass begins one index
    * earlier; for example, position 57 in a paragraph starting at 50 starts at 56.
    */
   @Override
   public void drawCursor(int position, int startIndex, int endIndex, LayoutState layoutState) {
      this.checkCacheValidity();
      synchronized (this.scrollHelper.getBoxMaster()) {
         if (this.scrollHelper.isDetached(startIndex, endIndex - startIndex - 1) && position < endIndex) {
            this.resetRunState();
            this.positionBox.attachTo(layoutState, position);
            this.layoutFrom(0, 0, this._document.getParagraphStart(position, ElementPropertiesType.paragraphProperties) < position ? position - 1 : position, 0, 100000, endIndex,
                  this.positionBox, false);
         }
      }
   }

   /**
    * Any Throwable from the walk is printed and swallowed, so onLayoutEnd is still called; that
    * call has its own try, so its failures never escape.
    */
   private void layoutBoxRange(int offsetX, int offsetY, int startIndex, int clipTop, int clipHeight, boolean atPageEnd) {
      Drawer.DrawState state = new Drawer.DrawState();
      this.setupLayoutState(offsetX, offsetY, startIndex, clipTop, clipHeight, state, atPageEnd);

      try {
         CompositeLayoutNode root = (CompositeLayoutNode) this.scrollHelper.getDocumentBox();
         this.drawCallback.onLayoutStart();
         this.layoutBoxes(root, 0, 0, 0, state);
      } catch (Throwable e) {
         e.printStackTrace();
      }

      try {
         this.drawCallback.onLayoutEnd();
      } catch (Throwable e) {
         // failures while finishing the layout are ignored
      }
   }

   /**
    * Snapshot of the fields each table level overwrites: insets, row and column flags, the current
    * table and its origin, the cell's text range and the borders list. restore hands back the
    * borders list that was current when the snapshot was taken, which layoutTable had replaced
    * with a new one.
    */
   static class SavedState {
      int leftPad;
      int rightPad;
      boolean firstInRow;
      boolean lastInRow;
      boolean firstColumn;
      boolean lastColumn;
      TableLayout table;
      int tableX;
      int tableY;
      int cellStart;
      int cellEnd;
      ArrayList<Drawer.BorderLine> rowPieces;

      public SavedState(Drawer.DrawState state) {
         this.leftPad = state.leftPad;
         this.rightPad = state.rightPad;
         this.firstInRow = state.firstInRow;
         this.lastInRow = state.lastInRow;
         this.firstColumn = state.firstColumn;
         this.lastColumn = state.lastColumn;
         this.table = state.tableLayout;
         this.tableX = state.tableX;
         this.tableY = state.tableY;
         this.cellStart = state.cellStart;
         this.cellEnd = state.cellEnd;
         this.rowPieces = state.borders;
      }

      public void restore(Drawer.DrawState state) {
         state.leftPad = this.leftPad;
         state.rightPad = this.rightPad;
         state.firstInRow = this.firstInRow;
         state.lastInRow = this.lastInRow;
         state.firstColumn = this.firstColumn;
         state.lastColumn = this.lastColumn;
         state.tableLayout = this.table;
         state.tableX = this.tableX;
         state.tableY = this.tableY;
         state.cellStart = this.cellStart;
         state.cellEnd = this.cellEnd;
         state.borders = this.rowPieces;
      }
   }
}
