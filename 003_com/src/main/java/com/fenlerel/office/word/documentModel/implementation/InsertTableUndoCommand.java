/*
 * Inserts an empty table of rows by cols cells at one text position of a TextDocument. apply()
 * inserts one newline per cell plus one, builds a paragraph holder and a span holder per newline
 * from copies of the properties at the insertion point, and then calls redo(). redo() puts those
 * holders into the paragraph and span trees, derives an equal cell width from the section values,
 * and fills the tables tree through nextBeginLevel, insertCellHolder, addRowHolder and
 * addTableHolder, which stack cell, row and table properties on one holder. apply() must run
 * first, because redo() takes its count from the holder lists.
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

	private TextDocument _text;

	private int _position;

	private int _rows;

	private int _cols;

	/**
	 * Filled once by apply() with one holder per inserted newline, in text order; redo() reinserts
	 * these same holders, and _spanHolders must stay the same size.
	 */
	ArrayList<PropertiesHolder> _paragraphHolders = new ArrayList<PropertiesHolder>();

	ArrayList<PropertiesHolder> _spanHolders = new ArrayList<PropertiesHolder>();

	/**
	 * Both rows and cols must be positive; the document is not touched until apply() runs.
	 */
	public InsertTableUndoCommand(TextDocument text, int position, int rows,
			int cols)
	{
		assert (rows > 0);
		assert (cols > 0);
		_text = text;
		_position = position;
		_rows = rows;
		_cols = cols;
	}

	/**
	 * Marks the last cell of a row: the holder gets cell properties and also row properties, both
	 * stamped with the current document version.
	 */
	private TablePropertiesHolder addRowHolder(int position, int tableLevel,
			ElementProperties cellProperties, ElementProperties rowProperties)
	{
		TablePropertiesHolder holder = insertCellHolder(position, tableLevel,
				cellProperties);
		holder._rowPropertiesHolder = new PropertiesHolder(rowProperties,
				_text.getDocument().getDocumentVersion());
		return holder;
	}

	/**
	 * Marks the last cell of the whole table by adding table properties on top of the row and cell
	 * properties.
	 */
	private TablePropertiesHolder addTableHolder(int position, int tableLevel,
			ElementProperties cellProperties, ElementProperties rowProperties,
			ElementProperties tableProperties)
	{
		TablePropertiesHolder holder = addRowHolder(position, tableLevel,
				cellProperties, rowProperties);
		holder._tablePropertiesHolder = new PropertiesHolder(tableProperties,
				_text.getDocument().getDocumentVersion());
		return holder;
	}

	/**
	 * Creates a holder with only cell properties and inserts it into the tables tree; the assert
	 * requires that no tables-tree element already starts at position, so each cell end needs a
	 * fresh position.
	 */
	private TablePropertiesHolder insertCellHolder(int position,
			int tableLevel, ElementProperties cellProperties)
	{
		IElementsTree<TablePropertiesHolder> tree = _text.getTablesTree();
		assert (position != tree.startOf(position));
		TablePropertiesHolder holder = new TablePropertiesHolder();
		holder._tableLevel = tableLevel;
		holder._cellPropertiesHolder = new PropertiesHolder(cellProperties,
				_text.getDocument().getDocumentVersion());
		tree.insert(holder, position);

		return holder;
	}

	private int nextBeginLevel(int position)
	{
		TablePropertiesHolder holder;
		IElementsTree<TablePropertiesHolder> tree = _text.getTablesTree();
		// If the tables tree element covering position begins at position, that holder is reused
		// and its begin level incremented. Otherwise a new holder is inserted one level above the
		// cell start at position.
		if (position == tree.startOf(position))
		{
			holder = tree.get(position);
			holder._beginElementLevel++;
		}
		else
		{
			holder = new TablePropertiesHolder();
			holder._beginElementLevel = _text.getTableLevel(position) + 1;
			tree.insert(holder, position);
		}
		// redo() uses this level as tableLevel for every cell, row and table holder of the new
		// table.
		return holder._beginElementLevel;
	}

	void apply()
	{
		TextDocument impl = _text;
		int position = _position;
		int rows = _rows;
		int cols = _cols;

		int i;

		// Read before the newlines go in, so every new paragraph and span starts from the
		// formatting found at the insertion point.
		ElementProperties paragraphProperties = impl.getProperties(position,
				ElementPropertiesType.paragraphProperties);
		ElementProperties spanProperties = impl.getProperties(position,
				ElementPropertiesType.spanProperties);

		// One newline per cell plus one more; rows 2 and cols 3 give 7.
		int rowCellsWithRows = rows * cols + 1;

		// Inserting \n for cell, row, table
		StringBuffer buf = new StringBuffer();
		for (i = 0; i < rowCellsWithRows; ++i)
		{
			buf.append('\n');
		}
		impl.insertTextInternal(position, buf, false);
		int documentVersion = impl.getDocumentVersion();

		ElementProperties pClone = paragraphProperties.copy();
		ElementProperties sClone = spanProperties.copy();

		ArrayList<PropertiesHolder> pph = _paragraphHolders;
		pph.ensureCapacity(rowCellsWithRows);
		ArrayList<PropertiesHolder> psh = _spanHolders;
		psh.ensureCapacity(rowCellsWithRows);

		for (i = 0; i < rowCellsWithRows; ++i)
		{
			pph.add(new PropertiesHolder(pClone, documentVersion));
			psh.add(new PropertiesHolder(sClone, documentVersion));
		}

		redo();
	}

	@Override
	public void clear()
	{
		_paragraphHolders.clear();
		_spanHolders.clear();
		_text = null;
	}

	@Override
	public void undo()
	{
	}

	@Override
	public void redo()
	{
		int i;
		int position;
		TextDocument impl = _text;
		int rows = _rows;
		int cols = _cols;

		IElementsTree<PropertiesHolder> tt = impl._paragraphsTree;

		IElementsTree<PropertiesHolder> st = impl._spansTree;

		ArrayList<PropertiesHolder> pph = _paragraphHolders;
		ArrayList<PropertiesHolder> psh = _spanHolders;
		int rowCellsWithRows = pph.size();
		assert (psh.size() == rowCellsWithRows);

		position = _position;
		for (i = 0; i < rowCellsWithRows; ++i)
		{
			PropertiesHolder ph = pph.get(i);
			tt.insert(ph, position + i);
			ph = psh.get(i);
			st.insert(ph, position + i);
		}
		int firstCellPosition = position + 1;

		ElementProperties sectionProperties = impl.getProperties(
				firstCellPosition, ElementPropertiesType.sectionProperties);

		// Each of the three section values falls back to the default section when the section at
		// the first cell lacks it.
		IntProperty pageWidth = (IntProperty) sectionProperties
				.getProperty(303);
		if (pageWidth == null)
		{
			pageWidth = (IntProperty) SectionProperties.defaultSection
					.getProperty(303);
		}
		IntProperty leftMargin = (IntProperty) sectionProperties
				.getProperty(306);
		if (leftMargin == null)
		{
			leftMargin = (IntProperty) SectionProperties.defaultSection
					.getProperty(306);
		}
		IntProperty rightMargin = (IntProperty) sectionProperties
				.getProperty(307);
		if (rightMargin == null)
		{
			rightMargin = (IntProperty) SectionProperties.defaultSection
					.getProperty(307);
		}
		// Integer division spreads the width evenly; with values 10000, 1000 and 1000 and cols 4
		// the width is (10000 - 1000 - 1000 + 430) / 4 = 2107.
		int cellWidth = (pageWidth.getValue() - leftMargin.getValue()
				- rightMargin.getValue() + 430)
				/ cols;

		HashMapElementProperties cellPropertiesB = new HashMapElementProperties();

		cellPropertiesB.setProperty(503, new WidthProperty(2, cellWidth));
		// Creates or reuses the tables-tree holder at the first cell position and returns its
		// begin level, which becomes the level of the new table.
		int nextBeginLevel = nextBeginLevel(firstCellPosition);
		int tableLevel = nextBeginLevel;

		position = firstCellPosition;
		// Each row gets cols - 1 plain cell holders and, except the last row, one cell holder that
		// also ends the row. For rows 2 and cols 3 from first cell position f: cells at f+1 and
		// f+2, row end at f+3, cells at f+4 and f+5, and the table holder added below lands at
		// f+6.
		for (i = 0; i < rows; i++)
		{
			for (int j = 0; j < cols - 1; j++)
			{
				insertCellHolder(++position, tableLevel,
						cellPropertiesB.copy());
			}
			if (i < rows - 1)
			{
				addRowHolder(++position, tableLevel,
						cellPropertiesB.copy(),
						EmptyProperties.empty);
			}
		}

		ElementProperties empty = EmptyProperties.empty;
		ElementProperties tableProperties = empty;
		int styleId = DefaultStyles.getOrCreateStyleId("Table Grid",
				_text.getDocument());
		// When no style id is available (-1), the table keeps empty table properties.
		if (styleId != -1)
		{
			// property 0 holds the table style id
			tableProperties = new SingleElementProperties(0, IntProperty.create(styleId));
		}
		// This last holder ends the final cell, the final row and the table at once.
		addTableHolder(++position, tableLevel,
				cellPropertiesB.copy(),
				EmptyProperties.empty, tableProperties);

		// Notifies the paragraph at the final position so it is laid out again.
		int paragraphLength = impl.getElementLength(position,
				ElementPropertiesType.paragraphProperties);

		impl.notifyParagraphsChanged(position, paragraphLength);
	}

}
