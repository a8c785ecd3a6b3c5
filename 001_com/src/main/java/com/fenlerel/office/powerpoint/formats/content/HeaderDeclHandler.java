/*
 * Records a named header declaration: startElement keeps the element's name attribute, and
 * storeDecl saves the given text under that name in the slide-show state.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.TextElementParser;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import org.xml.sax.Attributes;

public class HeaderDeclHandler extends TextElementParser
{
  private String declName;
  
  public HeaderDeclHandler()
  {
    super("header-decl");
  }
  
  @Override
  public void startElement(String localName, Attributes attrs, BaseOoxmlHandler context)
  {
    super.startElement(localName, attrs, context);
    
    declName = getAttribute(attrs, "name", -700, context);
  }
  
  protected void storeDecl(String declString, BaseOoxmlHandler context)
  {
    // Null text makes no call, so nothing is stored for that name.
    if (declString != null)
    {
      OdpSlideShowState state = (OdpSlideShowState)context.getState();
      state.putHeaderDecl(declName, declString);
    }
  }
}
