/*
 * Finds the hyperlink or action under a touch point on a slide shape and carries it out.
 * findTarget first tries the text links of a text shape, laying the text out as it is rendered and
 * testing the point against each link's selection rectangles. If none match, it falls back to the
 * link of the whole shape, with the shape's bounds as the highlight. The result pairs the action
 * with a HighlightPath that draws a translucent overlay, rotated like the shape. performAction
 * then turns the action's type into page navigation through ActionCallback, or opens an address
 * with an ACTION_VIEW intent.
 */
package com.fenlerel.office.powerpoint;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.text.Layout;
import android.widget.Toast;

import com.fenlerel.office.AppResources;

import java.util.ArrayList;

import org.apache.poi.hslf.b.ap;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.g;
import org.apache.poi.hslf.b.w;

public class ActionHandler
{
    public interface ActionCallback
    {
        void onFirstPage();

        void onNextPage();

        void onPreviousPage();

        void onLastPage();

        void onPageSelected(int page);
    }

    /**
     * A Path used only as a list of rectangles: addRect and offset are overridden to record and
     * move entries in rects, so the drawn highlight and the hit test use those rectangles, not the
     * path geometry.
     */
    public static class HighlightPath extends Path
    {
        private ArrayList<RectF> rects = new ArrayList<RectF>();
        private Paint paint = new Paint();
        private Matrix matrix = new Matrix();
        private float[] point = new float[2];
        private w _shape;

        public HighlightPath(w shape)
        {
            // ARGB color with partial alpha so the text under the highlight stays visible.
            paint.setColor(0x50007DE7);
            _shape = shape;
        }

        /**
         * Moves only the stored rectangles; the inherited path data is left alone.
         */
        @Override
        public void offset(float dx, float dy)
        {
            for (int i = 0; i < rects.size(); ++i)
            {
                rects.get(i).offset(dx, dy);
            }
        }

        @Override
        public void addRect(RectF rect, Direction dir)
        {
            addRect(rect.left, rect.top, rect.right, rect.bottom, dir);
        }

        @Override
        public void addRect(float left, float top, float right, float bottom, Direction dir)
        {
            RectF rect = new RectF(left, top, right, bottom);
            rects.add(rect);
        }

        public void clearRects()
        {
            rects.clear();
        }

