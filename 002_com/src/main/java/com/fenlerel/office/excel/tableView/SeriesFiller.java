package com.fenlerel.office.excel.tableView;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.poi.hssf.comment.q;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.w;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.v;

public class SeriesFiller
{		
	/**
	 * Puts src into the sheet at its own row and column, creating the row if needed, and returns
	 * the cell, or null when either argument is null. With copyStyle, an existing cell keeps its
	 * style and a new cell gets q.byl(), so the style carried by src is not used.
	 */
	public static j putCellValue(am sheetData, CellValueRecordInterface src, boolean copyStyle)
	{
		j sheetCell = null;
		
		if (sheetData != null && src != null)
		{
			final int rownum = src.getRow();
			ai row = sheetData.Lr(rownum);
			if (row == null)
			{
				row = sheetData.Lo(rownum);
				sheetData.bSg().a(rownum, src);
				sheetCell = row.f(src);
				if (copyStyle)
				{
					final short styleNoNone = q.byl();
					sheetCell.dy(styleNoNone);
				}				
			}
			else
			{
				sheetCell = row.Ln(src.bBd());
				if (sheetCell == null)
				{
					sheetData.bSg().a(rownum, src);
					sheetCell = row.f(src);
					if (copyStyle)
					{
						final short styleNoNone = q.byl();
						sheetCell.dy(styleNoNone);
					}				
				}
				else
				{
					short styleIndex;
					
					if (copyStyle)
					{
						// read the style before the value record is replaced
						styleIndex = sheetCell.bOS();
					}
					else
						styleIndex = 0;
					
					sheetCell.e(src);
					if (copyStyle)
						sheetCell.dy(styleIndex);
				}
			}
		}
		
		return sheetCell;
	}
	
    /**
     * One of the TYPE_ constants. Only setType changes it, and writeTo/readFrom persist nothing
     * else.
     */
    public int _type = TYPE_COPY;
    public static final int TYPE_COPY = 0;
    public static final int TYPE_LINEAR = 1;
    public static final int TYPE_FORMATS_ONLY = 2;
    public static final int TYPE_COPY_RAW = 3;
    public static final int TYPE_COPY_VALUES = 4;
	
    /*
     * general fill parameters
     */
    
    private int startIndex = 0;			// start index of the slice used as source for filling
    private int sentinelIndex = 0;		// index just outside the source range, next to the filled area
    private int endIndex = 0;			// exclusive end of the source indices that are walked
    private int stepCount = 0;			// step: how distant are the cells we work with
    private int limit = 0;				// where to stop filling, multiplied by direction
    private int direction = 0;			// +1 or -1, the direction of filling
    
    /*
     * cell fill loop
     */
    private int fillIndex = 0;			// position of the current seed within the trend: 1 for the first seed and up
    private int valueCount = 0;			// number of seed values the trend was computed from
    private double intercept = 0;		// trend line intercept
    private double slope = 0;			// trend line slope
        
    private am _sheet = null;
    private at _workbook = null;

    /**
     * An unknown value leaves _type as it was and returns false, so readFrom keeps the current
     * type on bad input.
     */
    public boolean setType(int type)
    {
    	boolean done = false;
    	
        switch (type)
        {
	        case TYPE_COPY:
	        case TYPE_LINEAR:
	        case TYPE_FORMATS_ONLY:
	        case TYPE_COPY_RAW:
	        case TYPE_COPY_VALUES:
	            this._type = type;
				done = true;
	            break;
	        default:
	            break;
        }
        
        return done;
    }
	
	/**
	 * The stored form is a single int holding the fill type. A null stream writes nothing.
	 */
	public void writeTo(DataOutput out) throws IOException
    {
        if (out != null)
        {
            out.writeInt(_type);
        }
    }

    public void readFrom(DataInput in) throws IOException
    {
        if (in != null)
        {
            int type = in.readInt();
            setType(type);
        }
    }
    
