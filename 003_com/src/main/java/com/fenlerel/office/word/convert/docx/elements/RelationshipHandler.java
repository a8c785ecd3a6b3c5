/*
 * Reports each element's type and id attributes to a RelationshipListener. Each attribute is
 * looked up under the prefix of a different namespace known to the parser.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class RelationshipHandler extends ElementHandler
{
  protected WeakReference<RelationshipListener> listenerRef;
  
  public static abstract interface RelationshipListener {
    public abstract void addRelationship(String type, String id);
  }
  
  public RelationshipHandler(String localName, RelationshipListener listener)
  {
    super(localName);
    
    assert (listener != null);
    listenerRef = new WeakReference<>(listener);
  }
  
  @Override
  public void open(String name, Attributes atts, BaseOoxmlHandler parser)
    throws OOXMLException
  {
    super.open(name, atts, parser);
    
    RelationshipListener listener = listenerRef.get();
    String type = atts.getValue(parser.findNamespaceById(-1).getPrefix() + "type");
    // type is read under the prefix for namespace id -1, and id under the prefix for -200. An
    // attribute under any other prefix is not found.
    String id = atts.getValue(parser.findNamespaceById(-200).getPrefix() + "id");
    
    // When either attribute is missing, nothing is reported. The assert fires only when assertions
    // are enabled.
    if ((type != null) && (id != null)) {
      listener.addRelationship(type, id);
    } else {
      assert (false);
    }
  }
}
