/*
 * Treats customXml as a block container with the same child handlers as any other.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.word.convert.docx.DocxWriterContext;

public class CustomXmlHandler extends BlockContainerHandler
{
  public CustomXmlHandler(DocxWriterContext ctx)
  {
    super("customXml", ctx);
  }
}
