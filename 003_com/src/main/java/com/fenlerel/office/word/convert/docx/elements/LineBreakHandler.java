/*
 * Maps each br element to at most one InlineContentListener callback, chosen by its type
 * attribute.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class LineBreakHandler
  extends ElementHandler
{
  /**
   * Held weakly; open dereferences it, so the listener must outlive parsing.
   */
  protected WeakReference<InlineContentListener> listenerRef;
  
  public LineBreakHandler(InlineContentListener listener)
  {
    super("br");
    
    assert (listener != null);
    
    listenerRef = new WeakReference<>(listener);
  }
  
  @Override
  public void open(String name, Attributes atts, BaseOoxmlHandler parser) throws OOXMLException
  {
    super.open(name, atts, parser);
    
    // A break without a type is a plain line break
    String occasion = getAttributeValue(atts, "type", parser);
    // Matching is exact and case-sensitive. textWrapping gives a line break, page a page break and
    // column a column break. Any other type, such as clear, triggers no callback at all.
    if (occasion != null) {
      if (occasion.compareTo("textWrapping") == 0) {
        listenerRef.get().onLineBreak();
      } else if (occasion.compareTo("page") == 0) {
        listenerRef.get().onPageBreak();
      } else if (occasion.compareTo("column") == 0) {
        listenerRef.get().onColumnBreak();
      }
    } else
      listenerRef.get().onLineBreak();
  }
}
