/*
 * Builds one chart object from an OpenDocument chart part by streaming its XML through a state
 * machine: each start tag is sent, by the current state, to a parse method that sets the next
 * state, and handleEndTag finishes whatever the ending state gathered. The chart class, plot-area
 * style flags, series and axis attributes and colors are recorded as elements arrive. Chart types
 * are applied only when the plot area closes, once every series is known. Series ranges whose
 * bTu() is -1 are kept and filled from the chart's embedded table, matched by row, column and
 * table name as its cells are read. When the chart element ends, the chart gets its colors and is
 * handed to the sheet if one was given.
 */
package com.fenlerel.office.excel.ods;

import android.util.Log;

import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.StyleSheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.xml.sax.Attributes;

public class OdsChartParser extends OdfStylesHandler
{
	private at _workbook;
	private am sheet;
	private String sheetName;
	/**
	 * Chart being built; created in the constructor and returned by getChart.
	 */
	private org.apache.poi.hssf.usermodel.l _chart;
	private static String TAG = "OdsObjectContentParser";
	/**
	 * True between the start of the chart element and its end; hasStyleScope reports it.
	 */
	private boolean inChart;

	/**
	 * Index of the latest chart type group started by startChartType; -1 until the first call, so
	 * the first group gets 0.
	 */
	private int chartTypeIndex = -1;
	private int seriesIndexInType = 0;
	/**
	 * Maps each chart type name to the group index it last received; unknown type names are never
	 * stored.
	 */
	private Map<String, Integer> chartTypeIndexMap;

	// Series range definitions, one per series element
	private static class SeriesRange
	{
		String valuesSheet;
		/**
		 * Stays non-null only when bTu() returned -1; parseTableCell then fills this series from
		 * matching table cells.
		 */
		org.apache.poi.hssf.b.b valuesRange;
		/**
		 * Next value slot for this series, advanced once per matching table cell.
		 */
		int valueCount;
		String labelSheet;
		org.apache.poi.hssf.b.b labelRange;
	}

	/**
	 * One entry per series element, in document order; the list index is the series number used
	 * with the chart.
	 */
	private List<SeriesRange> seriesList;

	// Series whose label cell text is being collected
	private int pendingSeriesIndex = -1;

	// Per-series info captured from the series element for later use (axis mapping, data labels)
	private static class SeriesInfo
	{
		/**
		 * Raw series class attribute; null means the series follows the chart class.
		 */
		String className;
		/**
		 * Raw data-labels style value; null makes the plot-area setting apply to this series.
		 */
		String dataLabels;
		String attachedAxis;
	}

	// Axis info keyed by axis name
	private static class AxisInfo
	{
		/**
		 * Sequential id taken from axisCounter, so the first axis gets 1, the second 2.
		 */
		int axisId;
	}

	private Map<String, AxisInfo> axisMap;
	private int axisCounter;
	private String chartClass;
	private String titleText;
	/**
	 * Set while a primary x or y axis element is open, so a title or categories inside it go to
	 * that axis; cleared when the axis ends.
	 */
	private boolean isXAxis, isYAxis;
	/**
	 * True once any series names a class other than chartClass; decides how chart types are
	 * applied when the plot area ends.
	 */
	private boolean mixedChartTypes;
	private boolean dataLabelsShown;
	private List<SeriesInfo> seriesInfoList;

	private int rowIndex;           /**< Current row index. */
	private int colIndex;           /**< Current column index. */
	private int rowsRepeated;       /**< Number of repeated rows. */
	private int colsRepeated;       /**< Number of repeated columns. */
	private boolean rowsRepeatedFlag;   /**< Flag to indicate the presence
											 of the row repeat attribute */
	private boolean colsRepeatedFlag;   /**< Flag to indicate the presence
											 of the column repeat attribute */

	private String tableName;
	private String categoriesSheet;
	private org.apache.poi.hssf.b.b categoriesRange;
	private boolean inCategoryCell;
	private int categoryIndex;
	/**
	 * Numeric value of the current table cell, or null when its value-type is not numeric or its
	 * value does not parse.
	 */
	private Double cellValue;
	private int chartBackgroundColor;
	private int titleBorderColor;
	private int titleColor;
	private int chartAreaColor;
	private int wallColor;

