/*
 * Sends each graphic to one of two renderers built on the same canvas, model and image callback.
 * VectorGraphic instances go to ShapeRenderer, and anything else is cast to Drawing and passed to
 * DrawingPainter. The plain and scaled draw overloads pass false as the flag. setImageSource keeps
 * both renderers on the same callback.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.image.BitmapLoader.LoadCallback;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

public class GraphicDispatcher {
   com.fenlerel.office.word.view.drawing.DrawingPainter drawingRenderer;
   com.fenlerel.office.word.view.shape.ShapeRenderer vectorRenderer;

   public GraphicDispatcher(DrawingCanvas canvas, DocumentModel model, LoadCallback loadCallback) {
      this.vectorRenderer = new com.fenlerel.office.word.view.shape.ShapeRenderer(canvas, model, loadCallback);
      this.drawingRenderer = new com.fenlerel.office.word.view.drawing.DrawingPainter(canvas, model, loadCallback);
   }

   public void draw(int x, int y, DrawingLayout graphic, int position, DrawingCanvas canvas) {
      this.drawFlagged(x, y, graphic, position, canvas, false);
   }

   public void draw(int x, int y, DrawingLayout graphic, int position, DrawingCanvas canvas, float scale) {
      this.drawScaledFlagged(x, y, graphic, position, canvas, scale, false);
   }

   /**
    * Exceptions from either renderer are caught, including a ClassCastException for a graphic of
    * neither kind. The trace is printed only when DebugFlags.enabled is set, and assert false
    * fails only when assertions are enabled.
    */
   public void drawScaledFlagged(int x, int y, DrawingLayout graphic, int position, DrawingCanvas canvas, float scale, boolean flag) {
      try {
         if (graphic instanceof VectorGraphic) {
            this.vectorRenderer.drawGraphic(x, y, (VectorGraphic) graphic, position, canvas, scale, flag);
         } else {
            this.drawingRenderer.drawScaledAt(x, y, (Drawing) graphic, position, canvas, scale, flag);
         }
      } catch (Exception e) {
         if (DebugFlags.enabled) {
            e.printStackTrace();
         }
         assert false;
      }
   }

   /**
    * Unscaled path, with the same dispatch and the same exception handling as drawScaledFlagged.
    */
   public void drawFlagged(int x, int y, DrawingLayout graphic, int position, DrawingCanvas canvas, boolean flag) {
      try {
         if (graphic instanceof VectorGraphic) {
            this.vectorRenderer.drawGraphicTranslated(x, y, (VectorGraphic) graphic, position, canvas, flag);
         } else {
            this.drawingRenderer.drawAt(x, y, (Drawing) graphic, position, canvas, flag);
         }
      } catch (Exception e) {
         if (DebugFlags.enabled) {
            e.printStackTrace();
         }
         assert false;
      }
   }

   public void setImageSource(LoadCallback loadCallback) {
      this.vectorRenderer.setImageSource(loadCallback);
      this.drawingRenderer.setCallback(loadCallback);
   }

   /**
    * Both values are forwarded to ShapeRenderer.setPageNumber; DrawingPainter does not receive
    * them.
    */
   public void setBounds(int first, int second) {
      this.vectorRenderer.setPageNumber(first, second);
   }

   /**
    * Only ShapeRenderer receives this flag, as setDimmed.
    */
   public void setEnabled(boolean enabled) {
      this.vectorRenderer.setDimmed(enabled);
   }
}
