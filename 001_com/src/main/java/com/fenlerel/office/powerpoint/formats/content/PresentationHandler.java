/*
 * Dispatches the children of the presentation element. Page elements go to a PageElement under key
 * -300, and date-time-decl, footer-decl and header-decl go to their declaration handlers under key
 * -700.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class PresentationHandler extends MappedElementHandler {
   public PresentationHandler() {
      super("presentation");
      HashMap pageHands = new HashMap();
      pageHands.put("page", new PageElement());
      this.childHandlers.put(-300, pageHands);
      HashMap declHands = new HashMap();
      declHands.put("date-time-decl", new DateTimeDeclHandler());
      declHands.put("footer-decl", new FooterDeclHandler());
      declHands.put("header-decl", new HeaderDeclHandler());
      this.childHandlers.put(-700, declHands);
   }

   @Override
   public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
      // This only delegates; all dispatch comes from the maps built in the constructor.
      super.startElement(uri, attrs, ctx);
   }
}