	/**
	 * The anchor is optional; without it the chart keeps no position from this constructor.
	 */
	public OdsChartParser(at workbook, am sheet, String name, StyleSheet styleSheet, OdsContentParser.ShapeAnchor anchor) {
		_workbook = workbook;
		this.sheet = sheet;
		this.styleSheet = styleSheet;
		this.sheetName = name;
		seriesList = new ArrayList<SeriesRange>();
		chartTypeIndexMap = new HashMap<String, Integer>();
		axisMap = new HashMap<String, AxisInfo>();
		seriesInfoList = new ArrayList<SeriesInfo>();

		// The handler starts in DocumentStarted, so the first start tag (the document root) only
		// moves it to ChartBegin.
		pushState( DocumentStarted );

		_chart = new org.apache.poi.hssf.usermodel.l();
		if (anchor != null)
			_chart.a(anchor.startColumn, anchor.startColumnOffset, anchor.startRow, anchor.startRowOffset,
					anchor.endColumn, anchor.endColumnOffset, anchor.endRow, anchor.endRowOffset);
		// Default colors are fully opaque ARGB: black for background and title border, white for
		// title, chart area and wall.
		chartBackgroundColor = 0xff000000;
		titleBorderColor = 0xff000000;
		titleColor = 0xffFFFFFF;
		chartAreaColor = 0xffFFFFFF;
		wallColor = 0xffFFFFFF;
	}

	@Override
	protected boolean handleStartTag(String uri, String localName, Attributes attributes)
	{
		// The superclass sees every tag first, before the state-specific routing below.
		super.handleStartTag(uri, localName, attributes);
		boolean ret = true;

		// Only the state current when the tag opens chooses the handler; states without a branch
		// here ignore their child elements.
		if( DocumentStarted == currentState() )
		{
			setState( ChartBegin );
		}
		else if( ChartBegin == currentState() )
		{
			ret = parseDocumentBody(uri, localName, attributes);
		}
		else if( ChartBody == currentState() )
		{
			//skip items until the chart tag is reached
			if("chart".equals(localName))
			{
				setState( ChartStart );
				inChart = true;
			}
		}
		else if( ChartStart == currentState() )
		{
			ret = parseChartStart(uri, localName, attributes);
		}
		else if( ChartType == currentState() )
		{
			ret = parseChartBody(uri, localName, attributes);
		}
		else if( ChartContent == currentState() )
		{
			ret = parseChartContent(uri, localName, attributes);
		}
		else if( Table == currentState() )
		{
			ret = parseTableStructure( uri, localName, attributes );
		}
		else if( TableHeaderCols == currentState() )
		{
			ret = parseHeaderColumnsState( uri, localName, attributes );
		}
		else if( TableCols == currentState() )
		{
			ret = parseColumnsState( uri, localName, attributes );
		}
		else if( TableHeaderRows == currentState() )
		{
			ret = parseHeaderRowsState( uri, localName, attributes );
		}
		else if( TableRows == currentState() )
		{
			ret = parseRowsState( uri, localName, attributes );
		}
		else if( TableRow == currentState() )
		{
			ret = parseTableCell( uri, localName, attributes );
		}
		else if( TableCell == currentState() )
		{
			ret = parseParagraphState( uri, localName, attributes );
		}
		else if ( Categories == currentState() )
		{
			ret = parseCategories( uri, localName, attributes );
		}
		else if ( ChartTitle == currentState() )
		{
			ret = parseTitleParagraph( uri, localName, attributes );
		}
		else if( ChartTitle3 == currentState() )
		{
			ret = parseAxisTitleParagraph( uri, localName, attributes );
		}

		return ret;
	}

	@Override
	protected boolean openSource()
	{
		// Reads the zip entry named by the name passed to the constructor; fails when no zip
		// stream was set.
		return null == zipStream ? false : zipStream.openEntry( sheetName );
	}

	protected boolean parseDocumentBody(String uri, String localName, Attributes attributes)
	{
		if("font-face-decls".equals(localName))
			setState( FontFaceDecls );
		else if("automatic-styles".equals(localName))
		{
			setState( AutomaticStyles );
			// The style sheet is told before the automatic style definitions that follow are read.
			styleSheet.startAutomaticStyles();
		}
		else if("body".equals(localName))
			setState( ChartBody );
		return true;
	}

	protected boolean parseChartStart(String uri, String localName, Attributes attributes)
	{
		if("chart".equals(localName))
		{
			setState( ChartType );
			chartClass = attributes.getValue("class");
			String fillColor = styleStack.getGraphicProperty( StyleProperty.FILL_COLOR );
			if( null != fillColor )
			{
				// Fill colors have the form "#rrggbb": dropping the '#' and parsing hex then
				// OR-ing in full alpha turns "#336699" into 0xff336699.
				chartAreaColor = Integer.valueOf( fillColor.substring(1), 16 );
				chartAreaColor |= 0xff000000;
			}
		}
		return true;
	}

