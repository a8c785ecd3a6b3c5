package com.fenlerel.office.excel.chart3;

import java.io.IOException;

/**
 * Writes one relationships part listing each entry's id, type and target.
 */
public class RelationshipsWriter extends PartWriter
{
	// The collection of relationships to export.
	RelationshipCollection relations = null;
	
	/**
	 * Creates a new instance of this type to export the given relationships.
	 * @param writer
	 * @param relationships
	 */
	public RelationshipsWriter(ExportContext writer, RelationshipCollection relationships)
	{
		super(writer);
		relations = relationships;
	}
	
	@Override
	void writeXml(XmlWriter writer) throws IOException
	{
		writer.startDocument();
		
		// Root element
		writer.startElement("Relationships", "");
		writer.addAttribute("xmlns", "", "http://schemas.openxmlformats.org/package/2006/relationships");
		writer.closeStartTag();
		
		// Relationships
		for (int i = 0; i < relations.getRelationshipCount(); i++)
		{
			// Start element
			writer.startElement("Relationship", "");
			
			// Start attributes
			// ID
			writer.addAttribute("Id", "", "rId" + (i + 1));
			
			// Type
			writer.addAttribute("Type", "", relations.getRelationshipType(i));
			
			// Target
			writer.addAttribute("Target", "", relations.getRelationshipTarget(i));
			
			// Close the empty element
			writer.endEmptyElement();
		}
		
		// Root element
		writer.endElement();
	}
}
