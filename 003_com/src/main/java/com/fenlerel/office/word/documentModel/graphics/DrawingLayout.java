/*
 * Declares the layout and editing operations a drawing offers to the view. These cover frame size
 * and position, rotated bounds, wrap settings, z order, shape ids and rotation. In Drawing, the
 * setters that take a HashMap only record property entries in that map. applyProperties later
 * commits them and refreshes the cached values, and extractProperties reads back the stored values
 * for a set of ids.
 */
package com.fenlerel.office.word.documentModel.graphics;

import android.graphics.Rect;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.HashMap;

public interface DrawingLayout
{
	public void setRotation(float orientation, HashMap<Integer, Property> properties);
	public void setShapeId(int shieldId, HashMap<Integer, Property> properties);
	
	public void updateLayout(DrawingCanvas drawingCanvas, DocumentModel doc);
	public void setDrawScale(float drawScale);
	public int[] getShapeIds();
	public int getWrapType();
	public int getWrapSide();
	public int getWidth();
	public int getHeight();
	public int getTop();
	public int getLeft();
	public int getBoundsWidth();
	public int getBoundsHeight();
	public int getOffsetX();
	public int getOffsetY();
	public int getFrameWidth();
	public int getFrameHeight();
	public int getMsoPosHorizontal();
	public int getMsoPosHorizontalRelative();
	public int getMsoPosVertical();
	public int getMsoPosVerticalRelative();
	public int getMsoWrapDistanceLeft();
	public int getMsoWrapDistanceRight();
	public int getMsoWrapDistanceTop();
	public int getMsoWrapDistanceBottom();
	public Double getRelativeWidth();
	public Double getRelativeHeight();
	public Rect getBoundingRect();
	public int getZOrder();
	public boolean lacksShapeId();
	public void resetPosition();
	public float getDrawScale();
	public int getShapeId();
	public boolean isBehindDoc();
	/**
	 * Callers collect entries from setPosition, setSize, setRotation or setShapeId into one map,
	 * then pass it to applyProperties so the cached layout values are recomputed once.
	 */
	public void setPosition(int x, int y, HashMap<Integer, Property> properties);
	public void applyProperties(HashMap<Integer, Property> properties);
	public HashMap<Integer, Property> extractProperties(HashMap<Integer, Property> pfFilter);
	public void setSize(int width, int height, HashMap<Integer, Property> properties);
	public void setUpwardChar(boolean graphicUpwardChar);
	public void setLayoutValues(int characterHeight, int fromRight, int dropGraphicAtClickHeight, int descent, int dropGraphicLineOriginX, int dropGraphicAtBottomOfLine);
	public float getRotation();
	public void setShapeIds(int[] ids);
	public void setOriginArea(int area);
}
