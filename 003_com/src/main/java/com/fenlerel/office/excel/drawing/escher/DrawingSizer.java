package com.fenlerel.office.excel.drawing.escher;

import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.ShapeSelector;

import java.util.ArrayList;

/**
 * Computes the byte sizes of the drawing records before writing, as a tree of Node2 rooted at a
 * node for the whole drawing.
 */
public class DrawingSizer {

    protected static int recordHeaderSize = 8;
    protected static int groupHeaderSize = 24;
    protected static int anchorSize = 16;
    protected Node2 rootNode = null;

    protected DrawingSizer() {
    }

    private int getHeaderSize() {
        return recordHeaderSize;
    }

    // Each property entry takes 6 bytes, complex properties add their data length;
    // every non-empty property group adds an 8 byte record header.
    private int computePropertiesSize(DrawingObject drawingObject) {
        int i = 0;
        int n = 6;
        if(drawingObject != null) {
            int j = 0;
            // Rotation and ImageCell each add one 6-byte entry to the type-1 group, even when no
            // type-1 property exists.
            if (drawingObject.hasRotationSet()) {
                j = n;
            }
            if((drawingObject instanceof ImageCell)) {
                j += n;
            }
            int k = drawingObject.getPropertyCount();
            // If nothing reports properties yet, writeRecords is called to fill them in, so sizing
            // can change the object's state.
            if (k == 0) {
                drawingObject.writeRecords();
                k = drawingObject.getPropertyCount();
            }
            int m = 0;
            for(int i1 = 0; i1 < k; i1++) {
                DrawingObject.Property2 property = drawingObject.getPropertyAt(i1);
                if(property != null) {
                    switch(property.optionType) {
                    case 2: 
                        i += n;
                        if (property.isComplex()) {
                            i += property._value;
                        }
                        break;
                    case 1: 
                        j += n;
                        if (property.isComplex()) {
                            j += property._value;
                        }
                        break;
                    case 3: 
                        m += n;
                        if (property.isComplex()) {
                            m += property._value;
                        }
                        break;
                    }
                }
            }
            if(j > 0) {
                j += 8;
            }
            if(i > 0) {
                i += 8;
            }
            // Example: two simple type-1 properties and one complex type-2 property with 10 data
            // bytes give j = 12 + 8 = 20 and i = 6 + 10 + 8 = 24, so 44 in total.
            i = j + i;
            if(m > 0)
                m += 8;
            i += m;
        }
        return i;
    }

    /**
     * 0 for null, 24 when bounds are set, 26 otherwise.
     */
    private int getClientDataSize(DrawingObject drawingObject) {
        byte b = 0;
        if(drawingObject == null)
            b = 0;
        else
        if(drawingObject.getBounds() != null)
            b = 24;
        else 
            b = 26; 
        return b;
    }

    private int getSizeFlagSize(DrawingObject drawingObject) {
        int i = 0;
        if (drawingObject != null && drawingObject.isGroup())
            i = 8;
        return i;
    }

    private int getLockSize(DrawingObject drawingObject) {
        byte b = 0;
        if(drawingObject == null) {
            b = 0;
        } else {
        if(drawingObject.isSelected()) { 
            b = 8;
        } else { b = 0; }}
        return b;
    }

    /**
     * 8 + 8 + 24 + 16 = 56 bytes for the root.
     */
    protected int getRootSize() {
        int i = 0;
        int j = getHeaderSize();
        j += recordHeaderSize;
        j += groupHeaderSize;
        j += anchorSize;
        return i + j;
    }

    /**
     * Indices are given depth-first in preorder, starting at index + 1. The last index used is
     * returned so the next sibling continues from it. Example: from 0, a shape gets 1, its two
     * children get 2 and 3, and the next shape gets 4.
     */
    protected int addShapeNode(Node2 parent, int index, DrawingObject drawingObject) {
        int j = index + 1;
        int k = computeShapeSize(drawingObject);
        Node2 node = new Node2(drawingObject, k, j, parent.level + 1);
        parent.addChild(node);
        int i1 = drawingObject.getChildCount();
        for(int i2 = 0; i2 < i1; i2++)
            j = addShapeNode(node, j, drawingObject.getChildAt(i2));

        return j;
    }

