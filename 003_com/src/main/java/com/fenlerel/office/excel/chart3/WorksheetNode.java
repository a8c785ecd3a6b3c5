package com.fenlerel.office.excel.chart3;

public class WorksheetNode extends PackageNode
{
	// The index of the sheet that this node holds
	private int sheetIndex = -1;
	// The relationship collection associated with this worksheet
	private RelationshipCollection relations = null;
	// The type of this worksheet
	private int typeCode = 0;
	
	/**
	 * Creates a new instance of this type.
	 * @param name
	 * @param index
	 * @param rels
	 * @param chartsheet
	 * @param contentType
	 */
	protected WorksheetNode(String name, int index, RelationshipCollection rels, boolean chartsheet, int contentType)
	{
		// The chartsheet flag chooses the node type. The content type code comes from the caller,
		// not from the base mapping.
		super(name, chartsheet ? NODE_CHARTSHEET : NODE_SHEET);
		
		sheetIndex = index;
		typeCode = contentType;
		relations = rels;
	}
	
	@Override
	public int getTypeCode()
	{
		return typeCode;
	}
	
	/**
	 * Returns the index of the sheet that this node holds.
	 * @return
	 */
	public int getSheetIndex()
	{
		return sheetIndex;
	}
	
	/**
	 * Returns the relationships associated with this node.
	 * @return
	 */
	public RelationshipCollection getRelationships()
	{
		return relations;
	}
}
