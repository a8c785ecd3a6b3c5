/*
 * Reports an annotationRef element to an InlineContentListener: each time the element opens,
 * onAnnotationRef is called once, and no attributes are read.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class AnnotationRefHandler extends ElementHandler
{
  /**
   * Held weakly, so whatever owns the listener must keep it reachable for as long as this handler
   * parses.
   */
  protected WeakReference<InlineContentListener> listenerRef;
  
  public AnnotationRefHandler(InlineContentListener listener) {
    super("annotationRef");
    
    assert (listener != null);
    
    listenerRef = new WeakReference<>(listener);
  }
  
  @Override
  public void open(String name, Attributes atts, BaseOoxmlHandler parser) throws OOXMLException
  {
    super.open(name, atts, parser);
    
    listenerRef.get().onAnnotationRef();
  }
}
