/*
 * Handles a list header, whose paragraphs and nested lists go to the shared list state. While the
 * header is open, the style stack's list-header flag is true; endElement sets it back to false
 * after the children are done, since super runs first.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.geometry.ListState;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class ListHeaderHandler extends MappedElementHandler
{
  private ListState textSink;
  
  public ListHeaderHandler(ListState textSink)
  {
    super("list-header");
    this.textSink = textSink;
    
    HashMap<String, ParseState> childHandlerMap = new HashMap<String, ParseState> ();
    MappedElementHandler elementHandler;
    
    elementHandler = new ParagraphHandler(textSink);
    childHandlerMap.put("p", elementHandler);
    
    elementHandler = new ListHandler(textSink);
    childHandlerMap.put("list", elementHandler);
    
    // Paragraphs and nested lists are both looked up under id -600, the same id the list handler
    // uses for its children.
    childHandlers.put(-600, childHandlerMap);
  }
  
  @Override
  public void startElement(String localName, Attributes attlist, BaseOoxmlHandler context)
  {
    super.startElement(localName, attlist, context);
    
    OdpSlideShowState editor = (OdpSlideShowState)context.getState(); 
    editor.getStyleStack().setListHeader(true);
  }
  
  @Override
  protected void endElement(BaseOoxmlHandler context)
  {            
    super.endElement(context);
    
    OdpSlideShowState editor = (OdpSlideShowState)context.getState(); 
    editor.getStyleStack().setListHeader(false);
  }
}
