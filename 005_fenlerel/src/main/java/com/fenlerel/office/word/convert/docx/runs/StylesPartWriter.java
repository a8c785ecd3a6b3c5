/*
 * Writes the root of the styles part, declaring the relationships namespace as r and the main
 * WordprocessingML namespace as w. writeStyles emits the default styles first and then every
 * document style in list order, both into the same writer.
 */
package com.fenlerel.office.word.convert.docx.runs;

import com.fenlerel.office.OOXML.writers.PropertyBase;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.ExportContext;

import java.util.LinkedList;

public class StylesPartWriter extends PropertyBase
{
	DefaultStylesWriter defaultStylesWriter;
	StyleWriter styleWriter;

	public StylesPartWriter(ExportContext ctx)
	{
		super("styles".getBytes());

		namespaces = new LinkedList<XMLNamespace>();
		namespaces.add(new XMLNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"));

		mainNamespace = new XMLNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		namespaces.add(mainNamespace);

		defaultStylesWriter = new DefaultStylesWriter(ctx);
		styleWriter = new StyleWriter(ctx);
	}

	public void writeStyles(XmlWriter writer)
	{
		defaultStylesWriter.write(writer);
		styleWriter.writeAllStyles(writer);
	}
}