	/*
	 * row == null: the cell at 'index' in column 'column'
	 * otherwise: the cell at column 'index' in row
	 */
	private j getCell(ai row, int column, int index)
	{
		j dibCell;
		
		if (row == null)
		{
			row = _sheet.Lr(index);
			if (row == null)
			{
				return null;
			}
			dibCell = row.Ln(column);
		}
		else
		{
			dibCell = row.Ln(index);
		}
		
		return dibCell;
	}
	
	/**
	 * In a column fill (row null), this looks up or creates row 'index' and uses 'column'. In a
	 * row fill, 'index' is the column. A missing cell is created with newCellType. With reset, an
	 * existing cell of another type passes through blank (3) to newCellType; without reset it is
	 * left as it is.
	 */
	private j getOrCreateCell(ai row, int column, int index, int newCellType, boolean reset)
	{
		j dibCell;
		
		if (row == null)
		{
			row = _sheet.Lr(index);
			if (row == null)
			{
				row = _sheet.Lo(index);
				dibCell = row.gw(column, newCellType);
				return dibCell;
			}
		}
		else
		{
			column = index;
		}
		
		dibCell = row.Ln(column);
		
		if (dibCell == null)
		{
			dibCell = row.gw(column, newCellType);
		}
		else if (reset && dibCell.bOE() != newCellType)
		{
			// blank the cell first
			dibCell.Kc(3);
			if (newCellType != 3)
			{
				dibCell.Kc(newCellType);
			}
		}
		
		return dibCell;
	}
	
	/**
	 * Fits a line through the numeric run that starts at seedIndex and goes toward stopIndex, and
	 * sets valueCount, slope and intercept. Position n of the run has the value intercept + slope
	 * * n.
	 */
	private void calculateTrend(ai row, int column, int seedIndex, int stopIndex)
	{
		j dibCellSeedStart = getCell(row, column, seedIndex);
		
		boolean isSeedStartFormat = false;
		
		final v dataFormat = _workbook.bSH().byd();
		isSeedStartFormat = HSSFDataFormatter.a(dibCellSeedStart, dataFormat);
		
		// A non-finite seed makes every generated value equal to that seed.
		final double startValue = dibCellSeedStart.bOK();
		if (Double.isInfinite(startValue) || Double.isNaN(startValue))
		{
			valueCount = 1;
			slope = 0;
			intercept = startValue;
			return;
		}
		
		double c = startValue;
		
		int i;
		
		// collect the following seed values while they are numeric, finite and formatted alike
		for (i = seedIndex + direction; i != stopIndex; i += direction)
		{
			j dibCellCurrent = getCell(row, column, i);
			
			if (dibCellCurrent == null)
			{
				break;
			}
			
			if (dibCellCurrent.bOE() != 0)
			{
				// a non-numeric cell. stop processing
				break;
			}
			
			final double itemValue = dibCellCurrent.bOK();
			if (Double.isInfinite(itemValue) || Double.isNaN(itemValue))
			{
				// a numeric but non-processable cell value. stop processing
				break;
			}
			
			boolean isItemFormat = false;
			isItemFormat = HSSFDataFormatter.a(dibCellCurrent, dataFormat);
						
			if (isSeedStartFormat != isItemFormat)
			{
				break;
			}
			
			c += itemValue;
		}
		stopIndex = i;
		
		valueCount = (stopIndex - seedIndex) * direction;
		if (valueCount == 1)
		{
			// a single value steps by one in the fill direction
			slope = direction;
			// Position 1 then gives the seed itself. Seed 5 filled forward gives 6, 7, ... and
			// filled backward gives 4, 3, ...
			intercept = c - slope;
			return;
		}
		
		// least squares fit over the positions 1..valueCount
		{
			double points = 0.5 * (valueCount+1);
			double c_q = c/valueCount;
			
			double aExprScaling = 0;
			double aExprLinear = 0;
			
			int n = 0;
			// The first pass checked every cell before stopIndex, and the targets lie outside the
			// source range, so getCell never returns null here.
			for (i = seedIndex; i != stopIndex; i += direction)
			{
				n += 1;
				
				j dibCell = getCell(row, column, i);
				
				aExprLinear += (dibCell.bOK() - c_q) * (n - points);
				aExprScaling += (n - points) * (n - points);
			}
			
			// Example: the run 2, 4, 6 gives c = 12, points = 2, c_q = 4, aExprLinear = 4 and
			// aExprScaling = 2, so slope = 2 and intercept = 0. valueCount is at least 2 here, so
			// aExprScaling is never zero.
			slope = aExprLinear/aExprScaling;
			intercept = c_q - slope*points;
		}
	}

