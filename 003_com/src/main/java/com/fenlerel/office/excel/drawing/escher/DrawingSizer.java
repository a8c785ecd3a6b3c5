/*
 * Works out byte sizes for a tree of drawing objects. buildTree creates a root Node2 with the
 * fixed size from getRootSize. It then adds every shape and every drawing object from a
 * ShapeSelector, recursing into children and numbering nodes depth-first. Each node's own size
 * comes from computeShapeSize, which adds header and anchor sizes to those of the object's
 * properties, client data, group flag and selection. Node2 adds its descendants' sizes to its own
 * and caches the total, and findNode looks nodes up by object identity.
 */
package com.fenlerel.office.excel.drawing.escher;

import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.ShapeSelector;

import java.util.ArrayList;

public class DrawingSizer {

    /**
     * Fixed byte counts added by getRootSize and computeShapeSize.
     */
    protected static int recordHeaderSize = 8;
    protected static int groupHeaderSize = 24;
    protected static int anchorSize = 16;
    /**
     * Null until buildTree runs with a non-null selector.
     */
    protected Node2 rootNode = null;

    protected DrawingSizer() {
    }

    private int getHeaderSize() {
        return recordHeaderSize;
    }

    // Each property entry takes 6 bytes, complex properties add their data length;
    // every non-empty property group adds an 8 byte record header.
    private int computePropertiesSize(DrawingObject drawingObject) {
        int size = 0;
        int entrySize = 6;
        if(drawingObject != null) {
            int group1Size = 0;
            // A set rotation and an ImageCell each add one 6-byte entry to group 1, beyond the
            // listed properties.
            if (drawingObject.hasRotationSet()) {
                group1Size = entrySize;
            }
            if((drawingObject instanceof ImageCell)) {
                group1Size += entrySize;
            }
            int count = drawingObject.getPropertyCount();
            // With no properties yet, writeRecords() is called and the count read again, so a
            // count of 0 is kept only if writeRecords() adds none.
            if (count == 0) {
                drawingObject.writeRecords();
                count = drawingObject.getPropertyCount();
            }
            int group3Size = 0;
            for(int index = 0; index < count; index++) {
                DrawingObject.Property2 property = drawingObject.getPropertyAt(index);
                if(property != null) {
                    // Properties of any other option type add nothing.
                    switch(property.optionType) {
                    case 2: 
                        size += entrySize;
                        if (property.isComplex()) {
                            size += property._value;
                        }
                        break;
                    case 1: 
                        group1Size += entrySize;
                        if (property.isComplex()) {
                            group1Size += property._value;
                        }
                        break;
                    case 3: 
                        group3Size += entrySize;
                        if (property.isComplex()) {
                            group3Size += property._value;
                        }
                        break;
                    }
                }
            }
            if(group1Size > 0) {
                group1Size += 8;
            }
            if(size > 0) {
                size += 8;
            }
            // Example: two simple type-1 properties and one complex type-2 property with 10 data
            // bytes give group1Size = 12 + 8 = 20 and size = 6 + 10 + 8 = 24, so 44 in total.
            size = group1Size + size;
            if(group3Size > 0)
                group3Size += 8;
            size += group3Size;
        }
        return size;
    }

    /**
     * A null object gives 0 bytes. Otherwise the result is 24 when getBounds() is non-null and 26
     * when it is null.
     */
    private int getClientDataSize(DrawingObject drawingObject) {
        byte size = 0;
        if(drawingObject == null)
            size = 0;
        else
        if(drawingObject.getBounds() != null)
            size = 24;
        else 
            size = 26; 
        return size;
    }

    /**
     * 8 bytes for a group object, else 0.
     */
    private int getSizeFlagSize(DrawingObject drawingObject) {
        int size = 0;
        if (drawingObject != null && drawingObject.isGroup())
            size = 8;
        return size;
    }

