package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.l;
import org.apache.poi.hssf.usermodel.n;

/**
 *   Builds the renderer and the data series of a chart from a workbook.
 */
public class ChartSeriesBuilder extends SheetHeader {

    /**
     * Kept so that rebuild() loads the series with the same flag that setSource() was given.
     */
    protected boolean hasHeader = false;
    /**
     * 0xFFFF means no number format; resolveFormatIndex() returns it on every failed lookup.
     */
    protected int numberFormat = 0xFFFF;
    protected at workbook = null;
    protected int sheetIndex;

    /**
     * Constructor.
     * @param isPhone If true, the chart is drawn in compact form.
     */
    public ChartSeriesBuilder(boolean isPhone) {
        super(isPhone);
        numberFormat = 0xFFFF;
    }

    /**
     * Sets the source file, sheet, and chart to build all series from.
     * @param file The Excel file to read all chart related data from.
     * @param cm The chart that will construct the series.
     * @param sheet Sheet index where the chart is located.
     * @param hasHeader Passed on to every series when it loads its data.
     */
    public void setSource(at file, l cm, int sheet, boolean hasHeader) {
        // Without both a chart and a workbook nothing changes, so any earlier source stays in
        // effect.
        if(cm==null || file==null) {
            return;
        }
        showSeparator = cm.bPR();
        workbook = file;
        sheetIndex = sheet;
        this.hasHeader = hasHeader;
        build(cm);
    }

    /**
     * Order matters. numberFormat is resolved before createRenderer() hands it to the new
     * renderer, and the renderer must exist before series are colored from its palette and scaled.
     */
    private void build(l cm) {
    	// Reads series 0; addCellPoints() later sets a separate format for each group.
    	numberFormat = resolveFormatIndex(workbook, cm, sheetIndex, 0);
        setTitle(cm.bPt());
        createRenderer(cm);
        this.backgroundColor = cm.bPm();
        this.textColor = cm.bPq();
        this.titleColor = cm.bPp();
        this.borderColor = cm.bPo();
        // Only the value 5 from bPs() turns on the alternate mode.
        if(cm.bPs()==5) {
        	scrollBar.setAlternate(true);
        } else {
        	scrollBar.setAlternate(false);
        }
        // For 7 createRenderer() makes a NumericAxis, whose scales are registered before its
        // series are grouped. Other values add the series in plain order.
        if(cm.bPs()!=7) {
        	addSeriesPoints(workbook, cm, sheetIndex, hasHeader);
        } else {
	       	applyHiddenPoints(cm);
	       	addCellPoints(workbook, cm, sheetIndex, hasHeader);
        }
        // Runs once all series are in, so the scale spans every series.
        scrollBar.computeScale();
        // Only when bPs() is 5 and bPd() is true: the order is forced forward and inversion
        // follows bPr().
        if(cm.bPs()==5 && cm.bPd()) {
        	scrollBar.setReverseOrder(false);
        	if(cm.bPr()) {
        		scrollBar.setInverted(true);
        	}
        }
        refreshLayout();
    }

    /**
     * Picks a palette color for a series index.
     * @param mode Chart display mode, for differentiating chart types.
     * @param seriesIndex 0-based series index.
     * @return A palette color.
     */
    public static int resolveAlignment(short mode, int seriesIndex) {
    	int colorIndex;
    	// Values 2, 4 and 6 take the alternate palette, the same split that addSeriesPoints()
    	// makes with setPalette(1).
    	switch(mode) {
     		case 2:
     		case 4:
    		case 6:
    			colorIndex = ChartAxis.pickColor(seriesIndex, ChartAxis.altColors);
    			break;
    		default:
    			colorIndex = ChartAxis.pickColor(seriesIndex, ChartAxis.colors);
    			break;
    	}
    	return colorIndex;
    }

