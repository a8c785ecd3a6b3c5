package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PropertyNameRegistry;

/**
 * Placement and geometry of a shape (the VML "style" attribute, the DOC FSPA/FSP data and the
 * ODF frame position). Ids run from 2300 upward in declaration order of the canonical fields.
 * Lengths are EMU unless noted; rotation and the percent positions are DoubleProperty,
 * flips and zIndexAuto are BooleanProperty, everything else is IntProperty.
 * <p>
 * The upper-case and alternative names further down are aliases used by the different
 * importers and writers; they share the canonical id.
 */
public class ShapeStyleProperties extends HashMapElementProperties
{
    private static final long serialVersionUID = 1L;

    private static int nextId = 2300;

    public static final int width = nextId++;
    public static final int height = nextId++;
    public static final int left = nextId++;
    public static final int top = nextId++;
    public static final int marginTop = nextId++;
    public static final int marginLeft = nextId++;
    public static final int marginBottom = nextId++;
    public static final int marginRight = nextId++;
    /** Size relative to widthRelative/heightRelative, in tenths of a percent. */
    public static final int widthPercent = nextId++;
    public static final int heightPercent = nextId++;
    public static final int widthRelative = nextId++;
    public static final int heightRelative = nextId++;
    /** mso-position-horizontal / DOC posh (911). */
    public static final int positionHorizontal = nextId++;
    /** mso-position-horizontal-relative / DOC posrelh (912). */
    public static final int positionHorizontalRelative = nextId++;
    /** mso-position-vertical / DOC posv (913). */
    public static final int positionVertical = nextId++;
    /** mso-position-vertical-relative / DOC posrelv (914). */
    public static final int positionVerticalRelative = nextId++;
    public static final int wrapDistanceBottom = nextId++;
    public static final int wrapDistanceLeft = nextId++;
    public static final int wrapDistanceRight = nextId++;
    public static final int wrapDistanceTop = nextId++;
    public static final int leftPercent = nextId++;
    public static final int topPercent = nextId++;
    public static final int wrapStyle = nextId++;
    /** CSS position: static, absolute or relative. */
    public static final int position = nextId++;
    /** Degrees, DoubleProperty. */
    public static final int rotation = nextId++;
    public static final int zIndex = nextId++;
    public static final int zIndexAuto = nextId++;
    public static final int flipH = nextId++;
    public static final int flipV = nextId++;
    /** 0 for a shape in its normal state, 1 for a deleted/hidden shape. */
    public static final int shapeState = nextId++;
    public static final int textTop = nextId++;
    public static final int textLeft = nextId++;
    public static final int textRight = nextId++;
    public static final int textBottom = nextId++;
    /** Offset of the shape inside its group (child anchor). */
    public static final int absLeft = nextId++;
    public static final int absTop = nextId++;
    public static final int coordWidth = nextId++;
    public static final int coordHeight = nextId++;
    /** 1 when the shape flows inline with the text. */
    public static final int inline = nextId++;
    public static final int positionMode = nextId++;
    public static final int scaleRatio = nextId++;

