package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.writers.NamespacedElementWriter;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Writes the core properties part (docProps/core.xml): the document's string properties 600 to
 * 603 (title, subject, author, keywords, as the .docx and .rtf readers store them) that it holds;
 * with none of them the element is empty.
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

	/** The property ids 600 to 603 and the element each is written under. */
	private static final byte[][] PREFIXES = { "dc".getBytes(), "dc".getBytes(), "dc".getBytes(), "cp".getBytes() };
	private static final byte[][] NAMES = { "title".getBytes(), "subject".getBytes(), "creator".getBytes(), "keywords".getBytes() };

	private String getValue(int index)
	{
		ElementProperties properties = context.getDocumentModel().getDocumentProperties();
		String value = properties == null ? null : properties.getStringProperty(600 + index, null);
		return value == null || value.length() == 0 ? null : value;
	}

	@Override
	public void writeChildren(XmlWriter writer) throws IOException
	{
		for (int i = 0; i < NAMES.length; i++)
		{
			String value = getValue(i);
			if (value != null)
			{
				writer.writePrefixedStartTag(PREFIXES[i], NAMES[i]);
				writer.writeText(value);
				writer.writeEndTag(PREFIXES[i], NAMES[i]);
			}
		}
	}

	@Override
	public boolean hasChildren()
	{
		for (int i = 0; i < NAMES.length; i++)
			if (getValue(i) != null)
				return true;
		return false;
	}
}
