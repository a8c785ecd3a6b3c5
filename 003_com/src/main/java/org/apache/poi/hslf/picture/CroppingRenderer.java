/*
 * Draws a picture shape's image after trimming the source rectangle to the decoded image,
 * shrinking the on-page rectangle by the same proportion, and asks for decode quality 6. render
 * loads the image with loadImage, computes the source rectangle with computeBounds, clips it, then
 * draws. Any decoded bitmap is recycled in a finally block, and IOExceptions are printed rather
 * than thrown.
 */
package org.apache.poi.hslf.picture;

import android.graphics.RectF;

import java.io.IOException;

import org.apache.poi.hslf.b.u;
import com.fenlerel.drawing.ShapeRenderer;
import org.apache.poi.hslf.c.a;
import org.apache.poi.util.POILogFactory;
import org.apache.poi.util.POILogger;

public class CroppingRenderer extends PictureRenderer {
    protected POILogger logger;
    
  public CroppingRenderer() {
      this.logger = POILogFactory.getLogger(this.getClass());
  }
    
  /**
   * Edits both rectangles in place. A negative left or top edge moves outBounds inward and shifts
   * destRect to 0. Overhang past the image size is cut from destRect, and outBounds loses the same
   * share of its size. Example: image width 100, destRect 0..120, outBounds width 60 gives scale
   * 0.5 and padWidth 10, so outBounds loses 10 on the right and destRect ends at 100.
   */
  public void clip(RectF outBounds, RenderResult result, RectF destRect) {
    if (destRect.left < 0) {
      outBounds.left -= destRect.left;
      destRect.right -= destRect.left;
      destRect.left = 0;
    }
    if (destRect.top < 0) {
      outBounds.top -= destRect.top;
      destRect.bottom -= destRect.top;
      destRect.top = 0;
    }
    if (destRect.right > result.imageSize.x) {
      float scale = outBounds.width() / destRect.width();
      float padWidth = scale * (destRect.right - result.imageSize.x);
      outBounds.right = outBounds.left + outBounds.width() - padWidth;
      destRect.right = result.imageSize.x;
    }
    if (destRect.bottom > result.imageSize.y) {
      float scale = outBounds.height() / destRect.height();
      float padHeight = scale * (destRect.bottom - result.imageSize.y);
      outBounds.bottom = outBounds.top + outBounds.height() - padHeight;
      destRect.bottom = result.imageSize.y;
    }
  }

  @Override
public void render(ShapeRenderer renderer, a atom, u pshape) {
    RectF outBounds = pshape.TK();
    RenderResult result = null;
    try{
      try{
        result = loadImage(renderer, atom, outBounds, 6);
        // imageSize is set whenever bitmap is, so this only needs a known size; on the export path
        // a cached size may come with a null bitmap.
        if(result.bitmap != null || result.imageSize != null)
        {
          RectF destRect = computeBounds(pshape, result.imageSize.x, result.imageSize.y);
          clip(outBounds, result, destRect);
          drawImage(renderer, atom, pshape, outBounds, result, destRect);
        }
      } catch (IOException e){
        e.printStackTrace();
      }
    } finally {
      if(result != null && result.bitmap != null) result.bitmap.recycle();
    }
  }
}
