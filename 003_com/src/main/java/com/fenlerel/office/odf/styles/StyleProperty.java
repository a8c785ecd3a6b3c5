/*
 * Each constant is built by the private constructor, which also puts it into byName under
 * "namespaceId:localName", so class initialisation fills the table that find reads. Static fields
 * initialise in textual order, so byName must stay declared above the first constant; otherwise
 * the first constructor call would find the map null and throw NullPointerException. The aliases
 * at the end reuse existing instances and add no map entries, so find always returns the primary
 * constant.
 */
package com.fenlerel.office.odf.styles;

import java.util.HashMap;

/**
 * One attribute of the OpenDocument style elements, named by its namespace id and local name
 * (the ids the ODF readers give the namespaces: office -100, style -200, draw -300, svg -400,
 * fo -500, text -600, presentation -700, chart -1000, xlink -1200, xml -1300, number -1400,
 * table -1500). The instances are unique, so they serve as keys of a PropertySet; find maps an
 * attribute read from a document to its instance.
 */
public final class StyleProperty {
    /**
     * Two constants with the same namespace and local name would share a key, and the later one
     * would replace the earlier in this map, so find would return only the later.
     */
    private static final HashMap<String, StyleProperty> byName = new HashMap<String, StyleProperty>();

    /**
     * Neither equals nor hashCode is overridden, so PropertySet maps compare keys by identity;
     * that works because only this class can create instances.
     */
    private final int namespaceId;
    private final String localName;

    private StyleProperty(int namespaceId, String localName) {
        this.namespaceId = namespaceId;
        this.localName = localName;
        // Both fields are assigned before the instance is registered, so the map never holds a
        // half-built object.
        byName.put(key(namespaceId, localName), this);
    }

    /**
     * The id keeps its minus sign, e.g. key(-200, "family") is "-200:family"; the constructor and
     * find must build keys the same way.
     */
    private static String key(int namespaceId, String localName) {
        return namespaceId + ":" + localName;
    }


