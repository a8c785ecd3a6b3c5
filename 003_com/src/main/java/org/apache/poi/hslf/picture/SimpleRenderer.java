/*
 * Draws a picture shape's image using the full source rectangle from computeBounds, with no
 * clipping, and asks for decode quality 3. Any decoded bitmap is recycled in a finally block, and
 * IOExceptions are printed.
 */
package org.apache.poi.hslf.picture;

import android.graphics.RectF;

import java.io.IOException;

import org.apache.poi.hslf.b.u;
import com.fenlerel.drawing.ShapeRenderer;
import org.apache.poi.hslf.c.a;
import org.apache.poi.util.POILogFactory;
import org.apache.poi.util.POILogger;

public class SimpleRenderer extends PictureRenderer {
    protected POILogger logger;
  public SimpleRenderer() {
      this.logger = POILogFactory.getLogger(this.getClass());
  }
    
  @Override
public void render(ShapeRenderer renderer, a atom, u pshape) {
    RectF outBounds = pshape.TK();
    RenderResult result = null;
    try{
      try{
        result = loadImage(renderer, atom, outBounds, 3);
        // This also passes on the export path when only a cached size exists and bitmap is null.
        if(result.bitmap != null || result.imageSize != null) {
          RectF destRect = computeBounds(pshape, result.imageSize.x, result.imageSize.y);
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
