/*
 * Shows a graphic under edit as an off-screen bitmap stretched over the view. redraw renders the
 * DrawingLayout into a new ARGB_8888 bitmap through a GraphicDispatcher, on a canvas made from the
 * layout's RenderContext, and recycles the previous bitmap before storing the new one. onLayout
 * records the local rectangle that onDraw stretches the bitmap into. GraphicImageLoadListener
 * releases image sources as asynchronous loads finish, and after a successful load it re-renders
 * and invalidates on the UI thread so the loaded picture appears.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.fenlerel.office.image.BitmapLoader;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.view.BoxMaster.GraphicDispatcher;
import com.fenlerel.office.word.view.canvas.RenderContext;
import com.fenlerel.util.BitmapUtils;

public class GraphicEditView extends View
{
    private WordEditorView editorView;
    /**
     * Supplies the canvas factory and the EMU-to-pixel conversion that each redraw uses.
     */
    private RenderContext layoutHolder;
    /**
     * Owned by this view: redraw recycles it before replacing it, and onDraw skips it once it has
     * been recycled.
     */
    private Bitmap _bitmap;
    private DrawingLayout graphic;
    private GraphicImageLoadListener imageLoadListener;
    private RectF drawRect;

    public GraphicEditView(Context context, RenderContext layoutHolder,
            DrawingLayout graphicElement, DocumentModel wordDocument, WordEditorView editorView)
    {
        super(context);

        this.editorView = editorView;
        drawRect = new RectF();
        this.layoutHolder = layoutHolder;
        graphic = graphicElement;

        // Built before the first redraw because the dispatcher is handed this listener for images
        // that finish loading later.
        imageLoadListener = new GraphicImageLoadListener(wordDocument, this);
        redraw(wordDocument);

    }

    public void reload(DocumentModel document)
    {
        redraw(document);
    }

    public void redraw(DocumentModel wordDocument)
    {
        // attachCanvas below is applied to a canvas made from layoutHolder, not to layoutHolder
        // itself.
        RenderContext customRenderer = layoutHolder.createCanvas();

        // With zoom 1 the bitmap is the graphic's bounds in pixels, truncated to whole pixels by
        // the int casts.
        double zoom = 1;

        double width = customRenderer.emuToPixels(graphic.getBoundsWidth());
        double height = customRenderer.emuToPixels(graphic.getBoundsHeight());

        BitmapUtils.ScaledBitmap bShadow = BitmapUtils.createBitmap((int)width, (int)height, (float)zoom, Bitmap.Config.ARGB_8888);
        if (bShadow == null)
        {
            // A null result from createBitmap is raised as OutOfMemoryError before the old bitmap
            // is touched, so the previous bitmap stays in place.
            throw new OutOfMemoryError();
        }

        if (_bitmap != null)
        {
            _bitmap.recycle();
            _bitmap = null;
        }

        _bitmap = bShadow.bitmap;

        if (_bitmap == null)
            return;

        Canvas canvas = new Canvas(_bitmap);
        customRenderer.attachCanvas(canvas);

        GraphicDispatcher graphicRenderer = new GraphicDispatcher(customRenderer, wordDocument, imageLoadListener);

        // Drawing at 0,0 places the graphic at the bitmap's top-left corner.
        graphicRenderer.drawScaledFlagged(0, 0, graphic, 0, customRenderer, 1, true);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The bounds arrive in the parent's coordinates; subtracting this view's own left and top
        // puts drawRect in local space, so l 100 with getLeft() 100 gives 0.
        l -= getLeft();
        t -= getTop();
        r -= getLeft();
        b -= getTop();

        drawRect.set(l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (canvas == null)
            return;

        if (_bitmap != null && !_bitmap.isRecycled())
        {
            // A null source rectangle draws the whole bitmap, stretched to fill drawRect.
            canvas.drawBitmap(_bitmap, null, drawRect, null);
        }
    }

    /**
     * The request id of each callback is used as the image index to release; a negative value
     * skips the release.
     */
    public static class GraphicImageLoadListener implements BitmapLoader.LoadCallback
    {
        DocumentModel _wordDocument;
        GraphicEditView owner;

        GraphicImageLoadListener(DocumentModel wordDocument, GraphicEditView _owner)
        {
            _wordDocument = wordDocument;
            owner = _owner;
        }

        @Override
        public void onReuse(IImageSource imageSource, int width, int height)
        {
            if (_wordDocument != null && width >= 0)
            {
                _wordDocument.releaseImageSource(width);
            }
        }

        @Override
        public void onError(IImageSource imageSource, int width, int height, Throwable error)
        {
            if (_wordDocument != null && width >= 0)
            {
                _wordDocument.releaseImageSource(width);
            }
            // Errors still release the source, and the stack trace is printed only when
            // DebugFlags.DEBUG is set.
            if (DebugFlags.DEBUG && error != null)
                error.printStackTrace();
        }

        @Override
        public void onLoaded(IImageSource imageSource, int width, int height, Bitmap image)
        {
            if (_wordDocument != null && width >= 0)
            {
                _wordDocument.releaseImageSource(width);
            }

            if (owner != null)
            {
                // The loader calls back on its worker thread; redraw replaces the bitmap that onDraw
                // draws, so it is posted to the UI thread with invalidate.
                owner.editorView.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        owner.redraw(_wordDocument);
                        owner.invalidate();
                    }
                });
            }
        }
    }
}
