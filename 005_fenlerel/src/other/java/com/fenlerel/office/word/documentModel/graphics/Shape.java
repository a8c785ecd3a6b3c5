/*
 * A document shape whose properties resolve in layers: the value stored on the shape, then a
 * ShapeTemplate it may reference, then built-in default tables. getPropertyInternal is the core
 * lookup. Ids from 2000 to 2599 are read from inside container properties through
 * getContainedProperty, which calls back into getPropertyInternal to fetch the container. A few
 * single ids are first looked for inside a container before the plain lookup runs. Two flags
 * decide whether the template and the defaults take part. Besides the serialized type, template
 * and embedded flag, the shape carries transient view and path state that outside code sets
 * through plain setters.
 */
package com.fenlerel.office.word.documentModel.graphics;

import android.graphics.PointF;

import com.fenlerel.office.pdfExport.PdfPath2;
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
import com.fenlerel.office.word.view.BoxMaster.BoxDrawer;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxTree;
import com.fenlerel.util.Pair2;

import java.util.ArrayList;

public class Shape extends Element {
    private static final long serialVersionUID = -3514597218221707107L;
    /**
     * Set by the constructor or setType; ShapeTemplate fixes it at 8.
     */
    protected int _type;
    /**
     * Fallback for compatible lookups, used when the shape has no value of its own; clone gives
     * each copy its own instance.
     */
    protected ShapeTemplate _template;
    protected boolean _embedded = false;
    /**
     * Starts at Integer.MIN_VALUE until setZOrder is called; being transient, it reads 0 after
     * deserialization because field initializers are not rerun.
     */
    transient int zOrder = Integer.MIN_VALUE;

    /**
     * Starts as -Integer.MAX_VALUE widened to float, about -2.1e9, until setZoom; it also reads 0
     * after deserialization.
     */
    transient float zoom = -Integer.MAX_VALUE;
    /**
     * Attached view objects, set only through their setters and never serialized.
     */
    protected transient DocumentBoxTree textBoxes = null;
    protected transient BoxDrawer boxMaster = null;

    /**
     * Cached path geometry, not serialized; clearPath resets the list and all four points
     * together.
     */
    protected transient ArrayList<Pair2<PdfPath2, Integer>> pathSegments = null;
    protected transient PointF pathPoint1;
    protected transient PointF pathPoint2;
    protected transient PointF pathPoint3;
    protected transient PointF pathPoint4;

    public Shape()
    {
    }

    public Shape(int type)
    {
        _type = type;
    }

    /**
     * Full resolution: own value, then the template, then the built-in defaults.
     */
    @Override
    public Property getProperty(int propertyId)
    {
        return getPropertyInternal(propertyId, true, true);
    }

    /**
     * Same as the one-argument form but never falls back to built-in defaults; compatible controls
     * the template fallback.
     */
    public Property getProperty(int propertyId, boolean compatible)
    {
        return getPropertyInternal(propertyId, compatible, false);
    }

