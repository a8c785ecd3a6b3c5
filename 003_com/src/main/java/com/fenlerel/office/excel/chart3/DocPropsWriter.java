/*
 * Writes one of two document-property parts as XML through the given XmlWriter: core properties,
 * or extended properties built from a TitlesNode. writeXml picks the part from the node it was
 * given. The extended part derives its heading pairs and part titles from the node's title counts.
 * The core part fills its author fields with a fixed application name.
 */
package com.fenlerel.office.excel.chart3;

import java.io.IOException;

public class DocPropsWriter
	extends PartWriter
{
	// Namespace prefixes
	private final String dcPrefix = "dc";
	private final String xsiPrefix = "xsi";
	private final String cpPrefix = "cp";
	private final String vtPrefix = "vt";
	
	private final String defaultAppName = "Android phone";
	private final String excelAppName = "Microsoft Excel";
	private final String company = "MS";
	private final String appVersion = "12.0000";
	
	
	// Node that have titles of parts in the workbook
	protected TitlesNode stats = null;
	
	/**
	 * Creates a new instance of this type to export core properties.
	 * @param exportContext
	 */
	DocPropsWriter(ExportContext exportContext)
	{
		super(exportContext);
	}
	
	/**
	 * Creates a new instance of this type to export the given node.
	 * @param exportContext
	 * @param titlesNode
	 */
	DocPropsWriter(ExportContext exportContext, TitlesNode titlesNode)
	{
		super(exportContext);
		stats = titlesNode;
	}
	
	@Override
	void writeXml(XmlWriter writer) throws IOException
	{
		// A null node or a node of any other type falls back to core properties, so the
		// one-argument constructor always yields core properties.
		if (stats == null || stats.getType() != PackageNode.NODE_EXTP)
			writeCoreProperties(writer);
		else
			writeExtendedProperties(writer);
	}

	protected void writeExtendedProperties(XmlWriter writer) throws IOException
	{
		// Holds when reached through writeXml, which only takes this branch for a non-null
		// extended-properties node.
		assert stats != null;

		String rootName = null;
		String namespacePrefix = null;

		writer.startDocument();
		rootName = "Properties";
		// namespacePrefix stays null here, so the root and its plain children use the default
		// namespace declared next, while vector entries use the vt prefix.
		writer.startElement(rootName, namespacePrefix);
		
		writer.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties", namespacePrefix);
		writer.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes", vtPrefix);
		// Called after every namespace declaration so they are written on the root start tag.
		writer.closeStartTag();
		
		writer.startElementClosed("Application", namespacePrefix);
		writer.writeText(excelAppName);
		writer.endElement();
		
		writer.startElementClosed("DocSecurity", namespacePrefix);
		// Writes 1 when the node is flagged and 0 otherwise.
		writer.writeLong(stats.isFlagged() ? 1 : 0);
		writer.endElement();
		
		writer.startElementClosed("ScaleCrop", namespacePrefix);
		writer.writeText("false");
		writer.endElement();
		
		// The visible count is the number of chartsheet titles, and it decides whether a second
		// heading pair is written.
		short visibleCount = stats.getVisibleTitleCount();
		writer.startElementClosed("HeadingPairs", namespacePrefix);
		writer.startElement("vector", vtPrefix);
		// Each heading is a name/count pair of two variants, so the size is 2 or 4; e.g. 5 titles
		// with 2 chartsheets give size 4: "Worksheets" with count 3 and "Charts" with count 2,
		// while 0 chartsheets give size 2.
		writer.addLongAttribute("size", null, (long)(visibleCount > 0 ? 4 : 2));
		writer.addAttribute("baseType", null, "variant");
		writer.closeStartTag();
		
		// The "Worksheets" entry
		writer.startElementClosed("variant", vtPrefix);
		writer.startElementClosed("lpstr", vtPrefix);
		writer.writeText("Worksheets");
		writer.endElement();
		writer.endElement();
		
		writer.startElementClosed("variant", vtPrefix);
		writer.startElementClosed("i4", vtPrefix);
		// Worksheets are counted as all titles minus chartsheets.
		writer.writeLong((long)(stats.getTitleCount() - visibleCount));
		writer.endElement();
		writer.endElement();
		
		// The "Charts" entry
		if (visibleCount > 0)
		{
			writer.startElementClosed("variant", vtPrefix);
			writer.startElementClosed("lpstr", vtPrefix);
			writer.writeText("Charts");
			writer.endElement();
			writer.endElement();
			
			writer.startElementClosed("variant", vtPrefix);
			writer.startElementClosed("i4", vtPrefix);
			writer.writeLong((long) visibleCount);
			writer.endElement();
			writer.endElement();
		}
		
		// Close <vector>
		writer.endElement();
		
		// Close <HeadingPairs>
		writer.endElement();
		
		writer.startElementClosed("TitlesOfParts", namespacePrefix);
		writer.startElement("vector", vtPrefix);
		// Lists every title, chartsheets included, in node order, so the size matches the loop
		// below.
		writer.addLongAttribute("size", null, (long) stats.getTitleCount());
		writer.addAttribute("baseType", null, "lpstr");
		writer.closeStartTag();
		
		// Parts
		for (short i = 0; i < stats.getTitleCount(); i++)
		{
			writer.startElementClosed("lpstr", vtPrefix);
			writer.writeText(stats.getTitle(i));
			writer.endElement();
		}
		
		// Closes the vector first, then TitlesOfParts on the next call.
		writer.endElement();
		
		writer.endElement();
		
		writer.startElementClosed("Company", namespacePrefix);
		writer.writeText(company);
		writer.endElement();
		
		writer.startElementClosed("LinksUpToDate", namespacePrefix);
		writer.writeText("false");
		writer.endElement();
		
		writer.startElementClosed("SharedDoc", namespacePrefix);
		writer.writeText("false");
		writer.endElement();
		
		writer.startElementClosed("HyperlinksChanged", namespacePrefix);
		writer.writeText("false");
		writer.endElement();
		
		writer.startElementClosed("AppVersion", namespacePrefix);
		writer.writeText(appVersion);
		writer.endElement();
		
		// Close root element
		writer.endElement();
	}
	
	protected void writeCoreProperties(XmlWriter writer) throws IOException
	{
		String rootName = null;
		String namespacePrefix = null;

		// Root element and attributes
		writer.startDocument();
		
		rootName = "coreProperties";
		// Root and lastModifiedBy use the cp prefix, while creator uses the dc prefix declared
		// below.
		namespacePrefix = cpPrefix;
		writer.startElement(rootName, namespacePrefix);
		
		writer.declareNamespace("http://schemas.openxmlformats.org/package/2006/metadata/core-properties", namespacePrefix);
		writer.declareNamespace("http://purl.org/dc/elements/1.1/", dcPrefix);
		writer.declareNamespace("http://www.w3.org/2001/XMLSchema-instance", xsiPrefix);
		
		writer.closeStartTag();
		
		// dc:creator
		writer.startElementClosed("creator", dcPrefix);
		writer.writeText(defaultAppName);
		writer.endElement();
		
		// cp:lastModifiedBy
		writer.startElementClosed("lastModifiedBy", namespacePrefix);
		writer.writeText(defaultAppName);
		writer.endElement();

		// Close root element
		writer.endElement();
	}
}
