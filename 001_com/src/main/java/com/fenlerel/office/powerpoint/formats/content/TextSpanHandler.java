/*
 * Handles a text span, named by the element name "s". startElement builds fresh child handlers for
 * nested spans, paragraphs, spaces and page-number, date-time, time and date fields. It pushes the
 * span's style, if found, and derives a run style from the resulting stack. Each character chunk
 * delivered to this element is added to the shared list state with that run style. endElement pops
 * the style only if one was pushed.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.geometry.ListState;
import com.fenlerel.office.OOXML.geometry.model.text.RunStyle;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;
import com.fenlerel.office.util.optionalProperties.OptionalBool;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class TextSpanHandler extends MappedElementHandler
{
  private RunStyle textStyle;  
  private StyleStack styleApplier; 
  private Style style; 
  /**
   * Holds the last character chunk received; it is cleared only when a style was pushed.
   */
  private String _text; 

  private ListState textSink;
    
	public TextSpanHandler(ListState textSink)
	{
		super("s");
    
    this.textSink = textSink;
	}
		
	@Override
	public void startElement(String localName, Attributes attlist, BaseOoxmlHandler context)
	{        
    // The child map is rebuilt on every start, so each span gets new child handlers.
    HashMap<String, ParseState> childHandlerMap = new HashMap<String, ParseState> ();
    MappedElementHandler elementHandler;
    
    elementHandler = new SpanElement(textSink);
    childHandlerMap.put("span", elementHandler);
    elementHandler = new ParagraphHandler(textSink);
    childHandlerMap.put("p", elementHandler);
    
    elementHandler = new SpaceElement(textSink);
    childHandlerMap.put("s", elementHandler);
    
    elementHandler = new PageNumberHandler(textSink);
    childHandlerMap.put("page-number", elementHandler);
    elementHandler = new DateTimeHandler(textSink);
    childHandlerMap.put("date-time", elementHandler);
    elementHandler = new StyleNameHandler("time", textSink);
    childHandlerMap.put("time", elementHandler);
    elementHandler = new StyleNameHandler("date", textSink);
    childHandlerMap.put("date", elementHandler);
    
    childHandlers.put(-600, childHandlerMap);      
    
		// super runs after the child map is registered, so the new handlers are in place for this
		// element's children.
		super.startElement(localName, attlist, context);

    OdpSlideShowState state = (OdpSlideShowState)context.getState();                
        
    this.styleApplier = state.getStyleStack();    
    
    String styleName = getAttribute(attlist, "style-name", 
        -600, context);
    if (styleName != null)    
    {
      style = state.getStyleSheet().getStyle(styleName);
            
      if (style != null)
        styleApplier.pushStyle(style);
    }
    
    // Computed after the push, so the run style includes this span's own style; a missing style
    // leaves only the enclosing styles.
    textStyle = ListState.parseRunStyle(styleApplier);
    // An unset optional flag is turned into FALSE.
    if (textStyle.optionalFlag == OptionalBool.UNSET)
      textStyle.optionalFlag = OptionalBool.FALSE;
        
    String hyperlink = getAttribute(attlist, "href", -1200, context);
    if (hyperlink != null)
    {
    }
	}

	@Override
	protected void endElement(BaseOoxmlHandler context)
	{
		super.endElement(context);
    
    // Pops only when startElement pushed, which keeps the style stack balanced for unstyled spans.
    if (style != null)
    {  
      styleApplier.popStyle();
      style = null;
      _text = null;
    }
	}
	
	@Override
	public void characters(BaseOoxmlHandler context, char[] ch, int start, int length)
	{    
    super.characters(context, ch, start, length);
    
    // Each chunk becomes its own entry with the same run style, so text split across several calls
    // gives several entries.
    _text = new String(ch, start, length);
    
    textSink.addEntry(_text, textStyle);    
	}
}
