package com.fenlerel.office.excel.chart3;

public class VbaProjectNode extends PackageNode
{
	/**
	 * Creates a new instance of this type.
	 */
	protected VbaProjectNode()
	{
		// Always uses the fixed part name "vbaProject.bin".
		super("vbaProject.bin", NODE_VBA_PROJECT);
	}
}
