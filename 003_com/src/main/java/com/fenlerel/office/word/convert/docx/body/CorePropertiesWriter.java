package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.writers.NamespacedElementWriter;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;

import java.util.LinkedList;

/**
 * Writes the core properties part (docProps/core.xml) of a document that did not come from a
 * .docx file; the model keeps no summary to carry over, so the element is empty.
 */
public class CorePropertiesWriter extends NamespacedElementWriter
{
	protected DocxExportContext context;

	public CorePropertiesWriter(DocxExportContext context)
	{
		super("coreProperties".getBytes());
		this.context = context;
		namespaces = new LinkedList<XMLNamespace>();
		namespace = new XMLNamespace("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
		namespaces.add(namespace);
		namespaces.add(new XMLNamespace("dc", "http://purl.org/dc/elements/1.1/"));
		namespaces.add(new XMLNamespace("dcterms", "http://purl.org/dc/terms/"));
	}

	@Override
	public void writeChildren(XmlWriter writer)
	{
	}

	@Override
	public boolean hasChildren()
	{
		return false;
	}
}
