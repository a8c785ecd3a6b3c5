/*
 * Draws one shape preview by handing its shape data to a ShapePreviewRenderer, which also sets the
 * view's fixed size. setRenderer must be called before the view is measured or drawn, because both
 * use the renderer directly.
 */
package com.fenlerel.office.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class InsertShapePreview extends View {
    protected ShapePreviewRenderer renderer;
    protected Object shapeData;

    public InsertShapePreview(Context context) {
        super(context);
    }

    public InsertShapePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShapeData(Object data) {
        this.shapeData = data;
    }

    public Object getShapeData() {
        return shapeData;
    }

    public void setRenderer(ShapePreviewRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        renderer.draw(canvas, shapeData);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored: the size always equals the renderer's preview width and
        // height.
        setMeasuredDimension(renderer.getPreviewWidth(), renderer.getPreviewHeight());
    }
}
