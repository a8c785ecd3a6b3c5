/*
 * Holds the properties gathered while one drawing shape is read: position and extent, child
 * coordinate space, crop, margins, flips, tags, line, fill and shadow, plus the TextContext its
 * text goes into. reset prepares the object for the next shape with a new theme and presentation
 * context, and must run before setChildOffset or setChildExtent, which report to that presentation
 * context. Fill and shadow keep the first value set, while a line reference is completed from
 * later ones. setChildExtent scales the child offset stored earlier, so setChildOffset has to come
 * first.
 */
package com.fenlerel.office.OOXML.shape;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.shape.api.ContextSource;
import com.fenlerel.office.OOXML.shape.api.base.ShapeBase;
import com.fenlerel.office.OOXML.theme.FillStyle;
import com.fenlerel.office.OOXML.theme.LineRef;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.powerpoint.formats.shapes2.ShadowProperties;

import java.util.Vector;

public class ShapeState implements ShapeBase, ContextSource {
    protected ThemeBase context;
    protected TextContext textContext;
    protected int rotation;
    protected FillStyle fill;
    protected ShadowProperties shadow;
    protected Vector<String> tagNames;
    protected Vector<String> tagValues;
    protected int offsetX;
    protected int offsetY;
    protected int extentX;
    protected int extentY;
    /**
     * reset sets each margin to -1 to mark it as not given.
     */
    protected int marginLeft;
    protected int marginRight;
    protected int marginBottom;
    /**
     * Crops are Integer so null can mean not given; reset puts all four back to null.
     */
    protected Integer cropLeft;
    protected Integer cropTop;
    protected Integer cropRight;
    protected Integer cropBottom;
    protected LineRef lineRef;
    protected boolean flipH;
    protected boolean flipV;
    protected String name;
    protected ArgbColor hyperlink;
    protected boolean hidden;
    protected boolean locked;
    protected int chOffsetX;
    protected int chOffsetY;
    protected int chExtentX;
    protected int chExtentY;
    protected CustomGeometry geometry;
    protected int originX;
    protected int originY;
    protected int marginTop;
    protected Vector<String> altTagNames;
    protected Vector<String> altTagValues;
    protected int _shapeType;
    protected PresentationContext drawing;
    protected int _shapeId;
    protected boolean hasOrigin;
    protected int zIndex;
    protected ArgbColor textColor;
    protected String defaultFontName;

    /**
     * The constructor does not call reset, and only TextContext.reset creates the paragraph list
     * and level-style array, so reset must run before any text is added.
     */
    public ShapeState()
    {
        zIndex = 0;
        textContext = new TextContext();
    }

    public void setFlipV(boolean value)
    {
        flipV = value;
    }

    @Override
    public void setLineRef(LineRef lineRef)
    {
        // The first reference is stored as given, not copied, so later calls change that same
        // object. Only while its index is -1 are missing values taken over: a null color, width -1
        // or style -1. Once the index is set, further calls change nothing.
        if (this.lineRef == null)
        {
            this.lineRef = lineRef;
        }
        else
        {
            // an unresolved reference takes the missing values from the given one
            if (this.lineRef.index == -1)
            {
                this.lineRef.index = lineRef.index;

                if (this.lineRef.color == null)
                    this.lineRef.color = lineRef.color;
                if (this.lineRef.width == -1)
                    this.lineRef.width = lineRef.width;
                if (this.lineRef.style == -1)
                    this.lineRef.style = lineRef.style;
            }
        }
    }

    public void setGeometry(CustomGeometry geometry)
    {
        this.geometry = geometry;
    }

    public void setFlipH(boolean value)
    {
        flipH = value;
    }

    public void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    public void setCrop(Integer left, Integer top, Integer right, Integer bottom)
    {
        cropLeft = left;
        cropTop = top;
        cropRight = right;
        cropBottom = bottom;
    }

    public void setZIndex(int index)
    {
        zIndex = index;
    }

    /**
     * Only the first shadow after reset is kept.
     */
    public void setShadow(ShadowProperties style)
    {
        if (this.shadow == null)
            shadow = style;
    }

    /**
     * Same first-wins rule as the shadow.
     */
    @Override
    public void setFill(FillStyle fill)
    {
        if (this.fill == null)
            this.fill = fill;
    }

    public void setRotation(int rot)
    {
        rotation = rot;
    }

    public void setExtent(int x, int y)
    {
        extentX = x;
        extentY = y;
    }

