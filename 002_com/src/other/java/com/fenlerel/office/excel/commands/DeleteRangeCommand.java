/*
 * Undoable clearing of the cells in a selected range, built on SaveCellsRangeCommand for the cell
 * contents and adding its own hyperlink bookkeeping. clearRange walks the sheet's rows and cells,
 * sets each cell inside the range to null and passes it to B on Qb. removeLinksInRange then cuts
 * the links touching the range: removed ones go into _deletedHLinks and the pieces made by
 * splitLink go into _addedHLinks. undo lets the base restore the cells, then updateLinks removes
 * the added pieces and puts the deleted links back. redo clears again and sets fCo on the
 * workbook.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.hssf.comment.e;
import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.j;

public class DeleteRangeCommand extends SaveCellsRangeCommand
{
	/**
	 * Links taken out of the table by the last clear. They are restored on undo, after which the
	 * field is set to null; the next clear fills it again.
	 */
	private ArrayList<e.a> _deletedHLinks = null;
	/**
	 * Pieces created by splitting links around the range. They are removed on undo, after which
	 * the field is set to null.
	 */
	private ArrayList<e.a> _addedHLinks = null;
	
	
	/**
	 * Null links are ignored and the list is created on first use, so a clear that touches no link
	 * leaves the field null.
	 */
	private void addDeletedLink(e.a link)
	{
		if (link != null)
		{
			if (_deletedHLinks == null)
				_deletedHLinks = new ArrayList<e.a>();
			_deletedHLinks.add(link);
		}
	}
	
	private void addAddedLink(e.a link)
	{
		if (link != null)
		{
			if (_addedHLinks == null)
				_addedHLinks = new ArrayList<e.a>();
			_addedHLinks.add(link);
		}
	}
	
	private void updateLinks(am sheet)
	{
		try
		{
			// The added pieces are removed before the originals return, so the table never holds
			// both a piece and the link it came from.
			removeAddedLinks(sheet);
			restoreDeletedLinks(sheet);
			
			e dvTable =  sheet.bSm();
			if (dvTable != null)
			{
				if (dvTable.bwR() <= 0)
					// link table is empty, remove link table from sheet.
					sheet.b((e)null);
			}
			
			// call GC, remove "unused" hyperlink table.
			System.gc();
		}
		catch (Throwable tw) {}
	}
		
	private void removeAddedLinks(am sheet)
	{
		if (sheet  != null && _addedHLinks != null)
		{
			try
			{
				int size = _addedHLinks.size(); 
				if (size > 0)
				{
					e linkTable = sheet.bSm(); 
					if (linkTable != null)
					{
						e.a link;
						for (int i=0;i<size;i++)
						{
							link = _addedHLinks.get(i);
							if (link != null)
								linkTable.e(link);
						}
						// Reset only after a table was found; with no table, the pieces stay
						// recorded.
						_addedHLinks = null;
					}
				}				
			}
			catch (Throwable th) {}
		}		
	}
	
	private void restoreDeletedLinks(am sheet)
	{
		if (sheet  != null && _deletedHLinks != null)
		{
			try
			{
				int size = _deletedHLinks.size(); 
				if (size > 0)
				{
					e linkTable = sheet.bSm();
					if (linkTable == null)
					{
						// create links
						sheet.fBu.bxg();
						linkTable = sheet.bSm();
					}
						
					// If no table can be obtained even after bxg, the deleted list is kept rather
					// than dropped.
					if (linkTable != null)
					{
						e.a link;
						for (int i=0;i<size;i++)
						{
							link = _deletedHLinks.get(i);
							if (link != null)
								linkTable.d(link);
						}
						_deletedHLinks = null;
					}
				}				
			}
			catch (Throwable th) {	}
		}		
	}
    
    private void removeLinksInRange(am sheet, d sel)
    {
    	if (sheet != null && sel != null)
    	{
    		try
    		{
    			e linkTable = sheet.bSm();
    			if (linkTable != null)
    			{
    				e.a link;
    				// linksCount is read again from bwR after each Gt call, and index does not
    				// advance in that case, so the same slot is checked again.
    				int linksCount = linkTable.bwR();
    				int index = 0;
    				while(index < linksCount)
    				{
    					link = linkTable.Gu(index);
    					if (link != null)
    					{
    						// Three cases: when b holds, the link is only removed; when c holds,
    						// it is removed and then split; otherwise it stays and the scan moves
    						// on.
    						if (link.b(sel))
    						{
    							addDeletedLink(link);    							
    							linkTable.Gt(index);
    							linksCount = linkTable.bwR();
    						}
    						else
    						{
    							if (link.c(sel))
    							{
    								addDeletedLink(link);    							
    								linkTable.Gt(index);
    								 
    								splitLink(link, sel);
    								linksCount = linkTable.bwR();
    							}
    							else
    								index++;
    						}    						
    					}
    					else
    						index++;
    				}
    				// The split pieces are added to the table only after the scan, so the loop
    				// never meets them.
    				addAddedLinks(linkTable);			
    			}        			
    		}
    		catch (Throwable th) {}
    	}
    }
    
    /**
     * Builds up to four copies of the link that cover its area outside the selection. Top and
     * bottom strips take the link's full width; left and right strips take only the rows it shares
     * with the selection. For a link on rows 1-10, columns 1-10 and a selection on rows 4-6,
     * columns 3-5, the pieces are rows 1-3 and rows 7-10 (columns 1-10), plus columns 1-2 and
     * columns 6-10 (rows 4-6).
     */
    private void splitLink(e.a link, d sel)
    {    	
    	if (link !=  null && sel != null)
    	{
    		try
    		{
    			org.apache.poi.hssf.b.b linkRange = link.bwT();
        		
        		int rnt = linkRange.bDa();
        		int rnb = linkRange.bDb();
        		int cnl = linkRange.bCd();
        		int cnr = linkRange.bCe();
        		
        		int rwt = sel.bDa();
        		int rwb = sel.bDb();
        		int clf = sel.bCd();
        		int crg = sel.bCe();
        		
        		e.a  hl;
        		
        		if (rnt < rwt)
        		{
        			hl = new e.a(link);
        			// top
        			hl.E(cnl, rnt, cnr, rwt - 1);        			
        			addAddedLink(hl);
        		}
        		
        		if (rwb < rnb)
        		{
        			hl = new e.a(link);
        			// bottom
        			hl.E(cnl, rwb + 1, cnr, rnb);
        			addAddedLink(hl);
        		}
        		// The row span is narrowed to the overlap with the selection, so the side strips
        		// do not repeat rows already in the top and bottom pieces.
        		if (rnt < rwt)
        			rnt = rwt;
        		if (rwb < rnb)
        			rnb = rwb;
        		
        		if (cnl < clf)
        		{
        			hl = new e.a(link);
        			// left middle 
        			hl.E(cnl, rnt, clf - 1, rnb);
        			addAddedLink(hl);
        		}
        		if (crg < cnr)
        		{
        			hl = new e.a(link);
        			// right middle
        			hl.E(crg + 1, rnt, cnr, rnb);
        			addAddedLink(hl);
        		}    			
    		}
    		catch (Throwable th) {}    		    		
    	}
    }
    
    private void addAddedLinks(e table)
    {
    	if (table != null && _addedHLinks != null)
    	{
    		try
    		{
    			e.a  link;
    			int size = _addedHLinks.size();
    			for (int i=0;i<size;i++)
    			{
    				link = _addedHLinks.get(i);
    				if (link != null)
    					table.d(link);
    			}    			
    		}
    		catch (Throwable th) {}
    	}
    	
    }
    
    @Override
    public void captureSelection(ExcelViewer xls, am sd, d sel)
    {
        super.captureSelection(xls, sd, sel);

        clearRange(sd, xls,sel);
    }

    @Override
    public int getTypeId()
    {
        return 15;
    }

    @Override
    public void undo()
    {
        // Cells are restored by the base first. Link repair runs in its own try, so a failure
        // there does not undo the cell restore.
        super.undo();
        
        // update hyperlinks
        try
        {
        	am sheet = _workbook.LB(_sheetId);
        	updateLinks(sheet);
        }
        catch (Throwable th) {}
    }

    @Override
    public void redo()
    {
        super.redo();

        am sheet = _workbook.LB(_sheetId);

        // A null viewer is passed, so redo shows no formula message and reports no errors.
        clearRange(sheet, null, _selection);
        // fCo is set only here, not by the first clear in captureSelection.
        _workbook.fCo = true;
    }

    private void clearRange(am sd, ExcelViewer xls, d rangeSelection)
    {
        Iterator<ai> rows = sd.bSf();

        ai row;
        while (rows.hasNext())
        {
            row = rows.next();

            int rw = row.bRH();
            // When bTs() is true, row bounds are not checked; bTt() does the same for column
            // bounds below.
            if (rangeSelection.bTs() || (rangeSelection.bDa() <= rw &&  rw <= rangeSelection.bDb()))
            {

                int col;

                Iterator it = row.iterator();
                j sheetCell;
                while (it.hasNext())
                {
                    sheetCell = (j)it.next();

                    col = sheetCell.getColumnIndex();
                    if (rangeSelection.bTt() || (rangeSelection.bCd() <= col && col <= rangeSelection.bCe()))
                    {
                        // The cell's value is set to null and the cell goes to B on Qb; the cell
                        // itself stays in the row.
                        sheetCell.c((ah)null);
                        sd.Qb().B(sheetCell);
                    }
                }
            }
        }
        // update hyperlinks
        removeLinksInRange(sd, rangeSelection);
        
        try
        {
            // A nonzero result from bSL shows formula_rec, but only when a viewer is present.
            int rc = sd.Qb().bSL();
            if (rc != 0 && xls != null)
                xls.showMessage(AppResources.StringIds.formula_rec);
        }
        catch (Throwable th)
        {
            if(xls != null)
                ExceptionReporter.report(xls, th);
        }
    }
}
