package com.fenlerel.office.excel.commands;

import java.util.ArrayList;

import org.apache.poi.hssf.comment.q;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.j;

/**
 * <para>Run representation of a selection.</para>
 * <para>
 * Consecutive cells with the same format index are stored as a single run,
 * traversed row by row and, inside a row, column by column.
 * </para>
 */
public class SelectionRuns
{
	/**
	 * <para>Represents cell position in the sheet plus a style in the cell</para> 
	 */
	class Position
	{
		int _row;
		int _col;
		short formatIndex;
		public Position(int row, int col, short ixfe)
		{
			this._row = row;
			this._col = col;
			this.formatIndex = ixfe;
		}
	}
	
	/**
	 * <para>Run representation</para>
	 * <para>A consequent number of cells with the same style in them.</para> 
	 */
	class Run
	{
		/**
		 * <para>Style of cells of a run.</para>
		 */
		short formatIndex; // style index record
		/**
		 * <para>Number of consequent cells</para> 
		 */
		int _count;
		Run(short ixfe, int cnt)
		{
			formatIndex = ixfe;
			_count = cnt;
		}
	}
	
	/**
	 * <para>Position representation while running over a sequence of runs.</para>
	 */
	class Cursor2
	{
		/**
		 * <para>The position in the first dimension while running over a sequence of runs.</para> 
		 */
		int row;
		/**
		 * <para>The position in the second dimension while running over a sequence of runs.</para> 
		 */
		int col;
		
		/**
		 * <para>The run number used to keep the current position in a run.</para> 
		 */
		int runIndex;
		
		/**
		 * <para>Cells remaining in a run</para> 
		 */
		int remaining;
	}
	
	private int firstRow;
	private int firstCol;
	
	//cached
	private int colCount;
	private int rowCount;
	
	/**
	 * <para>The runs in the same order as the cell traversal. Traversal is linear and in the first dimension is row and in the second dimension is the column.</para>
	 */
	ArrayList<Run> runs = new ArrayList<Run>();
	/**
	 * <para>Running position while iterating this run collection.</para>
	 */
	Cursor2 cursor = new Cursor2();

	/** 
	 * <para>Collect cell area.</para> 
	 */
	public void collectCells(am sheetData, org.apache.poi.hssf.b.b clipRange)
	{
		this.firstRow = clipRange.bDa();
		this.firstCol = clipRange.bCd();
		this.rowCount = clipRange.bDb() - clipRange.bDa() + 1;
		this.colCount = clipRange.bCe() - clipRange.bCd() + 1;
		
		// Example: for range rows 2 to 10, with bSc returning 5, rows 2 to 5 are processed, four
		// rows in all. The remaining five rows become one padding of five times colCount cells of
		// format -1.
		int availRows = sheetData.bSc();
		int rowsToProcess = 
			availRows < clipRange.bDb()? (availRows - clipRange.bDa() >= 0? availRows - clipRange.bDa() + 1: 0) : 
			                           rowCount;
		int availCols = sheetData.bSi();
		int colsToProcess = availCols < clipRange.bCe()? 
		         (availCols - clipRange.bCd() > 0? availCols - clipRange.bCd() : 0) : 
		         colCount;
		
		int xfe;
		q.byl();
		for (int row = 0; row < rowsToProcess; ++row)
		{
			ai r = sheetData.Lr(clipRange.bDa() + row);
			if (r == null)
			{
				// A missing row counts as colCount cells of format -1. This keeps the run total
				// equal to rowCount times colCount.
				if (this.colCount > 0)
					addRun((short)-1, this.colCount);
			}
			else
			{
				for (int c = 0; c < colsToProcess; c++)
				{
					j cell = r.Ln(clipRange.bCd() + c);
					xfe = cell != null? cell.bOS(): -1;
					
					addRun((short)xfe, 1);
				}
				if (this.colCount - colsToProcess > 0)
					addRun((short)-1, this.colCount - colsToProcess);
			}
		}
		
		if (this.rowCount - rowsToProcess > 0)
			addRun((short)-1, (this.rowCount - rowsToProcess)*this.colCount);
		
		this.cursor.col = this.firstCol;
		this.cursor.row = this.firstRow;
		this.cursor.runIndex = 0;
		// With no runs the cursor starts at its end, so isAtEnd is true at once.
		this.cursor.remaining = runs.size() > 0? runs.get(0)._count: 0;
	}