    /**
     * Ids are routed by their hundreds: for example id 2150 gives 2150 / 100 = 21 and is read from
     * inside the textboxProps container, while any id outside 2000–2599 goes to the default
     * branch.
     */
    public Property getPropertyInternal(int propertyId, boolean compatible, boolean fromTemplate)
    {
        Property result;

        switch(propertyId / 100)
        {
        case 20:
            result = getContainedProperty(propertyId, GraphicsProperties.fillProps, StrokeProperties.DEFAULT, compatible, fromTemplate);
            break;
        case 21:
            result = getContainedProperty(propertyId, GraphicsProperties.textboxProps, PathProperties.DEFAULT, compatible, fromTemplate);
            break;
        case 22:
            result = getContainedProperty(propertyId, GraphicsProperties.strokeProps, FillProperties.defaults, compatible, fromTemplate);
            break;
        case 23:
            result = getContainedProperty(propertyId, GraphicsProperties.shadowProps, ShapeStyleProperties.DEFAULT, compatible, fromTemplate);
            break;
        case 24:
            result = getContainedProperty(propertyId, GraphicsProperties.extraProps, ShadowProperties.DEFAULT, compatible, fromTemplate);
            break;
        case 25:
            result = getContainedProperty(propertyId, GraphicsProperties.wrapProps, TextPathProperties.DEFAULT, compatible, fromTemplate);
            break;
        default:
            // Properties stored inside a container are looked up there first; if not found, the plain lookup below is used
            if (propertyId == GraphicsProperties.fillColor)
            {
                // The container is fetched with getProperty, so its template and default fallbacks
                // apply whatever flags the caller passed; the fixed inner id counts only if it is
                // explicitly set there.
                ContainerProperty fillProps = (ContainerProperty) getProperty(GraphicsProperties.fillProps);
                result = (fillProps == null) ? null : fillProps.getProperties().getPropertyIfSet(2000);
                if (result != null)
                {
                    break;
                }
            }
            else if (propertyId == GraphicsProperties.lineWidth)
            {
                ContainerProperty fillProps = (ContainerProperty) getProperty(GraphicsProperties.fillProps);
                result = (fillProps == null) ? null : fillProps.getProperties().getPropertyIfSet(2024);
                if (result != null)
                {
                    break;
                }
            }
            else if (propertyId == GraphicsProperties.filled)
            {
                ContainerProperty fillProps = (ContainerProperty) getProperty(GraphicsProperties.fillProps);
                result = (fillProps == null) ? null : fillProps.getProperties().getPropertyIfSet(2017);
                if (result != null)
                {
                    break;
                }
            }
            else if (propertyId == GraphicsProperties.stroked)
            {
                ContainerProperty strokeProps = (ContainerProperty) getProperty(GraphicsProperties.strokeProps);
                result = (strokeProps == null) ? null : strokeProps.getProperties().getPropertyIfSet(2212);
                if (result != null)
                {
                    break;
                }
            }
            else if (propertyId == GraphicsProperties.strokeColor)
            {
                ContainerProperty strokeProps = (ContainerProperty) getProperty(GraphicsProperties.strokeProps);
                result = (strokeProps == null) ? null : strokeProps.getProperties().getPropertyIfSet(2203);
                if (result != null)
                {
                    break;
                }
            }
            else if (propertyId == GraphicsProperties.opacity)
            {
                ContainerProperty strokeProps = (ContainerProperty) getProperty(GraphicsProperties.strokeProps);
                result = (strokeProps == null) ? null : strokeProps.getProperties().getPropertyIfSet(2213);
                if (result != null)
                {
                    break;
                }
            }
            else if (propertyId == GraphicsProperties.textPathList)
            {
                ContainerProperty textStrProps = (ContainerProperty) getProperty(GraphicsProperties.textboxProps);
                result = (textStrProps == null) ? null : textStrProps.getProperties().getPropertyIfSet(2112);
                if (result != null)
                {
                    break;
                }
            }
            else if (propertyId == GraphicsProperties.adjustments)
            {
                // With compatible set and a template present, own adjustments merge slot by slot
                // with the template's: own count 3 with slot 1 empty and template count 5 yields 5
                // values, with slots 0 and 2 from the shape and slots 1, 3 and 4 from the
                // template.
                result = super.getProperty(propertyId);

                if (result != null)
                {
                    if (!compatible || (_template == null))
                    {
                        break;
                    }

                    AdjustmentProperty otherAdjust = (AdjustmentProperty) _template.getProperty(propertyId);
                    if (otherAdjust != null)
                    {
                        AdjustmentProperty adjustProp = (AdjustmentProperty) result;
                        int count = adjustProp.getAdjustmentCount();
                        int otherCount = otherAdjust.getAdjustmentCount();
                        int[] values = new int[Math.max(count, otherCount)];
                        for (int i = 0; i < values.length; ++i)
                        {
                            values[i] = (i < count) ? (adjustProp.isEmpty(i) && (i < otherCount) ? otherAdjust.getAdjustment(i) : adjustProp.getAdjustment(i)) : otherAdjust.getAdjustment(i);
                        }

                        // The merged array goes into a new property, so the property stored on the
                        // shape is not altered.
                        result = new AdjustmentProperty(values, (byte) 0);
                        break;
                    }
                }
            }

            // Reached by default-branch ids whose container lookup found nothing and by
            // adjustments that had no template value to merge.
            result = super.getProperty(propertyId);
            if ((result == null) && compatible && (_template != null))
            {
                // The template resolves through its own getProperty, so its answer already
                // includes its own template and the built-in defaults.
                result = _template.getProperty(propertyId);
                if (result != null)
                {
                    break;
                }
            }

            // Built-in defaults are used only when the caller asked for them.
            if ((result == null) && fromTemplate)
            {
                result = GraphicsProperties.DEFAULT.getPropertyIfSet(propertyId);
            }
            break;
        }

        return result;
    }

