package com.fenlerel.office.excel.chart;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.l;
import org.apache.poi.hssf.usermodel.n;

/**
 *   A data series for Excel charts.
 *   It performs the logic of reading sheet cells,
 *   and reading chart data.
 *   If the series has no value or label references, the values
 *   are taken from the series itself and the labels from the chart.
 */

public class CellSeries extends Series {

	/**
	 * When null, numeric cells get no text from getCellText().
	 */
	protected HSSFDataFormatter formatter = null;
	protected boolean visible = true;
	
	/**
	 * Sets a flag to have the symbols visible.
	 * @param visible If true, then render the series.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	/**
	 * Set the instance of the Excel value
	 * formatter to map display values with.
	 * @param df Data formatter instance.
	 */
	public void setFormatter(HSSFDataFormatter df) {
		formatter = df;
	}

    /**
     * Get all series data and info, then load it
     * in this series.
     * @param workbook Excel file to read data from.
     * @param chart Chart data model, used for labels when the series has none.
     * @param series Series data with sheet cell references.
     * @param sheet 0-based sheet index to read data from,
     *              when no connection to a source is found.
     * @param hasHeader If true and the series names no sheet, values and
     * 					labels are taken from the series and the chart.
     */
    public void load(at workbook, l chart, n series, int sheet, boolean hasHeader) {
        // loadReferences() runs after loadNumbers(), so labels it reads replace the index labels
        // written by loadConstants().
        loadText(workbook, chart, series, sheet);
        loadNumbers(workbook, series, sheet, hasHeader);
        loadReferences(workbook, chart, series, sheet, hasHeader);
        loadSeriesIndexes(series);
    }

    /**
     * Return the text as formatted by the cell style. In other words, if the
     * number format for the cell shows 2 decimal places, this method will return
     * a String with 2 decimal places. Similarly if the cell is a boolean, this
     * method will return "TRUE" or "FALSE".
     *
     * @param cell  cell
     * @return String contents of the cell
     */
    protected String getCellText(j cell) {

    	String text = null;

       	if(cell!=null) {
          	int type = cell.bOE();
          	// for a formula cell, use the type of its cached result
        	if(type==2) {
        		type = cell.bOW();
        	}
              switch (type) {
              case 0:
            	  if(formatter!=null) {
            	      if(HSSFDataFormatter.a(cell,null)) {
            	    	  text = formatter.l(cell);
            	      } else {
            	    	  text = formatter.m(cell);
            	      }
            	  }
            	  break;
              case 1:
            	  ah rt = cell.bON();
            	  if(rt != null) {
            		  text = rt.getString();
            	  }
            	  break;
              case 4:
                  // Upper case here, lower case in loadText().
                  text = cell.bOP() ? "TRUE" : "FALSE";
                  break;
              default:
                  // only valid for these types
                  break;
       	   }
       	}
        return text;        
    }

    /**
     * Set the text of the series.
     * @param workbook Excel file to read data from.
     * @param chart Chart data model. (Not used).
     * @param series Series data with sheet cell references.
     * @param sheet 0-based sheet index to read the label from,
     *              when no connection to a source is found.
     */
    protected void loadText(at workbook, l chart, n series, int sheet) {
        String title = null;
        if(series==null) {
        	return;
        }
        // no valid workbook
        if(workbook==null) {
        	setName(series.aZC());
        	return;
        }
        try {
            // A negative bQk() keeps the sheet passed in. A remap below 0 falls back to the
            // series' own name.
            int refSheet = series.bQk();
            if(refSheet>=0) {
            	sheet = workbook.LF(refSheet);
            	if(sheet<0) {
                    setName(series.aZC());
                    return;
            	}
            }
            am currentSheet;
        	try {
        		currentSheet = workbook.LB(sheet);
        	} catch(Throwable e) {
                setName(series.aZC());
        		return;
        	}
            if(currentSheet==null) {
                setName(series.aZC());
                return;
            }
            // Only the first cell of the range names the series.
            b range = series.p(workbook);
            if(range==null) {
                setName(series.aZC());
                return;
            }
            int r = range.bDa();
            int c = range.bCd();
            // Get the value of the first cell of the range.
            ai row = currentSheet.Lr(r);
            if(row!=null) {
            	j cell = row.Ln(c);
            	// Missing rows, type 3 cells and unhandled types leave title null, and
            	// setName(null) is still called.
            	if(cell!=null && cell.bOE()!=3) {
                    int cellType = cell.bOE();
                    // for a formula cell, use the type of its cached result
                    if(cellType==2) {
                    	cellType = cell.bOW();
                    }
	            	switch(cellType) {
	            	case 0:
	            		// A fresh formatter is made because the one from setFormatter() is not
	            		// used for the name.
	            		HSSFDataFormatter df = new HSSFDataFormatter();
	            	    if(HSSFDataFormatter.a(cell, null)) {
	            	    	title = df.l(cell);
	            	    } else {
	            	    	title = df.m(cell);
	            	    }
	            	    break;
	            	case 1:
	            		title = cell.bON().toString();
	            		break;
	            	case 4:
	            		title = (cell.bOP()) ? "true"
                                : "false";
	            		break;
	            	case 5:
	            		title = org.apache.poi.hssf.record.formula.eval.j.getText(cell.bOQ());
	            		break;
	            	default:
	            		break;
	            	}
            	}
            }
            setName(title);
        } catch(Throwable e) {
        	return;
        }
    }


