package com.fenlerel.office.excel.chart3;

/**
 * The workbook part. It keeps the builder that creates the rest of the package.
 */
public class WorkbookNode extends PackageNode
{
	// The workbook builder
	protected XlsxPackageBuilder workbook = null;
	
	/**
	 * Creates a new instance of this type.
	 * @param name
	 */
	protected WorkbookNode(String name, XlsxPackageBuilder workbook)
	{
		super(name, NODE_WORKBOOK);
		this.workbook = workbook;
	}
	
	/**
	 * Returns the workbook builder used to generate this XLSX package.
	 * @return
	 */
	protected XlsxPackageBuilder getWorkbook()
	{
		return workbook;
	}
}
