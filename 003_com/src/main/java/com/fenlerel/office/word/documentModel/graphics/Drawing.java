/*
 * Represents a floating drawing whose layout values are cached in fields by setProperties, reading
 * each id from the element's properties and falling back to DrawingProperties.DEFAULT. Every
 * getter therefore reflects the last setProperties call; before that, the fields hold Java
 * defaults. Methods such as setRotation, setPosition, setSize and setShapeId do not change the
 * drawing. They write entries into a caller-supplied map, and applyProperties merges that map into
 * the HashMapElementProperties and re-runs setProperties. resetPosition and setShapeIds edit the
 * stored properties directly and also re-run setProperties, so the cached fields and bounds stay
 * in step with the properties.
 */
package com.fenlerel.office.word.documentModel.graphics;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.HashMap;

public class Drawing extends Element implements DrawingLayout
{
	private static final long serialVersionUID = -310044666090756987L;

	protected int _left;
	protected int _top;
	protected float _drawScale = 1.0F;
	protected int _wrapType;
	protected int _wrapSide;
	protected int _width;
	protected int _height;
	protected boolean _behindDoc;
	protected int _zIndex;
	boolean _graphicUpwardChar = false;

	protected int _msoPosHorizontal;
	protected int _msoPosHorizontalRelative;
	protected int _msoPosVertical;
	protected int _msoPosVerticalRelative;

	protected int _msoWrapDistanceLeft;
	protected int _msoWrapDistanceRight;
	protected int _msoWrapDistanceTop;
	protected int _msoWrapDistanceBottom;

	protected int _boundsTop;
	protected int _boundsLeft;
	protected int _boundsWidth;
	protected int _boundsHeight;

	/**
	 * Axis-aligned box of the rotated width-by-height rectangle, in the same units as _width and
	 * _height. It is null until setProperties runs, and clone gives each copy its own instance.
	 */
	public SerializableRect _boundingBoxEMUs;


	public Drawing()
	{
	}

	/**
	 * Uses the element's own property when present, otherwise the DrawingProperties.DEFAULT entry
	 * for the same id. The callers cast the result immediately, so an id must exist in one of the
	 * two.
	 */
	private Property getPropertyOrDefault(int pid)
	{
		Property prop = getProperty(pid);
		if (prop == null)
			prop = DrawingProperties.DEFAULT.getProperty(pid);
		return prop;
	}