	/**
	 * Writes trend values for one seed into index, index + stepCount, ... up to limit. fillIndex
	 * is the seed's position within its run. Once the run is used up, the next numeric seed starts
	 * a new run, and the trend is computed again up to the sentinel, not endIndex.
	 */
	private void extendSeries(ai row, int column, int index, j dibCellSeedStart, int seedIndex)
	{
		int iIndex;
		double c;
		
		if (fillIndex < valueCount)
		{
			++fillIndex;
		}
		else
		{
			fillIndex = 1;
			calculateTrend(row, column, seedIndex, sentinelIndex);
		}
		// Each further target of a seed lies valueCount positions further along the trend.
		// Example: the run 2, 4, 6 with stepCount 3 puts seed 4 (fillIndex 2) at positions 5 and
		// 8, which gives 10 and 16.
		iIndex = valueCount + fillIndex;
	
		final short styleIndex = dibCellSeedStart.bOS();
		
		final boolean noFill = _type == TYPE_COPY_VALUES || _type == TYPE_LINEAR;
					
		// limit holds the last target multiplied by direction, so this one test works in both
		// directions.
		while (direction*index <= limit)
		{
			// reset turns a non-numeric target into a numeric cell.
			j dibCell = getOrCreateCell(row, column, index, 0, true); // numeric cell
			index += stepCount;
			c = intercept + slope * iIndex;
			iIndex += valueCount;
			dibCell.ah(c);

			// with copy_values, do not fill the cell with the style, just leave blank style
			if (!noFill)
			{
				dibCell.dy(styleIndex);
			}
			
			_workbook.B(dibCell);
		}
	}
	
	/**
	 * Blanks the existing targets of a missing or empty seed. Missing target cells are not
	 * created.
	 */
	private void clearCells(ai row, int column, int index)
	{
		final short styleIndex = q.byl();
					
		final boolean noFill = _type == TYPE_COPY_VALUES || _type == TYPE_LINEAR;
				
		while (direction*index <= limit)
		{
			j dibCell = getCell(row, column, index);
			index += stepCount;
			
			if (dibCell != null)
			{
				dibCell.Kc(3); // blank
				
				// with copy_values, do not fill the cell with the style, just leave blank style
				if (!noFill)
				{
					dibCell.dy(styleIndex);
				}
				
				_workbook.B(dibCell);
			}
		}
	}
	
