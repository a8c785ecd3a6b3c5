package com.fenlerel.office.excel.chart3;

/**
 * A chart part, placed by the index of the sheet whose drawing holds it.
 */
public class ChartNode extends PackageNode
{
	// The index of the sheet that this chart's drawing contains
	private int sheetIndex = -1;
	// The index of the chart among other charts in the workbook
	private int _chartIndex = -1;
	
	/**
	 * Creates a new instance of this type.
	 * @param name
	 * @param sheetIndex
	 * @param chartIndex
	 */
	protected ChartNode(String name, int sheetIndex, int chartIndex)
	{
		super(name, NODE_CHART);
		
		this.sheetIndex = sheetIndex;
		_chartIndex = chartIndex;
	}
	
	@Override
	public int getTypeCode()
	{
		// Charts always use content type code 3, whatever their constructor received.
		return 3;
	}
	
	/**
	 * Returns the index of the sheet that this chart's drawing contains.
	 * @return
	 */
	public int getSheetIndex()
	{
		return sheetIndex;
	}
	
	/**
	 * Returns the file index of this chart among charts in the workbook.
	 * @return
	 */
	public int getChartIndex()
	{
		return _chartIndex;
	}
}
