/*
 * Gives the style being read a new set for its drawing page properties and hands that set back to
 * be filled; styleSheet.createPropertySet decides the set's kind, so a style sheet subclass can
 * supply its own.
 */
package com.fenlerel.office.odf.styles.handlers;

import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleSheet;

/**
 * The style:drawing-page-properties of the style being read.
 */
public class DrawingPagePropertiesBase extends PropertyElementHandler {
    public DrawingPagePropertiesBase() {
        super("drawing-page-properties");
    }

    @Override
    protected PropertySet createProperties(StyleSheet styleSheet) {
        Style style = styleSheet.getCurrentStyle();
        // When no style is being read, null is returned and nothing is attached to any style.
        if (style == null) {
            return null;
        }
        PropertySet properties = styleSheet.createPropertySet();
        style.setDrawingPageProperties(properties);
        return properties;
    }
}
