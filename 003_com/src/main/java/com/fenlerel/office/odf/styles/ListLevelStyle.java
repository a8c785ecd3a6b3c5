/*
 * Describes one level of a list style: whether its marker is a bullet, an image or a number, fixed
 * at construction, plus a level property set and a text property set that stay null until their
 * setters are called.
 */
package com.fenlerel.office.odf.styles;

public class ListLevelStyle  extends PropertySet {

    public enum Type {
        BULLET,
        IMAGE,
        NUMBER,
    }

    private Type type;
    private PropertySet properties;
    private ParagraphPropertySet textProperties;

    public ListLevelStyle(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public PropertySet getLevelProperties() {
        return properties;
    }

    public void setLevelProperties(PropertySet properties) {
        this.properties = properties;
    }

    public ParagraphPropertySet getTextProperties() {
        return textProperties;
    }

    public void setTextProperties(ParagraphPropertySet textProperties) {
        this.textProperties = textProperties;
    }
}
