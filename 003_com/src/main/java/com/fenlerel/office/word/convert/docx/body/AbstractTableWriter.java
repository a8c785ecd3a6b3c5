/*
 * Streams the tables in a document range as WordprocessingML table markup, opening and closing
 * table, row and cell elements around the paragraphs that a ParagraphWriter writes. writeRange
 * compares each paragraph's table nesting level with the current one. On entering a deeper level
 * it opens a table, its first row and its first cell, and pushes a ColumnGrid that records where
 * that cell, row and table end. After each paragraph it checks the innermost grid's ends to close
 * or advance cells and rows, and it pops finished tables. ColumnGrid also derives the table's
 * column grid from cell widths, so each cell can be given the number of grid columns it spans.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.NamespacedElementWriter;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.TreeSet;

public abstract class AbstractTableWriter extends NamespacedElementWriter
  {
  /**
   * The subclass must assign this before writeRange runs, because the constructor leaves it null
   * and every position lookup goes through it.
   */
  protected ElementRangeSink document;

  protected DocxExportContext context;

  protected ParagraphWriter bodyWriter;

  /**
   * It rises by one for each table opened in writeRange and falls by one for each table closed, in
   * step with the pushes and pops of rowStack.
   */
  protected int nestingLevel; // nesting level of the current row

  /**
   * Holds the state of one open table: the absolute positions where its current cell, current row
   * and whole table end, plus the column boundaries and a cursor over them used while one row's
   * cells are written.
   */
  static class ColumnGrid
    {
    int cellEnd; // ends of the cell,row,table currently on the top of the stack
    int rowEnd;
    int tableEnd;

    TreeSet<Integer> boundaries; // grid boundaries in ascending order

    Iterator<Integer> boundaryIterator; // used when processing cells in a row
    int cursor; // current boundary


    /**
     * Builds the union, over all rows, of each row's running sums of cell widths. For example,
     * rows with widths 2000,3000 and 1000,4000 give 2000 and 5000 from the first row and 1000 and
     * 5000 from the second, so the set is {0,1000,2000,5000}, because duplicates collapse. That
     * makes three columns, 1000, 1000 and 3000 wide.
     */
    public void computeBoundaries(int pos, int nestingLevel, ElementRangeSink sink)
      {
      int tableLength = sink.getTableElementLength(pos, nestingLevel, ElementPropertiesType.tableProperties);
      int tableEnd = pos + tableLength;

      TreeSet<Integer> boundaries = new TreeSet<Integer>();
      boundaries.add(0); // always include the start

      while (pos < tableEnd)
        {
        int rowLength = sink.getTableElementLength(pos, nestingLevel, ElementPropertiesType.tableRowProperties);
        int rowEnd = pos + rowLength;
        int cellBoundary = 0;

        // Calculate cell boundaries
        while (pos < rowEnd)
          {
          int cellLength = sink.getTableElementLength(pos, nestingLevel, ElementPropertiesType.cellProperties);
          int cellEnd = pos + cellLength;

          ElementProperties cellProperties = sink.getTableProperties(pos, nestingLevel, ElementPropertiesType.cellProperties);

          WidthProperty cellWidth = (WidthProperty) cellProperties.getProperty(503);

          // Returning here skips the final assignment, so boundaries stays null for a freshly
          // created grid, and the writers emit neither a tblGrid nor computed spans.
          if (cellWidth == null || cellWidth.getType() == 3)
            {
            // a missing or unsupported cell width leaves the table without a grid
            return;
            }

          cellBoundary += cellWidth.getValue();
          boundaries.add(cellBoundary);


          // Stepping by cells also carries pos to the row end, so the outer loop has no separate
          // row step; this relies on a row's cells exactly covering the row.
          pos = cellEnd;
          } // while cells

        } // while rows

      this.boundaries = boundaries;
      } // computeBoundaries()


    /**
     * Restarts the iterator at the first boundary, 0, so the new row's spans are measured from its
     * left edge. It must run before each row's cells are written, and it does nothing when there
     * is no grid.
     */
    public void beginColumns()
      {
      if (boundaries != null)
        {
        boundaryIterator = boundaries.iterator();
        assert boundaryIterator.hasNext();

        int first = boundaryIterator.next();
        cursor = first;
        }
      }

    // number of grid columns covered by a cell of the given width
    public int columnSpanFor(int width)
      {
      // Calls consume the shared iterator, so they must come left to right within a row, after
      // beginColumns.
      assert (boundaries != null);

      // With {0,1000,2000,5000} and cursor 0, a 2000-wide cell reads 1000, which is below 2000, so
      // span becomes 2; it then stops on 2000 and returns 2. The consumed 2000 becomes the next
      // cell's left edge, and a 3000-wide cell there meets 5000 at once and returns 1.
      int cursorEnd = cursor + width;

      int span = 1;

      while (boundaryIterator.hasNext())
        {
        int boundary = boundaryIterator.next();

        if (boundary < cursorEnd)
          {
          ++span;
          }
        else
          {
          assert (boundary == cursorEnd);
          break;
          }
        }

      cursor = cursorEnd;

      return span;
      }

    }
  protected Stack<ColumnGrid> rowStack;


  /**
   * When the context reports pending content, the writer shares the context's namespaces, default
   * namespace and attributes. Otherwise it declares its own list, with the main WordprocessingML
   * namespace added last as the default.
   */
  public AbstractTableWriter(DocxExportContext context, byte[] openTag)
    {
    super(openTag);

    this.context = context;

    if (!this.context.hasPendingContent())
    {    
      this.namespaces = new LinkedList<XMLNamespace>();
      namespaces.add(new XMLNamespace("ve", "http://schemas.openxmlformats.org/markup-compatibility/2006"));
      namespaces.add(new XMLNamespace("o", "urn:schemas-microsoft-com:office:office"));
      namespaces.add(new XMLNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"));
      namespaces.add(new XMLNamespace("m", "http://schemas.openxmlformats.org/officeDocument/2006/math"));
      namespaces.add(new XMLNamespace("v", "urn:schemas-microsoft-com:vml"));
      namespaces.add(new XMLNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing"));
      namespaces.add(new XMLNamespace("w10", "urn:schemas-microsoft-com:office:word"));
      namespaces.add(new XMLNamespace("wne", "http://schemas.microsoft.com/office/word/2006/wordml"));

      this.namespace = new XMLNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
      namespaces.add(this.namespace);
    }
    else
    {
      this.namespaces = this.context.getNamespaces();
      this.namespace = this.context.getDefaultNamespace();
      this.attributes = this.context.getFieldAttributes();
    }

    this.bodyWriter = new ParagraphWriter(this.context, null);

    this.rowStack = new Stack<ColumnGrid>();
    }


  private void closeTable(XmlWriter writer) throws IOException
    {
    writer.writeClosingTag(DocxTagNames.tblTag);
    }

  private void closeRow(XmlWriter writer) throws IOException
    {
    writer.writeClosingTag(DocxTagNames.trTag);
    }

  private void closeCell(XmlWriter writer) throws IOException
    {
    writer.writeClosingTag(DocxTagNames.tcTag);
    }

  /**
   * Opens a row element that closeRow ends later. Resetting the grid cursor here lets each row's
   * spans be counted from the left edge. The writer must be a DocumentView.
   */
  private void writeRowProperties(XmlWriter writer, ElementProperties properties, ColumnGrid grid) throws OOXMLCanceledException, IOException
    {
    writer.writeStartTag(DocxTagNames.trTag);
    ((DocumentView)writer).writeTableRowProperties(properties);

    grid.beginColumns();
    }

  /**
   * Opens the table element, which closeTable ends later, then writes one gridCol per gap between
   * consecutive boundaries, so n boundaries give n-1 columns. A null set, or a set holding only 0,
   * writes no grid.
   */
  private void writeGrid(XmlWriter writer, ElementProperties properties, TreeSet<Integer> boundaries) throws OOXMLCanceledException, IOException
    {
    writer.writeStartTag(DocxTagNames.tblTag);
    ((DocumentView)writer).writeTableProperties(properties);

    // handle grid boundaries
    if (boundaries != null && boundaries.size() > 1)
      {
      writer.writeStartTag(DocxTagNames.tblGridTag);

      Iterator<Integer> iter = boundaries.iterator();

      int prevBoundary = iter.next().intValue();

      // boundaries.size() - 1 entries
      while (iter.hasNext())
        {
        int boundary = iter.next().intValue();

        writer.writeOpenTagName(DocxTagNames.gridColTag);
        writer.writeIntAttr(DocxTagNames.wTag, boundary - prevBoundary);
        writer.writeEmptyTagEnd();

        prevBoundary = boundary;
        }

      writer.writeClosingTag(DocxTagNames.tblGridTag);
      }
    }

  /**
   * Opens the cell element for closeCell. It passes a grid-derived span only when the table has a
   * grid and the cell has properties and a width; otherwise it writes the properties as stored.
   */
  private void writeCellProperties(XmlWriter writer, ElementProperties properties, ColumnGrid grid) throws OOXMLCanceledException, IOException
    {
    writer.writeStartTag(DocxTagNames.tcTag);

    // Handle the case where the grid could not be fully computed
    if (grid.boundaries == null || properties == null)
      {
      ((DocumentView)writer).writeTableCellProperties(properties);
      return;
      }

    WidthProperty width = (WidthProperty)properties.getProperty(503);

    if (width != null)
      {
      int spanCount = grid.columnSpanFor(width.getValue());

      if (spanCount >= 1)
        ((DocumentView)writer).writeTableCellPropertiesAt(properties, spanCount);
      else // fallback
        ((DocumentView)writer).writeTableCellProperties(properties);
      }
    else // fallback
      ((DocumentView)writer).writeTableCellProperties(properties);
    }

  protected void writeRange(XmlWriter writer, int start, int end) throws OOXMLCanceledException, IOException
    {
    int last = start;
    int total = end - start;

    while (start < end)
      {
      int level = document.getTableLevel(start);

      // When increasing nesting level, new table, row, cell - in this order
      if (level > nestingLevel)
        {
        // A paragraph several levels deeper opens one table, row and cell per missing level,
        // outermost first; all of them start at the same position.
        while (nestingLevel < level)
          {
          ++nestingLevel;

          // table
          ElementProperties table = document.getTableProperties(start, nestingLevel, ElementPropertiesType.tableProperties);
          ColumnGrid grid = new ColumnGrid();

          grid.cellEnd = start + document.getTableElementLength(start, nestingLevel, ElementPropertiesType.cellProperties);
          grid.rowEnd = start + document.getTableElementLength(start, nestingLevel, ElementPropertiesType.tableRowProperties);
          grid.tableEnd = start + document.getTableElementLength(start, nestingLevel, ElementPropertiesType.tableProperties);

          // This must precede writeGrid, which writes the column widths, and writeCellProperties,
          // which turns them into spans.
          grid.computeBoundaries(start, nestingLevel, document);

          writeGrid(writer, table, grid.boundaries);

          // row
          ElementProperties row = document.getTableProperties(start, nestingLevel, ElementPropertiesType.tableRowProperties);
          writeRowProperties(writer, row, grid);

          // cell
          ElementProperties cell = document.getTableProperties(start, nestingLevel, ElementPropertiesType.cellProperties);
          writeCellProperties(writer, cell, grid);

          rowStack.push(grid);
          }
        }

      // Returns the position after the paragraph. The equality tests below need this position to
      // land exactly on cell, row and table ends.
      start = bodyWriter.writeParagraph(start, writer);

      context.reportProgress(start - last, total);
      // Cancellation is checked after every paragraph, so it takes effect between paragraphs.
      context.checkCanceled();

      // close rows and tables
      while (!rowStack.isEmpty())
        {
        ColumnGrid grid = rowStack.peek();

        // When the table at this level ends
        if (start == grid.tableEnd)
          {
          // The last cell
          closeCell(writer);

          // The last row
          closeRow(writer);

          // The last table (at this level)
          closeTable(writer);

          rowStack.pop();

          --nestingLevel;
          continue; // outer tables may end here too
          }

        // When crossing the end of a row
        if (start == grid.rowEnd)
          {
          // Close the current cell
          closeCell(writer);

          // Close the current row
          closeRow(writer);

          // Write a new row and a new cell, which is the next to be read
          // current cell end
          grid.cellEnd = start + document.getTableElementLength(start, nestingLevel, ElementPropertiesType.cellProperties);

          // row end
          grid.rowEnd = start + document.getTableElementLength(start, nestingLevel, ElementPropertiesType.tableRowProperties);

          // next row -> new row and new cell
          ElementProperties row = document.getTableProperties(start, nestingLevel, ElementPropertiesType.tableRowProperties);
          // Only the cell and row ends are refreshed for the row starting here; tableEnd stays as
          // computed when the table opened.
          writeRowProperties(writer, row, grid);

          // write cell properties
          ElementProperties cell = document.getTableProperties(start, nestingLevel, ElementPropertiesType.cellProperties);
          writeCellProperties(writer, cell, grid);
          }
        else if (start == grid.cellEnd)
          {
          // Close the current cell
          closeCell(writer);

          // Starts a new cell in the current row
          grid.cellEnd = start + document.getTableElementLength(start, nestingLevel, ElementPropertiesType.cellProperties);

          // Handle a cell
          ElementProperties cell = document.getTableProperties(start, nestingLevel, ElementPropertiesType.cellProperties);
          writeCellProperties(writer, cell, grid);
          }

        // Only the innermost table is examined, and at most one row or cell step is taken; only
        // table ends cascade outward through continue.
        break;
        }
      }
    }

  }