    // style
    public static final StyleProperty BACKGROUND_TRANSPARENCY = new StyleProperty(-200, "background-transparency");
    public static final StyleProperty COLUMN_WIDTH = new StyleProperty(-200, "column-width");
    public static final StyleProperty DIAGONAL_BL_TR = new StyleProperty(-200, "diagonal-bl-tr");
    public static final StyleProperty DIAGONAL_TL_BR = new StyleProperty(-200, "diagonal-tl-br");
    public static final StyleProperty FONT_NAME = new StyleProperty(-200, "font-name");
    public static final StyleProperty FONT_NAME_ASIAN = new StyleProperty(-200, "font-name-asian");
    public static final StyleProperty FONT_NAME_COMPLEX = new StyleProperty(-200, "font-name-complex");
    public static final StyleProperty FONT_RELIEF = new StyleProperty(-200, "font-relief");
    /**
     * HORIZONTAL_POS and HORIZONTAL_REL, like the vertical pair below, are frame placement
     * attributes in the style namespace.
     */
    public static final StyleProperty HORIZONTAL_POS = new StyleProperty(-200, "horizontal-pos");
    public static final StyleProperty HORIZONTAL_REL = new StyleProperty(-200, "horizontal-rel");
    /**
     * style:line-height-at-least is separate from fo:line-height (LINE_HEIGHT, id -500); each
     * needs its own lookup.
     */
    public static final StyleProperty LINE_HEIGHT_AT_LEAST = new StyleProperty(-200, "line-height-at-least");
    /**
     * Also reachable as SECTION_STYLE_NAME below; both names refer to one instance, so either
     * reads the same PropertySet value.
     */
    public static final StyleProperty MASTER_PAGE_NAME = new StyleProperty(-200, "master-page-name");
    public static final StyleProperty MIN_ROW_HEIGHT = new StyleProperty(-200, "min-row-height");
    /**
     * num-format, num-prefix and num-suffix are registered under the style id, so find matches
     * them only with -200.
     */
    public static final StyleProperty NUM_FORMAT = new StyleProperty(-200, "num-format");
    public static final StyleProperty NUM_PREFIX = new StyleProperty(-200, "num-prefix");
    public static final StyleProperty NUM_SUFFIX = new StyleProperty(-200, "num-suffix");
    public static final StyleProperty PARENT_STYLE_NAME = new StyleProperty(-200, "parent-style-name");
    public static final StyleProperty REL_WIDTH = new StyleProperty(-200, "rel-width");
    public static final StyleProperty REPEAT = new StyleProperty(-200, "repeat");
    public static final StyleProperty ROW_HEIGHT = new StyleProperty(-200, "row-height");
    public static final StyleProperty RUN_THROUGH = new StyleProperty(-200, "run-through");
    /**
     * The constant name differs from the attribute: this is style:display-name, so find(-200,
     * "display-name") returns STYLE_DEFAULT_NAME.
     */
    public static final StyleProperty STYLE_DEFAULT_NAME = new StyleProperty(-200, "display-name");
    public static final StyleProperty STYLE_FAMILY = new StyleProperty(-200, "family");
    /**
     * style:name is a different instance from NAME (draw:name, id -300); a value stored under one
     * is not found under the other.
     */
    public static final StyleProperty STYLE_NAME = new StyleProperty(-200, "name");
    /**
     * style:width, distinct from svg:width (WIDTH, id -400), though both local names are "width".
     */
    public static final StyleProperty TABLE_WIDTH = new StyleProperty(-200, "width");
    /**
     * TAB_POSITION and TAB_TYPE are the plain style:position and style:type attributes; find needs
     * those local names, not tab-prefixed ones.
     */
    public static final StyleProperty TAB_POSITION = new StyleProperty(-200, "position");
    public static final StyleProperty TAB_TYPE = new StyleProperty(-200, "type");
    /**
     * The text decoration attributes from here to TEXT_UNDERLINE_WIDTH are all style:, not fo:, so
     * they are found only with id -200.
     */
    public static final StyleProperty TEXT_LINE_THROUGH_STYLE = new StyleProperty(-200, "text-line-through-style");
    public static final StyleProperty TEXT_LINE_THROUGH_TYPE = new StyleProperty(-200, "text-line-through-type");
    public static final StyleProperty TEXT_OUTLINE = new StyleProperty(-200, "text-outline");
    public static final StyleProperty TEXT_OVERLINE_STYLE = new StyleProperty(-200, "text-overline-style");
    public static final StyleProperty TEXT_OVERLINE_TYPE = new StyleProperty(-200, "text-overline-type");
    public static final StyleProperty TEXT_POSITION = new StyleProperty(-200, "text-position");
    public static final StyleProperty TEXT_UNDERLINE_COLOR = new StyleProperty(-200, "text-underline-color");
    public static final StyleProperty TEXT_UNDERLINE_STYLE = new StyleProperty(-200, "text-underline-style");
    public static final StyleProperty TEXT_UNDERLINE_TYPE = new StyleProperty(-200, "text-underline-type");
    public static final StyleProperty TEXT_UNDERLINE_WIDTH = new StyleProperty(-200, "text-underline-width");
    public static final StyleProperty VERTICAL_ALIGN = new StyleProperty(-200, "vertical-align");
    public static final StyleProperty VERTICAL_POS = new StyleProperty(-200, "vertical-pos");
    public static final StyleProperty VERTICAL_REL = new StyleProperty(-200, "vertical-rel");
    public static final StyleProperty WRAP = new StyleProperty(-200, "wrap");

