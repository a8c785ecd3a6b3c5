/*
 * Holds an image's width, height and MIME type, read from its bounds by the loader.
 */
package com.fenlerel.office.image;

public class ImageInfo {
    public int w;
    public int height;

    public String mimeType;

    public ImageInfo(int width, int height, String mimeType) {
        this.w = width;
        this.height = height;
        this.mimeType = mimeType;
    }

}
