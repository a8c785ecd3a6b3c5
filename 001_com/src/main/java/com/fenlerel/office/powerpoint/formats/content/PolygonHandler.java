/*
 * Handles a polygon element. It turns the points list into a closed path string, parses that with
 * the viewBox size, and passes the resulting ShapePath to the shape builder on end.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.geometry.ShapePath;

import org.xml.sax.Attributes;

public class PolygonHandler extends ShapeElement {
   private ShapePath pathData;

   public PolygonHandler() {
      this("polygon");
   }

   public PolygonHandler(String nodeName) {
      super(nodeName);
   }

   @Override
   public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
      super.startElement(uri, attrs, ctx);
      this.pathData = null;
      this.shapeBuilder.setShapeTypeCode(0);
      String val = this.getAttribute(attrs, "viewBox", -400, ctx);
      int viewBoxWidth = 0;
      int viewBoxHeight = 0;
      String[] p;
      // This needs at least four whitespace-separated tokens; otherwise both sizes stay 0.
      if (val != null && (p = val.split("\\s")).length >= 4) {
         viewBoxWidth = Integer.parseInt(p[2]);
         viewBoxHeight = Integer.parseInt(p[3]);
      }

      val = this.getAttribute(attrs, "points", -300, ctx);
      if (val != null) {
         val = this.toPathString(val);
         EnhancedPathParser parser = new EnhancedPathParser();
         this.pathData = parser.parsePath(val, viewBoxWidth, viewBoxHeight);
      }

   }

   @Override
   protected void endElement(BaseOoxmlHandler ctx) {
      this.shapeBuilder.setPath(this.pathData);
      super.endElement(ctx);
   }

   // Turns a "x,y x,y ..." point list into a closed path: move to the first point, line to the rest.
   private String toPathString(String points) {
      // For "0,0 10,0 10,10" the numbers become [0,0,10,0,10,10] and the result is "M 0 0 L 10 0
      // 10 10  Z N". A single pair "5,5" gives "M 5 5  Z N" with no L. At least one x,y pair is
      // needed, or coords[1] is out of range and the call throws.
      String[] coords = points.replace(',', ' ').split("\\s+");
      StringBuilder sb = new StringBuilder();
      sb.append("M ");
      sb.append(coords[0] + " " + coords[1] + " ");
      if (coords.length > 2) {
         sb.append("L ");
      }

      for(int i = 2; i < coords.length; ++i) {
         sb.append(coords[i] + " ");
      }

      sb.append(" Z N");
      return sb.toString();
   }
}