	// The first chart type sets the chart's type, every further one switches it to type 7
	private void startChartType(String chartTypeName)
	{
		// Every known branch below follows one pattern: advance the group index, set the chart
		// type only for the first group, then register the group and reset the per-type series
		// count.
		if("chart:bar".equals(chartTypeName) ) {
			chartTypeIndex++;
			if(chartTypeIndex == 0) {
				_chart.dz((short) 4);
			}
			else
				_chart.dz((short) 7);

			_chart.Ky(chartTypeIndex);
			_chart.gn(chartTypeIndex, 4);
			seriesIndexInType = 0;
		}
		else if("chart:circle".equals(chartTypeName))
		{
			chartTypeIndex++;
			if(chartTypeIndex == 0)
				_chart.dz((short) 3);
			else
				_chart.dz((short) 7);

			_chart.Ky(chartTypeIndex);
			_chart.gn(chartTypeIndex, 3);
			seriesIndexInType = 0;
		}
		else if("chart:area".equals(chartTypeName))
		{
			chartTypeIndex++;
			if(chartTypeIndex == 0)
				_chart.dz((short) 5);
			else
				_chart.dz((short) 7);

			_chart.Ky(chartTypeIndex);
			_chart.gn(chartTypeIndex, 5);
			seriesIndexInType = 0;
		}
		else if("chart:line".equals(chartTypeName))
		{
			chartTypeIndex++;
			if(chartTypeIndex == 0)
				_chart.dz((short) 0);
			else
				_chart.dz((short) 7);

			_chart.Ky(chartTypeIndex);
			_chart.gn(chartTypeIndex, 0);
			seriesIndexInType = 0;
		}
		else if("chart:bubble".equals(chartTypeName))
		{
			chartTypeIndex++;
			if(chartTypeIndex == 0)
			{
				_chart.dz((short) 6);
				_chart.iN(true);
			}
			else
				_chart.dz((short) 7);

			_chart.Ky(chartTypeIndex);
			_chart.gn(chartTypeIndex, 6);
			seriesIndexInType = 0;
		}
		else if("chart:radar".equals(chartTypeName))
		{
			chartTypeIndex++;
			if(chartTypeIndex == 0)
			{
				_chart.dz((short) 6);
				_chart.iN(true);
			}
			else
				_chart.dz((short) 7);

			_chart.Ky(chartTypeIndex);
			_chart.gn(chartTypeIndex, 6);
			seriesIndexInType = 0;
		}
		else if("chart:scatter".equals(chartTypeName))
		{
			chartTypeIndex++;
			if(chartTypeIndex == 0)
				_chart.dz((short) 0);
			else
				_chart.dz((short) 7);

			_chart.Ky(chartTypeIndex);
			_chart.gn(chartTypeIndex, 0);
			seriesIndexInType = 0;
		}
		else if("chart:stock".equals(chartTypeName))
		{
			chartTypeIndex++;
			// For stock the first group also calls iK(true), unlike the other branches.
			if(chartTypeIndex == 0)
			{
				_chart.dz((short) 6);
				_chart.iK(true);
			}
			else
				_chart.dz((short) 7);

			_chart.Ky(chartTypeIndex);
			_chart.gn(chartTypeIndex, 6);
			seriesIndexInType = 0;
		}
		else // Unknown chart type
		{
			// Unknown names leave chartTypeIndex unchanged and are not recorded in the map.
			return;
		}
		chartTypeIndexMap.put(chartTypeName, chartTypeIndex);
	}

	protected boolean parseChartBody(String uri, String localName, Attributes attributes)
	{
		if("title".equals(localName))
		{
			setState( ChartTitle );
			// Cleared so that only a paragraph inside this title can set it.
			titleText = null;
			String rangeAddress = attributes.getValue("cell-range");
			if (rangeAddress != null )
				rangeAddress = normalizeCellRange(rangeAddress);

			String fillColor = styleStack.getGraphicProperty( StyleProperty.FILL_COLOR );
			if( null != fillColor )
			{
				titleColor = Integer.valueOf( fillColor.substring(1), 16 );
				titleColor |= 0xff000000;
			}

			// The title's text color is stored as titleBorderColor.
			String textColor = styleStack.getTextProperty( StyleProperty.COLOR );
			if( null != textColor )
			{
				titleBorderColor = Integer.valueOf( textColor.substring(1), 16 );
				titleBorderColor |= 0xff000000;
			}
		}
		else if("legend".equals(localName))
		{
			setState( ChartLegend );
		}
		else if("plot-area".equals(localName))
		{
			setState( ChartContent );

			mixedChartTypes = false;
			String labels = styleStack.getChartProperty( StyleProperty.DATA_LABELS );
			// Boolean.parseBoolean returns false for null, so a missing property means labels are
			// off.
			dataLabelsShown = Boolean.parseBoolean(labels); // May be null

			boolean reversed = Boolean.parseBoolean(styleStack.getChartProperty( StyleProperty.REVERSED ));
			boolean stacked = Boolean.parseBoolean(styleStack.getChartProperty(StyleProperty.STACKED));
			// Reversed is checked first, so when both reversed and stacked are true the reversed
			// pair of calls is made.
			if(reversed) {
				_chart.iK(true);
				_chart.iL(false);
			}
			else if(stacked) {
				_chart.iK(true);
				_chart.iL(true);
			}
			else {
				_chart.iK(false);
				_chart.iL(false);
			}

			boolean hidden = Boolean.parseBoolean( styleStack.getChartProperty( StyleProperty.HIDDEN ) );
			if(hidden)
				_chart.iN(true);
		}
		else if ("table".equals(localName))
		{
			setState( Table );
			// Row and column counters restart for each embedded table; cell matching compares them
			// with series ranges.
			rowIndex = 0;
			colIndex = 0;
			tableName = attributes.getValue("name");
		}
		return true;
	}

