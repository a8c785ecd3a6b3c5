/*
 * Handles a path element. It reads the viewBox size and the d attribute, parses d into a ShapePath
 * against that size, and hands the path to the shape builder on end.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.geometry.ShapePath;

import org.xml.sax.Attributes;

public class PathHandler extends ShapeElement {
   private ShapePath pathData;
   protected int viewBoxWidth;
   protected int viewBoxHeight;

   public PathHandler() {
      this("path");
   }

   public PathHandler(String nodeName) {
      super(nodeName);
   }

   @Override
   public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
      super.startElement(uri, attrs, ctx);
      // Reset per element because the instance is reused; a path without a viewBox parses against
      // a 0 by 0 box.
      this.viewBoxWidth = this.viewBoxHeight = 0;
      this.pathData = null;
      this.shapeBuilder.setShapeTypeCode(0);
      String val = this.getAttribute(attrs, "viewBox", -400, ctx);
      if (val != null) {
         // For viewBox "0 0 21600 21600" the split gives four tokens, so width and height become
         // 21600. With fewer than four tokens both stay 0, and a non-integer token makes parseInt
         // throw NumberFormatException.
         String[] p = val.split("\\s");
         if (p.length > 3) {
            this.viewBoxWidth = Integer.parseInt(p[2]);
            this.viewBoxHeight = Integer.parseInt(p[3]);
         }
      }

      val = this.getAttribute(attrs, "d", -400, ctx);
      if (val != null) {
         EnhancedPathParser parser = new EnhancedPathParser();
         this.pathData = parser.parsePath(val, this.viewBoxWidth, this.viewBoxHeight);
      }

   }

   @Override
   protected void endElement(BaseOoxmlHandler ctx) {
      this.shapeBuilder.setPath(this.pathData);
      super.endElement(ctx);
   }
}
