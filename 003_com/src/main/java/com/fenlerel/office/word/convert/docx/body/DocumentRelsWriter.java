package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OoxmlAttributes;
import com.fenlerel.office.OOXML.writers.NamespacedElementWriter;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.rels.DocxBaseRels;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Writes the relationships part of the main document or of a sub-document (header, footer, notes,
 * comments) from the relationships that the export has kept and added.
 */
public class DocumentRelsWriter extends NamespacedElementWriter
{
	protected DocxBaseRels relationships;

	public DocumentRelsWriter(DocxBaseRels rels)
	{
		super(OoxmlAttributes.RELATIONSHIPS);
		namespaces = new LinkedList<XMLNamespace>();
		namespace = new XMLNamespace("", "http://schemas.openxmlformats.org/package/2006/relationships");
		namespaces.add(namespace);
		assert(rels != null);
		relationships = rels;
	}

	@Override
	public void writeChildren(XmlWriter writer) throws IOException
	{
		relationships.writeRelationships(writer);
	}
}
