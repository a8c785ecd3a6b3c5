/*
 * Handles a master-page element. startElement looks up the page-layout-name in the style sheet
 * and, when that layout has properties, sets the slide show's page size from their page width and
 * height. It then runs the shared styled-element setup, during which beginContent takes the next
 * slide id and names the current slide. Last, it registers a MasterStyle that carries the master's
 * name and the layout, which is null if the lookup found nothing.
 */
package com.fenlerel.office.powerpoint.formats.content;

import android.graphics.Point;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.MasterStyle;
import com.fenlerel.office.odf.styles.PageLayoutProperties;
import com.fenlerel.office.odf.styles.PageLayoutStyle;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;
import com.fenlerel.office.util.UnitConverter;

import org.apache.poi.hslf.model.ag;
import org.xml.sax.Attributes;

public class MasterPageHandler extends StyledElementHandler {
   public MasterPageHandler() {
      super("master-page");
   }

   @Override
   protected void beginContent(Attributes attrs, BaseOoxmlHandler ctx) {
      // nextSlideId is called whether or not a name attribute is present.
      int id = this.context.nextSlideId();
      ag slide = this.context.getCurrentSlide();
      String s = this.getAttribute(attrs, "name", -200, ctx);
      if (s != null) {
         slide.setName(s);
         this.context.setMasterName(s, id);
      }

   }

   @Override
   public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
      // Set before super.startElement because the layout lookup below needs the style sheet; super
      // sets the same value again.
      this.context = (OdpSlideShowState)ctx.getSlideShowState();
      String layout_name = this.getAttribute(attrs, "page-layout-name", -200, ctx);
      PageLayoutStyle layout = this.context.getStyleSheet().getPageLayout(layout_name);
      if (layout != null) {
         PageLayoutProperties pprop = layout.getPageLayoutProperties();
         if (pprop != null) {
            String width = pprop.getProperty(StyleProperty.PAGE_WIDTH);
            String height = pprop.getProperty(StyleProperty.PAGE_HEIGHT);
            int x = UnitConverter.parseLength(width);
            int y = UnitConverter.parseLength(height);
            this.context.getSlideShow().setPageSize(new Point(x, y));
         }
      }

      super.startElement(uri, attrs, ctx);
      String mastername = this.getAttribute(attrs, "name", -200, ctx);
      MasterStyle mstyle = new MasterStyle();
      mstyle.setName(mastername);
      mstyle.setPageLayout(layout);
      this.context.getStyleSheet().addStyle(mstyle);
   }
}
