package com.fenlerel.office.excel.chart3;

/**
 * Holds the sheet list for the extended-properties part.
 */
public class TitlesNode extends PackageNode
{
	// The titles collected by this node
	XlsxPackageBuilder.SheetInfo[] titles = null;
	// True if this node is flagged.
	boolean flagged = false;
	
	/**
	 * Creates a new instance of this type.
	 * @param name
	 * @param type
	 */
	public TitlesNode(String name, int type)
	{
		// This constructor leaves titles null, so the title counters and getTitle need the array
		// constructor.
		super(name, type);
	}
	
	/**
	 * Creates a new instance of this type.
	 * @param titles
	 * @param name
	 * @param type
	 */
	public TitlesNode(XlsxPackageBuilder.SheetInfo[] titles, String name, int type)
	{
		super(name, type);
		this.titles = titles;
	}
	
	/**
	 * Returns the count of titles collected by this node.
	 */
	public short getTitleCount()
	{
		return (short) titles.length;
	}
	
	/**
	 * Returns the number of charts in the workbook.
	 * @return
	 */
	public short getVisibleTitleCount()
	{
		int count = 0;
		
		for (int i = 0; i < titles.length; i += 1)
		{
			// Only chartsheets count as charts here. Every other entry is counted as a worksheet
			// by the caller.
			if (titles[i].isChartsheet())
				count += 1;
		}
		
		return (short)count;
	}
	
	/**
	 * Returns true if this node is marked as flagged.
	 * @return
	 */
	public boolean isFlagged()
	{
		return flagged;
	}
	
	/**
	 * Returns the title at the given index.
	 * @param index
	 * @return
	 */
	public String getTitle(short index)
	{
		return titles[index].getName();
	}
}
