package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

/**
 * A box is measured on a canvas first; draw then places it at x, y.
 */
public interface MathBox {
    // measure the item with the canvas
    void measure(DocumentModel docModel, DrawingCanvas canvas);

    // draw the item on the canvas
    void draw(DocumentModel docModel, DrawingCanvas canvas, float x, float y);

    int getWidth();
    int getAscent();
    int getHeight();
}