	// Turns "Sheet.A1:Sheet.B2" into "Sheet!A1:B2" by dropping the sheet name after the colon
	private String normalizeCellRange(String rangeAddress)
	{
		// Example: "Sheet1.A1:Sheet1.B5" becomes "Sheet1!A1:Sheet1!B5", then the second "Sheet1!"
		// after the colon is cut, giving "Sheet1!A1:B5".
		String retval = rangeAddress.replace('.','!');

		int rangeSeparator = retval.indexOf(':');
		if(rangeSeparator != -1)
		{
			// Only the first '!' after the colon is removed; text without a colon is returned
			// after the dot replacement alone.
			for(int sheetSeparator = rangeSeparator + 1; sheetSeparator < retval.length(); sheetSeparator++)
			{
				if(retval.charAt(sheetSeparator) == '!')
				{
					retval = retval.substring(0, rangeSeparator + 1) + retval.substring(sheetSeparator + 1);
					break;
				}
			}
		}
		return retval;
	}

	private String extractSheetName(String rangeAddress)
	{
		// Example: "Sheet1!A1:B5" yields "Sheet1"; a range with no '!' yields null, which later
		// keeps that range from matching any table.
		int firstExclamationPoint = rangeAddress.indexOf('!');
		String newTableName = null;
		if(firstExclamationPoint != -1)
			newTableName = rangeAddress.substring(0, firstExclamationPoint);
		return newTableName;
	}

	private void configureSeriesStyle(int primaryType, int seriesType, boolean labelsShown)
	{
		// For the first group the chart type itself is adjusted: with labels shown, 6 becomes 4;
		// without labels, 4 or 2 become 6.
		if(chartTypeIndex == 0)
		{
			if(labelsShown)
			{
				if(6 == primaryType)
				{
					_chart.dz((short) 4);
					_chart.gn(chartTypeIndex, 4);
				}
			}
			else if((primaryType == 4) || (2 == primaryType))
			{
				_chart.dz((short) 6);
				_chart.gn(chartTypeIndex, 6);
			}
		}
		else
		{
			// Any later group forces chart type 7 and adjusts only this group's type in the same
			// way.
			_chart.dz((short) 7);
			if(labelsShown && 6 == seriesType)
				_chart.gn(chartTypeIndex, 4);
			else if((seriesType == 4) || (2 == seriesType))
				_chart.gn(chartTypeIndex, 6);
		}
	}

