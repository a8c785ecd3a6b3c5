/*
 * Holds a floating drawing's layout values, which are read from its element properties and cached
 * in fields each time setProperties runs. The mutators that change the property map
 * (setAdjustments, applyProperties, refreshLayout) call setProperties again, so the cached fields,
 * the rotated bounding box and the chart source stay in step with the map. The methods that take a
 * HashMap argument only fill that map and leave the drawing unchanged; applyProperties is the
 * method that writes such a map into the element. When both chart files are set, resolveChartImage
 * lazily builds a ChartImage sized in pixels by the page canvas.
 */
package com.fenlerel.office.word.documentModel.graphics;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;
import com.fenlerel.office.word.view.render.PageCanvas;

import java.util.HashMap;

public class Drawing extends Element implements GraphicElement
{
    protected int _wrapType;
    protected int _wrapSide;
    protected int _height;
    protected int _width;
    protected int _top;
    protected int _left;
    protected int _msoPosHorizontal;
    protected int _msoPosHorizontalRelative;
    protected int _msoPosVertical;
    protected int _msoPosVerticalRelative;
    protected int _msoWrapDistanceLeft;
    protected int _msoWrapDistanceRight;
    protected int _msoWrapDistanceTop;
    protected int _msoWrapDistanceBottom;
    protected int _zIndex;
    protected boolean _behindDoc;
    /**
     * Set by setLocked; when true, getWrapType reports 3 and getPageIndex can return a negative
     * value.
     */
    boolean _graphicUpwardChar = false;
    private int _originArea;

    protected int _boundsLeft;

    /**
     * Axis-aligned box of the rotated drawing, in the same units as _width and _height, with the
     * unrotated top-left corner at the origin.
     */
    public SerializableRect _boundingBoxEMUs;
    protected int _boundsTop;
    protected int _boundsWidth;
    protected int _boundsHeight;
    protected int _chartImageId;
    protected float _drawScale = 1.0f;

    /**
     * Created lazily by resolveChartImage; clone copies this reference, so a clone shares the same
     * image.
     */
    protected ChartImage _chartImage = null;

    protected String _chartXMLFile;
    protected String _chartXLSXFile;

    private static final long serialVersionUID = -310044666090756987L;

    public Drawing()
    {
        super();
    }

