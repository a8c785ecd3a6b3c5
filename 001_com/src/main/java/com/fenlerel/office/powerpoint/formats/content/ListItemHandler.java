/*
 * Handles one list item. It calls toggleListItem on the state at start and again at end, so the
 * two calls always pair up around the item's paragraphs and nested lists. A style-override
 * attribute that names a known list style is pushed for the item's duration and popped at end,
 * after the children have finished.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.geometry.ListState;
import com.fenlerel.office.odf.styles.ListStyle;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class ListItemHandler extends MappedElementHandler
{
  private ListState textSink;
  private StyleStack styleApplier;  
  /**
   * Reset to null at every start, so an override found for an earlier item is never popped for a
   * later one.
   */
  private ListStyle listOverride;
  private StyleSheet listStyles;
  
  public ListItemHandler(ListState textSink)
  {
    super("list-item");
    
    this.textSink = textSink;
           
    HashMap<String, ParseState> childHandlerMap = new HashMap<String, ParseState> ();
    MappedElementHandler elementHandler;
    elementHandler = new ParagraphHandler(textSink);
    childHandlerMap.put("p", elementHandler);
    // The nested ListHandler builds its own item handlers only when its element starts, so this
    // constructor does not recurse.
    elementHandler = new ListHandler(textSink);
    childHandlerMap.put("list", elementHandler);
    
    childHandlers.put(-600, childHandlerMap);
  }
    
  @Override
  public void startElement(String localName, Attributes atts, BaseOoxmlHandler context)
  {
    super.startElement(localName, atts, context);

    OdpSlideShowState state = (OdpSlideShowState)context.getState();
    
    state.toggleListItem();
    
    listStyles = state.getStyleSheet();
    styleApplier = state.getStyleStack();
    
    String styleOverride = getAttribute(atts, "style-override", -600, context);
    listOverride = null;
    if (styleOverride != null)    
    {
      listOverride = listStyles.getListStyle(styleOverride);
      // An override name with no list style behind it is ignored, so nothing is pushed and nothing
      // is popped.
      if (listOverride != null)
        styleApplier.pushListStyle(listOverride);
    }   
  }
  
  @Override
  protected void endElement(BaseOoxmlHandler context)
  {           
    super.endElement(context);
    
    if (listOverride != null)
      styleApplier.popListStyle();
    
    // The second toggle comes after super.endElement, so the children are processed before the
    // state is toggled back.
    OdpSlideShowState state = (OdpSlideShowState)context.getState();    
    state.toggleListItem();
  }
}
