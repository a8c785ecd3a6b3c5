package com.fenlerel.office.powerpoint.formats.timing;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.content.TransitionFilterElement;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Handles a "par" timing element. It marks the ODP slide show state when this element begins
 * together with the state's target id.
 */
public class ParHandler extends MappedElementHandler
{
  /**
   * The element's constructor.
   */
  public ParHandler()
  {
    super("par");
  }

  /**
   * Makes any prerequisite processing for the element.
   *
   * @param sNamespaceURI
   *            - The namespace URI of the new element.
   * @param oAttributes
   *            - The attributes of the new element.
   * @param oContext
   *            - The current ooxml context.
   */
  @Override
  public void startElement(String sNamespaceURI, final Attributes oAttributes, final BaseOoxmlHandler oContext)
  {
    // set the child element's handlers

    final HashMap<String, MappedElementHandler> elements = new HashMap<String, MappedElementHandler>();
    // A fresh map and fresh handlers are built on every start, so each nested "par" gets its own
    // handler instance.
    elements.put("par", new ParHandler());
    elements.put("seq", new SeqHandler());
    elements.put("transitionFilter", new TransitionFilterElement());

    childHandlers.put(-800, elements);

    super.startElement(sNamespaceURI, oAttributes, oContext);
    
    
    // The context state must be an OdpSlideShowState, or this cast fails.
    OdpSlideShowState state = (OdpSlideShowState)oContext.getState();
    String begin = readAttribute(oAttributes, "begin", -900, oContext);
    // The begin value must be the target id plus ".begin": for target "a1", only begin "a1.begin"
    // sets the flag.
    if (state.getTargetId() != null && begin != null){
    	if (begin.equals(state.getTargetId() + ".begin")) state.setTargetBegin(true);
    }
  }
  
  
  @Override
  protected void endElement(BaseOoxmlHandler oContext)
  {
	  super.endElement(oContext);
	  OdpSlideShowState state = (OdpSlideShowState)oContext.getState();
	  // The flag is one value in the state, so ending any par, nested or not, clears it.
	  state.setTargetBegin(false);
	  
    
  }

}
