/*
 * Shared logic for drawing a picture shape's image; subclasses choose the decode quality and
 * whether to clip. loadImage decodes the atom's image, or on the export path reuses a size cached
 * per atom in renderer.sizes. computeBounds turns the shape's four edge fractions into a source
 * rectangle in image pixels, and drawImage draws to the export target or directly depending on
 * renderer.exportCanvas.
 */
package org.apache.poi.hslf.picture;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;

import org.apache.poi.hslf.b.u;
import com.fenlerel.drawing.BitmapDecoder;
import com.fenlerel.drawing.ShapeRenderer;
import org.apache.poi.hslf.c.a;

public abstract class PictureRenderer {

  public abstract void render(ShapeRenderer renderer, a atom, u pshape);

  /**
   * Top and left are the fraction times the image size, while bottom and right are one minus the
   * fraction. Example: height 200 with aJf 0.1 and aJh 0.25 gives top 20 and bottom 150.
   */
  public RectF computeBounds(u pshape, int imageWidth, int imageHeight){
    RectF destRect = new RectF();
    destRect.top = pshape.aJf() * imageHeight;
    destRect.left = pshape.aJg() * imageWidth;
    destRect.bottom = (1.0f - pshape.aJh()) * imageHeight;
    destRect.right = (1.0f - pshape.aJi()) * imageWidth;
    return destRect;
  }

  public RenderResult loadImage(ShapeRenderer renderer, a atom, RectF outBounds, int srcQual) throws IOException{
    RenderResult result = new RenderResult();
    result.bitmap = null;
    result.imageSize = null;

    float scale = renderer.scale;
    // Target pixel size is the shape size times the renderer scale; example: 100x50 at scale 2
    // gives 200x100.
    Rect destBounds = new Rect(0, 0, (int)(outBounds.width() * scale), (int)(scale * outBounds.height()));

    if (renderer.exportCanvas != null) {
      result.imageSize = renderer.sizes.get(atom);
      // Only the first load of an atom on the export path decodes and caches its size; later loads
      // return that size with a null bitmap.
      if (result.imageSize == null) {
        result.bitmap = BitmapDecoder.decodeSimple(atom.aQi(), srcQual, null, renderer.getHost().getConverter());
        if (result.bitmap != null) {
          result.bitmap = renderer.applyColorKey(result.bitmap);
          renderer.sizes.put(atom, new Point(result.bitmap.getWidth(), result.bitmap.getHeight()));
        }
      }
    } else {
      // Outside export the image is decoded on every call using the target size, and the color key
      // is applied.
      result.bitmap = BitmapDecoder.decode(atom.aQi(), srcQual, destBounds, renderer.getHost().getConverter());
      if (result.bitmap != null) {
        result.bitmap = renderer.applyColorKey(result.bitmap);
      }
    }
    if(result.bitmap != null) {
      result.imageSize = new Point(result.bitmap.getWidth(), result.bitmap.getHeight());
    }
    return result;
  }

  public void drawImage(ShapeRenderer renderer, a atom, u pshape, RectF outBounds, RenderResult result, RectF destRect) {
    if (renderer.exportCanvas != null) {
      renderer.drawBitmapToTarget(atom, result.bitmap, destRect, outBounds, pshape.aKp(), pshape.aKq(), pshape.getRotation());
    } else {
      renderer.drawBitmapRect(result.bitmap, destRect, outBounds, pshape.aKp(), pshape.aKq(), pshape.getRotation());
    }
  }

  /**
   * bitmap may be null while imageSize is set, as on the export path's cached branch.
   */
  class RenderResult{
    Bitmap bitmap = null;
    Point imageSize = null;
  }
}
