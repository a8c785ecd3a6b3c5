/*
 * Handles a list element. It pushes the named list style, if one is found, and marks list entry on
 * the shared style stack. Its header and item children feed paragraphs into the shared list state.
 * endElement pops only what startElement pushed and always exits the list, so the stack stays
 * balanced across nested lists.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.SequenceElementParser;
import com.fenlerel.office.OOXML.geometry.ListState;
import com.fenlerel.office.odf.styles.ListStyle;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import org.xml.sax.Attributes;

public class ListHandler extends SequenceElementParser
{  
  private ListState textSink;
  private StyleStack styleApplier;
  private ListStyle listStyle;
  private StyleSheet listStyles;

  public ListHandler(ListState textSink)
  {   
    super("list");
    this.textSink = textSink; 
  }
    
  @Override
  public void startElement(String localName, Attributes atts, BaseOoxmlHandler context)
  {              
    // Built at each start rather than in the constructor: ListItemHandler's constructor creates a
    // ListHandler, so creating one here at construction would recurse without end.
    childEntries = new ElementRule[] {
        new ElementRule(-600, "list-header", new ListHeaderHandler(textSink)),
        new ElementRule(-600, "list-item", new ListItemHandler(textSink)),
        };
    
    super.startElement(localName, atts, context);
    
    OdpSlideShowState editor = (OdpSlideShowState)context.getState();
    this.listStyles = editor.getStyleSheet();
    this.styleApplier = editor.getStyleStack();    
    
    String styleName = getAttribute(atts, "style-name", -600, context);        
    this.listStyle = listStyles.getListStyle(styleName);
    
    // An unknown style name yields no push, and the matching pop in endElement is skipped as well.
    if (listStyle != null)    
      styleApplier.pushListStyle(listStyle);
    
    // Called unconditionally and paired with exitList in endElement, so list depth stays correct
    // even without a list style.
    styleApplier.enterList();
  }
  
  @Override
  protected void endElement(BaseOoxmlHandler context)
  {    
    super.endElement(context);
    
    if (listStyle != null)
      styleApplier.popListStyle();     
    
    styleApplier.exitList();
  }
}
