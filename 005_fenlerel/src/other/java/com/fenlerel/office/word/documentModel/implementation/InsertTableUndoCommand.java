/*
 * Inserts a new table of rows by cols empty cells at a document position. apply() inserts
 * rows*cols+1 newlines and records one paragraph holder and one span holder per newline, all built
 * from the properties at the position, then calls redo(). redo() writes those holders into the
 * paragraphs and spans trees and works out an equal cell width from the section's page width and
 * margins. It then allocates a nesting level at position + 1 and adds tables-tree holders: plain
 * cell holders, a row holder at the end of each row but the last, and a final holder that carries
 * both row and table properties. The first newline stays before the table's begin marker, and the
 * other rows*cols newlines each close one cell.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.EmptyProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.office.word.documentModel.styles.DefaultStyles;

import java.util.ArrayList;

public class InsertTableUndoCommand extends UndoCommand
{
  private static final long serialVersionUID = -8609117272488814541L;

  /**
   * Filled by apply(), one per inserted newline, and written by redo() at position + i. Both lists
   * must have the same size.
   */
  ArrayList<PropertiesHolder> _paragraphHolders;
  ArrayList<PropertiesHolder> _spanHolders;

  private TextDocument _text;
  private int _position;
  private int _rows;
  private int _cols;

  public InsertTableUndoCommand(TextDocument text, int position, int rows, int cols)
  {
    this._paragraphHolders = new ArrayList<PropertiesHolder>();
    this._spanHolders = new ArrayList<PropertiesHolder>();
    this._text = text;
    this._position = position;
    this._rows = rows;
    this._cols = cols;

    // These checks only run when assertions are enabled.
    assert (rows>0);
    assert (cols>0);
  }

  @Override
  public void clear()
  {
    this._paragraphHolders.clear();
    this._spanHolders.clear();
    this._text = null;
  }

  @Override
  public void redo()
  {
    int rows = this._rows;
    int cols = this._cols;
    IElementsTree paragraphsTree = this._text._paragraphsTree;
    IElementsTree spansTree = this._text._spansTree;
    ArrayList<PropertiesHolder> paragraphHolders = this._paragraphHolders;
    ArrayList<PropertiesHolder> spanHolders = this._spanHolders;
    int count = paragraphHolders.size();
    assert (this._spanHolders.size() == count);
    int position = this._position;
    for (int i = 0; i < count; i++)
    {
      paragraphsTree.insertAt(paragraphHolders.get(i), position + i);
      spansTree.insertAt(spanHolders.get(i), position + i);
    }
    // position + 1 is where the table begins. Section properties are read there, and this is where
    // the level marker goes.
    int pos = position + 1;
    ElementProperties sectionProperties = this._text.getPropertiesAt(pos, ElementPropertiesType.sectionProperties);
    // Any page width or margin missing from the section falls back to the default section.
    IntProperty pageWidth = (IntProperty)sectionProperties.getPropertyIfSet(303);
    if (pageWidth == null)
      pageWidth = (IntProperty)SectionProperties.defaultSection.getPropertyIfSet(303);
    IntProperty marginLeft = (IntProperty)sectionProperties.getPropertyIfSet(306);
    if (marginLeft == null)
      marginLeft = (IntProperty)SectionProperties.defaultSection.getPropertyIfSet(306);
    IntProperty marginRight = (IntProperty)sectionProperties.getPropertyIfSet(307);
    if (marginRight == null)
      marginRight = (IntProperty)SectionProperties.defaultSection.getPropertyIfSet(307);
    // Example: page width 12000 with margins of 1000 each and 4 columns gives (12000-2000+430)/4 =
    // 2607, because integer division drops the remainder.
    int cellWidth = (pageWidth.getValue() - marginLeft.getValue() - marginRight.getValue() + 430) / cols;
    HashMapElementProperties cellProperties = new HashMapElementProperties();
    cellProperties.putProperty(503, new WidthProperty(2, cellWidth));
    int level = allocateTableLevel(pos);
    // Example with 2 rows and 3 columns from position p: cells go at p+2 and p+3, a row holder at
    // p+4, cells at p+5 and p+6, and then the table-closing holder at p+7.
    for (int row = 0; row < rows; row++)
    {
      // Each row gets cols-1 plain cell holders. The last row gets no row holder here, because
      // insertRowWithTable closes it.
      for (int col = 0; col < cols - 1; col++)
      {
        pos++;
        insertCell(pos, level, cellProperties.copy());
      }
      if (row < rows - 1)
      {
        pos++;
        insertRow(pos, level, cellProperties.copy(), EmptyProperties.INSTANCE);
      }
    }
    int lastPos = pos + 1;
    ElementProperties emptyProperties = EmptyProperties.INSTANCE;
    // the table gets the "Table Grid" style when the document has one
    int styleId = DefaultStyles.getStyleId("Table Grid", this._text.getOwner());
    // Property 0 is set to the style id when the lookup finds one, otherwise the table gets empty
    // properties.
    ElementProperties tableProperties = styleId != -1 ? new SingleElementProperties(0, IntProperty.create(styleId)) : emptyProperties;
    insertRowWithTable(lastPos, level, cellProperties.copy(), EmptyProperties.INSTANCE, tableProperties);
    // Observers are notified from lastPos for the length of the paragraph run that starts there.
    int length = this._text.getPropertyRunLength(lastPos, ElementPropertiesType.paragraphProperties);
    this._text.notifyParagraphsChanged(lastPos, length);
  }

  @Override
  public void undo()
  {
  }

  void apply()
  {
    int i = 0;
    int position = this._position;
    int rows = this._rows;
    int cols = this._cols;
    ElementProperties paragraphProperties = this._text.getPropertiesAt(position, ElementPropertiesType.paragraphProperties);
    ElementProperties spanProperties = this._text.getPropertiesAt(position, ElementPropertiesType.spanProperties);
    // One newline per cell plus one more that stays before the table.
    int count = rows * cols + 1;
    StringBuffer buffer = new StringBuffer();
    for (int j = 0; j < count; j++)
      buffer.append('\n');
    this._text.insertText(position, buffer, false);
    int version = this._text.getDocumentVersion();
    // One copy of each property set is made and passed to every holder.
    ElementProperties paragraphCopy = paragraphProperties.copy();
    ElementProperties spanCopy = spanProperties.copy();
    ArrayList<PropertiesHolder> paragraphHolders = this._paragraphHolders;
    paragraphHolders.ensureCapacity(count);
    ArrayList<PropertiesHolder> spanHolders = this._spanHolders;
    spanHolders.ensureCapacity(count);
    for (; i < count; i++)
    {
      paragraphHolders.add(new PropertiesHolder(paragraphCopy, version));
      spanHolders.add(new PropertiesHolder(spanCopy, version));
    }
    redo();
  }

  /**
   * Returns the nesting level for the new table at position. If a run already starts there, the
   * begin level of the existing holder is incremented; otherwise a new holder is inserted with a
   * begin level one above the level found before the position.
   */
  private int allocateTableLevel(int position)
  {
    IElementsTree<TablePropertiesHolder> tree = this._text.getTablesTree();
    TablePropertiesHolder holder;
    // If a table run already begins exactly at position, that holder's begin level is raised
    // instead of adding a new boundary.
    if (position == tree.getRunStart(position))
    {
      holder = tree.get(position);
      holder._beginElementLevel++;
    }
    else
    {
      holder = new TablePropertiesHolder();
      holder._beginElementLevel = this._text.getTableStartBefore(position) + 1;
      tree.insertAt(holder, position);
    }
    return holder._beginElementLevel;
  }

  private TablePropertiesHolder insertCell(int position, int level, ElementProperties cellProperties)
  {
    IElementsTree<TablePropertiesHolder> tree = this._text.getTablesTree();
    // A cell holder is only inserted where no run starts yet.
    assert (position != tree.getRunStart(position));
    TablePropertiesHolder holder = new TablePropertiesHolder();
    holder._tableLevel = level;
    // The cell properties are stamped with the owner's current version.
    holder._cellPropertiesHolder = new PropertiesHolder(cellProperties, this._text.getOwner().getVersion());
    tree.insertAt(holder, position);
    return holder;
  }

  private TablePropertiesHolder insertRow(int position, int level, ElementProperties cellProperties, ElementProperties rowProperties)
  {
    TablePropertiesHolder holder = insertCell(position, level, cellProperties);
    holder._rowPropertiesHolder = new PropertiesHolder(rowProperties, this._text.getOwner().getVersion());
    return holder;
  }

  /**
   * This holder closes the table, so it carries cell, row and table properties.
   */
  private TablePropertiesHolder insertRowWithTable(int position, int level, ElementProperties cellProperties, ElementProperties rowProperties, ElementProperties tableProperties)
  {
    TablePropertiesHolder holder = insertRow(position, level, cellProperties, rowProperties);
    holder._tablePropertiesHolder = new PropertiesHolder(tableProperties, this._text.getOwner().getVersion());
    return holder;
  }
}
