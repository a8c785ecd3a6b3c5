package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlElementWriter;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;

import java.io.IOException;

/**
 * Writes one element of a .docx part: the attributes come from writeAttributes, the content from
 * writeContent (or an override of writeChildren). beginWrite first lets the writer read the
 * properties it writes (loadProperties).
 */
public abstract class ElementWriter extends XmlElementWriter
{
	protected DocxExportContext context;

	public ElementWriter(byte[] tagName, DocxExportContext context)
	{
		super(tagName);
		this.context = context;
	}

	public ElementWriter(byte[] tagName, byte[] nsShortcut, DocxExportContext context)
	{
		super(tagName, nsShortcut);
		this.context = context;
	}

	public void write(XmlWriter writer) throws IOException
	{
		writeElement(writer);
	}

	public void beginWrite(XmlWriter writer) throws OOXMLCanceledException, IOException
	{
		loadProperties(writer);
		writeElement(writer);
	}

	public void loadProperties(XmlWriter writer) throws OOXMLCanceledException, IOException
	{
	}

	@Override
	public void writeExtraAttributes(XmlWriter writer) throws IOException
	{
		writeAttributes(writer);
	}

	public void writeAttributes(XmlWriter writer) throws IOException
	{
	}

	@Override
	public void writeChildren(XmlWriter writer) throws OOXMLCanceledException, IOException
	{
		writeContent(writer);
	}

	public void writeContent(XmlWriter writer) throws IOException
	{
	}
}
