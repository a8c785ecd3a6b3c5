/*
 * Captures a background element as a raw span rather than parsing it. open installs the writer
 * context as the parser's content listener and reports the start tag. onChildStart sends each
 * child to the parser's skip path. close detaches the listener, reports the end tag and stores the
 * span as an UnknownDataElement. close relies on the listener that open set up.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Keeps the raw background element content as unknown data instead of parsing it.
 */
public class BackgroundHandler extends ElementHandler {
  protected WeakReference<DocxWriterContext> ctx;
  
  public BackgroundHandler(DocxWriterContext ctx) {
    super("background");
    assert (ctx != null);
    this.ctx = new WeakReference<>(ctx);
  }
  

  @Override
  public void close(BaseOoxmlHandler parser, String ns)
    throws OOXMLException
  {
    super.close(parser, ns);
    BaseOoxmlHandler.ContentListener listener = ctx.get();
    try
    {
      parser.clearContentListener();
      listener.onElementEnd(ns);
      try {
        // Read after onElementEnd so the values reflect the end tag. With a total length of 100
        // and a position of 160, the element starts at 100 with length 60. getTotalLength is
        // narrowed to int.
        int end = listener.getCurrentPosition();
        int start = (int)listener.getTotalLength();
        UnknownDataElement uel = new UnknownDataElement(DocxPropertyIds.unknownPropId3, start, end - start);
        ctx.get().applyUnknownData(uel);
      } catch (IOException e) {
        throw new OOXMLException(e);
      }
    }
    catch (IOException e)
    {
      throw new OOXMLException(e);
    }
  }
  

  @Override
  public void onChildStart(BaseOoxmlHandler parser, String ns, Attributes atts)
  {
    parser.redirectToSkip();
  }
  

  @Override
  public void open(String ns, Attributes atts, BaseOoxmlHandler parser)
    throws OOXMLException
  {
    super.open(ns, atts, parser);
    BaseOoxmlHandler.ContentListener listener = ctx.get();
    try {
      parser.setContentListener(listener);
      listener.onElementStart(ns, atts);
    } catch (IOException e) {
      throw new OOXMLException(e);
    }
  }
}
