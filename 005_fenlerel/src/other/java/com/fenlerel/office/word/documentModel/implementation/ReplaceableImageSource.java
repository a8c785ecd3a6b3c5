/*
 * Image source that delegates to an inner IImageSource. The inner source can be swapped through
 * package-private setSource, so holders of this wrapper see the new image without being replaced.
 * Without an inner source, the MIME type and stream are null, and getImageInfo always returns
 * null.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;

import java.io.InputStream;

public class ReplaceableImageSource implements IImageSource
{
    private static final long serialVersionUID = -4846803326803979315L;

    IImageSource _source;

    public ReplaceableImageSource(IImageSource source)
    {
        _source = source;
    }

    @Override
    public String getMimeType()
    {
        return _source != null ? _source.getMimeType() : null;
    }

    @Override
    public InputStream getInputStream()
    {
        return _source != null ? _source.getInputStream() : null;
    }

    void setSource(IImageSource source)
    {
        _source = source;
    }

    public IImageSource getSource()
    {
        return _source;
    }

    public ImageInfo getImageInfo()
    {
        return null;
    }
}
