/*
 * On each commentReference element, forwards the id attribute to the InlineContentListener's
 * onCommentReference.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class CommentReferenceHandler
  extends ElementHandler
{
  protected WeakReference<InlineContentListener> listenerRef;
  
  public CommentReferenceHandler(InlineContentListener listener)
  {
    super("commentReference");
    assert (listener != null);
    listenerRef = new WeakReference<>(listener);
  }
  
  @Override
  public void open(String name, Attributes attrs, BaseOoxmlHandler parser)
    throws OOXMLException
  {
    super.open(name, attrs, parser);
    
    String id = getAttributeValue(attrs, "id", parser);
    // Unlike the comment range handlers, a missing id is not an error here: the element is simply
    // ignored and the listener is not called.
    if (id != null) {
      listenerRef.get().onCommentReference(id);
    }
  }
}
