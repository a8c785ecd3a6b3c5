/*
 * Handles the document body as a block container that also accepts sectPr. The section properties
 * parser reports back to this handler, which passes them on to the writer context.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;

import org.xml.sax.Attributes;

public class BodyHandler extends BlockContainerHandler implements SectionPropertiesParser.SectionSink
{
  public BodyHandler(DocxWriterContext ctx) {
    super("body", ctx);
  }
  
  @Override
  public void onSectionProperties(BaseOoxmlHandler parser, SectionProperties props)
  {
    ctx.get().applySectionProperties(props);
  }
  
  @Override
  public void open(String name, Attributes atts, BaseOoxmlHandler parser)
    throws OOXMLException
  {
    super.open(name, atts, parser);
  }
  
  @Override
  protected void registerChildren() {
    super.registerChildren();
    // Added after the shared children, with this handler as the sink that receives the parsed
    // properties.
    childHandlers.put("sectPr", new SectionPropertiesParser(ctx.get(), this));
  }
}