    /**
     * Load data from a constant list.
     * @param series Series data with sheet cell references.
     */
    protected void loadConstants(n series) {
    	if(series==null) {
    		return;
    	}
    	// Labels are 1-based. Three values give labels 1, 2 and 3, with x running from 0 to 3.
    	int numValues = series.bPV();
        initPoints(numValues);
        initLabels(numValues);
     	m_color = series.Rj();
    	for(int i=0;i<numValues;i++) {
    		double value = series.KK(i);
    		setPoint(i, value);
            setLabel(i, ""+(i+1));
    	}
    	minX = 0;
    	maxX = numValues;
    }

    /**
     * Load the labels from the chart, used when the series
     * has no label references.
     */
    protected void loadArrayValues(at workbook, l chart, n series) {
    	if(workbook==null)
    		return;
    	if(series==null)
    		return;
    	int numValues = series.bPV();
        // With no constant values the count comes from the value range. Columns 2 to 5 and row 1
        // only give max(3, 0)+1 = 4 labels.
        if(numValues==0 && series.bQn()) {
			numValues = Math.max(series.bQh() - series.bQg(), series.bQi() - series.bQf());
			++numValues;
        }
        // Clamped so initLabels() never gets a negative size.
        if(numValues<0) {
        	numValues = 0;
        }
        initLabels(numValues);
    	for(int i=0;i<numValues;i++) {
    		// Labels come from the chart by point index, not from the series.
    		String value = chart.d(i, workbook);
            setLabel(i, value);
    	}
    }
    
    /**
     * Load numbers for a chart.
     * @param series Series data with sheet cell references.
     * @param chartSheet Sheet index used when the series names no sheet.
     * @param hasHeader If true and the series names no sheet, the values
     * 					are taken from the series itself.
     */
    protected void loadNumbers(at workbook, n series, int chartSheet, boolean hasHeader) {
    	if(workbook==null)
    		return;
    	if(series==null)
    		return;
        // Without value references, or when the named sheet cannot be mapped, the series'
        // constants are used.
        if(!series.bQn()) {
        	loadConstants(series);
        	return;
        }
        int sheet = chartSheet;
        int refSheet = series.bQj();
        if(refSheet>=0) {
        	sheet = workbook.LF(refSheet);
        	if(sheet<0) {
        		loadConstants(series);
        		return;
        	}
        } else
        if(hasHeader) {
    		loadConstants(series);
    		return;
        }
        am currentSheet;
    	try {
    		currentSheet = workbook.LB(sheet);
    		if(currentSheet==null) {
    			return;
        	}
    	} catch(Throwable e) {
    		loadConstants(series);
    		return;
    	}
        int r = series.bQf(); 
        int c = series.bQg();
        int c2 = series.bQh();
        int r2 = series.bQi();
        // rangeSize() rejects negative or reversed bounds and counts above Integer.MAX_VALUE, so
        // numVals below fits in an int.
        if(rangeSize(r, c, r2, c2)<0) {
        	loadConstants(series);
        	return;
        }
        int rowSize = r2-r+1;
        int colSize = c2-c+1;
        int numVals = rowSize*colSize;
        initPoints(numVals);
     	m_color = series.Rj();
        // Several rows are read row by row, and a single row column by column. Rows 0 to 1 with
        // columns 0 to 2 give points 0 to 2 from row 0 and 3 to 5 from row 1.
        if(rowSize>1) {
        	int offset = 0;
	        for (int y=r; y<=r2; y++) {
	        	for (int x=c; x<=c2; x++) {
		            ai row = currentSheet.Lr(y);
		            if(row!=null) {
		            	j cell = row.Ln(x);
		            	if(cell!=null && cell.bOE()!=3) {
		            		// Missing rows and cells, and type 3 cells, leave the point as
		            		// initPoints() set it. A read that throws stores 0.
		            		double value = 0;
		            		try {
		            			value = cell.bOK();
		            		} catch(Throwable e) {
		            		}
		            		setPoint(x-c + offset, value);
		            	}
		            }            		
		        }
		        offset += colSize;
	        }
	    	minX = 0;
	    	maxX = numVals;
        } else {
        	int offset = 0;
	        for (int y=c; y<=c2; y++) {
	        	for (int x=r; x<=r2; x++) {
		            ai row = currentSheet.Lr(x);
		            if(row!=null) {
		            	j cell = row.Ln(y);
		            	if(cell!=null && cell.bOE()!=3) {
		            		double value = 0;
		            		try {
		            			value = cell.bOK();
		            		} catch(Throwable e) {
		            		}
		            		setPoint(x-r + offset, value);
		            	}
		            }            		
		        }
		        offset += rowSize;
	        }
	    	minX = 0;
	    	maxX = numVals;
        }
    }