	protected boolean parseChartContent(String uri, String localName, Attributes attributes)
	{
		if("series".equals(localName))
		{
			setState( Series );
			// Called once per series element before the series' ranges are read.
			_chart.bPh();
			SeriesInfo seriesInfo = new SeriesInfo();
			seriesInfo.className = attributes.getValue("class");
			seriesInfo.dataLabels = styleStack.getChartProperty( StyleProperty.DATA_LABELS );

			seriesInfo.attachedAxis = attributes.getValue("attached-axis");
			seriesInfoList.add(seriesInfo);
			// A null class does not count as a different type.
			if(seriesInfo.className != null && !seriesInfo.className.equals(chartClass))
			{
				mixedChartTypes = true;
			}
			applySeriesColor(seriesInfo.className);

			SeriesRange seriesRange = new SeriesRange();
			seriesList.add(seriesRange);

			String rangeAddress = attributes.getValue("values-cell-range-address");
			if(rangeAddress != null)
			{
				rangeAddress = normalizeCellRange(rangeAddress);
				seriesRange.valuesSheet = extractSheetName(rangeAddress);
				// The range is parsed against the workbook; when bTu() is not -1 it is handed to
				// the chart and the local copy is dropped, so table cells are not matched for it.
				seriesRange.valuesRange = org.apache.poi.hssf.b.b.b(rangeAddress, _workbook);
				if(seriesRange.valuesRange.bTu() != -1)
				{
					_chart.b(seriesRange.valuesRange, _workbook);
					seriesRange.valuesRange = null;
				}
			}

			rangeAddress = attributes.getValue("label-cell-address");
			if(rangeAddress != null)
			{
				rangeAddress = normalizeCellRange(rangeAddress);
				seriesRange.labelSheet = extractSheetName(rangeAddress);
				seriesRange.labelRange = org.apache.poi.hssf.b.b.b(rangeAddress, _workbook);
				if(seriesRange.labelRange.bTu() != -1)
				{
					_chart.a(seriesRange.labelRange, _workbook);
					// The series name is read at once from the referenced workbook cell.
					applyLabelCell(seriesRange.labelRange);
					seriesRange.labelRange = null;
				}
			}

			// Categories come from an axis element read earlier; an axis that appears after this
			// series leaves categoriesRange null here.
			if(categoriesRange != null)
			{
				if(categoriesRange.bTu() != -1)
				{
					_chart.c(categoriesRange, _workbook);
				}
			}
		}
		else if("axis".equals(localName))
		{
			setState( Categories);
			String dimension = attributes.getValue("dimension"); // May be "x", "y", or "z"
			String name = attributes.getValue("name");
			// Unnamed axes and names containing "primary" in any case set the axis flags; other
			// axes still get an id below.
			if(name == null || (name != null && name.toLowerCase().contains("primary")))
			{
				if("x".equals(dimension))
					isXAxis = true;
				else if("y".equals(dimension))
					isYAxis = true;
				else if("z".equals(dimension))
					{ } // Z axis is not handled
			}

			AxisInfo axisInfo = new AxisInfo();
			axisInfo.axisId = ++axisCounter;
			// HashMap accepts a null name as key; a repeated name replaces the earlier entry.
			axisMap.put(name, axisInfo);
		}
		else if("wall".equals(localName)) // Interior color of wall
		{
			String fillColor = styleStack.getGraphicProperty( StyleProperty.FILL_COLOR );
			if( null != fillColor )
			{
				wallColor = Integer.valueOf( fillColor.substring(1), 16 );
				wallColor |= 0xff000000;
			}
		}
		return true;
	}

	private void applyLabelCell(org.apache.poi.hssf.b.b cellRange)
	{
		int rowNum = cellRange.bDa();
		int colNum = cellRange.bCd();
		int sheetIndex = cellRange.bTu();
		// Only a non-negative bTu() is used as a sheet index; a missing row or cell leaves the
		// series name unset.
		if (sheetIndex>= 0) {
			ai refRow = _workbook.LB(sheetIndex).Lr(rowNum);
			if (refRow != null) {
				org.apache.poi.hssf.usermodel.j refCell = refRow.Ln(colNum);
				if (refCell != null) {
					String seriesName = null;
					// Codes 0 and 2 read bOK() and keep only its int part, so 3.7 gives "3"; codes
					// 1 and 3 use rich text; code 4 prints a boolean; any other code passes null
					// to rK.
					switch (refCell.bOE()) {
						case 0:
						case 2:
							seriesName = Integer.toString((int) refCell
									.bOK());
							break;
						case 1:
						case 3:
							ah richText = refCell.bON();
							if (richText != null)
								seriesName = richText.getString();
							break;
						case 4:
							seriesName = Boolean
									.toString(refCell.bOP());
							break;
					}
					_chart.rK(seriesName);
				}
			}
		}
	}

	public org.apache.poi.hssf.usermodel.l getChart()
	{
		return _chart;
	}

	private void applySeriesColor(String className)
	{
		String color;
		// Line series take the stroke color; all other classes and a null class take the fill
		// color.
		if("chart:line".equals(className))
			color = styleStack.getGraphicProperty( StyleProperty.STROKE_COLOR );
		else
			color = styleStack.getGraphicProperty( StyleProperty.FILL_COLOR );
		if( null != color )
		{
			int argb = Integer.valueOf( color.substring(1), 16 );
			argb |= 0xff000000;
			// Converted to opaque ARGB in the same way as the other colors.
			_chart.ag(argb, true);
		}
	}

