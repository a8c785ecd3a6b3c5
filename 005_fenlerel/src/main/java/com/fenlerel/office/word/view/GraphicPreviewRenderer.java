/*
 * Renders one graphic element into a small square ARGB bitmap held by a single shared instance,
 * and reports whether anything was drawn. getInstance builds that instance from the first view
 * passed in. setupBoxMaster must then be given the document, or renderGraphic returns false.
 * renderAt turns a zoomed, scrolled view point into page coordinates and looks up the element's
 * page origin. It then hands off to renderGraphic, which centres the bitmap on that point, draws
 * the graphic and scans the pixels for content.
 */
package com.fenlerel.office.word.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.OffsetPoint;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.view.BoxMaster.GraphicRenderer;
import com.fenlerel.office.word.view.pageView.PageGraphicRef;
import com.fenlerel.office.word.view.pageView.PageView;
import com.fenlerel.office.word.view.render.CanvasRenderer;
import com.fenlerel.util.BitmapUtils2;

public class GraphicPreviewRenderer
{
    /**
     * Created lazily by getInstance; once it is set, later getInstance calls ignore their view
     * argument.
     */
    protected static GraphicPreviewRenderer instance = null;

    protected Bitmap bitmap = null;
    protected Canvas canvas = null;
    protected CanvasRenderer converter = null;
    protected GraphicRenderer boxMaster = null;

    /**
     * Side of the square bitmap in pixels; it stays 0 when no view was given.
     */
    protected int size = 0;

    /**
     * Reused across renderAt calls to receive the page origin from findPageAt.
     */
    protected OffsetPoint offset = new OffsetPoint();
    /**
     * Scratch buffer of size*size pixels that isBlank reads the bitmap into.
     */
    protected int[] pixels;

    private GraphicPreviewRenderer(BaseLayoutView view)
    {
        if (view != null) {
            // Size scales with screen density: at densityDpi 480 it is (int)(15*480/72.0) = 100
            // pixels.
            size = (int)(15 * view.getConverter().getDisplayMetrics().densityDpi / 72.0);
            pixels = new int[size * size];
            BitmapUtils2.ScaledBitmap scaledBitmap = BitmapUtils2.createScaledBitmap(size, size, 1f, Bitmap.Config.ARGB_8888);
            // If the bitmap can't be created, bitmap, canvas and converter stay null, and every
            // render call returns false.
            if (scaledBitmap._bitmap != null) {
                bitmap = scaledBitmap._bitmap;
                canvas = new Canvas(bitmap);
                converter = view.getConverter().createConverter();
                converter.setCanvas(canvas);
            }
        }
    }

    /**
     * Not synchronized. A null first view yields an instance that never renders.
     */
    public static GraphicPreviewRenderer getInstance(BaseLayoutView view)
    {
        if (instance == null)
            instance = new GraphicPreviewRenderer(view);

        return instance;
    }
    
    public void setupBoxMaster (DocumentModel doc)
    {
        if (bitmap != null)
        {
            // Replaces any earlier renderer, calls release on it and prepares its vector renderer
            // before the first draw.
            boxMaster = new GraphicRenderer (converter, doc, null);
            boxMaster.release();
            boxMaster.getVectorRenderer().prepare();
        }
    }

    public int getSize ()
    {
        return size;
    }

    public boolean renderAt (PageView pageView, int x, int y, GraphicElement graphicElement, int page, int element)
    {
        boolean retVal = false;

        if (bitmap != null)
        {
            GraphicElement graphic = graphicElement;

            // Zoom is undone first, then scroll is added: at zoom 2 and scrollY 300, view y 100
            // becomes 100/2+300 = 350.
            y = (int)(y / pageView.getZoomScale() + pageView.getScrollY());
            x = (int)(x / pageView.getZoomScale() + pageView.getScrollX());

            int pageBoxIndex = pageView.findPageAt(x, y, offset);

            // Makes the point relative to the page that findPageAt found at it.
            x -= offset._x;
            y -= offset._y;

            // The element index picks the graphic reference on that page; if no reference is
            // found, the result stays false.
            PageGraphicRef graphicRef = pageView.getPageLayout().getPage(pageBoxIndex).getGraphicRef(element);

            if (graphicRef != null)
                retVal = renderGraphic(x, y, graphicRef.xOrigin, graphicRef.yOrigin, graphic, 1f);
        }

        return retVal;
    }

    /**
     * x, y and the origin are in page coordinates. Returns true only when the drawing left at
     * least one non-zero pixel.
     */
    public boolean renderGraphic (int x, int y, int xPageOrigin, int yPageOrigin, GraphicElement graphic, float scale)
    {
        boolean retVal = false;

        if (bitmap == null)
            return retVal;

        // Clearing first lets isBlank tell an empty result apart from pixels left over from an
        // earlier call.
        bitmap.eraseColor(Color.TRANSPARENT);

        if (boxMaster != null)
        {
            int top = (int)converter.toScreen(graphic.getTopOffset());
            int left = (int)converter.toScreen(graphic.getWidth());
            // For vector shapes of type 4, the origin moves by the smaller of the shape offset and
            // the shadow offset on each axis; offsetX 10 and shadowOffsetX -5 shift it by
            // toScreen(-5).
            if (graphic instanceof VectorGraphic && ((VectorGraphic) graphic).getShape().getType() == 4) {
                int offsetX = Math.min(((IntProperty) ((VectorGraphic) graphic).getShape().getProperty(GraphicsProperties.offsetX)).getValue(), ((IntProperty) ((VectorGraphic) graphic).getShape().getProperty(GraphicsProperties.shadowOffsetX)).getValue());
                int offsetY = Math.min(((IntProperty) ((VectorGraphic) graphic).getShape().getProperty(GraphicsProperties.offsetY)).getValue(), ((IntProperty) ((VectorGraphic) graphic).getShape().getProperty(GraphicsProperties.shadowOffsetY)).getValue());
                xPageOrigin += (int)converter.toScreen(offsetX);
                yPageOrigin += (int)converter.toScreen(offsetY);
            }

            // Save and the restore in finally keep scale, translation and rotation from piling up
            // on the shared canvas, even when drawing throws.
            canvas.save();
            canvas.scale(scale, scale);

            y = y - yPageOrigin;
            x = x - xPageOrigin;

            try {
                // Translates so the target point lands at the bitmap centre: with size 100 and
                // scale 1, point (250, 400) gives dx 200 and dy 350.
                float dx = x - size / 2 / scale;
                float dy = y - size / 2 / scale;
                canvas.translate(-dx, -dy);
                canvas.rotate(graphic.getRotation(), top / 2, left / 2);
                boxMaster.drawGraphicScaled(0, 0, graphic, 0, converter, 1.0f, true);
            }
            catch (Exception e) {
                if (DebugFlags.DEBUG)
                    e.printStackTrace();
            } finally {
                canvas.restore();
            }

            retVal = !isBlank();
        }

        return retVal;
    }

    /**
     * Any pixel value other than 0 counts as content; a null bitmap counts as blank.
     */
    private boolean isBlank ()
    {
        if (bitmap != null)
        {
            bitmap.getPixels(pixels, 0, size, 0, 0, size, size);
            for (int i = 0; i < pixels.length; i++)
            if (pixels[i] != 0)
                return false;
        }
        else
            return true;

        return true;
    }
}
