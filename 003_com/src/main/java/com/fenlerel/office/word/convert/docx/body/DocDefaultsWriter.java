package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.styles.Styles;

import java.io.IOException;

/**
 * Writes the docDefaults element of the styles part: the model's default run properties in
 * rPrDefault, then its default paragraph properties in pPrDefault. The writer must be a
 * DocumentView.
 */
public class DocDefaultsWriter extends ElementWriter
{
	static final byte[] rPrDefaultTag = "rPrDefault".getBytes();
	static final byte[] pPrDefaultTag = "pPrDefault".getBytes();

	public DocDefaultsWriter(DocxExportContext context)
	{
		super("docDefaults".getBytes(), context);
	}

	@Override
	public void writeChildren(XmlWriter xmlWriter) throws OOXMLCanceledException, IOException
	{
		Styles styles = context.getDocumentModel().getStyles();
		ElementProperties spanProps = styles.getDefaultSpanProperties();
		ElementProperties paragraphProps = styles.getDefaultParagraphProperties();

		xmlWriter.writeStartTag(rPrDefaultTag);
		((DocumentView)xmlWriter).writeRunProperties(spanProps);
		xmlWriter.writeClosingTag(rPrDefaultTag);

		xmlWriter.writeStartTag(pPrDefaultTag);
		((DocumentView)xmlWriter).writeParagraphPropertiesElement(paragraphProps);
		xmlWriter.writeClosingTag(pPrDefaultTag);
	}
}
