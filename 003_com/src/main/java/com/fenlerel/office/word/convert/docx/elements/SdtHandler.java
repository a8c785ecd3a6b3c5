/*
 * Handles an sdt element by passing its sdtContent child to an SdtContentParser built with the
 * same writer context. No other child has a rule here.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;

public class SdtHandler extends SequentialElementHandler
{
  public SdtHandler(DocxWriterContext ctx)
  {
    super("sdt");
    rules = new ElementRule[] { new ElementRule("sdtContent", new SdtContentParser(ctx)) };
  }
}
