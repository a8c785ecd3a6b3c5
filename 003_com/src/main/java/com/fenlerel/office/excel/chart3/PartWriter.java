package com.fenlerel.office.excel.chart3;

import java.io.IOException;

/**
 * Base for writers that turn one package part into XML.
 */
public abstract class PartWriter
{
	// The export context object.
	protected ExportContext writer = null;
	
	/**
	 * Creates a new instance of this type.
	 * @param exportContext
	 */
	public PartWriter(ExportContext exportContext)
	{
		// Note the naming: the field named writer holds the export context. The XmlWriter
		// parameter of writeXml is also named writer, so inside that method the name means the
		// XmlWriter.
		writer = exportContext;
	}
	
	/**
	 * Generates the XML for this part using the given XML writer.
	 * @param writer
	 * @throws IOException
	 */
	abstract void writeXml(XmlWriter writer) throws IOException;
}
