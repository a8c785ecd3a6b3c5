/*
 * Base for handlers of elements that hold block content. It maps child element names to handlers
 * that all share one writer context. open fills the map on the first element it sees, and
 * subclasses add children by overriding registerChildren and calling the super version first.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public abstract class BlockContainerHandler
  extends MappedElementHandler
{
  protected WeakReference<DocxWriterContext> ctx;
  
  public BlockContainerHandler(String localName, DocxWriterContext ctx) {
    super(localName);
    
    assert (ctx != null);
    this.ctx = new WeakReference<>(ctx);
  }
  
  @Override
  public void open(String name, Attributes atts, BaseOoxmlHandler parser)
    throws OOXMLException
  {
    super.open(name, atts, parser);
    
    // Child handlers are created lazily on the first opened element
    if (childHandlers.isEmpty()) {
      registerChildren();
    }
  }
  
  /**
   * Replaces the map with a new one holding the six shared block children. ctx.get() is read here,
   * so the context must still be reachable when the first element opens.
   */
  protected void registerChildren() {
    childHandlers = new HashMap<>();
    childHandlers.put("customXml", new CustomXmlHandler(ctx.get()));
    childHandlers.put("sdt", new SdtHandler(ctx.get()));
    childHandlers.put("p", new ParagraphContentHandler(ctx.get()));
    childHandlers.put("tbl", new TableHandler(ctx.get()));
    childHandlers.put("bookmarkStart", new BookmarkStartHandler(ctx.get()));
    childHandlers.put("bookmarkEnd", new BookmarkEndHandler(ctx.get()));
  }
}
