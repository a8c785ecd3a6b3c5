/*
 * Writes the root styles element of the styles part. It declares the r relationships namespace and
 * the w main namespace, and sets w as the element's own namespace. Its children are the document
 * defaults followed by one style element per style.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.NamespacedElementWriter;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;

import java.io.IOException;
import java.util.LinkedList;

public class StylesWriter extends NamespacedElementWriter
{

	DocDefaultsWriter 	docDefaultsWriter;
	StyleWriter					styleWriter;

	public StylesWriter(DocxExportContext context)
	{
		super("styles".getBytes());
		namespaces = new LinkedList<XMLNamespace>();
		namespaces.add(new XMLNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"));
		namespace = new XMLNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		namespaces.add(namespace);
		docDefaultsWriter = new DocDefaultsWriter(context);
		styleWriter = new StyleWriter(context);
	}

	@Override
	public void writeChildren(XmlWriter xmlWriter) throws OOXMLCanceledException, IOException
	{
		// docDefaults must come before the styles, because the styles schema sequence puts it
		// first.
		docDefaultsWriter.write(xmlWriter);
		styleWriter.writeStyles(xmlWriter);
	}

}
