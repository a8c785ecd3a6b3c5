/*
 * Describes a graphic object placed in a document: callers pass it property maps keyed by integer
 * ids, have it lay itself out on a PageCanvas against the DocumentModel, and read back its
 * geometry, wrap settings, anchoring, rotation, opacity and z-index. ChangeGraphicCommand changes
 * an element by applying one property map and later applying a snapshot of the values that map
 * replaced.
 */
package com.fenlerel.office.word.documentModel.graphics;

import android.graphics.Rect;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.view.render.PageCanvas;

import java.util.HashMap;

public interface GraphicElement {
    void applyFloatProperties(float paragraphIndex, HashMap<Integer, Property> graphicsProps);

    void applyIntProperties(int paragraphIndex, HashMap<Integer, Property> graphicsProps);

    void applyLayout(PageCanvas pageCanvas, DocumentModel docModel);

    int[] getAdjustments();

    /**
     * ChangeGraphicCommand reads this after applying properties; a result of 0 widens the
     * refreshed range to include the previous text position.
     */
    int getWrapType();

    int getLeftOffset();

    int getTopOffset();

    int getWidth();

    int getHeight();

    int getRightMargin();

    int getBottomMargin();

    int getRelativeX();

    int getRelativeY();

    int getHorizontalAlign();

    int getVerticalAlign();

    int getWrapDistanceLeft();

    int getWrapDistanceTop();

    int getWrapDistanceRight();

    int getWrapDistanceBottom();

    int getZIndex();

    int getLayoutId();

    int getRotationFlag();

    int getLockFlag();

    int getAnchorId();

    Double getScaleX();

    Double getScaleY();

    Rect getBounds();

    int getPageIndex();

    boolean isVisible();

    void refreshLayout();

    float getOpacity();

    int getRelativeType();

    boolean isAnchored();

    void setRotation(float paragraphIndex);

    void applyPropertiesAt(int paragraphIndex, int graphicsProps, HashMap<Integer, Property> charEnd);

    void applyPropertiesRange(int graphicsProps, int charEnd, HashMap<Integer, Property> start);

    void setLocked(boolean paragraphIndex);

    void setBounds(int paragraphIndex, int graphicsProps, int charEnd, int start, int left, int top);

    float getRotation();

    void applyProperties(HashMap<Integer, Property> paragraphIndex);

    /**
     * ChangeGraphicCommand calls this before applying the given map and keeps the result as the
     * map it applies on undo.
     */
    HashMap<Integer, Property> mergeProperties(HashMap<Integer, Property> paragraphIndex);

    void setAdjustments(int[] paragraphIndex);

    void setWrapType(int paragraphIndex);
}