    /**
     * Add a data series for each series in a chart.
     * The series data is read from the builder's own workbook and sheet index.
     * @param file Excel workbook file the chart is referencing data from.
     * @param cm Chart model to use for retrieving series data.
     * @param sheet The (current) sheet index where the chart is drawn.
     * @param hasHeader Passed on to every series when it loads its data.
     */
	protected void addSeriesPoints(at file, l cm, int sheet, boolean hasHeader) {
        int numSeries = cm.bPw();
        // Set before the loop because colorAt() reads this palette for automatic colors.
        switch(cm.bPs()) {
       		case 2:
       		case 4:
       		case 6:
       			scrollBar.setPalette(1);
       			break;
       		default:
       			scrollBar.setPalette(0);
       			break;
       	}
        // A null series is skipped but i still advances, so automatic colors follow the chart's
        // series index rather than the count added.
        for(int i=0;i<numSeries;i++) {
        	n series = cm.Ko(i);
        	if(series!=null) {
        		CellSeries s = new CellSeries();
        		s.setVisible(cm.bPc());
        		s.setFormatter(getFormatter(cm));
        		// The color is set after load(), which writes m_color from the series, so the
        		// color chosen here is applied last.
        		s.load(workbook, cm, series, sheetIndex, hasHeader);
        		// automatic colors are taken from the renderer's palette
        		if(series.bQa()) {
        			s.setColor(scrollBar.colorAt(i));
        		} else {
        			s.setColor(getColorIndex(workbook, series));
        		}
        		Renderer pointRenderer = createPointRenderer(cm.bPs(), series, cm.bPr());
        		s.setRenderer(pointRenderer);
        		scrollBar.addSeries(s);
        	}
        }
    }

    /**
     * Add a data series for each series in a chart.
     * This method must be called <i>after</i> {@link #applyHiddenPoints(l)}.
     * @param file Excel workbook file the chart is referencing data from.
     * @param cm Chart model to use for retrieving series data.
     * @param sheet The (current) sheet index where the chart is drawn.
     * @param hasHeader Passed on to every series when it loads its data.
     */	
    protected void addCellPoints(at file, l cm, int sheet, boolean hasHeader) {
    	// Always palette 0 here, whatever bPs() returns.
    	scrollBar.setPalette(0);
    	int numSeries = cm.bPK();
    	for(int i=0;i<numSeries;i++) {
    		// Each index i is one group. Its series are listed by gm(i, k), and a negative entry
    		// is passed over.
    		int seriesType = cm.Kt(i);
    		boolean isVisible = cm.Kv(i);
    		boolean isSmooth = cm.Kw(i);
    		int order = cm.Ku(i);
    		// The cast holds because build() calls this only when bPs() is 7, where
    		// createRenderer() makes a NumericAxis.
    		int tag = ((NumericAxis) scrollBar).addGroup(seriesType, isVisible, isSmooth, order);
    		// the group takes the format of its first series
    		boolean isFirst = true;
    		int numValues = cm.Kx(i);
    		for(int k=0;k<numValues;k++) {
    			int valueIndex = cm.gm(i, k);
    			if(valueIndex<0) {
    				continue;
    			}
	        	n series = cm.Ko(valueIndex);
	        	if(series!=null) {
	        		CellSeries s = new CellSeries();
	        		s.setVisible(cm.bPc());
	        		s.setFormatter(getFormatter(cm));
	        		s.load(file, cm, series, sheet, hasHeader);
	        		// automatic colors are taken from the renderer's palette
	        		if(series.bQa()) {
	        			s.setColor(scrollBar.colorAt(valueIndex));
	        		} else {
	        			s.setColor(getColorIndex(file, series));
	        		}
	        		// Groups never use the second renderer variant.
	        		Renderer pointRenderer = createPointRenderer(seriesType, series, false);
	        		s.setRenderer(pointRenderer);
	        		// add the series and map it to the current tag (id)
	        		scrollBar.addSeries(s);
	        		((NumericAxis) scrollBar).addSeriesToGroup(tag, scrollBar.getSeriesCount()-1);
	        		if(isFirst) {
	        			isFirst = false;
	        			// Taken from the first series actually added, which need not be slot 0
	        			// when earlier slots are negative or null.
	        			int fmt = resolveFormatIndex(file, cm, sheet, valueIndex);
	        			((NumericAxis) scrollBar).setGroupFormat(tag, fmt);
	        		}
	        	}
    		}
    	}
    }

    /**
     * Retrieve the color value for a series that does not use
     * an automatic color.
     * @param workbook Excel file being rendered.
     * @param series A data series.
     * @return The color for the series.
     */
    protected int getColorIndex(at workbook, n series) {
    	int colorIndex = series.bQa() ? series.Rj() : series.bPX();
    	return colorIndex; 
    }


