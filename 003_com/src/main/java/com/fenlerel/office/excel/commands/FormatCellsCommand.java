/*
 * Records one formatting change on a rectangular range of a sheet so that it can be undone,
 * redone, saved and loaded. applyStyle first copies the range's cell style indexes, and row styles
 * when bmT() holds, into CellRangeIterator runs. It then writes the new style into column info
 * records when bmS() holds, then into rows and cells. applyBorderedStyle fits a bordered a_2 style
 * to the range's size before that, and afterwards lets applyChangedStyles pass on the requested
 * values where they differ. undo writes the copied indexes back; redo runs the apply path again,
 * which takes a fresh copy.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.a.m;
import org.apache.poi.hssf.a.p;
import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.usermodel.a_2;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.al;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.c;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.g;

public class FormatCellsCommand extends ExcelUndoCommand
{
	/**
	 * Pairs a position in the column info record list (the index given to BB, not a column number)
	 * with that record's style index before the change. undo writes styleIndex back, using 15 when
	 * it is -1.
	 */
	protected static class ColumnStyleEntry
	{
		protected int columnIndex = -1;
		protected int styleIndex = -1;
		
		protected ColumnStyleEntry(int columnIndex, int styleIndex)
		{
			this.columnIndex = columnIndex;
			this.styleIndex = styleIndex;
		}
	}	//protected static class ColumnStyleEntry
	
	/**
	 * Index from _workbook.f(sheet), turned back into a sheet with FP by undo and redo and written
	 * by save.
	 */
	int _sheetId = 0;	//Sheet id
    private b _selection; //The range with changed formatting
    private c _description = null;

    g _newStyle;	//The style of the range
    private a_2 _requestedStyle;	//The bordered style as requested, before it was applied

    ArrayList<ColumnStyleEntry> _oldColInfoStyles = new ArrayList<ColumnStyleEntry>(); //The old styles of the column info records - for full column selection only
    CellRangeIterator _oldStylesCells;	//The styles of all cells from the range
    CellRangeIterator _oldStylesRows;	//The styles ID's of all rows from the range - for full row selection only
   
    /**
     * Bit flags read by shouldRestoreCell: bit 1 goes with column 0, bit 2 with column 4095, bit 4
     * with row 0 and bit 8 with row 65535. applyChangedStyles sets bits 1 and 2.
     */
    short _bordersToRestore = 0; 
    
    /**
     * Set by each apply call and nulled by clear(), so undo and redo need an apply or a load
     * first.
     */
    private transient an _workbook;

	/**
	 * Has to run before applyStyle changes anything, so that the runs hold the indexes from before
	 * the change. Row runs exist only under bmT(), and a non-null _oldStylesRows is what undo and
	 * shouldRestoreCell test.
	 */
	private void captureSelectionStyles(aj sheet)
	{
		_oldStylesCells = new CellRangeIterator();
		_oldStylesCells.buildRuns(sheet, _selection);
		if (_selection.bmT()) {
			_oldStylesRows = new CellRangeIterator();
			_oldStylesRows.buildColumnRuns(sheet, _selection);
		}
	}

	/**
	 * Gets the requested style as oldStyle and the style actually applied as newStyle. For each al
	 * getter r through y whose values differ, it hands the requested value and the range to a
	 * helper in org.apache.poi.hssf.usermodel.a.b. It does nothing when bmS() holds.
	 */
	private void applyChangedStyles(g oldStyle, g newStyle, aj sheet, b range)
	{
		_description = null;		
		// check for new borders!
		if (!range.bmS()) {			
			// Under bmT() only the r, s, v and w pairs go to helpers, each setting bit 1 or 2. A
			// difference in t/x or u/y instead gives the requested style to the range's first or
			// last row, with FG called when FJ finds no row, and then the method returns early.
			if (range.bmT()) {				
				if (al.r(oldStyle) != al.r(newStyle))
				{
					org.apache.poi.hssf.usermodel.a.b.a(
							al.r(oldStyle), 
							range, sheet, sheet.getWorkbook());
					_bordersToRestore |= 1;
				}
				if (al.s(oldStyle) != al.s(newStyle))
				{
					org.apache.poi.hssf.usermodel.a.b.c(
							al.s(oldStyle), 
							range, sheet, sheet.getWorkbook());
					_bordersToRestore |= 2;
				}
				if (al.v(oldStyle) != al.v(newStyle))
				{
					org.apache.poi.hssf.usermodel.a.b.b(
							al.v(oldStyle), 
							range, sheet, sheet.getWorkbook());
					_bordersToRestore |= 1;
				}
				if (al.w(oldStyle) != al.w(newStyle))
				{
					org.apache.poi.hssf.usermodel.a.b.d(
							al.w(oldStyle), 
							range, sheet, sheet.getWorkbook());
					_bordersToRestore |= 2;
				}

				if (al.t(oldStyle) != al.t(newStyle)
						|| al.x(oldStyle) != al.x(newStyle))
				{
					af row = sheet.FJ(range.aXz());
					if (row == null) {
						row = sheet.FG(range.aXz());
					}
					row.d(oldStyle, null);
				}
				if (al.u(oldStyle) != al.u(newStyle)
						|| al.y(oldStyle) != al.y(newStyle))
				{
					af row = sheet.FJ(range.aXA());
					if (row == null) {
						row = sheet.FG(range.aXA());
					}
					row.d(oldStyle, null);
				}
				return;
			}

			// With neither flag, each of the eight pairs is handled alone and no bits are
			// recorded.
			if (al.r(oldStyle) != al.r(newStyle))
			{
				org.apache.poi.hssf.usermodel.a.b.a(
						al.r(oldStyle), 
						range, sheet, sheet.getWorkbook());
			}
			if (al.s(oldStyle) != al.s(newStyle))
			{
				org.apache.poi.hssf.usermodel.a.b.c(
						al.s(oldStyle), 
						range, sheet, sheet.getWorkbook());
			}
			if (al.t(oldStyle) != al.t(newStyle))
			{
				org.apache.poi.hssf.usermodel.a.b.g(
						al.t(oldStyle), 
						range, sheet, sheet.getWorkbook());
			}
			if (al.u(oldStyle) != al.u(newStyle))
			{
				org.apache.poi.hssf.usermodel.a.b.e(
						al.u(oldStyle), 
						range, sheet, sheet.getWorkbook());
			}
			if (al.v(oldStyle) != al.v(newStyle))
			{
				org.apache.poi.hssf.usermodel.a.b.b(
						al.v(oldStyle), 
						range, sheet, sheet.getWorkbook());
			}
			if (al.w(oldStyle) != al.w(newStyle))
			{
				org.apache.poi.hssf.usermodel.a.b.d(
						al.w(oldStyle), 
						range, sheet, sheet.getWorkbook());
			}
			if (al.x(oldStyle) != al.x(newStyle))
			{
				org.apache.poi.hssf.usermodel.a.b.h(
						al.x(oldStyle), 
						range, sheet, sheet.getWorkbook());
			}
			if (al.y(oldStyle) != al.y(newStyle))
			{
				org.apache.poi.hssf.usermodel.a.b.f(
						al.y(oldStyle), 
						range, sheet, sheet.getWorkbook());
			}
		}
	}
	
	/**
	 * Edge positions whose bit is set always qualify. With no row runs and no column entries every
	 * position qualifies; otherwise only positions whose formatIndex is 0 or more. Example: after
	 * a column-record change, a cell with index -1 is skipped unless it sits in column 0 and bit 1
	 * is set.
	 */
	private boolean shouldRestoreCell(CellRangeIterator.CellPosition pos)
	{			
		if (pos._col == 0 && (_bordersToRestore & 1) != 0) {
			return true;
		}
		if (pos._col == 4095 && 
				(_bordersToRestore & 2) != 0) {
			return true;
		}
		if (pos._row == 0 && (_bordersToRestore & 4) != 0) {
			return true;
		}
		if (pos._row == 65535 && 
				(_bordersToRestore & 8) != 0) {
			return true;
		}
		if (_oldStylesRows == null) {
			if (_oldColInfoStyles.size() <= 0) {
				return true;
			}
		}
		return pos.formatIndex >= 0;
	}

	/**
	 * Reads the layout that save writes, in the same order, then replays the change through
	 * applyBorderedStyle or applyStyle.
	 */
	@Override
	public void load(ExcelViewer activity, an book, RandomAccessFile input) throws IOException
	{
		
		int firstRow, lastRow, firstColumn, lastColumn;
		int sheetId = input.readInt();
		
		firstRow = input.readInt();
		lastRow = input.readInt();
		firstColumn = input.readInt();
		lastColumn = input.readInt();

		aj sheet = book.FP(sheetId);
		
		ExtendedFormatRecord xfrec = null;
		// A length of 0 means there is no XF record. Bytes that fail to parse also leave xfrec
		// null, and the default-style path is taken.
		int nSize = input.readInt();
		if(nSize > 0)
		{
			byte[] arrBytes = new byte[nSize];
			ExtendedFormatRecord xfrecTmp = null;
			try
			{
				input.read(arrBytes, 0, arrBytes.length);
				xfrecTmp = new ExtendedFormatRecord(arrBytes);
			}
			catch(Throwable e)
			{
			}
			
			xfrec = xfrecTmp;
		}
		
		int fSize = input.readInt();
		if(fSize > 0)
		{
			byte[] arrBytes = new byte[fSize];
			FontRecord fontrec = null;
			try
			{
				input.read(arrBytes, 0, arrBytes.length);
				fontrec = new FontRecord(arrBytes);
			}
			catch (Throwable e)
			{
			}
			
			
			// A parsed font is registered with book.c and its index goes into the record through
			// bn. Without one, fY(false) and bn(0) are applied instead.
			if(fontrec != null)
			{
				int pos = book.c(fontrec);
				if(xfrec != null)
				{
					xfrec.bn((short)pos);
				}
			}
			else if(xfrec != null)
			{
				xfrec.fY(false);
				xfrec.bn((short)0);
			}
		}
		else if(xfrec != null)
		{
			xfrec.fY(false);
			xfrec.bn((short)0);
		}

		// Only whether this value is above 0 matters: save writes the string's length here, and
		// readUTF reads its own length prefix.
		int nIndent = input.readInt();
		if (nIndent > 0)
		{
			String strOrigDsc = null;
			try
			{
				strOrigDsc = input.readUTF();
			}
			catch(Throwable e)
			{
			}
			if(strOrigDsc != null)
			{
				// The index comes from this workbook's mT lookup of the saved string, not from the
				// saved record.
				short nIndx = book.bmp().getDataFormat().mT(strOrigDsc);
				if(xfrec != null)
					xfrec.bo(nIndx);
			}
			else if(xfrec != null)
			{
				xfrec.fX(false);
				xfrec.bo((short)0);
			}
			
		}
		else if(xfrec != null)
		{
			xfrec.fX(false);
			xfrec.bo((short)0);
		}
		
		// When save wrote three zero lengths, the style falls back to book.bmm().
		g xf;
		if(xfrec != null)
			xf = book.g(xfrec);
		else 
			xf = book.bmm();
		
		a_2 stdCellStyle = null;
		boolean bIsStyle = input.readBoolean();
		// Mirrors save: the bhU() and bhX() flags, then two ints for each set flag, fed to dg/dh
		// and di/dj in the order bhS, bhT and bhV, bhW were written.
		if(bIsStyle)
		{
			boolean bTopBottom = input.readBoolean();
			boolean bLeftRight = input.readBoolean();
			
			stdCellStyle = new a_2(xf, bTopBottom, bLeftRight);
			
			if(bTopBottom)
			{
				stdCellStyle.dg((short)input.readInt());
				stdCellStyle.dh((short)input.readInt());
			}
			if(bLeftRight)
			{
				stdCellStyle.di((short)input.readInt());
				stdCellStyle.dj((short)input.readInt());
			}
		}
		
		c srcsp = null;
		boolean bHasSplitPane = input.readBoolean();
		
		if(bHasSplitPane)
		{
			c thisFreezeDescription = null;
			try
			{
				thisFreezeDescription = new c();
				thisFreezeDescription.e(input);
				srcsp = thisFreezeDescription;
			}
			catch(Throwable e)
			{
			}
		}
		
		if(bIsStyle)
			applyBorderedStyle(stdCellStyle, sheet, new b(firstRow, lastRow, firstColumn, lastColumn));
		else
			applyStyle(xf, sheet, new b(firstRow, lastRow, firstColumn, lastColumn), srcsp);
	}
	
    /**
     * Keeps the request for redo. A single cell gets it unchanged. A larger range gets a new a_2
     * on bmm(), its two flags set by whether the range spans several rows and several columns,
     * copied from the request with d. For several columns, by/bz take bhV and dn/do__2 take bhW;
     * for several rows, bA/bB take bhS and dp/dq take bhT. Example: rows 2..5 in column 1 build
     * a_2(bmm(), true, false) and set only bA, bB, dp and dq.
     */
    public void applyBorderedStyle(a_2 stdCellStyle, aj sheet, b range) {
        a_2 actualStyle = null;
        _requestedStyle = stdCellStyle;
        if (range.aWD() == range.aWE() && range.aXz() == range.aXA()) {
            actualStyle = stdCellStyle;
        } else {
            actualStyle = new a_2(sheet.getWorkbook().bmm(),
                            range.aXz() != range.aXA(), range.aWD() != range.aWE());
            actualStyle.d(stdCellStyle);
            if (range.aWD() != range.aWE()) {
                actualStyle.by(stdCellStyle.bhV());
                actualStyle.bz(stdCellStyle.bhV());
                actualStyle.dn(stdCellStyle.bhW());
                actualStyle.do__2(stdCellStyle.bhW());
            }
            if (range.aXz() != range.aXA()) {
                actualStyle.bA(stdCellStyle.bhS());
                actualStyle.bB(stdCellStyle.bhS());
                actualStyle.dp(stdCellStyle.bhT());
                actualStyle.dq(stdCellStyle.bhT());
            }
        }
        // The order matters: applyStyle copies the old styles and writes actualStyle everywhere
        // first, and then the requested values go in where they differ.
        applyStyle(actualStyle, sheet, range, null);
        applyChangedStyles(stdCellStyle, actualStyle, sheet, range);
    }

    /**
     * bChangeRows starts true, so a range with neither bmS() nor bmT() gets missing rows and cells
     * created. The column branch turns creation off, and so does the row pass once it finishes.
     */
    public void applyStyle(g style, aj sheet, b range, c description)
    {
		_workbook = sheet.getWorkbook();
        _selection = range;
        _description = description;

        assert(_selection.isValid()); 

        assert(style != null);

        _sheetId = _workbook.f(sheet);
        
        captureSelectionStyles(sheet);

        // A style with a negative bcU() is swapped for what G returns, and _newStyle keeps that
        // swapped style for save and redo.
        if (style.bcU() < 0)
        {
            style = _workbook.G(style);
        }

        _newStyle = style;

        g xf  = style;
        boolean bChangeRows = true;    //If set missing rows and cells are created
        if (range.bmS())
        {
            m charr = sheet.blU();
            if (charr != null)
            {
                try
                {
                	// Set before the walk, so rows and cells are not created even if the walk
                	// throws; the throw is swallowed.
                	bChangeRows = false;
                    
                    int nColsNumber = charr.aSz();
                    ColumnInfoRecord radi = null;
                    
                    // Find the column info record for the start of the range
                    int colItIndex = range.aWD();  //Current column
                    int iRowIndex = 0;		//Column info record index (not column number)
                    // Skips null entries and stops at the first record whose aWE() is at or past
                    // the range's first column, or at nColsNumber.
                    while (iRowIndex < nColsNumber) {
                    	radi = charr.BB(iRowIndex);
						if(radi == null) {
							iRowIndex++;
							continue;
						}
						if(colItIndex <= radi.aWE()) {
							break;
						}
						iRowIndex++;
                    }

                /*  Now iRowIndex points at the first column info record ending at or after colItIndex
                    or past the last record. */

                    range.aWE();
                    while (colItIndex <= range.aWE()) 
                    {
                    	// Get the existing column descriptor and its initial style or user default style
                        int nLastColumnIndex = range.aWE();
                        // Past the last record: one new record covers the rest of the range with
                        // xf and width -1. Its entry keeps p.getDefaultXfIndex() as the old style.
                        if (iRowIndex >= nColsNumber) 
                        {
                            sheet.a(colItIndex, nLastColumnIndex, xf, -1, false);

                    		ColumnStyleEntry ent = new ColumnStyleEntry(iRowIndex, 
                    				p.getDefaultXfIndex());
                    		_oldColInfoStyles.add(ent);
 
                            break;
                        }
                        radi = charr.BB(iRowIndex);
                        // The part of the range in the gap before this record, up to its aWD()
                        // minus 1, goes to sheet.a. nColsNumber and iRowIndex both grow by one
                        // before BB is read again.
                        if (colItIndex < radi.aWD()) 
                        {
                            if (nLastColumnIndex >= radi.aWD()) {
                                nLastColumnIndex = radi.aWD() - 1;
                            }
                            sheet.a(colItIndex, nLastColumnIndex, xf, -1, false);
                            
                        	ColumnStyleEntry ent = new ColumnStyleEntry(iRowIndex, 
                    				p.getDefaultXfIndex());
                    		_oldColInfoStyles.add(ent);

                            colItIndex = nLastColumnIndex + 1;
                            nColsNumber++;  //Added one more column info record
                            iRowIndex++;
                            continue;
                        }
                        if (colItIndex > radi.aWE()) 
                        {
                            iRowIndex++;
                            continue;
                        }
                        int nCIREndCol = radi.aWE();
                        if (nLastColumnIndex > nCIREndCol) 
                        {
                            nLastColumnIndex = nCIREndCol;
                        }
                        // aWF() is the record's old style index. When it is 0 or more and dM finds
                        // that style, a(xfr, xf, _description) may merge it with the new style; xf
                        // is used whenever there is no merge.
                        int nIndexToXFVector = radi.aWF();
                    	g newxf = null;	//The calculated new extended style 
                        if (nIndexToXFVector >= 0) 
                        {
                            g xfr = sheet.getWorkbook().dM((short)nIndexToXFVector);
                            if (xfr != null) 
                            {
                                g mergedxf = sheet.getWorkbook().a(xfr, xf, _description);
                                if (mergedxf != null)
                                    newxf = mergedxf;
                            }
                            if (newxf == null)
                                newxf = xf;
                        }
                        else
                        {
                            newxf = xf;
                        }
                        
                        // Example: for a record over columns 2..9 with aWF() 20 and a range of
                        // 4..6, Cu gets 3. sheet.a gets 4..6 with the merged style and the
                        // record's width and aWG(). Entries (i, 20) and (i + 1, 20) are kept,
                        // colItIndex becomes 7 and iRowIndex moves by 2. The tail step below then
                        // sends 7..9 with 20 to sheet.A.
                        if (colItIndex > radi.aWD()) 
                        {
                            radi.Cu(colItIndex - 1);

                            sheet.a(colItIndex, nLastColumnIndex, newxf, radi.getColumnWidth(), radi.aWG());

                    		ColumnStyleEntry ent = new ColumnStyleEntry(iRowIndex, nIndexToXFVector);
                    		_oldColInfoStyles.add(ent);

                            colItIndex = nLastColumnIndex + 1;
                            nColsNumber++;  //Added one more column info record

                    		ColumnStyleEntry ent2 = new ColumnStyleEntry(iRowIndex + 1, nIndexToXFVector);
                    		_oldColInfoStyles.add(ent2);
                    		
                            iRowIndex += 2;
                        }
                        else 
                        {
                            // The range starts at the record's first column, so the record itself
                            // gets Cu and Cv, and one entry is kept.
                            radi.Cu(nLastColumnIndex);
                            radi.Cv(newxf.bcU());
                            
                    		ColumnStyleEntry ent = new ColumnStyleEntry(iRowIndex, nIndexToXFVector);
                    		_oldColInfoStyles.add(ent);

                            colItIndex = nLastColumnIndex + 1;
                            
                            iRowIndex++;
                        }
                        // Add a new entry if there is something left
                        if (colItIndex <= nCIREndCol) 
                        {
                            sheet.A(colItIndex, nCIREndCol, nIndexToXFVector,
                                                                radi.getColumnWidth());

                    		ColumnStyleEntry ent = new ColumnStyleEntry(iRowIndex, nIndexToXFVector);
                    		_oldColInfoStyles.add(ent);
                    		
                            break;
                        }
                    }
                    
                }
                catch (Throwable e) {}
            }
            else
            {
                bChangeRows = false;
            }
        }
        
        // Rows are created only if neither the column branch nor an earlier step turned creation
        // off. Turning it off afterwards means the cell pass only visits rows and cells that
        // exist.
        if (range.bmT()) {       	        	
            for (int i = range.aXz(); i <= range.aXA(); i++) {
                af row = sheet.FJ(i);
                if (bChangeRows) {
                    if (row == null) {
                        row = sheet.FG(i);
                    }
                    row.d(xf, _description);
                } else if (row != null) {
                    row.d(xf, _description);
                }
            }
            bChangeRows = false;
        }
        
        // Without creation, the loops stop at the sheet's getLastRowNum() and each row's bly(). A selection
        // reaching row 65535 then walks only rows that exist.
        int maxRow = range.aXA();
        if (!bChangeRows && maxRow > sheet.getLastRowNum()) {
            maxRow = sheet.getLastRowNum();
        }
        for (int i = range.aXz(); i <= maxRow; i++) {
            af row = sheet.FJ(i);
            if (row == null && bChangeRows) {
                row = sheet.FG(i);
            }
            if (row != null) {
                int maxCol = range.aWE() + 1;
                if (!bChangeRows && maxCol > row.bly()) {
                    maxCol = row.bly();
                }
                for (int j = range.aWD(); j < maxCol; j++) {
                    f cell = row.FF(j);
                    if (cell == null && bChangeRows) {
                        cell = row.FC(j);
                    }
                    // Without creation, only cells whose bis() is non-null get the style.
                    if (cell != null && (bChangeRows || cell.bis() != null)) {
                        cell.c(_newStyle, _description);
                    }
                }
            }
        }
    }

    /**
     * Writes the sheet id, the four bounds, then XF, font and format data as length-prefixed
     * blocks where 0 means absent, then the a_2 flags and border ints, then the description flag
     * and its data. A style with no XF record writes three zeros.
     */
    @Override
	public void save(RandomAccessFile XlsRecFile) throws IOException
	{
		//Sheet	
		int firstRow, lastRow, firstColumn, lastColumn;
		XlsRecFile.writeInt(_sheetId);
		
		firstRow = _selection.aXz();
		lastRow = _selection.aXA();
		firstColumn = _selection.aWD();
		lastColumn = _selection.aWE();
		
		XlsRecFile.writeInt(firstRow);
		XlsRecFile.writeInt(lastRow);
		XlsRecFile.writeInt(firstColumn);
		XlsRecFile.writeInt(lastColumn);
		
		
		ExtendedFormatRecord xfrec = _newStyle.biQ();
		if(xfrec == null)
		{
			XlsRecFile.writeInt(0); //Size of 0
			// font size
			XlsRecFile.writeInt(0);
			// format string length
			XlsRecFile.writeInt(0);
		}
		else
		{
			int nSize = xfrec.afG();
			XlsRecFile.writeInt(nSize);
			// The array is written whatever g does, so load always finds nSize bytes after the
			// length.
			byte[] byteArray = new byte[nSize];
			try
			{
				xfrec.g(0, byteArray);
			}
			catch (Throwable e)
			{
			}
			
			XlsRecFile.write(byteArray);
			
			try
			{
				 // Font bytes are written only when biF() holds and dL finds a font for the
				 // record's aWB() index. In every other case, an exception included, a 0 length is
				 // written.
				 if (_newStyle.biF())
				 {
					 short nOD = xfrec.aWB();
					 FontRecord fontrec = _workbook.dL(nOD);
					 if (fontrec != null)
					 {
						 int fSize = fontrec.afG();
						 XlsRecFile.writeInt(fSize);
						 byte []byteArray2 = new byte[fSize];
						 try
						 {
							 fontrec.g(0, byteArray2);
						 }
						 catch (Throwable e)
						 {
						 }
						 
						 XlsRecFile.write(byteArray2);
					 }
					 else
					 {
						 XlsRecFile.writeInt(0);
					 }
				 }
				 else
				 {
					 XlsRecFile.writeInt(0);
				 }
			}
			catch (Throwable e)
			{
				 XlsRecFile.writeInt(0);
			}
			
			try
			{
				if(_newStyle.biD()) {
					short nOrigDesc = xfrec.aXO();
					String strOrigDesc = _workbook.bmp().getDataFormat().dw(nOrigDesc);
					if (strOrigDesc != null) {						
						XlsRecFile.writeInt(strOrigDesc.length());
						XlsRecFile.writeUTF(strOrigDesc);
					}
					else {
						XlsRecFile.writeInt(0);
					}
				}
				else
				{
					XlsRecFile.writeInt(0);
				}
			}
			catch (Throwable e)
			{
				XlsRecFile.writeInt(0);
			}
		}
		
		// _newStyle comes from the style applyBorderedStyle fitted to the range, not from
		// _requestedStyle.
		if(_newStyle instanceof a_2)
		{
			XlsRecFile.writeBoolean(true);
			
			a_2 stdCellFormat = (a_2)_newStyle;
			//Write top/bottom and left/right
			XlsRecFile.writeBoolean(stdCellFormat.bhU());
			XlsRecFile.writeBoolean(stdCellFormat.bhX());
			
			if(stdCellFormat.bhU())
			{
				//write top/bottom borders
				XlsRecFile.writeInt(stdCellFormat.bhS());
				XlsRecFile.writeInt(stdCellFormat.bhT());
			}
			if(stdCellFormat.bhX())
			{
				//write left/right borders
				XlsRecFile.writeInt(stdCellFormat.bhV());
				XlsRecFile.writeInt(stdCellFormat.bhW());
			}
		}
		else
		{
			XlsRecFile.writeBoolean(false);
		}
		
		if(_description != null)
		{
			XlsRecFile.writeBoolean(true);
			_description.c(XlsRecFile);
		}
		else
			XlsRecFile.writeBoolean(false);
	}

    @Override
    public void clear() {
        _workbook = null;
    }
    
	/**
	 * Restores column entries first, then row styles, then the cell styles that shouldRestoreCell
	 * accepts.
	 */
	@Override
	public void undo() {
		aj sheet = _workbook.FP(_sheetId);
		m charr = sheet.blU();
		if (charr != null && _oldColInfoStyles.size() > 0) {
			try
			{
				int numCols = _oldColInfoStyles.size();
				for(int i=0; i< numCols; i++)
				{
					ColumnStyleEntry ent = _oldColInfoStyles.get(i);
					if (ent == null) {
						continue;
					}
					ColumnInfoRecord cir = charr.BB(ent.columnIndex);
					if (cir != null) 
					{
						// now set the real style info to the column at last
						if (-1 != ent.styleIndex)
						{
							cir.Cv(ent.styleIndex);
						}
						else 
						{
							cir.Cv(15);	//Default style
						}
					}
				}
			}
			catch (Throwable e) {}
		}
        
        // Here bChangeRows mirrors bmS() and bounds the walk to getLastRowNum(). It is not the creation flag
        // used in applyStyle.
        boolean bChangeRows = _selection.bmS();
        boolean bChangeColumns = _selection.bmT();
        int maxRow = 0;
        if (bChangeRows) {
        	maxRow = sheet.getLastRowNum();
        } 
        // A row entry that is 0 or more goes back through dJ, and a negative one calls gz(false);
        // missing rows are skipped. Under bmS() the iterator moves with advance(aWD(),
        // getLastRowNum()) instead of next().
        if (_oldStylesRows != null) {
        	while (!_oldStylesRows.isDone()) {        		
            	CellRangeIterator.CellPosition currentCellPos = _oldStylesRows.getPosition();
                af row = sheet.FJ(currentCellPos._row);
                if (row != null) {
                	if (currentCellPos.formatIndex >= 0) {
                		row.dJ(currentCellPos.formatIndex);
                	}
                	else
                    {
                        row.gz(false);
                    }
                } 
                if (!bChangeRows) {
                	_oldStylesRows.next();
                }
                else {
                	_oldStylesRows.advance(_selection.aWD(), maxRow);
                }
        	}
        }
        af row = null;
        int currentRowInd = -1;
        int rightColumn = 0;
        
        while (!_oldStylesCells.isDone()) {
        	CellRangeIterator.CellPosition currentCellPos = _oldStylesCells.getPosition();
            if (shouldRestoreCell(currentCellPos)) {
                // The row is looked up again only when the row index changes.
                if (currentRowInd != currentCellPos._row) {
                	row = sheet.FJ(currentCellPos._row);
                	currentRowInd = currentCellPos._row;
                }
                if (row != null) {
                    f cell = row.FF(currentCellPos._col);
                    if (cell != null) {
                    	// Negative cell indexes get p.getDefaultXfIndex(), while column entries
                    	// fall back to 15.
                    	if (currentCellPos.formatIndex >= 0) {
                    		cell.dk(currentCellPos.formatIndex);
                    	}
                   		else {
   							cell.dk(p.getDefaultXfIndex());	//Default style
                    	}
                    }
                    // rightColumn is bly() minus 1, or 0 for a missing row, and is kept when a
                    // position is rejected. advance gets it with getLastRowNum() under bmS(),
                    // otherwise with the range's last row.
                    if (bChangeColumns) {
                    	rightColumn = row.bly() - 1;
                    }
                } else if (bChangeColumns) {
                	rightColumn = 0;
                }
            }
            if (!bChangeColumns) {
            	_oldStylesCells.next();
            } else {
            	if (bChangeRows) {
            		_oldStylesCells.advance(rightColumn, maxRow);
            	}
            	else {
					_oldStylesCells.advance(rightColumn, _selection.aXA());
            	}
            }
        }
	}

	@Override
	public void redo() {
		aj sheet = _workbook.FP(_sheetId);
		// A bordered style goes through the side handling again, from the style as requested.
		// applyStyle recaptures the old styles.
		if (_requestedStyle != null || _newStyle instanceof a_2)
		{
			applyBorderedStyle(_requestedStyle != null ? _requestedStyle : (a_2)_newStyle, sheet, _selection);
		}
		else
		{
			applyStyle(_newStyle, sheet, _selection, _description);
		}
	}
	
	@Override
	public int getCommandId()
	{
		return 7;
	}
}//end of public class FormatCellsCommand extends ExcelUndoCommand
