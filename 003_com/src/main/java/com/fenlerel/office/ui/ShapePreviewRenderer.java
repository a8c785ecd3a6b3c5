/*
 * Contract for drawing one preview item onto a canvas at a fixed size, and for saying whether
 * previews may use hardware acceleration.
 */
package com.fenlerel.office.ui;

import android.graphics.Canvas;

public interface ShapePreviewRenderer {
	public int getPreviewWidth();
	public int getPreviewHeight();
	public void draw(Canvas canvas, Object data);
	
	public boolean enableHardwareAcceleration();
}