    /**
     * Search order: the shape's container resolved with the caller's flags, then the template's
     * container, then the group's default set only if fromTemplate; a value counts only if
     * explicitly set inside the container.
     */
    private Property getContainedProperty(int propertyId, int containerPropertyId, HashMapElementProperties defaults, boolean compatible, boolean fromTemplate)
    {
        ContainerProperty containerProp = (ContainerProperty) getPropertyInternal(containerPropertyId, compatible, fromTemplate);
        Property result;
        if (containerProp != null)
        {
            result = containerProp.getProperties().getPropertyIfSet(propertyId);
            if (result != null)
            {
                return result;
            }
        }

        if (compatible && (_template != null))
        {
            containerProp = (ContainerProperty) _template.getProperty(containerPropertyId);
            if (containerProp != null)
            {
                result = containerProp.getProperties().getPropertyIfSet(propertyId);
                if (result != null)
                {
                    return result;
                }
            }
        }

        return fromTemplate ? defaults.getPropertyIfSet(propertyId) : null;
    }

    public int getType()
    {
        return _type;
    }

    public void setType(int type)
    {
        _type = type;
    }

    /**
     * Replaces the fallback used by compatible lookups; null turns template fallback off.
     */
    public void setTemplate(ShapeTemplate templ)
    {
        _template = templ;
    }

    public ShapeTemplate getTemplate()
    {
        return _template;
    }

    public boolean isEmbedded()
    {
        return _embedded;
    }

    public void setEmbedded(boolean embedded)
    {
        _embedded = embedded;
    }

    public void setTextBoxes(DocumentBoxTree textBoxes)
    {
        this.textBoxes = textBoxes;
    }

    public DocumentBoxTree getTextBoxes()
    {
        return textBoxes;
    }

    public void setBoxMaster(BoxDrawer boxMaster)
    {
        this.boxMaster = boxMaster;
    }

    public BoxDrawer getBoxMaster()
    {
        return boxMaster;
    }

    public void setZoom(float value)
    {
        zoom = value;
    }

    public float getZoom()
    {
        return zoom;
    }

    public void setZOrder(int zOrder)
    {
        this.zOrder = zOrder;
    }

    public int getZOrder()
    {
        return zOrder;
    }

    /**
     * The template is cloned too, so changes to the copy's template do not reach the source
     * shape's template.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        Shape result = (Shape) super.clone();
        if (_template != null)
            result._template = (ShapeTemplate) _template.clone();
        else
            result._template = null;

        return result;
    }

    public ArrayList<Pair2<PdfPath2, Integer>> getPathSegments()
    {
        return pathSegments;
    }

    public void setPathSegments(ArrayList<Pair2<PdfPath2, Integer>> pathSegments)
    {
        this.pathSegments = pathSegments;
    }

    public PointF getPathPoint1()
    {
        return pathPoint1;
    }

    public void setPathPoint1(PointF pathPoint1)
    {
        this.pathPoint1 = pathPoint1;
    }

    public PointF getPathPoint2()
    {
        return pathPoint2;
    }

    public void setPathPoint2(PointF pathPoint2)
    {
        this.pathPoint2 = pathPoint2;
    }

    public PointF getPathPoint3()
    {
        return pathPoint3;
    }

    public void setPathPoint3(PointF pathPoint3)
    {
        this.pathPoint3 = pathPoint3;
    }

    public PointF getPathPoint4()
    {
        return pathPoint4;
    }

    public void setPathPoint4(PointF pathPoint4)
    {
        this.pathPoint4 = pathPoint4;
    }

    /**
     * Path getters return null after this until new path data is set.
     */
    public void clearPath()
    {
        pathSegments= null;
        pathPoint1 = pathPoint2 = pathPoint3 = pathPoint4 = null;
    }
}
