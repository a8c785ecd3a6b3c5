package com.fenlerel.office.excel.tableView;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.poi.hssf.a.p;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.v;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.r;

public class AutoFillHelper
{		
	/**
	 * Puts src into the sheet an its own row and column, creating the row if needed, and returns
	 * the cell, or null when either argument is null. With copyStyle, an existing cell keeps its
	 * style and a new cell gets p.getDefaultXfIndex(), so the style carried by src is not used.
	 */
	public static f restoreCell(aj sheetData, CellValueRecordInterface src, boolean copyStyle)
	{
		f sheetCell = null;
		
		if (sheetData != null && src != null)
		{
			final int rownum = src.getRow();
			af row = sheetData.FJ(rownum);
			if (row == null)
			{
				row = sheetData.FG(rownum);
				sheetData.blU().a(rownum, src);
				sheetCell = row.f(src);
				if (copyStyle)
				{
					final short styleNoNone = p.getDefaultXfIndex();
					sheetCell.dk(styleNoNone);
				}				
			}
			else
			{
				sheetCell = row.FF(src.aVU());
				if (sheetCell == null)
				{
					sheetData.blU().a(rownum, src);
					sheetCell = row.f(src);
					if (copyStyle)
					{
						final short styleNoNone = p.getDefaultXfIndex();
						sheetCell.dk(styleNoNone);
					}				
				}
				else
				{
					short styleIndex;
					
					if (copyStyle)
					{
						// read the style before the value record is replaced
						styleIndex = sheetCell.bit();
					}
					else
						styleIndex = 0;
					
					sheetCell.e(src);
					if (copyStyle)
						sheetCell.dk(styleIndex);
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
        
    private aj _sheet = null;
    private an _workbook = null;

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
	public void writeState(DataOutput out) throws IOException
    {
        if (out != null)
        {
            out.writeInt(_type);
        }
    }

    public void readState(DataInput in) throws IOException
    {
        if (in != null)
        {
            int type = in.readInt();
            setType(type);
        }
    }
    
	/*
	 * row == null: the cell an 'index' in column 'column'
	 * otherwise: the cell an column 'index' in row
	 */
	private f getCell(af row, int column, int index)
	{
		f dibCell;
		
		if (row == null)
		{
			row = _sheet.FJ(index);
			if (row == null)
			{
				return null;
			}
			dibCell = row.FF(column);
		}
		else
		{
			dibCell = row.FF(index);
		}
		
		return dibCell;
	}
	
	/**
	 * In a column fill (row null), this looks up or creates row 'index' and uses 'column'. In a
	 * row fill, 'index' is the column. A missing cell is created with newCellType. With reset, an
	 * existing cell of another type passes through blank (3) to newCellType; without reset it is
	 * left as it is.
	 */
	private f getOrCreateCell(af row, int column, int index, int newCellType, boolean reset)
	{
		f dibCell;
		
		if (row == null)
		{
			row = _sheet.FJ(index);
			if (row == null)
			{
				row = _sheet.FG(index);
				dibCell = row.fH(column, newCellType);
				return dibCell;
			}
		}
		else
		{
			column = index;
		}
		
		dibCell = row.FF(column);
		
		if (dibCell == null)
		{
			dibCell = row.fH(column, newCellType);
		}
		else if (reset && dibCell.big() != newCellType)
		{
			// blank the cell first
			dibCell.Eu(3);
			if (newCellType != 3)
			{
				dibCell.Eu(newCellType);
			}
		}
		
		return dibCell;
	}
	
	/**
	 * Fits a line through the numeric run that starts an seedIndex and goes toward stopIndex, and
	 * sets valueCount, slope and intercept. Position n of the run has the value intercept + slope
	 * * n.
	 */
	private void calculateTrend(af row, int column, int seedIndex, int stopIndex)
	{
		f dibCellSeedStart = getCell(row, column, seedIndex);
		
		boolean isSeedStartFormat = false;
		
		final r dataFormat = _workbook.bmp().getDataFormat();
		isSeedStartFormat = HSSFDataFormatter.a(dibCellSeedStart, dataFormat);
		
		// A non-finite seed makes every generated value equal to that seed.
		final double startValue = dibCellSeedStart.bil();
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
			f dibCellCurrent = getCell(row, column, i);
			
			if (dibCellCurrent == null)
			{
				break;
			}
			
			if (dibCellCurrent.big() != 0)
			{
				// a non-numeric cell. stop processing
				break;
			}
			
			final double itemValue = dibCellCurrent.bil();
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
				
				f dibCell = getCell(row, column, i);
				
				aExprLinear += (dibCell.bil() - c_q) * (n - points);
				aExprScaling += (n - points) * (n - points);
			}
			
			// Example: the run 2, 4, 6 gives c = 12, points = 2, c_q = 4, aExprLinear = 4 and
			// aExprScaling = 2, so slope = 2 and intercept = 0. valueCount is an least 2 here, so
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
	private void extendSeries(af row, int column, int index, f dibCellSeedStart, int seedIndex)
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
		// Example: the run 2, 4, 6 with stepCount 3 puts seed 4 (fillIndex 2) an positions 5 and
		// 8, which gives 10 and 16.
		iIndex = valueCount + fillIndex;
	
		final short styleIndex = dibCellSeedStart.bit();
		
		final boolean noFill = _type == TYPE_COPY_VALUES || _type == TYPE_LINEAR;
					
		// limit holds the last target multiplied by direction, so this one test works in both
		// directions.
		while (direction*index <= limit)
		{
			// reset turns a non-numeric target into a numeric cell.
			f dibCell = getOrCreateCell(row, column, index, 0, true); // numeric cell
			index += stepCount;
			c = intercept + slope * iIndex;
			iIndex += valueCount;
			dibCell.ab(c);

			// with copy_values, do not fill the cell with the style, just leave blank style
			if (!noFill)
			{
				dibCell.dk(styleIndex);
			}
			
			_workbook.s(dibCell);
		}
	}
	
	/**
	 * Blanks the existing targets of a missing or empty seed. Missing target cells are not
	 * created.
	 */
	private void clearCells(af row, int column, int index)
	{
		final short styleIndex = p.getDefaultXfIndex();
					
		final boolean noFill = _type == TYPE_COPY_VALUES || _type == TYPE_LINEAR;
				
		while (direction*index <= limit)
		{
			f dibCell = getCell(row, column, index);
			index += stepCount;
			
			if (dibCell != null)
			{
				dibCell.Eu(3); // blank
				
				// with copy_values, do not fill the cell with the style, just leave blank style
				if (!noFill)
				{
					dibCell.dk(styleIndex);
				}
				
				_workbook.s(dibCell);
			}
		}
	}
	
	/**
	 * Copies the seed's record into every target and shifts formula references by the target's
	 * offset from the seed. A seed without a record clears its targets instead.
	 */
	private void copyCells(af row, int column, int index, f dibCellSeedStart, int seedIndex)
	{
		final CellValueRecordInterface aStartCell = dibCellSeedStart.biu();
		if (aStartCell == null)
		{
			clearCells(row, column, index);
			return;
		}
		
		// Both tests must pass: the record is a formula aggregate and the cell has type 2.
		final boolean isFormula = aStartCell instanceof FormulaRecordAggregate && dibCellSeedStart.big() == 2;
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
			sourceRow = row.blw();
			sourceCol = seedIndex;
		}
		
		final int sheetIndex = _workbook.f(_sheet);
		final short externSheetIndex = (short) _workbook.bmp().BT(sheetIndex);
		
		while (direction*index <= limit)
		{
			CellValueRecordInterface aCell = aStartCell.aVX();
			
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
				v.a(formulaProxy, externSheetIndex, row_, col_, false);
			}
			
			aCell.hR(currentRow); // move the copy to the target row
			aCell.aA((short) currentCol); // move the copy to the target column
			
			f dibCellCurrent = restoreCell(_sheet, aCell, isCopyStyle);
			
			_workbook.s(dibCellCurrent);
		}
	}
	
	/**
	 * Walks the seeds of one line. The copy types copy every seed. The other types extend numeric
	 * seeds as a series and copy the rest.
	 */
	private void fillLine(af row, int column)
	{
		final boolean copy = _type == TYPE_COPY_RAW || _type == TYPE_COPY_VALUES;
		
		// forces the trend to be calculated for the first numeric seed
		fillIndex = valueCount;
		
		for (int i = startIndex; i != endIndex; i += direction)
		{
			final int index = i + stepCount;
			
			f dibCellSeedStart = getCell(row, column, i);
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
				switch (dibCellSeedStart.big())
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
	private void applyStyle(af row, int column, int index, short xfIndex)
	{
		while (direction*index <= limit)
		{
			f dibCell = getCell(row, column, index);
			index += stepCount;
			
			if (dibCell != null)
			{
				dibCell.dk(xfIndex);
				_workbook.s(dibCell);
			}
		}
	}
	
	/**
	 * Handles the targets of an existing seed: missing cells are created blank, existing cells
	 * keep their content, and all of them get the seed's style.
	 */
	private void applyStyleToCells(af row, int column, int index, short xfIndex)
	{
		while (direction*index <= limit)
		{
			f dibCell = getOrCreateCell(row, column, index, 3, false); // blank cell
			index += stepCount;
			
			dibCell.dk(xfIndex);
			_workbook.s(dibCell);
		}
	}
	
	private void applyStyleLine(af row, int column)
	{
		final short styleIndex = p.getDefaultXfIndex();
		
		for (int i = startIndex; i != endIndex; i += direction)
		{
			final int currentIndex = i + stepCount;
			f dibCell = getCell(row, column, i);
			
			if (dibCell == null)
			{
				applyStyle(row, column, currentIndex, styleIndex);
			}
			else
			{
				final short pibStyleIndex = dibCell.bit();
				applyStyleToCells(row, column, currentIndex, pibStyleIndex);
			}
		}
	}
			
	/**
	 * r1..r2 and r_index_targent are positions within each row, and c_or_r1..c_or_r2 are the rows
	 * processed. Missing rows are skipped.
	 */
	public void fillColumns(aj sheetData, int r1, int c_or_r1, int r2, int c_or_r2, int r_index_targent)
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
		_workbook = sheetData.getWorkbook();
		
		if (_type == TYPE_FORMATS_ONLY)
		{
			for (int i = c_or_r1; i <= c_or_r2; ++i)
			{
				af row = sheetData.FJ(i);
				if (row != null)
					applyStyleLine(row, 0);
			}
		}
		else
		{
			for (int i = c_or_r1; i <= c_or_r2; ++i)
			{
				af row = sheetData.FJ(i);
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
	public void fillRows(aj sheetData, int r_or_c1, int c1, int r_or_c2, int c2, int c_index_targent)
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
		_workbook = sheetData.getWorkbook();
		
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