	protected boolean parseTableStructure( String uri, String localName, Attributes attributes )
	{
		// Column and row elements are checked by two separate chains; no tag name appears in both.
		if( "table-header-columns".equals( localName ) )
			setState( TableHeaderCols );
		else if( "table-columns".equals( localName ) )
			setState( TableCols );
		else if( "table-column".equals( localName ) )
		{
			setState( TableColOrRow );
			parseColumnRepeat( attributes );
		}

		if( "table-header-rows".equals( localName ) )
			setState( TableHeaderRows );
		else if( "table-rows".equals( localName ) )
			setState( TableRows );
		else if( "table-row".equals( localName ) )
		{
			setState( TableRow );
			parseRowRepeat( attributes );
		}


		return true;
	}

	protected boolean parseHeaderColumnsState( String uri, String localName, Attributes attributes )
	{
		if( "table-column".equals( localName ) )
		{
			setState( TableColOrRow );
			parseColumnRepeat( attributes );
		}
		return true;
	}

	protected boolean parseColumnsState( String uri, String localName, Attributes attributes )
	{
		if( "table-column".equals( localName ) )
		{
			setState( TableColOrRow );
			parseColumnRepeat( attributes );
		}
		return true;
	}

	protected boolean parseHeaderRowsState( String uri, String localName, Attributes attributes )
	{
		if( "table-row".equals( localName ) )
		{
			setState( TableRow );
			parseRowRepeat( attributes );
		}
		return true;
	}

	protected boolean parseRowsState( String uri, String localName, Attributes attributes )
	{
		if( "table-row".equals( localName ) )
		{
			setState( TableRow );
			parseRowRepeat( attributes );
		}
		return true;
	}

	private void parseColumnRepeat( Attributes attributes )
	{
		String repeat = attributes.getValue( "number-columns-repeated" );
		if( null != repeat )
			colsRepeated = Integer.parseInt( repeat );
		else
			colsRepeated = 1;

		// Clamps so colIndex plus the repeat count never passes 255: at colIndex 250 a repeat of
		// 10 becomes 5.
		if( colIndex+colsRepeated > 255 )
			colsRepeated = 255-colIndex;
	}

	private void parseRowRepeat( Attributes attributes )
	{
		// Every new row starts back at column 0.
		colIndex = 0;
		String repeat = attributes.getValue( "number-rows-repeated" );
		if( null != repeat )
		{
			rowsRepeated = Integer.parseInt( repeat );
			// The flag makes parseTableCell skip series and category matching for every cell of a
			// repeated row.
			rowsRepeatedFlag = true;
		}
		else
		{
			rowsRepeated = 1;
			rowsRepeatedFlag = false;
		}

		// Same clamp for rows against 65535.
		if( rowIndex+rowsRepeated > 65535 )
			rowsRepeated = 65535-rowIndex;
	}