    /**
     * Create a point renderer for a series, based on the chart type.
     * @param displayMode Chart display mode.
     * @param series Series data to render chart points for.
     * @param simpleMode Selects the second renderer variant of a chart type.
     * @return A {@link Renderer} instance for rendering points (e.g. markers, bars).
     */
    protected Renderer createPointRenderer(int displayMode, n series, boolean simpleMode) {
		// The series is read only for case 0, and the assert runs only when assertions are
		// enabled.
		assert(series!=null);
    	Renderer pointRenderer;
    	// Gets the bPs() value from addSeriesPoints() and the group type from addCellPoints().
    	switch(displayMode) {
    		case 0:
    			pointRenderer = new BarPointRenderer();
    			if(series.bQb()) {
    				((BarPointRenderer) pointRenderer).setHighlight(true);
    				break;
    			}
    			((BarPointRenderer) pointRenderer).setHighlight(false);
    			break;
    		case 3:
    			if(simpleMode) {
    				pointRenderer = new StackedPieSeriesRenderer();
    			} else {
    				pointRenderer = new PieSeriesRenderer();
    			}
    			break;
    		case 4:
       			if(simpleMode) {
       				pointRenderer = new HorizontalBarRenderer();
       			} else {
       				pointRenderer = new LineRenderer();
       			}
       			break;
    		case 5:
    			if(simpleMode) {
    				pointRenderer = new StackedAreaRenderer();
    			} else {
    				pointRenderer = new AreaRenderer();
    			}
    			break;
    		case 6:
    			if(simpleMode) {
    				pointRenderer = new ColumnRenderer();
    			} else {
    				pointRenderer = new PointRenderer();
    			}
    			break;
    		default:
    			if(simpleMode) {
    				pointRenderer = new ColumnRenderer();
    			} else {
    				pointRenderer = new PointRenderer();
    			}
    			break;
     	}	
    	// Ties the point renderer to the current scrollBar, so it must be made after
    	// createRenderer().
    	pointRenderer.setAxis(scrollBar);
    	return pointRenderer; 
    }

    /**
     * Find the number format for the chart: its own format, or else
     * the style of the first cell of the given series.
     * @param file Workbook to read cells from.
     * @param cm Chart model.
     * @param sheet Sheet index used when the series names no sheet.
     * @param valueIndex Index of the series to read the first cell of.
     * @return The format, or 0xFFFF when none is found.
     */
    protected int resolveFormatIndex(at file, l cm, int sheet, int valueIndex) {
    	// A format set on the chart wins. The cell style is read only when bPk() gives 0xFFFF.
    	int fmt = 0xFFFF;
    	if(file==null) {
    		return fmt;
    	}
    	if(cm==null) {
    		return fmt;
    	}
       	fmt = cm.bPk();
    	if(fmt!=0xFFFF) {
    		return fmt;
    	}
		n series = cm.Ko(valueIndex);
		// Example: refSheet 2 with LF(2) returning 0 reads from sheet 0. A negative refSheet or
		// remap keeps the sheet passed in.
		int chartSheet = sheet;
		if(series!=null) {
	    	int refSheet = series.bQj();
	    	if(refSheet>=0) {
	    		int sheetRemap = file.LF(refSheet);
	    		if(sheetRemap>=0) {
	    			chartSheet = sheetRemap;
	    		}
	    	}
	    	am currentSheet;
	    	// Any failure to get the sheet yields 0xFFFF instead of stopping the build.
	    	try {
				currentSheet = file.LB(chartSheet);
				if(currentSheet==null) {
					return fmt;
				}
	    	} catch(Throwable e) {
	    		return fmt;
	    	}
	        int r = series.bQf();
	        int c = series.bQg();
	        ai row = currentSheet.Lr(r);
	        if(row!=null) {
	        	j cell = row.Ln(c);
	        	// Type 3 cells and cells with no style keep 0xFFFF.
	        	if(cell!=null && cell.bOE()!=3 && cell.bOR()!=null) {
	    			fmt = ao.i(cell.bOR());
	        	}
	        }
		}
		return fmt;
    }
    
    /**
     * Get a reference to the data formatter instance
     * of the renderer, which depends on the
     * type of the chart.
     * @return The data formatter for the chart,
     *         as an {@link HSSFDataFormatter} object.
     */
    public HSSFDataFormatter getFormatter(l cm) {
    	HSSFDataFormatter formatter;
		// Each cast must match the class createRenderer() made for the same bPs() and bPr().
		// PercentStackedChart passes the StackedChart cast and PercentBarChart the AxisBase cast,
		// since they extend those classes.
		if(cm.bPs()==3) {
			formatter = ((FormatAwareRenderer) scrollBar).getDataFormatter();
		} 
		else if(cm.bPs()==4) {
			if(cm.bPr()) {
				formatter = ((LineChart) scrollBar).getDataFormatter();
			} else {
				formatter = ((AltLineChart) scrollBar).getDataFormatter();
			}
		}
		else if(cm.bPs()==7) {
			formatter = ((AxisBase) scrollBar).getDataFormatter();
		} else {
			if(cm.bPr()) {
				formatter = ((StackedChart) scrollBar).getDataFormatter();
			} else {
				formatter = ((AxisBase) scrollBar).getDataFormatter();
			}
		}
		return formatter;
	}


