package com.fenlerel.office.powerpoint.formats.timing;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Handler registered for "seq" children of ParHandler.
 */
public class SeqHandler extends MappedElementHandler
{
  /**
   * The element's constructor.
   */
  public SeqHandler()
  {
    super("par");
    // no child element handlers are registered
    final HashMap<String, MappedElementHandler> elements = new HashMap<String, MappedElementHandler>();
    // The map is empty, so no child element of this element gets a handler.
    childHandlers.put(-800, elements);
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
    // Only the base processing runs; the start adds nothing of its own.
    super.startElement(sNamespaceURI, oAttributes, oContext);

  }

}
