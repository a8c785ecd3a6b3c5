/*
 * Handles simple shape elements such as circle, ellipse and rect, setting the shape type code
 * looked up from the element name once, at construction.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.geometry.GeometryTypeConstants;

public class ShapeHandler extends ShapeElement {
   public ShapeHandler(String nodeName) {
      super(nodeName);
      int typeCode = GeometryTypeConstants.getShapeTypeByName(nodeName);
      this.shapeBuilder.setShapeTypeCode(typeCode);
   }
}