        /**
         * Divides the point by scale to reach shape units, so at scale 2.0 a touch at (100, 40) is
         * tested at (50, 20). For a rotated shape the point is first rotated back by the shape's
         * angle around half the bounds' width and height, then tested against each stored
         * rectangle.
         */
        public boolean containsScaledPoint(float x, float y, float scale)
        {
            boolean result = false;
            RectF bounds = _shape.TK();
            int rotation = _shape.getRotation();
            point[0] = x / scale;
            point[1] = y / scale;
            if (rotation != 0)
            {
                matrix.reset();
                matrix.setRotate(-rotation, bounds.width() / 2, bounds.height() / 2);
                matrix.mapPoints(point);
            }
            for (int i = 0; i < rects.size(); i++)
            {
                if (rects.get(i).contains(point[0], point[1]))
                {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * Rotates the canvas by the shape's angle about its bounds' center, draws each rectangle,
         * and restores the canvas so later drawing is not rotated.
         */
        public void draw(Canvas canvas)
        {
            RectF bounds = _shape.TK();
            int rotation = _shape.getRotation();
            int saveCount = canvas.save();
            canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
            for (int i = 0; i < rects.size(); i++)
            {
                canvas.drawRect(rects.get(i), paint);
            }
            canvas.restoreToCount(saveCount);
        }

    }

    /**
     * highlight and action are set together by the builders below; a null ActionTarget means no
     * link was hit.
     */
    public static class ActionTarget
    {
        public HighlightPath highlight;
        public g action;
    }

    /**
     * x and y are divided by scale only in the text test; the shape-level fallback returns the
     * shape's link without using the point.
     */
    public static ActionTarget findTarget(float x, float y, w shape, int slideIndex, float scale)
    {
        ActionTarget result = null;
        if (shape instanceof at)
        {
            result = hitTestTextRun(x, y, (at) shape, slideIndex, scale);
        }
        if (result == null)
        {
            result = buildHitTarget(shape);
        }
        return result;
    }

    /**
     * Returns null when aJy() gives no link; otherwise one rectangle equal to the shape's bounds
     * TK() forms the highlight.
     */
    public static ActionTarget buildHitTarget(w shape)
    {
        g link = shape.aJy();
        if (link == null)
        {
            return null;
        }
        RectF rect = shape.TK();
        HighlightPath path = new HighlightPath(shape);
        path.addRect(rect, Path.Direction.CW);
        ActionTarget result = new ActionTarget();
        result.highlight = path;
        result.action = link;
        return result;
    }

    /**
     * Reuses one HighlightPath for all links. Each link's selection rectangles from the text
     * layout are added, shifted and tested, then cleared on a miss so the next link starts empty;
     * the first link that contains the point wins.
     */
    private static ActionTarget hitTestTextRun(float x, float y, at shape, int slideIndex, float scale)
    {
        ActionTarget result = null;
        ap shapeRenderer = new ap(shape, slideIndex, scale);
        if (shape.getTextRun() != null)
        {
            g[] links = shape.getTextRun().aKT();
            if (links != null)
            {
                RectF anchor = shape.aLt();
                // An aLm() value other than 2 sets the adjust flag passed to the layout call.
                boolean adjust = shape.aLm() != 2;
                Layout layout = shapeRenderer.a(anchor, adjust, PptResources.getInstance(), null);
                PointF offset = ap.a(anchor, layout, shape);
                HighlightPath selectionPath = new HighlightPath(shape);
                for (int i = 0; i < links.length; i++)
                {
                    // Layout.getSelectionPath reports the link's character range through addRect,
                    // so the rectangles land in selectionPath in layout coordinates.
                    layout.getSelectionPath(links[i].aIx(), links[i].getEndIndex(), selectionPath);
                    // Shifting by the text offset minus the anchor corner places the rectangles
                    // relative to the anchor for the hit test; with offset.x 30 and anchor.left
                    // 20, a rectangle at 5 is tested at 15.
                    selectionPath.offset(offset.x - anchor.left, offset.y - anchor.top);
                    if (selectionPath.containsScaledPoint(x, y, scale))
                    {
                        result = new ActionTarget();
                        // Adding the anchor corner back places the highlight on the slide: the
                        // same rectangle ends at 35, its layout position plus offset.x.
                        selectionPath.offset(anchor.left, anchor.top);
                        result.highlight = selectionPath;
                        result.action = links[i];
                        break;
                    }
                    else
                    {
                        selectionPath.clearRects();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Types 0 to 3 map to next, previous, first and last page; type 7 jumps to a slide; type 8
     * opens a link address; every other type does nothing.
     */
    public static void performAction(g link, ActionCallback callback, Context context)
    {
        switch (link.getType())
        {
            case 0:
                callback.onNextPage();
                break;
            case 1:
                callback.onPreviousPage();
                break;
            case 2:
                callback.onFirstPage();
                break;
            case 3:
                callback.onLastPage();
                break;
            case 7:
            {
                int slideIndex = link.jQ();
                // -1 from jQ() means no target; otherwise the index plus one is passed, so 0
                // becomes page 1.
                if (slideIndex != -1)
                {
                    callback.onPageSelected(slideIndex + 1);
                }
                break;
            }
            case 8:
                openHyperlink(link.getAddress(), context);
                break;
            default:
                break;
        }
    }

    /**
     * A null address does nothing; when no installed app can handle the view intent, a long toast
     * shows the unsupported-link message instead of a crash.
     */
    static void openHyperlink(CharSequence uri, Context context)
    {
        if (uri != null)
        {
            String uriString = uri.toString();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            try
            {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException ex)
            {
                Toast.makeText(context, AppResources.StringIds.unsupported_link, Toast.LENGTH_LONG).show();
            }
        }
    }
}