	@Override
	protected boolean handleEndTag(String uri, String localName)
	{
		// Branches test the state in force when the tag closes; the superclass call at the end
		// then runs for every end tag.
		if( ChartStart == state )
		{
			inChart = false;
			if (sheet != null) {
				if (_chart != null) {
					_chart.bPO();
					_chart.ia(chartBackgroundColor);
					_chart.Km(titleBorderColor);
					_chart.Kn(titleColor);
					_chart.Kl(chartAreaColor);
					_chart.Kk(wallColor);
					// The sheet's bSa() and UH() values are passed to the chart before the sheet
					// receives it.
					_chart.ah(sheet.bSa(), sheet.UH());

					sheet.v(_chart);

					// When UH() is false the chart is also registered with the workbook at bSa()
					// minus one.
					if (!sheet.UH())
					{
						int sheetObjectIdx = sheet.bSa();
						_workbook.a(sheetObjectIdx - 1, _chart);
					}
				}
			}
			else
			{
				if (_chart != null) {
					_chart.bPO();
					_chart.ia(chartBackgroundColor);
					_chart.Km(titleBorderColor);
					_chart.Kn(titleColor);
					_chart.Kl(chartAreaColor);
					_chart.Kk(wallColor);
					// Without a sheet the chart is still finished, using fixed arguments 1 and
					// false.
					_chart.ah(1, false);
				}
			}
		}
		else if (ChartContent == state)
		{
			if(mixedChartTypes)
			{
				// Each series starts its own type group from its class or the chart class, so
				// three series give groups 0, 1 and 2, each linked to its series by gq.
				for(int i = 0; i < seriesInfoList.size(); i++)
				{
					SeriesInfo seriesInfo = seriesInfoList.get(i);
					startChartType(seriesInfo.className != null ? seriesInfo.className : chartClass);
					// A series' own data-labels value overrides the plot-area one only when it is
					// present.
					configureSeriesStyle(_chart.bPs(), _chart.Kt(chartTypeIndex), seriesInfo.dataLabels == null ? dataLabelsShown : Boolean.parseBoolean(seriesInfo.dataLabels) );
					_chart.gq(chartTypeIndex, i);
					// Series whose attached-axis names a recorded axis are tied to that axis id.
					AxisInfo axisInfo = axisMap.get(seriesInfo.attachedAxis);
					if(axisInfo != null)
					{
						_chart.KA(axisInfo.axisId);
						_chart.go(chartTypeIndex, axisInfo.axisId);
					}
				}
			}
			else if(chartClass != null)
			{
				// All series share the single group started from the chart class.
				startChartType(chartClass);
				configureSeriesStyle(_chart.bPs(), _chart.Kt(chartTypeIndex), dataLabelsShown);
				for(int i = 0; i < seriesInfoList.size(); i++)
				{
					_chart.gq(chartTypeIndex, i);
				}
			}
		}
		else if( Table == state )
		{
			tableName  = null;
			// Category slots restart for the next embedded table.
			categoryIndex = 0;
		}
		else if( TableRow == state )
			rowIndex += rowsRepeated;
		else if( TableCell == state )
		{
			// Label text wins over category text; pendingSeriesIndex goes back to -1 after use.
			if( (null != textBuffer) && (-1 != pendingSeriesIndex) )
			{
				_chart.Ko(pendingSeriesIndex).gV(textBuffer);
				pendingSeriesIndex = -1;
			}
			else if(inCategoryCell)
			{
				// Each category cell fills the next slot: text first, then the numeric value, else
				// an empty string, so slots stay aligned with the cells.
				if(textBuffer != null)
					_chart.I(categoryIndex++, textBuffer);
				else if(cellValue != null)
					_chart.f(categoryIndex++, cellValue);
				else
					_chart.I(categoryIndex++, "");
			}
			resetText();
			collectingText = false;
			// Moves past all repeated columns of this cell.
			colIndex += colsRepeated;
		}
		else if( TableColOrRow == state )
			colIndex += colsRepeated;
		else if( Categories == state )
		{
			isXAxis = false;
			isYAxis = false;
		}
		else if ( ChartTitle == state)
		{
			if(titleText != null)
				_chart.gS(titleText);
			titleText = null;
		}
		else if ( ChartTitle2 == state)
		{
			// Only the first paragraph of the title is kept.
			if(titleText == null)
				titleText = textBuffer;
			resetText();
			collectingText = false;
		}
		else if ( ChartTitle3 == state)
		{
			if(titleText != null)
			{
				// Axis titles go to the x or the y axis by the flags set on the axis element; with
				// neither flag set the text is dropped.
				if(isXAxis)
					_chart.gT(titleText);
				else if(isYAxis)
					_chart.gU(titleText);
			}
			titleText = null;
		}
		else if ( ParagraphContent == state)
		{
			// A later paragraph of an axis title replaces the earlier one.
			titleText = textBuffer;
			resetText();
			collectingText = false;
		}
		return super.handleEndTag(uri, localName);
	}

	protected boolean parseTableCell( String uri, String localName, Attributes attributes )
	{
		if( "table-cell".equals( localName ) || "covered-table-cell".equals( localName ) )
		{
			setState( TableCell );
			// Cleared for each cell so a label or category flag never carries over from the
			// previous cell.
			pendingSeriesIndex = -1;
			inCategoryCell = false;

			String repeat = attributes.getValue( "number-columns-repeated" );
			if( null != repeat )
			{
				colsRepeated = Integer.parseInt( repeat );
				colsRepeatedFlag = true;
			}
			else
			{
				colsRepeated = 1;
				colsRepeatedFlag = false;
			}

			// Read before the column clamp and used by the series matching below.
			cellValue = readCellValue(attributes);

			if( colIndex+colsRepeated > 255 )
				colsRepeated = 255-colIndex;

			// if repetition occurs just ignore
			if( !rowsRepeatedFlag && !colsRepeatedFlag )
			{

				for(int i = 0; i < seriesList.size(); i++)
				{
					SeriesRange seriesRange = seriesList.get(i);
					// A value cell must be numeric, lie within the range's row bounds bDa()..bDb()
					// and column bounds bCd()..bCe(), and belong to the named table; a range over
					// rows 1 to 3 of one column fills value slots 0, 1 and 2 in row order.
					if((cellValue != null) && seriesRange.valuesSheet != null && seriesRange.valuesRange != null &&
							(seriesRange.valuesRange.bDa() <= rowIndex) && (rowIndex <= seriesRange.valuesRange.bDb()) &&
							(seriesRange.valuesRange.bCd() <= colIndex) && (colIndex <= seriesRange.valuesRange.bCe()) &&
							seriesRange.valuesSheet.equals(tableName))
					{
						_chart.g(i, seriesRange.valueCount, cellValue);
						seriesRange.valueCount++;
					}
					else if(seriesRange.labelSheet != null && seriesRange.labelRange != null &&
							(seriesRange.labelRange.bDa() <= rowIndex) && (rowIndex <= seriesRange.labelRange.bDb()) &&
							(seriesRange.labelRange.bCd() <= colIndex) && (colIndex <= seriesRange.labelRange.bCe()) &&
							seriesRange.labelSheet.equals(tableName))
					{
						collectingText = true;
						pendingSeriesIndex = i;
					}
				}
				// Category matching is independent of the series loop, so one cell may be both a
				// label and a category.
				if(categoriesSheet != null && categoriesRange != null &&
						(categoriesRange.bDa() <= rowIndex) && (rowIndex <= categoriesRange.bDb()) &&
						(categoriesRange.bCd() <= colIndex) && (colIndex <= categoriesRange.bCe()) &&
						categoriesSheet.equals(tableName))
				{
					collectingText = true;
					inCategoryCell = true;
				}
			}
		}
		return true;
	}

