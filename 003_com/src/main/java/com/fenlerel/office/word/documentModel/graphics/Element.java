/*
 * Provides the base for document graphics elements, holding one ElementProperties set that
 * subclasses read through getProperty. getProperty returns null when no properties are attached.
 * clone gives the copy its own properties through copy(), so edits to one element's properties
 * don't affect the clone.
 */
package com.fenlerel.office.word.documentModel.graphics;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.Property;

import java.io.Serializable;

public abstract class Element implements Serializable, Cloneable
{
	private static final long serialVersionUID = -503161224463333971L;


	protected ElementProperties _properties;


	public Element()
	{
	}


	public void setProperties(ElementProperties properties)
	{
		_properties = properties;
	}


	public ElementProperties getProperties()
	{
		return _properties;
	}


	public boolean isRenderable()
	{
		return true;
	}


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Element cl = (Element)super.clone();

		if (_properties != null)
			cl._properties = _properties.copy();
		else
			cl._properties = null;

		return cl;
	}

	public Property getProperty(int propertyId)
	{
		return _properties == null ? null : _properties.getProperty(propertyId);
	}
}
