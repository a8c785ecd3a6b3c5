/*
 * Models a drawable shape whose property lookup falls through three layers. A shape first checks
 * its own properties, then its ShapeTemplate when inheritance is on, then a default table when
 * defaults are on. Ids in the 2000 to 2599 range are stored inside ContainerProperty entries, one
 * container per hundreds group, and resolveProperty searches those containers layer by layer.
 * Transient points, path lists and box references cache rendering state that clearPath discards.
 * getProperty always uses the template and the defaults, while getPropertyInherited never uses the
 * defaults.
 */
package com.fenlerel.office.word.documentModel.graphics;

import android.graphics.PointF;

import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.graphics.AdjustmentProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.ShadowProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.TextPathProperties;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxMaster;
import com.fenlerel.office.word.view.BoxMaster.Drawer;
import com.fenlerel.util.Pair2;

import java.util.ArrayList;

public class Shape extends Element
{
	private static final long serialVersionUID = -3514597218221707107L;


	protected ShapeTemplate _template;
	protected transient PointF pointOne;
	protected transient PointF pointTwo;
	protected transient PointF pointThree;
	protected transient PointF pointFour;
	protected boolean _embedded = false;
	protected int _type;

	transient int pathIndex = Integer.MIN_VALUE;
	transient float cachedScale = -2.1474836E09F;

	protected transient DocumentBoxMaster boxElement = null;
	protected transient Drawer boxContainer = null;

	/**
	 * Cached paths
	 */
	protected transient ArrayList<Pair2<PdfPath, Integer>> pathList = null;

	public Shape()
	{
	}

	public Shape(int type)
	{
		this._type = type;
	}

	/**
	 * The container is located with findProperty, so it may itself come from the template or the
	 * default table. If that container lacks the id, the template's own container is tried next,
	 * then the group's default table parentProps when useDefaults is set.
	 */
	private Property resolveProperty(int propertyId, int containerPropertyId, HashMapElementProperties parentProps, boolean inherits, boolean useDefaults)
	{
		Property res = null;
		ContainerProperty containerProperty = (ContainerProperty) findProperty(containerPropertyId,inherits, useDefaults);
		if (containerProperty != null)
		{
			res = containerProperty.getProperties().getProperty(propertyId);
			if (res != null)
				return res;
		}
		if (inherits && _template != null)
		{
			containerProperty = (ContainerProperty) _template.getProperty(containerPropertyId);
			if (containerProperty != null)
			{
				res = containerProperty.getProperties().getProperty(propertyId);
				if (res != null)
					return res;
			}
		}
		if (useDefaults)
			res = parentProps.getProperty(propertyId);
		return res;
	}


	public void setPointOne(PointF pointOne)
	{
		this.pointOne = pointOne;
	}
	public void setTemplate(ShapeTemplate template)
	{
		_template = template;
	}

	public void setBoxContainer(Drawer boxContainer)
	{
		this.boxContainer = boxContainer;
	}

	public void setBoxElement(DocumentBoxMaster boxElement)
	{
		this.boxElement = boxElement;
	}
	public void setCachedScale(float cachedScale)
	{
		this.cachedScale = cachedScale;
	}

	public int getPathIndex()
	{
		return pathIndex;
	}

	public ArrayList<Pair2<PdfPath, Integer>> getPathList()
	{
		return pathList;
	}

	public PointF getPointOne()
	{
		return pointOne;
	}

	public PointF getPointTwo()
	{
		return pointTwo;
	}

	public PointF getPointThree()
	{
		return pointThree;
	}

	public PointF getPointFour()
	{
		return pointFour;
	}

	public ShapeTemplate getTemplate()
	{
		return _template;
	}
	public boolean isEmbedded()
	{
		return _embedded;
	}
	public DocumentBoxMaster getBoxElement()
	{
		return boxElement;
	}

	public Drawer getBoxContainer()
	{
		return boxContainer;
	}
	public float getCachedScale() {
		return cachedScale;
	}

