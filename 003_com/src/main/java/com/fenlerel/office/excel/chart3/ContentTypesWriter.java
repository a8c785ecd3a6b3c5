/*
 * Writes the package content-types part: a Types root in the OPC content-types namespace, two
 * Default entries for the rels and xml extensions, then one entry per part registered in the
 * workbook's XlsxPackageBuilder, in registry order. Each part's numeric type either picks an
 * Override carrying the part's path, or, for images, VML drawings and the VBA project, a Default
 * keyed by file extension. Image and VML Defaults are deduplicated through state kept on the
 * instance, so each of those mappings appears once per writer.
 */
package com.fenlerel.office.excel.chart3;

import java.io.IOException;
import java.util.ArrayList;

public class ContentTypesWriter extends PartWriter
{
	private final String themeType =
		"application/vnd.openxmlformats-officedocument.theme+xml";
	
	private final String stylesType =
		"application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml";

	private final String workbookType =
		"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";
	
	private final String macroWorkbookType =
		"application/vnd.ms-excel.sheet.macroEnabled.main+xml";
	
	private final String chartType =
		"application/vnd.openxmlformats-officedocument.drawingml.chart+xml";

	private final String extendedPropsType =
		"application/vnd.openxmlformats-officedocument.extended-properties+xml";

	private final String corePropsType =
		"application/vnd.openxmlformats-package.core-properties+xml";

	private final String worksheetType =
		"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml";

	private final String chartsheetType =
		"application/vnd.openxmlformats-officedocument.spreadsheetml.chartsheet+xml";

	private final String drawingType =
		"application/vnd.openxmlformats-officedocument.drawing+xml";

	private final String chartShapesType =
		"application/vnd.openxmlformats-officedocument.drawingml.chartshapes+xml";

	private final String sharedStringsType =
		"application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml";

	private final String commentsType =
		"application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml";

	private final String vmlDrawingType =
		"application/vnd.openxmlformats-officedocument.vmlDrawing";

	/**
	 * Source of the part list; when it is null, only the rels and xml Defaults are written.
	 */
	private XlsxPackageBuilder partRegistry = null;
		
	/**
	 * Set once the vml Default has been written, so later VML drawing parts add nothing.
	 */
	private boolean defaultsWritten = false;
	
	/**
	 * Image content types that already have a Default entry, compared by exact string, so two PNG
	 * parts produce one Default that uses the first part's extension.
	 */
	private ArrayList<String> writtenContentTypes = new ArrayList<String>();
	
	/**
	 * Chooses the macro-enabled main content type for the workbook part instead of the plain one.
	 */
	private boolean macroEnabled;

	public ContentTypesWriter(ExportContext writer,
		WorkbookNode sheet, boolean macroEnabled)
	{
		super(writer);

		partRegistry = sheet.getWorkbook();
		this.macroEnabled = macroEnabled;
	}
	
	/**
	 * Writes at most one entry for the node. The Default cases write inline and leave ctype null,
	 * while the Override cases only set ctype so the shared block at the end emits it. Node types
	 * not listed produce nothing.
	 */
	private void writePartEntry(XmlWriter out,
		PackageNode node) throws IOException
	{
		String path = node.getPath();
		String ctype = null;

		switch (node.getType())
		{
		case 5: ctype = chartType; break;
		case 4:
			if (macroEnabled)
				ctype = macroWorkbookType;
			else ctype = workbookType;
			break;
		case 8: ctype = worksheetType; break;
		case 12: ctype = chartsheetType; break;
		case 6: ctype = extendedPropsType; break;
		case 7: ctype = corePropsType; break;
		case 2: ctype = stylesType; break;
		case 1: ctype = themeType; break;
		case 11: ctype = commentsType; break;
		case 10: ctype = sharedStringsType; break;
		case 9:
			DrawingNode drawing = (DrawingNode)node;

			// Shape type 2 selects the chart-shapes content type; any other value is treated as an
			// ordinary drawing part.
			if (drawing.getShapeType() == 2)
				ctype = chartShapesType;
			else ctype = drawingType;
			break;
		
		case 15: // VBA project
			out.startElement("Default", "");
			out.addAttribute("Extension", "", "bin");
			out.addAttribute("ContentType", "",
				"application/vnd.ms-office.vbaProject");
			out.endEmptyElement();
			break;

		case 14: // embedded image, one Default entry per content type
			String contentType = ((ImageNode)node).getContentType();

			// An image with no content type is skipped and gets no Default entry.
			if (contentType != null)
			{
				int size = writtenContentTypes.size();
				boolean found = false;
				
				for (int i = 0; i < size; i++)
				{
					if (contentType.compareTo(writtenContentTypes.get(i)) == 0)
					{
						found = true;
						break;
					}
				}
				
				if (!found)
				{
					out.startElement("Default", "");
					out.addAttribute("Extension", "",
						((ImageNode)node).getExtension());
					out.addAttribute("ContentType", "", contentType);
					out.endEmptyElement();
					
					writtenContentTypes.add(contentType);
				}
			}
			break;

		case 13: // VML drawing
			if (!defaultsWritten)
			{
				defaultsWritten = true;
				out.startElement("Default", "");
				out.addAttribute("Extension", "", "vml");
				out.addAttribute("ContentType", "", vmlDrawingType);
				out.endEmptyElement();
			}
			break;
		}

		// Only the Override cases reach here with a value; PartName is the node's own path as
		// getPath returns it.
		if (ctype != null)
		{
			out.startElement("Override", "");
			out.addAttribute("PartName", "", path);
			out.addAttribute("ContentType", "", ctype);
			out.endEmptyElement();
		}
	}
	
	@Override
	void writeXml(XmlWriter out) throws IOException
	{
		out.startDocument();
		out.startElement("Types", "");
		out.addAttribute("xmlns", "",
			"http://schemas.openxmlformats.org/package/2006/content-types");

		// Root attributes must be added before closeStartTag; the Default and Override entries
		// that follow become children of Types.
		out.closeStartTag();
		
		out.startElement("Default", "");
		out.addAttribute("Extension", "", "rels");
		out.addAttribute("ContentType", "",
			"application/vnd.openxmlformats-package.relationships+xml");
		out.endEmptyElement();
		
		out.startElement("Default", "");
		out.addAttribute("Extension", "", "xml");
		out.addAttribute("ContentType", "", "application/xml");
		out.endEmptyElement();

		if (partRegistry != null)
		{
			ArrayList<PackageNode> parts = partRegistry.getParts();
			int partCount = parts.size();
	
			for (int i = 0; i < partCount; i++)
				writePartEntry(out, parts.get(i));
		}
		
		// Closes the Types root, so every entry written above sits inside it.
		out.endElement();
	}
}
