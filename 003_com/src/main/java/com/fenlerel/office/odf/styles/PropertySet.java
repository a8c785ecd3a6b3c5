package com.fenlerel.office.odf.styles;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of one ODF style element (or of one of its property elements), by property.
 * The map stays null until a property is set.
 */
public class PropertySet {
    protected Map<StyleProperty, String> _properties;

    /**
     * Replaces the properties with a copy of the given ones.
     */
    public void setProperties(Map<StyleProperty, String> properties) {
        _properties = properties == null ? null : new HashMap<StyleProperty, String>(properties);
    }

    /**
     * Adds the given properties; a property already set takes the new value.
     */
    public void addProperties(Map<StyleProperty, String> properties) {
        if (_properties == null) {
            _properties = new HashMap<StyleProperty, String>();
        }
        _properties.putAll(properties);
    }

    public void setProperty(StyleProperty property, String value) {
        if (_properties == null) {
            _properties = new HashMap<StyleProperty, String>();
        }
        _properties.put(property, value);
    }

    /**
     * The value of the property, or null when it is not set.
     */
    public String getProperty(StyleProperty property) {
        return _properties == null ? null : _properties.get(property);
    }

    public boolean isEmpty() {
        return _properties == null || _properties.isEmpty();
    }
}
