/*
 * Builds and extends the layout tree of a DocumentBoxTree for a span of the document given by a
 * start offset and a length. fill stores the tree, resets the public result flags and descends
 * from the root container: fillTextBox finds where the span begins, grows or splits the paragraph
 * box there or continues an adjacent or enclosing table, then hands whatever is left to
 * fillChildren. fillChildren creates paragraph boxes, and for deeper nesting levels whole tables
 * through createTableBox, fillTableRange and createCellBox. startOffset and _length form a shared
 * cursor that steps advance as content is placed; table code narrows _length to one cell while
 * filling it and then restores it, and clampLength keeps measured elements inside the remaining
 * span.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.view.layout.ContainerLayout;
import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.LayoutIterator;
import com.fenlerel.office.word.view.layout.TableCellLayout;
import com.fenlerel.office.word.view.layout.TableGrid2;
import com.fenlerel.office.word.view.layout.TableGrid2.CellIterator;

public class BoxFiller
  {
  /**
   * Set whenever a paragraph box is created or split; cleared only by fill.
   */
  public boolean needsRefresh;
  /**
   * Length of the span still to place; shrinks as content is added.
   */
  int _length;
  /**
   * Non-null only while fill runs, so every helper must be reached from fill.
   */
  DocumentBoxTree box;
  /**
   * Set when fillChildren builds a nested table inside a TableCellLayout.
   */
  public boolean containsCell;
  /**
   * Set by createCellBox when a cell carries property 519; checked after cells are built to call
   * updateCellMerges.
   */
  private boolean hasEndMark;
  int startOffset;
  /**
   * -1 unless the fill starts in front of a table directly in the root container, then that
   * table's text offset.
   */
  public int startTextOffset;
  /**
   * True when splitParagraph adds text at offset 0 of a paragraph box.
   */
  public boolean startsParagraph;

  public void fill(DocumentBoxTree refBox, int startOffset, int length)
    {
    // Holds refBox's monitor for the whole fill; other code synchronizing on the same tree waits
    // until box is cleared.
    synchronized (refBox)
      {
      this.box = refBox;
      this.startOffset = startOffset;
      this._length = length;
      this.needsRefresh = false;
      this.startsParagraph = false;
      this.startTextOffset = -1;
      this.containsCell = false;
      fillBox();
      this.box = null;
      }
    }

  private void fillBox()
    {
    // The root container is entered at startOffset with nesting level 0 and text offset 0.
    int length = this.startOffset;
    fillTextBox((ContainerLayout)this.box._documentBox, length, 0, 0);
    }

  /**
   * offset is relative to containerBox and textOffset accumulates the iterators' text offsets down
   * the nesting; returns how much of the span was placed inside containerBox.
   */
  private int fillTextBox(ContainerLayout containerBox, int offset, int tableNestingLevel, int textOffset)
    {
    int totalLength = 0;
    LayoutIterator itr = containerBox.findPositionByLength(offset);

    boolean checkPrevious = true;
    int paragraphTextOffset = textOffset + itr.getTextOffset();

    if (itr.hasNext())
      {
      // Makes offset relative to the element the iterator stands on.
      offset -= itr.getTextOffset();

      // First case: startOffset is exactly the start of a cell one level deeper and that cell fits
      // in the remaining span, so fillTableRows inserts cells into a neighbouring table and the
      // iterator moves past what it added.
      int cellLength = this.box._document.getNestedLength(this.startOffset, tableNestingLevel + 1, ElementPropertiesType.cellProperties);

      int rowsLength;
      if ((cellLength <= this._length) &&
          (this.box._document.getNestedStart(this.startOffset, tableNestingLevel + 1, ElementPropertiesType.cellProperties) == this.startOffset) &&
          ((rowsLength = fillTableRows(offset, itr, tableNestingLevel + 1, paragraphTextOffset)) > 0))
        {
        totalLength += rowsLength;
        itr.adjustLength(rowsLength);
        itr.next();
        checkPrevious = false;
        }
      else
        {
        LayoutElement next = itr.peek();

        // A paragraph box is grown or split unless startOffset starts a table one level deeper,
        // which is then left to fillChildren.
        if ((next instanceof LayoutBox))
          {
          if (this.box._document.getNestedStart(this.startOffset, tableNestingLevel + 1, ElementPropertiesType.tableProperties) != this.startOffset)
            {
            totalLength += splitParagraph(containerBox, itr, (LayoutBox)next, offset);
            }
          checkPrevious = false;
          }
        else
          {
          TableGrid2 table;
          if ((next instanceof TableGrid2))
            {
            if (tableNestingLevel == 0)
              {
              // Only a table directly in the root container records startTextOffset.
              this.startTextOffset = itr.getTextOffset();
              }

            table = (TableGrid2)next;
            int length = fillTableOrText(table, offset, tableNestingLevel + 1, paragraphTextOffset);

            itr.adjustLength(length);
            totalLength += length;

            itr.next();
            checkPrevious = false;
            }
          else
            {
            checkPrevious = false;
            }
          }
        }
      }

    // checkPrevious survives only when the iterator is at the container's end; if the last element
    // is a table and the character before startOffset lies in a table one level deeper, filling
    // continues from that table's end.
    if ((checkPrevious) &&
        (itr.hasPrevious()))
      {
      LayoutElement prev = itr.previous();

      if ((prev instanceof TableGrid2))
        {
        int cellLength = clampLength(this.startOffset - 1, tableNestingLevel + 1, ElementPropertiesType.tableProperties);

        if (cellLength > 0)
          {
          TableGrid2 table = (TableGrid2)prev;
          int length = fillTableOrText(table, prev.length(), tableNestingLevel + 1, paragraphTextOffset);
          itr.adjustLength(length);
          totalLength += length;
          }
        }

      // Returns to the end position so fillChildren appends after the table.
      itr.next();
      }

    // What is still unplaced becomes new boxes at the iterator; startOffset and _length are
    // advanced here because fillChildren never moves them.
    if (this._length > 0)
      {
      int rc = fillChildren(containerBox, itr, this.startOffset, tableNestingLevel);
      totalLength += rc;
      this.startOffset += rc;
      this._length -= rc;
      }

    return totalLength;
    }

  /**
   * True when the table has no cell at or after startOffset, or when the cell found there ends at
   * or before startOffset.
   */
  private boolean isTableComplete(TableGrid2 tableBox, int tableNestingLevel)
    {
    int tableStart = this.box._document.getNestedStart(this.startOffset, tableNestingLevel, ElementPropertiesType.tableProperties);

    CellIterator itr = (CellIterator)tableBox.iteratorAtOffset(this.startOffset - tableStart);

    if (itr == null)
      {
      itr = (CellIterator)tableBox.getEndPosition();

      if ((itr == null) ||
          (!itr.hasNext()))
        {
        return true;
        }

      }

    int rowStart = itr.getTextOffset() + tableStart;
    return rowStart + clampLength(rowStart, tableNestingLevel, ElementPropertiesType.cellProperties) <= this.startOffset;
    }

  /**
   * First continues the cell at the iterator if it extends past startOffset, then appends new rows
   * and cells up to the table's end or the span's end, whichever comes first.
   */
  private int fillTable(TableGrid2 tableBox, int offset, int tableNestingLevel, int textOffset)
    {
    int totalLength = 0;

    CellIterator itr = (CellIterator)tableBox.iteratorAtOffset(offset);

    if (itr == null)
      {
      itr = (CellIterator)tableBox.getEndPosition();
      }

    // The table's document start, used as the base that turns cell text offsets into document
    // offsets.
    int tableLength = this.box._document.getNestedStart(this.startOffset, tableNestingLevel, ElementPropertiesType.tableProperties);

    if ((itr != null) && (itr.hasNext()))
      {
      int cellStart = itr.getTextOffset() + tableLength;

      int cellLength = clampLength(cellStart, tableNestingLevel, ElementPropertiesType.cellProperties);

      if (this.startOffset < cellStart + cellLength)
        {
        ContainerLayout tableCell = (ContainerLayout)itr.nextCell();

        int l0 = this._length;
        // Narrows _length to the rest of this cell, then restores it minus what was used: cell at
        // 100 length 20, startOffset 110, _length 50 gives the cell 10, and filling 10 leaves
        // _length 40.
        this._length = (cellLength + cellStart - this.startOffset);

        int filled = fillTextBox(tableCell, this.startOffset - cellStart, tableNestingLevel, textOffset);

        this._length = (l0 - filled);
        itr.adjustLength(filled);
        totalLength += filled;
        }
      }

    if (this._length > 0)
      {
      int offsNow = this.startOffset;

      this.hasEndMark = false;

      int offsEnd = clampLength(tableLength, tableNestingLevel, ElementPropertiesType.tableProperties) + tableLength;

      if (offsEnd > this.startOffset + this._length)
        {
        offsEnd = this.startOffset + this._length;
        }

      while (offsNow < offsEnd)
        {
        int rowLength = clampLength(offsNow, tableNestingLevel, ElementPropertiesType.tableRowProperties);

        int prevRowStart = this.box._document.getNestedStart(offsNow, tableNestingLevel, ElementPropertiesType.tableRowProperties);
        // A row starting here that is not the table's first row needs a new grid row before its
        // cells.
        if ((prevRowStart != tableLength) &&
            (prevRowStart == offsNow))
          {
          tableBox.splitRow();
          }

        int rowEnd = offsNow + rowLength;

        if (rowEnd > offsEnd)
          {
          rowEnd = offsEnd;
          }

        while (offsNow < rowEnd)
          {
          int cellLength = clampLength(offsNow, tableNestingLevel, ElementPropertiesType.cellProperties);

          int l0 = this._length;
          // startOffset and offsNow advance together, so setting _length to the cell length makes
          // clampLength inside createCellBox stop at this cell's end.
          this._length = cellLength;

          TableCellLayout cellBox = createCellBox(offsNow, tableNestingLevel);
          int rc = cellBox.length();
          offsNow += rc;

          this._length = (l0 - rc);

          this.startOffset += rc;
          totalLength += rc;

          tableBox.addCell(cellBox);

          CellIterator p = tableBox.getPositionOf(cellBox);

          if (p != null)
            {
            p.adjustLength(rc);
            }
          }

        // Rows are split only between rows, never after the last one.
        if (rowEnd < offsEnd)
          {
          tableBox.splitRow();
          }
        }

      // Merges are recomputed only when some new cell carried property 519.
      if (this.hasEndMark)
        {
        tableBox.updateCellMerges(tableLength, tableNestingLevel, this.box._document);

        this.hasEndMark = false;
        }

      }

    return totalLength;
    }

  /**
   * Appends cells through fillTable when the table is complete at startOffset, and otherwise
   * descends into the cell at offset.
   */
  private int fillTableOrText(TableGrid2 tableBox, int offset, int tableNestingLevel, int textOffset)
    {
    int totalLength = 0;

    boolean checkPrevious = true;

    if (isTableComplete(tableBox, tableNestingLevel))
      {
      totalLength += fillTable(tableBox, offset, tableNestingLevel, textOffset);
      }
    else
      {
      LayoutIterator itr = tableBox.iteratorAtOffset(offset);
      int paragraphTextOffset = textOffset + itr.getTextOffset();

      if (itr.hasNext())
        {
        offset -= itr.getTextOffset();

        ContainerLayout cell = (ContainerLayout)itr.next();
        int filled = fillTextBox(cell, offset, tableNestingLevel, paragraphTextOffset);

        itr.adjustLength(filled);
        totalLength += filled;
        checkPrevious = false;
        }

      // At the table's end, the last cell is continued if the character before startOffset lies in
      // a cell at this level.
      if ((checkPrevious) &&
          (itr.hasPrevious()))
        {
        LayoutElement cell = itr.previous();

        assert ((cell instanceof ContainerLayout));

        int cellLength = clampLength(this.startOffset - 1, tableNestingLevel, ElementPropertiesType.cellProperties);
        if (cellLength > 0)
          {
          totalLength += fillTextBox((ContainerLayout)cell, cell.length(), tableNestingLevel, paragraphTextOffset);
          itr.adjustLength(totalLength);
          }

        itr.next();
        }

      // Anything left becomes new cells at the iterator; fillTableRange does not move startOffset
      // or _length, hence the updates here.
      if (this._length > 0)
        {
        tableBox.setInsertPosition((CellIterator)itr);
        int filled = fillTableRange(tableBox, this.startOffset, tableNestingLevel);
        this.startOffset += filled;
        this._length -= filled;
        totalLength += filled;
        }

      }

    return totalLength;
    }

  /**
   * Grows the paragraph box at the insertion point by the inserted paragraph text and, when the
   * insertion lands inside it, moves the tail into a new box after it; returns the length added.
   */
  private int splitParagraph(LayoutElement containerBox, LayoutIterator itr, LayoutBox box, int offset)
    {
    DocumentModelCore d = this.box._document;
    int split = 0;
    int paragraphLength;
    // Uses the paragraph covering the previous character, less one; at document start, or when
    // that yields 0, the paragraph at startOffset is used instead.
    if (this.startOffset > 0)
      {
      paragraphLength = d.getLength(this.startOffset - 1, ElementPropertiesType.paragraphProperties) - 1;
      }
    else
      {
      paragraphLength = 0;
      }

    if (paragraphLength == 0)
      {
      paragraphLength = d.getLength(this.startOffset, ElementPropertiesType.paragraphProperties);
      }

    boolean endsInBox = true;
    // Text beyond the span is not placed here; endsInBox records whether the whole paragraph fit.
    if (paragraphLength > this._length)
      {
      paragraphLength = this._length;
      endsInBox = false;
      }

    if (paragraphLength > 0)
      {
      box.setLength(box.length() + paragraphLength);

      if (offset == 0)
        {
        this.startsParagraph = true;
        }

      this.startOffset += paragraphLength;
      this._length -= paragraphLength;
      split += paragraphLength;
      offset += paragraphLength;
      itr.adjustLength(paragraphLength);
      itr.peek();
      }

    assert (offset < box.length());

    // Example: a box of length 10 at offset 4 with 3 inserted grows to 13 and offset becomes 7;
    // the split keeps 7 in box and puts 6 in newBox.
    if ((offset > 0) &&
        ((this._length > 0) || (endsInBox)))
      {
      synchronized (containerBox)
        {
        LayoutBox newBox = new LayoutBox();

        newBox.setLength(box.length() - offset);
        box.setLength(offset);

        // The tail's length is taken out of the iterator's bookkeeping before newBox is inserted,
        // then the iterator steps back one place.
        itr.adjustLength(-newBox.length());
        itr.next();
        itr.add(newBox);
        itr.previous();

        this.needsRefresh = true;
        }
      }

    return split;
    }

  private TableGrid2 createTableBox(int offset, int level)
    {
    TableGrid2 tableBox = new TableGrid2();
    fillTableRange(tableBox, offset, level);
    return tableBox;
    }

  /**
   * Appends whole rows of new cells for the table at offset, its length clamped to the remaining
   * span, updating cell merges when any cell had property 519; returns the length placed.
   */
  private int fillTableRange(TableGrid2 tableBox, int offset, int level)
    {
    int totalLength = 0;
    this.hasEndMark = false;
    int tableLength = clampLength(offset, level, ElementPropertiesType.tableProperties);

    int offs = offset;
    while (offs < offset + tableLength)
      {
      int rowLength = clampLength(offs, level, ElementPropertiesType.tableRowProperties);
      int rowEnd = offs + rowLength;

      while (offs < rowEnd)
        {
        TableCellLayout cellBox = createCellBox(offs, level);
        int cellLength = cellBox.length();
        offs += cellLength;
        totalLength += cellLength;
        tableBox.addCell(cellBox);
        }

      if (offs < offset + tableLength)
        {
        tableBox.splitRow();
        }
      }

    if (this.hasEndMark)
      {
      tableBox.updateCellMerges(offset, level, this.box._document);
      }

    return totalLength;
    }

  private TableCellLayout createCellBox(int offset, int level)
    {
    TableCellLayout cellBox = new TableCellLayout();

    if (this.box._document.getNestedProperties(offset, level, ElementPropertiesType.cellProperties).getProperty(519) != null)
      {
      this.hasEndMark = true;
      }

    // Content is built from the cell's first position; callers read cellBox.length() afterwards as
    // the cell length.
    LayoutIterator itr = cellBox.findPositionByLength(0);
    fillChildren(cellBox, itr, offset, level);
    return cellBox;
    }

  /**
   * Appends boxes from offset, a table where the document nesting level is deeper than
   * tableNestingLevel and a paragraph box otherwise; returns the length covered.
   */
  private int fillChildren(LayoutElement box, LayoutIterator itr, int offset, int tableNestingLevel)
    {
    DocumentModelCore d = this.box._document;

    // At top level the limit is the remaining span; inside a table it is the cell at offset,
    // clamped to that span.
    int rcMaxZ = this.startOffset + this._length - offset;

    if (tableNestingLevel > 0)
      {
      rcMaxZ = clampLength(offset, tableNestingLevel, ElementPropertiesType.cellProperties);
      }

    int offs = offset;
    while (offs < offset + rcMaxZ)
      {
      int nesting_level = d.getNestingLevel(offs);

      if (nesting_level > tableNestingLevel)
        {
        this.containsCell |= (box instanceof TableCellLayout);

        // createTableBox recurses through fillTableRange and createCellBox to build the whole
        // nested table.
        LayoutElement tableBox = createTableBox(offs, tableNestingLevel + 1);

        itr.add(tableBox);
        offs += tableBox.length();
        }
      else
        {
        int len = clampParagraphLength(offs, ElementPropertiesType.paragraphProperties);

        LayoutBox paragraph = new LayoutBox();
        paragraph.setLength(len);
        itr.add(paragraph);
        this.needsRefresh = true;
        offs += len;
        }

      }

    return offs - offset;
    }

  /**
   * Cuts a nested element's length so it ends no later than startOffset + _length: startOffset 50,
   * _length 10 and an element at 55 of length 20 give 5.
   */
  private int clampLength(int offset, int level, ElementPropertiesType type)
    {
    int length = this.box._document.getNestedLength(offset, level, type);
    if (offset + length > this.startOffset + this._length)
      {
      length = this.startOffset + this._length - offset;
      }
    return length;
    }

  private int clampParagraphLength(int offset, ElementPropertiesType type)
    {
    int length = this.box._document.getLength(offset, type);
    if (offset + length > this.startOffset + this._length)
      {
      length = this.startOffset + this._length - offset;
      }
    return length;
    }

  /**
   * Inserts cells for a span starting at a cell start into the table beside the insertion point,
   * the one that follows it or else the one just before it; returns 0 when neither is a table.
   */
  private int fillTableRows(int offset, LayoutIterator itr, int level, int paragraphStart)
    {
    LayoutElement prevTmp = itr.peek();

    TableGrid2 table;
    // tableAtStart means the next element is not a table, so cells are appended to the end of the
    // preceding table.
    boolean tableAtStart = !(prevTmp instanceof TableGrid2);
    boolean needsSplit = (!tableAtStart) && (this.startOffset == paragraphStart);

    if (!tableAtStart)
      {
      table = (TableGrid2)prevTmp;
      }
    else if (itr.hasPrevious())
      {
      LayoutElement temp = itr.previous();
      if (!(temp instanceof TableGrid2))
        {
        // Restores the iterator before reporting nothing placed.
        itr.next();
        return 0;
        }
      table = (TableGrid2)temp;
      }
    else
      {
      return 0;
      }

    LayoutIterator prev = null;
    TableCellLayout item;

    int cellIndex;
    // Appending goes after the last cell; otherwise cells go in front of the cell at startOffset.
    if (tableAtStart)
      {
      cellIndex = table.getCellCount();
      }
    else
      {
      prev = table.iteratorAtOffset(this.startOffset - paragraphStart);

      cellIndex = table.getCellIndex((TableCellLayout)prev.next());
      }

    // cellOffset starts at the cell holding the span's last character.
    int cellOffset = this.startOffset + this._length - 1;
    cellOffset = this.box._document.getNestedStart(cellOffset, level, ElementPropertiesType.cellProperties);

    int cellLength = this.box._document.getNestedLength(cellOffset, level, ElementPropertiesType.cellProperties);

    int length = this._length;

    boolean needsMerges = false;

    // cells are inserted from the last one backwards
    while (length >= cellLength)
      {
      // Example: startOffset 100, _length 30, last cell at 120 of length 10 gives cellStart 120
      // and leaves 20; the next cell is the one containing 119. Inserting each at the same
      // cellIndex leaves them in document order.
      int cellStart = this.startOffset + length - cellLength;

      length -= cellLength;

      item = createCellBox(cellStart, level);
      int rowLength = this.box._document.getNestedLength(cellStart, level, ElementPropertiesType.tableRowProperties);

      needsMerges |= this.box._document.getNestedProperties(cellStart, level, ElementPropertiesType.cellProperties).getProperty(519) != null;

      boolean hasSplit = false;

      if (rowLength == cellLength)
        {
        // A cell filling a whole row gets its own row when the row before startOffset has length 1
        // or the span starts at paragraphStart in front of a following table.
        if ((this.box._document.getNestedLength(this.startOffset - 1, level, ElementPropertiesType.tableRowProperties) == 1) || (needsSplit))
          {
          hasSplit = true;
          }
        }

      // splitPrev is the preceding cell's row index only for whole-row cells that do not get their
      // own row, else -1.
      int splitPrev = hasSplit ? -1 : (rowLength != cellLength) ? -1 : table.findRowIndex(cellIndex - 1);

      table.resetForAdd(cellIndex, item, hasSplit, splitPrev);

      cellOffset = this.box._document.getNestedStart(cellOffset - 1, level, ElementPropertiesType.cellProperties);
      cellLength = this.box._document.getNestedLength(cellOffset, level, ElementPropertiesType.cellProperties);
      }

    if (needsMerges)
      {
      table.updateCellMerges(paragraphStart, level, this.box._document);
      }

    // The whole remaining span is reported placed and _length zeroed, so fillTextBox skips its
    // fillChildren step.
    int rc = this._length;
    this._length = 0;
    return rc;
    }
  }
