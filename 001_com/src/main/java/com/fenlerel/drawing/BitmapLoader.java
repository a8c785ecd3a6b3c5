/*
 * Turns an image stream into a Bitmap, choosing the decoder by metaFileType: 2 and 3 go through
 * MetafileConverter, 4 through PictDecoder, and anything else through BitmapFactory. decode
 * renders once at the given size. decodeScaled picks a size close to a minimum, caps plain bitmaps
 * at a pixel budget tied to scale, and retries at smaller sizes when memory runs out. Those
 * retries rewind with in.reset(), so the caller must hand over a stream that supports mark and
 * reset and is marked at the image start; if the reset fails, the error is caught and null comes
 * back.
 */
package com.fenlerel.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.fenlerel.mfconverter.MetafileConverter;
import com.fenlerel.mfconverter.render.RenderOptions;
import com.fenlerel.pictFormat.PictDecoder;

import java.io.InputStream;

public class BitmapLoader {
    public static Bitmap decode(InputStream in, int metaFileType, Rect size, RenderOptions renderOptions) {
        Bitmap bitmap;
        if (metaFileType == 2 || metaFileType == 3) {
            MetafileConverter converter = new MetafileConverter(in);
            // Only the metafile path can fill in a missing size; type 4 calls size.width()
            // directly and so needs a non-null size.
            if (size == null) {
                size = converter.getBounds();
            }
            bitmap = converter.toBitmap(size.width(), size.height(), renderOptions);
        } else if (metaFileType == 4) {
            bitmap = PictDecoder.decode(in, size.width(), size.height());
        } else {
            // size is not used here; BitmapFactory decodes the image at its own dimensions.
            bitmap = BitmapFactory.decodeStream(in);
        }
        return bitmap;
    }

    public static Bitmap decodeScaled(InputStream in, int metaFileType, Rect minsize, RenderOptions renderOptions, float scale) {
        int sampleSize = 1;
        Bitmap bitmap = null;
        if (metaFileType == 2 || metaFileType == 3) {
            try {
                MetafileConverter converter = new MetafileConverter(in);
                Rect bounds = converter.getBounds();
                int fullWidth = bounds.width();
                int fullHeight = bounds.height();
                if (fullWidth <= 0) {
                    fullWidth = minsize.width();
                }
                if (fullHeight <= 0) {
                    fullHeight = minsize.height();
                }
                int width = fullWidth;
                int height = fullHeight;
                // The image is downscaled only when both sides exceed minsize, and the integer
                // ratio keeps the result at or above minsize: bounds 1000x800 with minsize 300x200
                // give sampleSize min(3, 4) = 3, so 333x266.
                if (fullWidth > minsize.width() && fullHeight > minsize.height()) {
                    sampleSize = Math.min(fullWidth / minsize.width(), fullHeight / minsize.height());
                    width = fullWidth / sampleSize;
                    height = fullHeight / sampleSize;
                }
                // On out of memory, retry at a smaller size
                while (bitmap == null && width > 0 && height > 0) {
                    try {
                        bitmap = converter.toBitmap(width, height, renderOptions);
                        if (bitmap == null) {
                            // A null render counts as final and is not retried.
                            break;
                        }
                    } catch (OutOfMemoryError e) {
                        bitmap = null;
                    }
                    // After an out-of-memory error the divisor grows by one: from 3 the next try
                    // is 1000/4 by 800/4, 250x200. The loop stops once either side reaches 0.
                    if (bitmap == null) {
                        sampleSize++;
                        width = fullWidth / sampleSize;
                        height = fullHeight / sampleSize;
                        in.reset();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (metaFileType == 4) {
            try {
                int width = minsize.width();
                int height = minsize.height();
                // i divides minsize and starts at 1, so the first try is at minsize itself.
                int i = 1;
                while (bitmap == null && width > 0 && height > 0) {
                    try {
                        bitmap = PictDecoder.decode(in, width, height);
                        if (bitmap == null) {
                            break;
                        }
                    } catch (OutOfMemoryError e) {
                        bitmap = null;
                    }
                    if (bitmap == null) {
                        i++;
                        // With minsize 400x300 the retries go to 200x150, then 133x100, and so on.
                        width = minsize.width() / i;
                        height = minsize.height() / i;
                        in.reset();
                    }
                }
                return bitmap;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This pass reads only the header dimensions and returns no bitmap, but it
                // consumes part of the stream, which is why the decode loop resets before each
                // try.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                int outWidth = options.outWidth;
                int outHeight = options.outHeight;
                // BitmapFactory leaves -1 when it cannot read a dimension, and minsize stands in
                // so that the sizing arithmetic still works.
                if (outWidth == -1) {
                    outWidth = minsize.width();
                }
                if (outHeight == -1) {
                    outHeight = minsize.height();
                }
                int width = outWidth;
                int height = outHeight;
                if (outWidth > minsize.width() && outHeight > minsize.height()) {
                    sampleSize = Math.min(outWidth / minsize.width(), outHeight / minsize.height());
                    width = outWidth / sampleSize;
                    height = outHeight / sampleSize;
                }
                // The budget grows with the square of scale: 1048576 pixels at scale 1, 2359296 at
                // 1.5. A 4000x3000 image with minsize 1000x1000 starts at sampleSize 3 (1333x1000,
                // over budget at scale 1), and the loop below moves it to 4 (1000x750).
                int maxPixels = (int) ((1048576.0f * scale) * scale);
                while (width * height > maxPixels) {
                    sampleSize++;
                    width = outWidth / sampleSize;
                    height = outHeight / sampleSize;
                }
                // width and height here only steer the loop; the size actually decoded comes from
                // inSampleSize.
                while (bitmap == null && width > 0 && height > 0) {
                    options.inSampleSize = sampleSize;
                    options.inJustDecodeBounds = false;
                    in.reset();
                    try {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                        if (bitmap == null) {
                            break;
                        }
                    } catch (OutOfMemoryError e) {
                        bitmap = null;
                    }
                    // This also runs after a successful decode, but the loop then ends because
                    // bitmap is set.
                    sampleSize++;
                    width = outWidth / sampleSize;
                    height = outHeight / sampleSize;
                }
                return bitmap;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Every exception caught above happens while bitmap is still null, so those paths return
        // null. The metafile path returns its result here.
        return bitmap;
    }
}
