/*
 * Decodes an image stream into a Bitmap, picking a decoder by an integer format type: the metafile
 * converter for types 2 and 3, the PICT decoder for 4, and BitmapFactory for any other value.
 * decode sizes the output against a target rectangle and retries at smaller sizes after an
 * OutOfMemoryError, rewinding the stream before each retry. decodeSimple makes a single attempt at
 * a fixed size.
 */
package com.fenlerel.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.fenlerel.mfconverter.EmfConverter;
import com.fenlerel.mfconverter.callback.DecodeCallback;
import com.fenlerel.pictFormat.PictDecoder;

import java.io.InputStream;

public class BitmapDecoder {
    
    // format types 2 and 3 are metafiles, 4 is PICT, anything else goes to BitmapFactory
    public static Bitmap decode(final InputStream pictInputStream, final int formatType, final Rect scaleArea, DecodeCallback callback2) {
        // Any Throwable in this branch, including an IOException from reset, is printed, and the
        // method then returns null at the end.
        if ((formatType == 2) || (formatType == 3)) {
            try {
                final EmfConverter cvtr = new EmfConverter(pictInputStream);
                
                Rect bounds = cvtr.getBounds();
                int fullWidth = bounds.width();
                int fullHeight = bounds.height();
                
                // A non-positive bound from the converter falls back to the target area's size on
                // that axis.
                if (fullWidth <= 0) {
                    fullWidth = scaleArea.width();
                }
                
                if (fullHeight <= 0) {
                    fullHeight = scaleArea.height();
                }
                
                int scaleWidth = fullWidth;
                int scaleHeight = fullHeight;
                int radicey = 1;

                // Shrinks only when both axes exceed the area, dividing by the smaller
                // whole-number ratio so the result stays at least as large as the area; e.g.
                // 3000x2000 into 1000x800 gives min(3, 2) = 2, so 1500x1000.
                if ((fullWidth > scaleArea.width()) && (fullHeight > scaleArea.height())) {
                    
                    /** scale down to roughly the size of the target area **/
                    
                    radicey = Math.min(fullWidth / scaleArea.width(), fullHeight / scaleArea.height());
                    
                    scaleWidth = fullWidth / radicey;
                    scaleHeight = fullHeight / radicey;
                    
                }
                
                
                /** first of all create a bitmap as big as possible **/
                Bitmap bmp = null;
                
                // Each pass tries the current size. A null result returns at once, but an
                // OutOfMemoryError is swallowed so the size can shrink. The loop ends with null
                // once either size reaches 0.
                while ((bmp == null) && (scaleWidth > 0) && (scaleHeight > 0)) {    
                    try {
                        bmp = cvtr.convert(scaleWidth, scaleHeight , callback2);
                        if (bmp == null) {
                            return null;
                        }
                    }
                    catch (OutOfMemoryError e) {
                    }
                    
                    if (bmp == null) { /** shrink the bitmap and try again **/
                        radicey++;
                        scaleWidth = fullWidth / radicey;
                        scaleHeight = fullHeight / radicey;
                        
                        // Rewinds the stream for the next attempt; reset throws IOException on a
                        // stream without mark support, and that ends in the outer catch.
                        pictInputStream.reset();
                    }
                }
                
                return bmp;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (formatType == 4) {
            try {
                // PICT output starts at the area's size, not the image's own size, and each retry
                // divides the area by the next integer: 1/2, then 1/3, and so on.
                int scaleWidth = scaleArea.width();
                int scaleHeight = scaleArea.height();      
                
                int radicey = 1;                
              
                /** first of all create a bitmap as big as possible **/
                Bitmap bmp = null;
                
                while ((bmp == null) && (scaleWidth > 0) && (scaleHeight > 0)) {    
                    try {
                        bmp = PictDecoder.decodeBitmap(pictInputStream, scaleWidth, scaleHeight);
                        if (bmp == null) {
                            return null;
                        }
                    }
                    catch (OutOfMemoryError e) {
                    }
                    
                    if (bmp == null) { /** shrink the bitmap and try again **/
                        radicey++;
                        scaleWidth = scaleArea.width() / radicey;
                        scaleHeight = scaleArea.height() / radicey;
                        
                        pictInputStream.reset();
                    }
                }
                
                return bmp;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;                
                // Bounds-only pass: reads the header to fill outWidth and outHeight without
                // allocating pixels; both are -1 when the stream can't be decoded.
                BitmapFactory.decodeStream(pictInputStream, null, opts);
                
                int fullWidth = opts.outWidth;
                int fullHeight = opts.outHeight;      
                
                if (fullWidth == -1) fullWidth = scaleArea.width();
                if (fullHeight == -1) fullHeight = scaleArea.height();
                
                int scaleWidth = fullWidth;
                int scaleHeight = fullHeight;
                int radicey = 1;                

                if ((fullWidth > scaleArea.width()) && (fullHeight > scaleArea.height())) {
                    
                    radicey = Math.min(fullWidth / scaleArea.width(), fullHeight / scaleArea.height());
                    
                    scaleWidth = fullWidth / radicey;
                    scaleHeight = fullHeight / radicey;
                    
                }
                
                /** shrink the bitmap if it is too big **/
                while ((scaleWidth * scaleHeight) > (1024*1024)) {
                    // Caps the pixel count at 1024*1024; e.g. 2000x1500 inside a 3000x3000 area
                    // skips the first shrink, has 3,000,000 pixels, and divisor 2 gives 1000x750 =
                    // 750,000.
                    ++radicey;
                    scaleWidth = fullWidth / radicey;
                    scaleHeight = fullHeight / radicey;
                }
                
                
                /** first of all create a bitmap as big as possible **/
                Bitmap bmp = null;
                
                while ((bmp == null) && (scaleWidth > 0) && (scaleHeight > 0)) {    
                    // Only the divisor reaches the decoder, as inSampleSize; scaleWidth and
                    // scaleHeight only decide when the loop stops.
                    opts.inSampleSize = radicey;
                    opts.inJustDecodeBounds = false;
                    // Reset is needed even before the first decode, because the bounds pass
                    // already read from the stream.
                    pictInputStream.reset();
                    try {
                        bmp = BitmapFactory.decodeStream(pictInputStream, null, opts);
                        if (bmp == null) {
                            return null;
                        }
                    }
                    catch (OutOfMemoryError e) {
                    }
                    
                    /** shrink the bitmap and try again **/
                    radicey++;
                    // The divisor grows after every pass, but the loop condition stops as soon as
                    // a bitmap exists.
                    scaleWidth = fullWidth / radicey;
                    scaleHeight = fullHeight / radicey;                        
                }
                
                return bmp;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        
        
        return null;
    }
    
    
    /**
     * Makes one attempt with no memory retry, so an OutOfMemoryError or other exception reaches
     * the caller.
     */
    public static Bitmap decodeSimple(final InputStream pictInputStream, final int formatType, Rect scaleArea, DecodeCallback callback2) {
        Bitmap bmp = null;
                    
        if ((formatType == 2) || (formatType == 3)) {
            final EmfConverter cvtr = new EmfConverter(pictInputStream);
            // Only the metafile branch accepts a null area, taking the converter's bounds instead;
            // the PICT branch dereferences the area, and the BitmapFactory branch ignores both the
            // area and the callback.
            if (scaleArea == null) {
                scaleArea = cvtr.getBounds();
            }
            bmp = cvtr.convert(scaleArea.width(), scaleArea.height(), callback2);
        }
        else if (formatType == 4) {
            
            bmp = PictDecoder.decodeBitmap(pictInputStream, scaleArea.width(), scaleArea.height());
        }
        else {
            bmp = BitmapFactory.decodeStream(pictInputStream);
        }
        
        return bmp;
    }
}
