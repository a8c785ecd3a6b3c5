/*
 * Wraps one Shape as a document element that can be placed on a page, caching its position,
 * wrapping and sizing values and working out the rotated box it covers. init() reads the shape's
 * properties into the underscore fields and ends in updateBounds, which for a Group unions its
 * children through the recursive groupBounds. The editing methods setRotation, setPosition,
 * setSize and setShapeId only fill a change map the caller supplies; applyProperties later writes
 * such a map into the shape's property sets and reruns init so the cached fields match the
 * properties again. setLayoutValues and updateLayout can recompute the size from percentages or
 * from the height of linked text. The shape field is transient, so writeObject and readObject
 * store it by hand, flattening nested groups into one list plus an index map.
 */
package com.fenlerel.office.word.documentModel.graphics;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxMaster;
import com.fenlerel.office.word.view.BoxMaster.WebLayoutWrapper;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;

/**
 * An Element that answers the DrawingLayout queries from fields cached out of its Shape; any
 * change to the shape's properties must be followed by init() for the getters to see it.
 */
public class VectorGraphic extends Element implements DrawingLayout {
    private static final long serialVersionUID = 8714301073051309866L;
    /**
     * Shared by every instance; each use resets or sets it first, so nothing carries over from one
     * bounds computation to the next.
     */
    private static Matrix scratchMatrix = new Matrix();
    /**
     * When set, getWrapType reports 3 whatever _wrapType holds, and getZOrder moves a positive
     * z-index down next to Integer.MIN_VALUE.
     */
    boolean _graphicUpwardChar;
    /**
     * Axis-aligned box of the rotated frame, written by updateBounds; getBoundingRect hands out
     * copies of it.
     */
    public SerializableRect _boundingBoxEMUs;
    /**
     * The four _bounds fields hold the same box as _boundingBoxEMUs, but as left, top, width and
     * height.
     */
    protected int _boundsHeight;
    protected int _boundsLeft;
    protected int _boundsTop;
    protected int _boundsWidth;
    protected int _height;
    protected int _left;
    /**
     * Filled in init as the LEFT_PERCENTAGE value divided by 100 and returned by getRelativeWidth;
     * it is only assigned when that property is present.
     */
    protected Double _msoLeftPercentage;
    protected int _msoPosHorizontal;
    protected int _msoPosHorizontalRelative;
    protected int _msoPosVertical;
    protected int _msoPosVerticalRelative;
    protected Double _msoTopPercentage;
    protected int _msoWrapDistanceBottom;
    protected int _msoWrapDistanceLeft;
    protected int _msoWrapDistanceRight;
    protected int _msoWrapDistanceTop;
    /**
     * 0 makes updateLayout look up the linked text in the document's text boxes; any other value
     * uses the header text boxes.
     */
    private int _originArea;
    protected int _top;
    protected int _type;
    protected int _width;
    protected int _wrapSide;
    protected int _wrapType;
    protected int _zIndex;
    /**
     * The frame: for a group, the union of its children; for a single shape, its size grown by
     * half the stroke weight on each side.
     */
    protected int groupHeight;
    protected int groupOffsetX;
    protected int groupOffsetY;
    protected int groupWidth;
    /**
     * Null when the shape has no WIDTH_PERCENTAGE; setLayoutValues reads it in thousandths, so 500
     * means half of the chosen base.
     */
    protected Integer _msoWidthPercentage;
    protected Integer _msoHeightPercentage;
    /**
     * Chosen base for the width percentage; init sets it together with _msoWidthPercentage, so it
     * is non-null whenever the percentage is.
     */
    protected Integer _msoWidthRelative;
    protected Integer _msoHeightRelative;
    /**
     * Both are copied from fitShapeToText in init and are null together when it is absent;
     * updateLayout refits the height only when both are true.
     */
    public Boolean _textBoxFitShapeToText;
    public Boolean _textChanged;
    /**
     * Only stored and returned; 1.0 until setDrawScale changes it.
     */
    protected float _drawScale;
    /**
     * Transient because writeObject and readObject write and read it themselves, with a tag
     * telling a group from a plain shape.
     */
    protected transient Shape shape;

    /**
     * init runs at once, so the shape must already carry every property init casts and reads
     * without a null check, such as Z_INDEX, ROTATION, WIDTH, HEIGHT and the wrap distance
     * properties.
     */
    public VectorGraphic(Shape aShape, int aType) {
        this._graphicUpwardChar = false;
        this._msoWidthPercentage = null;
        this._msoHeightPercentage = null;
        this._msoWidthRelative = null;
        this._msoHeightRelative = null;
        this._textBoxFitShapeToText = null;
        this._textChanged = null;
        this._drawScale = 1.0f;
        // Checked only when assertions are enabled; otherwise a null shape fails inside init.
        assert aShape != null;
        this.shape = aShape;
        this._type = aType;
        this.init();
    }