    /**
     * 8 bytes when the object is selected, else 0.
     */
    private int getLockSize(DrawingObject drawingObject) {
        byte size = 0;
        if(drawingObject == null) {
            size = 0;
        } else {
        if(drawingObject.isSelected()) { 
            size = 8;
        } else { size = 0; }}
        return size;
    }

    /**
     * Root node size with the default values: header, record header, group header and anchor, 8 +
     * 8 + 24 + 16 = 56.
     */
    protected int getRootSize() {
        int i = 0;
        int size = getHeaderSize();
        size += recordHeaderSize;
        size += groupHeaderSize;
        size += anchorSize;
        return i + size;
    }

    /**
     * Adds a node for drawingObject under parent with shape index index + 1 and one level deeper,
     * then adds its children depth-first. The return value is the last index used, so the next
     * sibling continues after all descendants. Example: from index 0, an object with two childless
     * children gets 1, its children get 2 and 3, and 3 is returned. drawingObject must not be
     * null, since its size and children are read from it.
     */
    protected int addShapeNode(Node2 parent, int index, DrawingObject drawingObject) {
        int lastIndex = index + 1;
        int shapeSize = computeShapeSize(drawingObject);
        Node2 node = new Node2(drawingObject, shapeSize, lastIndex, parent.level + 1);
        parent.addChild(node);
        int childCount = drawingObject.getChildCount();
        for(int child = 0; child < childCount; child++)
            lastIndex = addShapeNode(node, lastIndex, drawingObject.getChildAt(child));

        return lastIndex;
    }

    /**
     * The root takes index 0, so the first shape gets 1. All CellShape entries are numbered before
     * the drawing objects. A null selector leaves rootNode null.
     */
    protected void buildTree(ShapeSelector selector) {
        int lastIndex = 0;
        rootNode = null;
        if(selector == null) {
            return;
        }
        int rootSize = getRootSize();
        rootNode = new Node2(null, rootSize, 0, 0);
        int shapeCount = selector.getShapeCount();
        for(int l = 0; l < shapeCount; l++) {
            CellShape shape = selector.getShape(l);
            lastIndex = addShapeNode(rootNode, lastIndex, shape);
        }

        int objectCount = selector.getDrawingObjectCount();
        for(int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
            DrawingObject drawingObject = selector.getDrawingObject(objectIndex);
            lastIndex = addShapeNode(rootNode, lastIndex, drawingObject);
        }

    }

    /**
     * A null object maps to the root, even when the root itself is null; otherwise the tree is
     * searched from the root.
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
     * Example: a childless, unselected, non-group object with bounds and a properties size of 0
     * takes 8 + 16 + 0 + 24 = 48 bytes. Having children adds another 8 + 24.
     */
    protected int computeShapeSize(DrawingObject drawingObject) {
        int size = 0;
        if(drawingObject.getChildCount() > 0) {
            size += getHeaderSize();
            size += groupHeaderSize;
        }
        size += recordHeaderSize;
        size += anchorSize;
        size += computePropertiesSize(drawingObject);
        size += getClientDataSize(drawingObject);
        size += getSizeFlagSize(drawingObject);
        size += getLockSize(drawingObject);
        return size;
    }

    protected static class Node2 {

        /**
         * -1 means not yet computed; addChild resets it on this node.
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

        /**
         * Own size plus the totals of all children, computed recursively and cached on each node;
         * a leaf's total equals its own size.
         */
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
         * The root, at level 0, always reports children, even when it has none.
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

        /**
         * An index outside the child list gives null.
         */
        protected Node2 getChild(int index) {
            Node2 result = null;
            if((_childs != null) && ((index >= 0) && (index < _childs.size())))
                result = _childs.get(index);
            return result;
        }

        protected int getChildCount() {
            return _childs != null ? _childs.size() : 0;
        }

        /**
         * Compares by reference and searches depth-first, this node before its children. The root
         * has a null shape, so searching it for null returns the root.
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