    // draw
    public static final StyleProperty DASH_DOTS1 = new StyleProperty(-300, "dots1");
    public static final StyleProperty DASH_DOTS1_LENGTH = new StyleProperty(-300, "dots1-length");
    public static final StyleProperty DASH_DOTS2 = new StyleProperty(-300, "dots2");
    public static final StyleProperty DASH_DOTS2_LENGTH = new StyleProperty(-300, "dots2-length");
    public static final StyleProperty END_ANGLE = new StyleProperty(-300, "end-angle");
    public static final StyleProperty ENHANCED_PATH = new StyleProperty(-300, "enhanced-path");
    public static final StyleProperty FILL = new StyleProperty(-300, "fill");
    public static final StyleProperty FILL_COLOR = new StyleProperty(-300, "fill-color");
    /**
     * Its value is a name that FillStyle.getGradient looks up.
     */
    public static final StyleProperty FILL_GRADIENT_NAME = new StyleProperty(-300, "fill-gradient-name");
    /**
     * Its value names a draw:fill-image kept in FillStyle.
     */
    public static final StyleProperty FILL_IMAGE_NAME = new StyleProperty(-300, "fill-image-name");
    /**
     * The local name is the singular "formula", not the plural of the constant name.
     */
    public static final StyleProperty FORMULAS = new StyleProperty(-300, "formula");
    public static final StyleProperty GLUE_POINTS = new StyleProperty(-300, "glue-points");
    /**
     * This is draw:angle; the GRADIENT_ prefix here and on the two colours below is in the
     * constant names only.
     */
    public static final StyleProperty GRADIENT_ANGLE = new StyleProperty(-300, "angle");
    public static final StyleProperty GRADIENT_END_COLOR = new StyleProperty(-300, "end-color");
    public static final StyleProperty GRADIENT_START_COLOR = new StyleProperty(-300, "start-color");
    /**
     * Maps draw:handle-position, the local name find expects for HANDLES.
     */
    public static final StyleProperty HANDLES = new StyleProperty(-300, "handle-position");
    public static final StyleProperty KIND = new StyleProperty(-300, "kind");
    public static final StyleProperty MARKER_END = new StyleProperty(-300, "marker-end");
    /**
     * draw:name is the key FillStyle uses for gradients and stroke dashes, so those property sets
     * must carry it; a set without it is stored under the null key.
     */
    public static final StyleProperty NAME = new StyleProperty(-300, "name");
    public static final StyleProperty MARKER_START = new StyleProperty(-300, "marker-start");
    public static final StyleProperty MIRROR_HORIZONTAL = new StyleProperty(-300, "mirror-horizontal");
    public static final StyleProperty MIRROR_VERTICAL = new StyleProperty(-300, "mirror-vertical");
    public static final StyleProperty MODIFIERS = new StyleProperty(-300, "modifiers");
    public static final StyleProperty OPACITY = new StyleProperty(-300, "opacity");
    public static final StyleProperty PATH_STRETCHPOINT_X = new StyleProperty(-300, "path-stretchpoint-x");
    public static final StyleProperty POINTS = new StyleProperty(-300, "points");
    public static final StyleProperty START_ANGLE = new StyleProperty(-300, "start-angle");
    public static final StyleProperty STROKE = new StyleProperty(-300, "stroke");
    /**
     * Its value names a dash kept in FillStyle by its draw:name.
     */
    public static final StyleProperty STROKE_DASH = new StyleProperty(-300, "stroke-dash");
    public static final StyleProperty STROKE_LINEJOIN = new StyleProperty(-300, "stroke-linejoin");
    public static final StyleProperty TEXTAREA_VERTICAL_ALIGN = new StyleProperty(-300, "textarea-vertical-align");
    public static final StyleProperty TEXT_AREAS = new StyleProperty(-300, "text-areas");
    /**
     * draw:transform; find(-400, "transform") does not match it, since it is registered only under
     * the draw id.
     */
    public static final StyleProperty TRANSFORM = new StyleProperty(-300, "transform");
    public static final StyleProperty Z_INDEX = new StyleProperty(-300, "z-index");

    // svg
    public static final StyleProperty HEIGHT = new StyleProperty(-400, "height");
    /**
     * svg:d, the path data attribute.
     */
    public static final StyleProperty PATH_DATA = new StyleProperty(-400, "d");
    /**
     * Stroke colour, linecap and width are svg attributes while STROKE, STROKE_DASH and
     * STROKE_LINEJOIN are draw ones, so one stroke is read from two namespaces.
     */
    public static final StyleProperty STROKE_COLOR = new StyleProperty(-400, "stroke-color");
    public static final StyleProperty STROKE_LINECAP = new StyleProperty(-400, "stroke-linecap");
    public static final StyleProperty STROKE_WIDTH = new StyleProperty(-400, "stroke-width");
    /**
     * Local names are matched case-sensitively, so "viewBox" is found and "viewbox" is not.
     */
    public static final StyleProperty VIEW_BOX = new StyleProperty(-400, "viewBox");
    public static final StyleProperty WIDTH = new StyleProperty(-400, "width");
    public static final StyleProperty X = new StyleProperty(-400, "x");
    public static final StyleProperty Y = new StyleProperty(-400, "y");
    /**
     * X1 to Y2 are the line end points, svg:x1 and the like.
     */
    public static final StyleProperty X1 = new StyleProperty(-400, "x1");
    public static final StyleProperty X2 = new StyleProperty(-400, "x2");
    public static final StyleProperty Y1 = new StyleProperty(-400, "y1");
    public static final StyleProperty Y2 = new StyleProperty(-400, "y2");

