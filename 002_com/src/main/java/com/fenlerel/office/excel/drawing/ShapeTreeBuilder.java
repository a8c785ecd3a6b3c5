/*
 * Mirrors a ShapeController's shapes as a tree of TreeNodes and estimates a byte size for each
 * node. buildTree makes a root with no shape, then adds each shape from getShape followed by each
 * element from getElement, recursing through every shape's children in pre-order. Each node is
 * numbered in that order and sized from the static header, offset and trailer sizes plus the
 * shape's properties, body, lock and selection state. getTotalSize then sums a node with its whole
 * subtree, and findNode looks up the node for a shape by reference.
 */
package com.fenlerel.office.excel.drawing;

import com.fenlerel.office.excel.shapes.CellShape;
import com.fenlerel.office.excel.shapes.DrawingShape;
import com.fenlerel.office.excel.shapes.ImageShape;
import com.fenlerel.office.excel.shapes.ShapeController;

import java.util.ArrayList;

public class ShapeTreeBuilder
{
    /**
     * A null shape means the root. Null is returned if no tree was built or the shape is not in
     * it.
     */
    protected TreeNode findNode(DrawingShape shape)
    {
        if (shape == null)
            return root;
        
        return (root == null) ? null : root.findNode(shape);
    }

    /**
     * cachedSize holds -1 until getTotalSize has summed the subtree. _shapeIndex is the pre-order
     * number assigned by addNode, and is 0 for the root.
     */
    protected static class TreeNode
    {
        protected int cachedSize;
        protected int ownSize;
        protected DrawingShape shape;
        protected int _shapeIndex;
        protected int depth;
        protected ArrayList<TreeNode> _childs;

        protected TreeNode(DrawingShape shape, int size, int index, int depth)
        {
            cachedSize = -1;
            ownSize = 0;
            this.shape = null;
            _shapeIndex = -1;
            this.depth = -1;
            _childs = null;
            
            this.shape = shape;
            ownSize = size;
            _shapeIndex = index;
            this.depth = depth;
        }

        /**
         * Depth-first search that returns the first match; shapes are compared with ==, not
         * equals.
         */
        protected TreeNode findNode(DrawingShape s)
        {
            if (shape == s)
                return this;

            if (_childs == null)
                return null;

            for (int i = 0, size = _childs.size(); i < size; ++i)
            {
                TreeNode node = _childs.get(i);
                if (node == null)
                    continue;

                TreeNode result = node.findNode(s);
                if (result != null)
                    return result;
            }

            return null;
        }

        /**
         * Memoised sum of ownSize over the subtree. For example, a root of 56 with leaf children
         * of 70 and 90 gives 216.
         */
        protected int getTotalSize()
        {
            if (cachedSize >= 0)
                return cachedSize;

            if (_childs == null)
            {
                cachedSize = ownSize;
                return cachedSize;
            }

            int totalSize = ownSize;
            for (int i = 0, size = _childs.size(); i < size; ++i)
            {
                TreeNode node = _childs.get(i);
                totalSize += node.getTotalSize();
            }

            cachedSize = totalSize;
            return cachedSize;
        }

        protected int getChildCount()
        {
            return (_childs == null) ? 0 : _childs.size();
        }

        protected TreeNode getChild(int index)
        {
            if (_childs == null)
                return null;

            if ((index < 0) || (index >= _childs.size()))
                return null;

            return _childs.get(index);
        }

        protected void addChild(TreeNode node)
        {
            if (node == null)
                return;

            // Only this node's cache is cleared; ancestors keep any sum they already cached, so
            // totals should be read once the tree is complete.
            cachedSize = -1;

            if (_childs == null)
                _childs = new ArrayList<TreeNode>();
            _childs.add(node);
       }

       protected boolean hasChildren()
       {
            // The root (depth 0) always reports children, even when the controller held no shapes.
            return (depth == 0) ? true : ((_childs != null) && (_childs.size() > 0));
       }
    }
    
    protected TreeNode root;
    protected static int headerSize;
    protected static int offsetSize;
    protected static int trailerSize;
    
    protected ShapeTreeBuilder()
    {
        root = null;
    }
    
    protected void buildTree(ShapeController shapes)
    {
        // Any previous tree is dropped first, so a null controller leaves root null.
        root = null;

        if (shapes == null)
            return;

        int bytesProcessed = 0;
        int rootSize = computeRootSize();                        
        // The root carries index 0 and depth 0. Shapes are added before elements, so shapes get
        // the lower indexes.
        root = new TreeNode(null, rootSize, bytesProcessed, 0);

        int objectCount = shapes.getShapeCount();        
        for (int i = 0; i < objectCount; ++i)
        {
            CellShape shape = shapes.getShape(i);
            bytesProcessed = addNode(root, bytesProcessed, shape);
        }

        objectCount = shapes.getElementCount();        
        for (int i = 0; i < objectCount; ++i)
        {
            DrawingShape shape = shapes.getElement(i);
            bytesProcessed = addNode(root, bytesProcessed, shape);
        }        
    }
    
