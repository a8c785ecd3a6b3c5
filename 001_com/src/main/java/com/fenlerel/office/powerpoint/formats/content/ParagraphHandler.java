/*
 * Handles a paragraph element. On start it pushes the paragraph's named style, derives a run style
 * and bullet info from the style stack, and opens a new paragraph in the shared ListState. Direct
 * text and the span, s, a, page-number, date-time, time and date children all append entries to
 * that same ListState, so they land in the paragraph opened here.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.geometry.ListState;
import com.fenlerel.office.OOXML.geometry.model.text.BulletInfo;
import com.fenlerel.office.OOXML.geometry.model.text.ListParagraph;
import com.fenlerel.office.odf.styles.ListStyle;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class ParagraphHandler extends MappedElementHandler {
   private String _text;
   private StyleStack styles;
   private StyleSheet styleSet;
   private ListParagraph textStyle;
   private OdpSlideShowState context;
   private BulletInfo bulletInfo;
   private Style style;
   private ListState textSink;

   public ParagraphHandler(ListState list) {
      super("p");
      this.textSink = list;
      // The child handlers are created once and share one ListState, so one instance serves every
      // matching child of every paragraph.
      HashMap subNodes = new HashMap();
      subNodes.put("span", new SpanElement(this.textSink));
      subNodes.put("s", new SpaceElement(this.textSink));
      subNodes.put("a", new TextSpanHandler(this.textSink));
      subNodes.put("page-number", new PageNumberHandler(this.textSink));
      subNodes.put("date-time", new DateTimeHandler(this.textSink));
      subNodes.put("time", new StyleNameHandler("time", this.textSink));
      subNodes.put("date", new StyleNameHandler("date", this.textSink));
      this.childHandlers.put(-600, subNodes);
   }

   @Override
   public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
      super.startElement(uri, attrs, ctx);
      // Per-element fields are cleared because this handler instance is reused for each paragraph;
      // otherwise values from the previous one would leak in.
      this.style = null;
      this.textStyle = null;
      this.bulletInfo = null;
      this._text = null;
      this.context = (OdpSlideShowState)ctx.getSlideShowState();
      // Called before chooseBulletStyle so the context has opened this paragraph.
      this.context.beginParagraph();
      this.styleSet = this.context.getStyleSheet();
      this.styles = this.context.getStyleStack();
      String styleName = this.getAttribute(attrs, "style-name", -600, ctx);
      if (styleName != null) {
         this.style = this.styleSet.getStyle(styleName);
         // Pushed before parseRunStyle and chooseBulletStyle so both see this paragraph's style on
         // top of the stack.
         this.styles.pushStyle(this.style);
      }

      this.textStyle = ListState.parseRunStyle(this.styles);
      // addParagraph comes before setParagraphStyle so the bullet info attaches to the paragraph
      // just opened.
      this.textSink.addParagraph();
      this.chooseBulletStyle(this.style);
      this.textSink.setParagraphStyle(this.bulletInfo);
   }

   @Override
   protected void endElement(BaseOoxmlHandler ctx) {
      super.endElement(ctx);
      if (this.style != null) {
         // Restores the stack for later siblings, so the paragraph style does not stay in effect
         // after this element.
         this.styles.popStyle();
      }

   }

   @Override
   public void characters(BaseOoxmlHandler ctx, char[] ch, int start, int length) {
      super.characters(ctx, ch, start, length);
      // SAX may deliver one text run in several calls; each call becomes its own entry with the
      // paragraph-level run style.
      this._text = new String(ch, start, length);
      this.textSink.addEntry(this._text, this.textStyle);
   }

   private void chooseBulletStyle(Style style) {
      ListStyle listStyle = this.styles.getListStyle();
      // Numbered when the stack says so.
      boolean numbered = this.styles.isNumbered();
      if (listStyle != null) {
         // parseListLevel receives the stack's list level minus one; for example, a level of 2 is
         // passed as 1.
         this.bulletInfo = ListState.parseListLevel(this.styles, listStyle, numbered, this.styles.getListLevel() - 1);
      } else {
         this.bulletInfo = ListState.parseParagraphStyle(this.styles, numbered);
      }

   }
}
