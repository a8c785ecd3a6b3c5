/*
 * Base writer that turns a document range into WordprocessingML with nested tables. The
 * constructor sets up namespaces, either its own list or the context's shared ones, and a
 * RunWriter; subclasses point editor and runWriter at a range and call writeTableRange. That
 * method has runWriter write content piece by piece. From the position it returns, it opens
 * tables, rows and cells when the table depth rises and closes them when the position reaches the
 * ends kept in a stack of TableState, one per open table. TableState derives the column grid and
 * each cell's span from cell widths.
 */
package com.fenlerel.office.word.convert.docx.runs;

import com.fenlerel.office.OOXML.writers.PropertyBase;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.TreeSet;

public abstract class SlideGroup extends PropertyBase
{
	protected ExportContext context;
	/**
	 * Number of open tables, incremented with each push and decremented with each pop of
	 * tableStack.
	 */
	protected int tableDepth;
	protected DocumentRangeEditor editor;
	protected RunWriter runWriter;
	protected Stack<TableState> tableStack;
	
	public SlideGroup(ExportContext context, byte[] documentTag)
	{
		super(documentTag);
		this.context = context;
		if (!this.context.hasSharedNamespaces())
		{
			this.namespaces = new LinkedList<XMLNamespace>();
			this.namespaces.add(new XMLNamespace("ve", "http://schemas.openxmlformats.org/markup-compatibility/2006"));
			this.namespaces.add(new XMLNamespace("o", "urn:schemas-microsoft-com:office:office"));
			this.namespaces.add(new XMLNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"));
			this.namespaces.add(new XMLNamespace("m", "http://schemas.openxmlformats.org/officeDocument/2006/math"));
			this.namespaces.add(new XMLNamespace("v", "urn:schemas-microsoft-com:vml"));
			this.namespaces.add(new XMLNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing"));
			this.namespaces.add(new XMLNamespace("w10", "urn:schemas-microsoft-com:office:word"));
			this.namespaces.add(new XMLNamespace("wne", "http://schemas.microsoft.com/office/word/2006/wordml"));
			this.defaultNamespace = new XMLNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			// The default "w" namespace is also added to the list so it is declared with the
			// others.
			this.namespaces.add(this.defaultNamespace);
		}
		else
		{
			this.namespaces = this.context.getNamespaces();
			this.defaultNamespace = this.context.getDefaultNamespace();
			this.additionalNamespaces = this.context.getAdditionalNamespaces();
		}
		this.runWriter = new RunWriter(this.context, null);
		this.tableStack = new Stack<>();
	}
	
	static class TableState
	{
		/**
		 * Sorted cumulative cell widths starting at 0, or null when any cell lacked a usable
		 * width, which turns off the grid and spans.
		 */
		TreeSet<Integer> columnBoundaries;
		Iterator<Integer> boundaryIterator;
		int currentBoundary;
		/**
		 * Absolute text positions at which the current cell, row and table end.
		 */
		int cellEnd;
		int rowEnd;
		int _tableEnd;
		
		public TableState() { }
		
		// Collects the cumulative cell widths of every row; gives up when a cell has no usable width
		public void computeBoundaries(int start, int depth, DocumentRangeEditor docEditor)
		{
			int tableEndPos = start + docEditor.getElementLength(start, depth, ElementPropertiesType.tableProperties);
			
			TreeSet<Integer> boundaries = new TreeSet<Integer>();
			boundaries.add(Integer.valueOf(0));
			
			for (int pos = start; pos < tableEndPos;)
			{
				int rowEndPos = pos + docEditor.getElementLength(pos, depth, ElementPropertiesType.tableRowProperties);
				int colBound = 0;
				
				while (pos < rowEndPos)
				{
					int cellEndPos = pos + docEditor.getElementLength(pos, depth, ElementPropertiesType.cellProperties);
					
					ElementProperties elementProps = docEditor.getProperties(pos, depth, ElementPropertiesType.cellProperties);
					WidthProperty widthProp = (WidthProperty)elementProps.getPropertyIfSet(503);
					
					// Example: a row of cells 2000 and 3000 adds 2000 and 5000; a second row of
					// 1000 and 4000 adds 1000, giving {0, 1000, 2000, 5000}. A width of type 3
					// counts as unusable.
					if ((widthProp != null) && (widthProp.getType() != 3))
					{
						colBound += widthProp.getValue();
						boundaries.add(Integer.valueOf(colBound));
						pos = cellEndPos;
					}
					else
					{
						// Returning here leaves columnBoundaries unset, so a partly built set is
						// never stored.
						return;
					}
				}
			}
			this.columnBoundaries = boundaries;
		}
		
		public void resetIterator()
		{
			// Called at each row start so spans are measured from column 0 again; the first
			// element taken is the 0 that computeBoundaries always adds.
			if (this.columnBoundaries != null)
			{
				this.boundaryIterator = this.columnBoundaries.iterator();
				assert (this.boundaryIterator.hasNext());
				this.currentBoundary = this.boundaryIterator.next().intValue();
			}
		}
		
		// Returns how many grid columns a cell of the given width spans
		public int columnSpan(int columnWidth)
		{
			assert (this.columnBoundaries != null);
			// The iterator consumes boundaries up to and including the cell's right edge, so the
			// next cell continues from there. With {0, 1000, 2000, 5000}, a 1000 cell stops at
			// 1000 for span 1, then a 4000 cell passes 2000 and stops at 5000 for span 2.
			int newBoundary = this.currentBoundary + columnWidth;
			int span = 1;
			while (this.boundaryIterator.hasNext())
			{
				int next = this.boundaryIterator.next().intValue();
				if (next < newBoundary)
				{
					span++;
				}
				else
				{
					assert (next == newBoundary);
					break;
				}
			}
			this.currentBoundary = newBoundary;
			return span;
		}
	}
	
	protected void writeTableRange(XmlWriter output, int start, int end)
	{
		int initialPos = start;
		int rangeLength = end - start;
		
		for (int pos = start; pos < end;)
		{
			int depth = this.editor.getTableDepth(pos);
			// Each new depth level opens a table, its grid, its first row and its first cell
			// before any content is written, so nested tables starting at the same position open
			// one inside the other.
			if (depth > this.tableDepth)
			{
				while (this.tableDepth < depth)
				{
					this.tableDepth += 1;
					
					ElementProperties tableProperties = this.editor.getProperties(pos, this.tableDepth, ElementPropertiesType.tableProperties);
					
					TableState state = new TableState();
					
					state.cellEnd = (pos + this.editor.getElementLength(pos, this.tableDepth, ElementPropertiesType.cellProperties));
					state.rowEnd = (pos + this.editor.getElementLength(pos, this.tableDepth, ElementPropertiesType.tableRowProperties));
					state._tableEnd = (pos + this.editor.getElementLength(pos, this.tableDepth, ElementPropertiesType.tableProperties));
					state.computeBoundaries(pos, this.tableDepth, this.editor);
					
					writeGrid(output, tableProperties, state.columnBoundaries);
					
					writeRowProps(output, this.editor.getProperties(pos, this.tableDepth, ElementPropertiesType.tableRowProperties), state);
					
					writeCellProps(output, this.editor.getProperties(pos, this.tableDepth, ElementPropertiesType.cellProperties), state);
					
					this.tableStack.push(state);
				}
			}
			// writeRange returns the position where it stopped. Progress is reported as the
			// distance covered from start out of the whole range length.
			pos = this.runWriter.writeRange(pos, output);
			this.context.reportProgress(pos - initialPos, rangeLength);
			this.context.checkCancelled();
			// Only the innermost table is checked. After a table is closed the loop repeats for
			// the enclosing one, because an inner table can end exactly where the outer cell, row
			// or table ends.
			while (!this.tableStack.isEmpty())
			{
				TableState state = this.tableStack.peek();
				if (pos == state._tableEnd)
				{
					endCell(output);
					endRow(output);
					endTable(output);
					this.tableStack.pop();
					this.tableDepth -= 1;
				}
				else
				{
					// The row end is tested first because a row ending here also ends its last
					// cell, and both must be closed. The new row's and cell's ends are then
					// measured from this position.
					if (pos == state.rowEnd)
					{
						endCell(output);
						endRow(output);
						state.cellEnd = (pos + this.editor.getElementLength(pos, this.tableDepth, ElementPropertiesType.cellProperties));
						state.rowEnd = (pos + this.editor.getElementLength(pos, this.tableDepth, ElementPropertiesType.tableRowProperties));
						writeRowProps(output, this.editor.getProperties(pos, this.tableDepth, ElementPropertiesType.tableRowProperties), state);
						
						writeCellProps(output, this.editor.getProperties(pos, this.tableDepth, ElementPropertiesType.cellProperties), state);
					}
					else if (pos == state.cellEnd)
					{
						endCell(output);
						state.cellEnd = (pos + this.editor.getElementLength(pos, this.tableDepth, ElementPropertiesType.cellProperties));
						writeCellProps(output, this.editor.getProperties(pos, this.tableDepth, ElementPropertiesType.cellProperties), state);
					}
					break;
				}
			}
		}
	}
	
	private void writeGrid(XmlWriter output, ElementProperties tableGroup, TreeSet<Integer> boundaries)
	{
		// The tbl element stays open here; endTable closes it when the table's end is reached.
		output.startElement(DocxAttributeValues.TBL);
	    ((PropertiesWriter)output).writeTableProps(tableGroup);
	    // With no boundaries, or only the leading 0, no grid is written. Column widths are the
	    // gaps between boundaries: {0, 1000, 2000, 5000} gives 1000, 1000 and 3000.
	    if ((boundaries != null) && (boundaries.size() > 1))
	    {
	      output.startElement(DocxAttributeValues.TBL_GRID);
	      Iterator<Integer> it = boundaries.iterator();
	      int previousColumn = it.next().intValue();
	      while (it.hasNext())
	      {
	        int currentColumn = it.next().intValue();
	        output.startEmptyElement(DocxAttributeValues.GRID_COL);
	        output.writeIntAttribute(DocxAttributeValues.WIDTH, currentColumn - previousColumn);
	        output.endEmptyElement();
	        
	        previousColumn = currentColumn;
	      }
	      output.endElement(DocxAttributeValues.TBL_GRID);
	    }
	}
	
	private void endTable(XmlWriter output) {
		output.endElement(DocxAttributeValues.TBL);
	}
	
	private void writeRowProps(XmlWriter output, ElementProperties rowGroup, TableState state)
	{
		output.startElement(DocxAttributeValues.TR);
		((PropertiesWriter)output).writeTableRowProps(rowGroup);
		state.resetIterator();
	}
	
	private void endRow(XmlWriter output) {
		output.endElement(DocxAttributeValues.TR);
	}
	
	private void writeCellProps(XmlWriter output, ElementProperties cellGroup, TableState state)
	{
		output.startElement(DocxAttributeValues.TC);
		// A span is computed only when the grid is known and the cell has width property 503;
		// every path leaves tc open for endCell.
		if ((state.columnBoundaries != null) && (cellGroup != null))
		{
			WidthProperty widthProp = (WidthProperty)cellGroup.getPropertyIfSet(503);
			if (widthProp != null)
			{
				int span = state.columnSpan(widthProp.getValue());
				if (1 <= span) {
					((PropertiesWriter)output).writeTableCellPropsIndexed(cellGroup, span);
				} else {
					((PropertiesWriter)output).writeTableCellProps(cellGroup);
				}
			}
			else
			{
				((PropertiesWriter)output).writeTableCellProps(cellGroup);
			}
			return;
		}
		((PropertiesWriter)output).writeTableCellProps(cellGroup);
	}
	
	private void endCell(XmlWriter output) {
		output.endElement(DocxAttributeValues.TC);
	}
	
}