	@Override
	public void setProperties(ElementProperties properties)
	{
		super.setProperties(properties);

		_zIndex = ((IntProperty) getPropertyOrDefault(DrawingProperties.Z_INDEX)).getValue();
		_behindDoc = ((BooleanProperty) getPropertyOrDefault(DrawingProperties.BEHIND_DOC)).getValue();
		_wrapType = ((IntProperty) getPropertyOrDefault(DrawingProperties.WRAP_TYPE)).getValue();
		// Wrap types 4 and 5 are stored as 2, so getWrapType never reports either of them.
		if(_wrapType == 4 || _wrapType == 5)
			_wrapType = 2;

		_width = ((IntProperty) getPropertyOrDefault(DrawingProperties.WIDTH)).getValue();
		_height = ((IntProperty) getPropertyOrDefault(DrawingProperties.HEIGHT)).getValue();
		_top = ((IntProperty) getPropertyOrDefault(DrawingProperties.TOP)).getValue();
		_left = ((IntProperty) getPropertyOrDefault(DrawingProperties.LEFT)).getValue();

		_msoPosHorizontal = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_POS_HORIZONTAL)).getValue();
		_msoPosHorizontalRelative = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_POS_HORIZONTAL_RELATIVE)).getValue();
		_msoPosVertical = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_POS_VERTICAL)).getValue();
		_msoPosVerticalRelative = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_POS_VERTICAL_RELATIVE)).getValue();

		_msoWrapDistanceLeft = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_WRAP_DISTANCE_LEFT)).getValue();
		_msoWrapDistanceRight = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_WRAP_DISTANCE_RIGHT)).getValue();
		_msoWrapDistanceTop = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_WRAP_DISTANCE_TOP)).getValue();
		_msoWrapDistanceBottom = ((IntProperty) getPropertyOrDefault(DrawingProperties.MSO_WRAP_DISTANCE_BOTTOM)).getValue();

		// Rotation also comes from properties or defaults here, while getRotation reads only the
		// stored property and returns 0 when it is absent.
		double angle = ((DoubleProperty)getPropertyOrDefault(DrawingProperties.ROTATION)).getValue();

		// The rectangle is rotated about its own centre, and mapRect replaces it with the bounding
		// box of the rotated corners. For example, width 100, height 50 and angle 90 about (50,25)
		// give left 25, top -25, right 75, bottom 75.
		RectF rect = new RectF(0,0, _width, _height);
		Matrix matrix = new Matrix();
		matrix.setRotate((float) angle, (float)_width / 2, (float)_height / 2);
		matrix.mapRect(rect);
		_boundingBoxEMUs = new SerializableRect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
		// Computing the path bounds of that axis-aligned rect gives the same rect, so the bounds
		// fields match _boundingBoxEMUs. In the example, left is 25, top is -25, width is 50 and
		// height is 100, with the int casts truncating any fractions toward zero.
		Path path = new Path();
		path.addRect(rect, Path.Direction.CW);
		path.computeBounds(rect, false);

		_boundsLeft = (int) rect.left;
		_boundsTop = (int) rect.top;
		_boundsWidth = (int) rect.width();
		_boundsHeight = (int) rect.height();
	}

	/**
	 * Normalises the angle into [0, 360) before storing it. For example, -450 gives 450 % 360 =
	 * 90, then 360 - 90 = 270. An input of -360 becomes 360 and then 0 after the final modulo.
	 */
	@Override
	public void setRotation(float rotation, HashMap<Integer, Property> properties)
	{
		if (rotation < 0.0f)
		{
			float signo = -(-rotation % 360);
			rotation = 360.0f + signo;
		}
		rotation %= 360.0f;
		properties.put(DrawingProperties.ROTATION, DoubleProperty.fromDouble(rotation));
		// Key 1 is added as Property.EMPTY only when the caller has not already put a value there.
		// setShapeId, setPosition and setSize do the same.
		if (!properties.containsKey(1))
			properties.put(1, Property.EMPTY);
	}

	@Override
	public void setShapeId(final int shieldId, final HashMap<Integer, Property> properties)
	{
		properties.put(DrawingProperties.SHAPE_ID, IntProperty.create(shieldId));
		if (!properties.containsKey(1))
			properties.put(1,  Property.EMPTY);
	}

	@Override
	public void updateLayout(DrawingCanvas drawingCanvas, DocumentModel doc)
	{
	}

	@Override
	public void setDrawScale(float drawScale)
	{
		_drawScale = drawScale;
	}

	@Override
	public int[] getShapeIds()
	{
		// Reads only the stored property, with no default. The result holds one id, or is empty
		// when none is set.
		IntProperty p = (IntProperty) getProperty(DrawingProperties.SHAPE_ID);
		return p!=null ? new int[] {p.getValue()} : new int[0];
	}

	@Override
	public int getWrapType()
	{
		// When the upward-character flag is set, wrap type 3 overrides the cached type.
		return _graphicUpwardChar ? 3 : _wrapType;
	}

	@Override
	public int getWrapSide()
	{
		return _wrapSide;
	}

	@Override
	public int getWidth()
	{
		return _width;
	}

	@Override
	public int getHeight()
	{
		return _height;
	}

	@Override
	public int getTop()
	{
		return _top;
	}

	@Override
	public int getLeft()
	{
		return _left;
	}

	@Override
	public int getBoundsWidth()
	{
		return _boundsWidth;
	}

	@Override
	public int getBoundsHeight()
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

	@Override
	public int getOffsetX()
	{
		return 0;
	}

	@Override
	public int getOffsetY()
	{
		return 0;
	}

	@Override
	public int getFrameWidth()
	{
		return _width;
	}

	@Override
	public int getFrameHeight()
	{
		return _height;
	}

	@Override
	public int getMsoPosHorizontal()
	{
		return _msoPosHorizontal;
	}

	@Override
	public int getMsoPosHorizontalRelative()
	{
		return _msoPosHorizontalRelative;
	}

	@Override
	public int getMsoPosVertical()
	{
		return _msoPosVertical;
	}

	@Override
	public int getMsoPosVerticalRelative()
	{
		return _msoPosVerticalRelative;
	}

	@Override
	public int getMsoWrapDistanceLeft()
	{
		return _msoWrapDistanceLeft;
	}

	@Override
	public int getMsoWrapDistanceRight()
	{
		return _msoWrapDistanceRight;
	}

	@Override
	public int getMsoWrapDistanceTop()
	{
		return _msoWrapDistanceTop;
	}

	@Override
	public int getMsoWrapDistanceBottom()
	{
		return _msoWrapDistanceBottom;
	}

	@Override
	public Double getRelativeWidth()
	{
		return null;
	}

	@Override
	public Double getRelativeHeight()
	{
		return null;
	}

	@Override
	public Rect getBoundingRect()
	{
		// Returns a new Rect on each call, so callers may modify it. Before setProperties has run,
		// it returns an empty Rect.
		return _boundingBoxEMUs != null ? new Rect(_boundingBoxEMUs.left,
		    _boundingBoxEMUs.top, _boundingBoxEMUs.right,
		    _boundingBoxEMUs.bottom): new Rect();
	}

	@Override
	public int getZOrder()
	{
		// With the upward-character flag set and a positive z index, the value is shifted to the
		// bottom of the int range. For example, zIndex 5 gives Integer.MIN_VALUE + 5, which sorts
		// below every ordinary z value. A zero or negative index is returned unchanged.
		return _graphicUpwardChar && _zIndex > 0 ? Integer.MIN_VALUE + _zIndex : _zIndex;
	}

	@Override
	public boolean lacksShapeId()
	{
		return getProperty(DrawingProperties.SHAPE_ID) == null;
	}

	@Override
	public void resetPosition()
	{
		// Requires the stored properties to be a HashMapElementProperties. The relative fields get
		// 3 here, whereas setPosition writes 1. setProperties then refreshes the cached position
		// fields.
		HashMapElementProperties props = (HashMapElementProperties) getProperties();
		props.setProperty(DrawingProperties.TOP, IntProperty.DEFAULT);
		props.setProperty(DrawingProperties.LEFT, IntProperty.DEFAULT);
		props.setProperty(DrawingProperties.MSO_POS_HORIZONTAL, IntProperty.create(0));
		props.setProperty(DrawingProperties.MSO_POS_HORIZONTAL_RELATIVE, IntProperty.create(3));
		props.setProperty(DrawingProperties.MSO_POS_VERTICAL, IntProperty.create(0));
		props.setProperty(DrawingProperties.MSO_POS_VERTICAL_RELATIVE, IntProperty.create(3));
		setProperties(props);
	}

	@Override
	public float getDrawScale()
	{
		return _drawScale;
	}

	@Override
	public int getShapeId()
	{
		IntProperty p = (IntProperty) getProperty(DrawingProperties.SHAPE_ID);
		// Returns -1 when no shape id is stored. setShapeIds treats -1 as "no id" and ignores it.
		return p!= null ? p.getValue() : -1;
	}

	@Override
	public boolean isBehindDoc()
	{
		return _behindDoc;
	}

	@Override
	public void setPosition(int x, int y, HashMap<Integer, Property> properties) 
	{
		// The coordinates become LEFT and TOP, and both position modes are set to 0 with relative
		// value 1. The drawing itself is untouched until the map is passed to applyProperties.
		properties.put(DrawingProperties.LEFT, IntProperty.create(x));
		properties.put(DrawingProperties.TOP, IntProperty.create(y));
		properties.put(DrawingProperties.MSO_POS_HORIZONTAL, IntProperty.create(0));
		properties.put(DrawingProperties.MSO_POS_HORIZONTAL_RELATIVE, IntProperty.create(1));
		properties.put(DrawingProperties.MSO_POS_VERTICAL, IntProperty.create(0));
		properties.put(DrawingProperties.MSO_POS_VERTICAL_RELATIVE, IntProperty.create(1));
		if (!properties.containsKey(1))
			properties.put(1, Property.EMPTY);
	}

	@Override
	public void applyProperties(HashMap<Integer, Property> properties)
	{
		// Each map entry overwrites the stored value with the same id, and setProperties then
		// recomputes every cached field and the rotated bounds. If the stored properties are
		// another type, nothing changes, apart from the assert when assertions are enabled.
		ElementProperties oldProperties = getProperties();
		assert (oldProperties instanceof HashMapElementProperties);
		if (oldProperties instanceof HashMapElementProperties)
		{
			HashMapElementProperties props = (HashMapElementProperties)oldProperties;
			for (int pid: properties.keySet())
				props.setProperty(pid, properties.get(pid));
			setProperties(props);
		}
	}

	@SuppressLint("UseSparseArrays")
	@Override
	public HashMap<Integer, Property> extractProperties(HashMap<Integer, Property> pfFilter)
	{
		// Only the keys of pfFilter are used, and its values are ignored. Ids with no stored value
		// map to Property.EMPTY, because Element.getProperty applies no defaults.
		HashMap<Integer, Property> props = new HashMap<Integer, Property>();
		for (int pid : pfFilter.keySet())
		{
			Property p = getProperty(pid);
			if (p == null)
				p = Property.EMPTY;
			props.put(pid, p);
		}
		return props;
	}

	@Override
	public void setSize(int width, int height, HashMap<Integer, Property> properties)
	{
		// Writes the size into the caller's map. It takes effect only after applyProperties.
		properties.put(DrawingProperties.WIDTH, IntProperty.create(width));
		properties.put(DrawingProperties.HEIGHT, IntProperty.create(height));
		if (!properties.containsKey(1))
			properties.put(1, Property.EMPTY);
	}

	@Override
	public Object clone()
	{
		Drawing cl = null;
		try
		{
			// Element.clone has already copied the properties. Copying the bounding box as well
			// means changes to one drawing's rect don't show in the other. If cloning fails, null
			// is returned.
			cl = (Drawing)super.clone();
			cl._boundingBoxEMUs = _boundingBoxEMUs != null ? new SerializableRect(_boundingBoxEMUs.left, _boundingBoxEMUs.top, _boundingBoxEMUs.right, _boundingBoxEMUs.bottom) : null;
		}
		catch (CloneNotSupportedException ex)
		{
			if (DebugFlags.DEBUG)
				ex.printStackTrace();
			assert false;
		}
		return cl;
	}

	@Override
	public void setUpwardChar(boolean upwardChar)
	{
		_graphicUpwardChar = upwardChar;
	}

	@Override
	public void setLayoutValues(int characterHeight, int fromRight, int dropHeight, int lineDescent, int textLeft, int moveUp)
	{
	}

	@Override
	public float getRotation()
	{
		DoubleProperty p = (DoubleProperty) getProperty(DrawingProperties.ROTATION);
		return p != null ? (float) p.getValue() : 0.0f;
	}

	@Override
	public void setShapeIds(int[] ids)
	{
		// Only the first id is used. An empty array, or a first id of -1, leaves the properties
		// unchanged.
		if (ids.length > 0 && ids[0] != -1)
		{
			HashMapElementProperties props = (HashMapElementProperties) getProperties();
			props.setProperty(DrawingProperties.SHAPE_ID, IntProperty.create(ids[0]));
			setProperties(props);
		}
	}

	private int _originArea;
	@Override
	public void setOriginArea(int area)
	{
		_originArea = area;
	}
}