    // Aliases.
    public static final int WIDTH = width;
    public static final int HEIGHT = height;
    public static final int LEFT = left;
    public static final int TOP = top;
    public static final int MARGIN_TOP = marginTop;
    public static final int MARGIN_LEFT = marginLeft;
    public static final int MARGIN_BOTTOM = marginBottom;
    public static final int MARGIN_RIGHT = marginRight;
    /** Position of a top-level shape (EMU), as the ODF importer names it. */
    public static final int positionX = marginLeft;
    public static final int positionY = marginTop;
    public static final int WIDTH_PERCENT = widthPercent;
    public static final int WIDTH_PERCENTAGE = widthPercent;
    public static final int HEIGHT_PERCENT = heightPercent;
    public static final int HEIGHT_PERCENTAGE = heightPercent;
    public static final int WIDTH_RELATIVE = widthRelative;
    public static final int HEIGHT_RELATIVE = heightRelative;
    public static final int POSITION_HORIZONTAL = positionHorizontal;
    public static final int POS_HORIZONTAL = positionHorizontal;
    public static final int horizontalPosition = positionHorizontal;
    public static final int SHAPE_PROP_A = positionHorizontal;
    public static final int POSITION_HORIZONTAL_RELATIVE = positionHorizontalRelative;
    public static final int POS_HORIZONTAL_RELATIVE = positionHorizontalRelative;
    public static final int horizontalRelative = positionHorizontalRelative;
    public static final int horizontalRelation = positionHorizontalRelative;
    public static final int SHAPE_PROP_B = positionHorizontalRelative;
    public static final int POSITION_VERTICAL = positionVertical;
    public static final int POS_VERTICAL = positionVertical;
    public static final int verticalPosition = positionVertical;
    public static final int SHAPE_PROP_C = positionVertical;
    public static final int POSITION_VERTICAL_RELATIVE = positionVerticalRelative;
    public static final int POS_VERTICAL_RELATIVE = positionVerticalRelative;
    public static final int verticalRelative = positionVerticalRelative;
    public static final int verticalRelation = positionVerticalRelative;
    public static final int SHAPE_PROP_D = positionVerticalRelative;
    public static final int WRAP_DISTANCE_BOTTOM = wrapDistanceBottom;
    public static final int WRAP_DISTANCE_LEFT = wrapDistanceLeft;
    public static final int WRAP_DISTANCE_RIGHT = wrapDistanceRight;
    public static final int WRAP_DISTANCE_TOP = wrapDistanceTop;
    public static final int LEFT_PERCENT = leftPercent;
    public static final int LEFT_PERCENTAGE = leftPercent;
    public static final int TOP_PERCENT = topPercent;
    public static final int TOP_PERCENTAGE = topPercent;
    public static final int WRAP_STYLE = wrapStyle;
    public static final int POSITION = position;
    public static final int ANCHOR_MODE = position;
    public static final int ROTATION = rotation;
    public static final int rotationAngle = rotation;
    public static final int Z_INDEX = zIndex;
    public static final int ZORDER_INDEX = zIndex;
    public static final int Z_INDEX_AUTO = zIndexAuto;
    public static final int FLIP_H = flipH;
    public static final int FLIP_HORIZONTAL = flipH;
    public static final int flipHorizontal = flipH;
    public static final int flipX = flipH;
    /** FSP flag 0x40 (fFlipH). */
    public static final int SHAPE_FLAG_D = flipH;
    public static final int FLIP_V = flipV;
    public static final int FLIP_VERTICAL = flipV;
    public static final int flipVertical = flipV;
    public static final int flipY = flipV;
    /** FSP flag 0x80 (fFlipV). */
    public static final int SHAPE_FLAG_E = flipV;
    public static final int absoluteLeft = absLeft;
    public static final int absoluteTop = absTop;
    public static final int OFFSET_X = absLeft;
    public static final int OFFSET_Y = absTop;
    public static final int ANCHOR_X = absLeft;
    public static final int ANCHOR_Y = absTop;

    static
    {
        // Fields register in declaration order, so an id may be reported under an alias name.
        PropertyNameRegistry.registerAllIntFields(ShapeStyleProperties.class);
    }

    /**
     * What a shape reads when neither it nor its template sets a value (VectorGraphic.init): the
     * same placement defaults as a picture's (DrawingProperties.DEFAULT): stacking order 0,
     * position 0 relative to code 0 on both axes, 118872 EMU of wrap distance left and right,
     * none above and below; no rotation. Size and position have no default.
     */
    public static final ShapeStyleProperties DEFAULT = new ShapeStyleProperties();

    static
    {
        DEFAULT.setProperty(zIndex, IntProperty.create(0));
        DEFAULT.setProperty(positionHorizontal, IntProperty.create(0));
        DEFAULT.setProperty(positionHorizontalRelative, IntProperty.create(0));
        DEFAULT.setProperty(positionVertical, IntProperty.create(0));
        DEFAULT.setProperty(positionVerticalRelative, IntProperty.create(0));
        DEFAULT.setProperty(wrapDistanceLeft, IntProperty.create(118872));
        DEFAULT.setProperty(wrapDistanceRight, IntProperty.create(118872));
        DEFAULT.setProperty(wrapDistanceTop, IntProperty.create(0));
        DEFAULT.setProperty(wrapDistanceBottom, IntProperty.create(0));
        DEFAULT.setProperty(rotation, DoubleProperty.zero);
    }
}
