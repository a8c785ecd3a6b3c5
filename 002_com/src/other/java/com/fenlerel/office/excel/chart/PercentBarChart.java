package com.fenlerel.office.excel.chart;

import org.apache.poi.hssf.usermodel.at;

/**
 *   A percent stacked chart; values are shown as percentages.
 */

public class PercentBarChart extends AxisBase {

    public PercentBarChart(at workbook, boolean phone) {
        super(workbook, phone);
        canError = false;
        reverseOrder = true;
    }
    
    /**
     * Find the range of the data series.
     */
    @Override
    public void computeScale() {
     	dataMax = 0;
     	dataMin = 0;
		rangeEnd = 0;
		rangeStart = 0;
		if(series==null) {
     		return;
     	}
     	boolean started = false;
     	int n = series.size();
     	for(int i=0;i<n;i++) {
     		Series s = series.get(i);
     		if(s!=null) {
	     		if(!started) {
			    	rangeStart = s.getMinX();
		    	    rangeEnd = s.getMaxX();
	            	dataMin = s.getMinY();
		    	    dataMax = s.getMaxY();
			    	started = true;
	     		} else {
			    	if(rangeStart>s.getMinX()) {
			    		rangeStart = s.getMinX();
			    	}
			    	if(rangeEnd<s.getMaxX()) { 
			    		rangeEnd = s.getMaxX();
			    	}
		        }
     		}
        }
     	// The top is fixed at 100 with ticks every 10. The bottom drops to 0 when it is above 0
     	// and more than 40 below the top, so 50 becomes 0 while 70 stays.
     	dataMin = computeStackPercent();
     	dataMax = 100;
     	tickInterval = 10;
     	if(dataMax-dataMin>40 && dataMin>0) {
     		dataMin = 0;
     	}
        layoutLabels();
        alignMinToTicks();
        computeBarWidth();
        layoutSeriesBars();
    }

    /**
     * Draw the points of a series as percent stacked.
     * @param pointRenderer Renderer of the series.
     * @param g Canvas to draw on.
     */
    @Override
    protected void drawItem(Renderer pointRenderer, CanvasPainter g) {
    	if(pointRenderer!=null) {
			pointRenderer.drawPercentStacked(g, series);
    	}
    }
    
    @Override
    public String formatValue(double value) {
    	// Truncates, so 99.9 shows as 99%.
    	return Integer.toString((int) value)+"%";
    }
}