	/**
	 * Copies the seed's record into every target and shifts formula references by the target's
	 * offset from the seed. A seed without a record clears its targets instead.
	 */
	private void copyCells(ai row, int column, int index, j dibCellSeedStart, int seedIndex)
	{
		final CellValueRecordInterface aStartCell = dibCellSeedStart.bOT();
		if (aStartCell == null)
		{
			clearCells(row, column, index);
			return;
		}
		
		// Both tests must pass: the record is a formula aggregate and the cell has type 2.
		final boolean isFormula = aStartCell instanceof FormulaRecordAggregate && dibCellSeedStart.bOE() == 2;
		// Passed to putCellValue as copyStyle, so with these types each target keeps its own
		// style.
		final boolean isCopyStyle = _type == TYPE_COPY_VALUES || _type == TYPE_LINEAR;
				
		int sourceRow, sourceCol;
		
		if (row == null)
		{
			sourceRow = seedIndex;
			sourceCol = column;
		}
		else
		{
			sourceRow = row.bRH();
			sourceCol = seedIndex;
		}
		
		final int sheetIndex = _workbook.r(_sheet);
		final short externSheetIndex = _workbook.bSH().Ho(sheetIndex);
		
		while (direction*index <= limit)
		{
			CellValueRecordInterface aCell = aStartCell.bBg();
			
			int currentRow, currentCol;
			
			if (row == null) // == column fill
			{
				currentCol = column;
				currentRow = index;
			}
			else
			{
				currentCol = index;
				currentRow = sourceRow;
			}
			
			index += stepCount;
			
			// shift the formula references by the copy offset
			if (isFormula)
			{
				final FormulaRecordAggregate formulaProxy = (FormulaRecordAggregate) aCell;
				// Example: a seed in row 2 copied to row 8 of the same column shifts references by
				// 6 rows and 0 columns.
				final int row_ = currentRow - sourceRow;
				final int col_ = currentCol - sourceCol;
				w.a(formulaProxy, externSheetIndex, row_, col_, false);
			}
			
			aCell.lO(currentRow); // move the copy to the target row
			aCell.aA((short) currentCol); // move the copy to the target column
			
			j dibCellCurrent = putCellValue(_sheet, aCell, isCopyStyle);
			
			_workbook.B(dibCellCurrent);
		}
	}
	
	/**
	 * Walks the seeds of one line. The copy types copy every seed. The other types extend numeric
	 * seeds as a series and copy the rest.
	 */
	private void fillLine(ai row, int column)
	{
		final boolean copy = _type == TYPE_COPY_RAW || _type == TYPE_COPY_VALUES;
		
		// forces the trend to be calculated for the first numeric seed
		fillIndex = valueCount;
		
		for (int i = startIndex; i != endIndex; i += direction)
		{
			final int index = i + stepCount;
			
			j dibCellSeedStart = getCell(row, column, i);
			if (dibCellSeedStart == null)
			{
				clearCells(row, column, index);
				continue;
			}
			
			if (copy)
			{
				copyCells(row, column, index, dibCellSeedStart, i);
			}
			else
			{
				switch (dibCellSeedStart.bOE())
				{
					case 0: // numeric
						extendSeries(row, column, index, dibCellSeedStart, i);
						break;
					default:
						copyCells(row, column, index, dibCellSeedStart, i);
						break;
				}
			}
		}
	}
	
	/**
	 * Handles the targets of a missing seed: existing cells get the given style, and missing cells
	 * stay missing.
	 */
	private void applyStyle(ai row, int column, int index, short xfIndex)
	{
		while (direction*index <= limit)
		{
			j dibCell = getCell(row, column, index);
			index += stepCount;
			
			if (dibCell != null)
			{
				dibCell.dy(xfIndex);
				_workbook.B(dibCell);
			}
		}
	}
	
	/**
	 * Handles the targets of an existing seed: missing cells are created blank, existing cells
	 * keep their content, and all of them get the seed's style.
	 */
	private void applyStyleToCells(ai row, int column, int index, short xfIndex)
	{
		while (direction*index <= limit)
		{
			j dibCell = getOrCreateCell(row, column, index, 3, false); // blank cell
			index += stepCount;
			
			dibCell.dy(xfIndex);
			_workbook.B(dibCell);
		}
	}
	
	private void applyStyleLine(ai row, int column)
	{
		final short styleIndex = q.byl();
		
		for (int i = startIndex; i != endIndex; i += direction)
		{
			final int currentIndex = i + stepCount;
			j dibCell = getCell(row, column, i);
			
			if (dibCell == null)
			{
				applyStyle(row, column, currentIndex, styleIndex);
			}
			else
			{
				final short pibStyleIndex = dibCell.bOS();
				applyStyleToCells(row, column, currentIndex, pibStyleIndex);
			}
		}
	}
			
