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
import com.fenlerel.office.util.MimeTypes;

import java.util.ArrayList;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.TextPainter;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.g;
import org.apache.poi.hslf.model.q;
import org.apache.poi.hslf.model.w;

public class ClickActionHelper
{
    public interface ClickActionListener
    {
        void onNoAction();

        void onFirstSlide();

        void onNextSlide();

        void onPreviousSlide();

        void onSlideJump(int slideIndex);
    }

    /**
     * Records rectangles instead of building a real path. Layout.getSelectionPath fills it through
     * addRect, and offset moves only these rectangles.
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
            // ARGB colour. Alpha 0x50 (80 of 255) makes the highlight translucent.
            paint.setColor(0x50007DE7);
            _shape = shape;
        }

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
         * Divides by scale to get slide coordinates, so scale must not be 0. Rotation is undone
         * about the shape's local centre, because the rects are still shape-relative when this is
         * called.
         */
        public boolean containsScaledPoint(float x, float y, float scale)
        {
            boolean result = false;
            RectF bounds = _shape.asn();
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

        public void drawHighlight(Canvas canvas)
        {
            RectF bounds = _shape.asn();
            int rotation = _shape.getRotation();
            for (int i = 0; i < rects.size(); i++)
            {
                canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
                canvas.drawRect(rects.get(i), paint);
            }
        }

    }

    public static class HitTarget
    {
        public HighlightPath path;
        public g clickAction;
    }

    /**
     * A hit on a text link takes priority. Otherwise the shape's own action is used, or null if it
     * has none.
     */
    public static HitTarget hitTestShape(float x, float y, w shape, int slideIndex, float scale)
    {
        HitTarget result = null;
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

    public static HitTarget buildHitTarget(w shape)
    {
        g link = shape.bnC();
        if (link == null)
        {
            if (shape instanceof q)
            {
                // media shapes without a link get a media action
                link = new g();
                // Type 50 is the value that dispatchClickAction and getMediaState treat as a media
                // action.
                link.setType(50);
            }
            else
            {
                return null;
            }
        }
        RectF rect = shape.asn();
        HighlightPath path = new HighlightPath(shape);
        path.addRect(rect, Path.Direction.CW);
        HitTarget result = new HitTarget();
        result.path = path;
        result.clickAction = link;
        return result;
    }

    private static HitTarget hitTestTextRun(float x, float y, at shape, int slideIndex, float scale)
    {
        HitTarget result = null;
        TextPainter shapeRenderer = new TextPainter(shape, slideIndex, scale);
        if (shape.bpV() != null)
        {
            g[] links = shape.bpV().bpB();
            if (links != null)
            {
                RectF anchor = shape.bqb();
                boolean adjust = shape.bpU() != 2;
                Layout layout = shapeRenderer.a(anchor, adjust, PowerPointResources.getInstance(), null);
                PointF offset = TextPainter.a(anchor, layout, shape);
                // One path is reused for every link. A miss clears its rects, so on a hit only the
                // matching link's rects remain.
                HighlightPath selectionPath = new HighlightPath(shape);
                for (int i = 0; i < links.length; i++)
                {
                    layout.getSelectionPath(links[i].bmM(), links[i].getEndIndex(), selectionPath);
                    // Shifts the rects into shape-relative coordinates for the test. For example,
                    // with offset.x 110 and anchor.left 100 they move +10, and after a hit the
                    // next offset adds 100, giving +110.
                    selectionPath.offset(offset.x - anchor.left, offset.y - anchor.top);
                    if (selectionPath.containsScaledPoint(x, y, scale))
                    {
                        result = new HitTarget();
                        selectionPath.offset(anchor.left, anchor.top);
                        result.path = selectionPath;
                        result.clickAction = links[i];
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

    public static void dispatchClickAction(g link, ClickActionListener presenter,
                                           Context context, j ppt, w shape, int shapeIndex)
    {
        // Unlisted types are ignored.
        switch (link.getType())
        {
            case 0:
                presenter.onNoAction();
                break;
            case 1:
                presenter.onNextSlide();
                break;
            case 2:
                presenter.onPreviousSlide();
                break;
            case 3:
                presenter.onFirstSlide();
                break;
            case 7:
            {
                int slideID = link.zf();
                // -1 means no target, so nothing happens.
                if (slideID != -1)
                {
                    presenter.onSlideJump(slideID);
                }
                break;
            }
            case 8:
                openHyperlink(link.getAddress(), context);
                break;
            case 50:
                openMediaLink(link.getAddress(), context, ppt, shape, shapeIndex);
                break;
            default:
                break;
        }
    }

    static void openMediaLink(CharSequence uri, Context context, j ppt, w shape, int shapeIndex)
    {
        if (!(shape instanceof q))
        {
            Toast.makeText(context, AppResources.StringIds.unsupported_media, Toast.LENGTH_LONG).show();
        }
        else
        {
            q mediaShape = (q) shape;
            String imagePath = ppt.a(mediaShape);
            if (imagePath == null)
            {
                // no file to hand over, so the shape handles it itself
                if (shapeIndex == 1)
                {
                    mediaShape.bnx();
                }
                else if (shapeIndex == 2)
                {
                    mediaShape.bnA();
                }
                else if (shapeIndex == 0)
                {
                    mediaShape.bnw();
                }
            }
            else
            {
                String mime = MimeTypes.getMimeType(imagePath);
                if (mime == null)
                {
                    // Fallback type, so a viewer can still be matched when the extension is
                    // unknown.
                    mime = "video/*";
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file:///" + imagePath), mime);
                try
                {
                    context.startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    Toast.makeText(context, AppResources.StringIds.unsupported_media, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    static void openHyperlink(CharSequence uri, Context context)
    {
        // A null link is ignored.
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

    /**
     * Returns 0 unless shape is a q with a media action; otherwise 3 when bno() is false, else 2
     * or 1 from bnz(). hit and its clickAction must not be null.
     */
    public static int getMediaState(HitTarget hit, w shape)
    {
        int state = 0;
        if (shape instanceof q
                && hit.clickAction.getType() == 50)
        {
            q mediaShape = (q) shape;
            if (mediaShape.bno())
            {
                state = mediaShape.bnz() ? 2 : 1;
            }
            else
            {
                state = 3;
            }
        }
        return state;
    }
}
