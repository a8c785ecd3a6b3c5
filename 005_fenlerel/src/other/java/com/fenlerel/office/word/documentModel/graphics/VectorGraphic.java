/*
 * Wraps a Shape as a floating document element and caches the placement, wrap, size and rotated
 * bounds that layout reads through GraphicElement. The constructor, applyProperties and
 * refreshLayout all run init. init may first rewrite a line shape into a path shape, then copies
 * property values into fields and ends with updateBounds. setBounds, and applyLayout when it fits
 * a text box, also finish in updateBounds after working out the new size. Several apply* methods
 * only fill a caller's property map, while applyProperties writes such a map back into the shape's
 * nested property containers. Serialization writes the transient shape by hand, flattening nested
 * groups into a list plus an index map.
 */
package com.fenlerel.office.word.documentModel.graphics;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.docx.vml.GeometryParser;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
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
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxTree;
import com.fenlerel.office.word.view.BoxMaster.NotValidBoxException;
import com.fenlerel.office.word.view.BoxMaster.WebLayoutWrapper;
import com.fenlerel.office.word.view.render.PageCanvas;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class VectorGraphic extends Element implements GraphicElement {

    private static final long serialVersionUID = 8714301073051309866L;

    /**
     * Transient, so default serialization skips it; writeObject and readObject write and restore
     * it by hand after the other fields.
     */
    protected transient Shape shape;
    protected int _type;
    /**
     * When true, getWrapType reports 3 and getPageIndex pushes a positive z-index far negative; it
     * is set through setLocked.
     */
    boolean _graphicUpwardChar = false;
    protected int _wrapType;
    protected int _wrapSide;
    protected int _top;
    protected int _left;
    protected int _width;
    protected int _height;
    protected int _zIndex;
    protected int _msoPosHorizontal;
    protected int _msoPosHorizontalRelative;
    protected int _msoPosVertical;
    protected int _msoPosVerticalRelative;

    protected int _msoWrapDistanceLeft;
    protected int _msoWrapDistanceRight;
    protected int _msoWrapDistanceTop;
    protected int _msoWrapDistanceBottom;
    /**
     * Null when the shape has no WIDTH_PERCENT property, in which case setBounds keeps the stored
     * width.
     */
    protected Integer _msoWidthPercentage = null;
    protected Integer _msoHeightPercentage = null;
    protected Integer _msoWidthRelative = null;
    protected Integer _msoHeightRelative = null;
    /**
     * LEFT_PERCENT divided by 100, as returned by getScaleX; null until a shape that carries the
     * property has been initialised.
     */
    protected Double _msoLeftPercentage;
    protected Double _msoTopPercentage;
    public Boolean _textBoxFitShapeToText = null;
    public Boolean _textChanged = null;

    /**
     * Axis-aligned box around the rotated drawing extent, written by updateBounds and copied out
     * by getBounds.
     */
    public SerializableRect _boundingBoxEMUs;

    /**
     * Extent that is actually drawn. For a plain shape it is the size widened by half the line
     * width on each side; for a group it is the union of its children's bounds. The offsets give
     * its top-left corner relative to the shape's own origin.
     */
    protected int groupWidth;
    protected int groupHeight;
    protected int groupOffsetX;
    protected int groupOffsetY;
    /**
     * Selects which document core holds the text box text in applyLayout: 0 means the main core
     * and any other value the secondary one. It is set through setWrapType.
     */
    private int _originArea;
    /**
     * Holds the value passed to setRotation and returned by getOpacity; 1 until set.
     */
    protected float _drawScale = 1.f;
    /**
     * Static scratch objects shared by every instance. convertToPath, updateBounds and
     * computeGroupBounds overwrite them on each use, so their contents only mean something within
     * one call.
     */
    private static Matrix transformMatrix = new Matrix();
    private static float[] points = new float[4];
    /**
     * Integer box of the rotated extent, taken from the same rectangle as _boundingBoxEMUs.
     */
    protected int _boundsTop;
    protected int _boundsLeft;
    protected int _boundsWidth;
    protected int _boundsHeight;

    /**
     * Fields are derived at once through init, so a new instance already has bounds. The assert
     * only fires when assertions are enabled; otherwise a null shape fails inside init.
     */
    public VectorGraphic(Shape shape, int type) {
        super();
        assert shape != null;
        this.shape = shape;
        _type = type;
        init();
    }

    /**
     * Rebuilds every cached field from the shape's properties. The line conversion must run before
     * the reads below, because it replaces the line's end points with the LEFT, TOP, WIDTH, HEIGHT
     * and flip entries that those reads use.
     */
    public void init() {
        // type 4: line
        if (shape.getType() == 4) {
            convertToPath();
        }
        shape.clearPath();
        // The casts in this method expect each of these properties to resolve to a non-null
        // IntProperty.
        _zIndex = ((IntProperty) shape.getProperty(ShapeStyleProperties.Z_INDEX)).getValue();
        _wrapType = ((IntProperty) shape.getProperty(GraphicsProperties.WRAP_TYPE)).getValue();
        _wrapSide = ((IntProperty) shape.getProperty(GraphicsProperties.WRAP_SIDE)).getValue();

        // The percentage and its relative mode are read together. When WIDTH_PERCENT is missing
        // both fields are cleared, so setBounds falls back to the fixed width.
        IntProperty widthPRP = (IntProperty) shape.getProperty(ShapeStyleProperties.WIDTH_PERCENT);
        if (widthPRP != null) {
            _msoWidthPercentage = widthPRP.getValue();
            _msoWidthRelative = ((IntProperty) shape.getProperty(ShapeStyleProperties.WIDTH_RELATIVE)).getValue();
        } else {
            _msoWidthRelative = null;
            _msoWidthPercentage = null;
        }

        IntProperty heightPRP = (IntProperty) shape.getProperty(ShapeStyleProperties.HEIGHT_PERCENT);
        if (heightPRP != null) {
            _msoHeightPercentage = heightPRP.getValue();
            _msoHeightRelative = ((IntProperty) shape.getProperty(ShapeStyleProperties.HEIGHT_RELATIVE)).getValue();
        } else {
            _msoHeightRelative = null;
            _msoHeightPercentage = null;
        }

        // _textChanged starts equal to the fit flag, so a text box that fits its shape to text is
        // measured on the next applyLayout after initialisation.
        BooleanProperty fitShapePRP = (BooleanProperty) shape.getProperty(GraphicsProperties.FIT_SHAPE_TO_TEXT);
        if (fitShapePRP != null) {
            _textBoxFitShapeToText = fitShapePRP.getValue();
            _textChanged = _textBoxFitShapeToText;
        } else {
            _textBoxFitShapeToText = null;
            _textChanged = null;
        }

        IntProperty wrapTopProp = (IntProperty) shape.getPropertyInternal(ShapeStyleProperties.TOP, true, false);
        IntProperty wrapLeftProp = (IntProperty) shape.getPropertyInternal(ShapeStyleProperties.LEFT, true, false);
        // A wrapped shape with no explicit TOP or LEFT is turned into wrap type 0, and the
        // override is recorded in the shape's own properties. Lines (type 4) are exempt.
        if (_wrapType != 0 && (wrapTopProp == null || wrapLeftProp == null) && shape.getType() != 4) {
            _wrapType = 0;
            ((GraphicsProperties) shape.getProperties()).putProperty(GraphicsProperties.WRAP_TYPE, IntProperty.create(0));
            ((GraphicsProperties) shape.getProperties()).putProperty(GraphicsProperties.WRAP_TYPE_OVERRIDDEN, BooleanProperty.TRUE);
        }
        // Missing coordinates read as 0.
        _top = wrapTopProp != null ? wrapTopProp.getValue() : 0;
        _left = wrapLeftProp != null ? wrapLeftProp.getValue() : 0;

        _msoPosHorizontal = ((IntProperty) shape.getProperty(ShapeStyleProperties.POS_HORIZONTAL)).getValue();
        _msoPosHorizontalRelative = ((IntProperty) shape.getProperty(ShapeStyleProperties.POS_HORIZONTAL_RELATIVE)).getValue();
        _msoPosVertical = ((IntProperty) shape.getProperty(ShapeStyleProperties.POS_VERTICAL)).getValue();
        _msoPosVerticalRelative = ((IntProperty) shape.getProperty(ShapeStyleProperties.POS_VERTICAL_RELATIVE)).getValue();

        _msoWrapDistanceLeft = ((IntProperty) shape.getProperty(ShapeStyleProperties.WRAP_DISTANCE_LEFT)).getValue();
        _msoWrapDistanceRight = ((IntProperty) shape.getProperty(ShapeStyleProperties.WRAP_DISTANCE_RIGHT)).getValue();
        _msoWrapDistanceTop = ((IntProperty) shape.getProperty(ShapeStyleProperties.WRAP_DISTANCE_TOP)).getValue();
        _msoWrapDistanceBottom = ((IntProperty) shape.getProperty(ShapeStyleProperties.WRAP_DISTANCE_BOTTOM)).getValue();

        // Percent offsets are divided by 100, so 2500 becomes 25.0. With no else branch, a missing
        // property leaves the field at whatever value it had before.
        DoubleProperty gdiScaleXPRP = (DoubleProperty) shape.getProperty(ShapeStyleProperties.LEFT_PERCENT);
        if (gdiScaleXPRP != null)
            _msoLeftPercentage = gdiScaleXPRP.getValue() / 100.0;

        DoubleProperty gdiScaleYPRP = (DoubleProperty) shape.getProperty(ShapeStyleProperties.TOP_PERCENT);
        if (gdiScaleYPRP != null)
            _msoTopPercentage = gdiScaleYPRP.getValue() / 100.0;

        // WIDTH and HEIGHT feed updateBounds, which also derives the group extent and the rotated
        // bounds.
        int width = ((IntProperty) shape.getProperty(ShapeStyleProperties.WIDTH)).getValue();
        int height = ((IntProperty) shape.getProperty(ShapeStyleProperties.HEIGHT)).getValue();
        updateBounds(width, height);
    }

    /**
     * Rewrites a two-point line as a path shape spanning its end points' bounding box, with flips
     * recording the direction. It then sets the shape type to 0 so later init calls skip this
     * step. Example with no rotation, from (100,200) to (40,50): LEFT 40, TOP 50, WIDTH 60, HEIGHT
     * 150, and both FLIP_H and FLIP_V are set because the start lies right of and below the end.
     */
    private void convertToPath() {
        points[0] = ((IntProperty) shape.getProperty(GraphicsProperties.LINE_FROM_X)).getValue();
        points[1] = ((IntProperty) shape.getProperty(GraphicsProperties.LINE_FROM_Y)).getValue();
        points[2] = ((IntProperty) shape.getProperty(GraphicsProperties.LINE_TO_X)).getValue();
        points[3] = ((IntProperty) shape.getProperty(GraphicsProperties.LINE_TO_Y)).getValue();

        // A rotated line has its end points rotated about the centre of their bounding box.
        // ROTATION is then set to zero below, so the turn is baked into the new coordinates.
        if (getRotation() != 0.f) {
            transformMatrix.setRotate(getRotation(), Math.min(points[0], points[2]) + Math.abs(points[0] - points[2]) / 2.f, Math.min(points[1], points[3]) + Math.abs(points[1] - points[3]) / 2.f);
            transformMatrix.mapPoints(points);
        }

        GraphicsProperties gp = (GraphicsProperties) shape.getProperties();
        gp.removeProperty(GraphicsProperties.LINE_FROM_X);
        gp.removeProperty(GraphicsProperties.LINE_FROM_Y);
        gp.removeProperty(GraphicsProperties.LINE_TO_X);
        gp.removeProperty(GraphicsProperties.LINE_TO_Y);

        // The path is a single diagonal from the origin to the far corner of a 21600 by 21600
        // coordinate space.
        gp.putProperty(GraphicsProperties.SHAPE_TYPE, IntProperty.create(32));
        gp.putProperty(GraphicsProperties.COORD_ORIGIN, GraphicsProperties.DEFAULT_COORD_ORIGIN);
        gp.putProperty(GraphicsProperties.COORD_SIZE, new SizeProperty(21600, 21600));
        gp.putProperty(GraphicsProperties.PATH, new ArrayProperty<>(GeometryParser.parsePath("m,l21600,21600e")));

        ShapeStyleProperties ssp;
        // The style container is created when missing, so the position and size entries below
        // always have a container to go into.
        ContainerProperty spcont = (ContainerProperty) gp.getProperty(GraphicsProperties.SHAPE_STYLE);
        if (spcont == null) {
            ssp = new ShapeStyleProperties();
            gp.putProperty(GraphicsProperties.SHAPE_STYLE, new ContainerProperty(ssp));
        } else
            ssp = (ShapeStyleProperties) spcont.getProperties();

        ssp.putProperty(ShapeStyleProperties.ROTATION, DoubleProperty.ZERO);
        ssp.putProperty(ShapeStyleProperties.CONVERTED_FROM_LINE, IntProperty.create(1));

        // Casting to int truncates the float coordinates that the rotation may have produced.
        ssp.putProperty(ShapeStyleProperties.LEFT, IntProperty.create((int) Math.min(points[0], points[2])));
        ssp.putProperty(ShapeStyleProperties.TOP, IntProperty.create((int) Math.min(points[1], points[3])));

        ssp.putProperty(ShapeStyleProperties.WIDTH, IntProperty.create((int) Math.abs(points[0] - points[2])));
        ssp.putProperty(ShapeStyleProperties.HEIGHT, IntProperty.create((int) Math.abs(points[1] - points[3])));

        if (points[0] > points[2])
            ssp.putProperty(ShapeStyleProperties.FLIP_H, BooleanProperty.TRUE);
        if (points[1] > points[3])
            ssp.putProperty(ShapeStyleProperties.FLIP_V, BooleanProperty.TRUE);
        shape.setType(0);
    }

    /**
     * Stores the size, then derives the drawn extent and its rotated bounds. For a plain shape of
     * 100 by 50 with line width 4: bounds (-2,-2,102,52), offsets -2, extent 104 by 54. Rotating
     * that 90 degrees about its centre (50,25) gives the box (23,-27,77,77).
     */
    private void updateBounds(int width, int height) {
        _width = width;
        _height = height;

        groupWidth = _width;
        groupHeight = _height;

        RectF bounds;
        // For a group the extent is the union of its children, measured by computeGroupBounds
        // starting from scale 1.
        if (shape instanceof Group) {
            Rect groupBounds = computeGroupBounds((Group) shape, 1.f);

            groupOffsetX = groupBounds.left;
            groupOffsetY = groupBounds.top;
            groupWidth = groupBounds.width();
            groupHeight = groupBounds.height();

            bounds = new RectF(groupOffsetX, groupOffsetY, groupOffsetX + groupWidth, groupOffsetY + groupHeight);
        } else {
            // Line width is used as stored here, whereas computeGroupBounds converts children's
            // widths from EMU. Special shapes, including lines rewritten by convertToPath, drop it
            // entirely. Odd widths lose a unit to integer halving: a width of 5 widens each side
            // by 2.
            int lineWidth = ((IntProperty) shape.getProperty(GraphicsProperties.LINE_WIDTH)).getValue();
            if (hasSpecialShape())
                lineWidth = 0;
            bounds = new RectF(-lineWidth / 2, -lineWidth / 2, _width + lineWidth / 2, _height + lineWidth / 2);
            groupOffsetX = -lineWidth / 2;
            groupOffsetY = -lineWidth / 2;

            groupWidth = (int) bounds.width();
            groupHeight = (int) bounds.height();
        }

        BooleanProperty bpFlipH = (BooleanProperty) shape.getProperty(ShapeStyleProperties.FLIP_H);
        BooleanProperty bpFlipV = (BooleanProperty) shape.getProperty(ShapeStyleProperties.FLIP_V);
        boolean flipH = bpFlipH != null && bpFlipH.getValue();
        boolean flipV = bpFlipV != null && bpFlipV.getValue();
        // An odd number of flips reverses the sense of rotation. FLIP_H alone gives -1; both flips
        // together give 1.
        int flipSign = flipH ^ flipV ? -1 : 1;

        DoubleProperty rotationPRP = (DoubleProperty) shape.getProperty(ShapeStyleProperties.ROTATION);
        // ROTATION is expected to be present, since its value is read without a null check.
        double angle = rotationPRP.getValue() * flipSign;
        transformMatrix.reset();
        transformMatrix.setRotate((float) angle,
                bounds.left + bounds.width() / 2, bounds.top + bounds.height() / 2);

        // mapRect replaces the rectangle with the axis-aligned box around its rotated corners.
        transformMatrix.mapRect(bounds);
        _boundingBoxEMUs = new SerializableRect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);

        // The Path yields the same rectangle again, which is stored in the separate _bounds
        // fields.
        Path transformPath = new Path();
        transformPath.addRect(bounds, Path.Direction.CW);
        transformPath.computeBounds(bounds, false);
        _boundsLeft = (int) bounds.left;
        _boundsTop = (int) bounds.top;
        _boundsWidth = (int) bounds.width();
        _boundsHeight = (int) bounds.height();
    }

    public Shape getShape() {
        return shape;
    }

    public int getType() {
        return _type;
    }

    /**
     * Writes the transient shape after the default fields, preceded by a tag string that
     * readObject switches on. A group's nested elements are flattened with a stack into one list.
     * The map records, for each group, the list indices of its children, keyed by the group's own
     * index, or by -1 for the top group. Example: a top group holding A and G1, where G1 holds B,
     * gives list [A, G1, B] and map {-1:[0,1], 1:[2]}.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        if (shape instanceof Group) {
            out.writeObject(new String("GROUP"));
            Group shapeGroup = (Group) shape;
            ArrayList<Element> elements = new ArrayList<Element>();
            HashMap<Integer, ArrayList<Integer>> indices = new HashMap<Integer, ArrayList<Integer>>();

            Stack<Group> stack = new Stack<Group>();
            ArrayList<Integer> indicesList = new ArrayList<Integer>();
            for (Element el : shapeGroup._elements) {
                if (el instanceof Group)
                    stack.push((Group) el);
                indicesList.add(elements.size());
                elements.add(el);
            }
            indices.put(-1, indicesList);

            // Each popped group's children are appended after every element seen so far, so every
            // index stored in the map points to an existing list position.
            while (!stack.empty()) {
                Group group = stack.pop();
                int groupIdx = elements.indexOf(group);
                indicesList = new ArrayList<Integer>();
                for (Element el : group._elements) {
                    if (el instanceof Group)
                        stack.push((Group) el);
                    indicesList.add(elements.size());
                    elements.add(el);
                }
                indices.put(groupIdx, indicesList);
            }

            // The write order must match the read order in readObject: tag, group, element list,
            // index map.
            out.writeObject(shapeGroup);
            out.writeObject(elements);
            out.writeObject(indices);
        } else {
            out.writeObject(new String("SHAPE"));
            out.writeObject(shape);
        }
    }

    /**
     * Reads fields in the order writeObject wrote them, then rebuilds each group's child list from
     * the index map. The top group uses entry -1, and each nested group uses the entry at its own
     * list position.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        String shapeType = (String) in.readObject();
        if (shapeType.equals("GROUP")) {
            shape = (Group) in.readObject();
            ArrayList<Element> elements = (ArrayList<Element>) in.readObject();
            HashMap<Integer, ArrayList<Integer>> indices = (HashMap<Integer, ArrayList<Integer>>) in.readObject();
            ArrayList<Integer> indicesList = indices.get(-1);
            assert indicesList != null;
            ArrayList<Element> groupElements = new ArrayList<Element>();
            for (int i = 0; i < indicesList.size(); ++i) {
                groupElements.add(elements.get(indicesList.get(i)));
            }
            ((Group) shape).setElements(groupElements);

            // Every Group in the list is expected to have an entry, since writeObject records one
            // for each group it pops, even an empty one.
            for (int i = 0; i < elements.size(); ++i) {
                Element el = elements.get(i);
                if (el instanceof Group) {
                    indicesList = indices.get(i);
                    assert indicesList != null;
                    groupElements = new ArrayList<Element>();
                    for (int j = 0; j < indicesList.size(); ++j) {
                        groupElements.add(elements.get(indicesList.get(j)));
                    }
                    ((Group) el).setElements(groupElements);
                }
            }
        } else {
            shape = (Shape) in.readObject();
        }
    }

    /**
     * Returns two values, the 2219 entry and SHAPE_COLOR, with -1 standing for an absent property;
     * setAdjustments takes the same pair.
     */
    @Override
    public int[] getAdjustments() {
        IntProperty adjustProp = (IntProperty) shape.getProperty(2219);
        IntProperty wrapDPProp = (IntProperty) shape.getProperty(GraphicsProperties.SHAPE_COLOR);
        int[] result = {
                adjustProp != null ? adjustProp.getValue() : -1,
                wrapDPProp != null ? wrapDPProp.getValue() : -1};
        return result;
    }

    /**
     * Writes back a pair shaped like getAdjustments' result, skipping entries equal to -1. The
     * first value goes into the FILL container, which must already exist; the container is
     * rewrapped and stored back. init is not called, so cached fields stay as they were.
     */
    @Override
    public void setAdjustments(int[] values) {
        assert values.length == 2;
        HashMapElementProperties props = (HashMapElementProperties) shape.getProperties();
        if (values[0] != -1) {
            ContainerProperty cp = (ContainerProperty) props.getProperty(GraphicsProperties.FILL);
            FillProperties fp = (FillProperties) cp.getProperties();
            fp.putProperty(2219, IntProperty.create(values[0]));
            props.putProperty(GraphicsProperties.FILL, new ContainerProperty(fp));
        }
        if (values[1] != -1)
            props.putProperty(GraphicsProperties.SHAPE_COLOR, IntProperty.create(values[1]));
        shape.setProperties(props);
    }

    /**
     * Maps each child of a group from the group's coordinate space (COORD_ORIGIN, COORD_SIZE) onto
     * its size, which is converted to EMU for embedded groups. Each child's rectangle is rotated
     * about its centre, and the union is returned. Example: a child x of 500, with origin 0,
     * coordinate width 1000 and group width 200, maps to 500/1000*200 = 100.
     */
    private Rect computeGroupBounds(Group parent, float transfScale) {
        int grDistanceX;
        int grDistanceY;
        if (parent.isEmbedded()) {
            grDistanceX = UnitConverter.toEmu(((IntProperty) parent.getProperty(ShapeStyleProperties.WIDTH)).getValue());
            grDistanceY = UnitConverter.toEmu(((IntProperty) parent.getProperty(ShapeStyleProperties.HEIGHT)).getValue());
        } else {
            grDistanceX = ((IntProperty) parent.getProperty(ShapeStyleProperties.WIDTH)).getValue();
            grDistanceY = ((IntProperty) parent.getProperty(ShapeStyleProperties.HEIGHT)).getValue();
        }

        SizeProperty coordSize = (SizeProperty) parent.getProperty(GraphicsProperties.COORD_SIZE);
        PointProperty coordOrigin = (PointProperty) parent.getProperty(GraphicsProperties.COORD_ORIGIN);

        // transfScale is multiplied by the group's aspect ratio over its coordinate space's aspect
        // ratio. A 200 by 100 group over a 1000 by 1000 space gives a factor of 2.
        transfScale *= ((float) grDistanceX / grDistanceY) /
                ((float) coordSize.getWidth() / coordSize.getHeight());

        // Seed values for the running minimum and maximum; a group with no children returns a
        // rectangle built from them.
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = Float.MIN_VALUE;
        float bottom = Float.MIN_VALUE;

        for (int i = 0; i < parent._elements.size(); ++i) {
            Element el = parent._elements.get(i);

            BooleanProperty bpFlipH = (BooleanProperty) el.getProperty(ShapeStyleProperties.FLIP_H);
            BooleanProperty bpFlipV = (BooleanProperty) el.getProperty(ShapeStyleProperties.FLIP_V);
            boolean flipH = bpFlipH != null && bpFlipH.getValue();
            boolean flipV = bpFlipV != null && bpFlipV.getValue();
            int flipSign = flipH ^ flipV ? -1 : 1;

            DoubleProperty rotationPRP = (DoubleProperty) el.getProperty(ShapeStyleProperties.ROTATION);
            double angle = rotationPRP.getValue() * flipSign;

            RectF rect;
            // Children keep their line end points here, because init converts only the element's
            // own top-level shape.
            if (((Shape) el).getType() == 4) {
                // bounds from the line's end points
                int left_ = ((IntProperty) el.getProperty(GraphicsProperties.LINE_FROM_X)).getValue();
                int top_ = ((IntProperty) el.getProperty(GraphicsProperties.LINE_FROM_Y)).getValue();
                // bottom_ holds LINE_TO_X and right_ holds LINE_TO_Y, and they are used that way
                // below.
                int bottom_ = ((IntProperty) el.getProperty(GraphicsProperties.LINE_TO_X)).getValue();
                int right_ = ((IntProperty) el.getProperty(GraphicsProperties.LINE_TO_Y)).getValue();

                int grLeft = (int) ((double) (left_ - coordOrigin.getX()) / coordSize.getWidth() * grDistanceX);
                int grTop = (int) ((double) (top_ - coordOrigin.getY()) / coordSize.getHeight() * grDistanceY);
                int grRight = (int) ((double) (bottom_ - coordOrigin.getX()) / coordSize.getWidth() * grDistanceX);
                int grBottom = (int) ((double) (right_ - coordOrigin.getY()) / coordSize.getHeight() * grDistanceY);

                // The box runs from the smaller to the larger end point on each axis, so the
                // line's direction does not matter.
                int x = Math.min(grLeft, grRight);
                int y = Math.min(grTop, grBottom);
                rect = new RectF(x, y, x + Math.abs(grLeft - grRight), y + Math.abs(grTop - grBottom));

                transformMatrix.reset();
                transformMatrix.preRotate((float) angle, rect.left + rect.width() / 2, rect.top + rect.height() / 2);
                transformMatrix.mapRect(rect);
                left = Math.min(rect.left, left);
                top = Math.min(rect.top, top);
                right = Math.max(rect.right, right);
                bottom = Math.max(rect.bottom, bottom);
            } else {
                // The child's line width is converted from EMU and widens it by half on each side,
                // as updateBounds does for the top shape.
                IntProperty _lineWidth = (IntProperty) el.getProperty(GraphicsProperties.LINE_WIDTH);
                int lineWidth = UnitConverter.fromEmu(_lineWidth.getValue());

                int _left = ((IntProperty) el.getProperty(ShapeStyleProperties.RELATIVE_LEFT)).getValue() - lineWidth / 2;
                int _top = ((IntProperty) el.getProperty(ShapeStyleProperties.RELATIVE_TOP)).getValue() - lineWidth / 2;
                int _width = ((IntProperty) el.getProperty(ShapeStyleProperties.WIDTH)).getValue() + lineWidth;
                int _height = ((IntProperty) el.getProperty(ShapeStyleProperties.HEIGHT)).getValue() + lineWidth;

                // For a nested group, the measured extent of its own children replaces WIDTH and
                // HEIGHT and shifts the origin by that extent's offset. The recursion passes down
                // the accumulated scale.
                if (el instanceof Group) {
                    Rect r = computeGroupBounds((Group) el, transfScale);
                    _left += UnitConverter.fromEmu(r.left);
                    _top += UnitConverter.fromEmu(r.top);
                    _width = UnitConverter.fromEmu(r.width());
                    _height = UnitConverter.fromEmu(r.height());
                }

                // Between 45 and 135, or 225 and 315 degrees, width is divided and height
                // multiplied by transfScale around the same centre. With scale 2, a 100 by 40
                // child becomes 50 by 80, moving right by 25 and up by 20.
                if (angle > 45 && angle < 135 ||
                        angle > 225 && angle < 315) {
                    _left = (int) (_left + (_width - _width * 1 / transfScale) / 2.0F);
                    _top = (int) (_top + (_height - _height * transfScale) / 2.0F);
                    _width *= (1 / transfScale);
                    _height *= transfScale;
                }

                // Coordinates are mapped from the group's coordinate space into its size in the
                // same way as in the line case.
                int grLeft = (int) ((double) (_left - coordOrigin.getX()) / coordSize.getWidth() * grDistanceX);
                int grTop = (int) ((double) (_top - coordOrigin.getY()) / coordSize.getHeight() * grDistanceY);
                int grWidth = (int) ((double) _width / coordSize.getWidth() * grDistanceX);
                int grHeight = (int) ((double) _height / coordSize.getHeight() * grDistanceY);

                rect = new RectF(grLeft, grTop, grLeft + grWidth, grTop + grHeight);
                transformMatrix.reset();
                // On a reset matrix preRotate acts like setRotate; the rotated box is then folded
                // into the running union.
                transformMatrix.preRotate((float) angle, rect.left + rect.width() / 2, rect.top + rect.height() / 2);
                transformMatrix.mapRect(rect);
                left = Math.min(rect.left, left);
                top = Math.min(rect.top, top);
                right = Math.max(rect.right, right);
                bottom = Math.max(rect.bottom, bottom);
            }
        }

        // Casting truncates the float extremes to whole units.
        Rect rect = new Rect((int) left, (int) top, (int) right, (int) bottom);
        return rect;
    }

    /**
     * Reports 3 while the setLocked flag is on, whatever the stored wrap type; setLocked(false)
     * brings the stored type back.
     */
    @Override
    public int getWrapType() {
        return _graphicUpwardChar ? 3 : _wrapType;
    }

    @Override
    public void setLocked(boolean locked) {
        _graphicUpwardChar = locked;
    }

    @Override
    public float getRotation() {
        BooleanProperty bpFlipH = (BooleanProperty) shape.getProperty(ShapeStyleProperties.FLIP_H);
        BooleanProperty bpFlipV = (BooleanProperty) shape.getProperty(ShapeStyleProperties.FLIP_V);
        boolean flipH = bpFlipH != null && bpFlipH.getValue();
        boolean flipV = bpFlipV != null && bpFlipV.getValue();
        int flipSign = flipH ^ flipV ? -1 : 1;

        DoubleProperty rotationPRP = (DoubleProperty) shape.getProperty(ShapeStyleProperties.ROTATION);
        return (float) (rotationPRP.getValue() * flipSign);
    }

    /**
     * From here most getters return one cached field as it stands. They reflect the last init,
     * setBounds or applyLayout call and never read the shape directly.
     */
    @Override
    public int getLeftOffset() {
        return _wrapSide;
    }

    @Override
    public int getTopOffset() {
        return _width;
    }

    @Override
    public int getWidth() {
        return _height;
    }

    @Override
    public int getHeight() {
        return _top;
    }

    @Override
    public int getRightMargin() {
        return _left;
    }

    @Override
    public int getBottomMargin() {
        return _boundsWidth;
    }

    @Override
    public int getRelativeX() {
        return _boundsHeight;
    }

    public int getBoundsTop() {
        return _boundsTop;
    }

    public int getBoundsLeft() {
        return _boundsLeft;
    }

    @Override
    public int getRelativeY() {
        return groupOffsetX;
    }

    @Override
    public int getHorizontalAlign() {
        return groupOffsetY;
    }

    @Override
    public int getVerticalAlign() {
        return groupWidth;
    }

    @Override
    public int getWrapDistanceLeft() {
        return groupHeight;
    }

    @Override
    public int getWrapDistanceTop() {
        return _msoPosHorizontal;
    }

    @Override
    public int getWrapDistanceRight() {
        return _msoPosHorizontalRelative;
    }

    @Override
    public int getWrapDistanceBottom() {
        return _msoPosVertical;
    }

    @Override
    public int getZIndex() {
        return _msoPosVerticalRelative;
    }

    @Override
    public Double getScaleX() {
        return _msoLeftPercentage;
    }

    @Override
    public Double getScaleY() {
        return _msoTopPercentage;
    }

    /**
     * Returns a new Rect on each call, or an empty one when no bounding box has been stored.
     */
    @Override
    public Rect getBounds() {
        return _boundingBoxEMUs != null ? new Rect(_boundingBoxEMUs.left, _boundingBoxEMUs.top, _boundingBoxEMUs.right, _boundingBoxEMUs.bottom) : new Rect();
    }

    /**
     * With the setLocked flag on, a positive z-index moves to just above Integer.MIN_VALUE, so 5
     * becomes Integer.MIN_VALUE + 5. Zero and negative values are returned unchanged.
     */
    @Override
    public int getPageIndex() {
        if (_graphicUpwardChar && _zIndex > 0)
            return Integer.MIN_VALUE + _zIndex;
        else
            return _zIndex;
    }

    @Override
    public int getLayoutId() {
        return _msoWrapDistanceLeft;
    }

    @Override
    public int getRotationFlag() {
        return _msoWrapDistanceRight;
    }

    @Override
    public int getLockFlag() {
        return _msoWrapDistanceTop;
    }

    @Override
    public int getAnchorId() {
        return _msoWrapDistanceBottom;
    }

    /**
     * Resolves percentage sizes against the given canvas values and container size, then
     * recomputes bounds. The percentage is divided by 1000 and scales an EMU length, so 500 in
     * mode 1 with container width 200 yields half of toEmu(200). A relative mode not listed only
     * trips the assert and keeps the stored size.
     */
    @Override
    public void setBounds(int canvasLeft, int canvasTop, int canvasRight, int canvasBottom, int containerWidth, int containerHeight) {
        int w = -1;
        // The empty branch leaves w at -1, which means the stored width is kept.
        if (_msoWidthPercentage == null || _msoWidthPercentage == 0) {
        } else switch (_msoWidthRelative) {
            case 0:
                w = (int) (UnitConverter.toEmu(containerWidth - canvasLeft - canvasRight) * ((double) _msoWidthPercentage / 1000));
                break;
            case 1:
                w = (int) (UnitConverter.toEmu(containerWidth) * ((double) _msoWidthPercentage / 1000));
                break;
            case 2:
                w = (int) (UnitConverter.toEmu(canvasLeft) * ((double) _msoWidthPercentage / 1000));
                break;
            case 3:
                w = (int) (UnitConverter.toEmu(canvasRight) * ((double) _msoWidthPercentage / 1000));
                break;
            case 6:
                w = (int) (UnitConverter.toEmu(canvasLeft) * ((double) _msoWidthPercentage / 1000));
                break;
            case 7:
                w = (int) (UnitConverter.toEmu(canvasRight) * ((double) _msoWidthPercentage / 1000));
                break;
            default:
                assert false;
                break;
        }

        int h = -1;
        if (_msoHeightPercentage == null || _msoHeightPercentage == 0) {
        } else switch (_msoHeightRelative) {
            case 0:
                h = (int) (UnitConverter.toEmu(containerHeight - canvasTop - canvasBottom) * (((double) _msoHeightPercentage) / 1000));
                break;
            case 1:
                h = (int) (UnitConverter.toEmu(containerHeight) * (((double) _msoHeightPercentage) / 1000));
                break;
            case 5:
                h = (int) (UnitConverter.toEmu(canvasBottom) * (((double) _msoHeightPercentage) / 1000));
                break;
            case 4:
                h = (int) (UnitConverter.toEmu(canvasTop) * (((double) _msoHeightPercentage) / 1000));
                break;
            case 6:
            case 7:
                h = (int) (UnitConverter.toEmu(canvasTop) * (((double) _msoHeightPercentage) / 1000));
                break;
            default:
                assert false;
                break;
        }

        updateBounds(w != -1 ? w : _width, h != -1 ? h : _height);
    }

    /**
     * Resizes a text box that fits its shape to its text. It lays out the text model with a
     * WebLayoutWrapper on the page canvas, converting between pixels and model units through the
     * canvas. Nothing happens unless TEXT_BOX_TEXT is present and both the fit flag and
     * _textChanged are true.
     */
    @Override
    public void applyLayout(PageCanvas pc, DocumentModel d) {
        IntProperty textBoxTextPRP = (IntProperty) shape.getProperty(GraphicsProperties.TEXT_BOX_TEXT);
        if (textBoxTextPRP != null && _textBoxFitShapeToText != null && _textBoxFitShapeToText && _textChanged) {
            int leftInset = ((IntProperty) shape.getProperty(GraphicsProperties.TEXT_INSET_LEFT)).getValue();
            int topInset = ((IntProperty) shape.getProperty(GraphicsProperties.TEXT_INSET_TOP)).getValue();
            int rightInset = ((IntProperty) shape.getProperty(GraphicsProperties.TEXT_INSET_RIGHT)).getValue();
            int bottomInset = ((IntProperty) shape.getProperty(GraphicsProperties.TEXT_INSET_BOTTOM)).getValue();
            WebLayoutWrapper lp = new WebLayoutWrapper();
            lp.setOptions(true, false);
            lp.setCanvas(pc);
            // A zero width means the box takes its width from its text. That width is capped by
            // TEXT_MAX_RIGHT minus the left position when the property exists, and is otherwise
            // unbounded.
            if (_width == 0) {
                IntProperty wp = (IntProperty) shape.getProperty(GraphicsProperties.TEXT_MAX_RIGHT);
                int maxWidth = wp == null ? Integer.MAX_VALUE : wp.getValue() - _left;

                IntProperty hp = (IntProperty) shape.getProperty(GraphicsProperties.TEXT_MIN_HEIGHT);
                int documentHeight = hp == null ? 0 : (int) pc.toPixels(hp.getValue());
                lp.setMaxWidth(wp == null ? Integer.MAX_VALUE : (int) pc.toPixels(maxWidth));
                // The text box model is looked up in the core chosen by _originArea.
                DocumentModelCore dm = _originArea == 0 ? d.getMainCore() : d.getSecondaryCore();
                dm = dm.getTextBoxModel(textBoxTextPRP.getValue());
                DocumentBoxTree dt = new DocumentBoxTree(d, dm, lp);
                dt.layout();

                // get height
                int yPos = dt.getContentHeight(0, dm.getTextLength());
                // TEXT_MIN_HEIGHT acts as a floor on the content height before the top and bottom
                // insets are added.
                yPos = Math.max(yPos, documentHeight);
                yPos += pc.toPixels(topInset);
                yPos += pc.toPixels(bottomInset);

                // If the content width cannot be measured, the width stays at 0 before the clamp
                // and the insets are applied.
                try {
                    _width = pc.fromPixels(dt.getContentWidth(0, dm.getTextLength()));
                } catch (NotValidBoxException e) {
                    if (DebugFlags.DEBUG)
                        e.printStackTrace();
                }

                // Clamping happens before the insets are added, so the maximum limits the text
                // area only. A maximum of 1000 with insets of 50 and 50 gives at most 1100.
                if (_width > maxWidth)
                    _width = maxWidth;
                _width += leftInset;
                _width += rightInset;

                _height = pc.fromPixels(yPos);

            } else {
                // With a fixed width only the height changes; the text is laid out in the box
                // width minus both insets.
                IntProperty hp = (IntProperty) shape.getProperty(GraphicsProperties.TEXT_MIN_HEIGHT);
                int documentHeight = hp == null ? 0 : (int) pc.toPixels(hp.getValue());
                lp.setMaxWidth((int) pc.toPixels(_width - leftInset - rightInset));
                DocumentModelCore dm = _originArea == 0 ? d.getMainCore() : d.getSecondaryCore();
                dm = dm.getTextBoxModel(textBoxTextPRP.getValue());
                DocumentBoxTree dt = new DocumentBoxTree(d, dm, lp);
                dt.layout();

                // get height
                int yPos = dt.getContentHeight(0, dm.getTextLength());
                yPos = Math.max(yPos, documentHeight);
                yPos += pc.toPixels(topInset);
                yPos += pc.toPixels(bottomInset);

                _height = pc.fromPixels(yPos);
            }
            // _textChanged is not cleared here, so the text is laid out again on every call while
            // it stays true.
            updateBounds(_width, _height);
        }
    }

    public int getOriginArea() {
        return _originArea;
    }

    /**
     * Sets _originArea only; the cached wrap type is not touched.
     */
    @Override
    public void setWrapType(int area) {
        _originArea = area;
    }

    /**
     * Fills the caller's map with line end points for a box: left 10, top 20, width 30 and height
     * 40 give a line from (10,20) to (40,60). Position modes become 0 with relative mode 1, and
     * default placeholders are added; the shape itself is not changed.
     */
    public void putBoundsProperties(int left, int top, int width, int height, HashMap<Integer, Property> props) {
        props.put(GraphicsProperties.LINE_FROM_X, IntProperty.create(left));
        props.put(GraphicsProperties.LINE_FROM_Y, IntProperty.create(top));
        props.put(GraphicsProperties.LINE_TO_X, IntProperty.create(left + width));
        props.put(GraphicsProperties.LINE_TO_Y, IntProperty.create(top + height));
        props.put(ShapeStyleProperties.POS_HORIZONTAL, IntProperty.create(0));
        props.put(ShapeStyleProperties.POS_HORIZONTAL_RELATIVE, IntProperty.create(1));
        props.put(ShapeStyleProperties.POS_VERTICAL, IntProperty.create(0));
        props.put(ShapeStyleProperties.POS_VERTICAL_RELATIVE, IntProperty.create(1));
        addDefaultProperties(props);
    }

    /**
     * Fills the map with a new LEFT and TOP plus the same position modes; the shape changes only
     * when the map is passed to applyProperties.
     */
    @Override
    public void applyPropertiesAt(int left, int top, HashMap<Integer, Property> props) {
        props.put(ShapeStyleProperties.LEFT, IntProperty.create(left));
        props.put(ShapeStyleProperties.TOP, IntProperty.create(top));
        props.put(ShapeStyleProperties.POS_HORIZONTAL, IntProperty.create(0));
        props.put(ShapeStyleProperties.POS_HORIZONTAL_RELATIVE, IntProperty.create(1));
        props.put(ShapeStyleProperties.POS_VERTICAL, IntProperty.create(0));
        props.put(ShapeStyleProperties.POS_VERTICAL_RELATIVE, IntProperty.create(1));
        addDefaultProperties(props);
    }

    /**
     * Writes a property map into the shape, routing each key by its hundreds. 19 goes to the
     * graphics set, 20 to stroke, 22 to fill and 23 to the style container, so key 2219 lands in
     * fill. Keys with other prefixes are dropped. Containers are rewrapped and stored back, and
     * init then refreshes every cached field.
     */
    @Override
    public void applyProperties(HashMap<Integer, Property> props) {
        GraphicsProperties gp = (GraphicsProperties) shape.getProperties();
        // The SHAPE_STYLE container must exist; fill and stroke may be absent and are created when
        // first needed.
        ShapeStyleProperties ssp = (ShapeStyleProperties) ((ContainerProperty) gp.getProperty(GraphicsProperties.SHAPE_STYLE)).getProperties();
        ContainerProperty fillSP = (ContainerProperty) gp.getProperty(GraphicsProperties.FILL);
        FillProperties fp = fillSP != null ? (FillProperties) fillSP.getProperties() : null;
        ContainerProperty strokeSp = (ContainerProperty) gp.getProperty(GraphicsProperties.STROKE);
        StrokeProperties sp = strokeSp != null ? (StrokeProperties) strokeSp.getProperties() : null;

        for (Integer i : props.keySet()) {
            // TEMPLATE_SHARED_DATA is also copied into the template's SHARED_DATA, and the key
            // still passes through the prefix switch below.
            if (i == GraphicsProperties.TEMPLATE_SHARED_DATA) { // also applied to the template
                assert shape.getTemplate() != null;
                if (shape.getTemplate() != null) {
                    GraphicsProperties ts = (GraphicsProperties) shape.getTemplate().getProperties();
                    ts.putProperty(GraphicsProperties.SHARED_DATA, props.get(i));
                    shape.getTemplate().setProperties(ts);
                }
            }
            switch (i / 100) {
                case 19 /*graphics*/:
                    gp.putProperty(i, props.get(i));
                    break;
                case 20 /*stroke*/:
                    if (sp == null)
                        sp = new StrokeProperties();
                    sp.putProperty(i, props.get(i));
                    break;
                case 22 /*fill properties*/:
                    if (fp == null)
                        fp = new FillProperties();
                    fp.putProperty(i, props.get(i));
                    break;
                case 23 /*shape style properties*/:
                    ssp.putProperty(i, props.get(i));
                    break;
            }
        }
        gp.putProperty(GraphicsProperties.SHAPE_STYLE, new ContainerProperty(ssp));
        if (fp != null)
            gp.putProperty(GraphicsProperties.FILL, new ContainerProperty(fp));
        if (sp != null)
            gp.putProperty(GraphicsProperties.STROKE, new ContainerProperty(sp));
        init();
    }

    /**
     * Fills the map with a fixed width and height. It puts nullProperty on the percentage,
     * relative-mode and fit-to-text keys, then adds the default placeholders.
     */
    @Override
    public void applyPropertiesRange(int width, int height, HashMap<Integer, Property> props) {
        props.put(ShapeStyleProperties.WIDTH, IntProperty.create(width));
        props.put(ShapeStyleProperties.HEIGHT, IntProperty.create(height));
        props.put(ShapeStyleProperties.WIDTH_PERCENT, Property.nullProperty);
        props.put(ShapeStyleProperties.WIDTH_RELATIVE, Property.nullProperty);
        props.put(ShapeStyleProperties.HEIGHT_PERCENT, Property.nullProperty);
        props.put(ShapeStyleProperties.HEIGHT_RELATIVE, Property.nullProperty);
        props.put(GraphicsProperties.FIT_SHAPE_TO_TEXT, Property.nullProperty);
        addDefaultProperties(props);
    }

    /**
     * Normalises the angle into the range 0 to 360 before storing it. -30 becomes 330, -360
     * becomes 360 and then 0 after the second modulo, and 400 becomes 40.
     */
    @Override
    public void applyFloatProperties(float rotation, HashMap<Integer, Property> props) {
        if (rotation < 0)
            rotation = 360 + -(-rotation % 360);
        rotation = rotation % 360;
        props.put(ShapeStyleProperties.ROTATION, DoubleProperty.valueOf(rotation));
        addDefaultProperties(props);
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    /**
     * Copies the shape's current value for every key of the first map into the second, using
     * nullProperty when no value exists. TEMPLATE_SHARED_DATA is read from the template's
     * SHARED_DATA, so a template is expected for that key.
     */
    public void copyProperties(HashMap<Integer, Property> getProperties, HashMap<Integer, Property> setProperties) {
        Property value;
        for (Integer i : getProperties.keySet()) {
            if (i == GraphicsProperties.TEMPLATE_SHARED_DATA) {
                assert shape.getTemplate() != null;
                value = shape.getTemplate().getProperty(GraphicsProperties.SHARED_DATA);
                if (value == null)
                    value = Property.nullProperty;
                setProperties.put(i, value);
                continue;
            }
            value = shape.getProperty(i);
            if (value == null)
                value = Property.nullProperty;
            setProperties.put(i, value);
        }
    }

    /**
     * Returns the current values for the given keys, with the same keys that applyProperties
     * accepts, and leaves the argument unchanged.
     */
    @Override
    public HashMap<Integer, Property> mergeProperties(HashMap<Integer, Property> props) {
        HashMap<Integer, Property> newProps = new HashMap<Integer, Property>();
        copyProperties(props, newProps);
        return newProps;
    }

    /**
     * Makes sure SHARED_DATA, EXTRA_DATA and, when a template exists, TEMPLATE_SHARED_DATA appear
     * in the map, without overwriting entries the caller already set.
     */
    private void addDefaultProperties(HashMap<Integer, Property> props) {
        if (!props.containsKey(GraphicsProperties.SHARED_DATA))
            props.put(GraphicsProperties.SHARED_DATA, Property.nullProperty);
        if (shape.getTemplate() != null && !props.containsKey(GraphicsProperties.TEMPLATE_SHARED_DATA))
            props.put(GraphicsProperties.TEMPLATE_SHARED_DATA, Property.nullProperty);
        if (!props.containsKey(GraphicsProperties.EXTRA_DATA))
            props.put(GraphicsProperties.EXTRA_DATA, Property.nullProperty);
    }

    /**
     * Moves the shape to a zero offset with position 0 and relative mode 3 on both axes, stores
     * the style back and reruns init so the cached fields follow.
     */
    @Override
    public void refreshLayout() {
        GraphicsProperties gp = (GraphicsProperties) shape.getProperties();
        ShapeStyleProperties ssp = (ShapeStyleProperties) ((ContainerProperty) gp.getProperty(GraphicsProperties.SHAPE_STYLE)).getProperties();
        ssp.putProperty(ShapeStyleProperties.TOP, IntProperty.zero);
        ssp.putProperty(ShapeStyleProperties.LEFT, IntProperty.zero);
        ssp.putProperty(ShapeStyleProperties.POS_HORIZONTAL, IntProperty.create(0));
        ssp.putProperty(ShapeStyleProperties.POS_HORIZONTAL_RELATIVE, IntProperty.create(3));
        ssp.putProperty(ShapeStyleProperties.POS_VERTICAL, IntProperty.create(0));
        ssp.putProperty(ShapeStyleProperties.POS_VERTICAL_RELATIVE, IntProperty.create(3));
        gp.putProperty(GraphicsProperties.SHAPE_STYLE, new ContainerProperty(ssp));
        init();
    }

    /**
     * Stores the given value in _drawScale, which getOpacity returns; no rotation property is
     * touched.
     */
    @Override
    public void setRotation(float opacity) {
        _drawScale = opacity;
    }

    @Override
    public float getOpacity() {
        return _drawScale;
    }

    /**
     * The copy gets a clone of the shape rather than the same Shape object. If cloning fails and
     * assertions are off, null is returned.
     */
    @Override
    public Object clone() {
        VectorGraphic vg = null;
        try {
            vg = (VectorGraphic) super.clone();
            vg.shape = (Shape) shape.clone();
        } catch (CloneNotSupportedException e) {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
            assert false;
        }
        return vg;
    }

    /**
     * True when TEXT_BOX_TEXT is present and not -1.
     */
    public boolean hasTextFit() {
        IntProperty textBoxTextPRP = (IntProperty) shape.getProperty(GraphicsProperties.TEXT_BOX_TEXT);
        return textBoxTextPRP != null && textBoxTextPRP.getValue() != -1;
    }

    /**
     * Prefers SHAPE_COLOR. Otherwise it returns the 2219 value only when 2217 is 1, and -1 in
     * every other case. applyIntProperties writes that 2217 and 2219 pair. When 2219 exists, 2217
     * is expected to exist as well.
     */
    @Override
    public int getRelativeType() {
        int result = -1;
        IntProperty prop = (IntProperty) shape.getProperty(GraphicsProperties.SHAPE_COLOR);
        if (prop != null) {
            result = prop.getValue();
        } else {
            prop = (IntProperty) shape.getProperty(2219);
            if (prop != null) {
                IntProperty anchorPRP = (IntProperty) shape.getProperty(2217);
                if (anchorPRP.getValue() == 1)
                    result = prop.getValue();
            }
        }
        return result;
    }

    /**
     * Fills the caller's map with 2217 set to 1 and the value under 2219. It adds placeholders for
     * SHAPE_COLOR and 2220 unless the caller supplied them, then the default placeholders.
     */
    @Override
    public void applyIntProperties(int value, HashMap<Integer, Property> property) {
        property.put(2217, IntProperty.create(1));
        property.put(2219, IntProperty.create(value));
        if (!property.containsKey(GraphicsProperties.SHAPE_COLOR))
            property.put(GraphicsProperties.SHAPE_COLOR, Property.nullProperty);
        if (!property.containsKey(2220))
            property.put(2220, Property.nullProperty);
        addDefaultProperties(property);
    }

    /**
     * A negative z-index marks an anchored element, the same value that getPageIndex reports.
     */
    @Override
    public boolean isAnchored() {
        return _zIndex < 0;
    }

    /**
     * Expects SHAPE_TYPE to be present on every shape passed in.
     */
    public static int getShapeType(Shape shape) {
        return ((IntProperty) shape.getProperty(GraphicsProperties.SHAPE_TYPE)).getValue();
    }

    public boolean hasSpecialShape() {
        return isSpecialShape(shape);
    }

    /**
     * Counts shape types 32, 34 and 38 and any line of type 4. A line rewritten by convertToPath
     * gets shape type 32, so it still counts after conversion.
     */
    public static boolean isSpecialShape(Shape shape) {
        return isSpecialShapeType(getShapeType(shape)) || shape.getType() == 4;
    }

    public static boolean isSpecialShapeType(int shapeType) {
        return shapeType == 32 || shapeType == 34 || shapeType == 38;
    }

}