	/**
	 * r1..r2 and r_index_targent are positions within each row, and c_or_r1..c_or_r2 are the rows
	 * processed. Missing rows are skipped.
	 */
	public void fillRowRange(am sheetData, int r1, int c_or_r1, int r2, int c_or_r2, int r_index_targent)
	{
		if (sheetData == null || r1 > r2 || c_or_r1 > c_or_r2 || r_index_targent == r2)
		{
			return;
		}
		
		if (r_index_targent < r1)
		{
			// Example: r1 = 5, r2 = 7 and target 1 give stepCount -3, endIndex 4 and limit -1.
			// Seed 7 fills 4 and 1, seed 6 fills 3, and seed 5 fills 2.
			startIndex = r2;
			stepCount = r1-startIndex - 1;
			final int outOfBounds = r_index_targent - r1;
			sentinelIndex = r1 - 1;
			endIndex = outOfBounds > stepCount ? outOfBounds + r2 : sentinelIndex;
			limit = -r_index_targent;
			direction = -1;
		}
		else if (r_index_targent > r2)
		{
			// Example: r1 = 2, r2 = 4 and target 10 give stepCount 3, endIndex 5 and limit 10, so
			// seed 2 fills 5 and 8. With target 6, outOfBounds 2 < 3 sets endIndex to 4, so only
			// seeds 2 and 3 fill 5 and 6.
			startIndex = r1;
			stepCount = r2-r1 + 1;
			final int outOfBounds = r_index_targent - r2;
			sentinelIndex = r2 + 1;
			endIndex = outOfBounds < stepCount ? outOfBounds + r1: sentinelIndex;
			limit = r_index_targent;
			direction = 1;
		}
		else
		{
			// the target lies inside the source range: nothing to fill
			return;
		}
		
		// Every helper reads these fields, and they hold values only during this call.
		_sheet = sheetData;
		_workbook = sheetData.Qb();
		
		if (_type == TYPE_FORMATS_ONLY)
		{
			for (int i = c_or_r1; i <= c_or_r2; ++i)
			{
				ai row = sheetData.Lr(i);
				if (row != null)
					applyStyleLine(row, 0);
			}
		}
		else
		{
			for (int i = c_or_r1; i <= c_or_r2; ++i)
			{
				ai row = sheetData.Lr(i);
				if (row != null)
					fillLine(row, 0);
			}
		}
		
		_sheet = null;
		_workbook = null;
	}
	
	/**
	 * c1..c2 and c_index_targent are row numbers within each column, and r_or_c1..r_or_c2 are the
	 * columns. The indices work as in fillRowRange.
	 */
	public void fillColumnRange(am sheetData, int r_or_c1, int c1, int r_or_c2, int c2, int c_index_targent)
	{
		if (sheetData == null || r_or_c1 > r_or_c2 || c1 > c2 || c_index_targent == c2)
		{
			return;
		}
		
		if (c_index_targent < c1)
		{
			startIndex = c2;
			stepCount = c1-startIndex - 1;
			final int outOfBounds = c_index_targent - c1;
			sentinelIndex = c1-1;
			endIndex = outOfBounds > stepCount ? outOfBounds + c2 : sentinelIndex;
			limit = -c_index_targent;
			direction = -1;
		}
		else if (c_index_targent > c2)
		{
			startIndex = c1;
			stepCount = c2-c1 + 1;
			final int outOfBounds = c_index_targent - c2;
			sentinelIndex = c2 + 1;
			endIndex = outOfBounds < stepCount ? outOfBounds + c1: sentinelIndex;
			limit = c_index_targent;
			direction = 1;
		}
		else
		{
			// the target lies inside the source range: nothing to fill
			return;
		}
		
		_sheet = sheetData;
		_workbook = sheetData.Qb();
		
		if (_type == TYPE_FORMATS_ONLY)
		{
			for (int i = r_or_c1; i <= r_or_c2; ++i)
			{
				applyStyleLine(null, i);
			}
		}
		else
		{
			for (int i = r_or_c1; i <= r_or_c2; ++i)
			{
				fillLine(null, i);
			}
		}
		
		_sheet = null;
		_workbook = null;
	}

}
