/*
 * On each commentRangeStart element, reads the required id attribute and passes it to the writer
 * context's startCharStyle.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class CommentRangeStartHandler extends ElementHandler
{
  /**
   * Held weakly; the context must outlive parsing, because open calls into it for every element.
   */
  protected WeakReference<DocxWriterContext> ctx;
  
  public CommentRangeStartHandler(DocxWriterContext ctx)
  {
    super("commentRangeStart");
    assert (ctx != null);
    this.ctx = new WeakReference<>(ctx);
  }
  
  @Override
  public void open(String name, Attributes attrs, BaseOoxmlHandler parser)
    throws OOXMLException
  {
    super.open(name, attrs, parser);
    
    String id = getAttributeValue(attrs, "id", parser);
    // Without an id, the element fails with a message-less OOXMLException, and startCharStyle is
    // not called.
    if (id == null) {
      throw new OOXMLException();
    }
    ctx.get().startCharStyle(id);
  }
}