    /**
     * Shapes are added before drawing objects and share one index sequence. A null selector leaves
     * rootNode null.
     */
    protected void buildTree(ShapeSelector selector) {
        int i = 0;
        rootNode = null;
        if(selector == null) {
            return;
        }
        int j = getRootSize();
        rootNode = new Node2(null, j, 0, 0);
        int k = selector.getShapeCount();
        for(int l = 0; l < k; l++) {
            CellShape shape = selector.getShape(l);
            i = addShapeNode(rootNode, i, shape);
        }

        int i1 = selector.getDrawingObjectCount();
        for(int i2 = 0; i2 < i1; i2++) {
            DrawingObject drawingObject = selector.getDrawingObject(i2);
            i = addShapeNode(rootNode, i, drawingObject);
        }

    }

    /**
     * The root node holds a null shape, so null maps to rootNode.
     */
    protected Node2 findNode(DrawingObject drawingObject) {
        if(drawingObject == null)
            return rootNode;
        if(rootNode == null)
            return null;
        else
            return rootNode.findNode(drawingObject);
    }

    /**
     * Shapes with children add another 8 + 24 bytes. Example: a leaf with bounds, no rotation, not
     * an ImageCell, no property entries, not a group and not selected is 8 + 16 + 24 = 48.
     */
    protected int computeShapeSize(DrawingObject drawingObject) {
        int i = 0;
        if(drawingObject.getChildCount() > 0) {
            i += getHeaderSize();
            i += groupHeaderSize;
        }
        i += recordHeaderSize;
        i += anchorSize;
        i += computePropertiesSize(drawingObject);
        i += getClientDataSize(drawingObject);
        i += getSizeFlagSize(drawingObject);
        i += getLockSize(drawingObject);
        return i;
    }

    protected static class Node2 {

        /**
         * -1 means not yet computed. addChild clears only this node's cache, so ancestors that
         * already cached a total keep it.
         */
        protected int cachedTotalSize = -1;
        protected int ownSize = 0;
        protected DrawingObject shape = null;
        protected int _shapeIndex = -1;
        protected int level = -1;
        protected ArrayList<Node2> _childs = null;

        protected Node2(DrawingObject drawingObject, int size, int shapeIndex, int nodeLevel) {
            shape = drawingObject;
            ownSize = size;
            _shapeIndex = shapeIndex;
            level = nodeLevel;
        }

        protected int computeTotalSize() {
            if(cachedTotalSize >= 0)
                return cachedTotalSize;
            if ((_childs == null)) {
                cachedTotalSize = ownSize;
                return cachedTotalSize;
            }
            int j = ownSize;
            int i2 = _childs.size();
            for(int i3 = 0; i3 < i2; i3++) {
                Node2 node = _childs.get(i3);
                int i4 = node.computeTotalSize();
                j += i4;
            }

            cachedTotalSize = j;
            return cachedTotalSize;
        }

        /**
         * The level-0 root always reports children, even when it has none.
         */
        protected boolean hasChildren() {
            if(level == 0)
                return true;
            if(_childs == null) {
                return false;
            } else {
                return _childs.size() > 0;
            }
        }

        protected void addChild(Node2 child) {
            if(child == null)
                return;
            cachedTotalSize = -1;
            if(_childs == null) {
                _childs = new ArrayList<Node2>();
            }
            _childs.add(child);
        }

        protected Node2 getChild(int index) {
            Node2 result = null;
            if((_childs != null) && ((index >= 0) && (index < _childs.size())))
                result = _childs.get(index);
            return result;
        }

        protected int getChildCount() {
            int i = _childs != null ? _childs.size() : 0;
            return i;
        }

        /**
         * Matches by reference, depth-first, and returns the first hit.
         */
        protected Node2 findNode(DrawingObject drawingObject) {
            if(shape == drawingObject)
                return this;
            if(_childs == null)
                return null;
            int size = _childs.size();
            for (int i = 0; i < size; i++) {
                Node2 node = _childs.get(i);
                if(node == null)
                        continue;
                Node2 node2 = node.findNode(drawingObject);
                if(node2 != null)
                    return node2;
            }

            return null;
        }

    }

}
