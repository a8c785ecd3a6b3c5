/*
 * Base class for laid-out graphic elements; it holds their properties object and reads single
 * values from it.
 */
package com.fenlerel.office.word.documentModel.graphics;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.Property;

import java.io.Serializable;

/**
 * Represents base class for drawing and shape
 * that can be laid out.
 */
public abstract class Element implements Serializable, Cloneable
{
    protected ElementProperties _properties;
    private static final long serialVersionUID = -503161224463333971L;

    public void setProperties(ElementProperties props)
    {
        _properties = props;
    }

    public ElementProperties getProperties()
    {
        return _properties;
    }

    public Property getProperty(int id)
    {
        // Returns null both when no properties object is set and when the key is unset.
        return _properties == null ? null : _properties.getPropertyIfSet(id);
    }

    public boolean isLayoutVisible()
    {
        // Every element counts as visible for layout unless a subclass overrides this.
        return true;
    }

    public Object clone() throws CloneNotSupportedException
    {
        Object result = super.clone();
        Element element = (Element)result;
        if (_properties != null)
        {
            // The clone gets the object returned by copy() instead of sharing the original's
            // reference, so later putProperty calls on one need not reach the other.
            element._properties = _properties.copy();
        }
        else
        {
            element._properties = null;
        }

        return result;
    }

}
