/*
 * Gives the style being read a new set for its graphic properties and returns that set to be
 * filled; the kind of set comes from styleSheet.createPropertySet.
 */
package com.fenlerel.office.odf.styles.handlers;

import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleSheet;

/**
 * The style:graphic-properties of the style being read.
 */
public class GraphicPropertiesBase extends PropertyElementHandler {
    public GraphicPropertiesBase() {
        super("graphic-properties");
    }

    @Override
    protected PropertySet createProperties(StyleSheet styleSheet) {
        Style style = styleSheet.getCurrentStyle();
        // With no style being read, null is returned and nothing is attached.
        if (style == null) {
            return null;
        }
        PropertySet properties = styleSheet.createPropertySet();
        // A second graphic-properties element on the same style replaces the first set.
        style.setGraphicProperties(properties);
        return properties;
    }
}