    // fo
    public static final StyleProperty BACKGROUND_COLOR = new StyleProperty(-500, "background-color");
    public static final StyleProperty BORDER = new StyleProperty(-500, "border");
    public static final StyleProperty BORDER_BOTTOM = new StyleProperty(-500, "border-bottom");
    public static final StyleProperty BORDER_LEFT = new StyleProperty(-500, "border-left");
    public static final StyleProperty BORDER_RIGHT = new StyleProperty(-500, "border-right");
    public static final StyleProperty BORDER_TOP = new StyleProperty(-500, "border-top");
    public static final StyleProperty BREAK_AFTER = new StyleProperty(-500, "break-after");
    public static final StyleProperty BREAK_BEFORE = new StyleProperty(-500, "break-before");
    public static final StyleProperty COLOR = new StyleProperty(-500, "color");
    /**
     * fo:column-count, which ColumnsStyle keeps among its own properties.
     */
    public static final StyleProperty COLUMN_COUNT = new StyleProperty(-500, "column-count");
    public static final StyleProperty COUNTRY = new StyleProperty(-500, "country");
    public static final StyleProperty END_INDENT = new StyleProperty(-500, "end-indent");
    public static final StyleProperty FONT_FAMILY = new StyleProperty(-500, "font-family");
    public static final StyleProperty FONT_SIZE = new StyleProperty(-500, "font-size");
    public static final StyleProperty FONT_STYLE = new StyleProperty(-500, "font-style");
    public static final StyleProperty FONT_VARIANT = new StyleProperty(-500, "font-variant");
    public static final StyleProperty FONT_WEIGHT = new StyleProperty(-500, "font-weight");
    public static final StyleProperty LANGUAGE = new StyleProperty(-500, "language");
    public static final StyleProperty LINE_HEIGHT = new StyleProperty(-500, "line-height");
    public static final StyleProperty MARGIN = new StyleProperty(-500, "margin");
    public static final StyleProperty MARGIN_BOTTOM = new StyleProperty(-500, "margin-bottom");
    public static final StyleProperty MARGIN_LEFT = new StyleProperty(-500, "margin-left");
    public static final StyleProperty MARGIN_RIGHT = new StyleProperty(-500, "margin-right");
    public static final StyleProperty MARGIN_TOP = new StyleProperty(-500, "margin-top");
    public static final StyleProperty MIN_HEIGHT = new StyleProperty(-500, "min-height");
    public static final StyleProperty PADDING = new StyleProperty(-500, "padding");
    public static final StyleProperty PADDING_BOTTOM = new StyleProperty(-500, "padding-bottom");
    public static final StyleProperty PADDING_LEFT = new StyleProperty(-500, "padding-left");
    public static final StyleProperty PADDING_RIGHT = new StyleProperty(-500, "padding-right");
    public static final StyleProperty PADDING_TOP = new StyleProperty(-500, "padding-top");
    public static final StyleProperty PAGE_HEIGHT = new StyleProperty(-500, "page-height");
    public static final StyleProperty PAGE_WIDTH = new StyleProperty(-500, "page-width");
    public static final StyleProperty START_INDENT = new StyleProperty(-500, "start-indent");
    public static final StyleProperty TEXT_ALIGN = new StyleProperty(-500, "text-align");
    public static final StyleProperty TEXT_INDENT = new StyleProperty(-500, "text-indent");
    public static final StyleProperty TEXT_SHADOW = new StyleProperty(-500, "text-shadow");
    public static final StyleProperty TEXT_TRANSFORM = new StyleProperty(-500, "text-transform");

