/*
 * Handles a page-number field inside a paragraph, sending its text to the paragraph's shared
 * ListState with the run style in effect when the element opens.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.TextElement;
import com.fenlerel.office.OOXML.geometry.ListState;
import com.fenlerel.office.OOXML.geometry.model.text.ListParagraph;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import org.xml.sax.Attributes;

public class PageNumberHandler extends TextElement {
   private String _text;
   private ListParagraph textStyle;
   private ListState textSink;

   public PageNumberHandler(ListState sink) {
      super("page-number");
      this.textSink = sink;
   }

   @Override
   public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
      super.startElement(uri, attrs, ctx);
      OdpSlideShowState context = (OdpSlideShowState)ctx.getSlideShowState();
      // Captured at start, so text flushed later uses the styles on the stack at that moment, not
      // at flush time.
      this.textStyle = ListState.parseRunStyle(context.getStyleStack());
      this.textSink.markBulletPending();
   }

   protected void flushText(String text, BaseOoxmlHandler ctx) {
      this.textSink.addEntry(text, this.textStyle);
   }
}
