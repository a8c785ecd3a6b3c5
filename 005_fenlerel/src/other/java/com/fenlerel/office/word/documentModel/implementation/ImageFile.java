/*
 * Serves an image file from disk as an IImageSource: each openStream call opens a new
 * FileInputStream, which the caller must close, and getMimeType returns the type given to the
 * constructor.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ImageFile
    implements IImageSource
{

    public ImageFile(File file, String mimeType)
    {
        _file = file;
        _mimeType = mimeType;
    }

    @Override
    public InputStream openStream()
    {
        try
        {
            return new FileInputStream(_file);
        }
        catch(Throwable e)
        {
            // A failure such as a missing file propagates as the original exception, unwrapped.
            // The throw statement satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    @Override
    public String getMimeType()
    {
        return _mimeType;
    }

    public ImageInfo getImageInfo()
    {
        return null;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

    private static final long serialVersionUID = -6988696555425839476L;
    private File _file;
    private String _mimeType;
}
