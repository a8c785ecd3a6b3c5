package com.fenlerel.office.OOXML.shape;

/**
 * Where the handlers of a part find a picture of the package: by the part's relationship id
 * (r:embed) or by its path in the package.
 */
public interface ImageProvider
{
    ImageData getImageByRelId(String relId);

    ImageData getImageByPath(String path);
}