    /**
     * Returns the box covering all children of a group in the group's level units: each child is
     * mapped from the group's coordinate space (origin and extent) to the level size, rotated
     * about its own centre, and the results are unioned. scale carries the aspect correction down
     * into nested groups. With no children the loop never runs and the int casts turn the
     * sentinels into Integer.MAX_VALUE and Integer.MIN_VALUE.
     */
    private Rect groupBounds(Group currentGroup, float scale) {
        int levelCoordsW;
        int levelCoordsH;
        // An embedded group stores its WIDTH and HEIGHT in another unit, so they are passed
        // through UnitConverter.toEmus; other groups use the values as they stand.
        if (currentGroup.isEmbedded()) {
            levelCoordsW = UnitConverter.toEmus(((IntProperty)currentGroup.getProperty(ShapeStyleProperties.WIDTH)).getValue());
            levelCoordsH = UnitConverter.toEmus(((IntProperty)currentGroup.getProperty(ShapeStyleProperties.HEIGHT)).getValue());
        } else {
            levelCoordsW = ((IntProperty)currentGroup.getProperty(ShapeStyleProperties.WIDTH)).getValue();
            levelCoordsH = ((IntProperty)currentGroup.getProperty(ShapeStyleProperties.HEIGHT)).getValue();
        }
        SizeProperty coordSize = (SizeProperty)currentGroup.getProperty(GraphicsProperties.extent);
        PointProperty coordOrigin = (PointProperty)currentGroup.getProperty(GraphicsProperties.origin);
        // Level aspect ratio divided by coordinate aspect ratio, times the parent's factor.
        // Example: level 200x100 (ratio 2), extent 1000x1000 (ratio 1), scale 1 gives scaleW 2. A
        // zero height or extent height yields an infinite or NaN float.
        float scaleW = ((float)levelCoordsW / (float)levelCoordsH) / (((float)coordSize.getWidth()) / ((float)coordSize.getHeight())) * scale;
        // Start from opposite extremes so the first child sets all four limits.
        float xmin = Float.MAX_VALUE;
        float ymin = Float.MAX_VALUE;
        float xmax = -Float.MAX_VALUE;
        float ymax = -Float.MAX_VALUE;
        int i = 0;
        while (i < currentGroup._elements.size()) {
            Element currentElement = currentGroup._elements.get(i);
            BooleanProperty flipHPr = (BooleanProperty)currentElement.getProperty(ShapeStyleProperties.FLIP_HORIZONTAL);
            BooleanProperty flipVPr = (BooleanProperty)currentElement.getProperty(ShapeStyleProperties.FLIP_VERTICAL);
            boolean flipH = flipHPr != null && flipHPr.getValue();
            boolean flipV = flipVPr != null && flipVPr.getValue();
            // One flip reverses the sense of rotation, while two flips cancel; with only
            // FLIP_HORIZONTAL set, a rotation of 30 becomes -30.
            int direction = (flipH ^ flipV) ? -1 : 1;
            // ROTATION is cast and read with no null check, so every child must carry it.
            double angle = ((DoubleProperty)currentElement.getProperty(ShapeStyleProperties.ROTATION)).getValue() * ((double)direction);
            int x;
            int y;
            int w;
            int h;
            // Children of type 4 are given by two points, (offsetX, offsetY) and (widthEmu,
            // heightEmu), not by origin plus size, so both points are mapped into level units.
            if (((Shape) currentElement).getType() == 4) {
                x = ((IntProperty)currentElement.getProperty(GraphicsProperties.offsetX)).getValue();
                y = ((IntProperty)currentElement.getProperty(GraphicsProperties.offsetY)).getValue();
                w = ((IntProperty)currentElement.getProperty(GraphicsProperties.widthEmu)).getValue();
                h = ((IntProperty)currentElement.getProperty(GraphicsProperties.heightEmu)).getValue();
                // Example: origin x 0, extent width 1000, level width 200 and x 500 give 500 /
                // 1000 * 200 = 100.
                x = (int)(((double)(x - coordOrigin.getX())) / coordSize.getWidth() * ((double)levelCoordsW));

                int y2 = (int)(((double)(y - coordOrigin.getY())) / coordSize.getHeight()
                        * ((double)levelCoordsH));

                w = (int)(((double)(w - coordOrigin.getX())) / coordSize.getWidth()
                        * ((double)levelCoordsW));

                h = (int)(((double)(h - coordOrigin.getY())) / coordSize.getHeight()
                        * ((double)levelCoordsH));

                // min and max order the two points, so the rectangle is valid whichever point lies
                // left or above the other.
                RectF r = new RectF((float)Math.min(x, w),
                                                    (float)Math.min(y2, h),
                                                    (float)Math.max(x, w),
                                                    (float)Math.max(y2, h));

                // The shared matrix must be reset before use; rotating about the centre and then
                // mapRect gives the axis-aligned box of the turned rectangle, so a 100x50 box
                // turned 90 degrees yields a 50x100 box with the same centre.
                scratchMatrix.reset();
                scratchMatrix.preRotate((float)angle,
                                        r.left + r.width() / 2.0f,
                                        r.top + r.height() / 2.0f);

                scratchMatrix.mapRect(r);

                // Grow the running union by this child's box.
                xmin = Math.min(r.left, xmin);
                ymin = Math.min(r.top, ymin);
                xmax = Math.max(r.right, xmax);
                ymax = Math.max(r.bottom, ymax);
            } else {
                // Half the stroke weight goes on each side so the outline is covered: an outline
                // of 4 moves x and y back by 2 and adds 4 to w and h.
                int outline = UnitConverter.fromEmus(((IntProperty)currentElement.getProperty(GraphicsProperties.strokeWeight)).getValue());
                x = ((IntProperty)currentElement.getProperty(ShapeStyleProperties.OFFSET_X)).getValue() - (outline / 2);
                y = ((IntProperty)currentElement.getProperty(ShapeStyleProperties.OFFSET_Y)).getValue() - (outline / 2);
                w = ((IntProperty)currentElement.getProperty(ShapeStyleProperties.WIDTH)).getValue() + outline;

                h = ((IntProperty)currentElement.getProperty(ShapeStyleProperties.HEIGHT)).getValue() + outline;

                // A nested group replaces its size with its own children's box, found recursively
                // with this level's scaleW; that box comes back in EMUs and is converted with
                // fromEmus before use.
                if (currentElement instanceof Group) {
                    Rect r2 = groupBounds((Group)currentElement, scaleW);

                    x += UnitConverter.fromEmus(r2.left);

                    y += UnitConverter.fromEmus(r2.top);

                    w = UnitConverter.fromEmus(r2.width());

                    h = UnitConverter.fromEmus(r2.height());
                }
                // Near-vertical rotations swap the axes, so the aspect correction is applied the other way round
                if (angle > 45.0d && angle < 135.0d) {
                    // Example with scaleW 2, w 100, h 40: x moves by (100 - 50) / 2 = 25 and w
                    // becomes 50, y moves by (40 - 80) / 2 = -20 and h becomes 80, so the centre
                    // stays where it was.
                    x = (int)((((float)w) - ((((float)w) * 1.0f) / scaleW)) / 2.0f + ((float)x));
                    y = (int)((((float)h) - (((float)h) * scaleW)) / 2.0f + ((float)y));

                    w = (int)(((float)w) * (1.0f / scaleW));

                    h = (int)(((float)h) * scaleW);
                } else if (angle > 225.0d && angle < 315.0d) {
                    x = (int)((((float)w) - ((((float)w) * 1.0f) / scaleW)) / 2.0f + ((float)x));

                    y = (int)((((float)h) - (((float)h) * scaleW)) / 2.0f + ((float)y));

                    w = (int)(((float)w) * (1.0f / scaleW));

                    h = (int)(((float)h) * scaleW);
                }
                // Positions are shifted by the coordinate origin before scaling; w and h are
                // lengths, so they are scaled without it.
                x = (int)(((double)(x - coordOrigin.getX())) / coordSize.getWidth() * ((double)levelCoordsW));
                y = (int)(((double)(y - coordOrigin.getY())) / coordSize.getHeight() * ((double)levelCoordsH));
                w = (int)(((double)w) / coordSize.getWidth() * ((double)levelCoordsW));

                h = (int)(((double)h) / coordSize.getHeight() * ((double)levelCoordsH));

                RectF r3 = new RectF((float)x,
                        (float)y, (float)(x + w),
                        (float)(y + h));

                scratchMatrix.reset();
                scratchMatrix.preRotate((float)angle,
                        r3.left + r3.width() / 2.0f,
                        r3.top + r3.height() / 2.0f);

                scratchMatrix.mapRect(r3);

                xmin = Math.min(r3.left, xmin);
                ymin = Math.min(r3.top, ymin);
                xmax = Math.max(r3.right, xmax);
                ymax = Math.max(r3.bottom, ymax);
            }
            i++;
        }
        // Fractions are dropped by the int casts.
        return new Rect((int)xmin, (int)ymin, (int)xmax, (int)ymax);
    }

