/*
 * Wraps an image file on disk as a picture for the g base class, supplying its type code,
 * signature code, sizes and bytes on request. The constructor reads the pixel width and height at
 * once with a bounds-only decode, except for the metafile types. aop opens the file as a buffered
 * stream marked at its start so readers can rewind it. aoq and aor return sizes derived from the
 * size given at creation, and h writes one zero byte followed by the file contents for raster
 * types. create maps a MIME type to the type and signature codes, and sneakyThrow lets the
 * overrides pass checked exceptions through methods that do not declare them.
 */
package com.fenlerel.office.powerpoint;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.fenlerel.office.util.IOHelper;
import com.fenlerel.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hslf.cache.g;

public class PictureImage extends g
{
    /**
     * Stay 0 when the type is a metafile or the stream cannot be opened.
     */
    private int _width = 0;
    private int _height = 0;

    private int _type; // Type of this image
    private int signature; // Signature of this image
    private int _size; // Size of this image
    /**
     * Opened each time a stream is requested, so the file must stay in place for the life of this
     * object.
     */
    private File imageFile;

    protected PictureImage(File file, int type, int signature, int size,
            g ref)
    {
        super(ref);
        this.imageFile = file;
        _type = type;
        this.signature = signature;
        _size = size;
        // Runs inside the constructor, so the stream from bvj() is already opened and read during
        // create.
        decodeDimensions();
    }

    /**
     * Returns the type code passed to the constructor, which decides whether dimensions are
     * decoded and which branch aoq and h take.
     */
    @Override
    public short aom()
    {
        return (short) _type;
    }

    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }

    private void decodeDimensions()
    {
        // metafiles (EMF, WMF, PICT) are not decoded here
        if (aom() != 2 && aom() != 3 && aom() != 4)
        {
            InputStream instream;
            try
            {
                // If opening fails with an I/O error, the stack trace is printed and width and
                // height stay 0; any other exception is rethrown unchanged.
                instream = bvj();
            }
            catch (Exception e)
            {
                // bvj() passes I/O errors on undeclared
                if (!(e instanceof IOException))
                {
                    throw sneakyThrow(e);
                }
                e.printStackTrace();
                return;
            }
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels; if the
            // data cannot be decoded both are -1, and those values are stored.
            opt.inJustDecodeBounds = true;
            try
            {
                BitmapFactory.decodeStream(instream, null, opt);
            }
            finally
            {
                try
                {
                    instream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            _width = opt.outWidth;
            _height = opt.outHeight;
        }
        else
        {
            // Reached only for types 2, 3 and 4, which keep 0 by 0; with assertions off this
            // branch does nothing.
            assert false;
        }
    }

    @Override
    protected short aon()
    {
        return (short) signature;
    }

    /**
     * Reads the whole stream from bvj() into memory.
     */
    @Override
    protected byte[] aoo()
    {
        return IOHelper.readAllBytes(bvj());
    }

    @Override
    protected InputStream aop()
    {
        try
        {
            // The mark at position 0 with no effective limit lets a reader call reset and read the
            // file again from its start.
            BufferedInputStream inputStream = new RewindableInputStream(new FileInputStream(imageFile));
            inputStream.mark(Integer.MAX_VALUE);
            return inputStream;
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Casting to the unchecked type parameter lets a checked exception escape without a throws
     * clause; the return type only lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T
    {
        throw (T) ex;
    }

    static class RewindableInputStream extends BufferedInputStream
    {
        public RewindableInputStream(InputStream inputStream)
        {
            super(inputStream);
        }

        /**
         * Ignores readlimit so that reset back to the mark works no matter how many bytes were
         * read since.
         */
        @Override
        public synchronized void mark(int readlimit)
        {
            super.mark(Integer.MAX_VALUE); // to be sure it can always rewind
        }

        /**
         * Loops because a single BufferedInputStream.skip may skip fewer bytes than asked. When it
         * skips none, one read tells end of stream from a pause, so asking to skip 10 with 4 bytes
         * left returns 4.
         */
        @Override
        public long skip(long byteCount) throws IOException
        {
            long actualSkipped = 0;
            while (actualSkipped < byteCount)
            {
                long newlySkipped = super.skip(byteCount - actualSkipped);
                if (newlySkipped == 0)
                {
                    if (this.read() < 0)
                    {
                        return actualSkipped;
                    }
                    newlySkipped = 1;
                }
                actualSkipped += newlySkipped;
            }
            return actualSkipped;
        }
    }

    /**
     * For JPEG, PNG, DIB and GIF this is the stored size plus 17, so a 1000-byte image gives 1017;
     * other types give 0.
     */
    @Override
    protected int aoq()
    {
        int size = 0;
        switch (aom())
        {
            // JPEG, PNG, DIB, GIF
            case 5:
            case 6:
            case 7:
            case 8:
                size = _size + 16 + 1;
                break;
            default:
                assert false;
                break;
        }
        return size;
    }

    @Override
    protected int aor()
    {
        return _size;
    }

    /**
     * Writes a zero byte and then the whole image stream, returning the bytes written, for example
     * 1001 for a 1000-byte file; any failure is rethrown unchecked.
     */
    @Override
    protected int h(OutputStream out)
    {
        int size = 0;
        try
        {
            switch (aom())
            {
                // JPEG, PNG, DIB, GIF
                case 5:
                case 6:
                case 7:
                case 8:
                    out.write(0);
                    try (InputStream in = bvj())
                    {
                        size = 1 + (int) StreamUtils.copy(in, out);
                    }
                    break;
                default:
                    assert false;
                    break;
            }
            return size;
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * mime must be non-null; only JPEG, PNG and GIF pass.
     */
    public static boolean isSupportedImageMime(String mime)
    {
        return mime.equals("image/jpeg")
                || mime.equals("image/png")
                || mime.equals("image/gif");
    }

    /**
     * Returns null and logs a warning for any MIME type not listed; size is kept as given and not
     * checked against the file.
     */
    public static PictureImage create(File file, String mime, int size, g ref)
    {
        PictureImage image = null;
        if (mime.equals("image/x-wm"))
        {
            image = new PictureImage(file, 3, 8544, size, ref);
        }
        else if (mime.equals("image/x-emf"))
        {
            image = new PictureImage(file, 2, 15680, size, ref);
        }
        else if (mime.equals("image/jpeg"))
        {
            image = new PictureImage(file, 5, 18080, size, ref);
        }
        else if (mime.equals("image/png"))
        {
            image = new PictureImage(file, 6, 28160, size, ref);
        }
        else if (mime.equals("image/pict"))
        {
            image = new PictureImage(file, 4, 21552, size, ref);
        }
        else if (mime.equals("image/dib"))
        {
            image = new PictureImage(file, 7, 31360, size, ref);
        }
        else if (mime.equals("image/gif"))
        {
            image = new PictureImage(file, 8, 28160, size, ref);
        }
        if (image == null)
        {
            Log.w("PowerPoint", "Problem reading picture: image type " + mime);
        }
        return image;
    }
}