	protected Double readCellValue(Attributes attributes)
	{
		String vt = attributes.getValue("value-type");
		// Only these three value types give a number; dates, strings and others return null.
		if("currency".equals(vt) || "float".equals(vt) || "percentage".equals(vt))
		{
			String value = attributes.getValue("value");
			if( null != value )
			{
				try
				{
					// Example: value "0.25" gives 0.25; text that does not parse is logged and
					// yields null.
					double d = Double.parseDouble(value);
					return d;
				}
				catch( NumberFormatException e )
				{
					Log.e( TAG, "Cannot parse double:", e );
				}
			}
		}
		return null;
	}

	protected boolean parseParagraphState( String uri, String localName, Attributes attributes )
	{
		if( "p".equals( localName ) )
			setState( Paragraph );
		else if( "frame".equals( localName ) )
			setState( Frame );
		return true;
	}

	@Override
	protected boolean hasStyleScope()
	{
		return inChart;
	}

	protected boolean parseCategories( String uri, String localName, Attributes attributes )
	{
		if( "categories".equals( localName ) )
		{
			setState( CategoriesTop );
			// Categories are taken only inside a primary x axis; other axes ignore the range.
			if(isXAxis)
			{
				String rangeAddress = attributes.getValue("cell-range-address");
				if (rangeAddress != null )
				{
					rangeAddress = normalizeCellRange(rangeAddress);
					categoriesSheet = extractSheetName(rangeAddress);
					categoriesRange = org.apache.poi.hssf.b.b.b(rangeAddress, _workbook);
				}
			}
		}
		else if ( "title".equals(localName) )
			setState( ChartTitle3 );

		return true;
	}

	protected boolean parseTitleParagraph( String uri, String localName, Attributes attributes )
	{
		if( "p".equals( localName ) )
		{
			setState( ChartTitle2 );
			// Paragraph text of the chart title is collected until ChartTitle2 ends.
			collectingText = true;
		}
		return true;
	}

	protected boolean parseAxisTitleParagraph( String uri, String localName, Attributes attributes )
	{
		if( "p".equals( localName ) )
		{
			setState( ParagraphContent );
			collectingText = true;
		}
		return true;
	}


	/**
	 * State codes are compared with currentState() and state; all values here are distinct.
	 */
	private final static int DocumentStarted = 0x00;
	private final static int ChartBegin = 0x01;
	private final static int ChartBody = 0x10;
	private final static int ChartStart = 0x21;
	private final static int ChartType = 0x22;
	private final static int ChartTitle = 0x23;
	private final static int ChartTitle2 = 0x2e;
	private final static int ChartTitle3 = 0x2f;
	private final static int ChartLegend = 0x24;
	private final static int Categories = 0x2c;
	private final static int CategoriesTop = 0x2d;
	private final static int ParagraphContent = 0x30;
	private final static int ChartContent = 0x25;
	private final static int Series = 0x26;
	private final static int Frame = 0x1f;
	private final static int Table = 0x12;
	private final static int TableHeaderCols = 0x27;
	private final static int TableCols = 0x28;
	private final static int TableColOrRow= 0x16;
	private final static int TableHeaderRows = 0x29;
	private final static int TableRows  = 0x2a;
	private final static int TableRow = 0x17;
	private final static int TableCell = 0x18;
	private final static int Paragraph = 0x19;

	private final static int FontFaceDecls   = 0x02;
	private final static int AutomaticStyles = 0x04;
}