	/**
	 * Routes grouped ids to their container, for example 2203 goes to hundreds group 22, and
	 * handles a few flat ids specially. All other ids, including grouped ones outside 20 to 25,
	 * use the flat lookup at the end of the method.
	 */
	public Property findProperty(int propertyId, boolean inherits, boolean useDefaults)
	{
		// property groups are identified by the hundreds of the id
		switch(propertyId / 100)
		{
			case 25:
				return resolveProperty(propertyId, GraphicsProperties.extText, TextPathProperties.DEFAULT, inherits, useDefaults);
			case 22:
				return resolveProperty(propertyId, GraphicsProperties.textPath, FillProperties.DEFAULT, inherits, useDefaults);
			case 20:
				return resolveProperty(propertyId, GraphicsProperties.textBox, StrokeProperties.DEFAULT, inherits, useDefaults);
			case 21:
				return resolveProperty(propertyId, GraphicsProperties.path3d, PathProperties.defaults, inherits, useDefaults);
			case 24:
				return resolveProperty(propertyId, GraphicsProperties.extShape, ShadowProperties.defaults, inherits, useDefaults);
			case 23:
				return resolveProperty(propertyId, GraphicsProperties.shadowProps, ShapeStyleProperties.DEFAULT, inherits, useDefaults);
		}
		Property p;
		if (propertyId == GraphicsProperties.strokeEnabled)
		{
			ContainerProperty props = (ContainerProperty) getProperty(GraphicsProperties.textBox);
			p = props != null ? props.getProperties().getProperty(2017) : null;
			if (p != null)
				return p;
		}
		else if (propertyId == GraphicsProperties.filled)
		{
			ContainerProperty props = (ContainerProperty) getProperty(GraphicsProperties.textPath);
			p = props != null ? props.getProperties().getProperty(2212) : null;
			if (p != null)
				return p;
		}
		else if (propertyId == GraphicsProperties.strokeColor)
		{
			ContainerProperty props = (ContainerProperty) getProperty(GraphicsProperties.textPath);
			p = props != null ? props.getProperties().getProperty(2203) : null;
			if (p != null)
				return p;
		}
		else if (propertyId == GraphicsProperties.shadowEnabled)
		{
			ContainerProperty props = (ContainerProperty) getProperty(GraphicsProperties.textPath);
			p = props != null ? props.getProperties().getProperty(2213) : null;
			if (p != null)
				return p;
		}
		else if (propertyId == GraphicsProperties.pathList)
		{
			ContainerProperty props = (ContainerProperty) getProperty(GraphicsProperties.path3d);
			p = props != null ? props.getProperties().getProperty(2112) : null;
			if (p != null)
				return p;
		}
		else if (propertyId == GraphicsProperties.adjustments)
		{
			// Reads the shape's own adjustments through Element.getProperty, which avoids
			// recursing into this override.
			AdjustmentProperty props = (AdjustmentProperty) super.getProperty(GraphicsProperties.adjustments);
			p = props;
			if (p != null)
			{
				boolean useTemplates = inherits;
				if (!useTemplates || (_template == null))
					return p;
				AdjustmentProperty tp = (AdjustmentProperty) _template.getProperty(GraphicsProperties.adjustments);
				if (tp != null)
				{
					// Merges slot by slot, preferring this shape's value and using the template's
					// value for empty or missing slots. For example, own [empty, 10] and template
					// [5, 6, 7] give [5, 10, 7].
					int len1 = props.getAdjustmentCount();
					int len2 = tp.getAdjustmentCount();
					int[] adjs = new int[Math.max(len1, len2)];
					for (int i = 0; i < adjs.length; ++i)
						if (i < len1)
							if ((props.isEmpty(i)) && (i < len2))
								adjs[i] = tp.getAdjustment(i);
							else
								adjs[i] = props.getAdjustment(i);
						else
							adjs[i] = tp.getAdjustment(i);

					return new AdjustmentProperty(adjs, (byte) 0);
				}
			}
		}
		// Flat lookup: the shape's own value first, then the template's when inherits is set, then
		// GraphicsProperties.defaults when useDefaults is set.
		p = super.getProperty(propertyId);
		if (p != null)
			return p;
		if (inherits && _template != null)
		{
			p = _template.getProperty(propertyId);
			if (p != null)
				return p;
		}
		if (useDefaults)
			return GraphicsProperties.defaults.getProperty(propertyId);
		return null;
	}

	public void setPointTwo(PointF pointTwo)
	{
		this.pointTwo = pointTwo;
	}

	public void setPointThree(PointF pointThree)
	{
		this.pointThree = pointThree;
	}

	/**
	 * Drops the cached path list and the four points, so the next render has to rebuild them.
	 */
	public void clearPath()
	{
		pathList = null;
		pointOne = null;
		pointTwo = null;
		pointThree = null;
		pointFour = null;
	}



	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The template is cloned deeply. The transient cache fields are copied by reference, as
		// Object.clone copies them.
		Shape cl = (Shape)super.clone();

		if (_template != null)
			cl._template = (ShapeTemplate)_template.clone();
		else
			cl._template = null;

		return cl;
	}

	public void setPointFour(PointF pointFour)
	{
		this.pointFour = pointFour;
	}

	public void setEmbedded(boolean embedded)
	{
		_embedded = embedded;
	}

	public int getType()
	{
		return _type;
	}

	@Override
	public Property getProperty(int propertyId)
	{
		return findProperty(propertyId, true, true);
	}

	public void setPathIndex(int pathIndex)
	{
		this.pathIndex = pathIndex;
	}

	public void setPathList(ArrayList<Pair2<PdfPath, Integer>> pathList)
	{
		this.pathList = pathList;
	}

	public void setType(int type)
	{
		_type = type;
	}


	/**
	 * Without defaults, this returns null when neither the shape nor, if allowed, its template
	 * stores the id.
	 */
	public Property getPropertyInherited(int propertyId, boolean useTemplate)
	{
		return findProperty(propertyId, useTemplate, false);
	}
}
