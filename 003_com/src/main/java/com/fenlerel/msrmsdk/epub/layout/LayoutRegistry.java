/*
 * Holds at most one PageMetrics per LayoutType in an EnumMap, together with one margins object and
 * one text-settings object shared by all types; LayoutSpec reads all three.
 */
package com.fenlerel.msrmsdk.epub.layout;

import java.util.EnumMap;

public class LayoutRegistry  {

    private EnumMap<LayoutType, PageMetrics> layouts = new EnumMap<LayoutType, PageMetrics>(LayoutType.class);
    private Margins _margins;
    private TextSettings _textSettings;

    /**
     * Null when no metrics are stored for the type.
     */
    public PageMetrics getLayout(LayoutType spec) {
        return layouts.get(spec);
    }

    public TextSettings getTextSettings() {
        return _textSettings;
    }

    public boolean hasLayout(LayoutType layoutType) {
        return layouts.containsKey(layoutType);
    }

    public Margins getMargins() {
        return _margins;
    }

    /**
     * Replaces any metrics already stored for the type and returns the previous value, or null if
     * there was none.
     */
    public PageMetrics putLayout(PageMetrics layout, LayoutType spec) {
        return layouts.put(spec, layout);
    }

    public PageMetrics removeLayout(LayoutType spec) {
        return layouts.remove(spec);
    }
}
