package com.fenlerel.office.excel.chart3;

import org.apache.poi.hssf.usermodel.aj;

/**
 * A comments part tied to the sheet whose comments it exports.
 */
public class CommentsNode extends PackageNode
{
	// The sheet object of that contains the comments structure.
	protected aj _sheet = null;
	
	/**
	 * Creates a new instance of this type.
	 * @param name
	 * @param sheet
	 */
	protected CommentsNode(String name, aj sheet)
	{
		super(name, NODE_COMMENTS);
		_sheet = sheet;
	}
	
	@Override
	public int getTypeCode()
	{
		// Uses the same content type code as charts and sheets.
		return 3;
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
