package com.fenlerel.office.odf.styles;

/**
 * A named image for filling areas (draw:fill-image): where the image data is, as its xlink:href.
 */
public class FillImage extends PropertySet {
    private final String name;
    private final String url;

    public FillImage(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
