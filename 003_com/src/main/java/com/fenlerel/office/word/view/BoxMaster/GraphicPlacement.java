package com.fenlerel.office.word.view.BoxMaster;

/**
 * A graphic with its position, size, crop on each side and scale. Values are stored as given, with
 * no checks.
 */
class GraphicPlacement {
   com.fenlerel.office.word.documentModel.graphics.DrawingLayout _gr;
   int posX;
   int posY;
   int width;
   int height;
   int cropLeft;
   int cropTop;
   int cropRight;
   int cropBottom;
   int scale;

   public GraphicPlacement(com.fenlerel.office.word.documentModel.graphics.DrawingLayout graphic, int posX, int posY, int width, int height, int cropLeft, int cropTop, int cropRight, int cropBottom, int scale) {
      this._gr = graphic;
      this.posX = posX;
      this.posY = posY;
      this.width = width;
      this.height = height;
      this.cropLeft = cropLeft;
      this.cropTop = cropTop;
      this.cropRight = cropRight;
      this.cropBottom = cropBottom;
      this.scale = scale;
   }
}