	/**
     * Create a renderer to draw the chart,
     * and lay it out within the chart bounds.
     * @param cm Chart model to construct renderer object from.
     */
    protected void createRenderer(l cm) {
    	// A new renderer is made on every build, replacing the previous one.
    	if(cm.bPs()==7) {
    		scrollBar = new NumericAxis(workbook, compact);
    		((NumericAxis) scrollBar).setFormat(numberFormat);
    	} else
    	if(cm.bPs()==3) {
    		scrollBar = new FormatAwareRenderer(workbook, compact);
    		((FormatAwareRenderer) scrollBar).setFormat(numberFormat);
    		// The chart title falls back to the first series' name only when the chart has none.
    		// Top and bottom labels are cleared for this type.
    		n firstSeries = cm.Ko(0);
    		String title = cm.bPt();
    		if(firstSeries!=null && (title==null || title.length()==0)) {
    			String seriesTitle = firstSeries.aZC();
    			if(seriesTitle!=null && seriesTitle.length()>0) {
    				setTitle(firstSeries.aZC());
    			}
    		}
    		setTopLabel(null);
    		setBottomLabel(null);
    	} else
    	if(cm.bPs()==4) {
    		// bPr() picks the family, bPd() then picks a variant, and bPe() picks between the two
    		// variants.
    		if(cm.bPr()) {
    			if(cm.bPd()) {
    				if(cm.bPe()) {
        				scrollBar = new StackedLineChart(workbook, compact);
    				} else {
        				scrollBar = new ReversedLineChart(workbook, compact);
    				}
    			} else {
    				scrollBar = new LineChart(workbook, compact);
				}
    			((LineChart) scrollBar).setFormat(numberFormat);
    		} else {
    			if(cm.bPd()) {
    				if(cm.bPe()) {
        				scrollBar = new AltStackedLineChart(workbook, compact);
    				} else {
        				scrollBar = new AltReversedLineChart(workbook, compact);
    				}
    			} else {
    				scrollBar = new AltLineChart(workbook, compact);
    			}
    			((AltLineChart) scrollBar).setFormat(numberFormat);
    		}
    		setTopLabel(cm.bPu());
    		setBottomLabel(cm.bPv());
    	} else {
    		if(cm.bPr()) {
    			if(cm.bPd()) {
    				if(cm.bPe()) {
        				scrollBar = new PercentStackedChart(workbook, compact);
    				} else {
    					scrollBar = new ReversedChart(workbook, compact);
    				}
    			} else {
    				scrollBar = new StackedChart(workbook, compact);
    			}
    			((StackedChart) scrollBar).setFormat(numberFormat);
    		} else {
    			if(cm.bPd()) {
    				if(cm.bPe()) {
    					scrollBar = new PercentBarChart(workbook, compact);
    				} else {
    					scrollBar = new ReversedBarChart(workbook, compact);
    				}
    			} else {
    				scrollBar = new AxisBase(workbook, compact);
    			}
    			((AxisBase) scrollBar).setFormat(numberFormat);
    		}
    		setTopLabel(cm.bPu());
    		setBottomLabel(cm.bPv());
    	}
        // leave room for the header above and the separator below the chart
        Rect clip = new Rect(bounds);
        // Example: bounds from 0 to 400 with a header of 40 and a separator of 10 give a clip from
        // 40 to 390.
        clip.top += getHeaderHeight();
        clip.bottom -= getSeparatorHeight();
        scrollBar.layout(clip, clip);
        scrollBar.setColor(cm.bPl());
		scrollBar.setGridColor(cm.bPn());
		scrollBar.setLabelColor(cm.bPq());
    }

	/**
    * Register the chart's scale ids with the numeric axis renderer.
    * @param cm Chart model that holds the ids.
    */
	protected void applyHiddenPoints(l cm) {
		// Called from build() only when bPs() is 7, so scrollBar is a NumericAxis.
		int numPoints = cm.bPN();
	   	for(int i=0;i<numPoints;i++) {
	    	int id = cm.KB(i);
	    	((NumericAxis) scrollBar).addScale(id);
	    }
	}
	
	/**
	 * Rebuilds the entire series data structure,
	 * labeling, layout and structure.
	 * @param cm Chart model to reload the display for.
	 */
	public void rebuild(l cm) {
		// Reuses the workbook, sheet index and header flag from setSource(). Before setSource()
		// these are null, 0 and false.
		build(cm);
	}
}