    /**
     * Read the label values of the series from its label references.
     */
    protected void loadReferences(at workbook, l chart, n series, int sheet, boolean hasHeader) {
    	
    	if(workbook==null)
    		return;
    	if(series==null)
    		return;
        if(!series.bQo()) {
        	loadArrayValues(workbook, chart, series);
        	return;
        }
        int refSheet = series.bQt();
        if(refSheet>=0) {
        	sheet = workbook.LF(refSheet);
        	if(sheet<0) {
        		loadArrayValues(workbook, chart, series);
        		return;
        	}
        } else
        if(hasHeader) {
    		loadArrayValues(workbook, chart, series);
    		return;
        }
        am currentSheet;
    	try {
    		currentSheet = workbook.LB(sheet);
    		if(currentSheet==null) {
    			return;
    		}
    	} catch(Throwable e) {
    		loadArrayValues(workbook, chart, series);
    		return;
    	}
        // bQp() and bQs() bound the rows, and bQq() and bQr() bound the columns.
        int r = series.bQp(); 
        int c = series.bQq();
        int c2 = series.bQr();
        int r2 = series.bQs();
        if(rangeSize(r, c, r2, c2)<0) {
        	loadArrayValues(workbook, chart, series);
        	return;
        }
        int rowSize = r2-r+1;
        int colSize = c2-c+1;
        int numVals = rowSize*colSize;
        initLabels(numVals);
        ai row;
        // Uses the same layout as loadNumbers(). A missing row leaves its labels as initLabels()
        // set them, and a missing cell stores a null label.
        if(rowSize>1) {
        	int offset = 0;
	        for (int y=r; y<=r2; y++) {
	        	for (int x=c; x<=c2; x++) {
		            row = currentSheet.Lr(y);
		            if(row!=null) {
		            	j cell = row.Ln(x);
	            		String value = getCellText(cell);
		            	setLabel(x-c + offset, value);
		            }            		
		        }
		        offset += colSize;
	        }
        } else {
        	int offset = 0;
	        for (int x=c; x<=c2; x++) {
	        	for (int y=r; y<=r2; y++) {
		            row = currentSheet.Lr(y);
		            if(row!=null) {
		            	j cell = row.Ln(x);
	            		String value = getCellText(cell);
		            	setLabel(y-r + offset, value);
		            }            		
		        }
		        offset += rowSize;
	        }
        }
    }

    /**
     * Load the per-point color values of the series.
     * When there are none, the point colors are null.
     * @param series Series data with sheet cell references.
     */
     private static int rangeSize(int r, int c, int r2, int c2) {
    	 // Returns -1 for negative starts, reversed bounds, or a count above Integer.MAX_VALUE.
    	 // The long math stops 65536 by 65536 from wrapping to 0.
    	 if(r<0 || c<0 || r2<r || c2<c) {
    		 return -1;
    	 }
    	 long size = ((long) r2 - r + 1) * ((long) c2 - c + 1);
    	 return size>Integer.MAX_VALUE ? -1 : (int) size;
     }

     protected void loadSeriesIndexes(n series) {
    	 if(series==null) {
    		 return;
    	 }
		 // set all optional indexed color values.
    	 pointColors = null;
    	 int numValues = series.bPW();
    	 if(numValues>0) {
    		 pointColors =  new int[numValues];
    		 for(int i=0;i<numValues;i++) {
    			 pointColors[i] = series.lP(i);
    		 }
    	 }
	}

}
