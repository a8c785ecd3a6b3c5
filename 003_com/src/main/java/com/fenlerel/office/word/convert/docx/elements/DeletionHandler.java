/*
 * Signals each del element to a DeletionListener by calling onDeletion when the element opens.
 * Attributes are not read.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class DeletionHandler extends ElementHandler
{
  protected WeakReference<DeletionListener> listenerRef;
  
  /**
   * Declared without public, so it is visible only inside this package.
   */
  interface DeletionListener { public abstract void onDeletion();
  }
  
  public DeletionHandler(DeletionListener listener) { super("del");
    
    assert (listener != null);
    listenerRef = new WeakReference<>(listener);
  }
  
  @Override
  public void open(String name, Attributes atts, BaseOoxmlHandler parser)
    throws OOXMLException
  {
    super.open(name, atts, parser);
    listenerRef.get().onDeletion();
  }
}