	/** 
	 * <para>Collect row area.</para> 
	 */
	public void collectRows(am sheetData, org.apache.poi.hssf.b.b clipRange)
	{
		assert(clipRange.bTt());
		this.firstRow = clipRange.bDa();
		this.firstCol = 0;
		this.rowCount = clipRange.bDb() - clipRange.bDa() + 1;
		// Rows are stored as a single column, one cell per row.
		this.colCount = 1;
		
		int availRows = sheetData.bSc();
		int rowsToProcess = 
			availRows < clipRange.bDb() ? (availRows - clipRange.bDa() >= 0? availRows - clipRange.bDa() + 1: 0) : 
			                           rowCount;

		short ixfe = -1;
		for (int r = 0; r < rowsToProcess; ++r)
		{
			ai row = sheetData.Lr(clipRange.bDa() + r);
			// Rows that are absent or fail bRM get format -1.
			if (row == null || !row.bRM())
				ixfe = -1;
			else
			{
				q.byl();
				ixfe = row.bRN().bIA();
			}
			
			addRun(ixfe, 1);
		}
		
		if (this.rowCount - rowsToProcess > 0)
			addRun((short)-1, this.rowCount - rowsToProcess);
		
		this.cursor.col = this.firstCol;
		this.cursor.row = this.firstRow;
		this.cursor.runIndex = 0;
		this.cursor.remaining = runs.size() > 0? runs.get(0)._count: 0;
	}

	
	/**
	 * <para>Returns whether running is over.</para>
	 */
	public boolean isAtEnd()
	{
		return cursor.runIndex >= runs.size() && cursor.remaining == 0;
	}
	
	/**
	 * <para>Current running position.</para>
	 */
	public Position current()
	{
		// Valid only while isAtEnd is false; past the last run this index is out of range.
		return new Position(cursor.row, cursor.col, runs.get(cursor.runIndex).formatIndex);
	}

	/**
	 * <para>Advance to the next cursor position.</para>
	 */
	public void advance()
	{
		assert(!isAtEnd());
		++cursor.col;
		if (cursor.col >= firstCol + colCount)
		{
			assert(cursor.col == firstCol + colCount);
			++cursor.row;
			cursor.col = firstCol;
		}
		
		--cursor.remaining;
		
		if (cursor.remaining == 0)
		{
			++cursor.runIndex;
			cursor.remaining = cursor.runIndex < (runs.size()) ? runs.get(cursor.runIndex)._count: 0;
		}
	}
	
	/**
	 * <para>Advances the cursor like advance(), but jumps to the start of the next row
	 * once the column passes maxCol, skipping the rest of the row, and stops
	 * once the row passes maxRow.</para>
	 */
	public void skipCells(int maxCol, int maxRow)
	{
		assert(!this.isAtEnd());
		
		++cursor.col;
		if (cursor.col > maxCol || cursor.col >= firstCol + colCount)
		{
			// Example: with firstCol 0, colCount 5 and maxCol 2, stepping off column 2 takes 2
			// from remaining for columns 3 and 4, plus 1 for the step, so the rest of the row is
			// skipped.
			cursor.remaining -= colCount - (cursor.col - firstCol);
			
			++cursor.row;
			cursor.col = firstCol;
		}
		--cursor.remaining;
		
		if (cursor.row > maxRow)
		{
			cursor.runIndex = runs.size();
			cursor.remaining = 0;
			return;
		}
		
		// remaining can drop below zero when a skip passes several runs. The loop carries the
		// deficit into the following runs until one still has cells left.
		while (cursor.remaining <= 0)
		{
			++cursor.runIndex;
			if (cursor.runIndex >= runs.size())
			{
				cursor.remaining = 0;
				return;
			}
			cursor.remaining += runs.get(cursor.runIndex)._count;
		}
	}


	/**
	 * <para>Add a run to the run collection at the end of it.
	 * A new run is started unless the last run has the same style,
	 * in which case the last run is extended.
	 * </para>
	 * @param formatIndex style to be used to create the new run
	 * @param count number of cells to be presented in the run
	 */
	private void addRun(short formatIndex, int count)
	{
		// Neighbouring cells with equal format merge, even across row ends; a 3 by 2 range of
		// empty cells becomes one run of 6.
		if (runs.size() == 0 || runs.get(runs.size() - 1).formatIndex != formatIndex)
			runs.add(new Run(formatIndex, count));
		else
			runs.get(runs.size() - 1)._count += count;
	}
}
