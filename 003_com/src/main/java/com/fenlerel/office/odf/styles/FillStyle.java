package com.fenlerel.office.odf.styles;

import java.util.HashMap;

/**
 * The named fills and line dashes of a document (draw:fill-image, draw:gradient,
 * draw:stroke-dash), which graphic styles refer to by name. Gradients and dashes are kept as the
 * attributes of their elements, under their draw:name.
 */
public class FillStyle {
    private final HashMap<String, FillImage> fillImages = new HashMap<String, FillImage>();
    private final HashMap<String, PropertySet> gradients = new HashMap<String, PropertySet>();
    private final HashMap<String, PropertySet> strokeDashes = new HashMap<String, PropertySet>();

    public void addFillImage(FillImage image) {
        fillImages.put(image.getName(), image);
    }

    public void addGradient(PropertySet gradient) {
        gradients.put(gradient.getProperty(StyleProperty.NAME), gradient);
    }

    public void addStrokeDash(PropertySet strokeDash) {
        strokeDashes.put(strokeDash.getProperty(StyleProperty.NAME), strokeDash);
    }

    public FillImage getFillImage(String name) {
        return fillImages.get(name);
    }

    public PropertySet getGradient(String name) {
        return gradients.get(name);
    }

    public PropertySet getStrokeDash(String name) {
        return strokeDashes.get(name);
    }
}