    // text
    public static final StyleProperty ANCHOR_TYPE = new StyleProperty(-600, "anchor-type");
    /**
     * text:bullet-char, read for bullet list levels.
     */
    public static final StyleProperty BULLET_CHAR = new StyleProperty(-600, "bullet-char");
    public static final StyleProperty CITATION_BODY_STYLE_NAME = new StyleProperty(-600, "citation-body-style-name");
    public static final StyleProperty CITATION_STYLE_NAME = new StyleProperty(-600, "citation-style-name");
    public static final StyleProperty DISPLAY_LEVELS = new StyleProperty(-600, "display-levels");
    /**
     * Also exposed as LIST_LEVEL.
     */
    public static final StyleProperty LEVEL = new StyleProperty(-600, "level");
    public static final StyleProperty MIN_LABEL_WIDTH = new StyleProperty(-600, "min-label-width");
    /**
     * text:space-before and MIN_LABEL_WIDTH are text attributes, unlike the fo: margins that
     * ListPropertySet.LabelAlignment keeps as strings.
     */
    public static final StyleProperty SPACE_BEFORE = new StyleProperty(-600, "space-before");
    public static final StyleProperty START_NUMBERING_AT = new StyleProperty(-600, "start-numbering-at");
    public static final StyleProperty START_VALUE = new StyleProperty(-600, "start-value");

    // presentation
    public static final StyleProperty DISPLAY_DATE_TIME = new StyleProperty(-700, "display-date-time");
    /**
     * display-footer and its neighbours are presentation attributes (id -700); a lookup under the
     * style id finds nothing.
     */
    public static final StyleProperty DISPLAY_FOOTER = new StyleProperty(-700, "display-footer");
    public static final StyleProperty DISPLAY_HEADER = new StyleProperty(-700, "display-header");
    public static final StyleProperty DISPLAY_PAGE_NUMBER = new StyleProperty(-700, "display-page-number");

    // chart
    public static final StyleProperty DATA_LABELS = new StyleProperty(-1000, "data-label-number");
    public static final StyleProperty HIDDEN = new StyleProperty(-1000, "hidden");
    /**
     * Maps chart:reverse-direction; the constant name does not match the attribute.
     */
    public static final StyleProperty REVERSED = new StyleProperty(-1000, "reverse-direction");
    public static final StyleProperty STACKED = new StyleProperty(-1000, "stacked");

    // xml
    public static final StyleProperty STYLE_ID = new StyleProperty(-1300, "id");

    // table
    public static final StyleProperty TABLE_ALIGN = new StyleProperty(-1500, "align");

    // the names some readers use for the same attributes
    public static final StyleProperty FILL_GRADIENT = FILL_GRADIENT_NAME;
    /**
     * Like FILL_GRADIENT above, these are the same instances as their targets, not new ones, so
     * FILL_IMAGE == FILL_IMAGE_NAME and a value set under one is read under the other.
     */
    public static final StyleProperty FILL_IMAGE = FILL_IMAGE_NAME;
    public static final StyleProperty LIST_LEVEL = LEVEL;
    public static final StyleProperty SECTION_STYLE_NAME = MASTER_PAGE_NAME;

    /**
     * The property of the attribute localName in the namespace namespaceId, or null for an
     * attribute that no reader uses.
     */
    public static StyleProperty find(Integer namespaceId, String localName) {
        // Rejecting a null Integer here matters: key() takes an int, and unboxing null would throw
        // NullPointerException.
        if (namespaceId == null || localName == null)
            return null;
        // An attribute with no constant gives null, e.g. find(-400, "viewbox"), and so does any id
        // with no constants here, such as -1200.
        return byName.get(key(namespaceId, localName));
    }

    public int getNamespaceId() {
        return namespaceId;
    }

    public String getLocalName() {
        return localName;
    }

    @Override
    public String toString() {
        // Same text as the map key, e.g. "-500:font-size" for FONT_SIZE.
        return namespaceId + ":" + localName;
    }
}