    public void setChildOffset(int x, int y)
    {
        chOffsetX = x;
        chOffsetY = y;

        // A nonzero child offset reports index 1 to the presentation context, which reset must
        // have set.
        if ((x != 0) || (y != 0))
            drawing.setFlagAndIndex(true, 1);
    }

    public void setTags(Vector<String> tagNames, Vector<String> tagValues)
    {
        this.tagNames = tagNames;
        this.tagValues = tagValues;
    }

    public void setHyperlink(ArgbColor hyperlink)
    {
        this.hyperlink = hyperlink;
    }

    public void setHidden(boolean value)
    {
        hidden = value;
    }

    public void setShapeType( int type)
    {
        this._shapeType = type;
    }

    public void setAltTags(Vector<String> names, Vector<String> values)
    {
        this.altTagNames = names;
        this.altTagValues = values;
    }

    public void setShapeId( int id)
    {
        this._shapeId = id;
    }

    public void setLocked(boolean value)
    {
        locked = value;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public ThemeBase getContext()
    {
        return context;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The extent is stored before scaling so the loop below can include it.
     */
    public void setChildExtent(int width, int height)
    {
        chExtentX = width;
        chExtentY = height;

        // halve the child coordinates until they fit, tracking the scale
        int index = 1;
        int factor;
        // The sums are taken as long so large offsets plus extents cannot overflow int. Each pass
        // halves offset and extent with truncating division and doubles index. For offset 0 and
        // extent 50000: 50000 becomes 25000 and then 12500, two passes, so index is 4.
        while (((long) chOffsetX + chExtentX > 20000L) || ((long) chOffsetY + chExtentY > 20000L))
        {
            factor = 2;

            chOffsetX /= factor;
            chOffsetY /= factor;
            chExtentX /= factor;
            chExtentY /= factor;

            index = index << 1;
        }

        // The test uses the unscaled width and height passed in. A zero extent reports nothing
        // even if the loop ran.
        if ((width != 0) || (height != 0))
            drawing.setFlagAndIndex(true, index);
    }

    /**
     * Setting an origin also marks the text context as initialized; reset clears both.
     */
    public void setOrigin(int x, int y)
    {
        hasOrigin = true;
        textContext.setInitialized(true);

        originX = x;
        originY = y;
    }

    public int getShapeId()
    {
        return _shapeId;
    }

    public PresentationContext getDrawing()
    {
        return drawing;
    }

    public ArgbColor getHyperlink()
    {
        return hyperlink;
    }

    /**
     * The current theme is pushed into the text context on every call, so it matches the context
     * given to the last reset.
     */
    public TextContext getTextContext()
    {
        textContext.setContext(context);
        return textContext;
    }

	public void reset(ThemeBase context, PresentationContext drawing)
	{
        this.drawing = drawing;

        this.context = context;
        tagNames = null;
        tagValues = null;
        altTagNames = null;
        altTagValues = null;
        offsetX = 0;
        offsetY = 0;
        extentX = 0;
        extentY = 0;
        chOffsetX = 0;
        chOffsetY = 0;
        chExtentX = 0;
        chExtentY = 0;
        rotation = 0;
        flipH = false;
        flipV = false;
        fill = null;
        lineRef = null;
        name = null;
        hyperlink = null;
        hidden = false;
        locked = false;
        textContext.setContext(context);
        hasOrigin = false;
        textContext.setInitialized(false);
        // This rebuilds the text context's paragraph list and level styles. The lines that follow
        // reset the margins to -1, the crops to null, and zIndex and the shape id to 0.
        textContext.reset();
        originX = 0;
        marginLeft = -1;
        marginRight = -1;
        marginTop = -1;
        marginBottom = -1;
        cropLeft = null;
        cropTop = null;
        cropRight = null;
        cropBottom = null;
        zIndex = 0;
        _shapeId = 0;
        shadow = null;
        textColor = null;
        defaultFontName = null;
	}

    /**
     * The font and color that the shape style (a:style/a:fontRef) gives its text.
     */
    public void setFontRef(String fontName, ArgbColor color)
    {
        defaultFontName = fontName;
        textColor = color;
    }

	/**
	 * The order is left, top, right, bottom, which differs from the order of the fields.
	 */
	public void setMargins(int left, int top, int right, int bottom)
	{
		marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
	}

    /**
     * The shape host is the theme context given to reset.
     */
    @Override
    public BoxHost getShape()
    {
        return getContext();
    }    
}
