/*
 * On each bookmarkEnd element, reads the id attribute and, when it is present, passes it to the
 * writer context's defineStyle. An element without an id is accepted and ignored.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class BookmarkEndHandler extends ElementHandler
{
  protected WeakReference<DocxWriterContext> ctx;
  
  public BookmarkEndHandler(DocxWriterContext ctx)
  {
    super("bookmarkEnd");
    assert (ctx != null);
    this.ctx = new WeakReference<>(ctx);
  }
  
  @Override
  public void open(String name, Attributes atts, BaseOoxmlHandler parser)
    throws OOXMLException
  {
    super.open(name, atts, parser);
    String id = getAttributeValue(atts, "id", parser);
    // Unlike bookmarkStart, a missing id raises no error here.
    if (id != null) {
      ctx.get().defineStyle(id);
    }
  }
}
