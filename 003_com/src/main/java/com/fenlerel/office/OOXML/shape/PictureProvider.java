package com.fenlerel.office.OOXML.shape;

import org.apache.poi.hslf.c.a;

/**
 * Where the picture handlers of a part find a picture: by the part's relationship id (r:embed)
 * or by its path in the package.
 */
public interface PictureProvider {
    a findByRelId(String relId);

    a findByPath(String path);
}
