/*
 * On each bookmarkStart element, reads the id, name, colFirst and colLast attributes and passes
 * all four to the writer context's addHyperlink.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class BookmarkStartHandler extends ElementHandler
{
  protected WeakReference<DocxWriterContext> ctx;
  
  public BookmarkStartHandler(DocxWriterContext ctx)
  {
    super("bookmarkStart");
    assert (ctx != null);
    this.ctx = new WeakReference<>(ctx);
  }
  
  @Override
  public void open(String name, Attributes atts, BaseOoxmlHandler parser)
    throws OOXMLException
  {
    super.open(name, atts, parser);
    
    String id = getAttributeValue(atts, "id", parser);
    String bookmarkName = getAttributeValue(atts, "name", parser);
    // id and name are both required. Without either one, the element fails with an OOXMLException
    // that carries no message, before the context is touched.
    if ((id == null) || (bookmarkName == null)) {
      throw new OOXMLException();
    }
    // The column attributes are optional and reach addHyperlink as null when absent.
    String firstCol = getAttributeValue(atts, "colFirst", parser);
    String lastCol = getAttributeValue(atts, "colLast", parser);
    ctx.get().addHyperlink(id, bookmarkName, firstCol, lastCol);
  }
}
