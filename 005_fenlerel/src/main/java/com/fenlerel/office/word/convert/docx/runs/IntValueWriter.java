/*
 * Writes one text box as a txbxContent element. The box is chosen by index from the primary or
 * secondary text box set, and its body comes from the inherited table-aware range writer.
 */
package com.fenlerel.office.word.convert.docx.runs;

import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.DocumentRangeNavigator;

public class IntValueWriter extends SlideGroup
{
	DocumentRangeEditor range;
	int offset;
	
	public IntValueWriter(ExportContext exportContext, int index)
	{
		super(exportContext, "txbxContent".getBytes());
		DocumentModel documentModel = this.context.getDocumentModel();
		  DocumentRangeNavigator textBoxes;
		  if (exportContext.isPrimaryTextBoxes()) {
		    textBoxes = documentModel.getPrimaryTextBoxes();
		  } else {
		    textBoxes = documentModel.getSecondaryTextBoxes();
		  }
		  this.range = textBoxes.getDocument(index);
		  this.namespaces = null;
		  this.defaultNamespace = exportContext.getDefaultNamespace();
		  // For example, at index 2 with earlier boxes of lengths 10 and 25, offset is 35; index 0
		  // gives 0.
		  this.offset = 0;
		  // Text position of this text box: total length of the ones before it
		  for (int j = 0; j < index; j++) {
		      this.offset += textBoxes.getDocument(j).getTextLength();
		  }
	}
	
	/**
	 * The run writer and editor must point at this range before writeTableRange runs. Positions
	 * inside the range start at 0, while the run writer is given the offset.
	 */
	public void writeContent(XmlWriter output)
	{
		this.runWriter.setDocument(this.range);
	    this.editor = this.range;
	    this.runWriter.setOffset(this.offset);
	    
	    output.startElement(DocxAttributeValues.TXBX_CONTENT);
	    writeTableRange(output, 0, this.range.getTextLength());
	    output.endElement(DocxAttributeValues.TXBX_CONTENT);
	}
}
