package com.fenlerel.office.word.view.BoxMaster;

/**
 * A header or footer graphic waiting to be placed once its frame is positioned: the graphic and
 * its id and wrap type, the spacing of the frame it belongs to (start and offset from the top,
 * column offset and width, indent) and its position relative to the anchor.
 */
class GraphicPlacement {
   com.fenlerel.office.word.documentModel.graphics.DrawingLayout graphic;
   int objectId;
   int wrapType;
   int startY;
   int offsetY;
   int columnOffset;
   int columnWidth;
   int indentX;
   int x;
   int y;

   public GraphicPlacement(com.fenlerel.office.word.documentModel.graphics.DrawingLayout graphic, int objectId, int wrapType, int startY, int offsetY, int columnOffset, int columnWidth, int indentX, int x, int y) {
      this.graphic = graphic;
      this.objectId = objectId;
      this.wrapType = wrapType;
      this.startY = startY;
      this.offsetY = offsetY;
      this.columnOffset = columnOffset;
      this.columnWidth = columnWidth;
      this.indentX = indentX;
      this.x = x;
      this.y = y;
   }
}