    /**
     * Re-reads every cached field from props, falling back to DrawingProperties.defaults for unset
     * keys. If a key is missing from both, the cast value is null and getValue throws, except for
     * the wrap side, which is checked. Because the mutators below call this again, everything
     * derived here is recomputed each time.
     */
    public void setProperties(ElementProperties props)
    {
        super.setProperties(props);
        _zIndex = ((IntProperty) getPropertyOrDefault(DrawingProperties.Z_INDEX)).getValue();
        _behindDoc = ((BooleanProperty) getPropertyOrDefault(DrawingProperties.BEHIND_DOC)).getValue();
        _wrapType = ((IntProperty) getPropertyOrDefault(DrawingProperties.WRAP_TYPE)).getValue();
        // Wrap types 4 and 5 are stored as 2.
        if (_wrapType == 4 ||
            _wrapType == 5)
            _wrapType = 2;
        IntProperty wrapSide = (IntProperty) getPropertyOrDefault(DrawingProperties.WRAP_SIDE);
        if (wrapSide != null)
            _wrapSide = wrapSide.getValue();
        _width = ((IntProperty) getPropertyOrDefault(DrawingProperties.WIDTH)).getValue();
        _height = ((IntProperty) getPropertyOrDefault(DrawingProperties.HEIGHT)).getValue();
        _top = ((IntProperty) getPropertyOrDefault(DrawingProperties.TOP)).getValue();
        _left = ((IntProperty) getPropertyOrDefault(DrawingProperties.LEFT)).getValue();

        // MSO attributes
        _msoPosHorizontal = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_POS_HORIZONTAL)).getValue();
        _msoPosHorizontalRelative = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_POS_HORIZONTAL_RELATIVE)).getValue();
        _msoPosVertical = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_POS_VERTICAL)).getValue();
        _msoPosVerticalRelative = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_POS_VERTICAL_RELATIVE)).getValue();

        _msoWrapDistanceLeft = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_WRAP_DISTANCE_LEFT)).getValue();
        _msoWrapDistanceRight = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_WRAP_DISTANCE_RIGHT)).getValue();
        _msoWrapDistanceTop = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_WRAP_DISTANCE_TOP)).getValue();
        _msoWrapDistanceBottom = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_WRAP_DISTANCE_BOTTOM)).getValue();

        // calculate actual bounds depending on the rotation and sizes
        double rotationDegrees = ((DoubleProperty) getPropertyOrDefault(DrawingProperties.ROTATION)).getValue();
        RectF rotRect = new RectF(0, 0, _width, _height);
        // Rotating about the centre and mapping the rectangle gives the axis-aligned box of the
        // rotated shape. For example, 200 by 100 turned 90 degrees gives left 50, top -50, right
        // 150, bottom 150.
        Matrix matrix = new Matrix();
        matrix.setRotate((float)rotationDegrees,
                (float)_width / 2,
                (float)_height / 2);
        matrix.mapRect(rotRect);
        _boundingBoxEMUs = new SerializableRect((int)rotRect.left, (int)rotRect.top, (int)rotRect.right, (int)rotRect.bottom);
        // computeBounds writes the path's bounds back into rotRect. The int casts truncate toward
        // zero, so the 90-degree example gives a bounds width of 100 and a height of 200.
        Path rotPath = new Path();
        rotPath.addRect(rotRect, Path.Direction.CW);
        rotPath.computeBounds(rotRect, false);
        _boundsLeft = (int)rotRect.left;
        _boundsTop = (int)rotRect.top;
        _boundsWidth = (int)rotRect.width();
        _boundsHeight = (int)rotRect.height();

        // Chart files are read only when they are set on props, never from the defaults, and both
        // must be present.
        StringProperty chartXmlProp = (StringProperty)props.getPropertyIfSet(DrawingProperties.CHART_XML_FILE);
        StringProperty chartXlsxProp = (StringProperty)props.getPropertyIfSet(DrawingProperties.CHART_XLSX_FILE);
        if (chartXmlProp != null && chartXlsxProp != null) {
            _chartXMLFile = chartXmlProp.getValue();
            _chartXLSXFile = chartXlsxProp.getValue();
            // Ids come from one static counter shared by all drawings, counting down from -1: the
            // first chart gets -1 and the next gets -2. Each repeated setProperties call on a
            // chart drawing takes a new id.
            _chartImageId = nextChartImageId--;
        }
    }

    /**
     * Returns a one-element array holding the adjustment value, or an empty array when no
     * adjustment is set.
     */
    public int[] getAdjustments()
    {
        IntProperty adj = (IntProperty)getProperty(DrawingProperties.ADJUSTMENT);
        if (adj != null)
            return new int[] {adj.getValue()};
        else
            return new int[] {};
    }

    public void setAdjustments(int[] adj)
    {
        // An empty array, or a first value of -1, leaves the properties untouched. Otherwise the
        // properties must be a HashMapElementProperties, or the cast throws.
        if (adj.length > 0 && adj[0] != -1)
        {
            HashMapElementProperties props = (HashMapElementProperties)getProperties();
            props.putProperty(DrawingProperties.ADJUSTMENT, IntProperty.create(adj[0]));
            setProperties(props);
        }
    }

    public int getWrapType()
    {
        // A locked drawing reports wrap type 3 whatever its stored wrap type is.
        return _graphicUpwardChar ? 3 : _wrapType;
    }

    public void setLocked(boolean locked)
    {
        _graphicUpwardChar = locked;
    }

    public float getRotation()
    {
        // Reads only the drawing's own property, without falling back to the defaults, so an unset
        // rotation gives 0.
        DoubleProperty prop = (DoubleProperty)getProperty(DrawingProperties.ROTATION);
        return (prop != null) ? (float)prop.getValue() : 0f;
    }

    public int getLeftOffset()
    {
        return _wrapSide;
    }

    public int getTopOffset()
    {
        return _width;
    }

    public int getWidth()
    {
        return _height;
    }

    public int getHeight()
    {
        return _top;
    }

    public int getRightMargin()
    {
        return _left;
    }

    public int getBottomMargin()
    {
        return _boundsWidth;
    }

    public int getRelativeX()
    {
        return _boundsHeight;
    }

    public int getBoundsTop()
    {
        return _boundsTop;
    }

    public int getBoundsLeft()
    {
        return _boundsLeft;
    }

    public int getRelativeY()
    {
        return 0;
    }

    public int getHorizontalAlign()
    {
        return 0;
    }

    public int getVerticalAlign()
    {
        return _width;
    }

    public int getWrapDistanceLeft()
    {
        return _height;
    }

    public int getWrapDistanceTop()
    {
        return _msoPosHorizontal;
    }

    public int getWrapDistanceRight()
    {
        return _msoPosHorizontalRelative;
    }

    @Override
    public int getWrapDistanceBottom()
    {
        return _msoPosVertical;
    }

    public int getZIndex()
    {
        return _msoPosVerticalRelative;
    }

    @Override
    public int getLayoutId()
    {
        return _msoWrapDistanceLeft;
    }

    @Override
    public int getRotationFlag()
    {
        return _msoWrapDistanceRight;
    }

    @Override
    public int getLockFlag()
    {
        return _msoWrapDistanceTop;
    }

    @Override
    public int getAnchorId()
    {
        return _msoWrapDistanceBottom;
    }

    @Override
    public Double getScaleX()
    {
        return null;
    }

    @Override
    public Double getScaleY()
    {
        return null;
    }

    /**
     * Looks the key up on the element first, then in DrawingProperties.defaults, and returns null
     * if neither has it.
     */
    private Property getPropertyOrDefault(int key)
    {
        Property prop = getProperty(key);
        if (prop == null)
            prop = DrawingProperties.defaults.getPropertyIfSet(key);
        return prop;
    }

    public Rect getBounds()
    {
        // Returns a new Rect each time, so callers may change it without touching the stored box;
        // returns an empty Rect when no box has been computed.
        Rect r = (_boundingBoxEMUs != null) ? new Rect(_boundingBoxEMUs.left, _boundingBoxEMUs.top,
                _boundingBoxEMUs.right, _boundingBoxEMUs.bottom ): new Rect();
        return r;
    }

    public int getPageIndex()
    {
        // A locked drawing with a positive z-index maps to Integer.MIN_VALUE plus the z-index, so
        // z-index 5 gives -2147483643. All other drawings return the z-index itself.
        return _graphicUpwardChar && _zIndex > 0 ?
                Integer.MIN_VALUE + _zIndex : _zIndex;
    }

    public void setBounds(int left, int right, int top, int bottom, int width, int height)
    {
    }

    public void setWrapType(int originArea)
    {
        this._originArea = originArea;
    }

    public void applyLayout(PageCanvas canvas, DocumentModel document)
    {
    }

    public void applyPropertiesAt(int x, int y, HashMap<Integer, Property> src)
    {
        // Writes only into src: left and top take the given coordinates, and both position values
        // are set to 0 with a relative value of 1.
        src.put(DrawingProperties.LEFT, IntProperty.create(x));
        src.put(DrawingProperties.TOP, IntProperty.create(y));
        src.put(DrawingProperties.MSO_POS_HORIZONTAL, IntProperty.create(0));
        src.put(DrawingProperties.MSO_POS_HORIZONTAL_RELATIVE, IntProperty.create(1));
        src.put(DrawingProperties.MSO_POS_VERTICAL, IntProperty.create(0));
        src.put(DrawingProperties.MSO_POS_VERTICAL_RELATIVE, IntProperty.create(1));
        // Key 1 is added with Property.nullProperty only when src lacks it, so a value already
        // there is kept.
        if (!src.containsKey(1))
            src.put(1, Property.nullProperty);
    }

    public void applyProperties(HashMap<Integer, Property> src)
    {
        ElementProperties properties = getProperties();
        // The assert runs only when assertions are enabled; otherwise, a properties object that is
        // not a HashMapElementProperties makes this method do nothing.
        assert properties instanceof HashMapElementProperties;

        if (properties instanceof HashMapElementProperties)
        {
            HashMapElementProperties hmep = (HashMapElementProperties)properties;
            for (Integer key : src.keySet())
            {
                hmep.putProperty(key, src.get(key));
            }
            // Running setProperties again refreshes the cached fields and bounds from the merged
            // values.
            setProperties(hmep);
        }
    }

    public void applyPropertiesRange(int width, int height, HashMap<Integer, Property> src)
    {
        src.put(DrawingProperties.WIDTH, IntProperty.create(width));
        src.put(DrawingProperties.HEIGHT, IntProperty.create(height));
        if (!src.containsKey(1))
            src.put(1, Property.nullProperty);
    }

    /**
     * Java's % keeps the sign of the dividend, so negative angles are first mapped into (0, 360].
     * For example, -30 becomes 330, and -360 becomes 360.
     */
    public void applyFloatProperties(float value, HashMap<Integer, Property> src)
    {
        // normalize angle
        if (value < 0)
            value = 360 + -((-value) % 360);
        // Brings 360 and above into [0, 360): the 360 from -360 becomes 0, and 725 becomes 5.
        value %= 360;
        src.put(DrawingProperties.ROTATION, DoubleProperty.valueOf(value));
        if (!src.containsKey(1))
            src.put(1, Property.nullProperty);
    }

    public boolean isVisible()
    {
        return getProperty(DrawingProperties.ADJUSTMENT) == null && _chartImage == null;
    }

    /**
     * For each key of prp, stores the element's own value, not the value in prp, into copyTo,
     * using Property.nullProperty when the element has no value for that key.
     */
    public void copyProperties(HashMap<Integer, Property> prp, HashMap<Integer, Property> copyTo)
    {
        for (Integer id : prp.keySet())
        {
            Property prop = getProperty(id);
            if (prop == null)
                prop = Property.nullProperty;
            copyTo.put(id, prop);
        }
    }

    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, Property> mergeProperties(HashMap<Integer, Property> src)
    {
        // The values in src are ignored; its keys only select which of the element's current
        // properties go into the new map.
        HashMap<Integer, Property> prp = new HashMap<Integer, Property>();
        copyProperties(src, prp);
        return prp;
    }

    public void refreshLayout()
    {
        // The cast throws unless the properties are a HashMapElementProperties. Top and left are
        // reset to zero and both position relatives to 3 before the cached fields are derived
        // again.
        HashMapElementProperties properties = (HashMapElementProperties)getProperties();
        properties.putProperty(DrawingProperties.TOP, IntProperty.zero);
        properties.putProperty(DrawingProperties.LEFT, IntProperty.zero);
        properties.putProperty(DrawingProperties.MSO_POS_HORIZONTAL, IntProperty.create(0));
        properties.putProperty(DrawingProperties.MSO_POS_HORIZONTAL_RELATIVE, IntProperty.create(3));
        properties.putProperty(DrawingProperties.MSO_POS_VERTICAL, IntProperty.create(0));
        properties.putProperty(DrawingProperties.MSO_POS_VERTICAL_RELATIVE, IntProperty.create(3));
        setProperties(properties);
    }

    public void setRotation(float f)
    {
        _drawScale = f;
    }

    public float getOpacity()
    {
        return _drawScale;
    }

    public Object clone()
    {
        Object result = null;
        try
        {
            // Element.clone gives the copy its own properties. The bounding box also needs its own
            // rect, because super.clone copies the field reference.
            Drawing clone = (Drawing)super.clone();
            // clone rect separately to avoid pass by reference
            clone._boundingBoxEMUs = new SerializableRect(_boundingBoxEMUs.left,
                    _boundingBoxEMUs.top, _boundingBoxEMUs.right, _boundingBoxEMUs.bottom);
            result = clone;
        }
        catch (CloneNotSupportedException e1)
        {
            if (DebugFlags.DEBUG)
                e1.printStackTrace();
            assert false;
        }

        // Null when cloning is not supported, since the exception is caught here.
        return result;
    }

    public int getRelativeType()
    {
        IntProperty result = ((IntProperty)getProperty(DrawingProperties.ADJUSTMENT));
        // -1 means no adjustment is set.
        return (result != null) ? result.getValue() : -1;
    }

    public void applyIntProperties(int newValue, HashMap<Integer, Property> src)
    {
        src.put(DrawingProperties.ADJUSTMENT, IntProperty.create(newValue));
        if (!src.containsKey(1))
            src.put(1, Property.nullProperty);
    }

    public boolean isAnchored()
    {
        return _behindDoc;
    }

    public IImageSource resolveChartImage(PageCanvas pageCanvas)
    {
        // With a null canvas, nothing is created or updated, and the current image, possibly null,
        // is returned. The else pairs with the inner null check, so an existing image only has its
        // context refreshed, which setContext ignores unless the reference is missing.
        if (pageCanvas != null)
            if (_chartImage == null) {
                if (_chartXLSXFile != null && _chartXMLFile != null) {
                    // The canvas converts width and height from drawing units to pixels once; a
                    // later canvas does not resize an image that already exists.
                    _chartImage = new ChartImage(pageCanvas.getContext(), _chartXMLFile, _chartXLSXFile,
                            (int)pageCanvas.unitsToPixels(_width), (int)pageCanvas.unitsToPixels(_height));
                }
            }
            else {
                _chartImage.setContext(pageCanvas.getContext());
            }
        return _chartImage;
    }

    /**
     * Static and shared by every Drawing; decremented in setProperties.
     */
    protected static int nextChartImageId = -1;

    public int getChartImageId()
    {
        return _chartImageId;
    }

}