    /**
     * Stores the new size, then derives the frame (groupOffset and group size), rotates it about
     * its centre and stores the covering box in _boundingBoxEMUs and the _bounds fields. Called
     * from init, setLayoutValues and updateLayout.
     */
    private void updateBounds(int width, int height) {
        this._width = width;
        this._height = height;

        // Defaults only; both branches below overwrite these four frame fields.
        this.groupWidth = this._width;
        this.groupHeight = this._height;
        RectF r1;
        if (this.shape instanceof Group) {
            // For a group the frame is the union of its children at scale 1; _width and _height
            // keep the values passed in.
            Rect r = groupBounds((Group)this.shape, 1.0f);

            this.groupOffsetX = r.left;
            this.groupOffsetY = r.top;
            this.groupWidth = r.width();
            this.groupHeight = r.height();

            r1 = new RectF((float)this.groupOffsetX,
                    (float)this.groupOffsetY,
                    (float)(this.groupOffsetX + this.groupWidth),
                    (float)(this.groupOffsetY + this.groupHeight));
        } else {
            // The frame grows by half the stroke weight on every side: width 1000 with outline 10
            // gives a frame from -5 to 1005, so groupWidth is 1010.
            int outline = ((IntProperty)this.shape.getProperty(GraphicsProperties.strokeWeight)).getValue();

            r1 = new RectF((float)(-outline / 2), (float)(-outline / 2),
                    (float)(this._width + (outline / 2)), (float)(this._height + (outline / 2)));

            this.groupOffsetX = -outline / 2;
            this.groupOffsetY = -outline / 2;
            this.groupWidth = (int)r1.width();

            this.groupHeight = (int)r1.height();
        }
        BooleanProperty flipHPr = (BooleanProperty)this.shape.getProperty(ShapeStyleProperties.FLIP_HORIZONTAL);
        BooleanProperty flipVPr = (BooleanProperty)this.shape.getProperty(ShapeStyleProperties.FLIP_VERTICAL);
        boolean flipH = flipHPr != null && flipHPr.getValue();
        boolean flipV = flipVPr != null && flipVPr.getValue();
        int direction = (flipH ^ flipV) ? -1 : 1;
        // Same sign rule as getRotation: a single flip reverses the angle.
        double angle = ((DoubleProperty)this.shape.getProperty(ShapeStyleProperties.ROTATION)).getValue() * ((double)direction);
        scratchMatrix.reset();
        // setRotate replaces the whole matrix, and the turn is about the frame's centre so the box
        // grows evenly around it.
        scratchMatrix.setRotate((float)angle, r1.left + r1.width() / 2.0f, r1.top + r1.height() / 2.0f);


        scratchMatrix.mapRect(r1);

        this._boundingBoxEMUs = new SerializableRect((int)r1.left,
                (int)r1.top, (int)r1.right, (int)r1.bottom);
        // The bounds of a path holding one rectangle are that rectangle, so r1 is unchanged and
        // the _bounds fields match _boundingBoxEMUs.
        Path p = new Path();
        p.addRect(r1, Path.Direction.CW);
        p.computeBounds(r1, false);
        this._boundsLeft = (int)r1.left;
        this._boundsTop = (int)r1.top;
        this._boundsWidth = (int)r1.width();
        this._boundsHeight = (int)r1.height();
    }

