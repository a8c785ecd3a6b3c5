package com.fenlerel.office.excel.chart3;

import org.apache.poi.hssf.usermodel.an;

/**
 * The main workbook part, holding the workbook and its relationship collection.
 */
public class OfficeDocumentNode extends PackageNode
{
	// The workbook object to export
	protected an workbook = null;
	// The relationship collection associated with this workbook part
	protected RelationshipCollection relations = null;
	
	/**
	 * Creates a new instance of this type.
	 * @param name
	 * @param workbook
	 * @param rels
	 */
	protected OfficeDocumentNode(String name, an workbook, RelationshipCollection rels)
	{
		super(name, NODE_OFFICE_DOCUMENT);
		
		this.workbook = workbook;
		relations = rels;
	}
	
	@Override
	public int getTypeCode()
	{
		// Code 2 is the same value the base mapping gives NODE_OFFICE_DOCUMENT.
		return 2;
	}
}
