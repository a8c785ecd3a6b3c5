package com.fenlerel.office.excel.chart3;

import org.apache.poi.hssf.usermodel.aj;

/**
 * A VML drawing part tied to the sheet whose comments it draws.
 */
public class VmlDrawingNode extends PackageNode
{
	// The sheet object of that contains the comments structure.
	protected aj _sheet = null;
	// The index of this node among VML drawing nodes.
	protected int _index = 0;
	
	/**
	 * Creates a new instance of this type.
	 * @param name
	 * @param sheet
	 * @param index
	 */
	protected VmlDrawingNode(String name, aj sheet, int index)
	{
		super(name, NODE_VML);
		_sheet = sheet;
		_index = index;
	}
	
	@Override
	public int getTypeCode()
	{
		// Uses the same content type code as images and the office document part.
		return 2;
	}
	
	/**
	 * Returns the index of this node relative to other drawing nodes.
	 * @return
	 */
	protected int getIndex()
	{
		return _index;
	}
	
	/**
	 * Returns the sheet object associated with this node.
	 * @return
	 */
	protected aj getSheet()
	{
		return _sheet;
	}
}