    protected int addNode(TreeNode node, int bytesProcessed, DrawingShape shape)
    {
        // The counter is raised before use, so the first child gets 1; despite its name it counts
        // nodes, not bytes. For example, shape A with children B and C, then shape D, are numbered
        // A=1, B=2, C=3, D=4, and 4 is returned after D.
        ++bytesProcessed;    
        // shape must be non-null here, because computeNodeSize calls shape.getChildCount()
        // directly.
        int shapeSize = computeNodeSize(shape);

        TreeNode childNode = new TreeNode(shape, shapeSize, bytesProcessed, node.depth + 1);
        node.addChild(childNode);

        for (int i = 0, childCount = shape.getChildCount(); i < childCount; ++i)
        {
            DrawingShape shape2 = shape.getChild(i);
            bytesProcessed = addNode(childNode, bytesProcessed, shape2);
        }

        return bytesProcessed;
    }
    
    protected int computeRootSize()
    {
        // With the static sizes this is 8 + 8 + 24 + 16 = 56.
        return 0 + 
                getHeaderSize() + 
                headerSize +
                offsetSize + 
                trailerSize;
    }
    
    protected int computeNodeSize(DrawingShape shape)
    {
        // A shape with children adds 8 + 24 = 32 more than a leaf, and every node adds 8 + 16 for
        // header and trailer.
        return 0 + 
                ((shape.getChildCount() > 0) ? getHeaderSize() + offsetSize : 0) +
                headerSize +
                trailerSize +
                computeRecordSize(shape) +
                computeBodySize(shape) +
                computeFlagSize(shape) +
                computeOptionSize(shape);
    }    
        
    private int computeRecordSize(DrawingShape shape)
    {
        int size = 0;
        if (shape == null)
            return size;

        int spSize = 0;
        // Rotation and image shapes each add 6 to group 1, so that group also gets its 8 even
        // without any type-1 properties.
        if (shape.hasRotation())
            spSize += 6;
        
        if (shape instanceof ImageShape)
            spSize += 6;

        int propsSize = 0;
        int complexPropsSize = 0;

        // Sizing can change the shape: one with no properties gets its type properties added
        // before counting.
        int propCount = shape.getPropertyCount();
        if (propCount == 0)
        {
            shape.addTypeProperties();
            propCount = shape.getPropertyCount();
        }
        
        for (int j = 0; j < propCount; ++j)
        {
            DrawingShape.Property2 property = shape.getProperty(j);
            if (property == null)
                continue;

            // Each property of type 1, 2 or 3 costs 6 bytes in its group, plus _value when
            // complex; other types are not counted.
            switch (property.type)
            {
                case 1:
                    spSize += 6;
                    if (property.isComplex())
                        spSize += property._value;
                    break;
                case 2:
                    propsSize += 6;
                    if (property.isComplex())
                        propsSize += property._value;
                    break;
                case 3:
                    complexPropsSize += 6;
                    if (property.isComplex())
                        complexPropsSize += property._value;
                    break;
                default:
                    break;
            }
        }

        // Each non-empty group adds 8. For example, rotation plus two type-2 properties, one
        // complex with _value 10, gives group 1 = 6 + 8 = 14 and group 2 = 6 + 6 + 10 + 8 = 30,
        // for a total of 44.
        if (spSize > 0)
            spSize += 8;

        if (propsSize > 0)
            propsSize += 8;
        
        size += spSize + propsSize;        
        
        if (complexPropsSize > 0)
            complexPropsSize += 8;

        size += complexPropsSize;        
        
        return size;
    }
    
    private int getHeaderSize()
    {
        return headerSize;
    }
    
    private int computeBodySize(DrawingShape shape)
    {
        // 24 with an anchor, 26 without one, and 0 for null.
        return (shape == null) ? 0 : (shape.getAnchor() != null) ? 24 : 26;
    }
    
    private int computeFlagSize(DrawingShape shape)
    {
        return (shape == null || !shape.isLocked()) ? 0 : 8;
    }
    
    private int computeOptionSize(DrawingShape shape)
    {
        return (shape == null || !shape.getSelected()) ? 0 : 8;
    }

    /**
     * Fixed sizes shared by all builders and read by computeRootSize and computeNodeSize.
     */
    static
    {
        headerSize = 8;
        offsetSize = 24;
        trailerSize = 16;
    }
    
    
}