    /**
     * Adds the listed keys as Property.NONE when the caller has not set them, never overwriting an
     * existing entry; unknownPropertyTwo is added only when the shape has a template, since
     * applyProperties routes that key into the template.
     */
    private void addDefaultProperties(HashMap<Integer, Property> aPropertiesToChange) {
        if (!aPropertiesToChange.containsKey(Integer.valueOf(GraphicsProperties.unknownPropertyOne))) {
            aPropertiesToChange.put(Integer.valueOf(GraphicsProperties.unknownPropertyOne), Property.NONE);
        }
        if (this.shape.getTemplate() != null && !aPropertiesToChange.containsKey(Integer.valueOf(GraphicsProperties.unknownPropertyTwo))) {
            aPropertiesToChange.put(Integer.valueOf(GraphicsProperties.unknownPropertyTwo), Property.NONE);
        }
        if (!aPropertiesToChange.containsKey(Integer.valueOf(GraphicsProperties.unknownPropertyThree))) {
            aPropertiesToChange.put(Integer.valueOf(GraphicsProperties.unknownPropertyThree), Property.NONE);
        }
    }

    /**
     * Reverses writeObject and must read in the same order: the tag, then for "GROUP" the root
     * group, the flat element list and the child index map.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        if (((String)stream.readObject()).equals("GROUP")) {
            this.shape = (Group)stream.readObject();
            ArrayList<Element> elements = (ArrayList)stream.readObject();
            HashMap<Integer, ArrayList<Integer>> elementsMap = (HashMap)stream.readObject();
            // The -1 entry lists the root group's direct children as positions in the flat list.
            ArrayList<Integer> indices = (ArrayList)elementsMap.get(Integer.valueOf(-1));
            assert indices != null;
            ArrayList<Element> childrenList = new ArrayList<>();
            for (int i = 0; i < indices.size(); i++) {
                childrenList.add(elements.get(indices.get(i).intValue()));
            }
            ((Group)this.shape).setElements(childrenList);
            // Each nested group gets its children from the map entry keyed by its own position in
            // the flat list.
            for (int i2 = 0; i2 < elements.size(); i2++) {
                Element element = elements.get(i2);
                if (element instanceof Group) {
                    ArrayList<Integer> children = (ArrayList)elementsMap.get(Integer.valueOf(i2));
                    assert children != null;
                    ArrayList<Element> childList = new ArrayList<>();
                    for (int j = 0; j < children.size(); j++) {
                        childList.add(elements.get(children.get(j).intValue()));
                    }
                    ((Group)element).setElements(childList);
                }
            }
            return;
        }
        // Any tag other than "GROUP" is read as a single shape.
        this.shape = (Shape)stream.readObject();
    }

    // A group is stored flattened: all nested elements in one list, plus a map from
    // each parent's index (-1 for the root group) to the indices of its children.
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Writes every non-transient field; the shape follows by hand.
        stream.defaultWriteObject();
        if (this.shape instanceof Group) {
            stream.writeObject(new String("GROUP"));
            Group gp = (Group)this.shape;
            ArrayList<Element> elements = new ArrayList<>();
            HashMap<Integer, ArrayList<Integer>> elementsMap = new HashMap<>();
            // Groups wait on this stack so their children are listed after all of the current
            // level. Example: root children A, G, B get positions 0, 1, 2 and map entry -1 -> [0,
            // 1, 2]; G's children C, D then get 3, 4 and entry 1 -> [3, 4].
            Stack<Group> st = new Stack<>();
            ArrayList<Integer> topIndices = new ArrayList<>();
            for (Element element : gp._elements) {
                if (element instanceof Group) {
                    st.push((Group)element);
                }
                // The size before the add is the position the element is about to take.
                topIndices.add(Integer.valueOf(elements.size()));
                elements.add(element);
            }
            elementsMap.put(Integer.valueOf(-1), topIndices);
            while (!st.empty()) {
                Group n = st.pop();
                // indexOf compares with equals and returns the first match.
                int index = elements.indexOf(n);
                ArrayList<Integer> indices = new ArrayList<>();
                for (Element element2 : n._elements) {
                    if (element2 instanceof Group) {
                        st.push((Group)element2);
                    }
                    indices.add(Integer.valueOf(elements.size()));
                    elements.add(element2);
                }
                elementsMap.put(Integer.valueOf(index), indices);
            }
            // This write order is the read order readObject expects.
            stream.writeObject(gp);
            stream.writeObject(elements);
            stream.writeObject(elementsMap);
            return;
        }
        stream.writeObject(new String("SHAPE"));
        stream.writeObject(this.shape);
    }

    @Override
    public void setRotation(float rotation, HashMap<Integer, Property> aPropertiesToChange) {
        if (rotation < 0.0f) {
            // Negative angles are folded into [0, 360): -30 becomes 330, and -360 becomes 360 and
            // then 0 after the modulo below.
            rotation = 360.0f - (-rotation % 360.0f);
        }
        rotation %= 360.0f;
        aPropertiesToChange.put(Integer.valueOf(ShapeStyleProperties.ROTATION), DoubleProperty.fromDouble(rotation));
        addDefaultProperties(aPropertiesToChange);
    }

    @Override
    public void setShapeId(int shapeId, HashMap<Integer, Property> map) {
        // getShapeId reads key 2219 only when 2217 holds 1, so the two are written together.
        map.put(Integer.valueOf(2217), IntProperty.create(1));
        map.put(Integer.valueOf(2219), IntProperty.create(shapeId));
        if (!map.containsKey(Integer.valueOf(GraphicsProperties.shapeId))) {
            map.put(Integer.valueOf(GraphicsProperties.shapeId), Property.NONE);
        }
        if (!map.containsKey(Integer.valueOf(2220))) {
            map.put(Integer.valueOf(2220), Property.NONE);
        }
        addDefaultProperties(map);
    }

    @Override
    public void updateLayout(DrawingCanvas aLayoutContext, DocumentModel documentModel) {
        IntProperty txId = (IntProperty)this.shape.getProperty(GraphicsProperties.shapeId);
        // init sets _textChanged whenever it sets _textBoxFitShapeToText, so the unboxing here has
        // a value once the second check passes.
        if (txId != null && this._textBoxFitShapeToText != null && this._textBoxFitShapeToText.booleanValue() && this._textChanged.booleanValue()) {
            int txLeftMargin = ((IntProperty)this.shape.getProperty(GraphicsProperties.leftInset)).getValue();
            int txTopMargin = ((IntProperty)this.shape.getProperty(GraphicsProperties.topInset)).getValue();
            int txRightMargin = ((IntProperty)this.shape.getProperty(GraphicsProperties.rightInset)).getValue();
            int txBottomMargin = ((IntProperty)this.shape.getProperty(GraphicsProperties.bottomInset)).getValue();
            WebLayoutWrapper webLayoutWrapper = new WebLayoutWrapper();
            webLayoutWrapper.setLayoutFlag(true);
            webLayoutWrapper.setLayoutContext(aLayoutContext);
            // The text width is the shape width minus the left and right insets: 1000 with insets
            // of 100 each leaves 800 EMUs, converted to pixels for the layout.
            int textWidth = (this._width - txLeftMargin) - txRightMargin;
            webLayoutWrapper.setLayoutWidth((int)aLayoutContext.emuToPixels(textWidth));

            // The shape id selects the subdocument inside the area chosen by _originArea.
            ElementRangeSink doc = (this._originArea == 0 ? documentModel.getTextBoxes() : documentModel.getHeaderTextBoxes())
                    .getSubDocument(txId.getValue());

            DocumentBoxMaster textBoxes = new DocumentBoxMaster(documentModel, doc, webLayoutWrapper);

            textBoxes.finishLayout();

            // Layout runs in pixels, so the insets are converted to pixels before being added and
            // the total is turned back into EMUs for updateBounds.
            int newHeight = (int)(textBoxes.getRangeHeight(0, doc.getLength()) + aLayoutContext.emuToPixels(txTopMargin));

            newHeight = (int)(newHeight + aLayoutContext.emuToPixels(txBottomMargin));
            updateBounds(this._width, aLayoutContext.pixelsToEmu(newHeight));
        }
    }

    @Override
    public void setDrawScale(float scale) {
        this._drawScale = scale;
    }

    @Override
    public int[] getShapeIds() {
        IntProperty spidPr = (IntProperty)this.shape.getProperty(2219);
        IntProperty shapeIdPr = (IntProperty)this.shape.getProperty(GraphicsProperties.shapeId);
        return new int[]{spidPr != null ? spidPr.getValue() : -1, shapeIdPr != null ? shapeIdPr.getValue() : -1};
    }

    @Override
    public int getWrapType() {
        // With the upward-character flag set, 3 is reported instead of the cached wrap type.
        return this._graphicUpwardChar ? 3 : this._wrapType;
    }

    @Override
    public int getWrapSide() {
        return this._wrapSide;
    }

    @Override
    public int getWidth() {
        return this._width;
    }

    @Override
    public int getHeight() {
        return this._height;
    }

    @Override
    public int getTop() {
        return this._top;
    }

    @Override
    public int getLeft() {
        return this._left;
    }

    @Override
    public int getBoundsWidth() {
        return this._boundsWidth;
    }

    @Override
    public int getBoundsHeight() {
        return this._boundsHeight;
    }

    public int getBoundsTop() {
        return this._boundsTop;
    }

    public int getBoundsLeft() {
        return this._boundsLeft;
    }

    @Override
    public int getOffsetX() {
        return this.groupOffsetX;
    }

    @Override
    public int getOffsetY() {
        return this.groupOffsetY;
    }

    public Shape getShape() {
        return this.shape;
    }

    public int getOriginArea() {
        return this._originArea;
    }

    public boolean hasTextLink() {
        IntProperty txId = (IntProperty)this.shape.getProperty(GraphicsProperties.shapeId);
        return txId != null && txId.getValue() != -1;
    }

    @Override
    public int getFrameWidth() {
        return this.groupWidth;
    }

    @Override
    public int getFrameHeight() {
        return this.groupHeight;
    }

    @Override
    public int getMsoPosHorizontal() {
        return this._msoPosHorizontal;
    }

    @Override
    public int getMsoPosHorizontalRelative() {
        return this._msoPosHorizontalRelative;
    }

    @Override
    public int getMsoPosVertical() {
        return this._msoPosVertical;
    }

    @Override
    public int getMsoPosVerticalRelative() {
        return this._msoPosVerticalRelative;
    }

    @Override
    public int getMsoWrapDistanceLeft() {
        return this._msoWrapDistanceLeft;
    }

    @Override
    public int getMsoWrapDistanceRight() {
        return this._msoWrapDistanceRight;
    }

    @Override
    public int getMsoWrapDistanceTop() {
        return this._msoWrapDistanceTop;
    }

    @Override
    public int getMsoWrapDistanceBottom() {
        return this._msoWrapDistanceBottom;
    }

    @Override
    public Double getRelativeWidth() {
        // Returns the LEFT_PERCENTAGE value cached by init, already divided by 100.
        return this._msoLeftPercentage;
    }

    @Override
    public Double getRelativeHeight() {
        return this._msoTopPercentage;
    }

    @Override
    public Rect getBoundingRect() {
        if (this._boundingBoxEMUs != null) {
            return new Rect(this._boundingBoxEMUs.left,
                    this._boundingBoxEMUs.top,
                    this._boundingBoxEMUs.right,
                    this._boundingBoxEMUs.bottom);
        }
        return new Rect();
    }

    @Override
    public int getZOrder() {
        // Example: with the flag set, z-index 5 becomes Integer.MIN_VALUE + 5 and sorts below
        // every ordinary z-index; zero and negative values are unchanged.
        return this._graphicUpwardChar && this._zIndex > 0 ? Integer.MIN_VALUE + this._zIndex : this._zIndex;
    }

    @Override
    public boolean lacksShapeId() {
        return false;
    }

    @Override
    public void resetPosition() {
        GraphicsProperties gp = (GraphicsProperties)this.shape.getProperties();
        ShapeStyleProperties ssp = (ShapeStyleProperties)((ContainerProperty)gp.getProperty(GraphicsProperties.shadowProps)).getProperties();
        ssp.setProperty(ShapeStyleProperties.TOP, IntProperty.NOT_SET);
        ssp.setProperty(ShapeStyleProperties.LEFT, IntProperty.NOT_SET);
        ssp.setProperty(ShapeStyleProperties.POS_HORIZONTAL, IntProperty.create(0));
        ssp.setProperty(ShapeStyleProperties.POS_HORIZONTAL_RELATIVE, IntProperty.create(3));
        ssp.setProperty(ShapeStyleProperties.POS_VERTICAL, IntProperty.create(0));
        ssp.setProperty(ShapeStyleProperties.POS_VERTICAL_RELATIVE, IntProperty.create(3));
        gp.setProperty(GraphicsProperties.shadowProps, new ContainerProperty(ssp));
        init();
    }

    @Override
    public float getDrawScale() {
        return this._drawScale;
    }

    @Override
    public int getShapeId() {
        IntProperty topShapeIdProp = (IntProperty)this.shape.getProperty(GraphicsProperties.shapeId);
        if (topShapeIdProp != null) {
            return topShapeIdProp.getValue();
        }
        IntProperty shapeIdProp = (IntProperty)this.shape.getProperty(2219);
        if (shapeIdProp != null) {
            // Read with no null check, so a shape that has 2219 must also have 2217.
            IntProperty hasIdProp = (IntProperty)this.shape.getProperty(2217);
            if (hasIdProp.getValue() == 1) {
                return shapeIdProp.getValue();
            }
        }
        return -1;
    }

    @Override
    public boolean isBehindDoc() {
        // A negative z-index marks the shape as behind the text.
        return this._zIndex < 0;
    }

    @Override
    public void setPosition(int x, int y, HashMap<Integer, Property> aPropertiesToChange) {
        aPropertiesToChange.put(Integer.valueOf(ShapeStyleProperties.LEFT), IntProperty.create(x));
        aPropertiesToChange.put(Integer.valueOf(ShapeStyleProperties.TOP), IntProperty.create(y));
        aPropertiesToChange.put(Integer.valueOf(ShapeStyleProperties.POS_HORIZONTAL), IntProperty.create(0));
        aPropertiesToChange.put(Integer.valueOf(ShapeStyleProperties.POS_HORIZONTAL_RELATIVE), IntProperty.create(1));
        aPropertiesToChange.put(Integer.valueOf(ShapeStyleProperties.POS_VERTICAL), IntProperty.create(0));
        aPropertiesToChange.put(Integer.valueOf(ShapeStyleProperties.POS_VERTICAL_RELATIVE), IntProperty.create(1));
        addDefaultProperties(aPropertiesToChange);
    }

    @Override
    public void applyProperties(HashMap<Integer, Property> chp) {
        GraphicsProperties gp2 = (GraphicsProperties)this.shape.getProperties();
        ShapeStyleProperties ssp = (ShapeStyleProperties)((ContainerProperty)gp2.getProperty(GraphicsProperties.shadowProps)).getProperties();
        ContainerProperty fillPropCont = (ContainerProperty)gp2.getProperty(GraphicsProperties.textPath);
        FillProperties fp = fillPropCont != null ? (FillProperties)fillPropCont.getProperties() : null;
        Set<Integer> keySet = chp.keySet();

        for (Integer key : keySet) {
            GraphicsProperties gpLocal;

            // This key is also copied into the template's unknownPropertyOne, and it still passes
            // through the switch below.
            if (key.intValue() == GraphicsProperties.unknownPropertyTwo) {
                assert this.shape.getTemplate() != null;
                if (this.shape.getTemplate() != null) {
                    gpLocal = (GraphicsProperties)this.shape.getTemplate().getProperties();
                    gpLocal.setProperty(GraphicsProperties.unknownPropertyOne, chp.get(key));
                    this.shape.getTemplate().setProperties(gpLocal);
                }
            }

            // The hundreds of a key tell which property set it belongs to
            switch (key.intValue() / 100) {
                case 19:
                    gp2.setProperty(key.intValue(), chp.get(key));

                    break;
                case 22:
                    if (fp == null) {
                        // A missing fill set is created on demand and stored into textPath after
                        // the loop.
                        fp = new FillProperties();
                    }
                    fp.setProperty(key.intValue(), chp.get(key));

                    break;
                case 23:
                    ssp.setProperty(key.intValue(), chp.get(key));

                    break;
            }

        }
        // Wrapping the edited set in a new container and storing it is how the style changes reach
        // the shape.
        gp2.setProperty(GraphicsProperties.shadowProps, new ContainerProperty(ssp));
        if (fp != null) {
            gp2.setProperty(GraphicsProperties.textPath, new ContainerProperty(fp));
        }
        init();
    }

    @Override
    public HashMap<Integer, Property> extractProperties(HashMap<Integer, Property> propertiesList) {
        HashMap<Integer, Property> result = new HashMap<>();

        Set<Integer> keySet = propertiesList.keySet();

        for (Integer key : keySet) {

            if (key.intValue() == GraphicsProperties.unknownPropertyTwo) {
                assert this.shape.getTemplate() != null;
                Property tmp = this.shape.getTemplate().getProperty(GraphicsProperties.unknownPropertyOne);

                if (tmp == null) {
                    tmp = Property.NONE;
                }
                result.put(key, tmp);
                continue;
            }
            Property prop = this.shape.getProperty(key.intValue());
            if (prop == null) {
                prop = Property.NONE;
            }
            result.put(key, prop);
        }
        return result;
    }

    @Override
    public void setSize(int aWidth, int aHeight, HashMap<Integer, Property> aPropertiesToChange) {
        aPropertiesToChange.put(Integer.valueOf(ShapeStyleProperties.WIDTH), IntProperty.create(aWidth));

        aPropertiesToChange.put(Integer.valueOf(ShapeStyleProperties.HEIGHT), IntProperty.create(aHeight));

        aPropertiesToChange.put(Integer.valueOf(ShapeStyleProperties.HEIGHT_PERCENTAGE), Property.NONE);

        aPropertiesToChange.put(Integer.valueOf(ShapeStyleProperties.HEIGHT_RELATIVE), Property.NONE);


        aPropertiesToChange.put(Integer.valueOf(ShapeStyleProperties.WIDTH_PERCENTAGE), Property.NONE);

        aPropertiesToChange.put(Integer.valueOf(ShapeStyleProperties.WIDTH_RELATIVE), Property.NONE);

        aPropertiesToChange.put(Integer.valueOf(GraphicsProperties.fitShapeToText), Property.NONE);

        addDefaultProperties(aPropertiesToChange);
    }

    @Override
    public Object clone() {
        VectorGraphic vg = null;
        try {
            vg = (VectorGraphic)super.clone();

            vg.shape = (Shape)this.shape.clone();

        } catch (CloneNotSupportedException ex) {
            if (DebugFlags.DEBUG) {
                ex.printStackTrace();
            }

            assert false;

        }

        return vg;
    }

    @Override
    public void setUpwardChar(boolean b) {
        this._graphicUpwardChar = b;
    }

    @Override
    public void setLayoutValues(int aLeftBorder, int aTopBorder, int aRightBorder,
                                int aBottomBorder, int pageWidth, int pageHeight) {
        // -1 means no percentage applies, so updateBounds keeps the current width or height;
        // unknown base codes leave it at -1 too.
        int newWidth = -1;
        int newHeight = -1;
        if (this._msoWidthPercentage != null && this._msoWidthPercentage.intValue() != 0) {
            switch (this._msoWidthRelative.intValue()) {
                case 1:
                    newWidth = (int)(((double)UnitConverter.toEmus(pageWidth)) * (((double)this._msoWidthPercentage.intValue()) / 1000.0d));
                    break;
                case 0:
                    newWidth = (int)(((double)UnitConverter.toEmus((pageWidth - aLeftBorder) - aRightBorder)) * (((double)this._msoWidthPercentage.intValue()) / 1000.0d));
                    break;
                case 2:
                case 6:
                    newWidth = (int)(((double)UnitConverter.toEmus(aLeftBorder)) * (((double)this._msoWidthPercentage.intValue()) / 1000.0d));
                    break;
                case 3:
                case 7:
                    newWidth = (int)(((double)UnitConverter.toEmus(aRightBorder)) * (((double)this._msoWidthPercentage.intValue()) / 1000.0d));
                    break;
                default:
                    assert false;

                    break;
            }

        }
        if (this._msoHeightPercentage != null && this._msoHeightPercentage.intValue() != 0) {
            switch (this._msoHeightRelative.intValue()) {
                case 1:
                    newHeight = (int)(((double)UnitConverter.toEmus(pageHeight)) * (((double)this._msoHeightPercentage.intValue()) / 1000.0d));
                    break;
                case 0:
                    newHeight = (int)(((double)UnitConverter.toEmus((pageHeight - aTopBorder) - aBottomBorder)) * (((double)this._msoHeightPercentage.intValue()) / 1000.0d));
                    break;
                case 4:
                case 6:
                case 7:
                    newHeight = (int)(((double)UnitConverter.toEmus(aTopBorder)) * (((double)this._msoHeightPercentage.intValue()) / 1000.0d));
                    break;
                case 5:
                    newHeight = (int)(((double)UnitConverter.toEmus(aBottomBorder)) * (((double)this._msoHeightPercentage.intValue()) / 1000.0d));
                    break;
                default:
                    assert false;

                    break;
            }

        }
        updateBounds(newWidth != -1 ? newWidth : this._width, newHeight != -1 ? newHeight : this._height);
    }

    @Override
    public float getRotation() {
        BooleanProperty flipHPr = (BooleanProperty)this.shape.getProperty(ShapeStyleProperties.FLIP_HORIZONTAL);
        BooleanProperty flipVPr = (BooleanProperty)this.shape.getProperty(ShapeStyleProperties.FLIP_VERTICAL);
        boolean flipH = flipHPr != null && flipHPr.getValue();
        boolean flipV = flipVPr != null && flipVPr.getValue();
        int direction = (flipH ^ flipV) ? -1 : 1;
        return (float)((double)direction * ((DoubleProperty)this.shape.getProperty(ShapeStyleProperties.ROTATION)).getValue());
    }

    public int getType() {
        return this._type;
    }

    @Override
    public void setShapeIds(int[] vals) {
        assert vals.length == 2;
        HashMapElementProperties gp = (HashMapElementProperties)this.shape.getProperties();
        if (vals[0] != -1) {
            FillProperties fp = (FillProperties)((ContainerProperty)gp.getProperty(GraphicsProperties.textPath)).getProperties();
            fp.setProperty(2219, IntProperty.create(vals[0]));
            gp.setProperty(GraphicsProperties.textPath, new ContainerProperty(fp));
        }
        if (vals[1] != -1) {
            gp.setProperty(GraphicsProperties.shapeId, IntProperty.create(vals[1]));
        }
        this.shape.setProperties(gp);
    }

    /**
     * Refreshes every cached field from the shape's properties and ends by recomputing bounds;
     * each edit path calls it after changing properties. Most properties are cast and read with no
     * null check, so they must be present.
     */
    public void init() {
        IntProperty tmpTop;
        IntProperty tmpLeft;
        this.shape.clearPath();
        this._zIndex = ((IntProperty)this.shape.getProperty(ShapeStyleProperties.Z_INDEX)).getValue();
        this._wrapType = ((IntProperty)this.shape.getProperty(GraphicsProperties.lineJoin)).getValue();
        // _wrapType is read from the lineJoin property and _wrapSide from rotation.
        this._wrapSide = ((IntProperty)this.shape.getProperty(GraphicsProperties.rotation)).getValue();
        IntProperty WidthPercentage = (IntProperty)this.shape.getProperty(ShapeStyleProperties.WIDTH_PERCENTAGE);
        if (WidthPercentage != null) {
            this._msoWidthPercentage = WidthPercentage.getValue();
            this._msoWidthRelative = ((IntProperty)this.shape.getProperty(ShapeStyleProperties.WIDTH_RELATIVE)).getValue();
        } else {
            Integer val = null;
            this._msoWidthRelative = val;
            this._msoWidthPercentage = val;
        }
        IntProperty HeightPercentage = (IntProperty)this.shape.getProperty(ShapeStyleProperties.HEIGHT_PERCENTAGE);
        if (HeightPercentage != null) {
            this._msoHeightPercentage = HeightPercentage.getValue();
            this._msoHeightRelative = ((IntProperty)this.shape.getProperty(ShapeStyleProperties.HEIGHT_RELATIVE)).getValue();
        } else {
            Integer val2 = null;
            this._msoHeightRelative = val2;
            this._msoHeightPercentage = val2;
        }
        BooleanProperty fitToText = (BooleanProperty)this.shape.getProperty(GraphicsProperties.fitShapeToText);
        if (fitToText != null) {
            this._textChanged = fitToText.getValue();
            this._textBoxFitShapeToText = this._textChanged;
        } else {
            this._textBoxFitShapeToText = null;
            this._textChanged = null;
        }
        tmpTop = (IntProperty)this.shape.findProperty(ShapeStyleProperties.TOP, true, false);
        tmpLeft = (IntProperty)this.shape.findProperty(ShapeStyleProperties.LEFT, true, false);
        // Floating shapes without a position fall back to inline wrapping
        if (this._wrapType != 0 && (tmpTop == null || tmpLeft == null) && this.shape.getType() != 4) {
            // The fallback is also written into the properties, with wrapReset set, so it stays
            // after the next init.
            this._wrapType = 0;
            ((GraphicsProperties)this.shape.getProperties()).setProperty(GraphicsProperties.lineJoin, IntProperty.create(0));
            ((GraphicsProperties)this.shape.getProperties()).setProperty(GraphicsProperties.wrapReset, BooleanProperty.trueValue);
        }
        // A missing position counts as 0.
        this._top = tmpTop != null ? tmpTop.getValue() : 0;
        this._left = tmpLeft != null ? tmpLeft.getValue() : 0;
        this._msoPosHorizontal = ((IntProperty)this.shape.getProperty(ShapeStyleProperties.POS_HORIZONTAL)).getValue();
        this._msoPosHorizontalRelative = ((IntProperty)this.shape.getProperty(ShapeStyleProperties.POS_HORIZONTAL_RELATIVE)).getValue();
        this._msoPosVertical = ((IntProperty)this.shape.getProperty(ShapeStyleProperties.POS_VERTICAL)).getValue();
        this._msoPosVerticalRelative = ((IntProperty)this.shape.getProperty(ShapeStyleProperties.POS_VERTICAL_RELATIVE)).getValue();
        this._msoWrapDistanceLeft = ((IntProperty)this.shape.getProperty(ShapeStyleProperties.WRAP_DISTANCE_LEFT)).getValue();
        this._msoWrapDistanceRight = ((IntProperty)this.shape.getProperty(ShapeStyleProperties.WRAP_DISTANCE_RIGHT)).getValue();
        this._msoWrapDistanceTop = ((IntProperty)this.shape.getProperty(ShapeStyleProperties.WRAP_DISTANCE_TOP)).getValue();
        this._msoWrapDistanceBottom = ((IntProperty)this.shape.getProperty(ShapeStyleProperties.WRAP_DISTANCE_BOTTOM)).getValue();
        DoubleProperty leftPercentage = (DoubleProperty)this.shape.getProperty(ShapeStyleProperties.LEFT_PERCENTAGE);
        if (leftPercentage != null) {
            // Example: a stored 2500 becomes 25.0.
            this._msoLeftPercentage = Double.valueOf(leftPercentage.getValue() / 100.0d);
        }
        DoubleProperty topPercentage = (DoubleProperty)this.shape.getProperty(ShapeStyleProperties.TOP_PERCENTAGE);
        if (topPercentage != null) {
            this._msoTopPercentage = Double.valueOf(topPercentage.getValue() / 100.0d);
        }
        // Most shapes take their size from WIDTH and HEIGHT; type 4 shapes use the distance
        // between their two points, so offsetX 100 and widthEmu 600 give width 500, and Math.abs
        // keeps reversed points positive.
        if (this.shape.getType() != 4) {
            updateBounds(((IntProperty)this.shape.getProperty(ShapeStyleProperties.WIDTH)).getValue(),
                      ((IntProperty)this.shape.getProperty(ShapeStyleProperties.HEIGHT)).getValue());
             return;
        }
        updateBounds(Math.abs(((IntProperty)this.shape.getProperty(GraphicsProperties.offsetX)).getValue() - ((IntProperty)this.shape.getProperty(GraphicsProperties.widthEmu)).getValue()),
                      Math.abs(((IntProperty)this.shape.getProperty(GraphicsProperties.offsetY)).getValue() - ((IntProperty)this.shape.getProperty(GraphicsProperties.heightEmu)).getValue()));
    }

    @Override
    public void setOriginArea(int originArea) {
        this._originArea = originArea;
    }
}
