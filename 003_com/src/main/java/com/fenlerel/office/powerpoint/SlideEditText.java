/*
 * An editable view of one slide text shape, scaled by _scale, whose styled text is built by
 * TextShapeStringBuilder and handed to a BulletTextEditor. The shape's insets times _scale become
 * margins that shrink the measure specs and offset the frame. applyShapeLayout rebuilds the text,
 * gravity and selection for the current scale. While zooming, scaleMode makes onDraw stretch a
 * cached snapshot of the rendered text into viewBounds instead of laying out text again. Set up
 * with setTextFormat and then setShape before the first measure, because measure, layout and text
 * rebuilding use both directly.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.fenlerel.android.drawing.ScaledSpannableBuilder;

import org.apache.poi.hslf.b.at;

public class SlideEditText extends ContextMenuEditText implements
    ZoomableView
{
    /**
     * Multiplier from layout units to view pixels. It scales the margins, the text size and exact
     * line spacing, so call applyShapeLayout or resetView again after changing it.
     */
    protected float _scale;

    private SlideEditText.SelectionState selectionState;
    BulletTextEditor textFormatter;

    private at shape = null;
    private int slideIndex;
    private Rect viewBounds = new Rect();
    private Bitmap cachedBitmap = null;
    private boolean scaleMode = false;
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Rect bitmapBounds;
    
    private final boolean isLocked;
    private final boolean isReadOnly;
    
    /**
     * Returns the same object as getTextShape, typed as w.
     */
    public org.apache.poi.hslf.b.w getShape() {
        return getTextShape();
    }

    public SlideEditText(Context context)
    {
        super(context);
        isReadOnly = false;
        isLocked = false;
        init();
    }

    public SlideEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        isReadOnly = false;
        isLocked = false;  
        init();
    }

    public SlideEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        isReadOnly = false;
        isLocked = false;
        init();
    }

    protected void onDraw(Canvas canvas)
    {
        // In scale mode only the snapshot is drawn; if there is no snapshot yet, nothing is drawn
        // at all.
        if (!scaleMode)
            super.onDraw(canvas);
        else
        {
            if (cachedBitmap != null)
            {
                canvas.drawBitmap(cachedBitmap,
                    bitmapBounds,
                    viewBounds,
                    bitmapPaint);
            }
        }

    }

    @Override
    public void setZoomEnabled(boolean enabled)
    {
        // Starting a zoom takes a snapshot at the current size; enabling again while already
        // zooming keeps the existing snapshot.
        if (enabled)
        {
            // if user just started resizing or scaling, draw bitmap
            if (cachedBitmap == null || !scaleMode)
                renderToBitmap();
        } else
        {
            // Ending a zoom lays the text out again at the new scale and refreshes the snapshot
            // before scale mode is left.
            applyShapeLayout();
            renderToBitmap();
        }

        scaleMode = enabled;
    }

    @Override
    public void setScrollEnabled(boolean touchEnabled)
    {
        // Remembered so renderToBitmap can restore the background it overrides.
        transparentBackground = touchEnabled;

        if(touchEnabled)
            setBackgroundColor(Color.TRANSPARENT);
        else
            setBackgroundColor(translucentWhite);
    }

    private static final int translucentWhite = Color.argb(122, 255, 255, 255);

    private boolean transparentBackground;

    public void renderToBitmap()
    {
        // viewBounds is filled by onMeasure, so nothing is rendered before the first measure.
        if (viewBounds == null) return;
        if (viewBounds.width() <= 0 || viewBounds.height() <= 0) return;
        Rect tmpViewBounds = viewBounds;

        boolean prevBg = transparentBackground;
        // The snapshot is taken on a transparent background; the finally block restores the
        // previous background on every exit, including the out-of-memory return.
        setScrollEnabled(true);

        try
        {
            Bitmap bmp;
            try
            {

                bmp = Bitmap.createBitmap(tmpViewBounds.width(), tmpViewBounds
                    .height(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e)
            {
                // Running out of memory keeps the previous snapshot, if there is one.
                return;
            }

            // The old snapshot is recycled only once the new one exists.
            if (cachedBitmap != null)
                cachedBitmap.recycle();

            cachedBitmap = bmp;
            Canvas bmpCanvas = new Canvas(cachedBitmap);
            boolean prevScaleMode = scaleMode;
            // Turned off while drawing so onDraw takes the normal text path instead of drawing the
            // snapshot into itself.
            scaleMode = false;
            drawContent(bmpCanvas);
            scaleMode = prevScaleMode;
            bitmapBounds = new Rect(0, 0, cachedBitmap.getWidth(), cachedBitmap
                .getHeight());
        } finally
        {
            setScrollEnabled(prevBg);
        }
    }

    private void drawContent(Canvas canvas)
    {
        draw(canvas);
    }

    public at getTextShape()
    {
        return shape;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Rect margins = getMargins();

        // Margins come out of the spec sizes and the modes are kept: a 400-pixel exact width with
        // left and right insets of 10 at scale 1.5 gives margins of 15 + 15 and a width of 370.
        int w = MeasureSpec.getSize(widthMeasureSpec)
            - (margins.left + margins.right);
        int horizontalSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec
            .getMode(widthMeasureSpec));

        int h = MeasureSpec.getSize(heightMeasureSpec)
            - (margins.top + margins.bottom);
        int verticalSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec
            .getMode(heightMeasureSpec));

        viewBounds.set(0, 0, w, h);

        // In scale mode the text is not measured again; the view simply takes the reduced size.
        if (!scaleMode)
            super.onMeasure(horizontalSpec, verticalSpec);
        else
            setMeasuredDimension(w, h);
    }

    protected Rect getMargins()
    {
        Rect result = new Rect();

        // Each inset is truncated after scaling, so an inset of 7 at scale 1.5 gives 10 pixels.
        // Requires a shape.
        result.left = (int) (shape.getInsetLeft() * _scale);
        result.top = (int) (shape.getInsetTop() * _scale);
        result.right = (int) (shape.getInsetRight() * _scale);
        result.bottom = (int) (shape.getInsetBottom() * _scale);

        return result;
    }

    protected void onLayout(boolean changed, int left, int top, int right,
        int bottom)
    {
        Rect margins = getMargins();
        // The view's frame is shrunk by the margins inside the bounds the parent gave it.
        setFrame(margins.left + left, margins.top + top, right - margins.right,
            bottom - margins.bottom);
    }

    @Override
    public void setZoom(float newScale)
    {
        _scale = newScale;
    }

    public float getScale()
    {
        return _scale;
    }

    /**
     * Sets the text formatter and binds this view to it
     */
    public void setTextFormat(BulletTextEditor formatter)
    {
        textFormatter = formatter;
        // Binds the formatter back to this view; applyShapeLayout, clearText and setListener all
        // go through it.
        textFormatter.setEditText(this);
    }

    /**
     * Requires setTextFormat first, because clearText and setShape both use textFormatter.
     * Scale mode and the snapshot reference are reset so the next draw uses the normal text path.
     */
    public void setShape(org.apache.poi.hslf.b.w shape, int slideIndex)
    {
        // A w that is not an at throws ClassCastException here.
        this.shape = (at) shape;
        this.slideIndex = slideIndex;

        scaleMode = false;
        cachedBitmap = null;

        // disconnect text management from the view
        clearText();
        textFormatter.setTextShape(this.shape);
    }

    private void init()
    {
        selectionState = new SelectionState();
        // Zero padding leaves the shape's insets, applied as margins, as the only spacing around
        // the text.
        setPadding(0, 0, 0, 0);

        getPaint().setFlags(
            Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        setScrollEnabled(true);
        setIncludeFontPadding(false);
        setHorizontallyScrolling(false);
        setSingleLine(false);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);
        
        setFocusableInTouchMode(true);
    }

    /**
     * Caret position in view coordinates, with scroll subtracted: the left of the caret and the
     * bottom of its line. Returns null before the first layout.
     */
    @Override
    public PointF getScrollOffset()
    {
        RectF textRect = null;
        int selectionStart = getSelectionStart();

        Layout currentLayout = getLayout();
        if (currentLayout == null) return null;

        int line = currentLayout.getLineForOffset(selectionStart);
        int baseline = currentLayout.getLineBaseline(line);
        int ascent = currentLayout.getLineAscent(line);
        int descent = currentLayout.getLineDescent(line);

        textRect = new RectF();
        textRect.left = currentLayout.getPrimaryHorizontal(selectionStart)
            - getScrollX();
        textRect.top = baseline + ascent - getScrollY();
        textRect.right = textRect.left + 10;
        textRect.bottom = baseline + descent - getScrollY();

        return new PointF(textRect.left, textRect.bottom);
    }

    @Override
    public void setListener(ZoomableView.Listener listener)
    {
        textFormatter.addWatcher(listener);
    }

    @Override
    public void resetZoom()
    {
        // Rebuilds at the current _scale without touching the snapshot or scale mode.
        applyShapeLayout();
    }

    @Override
    public View getView()
    {
        return this;
    }

    /**
     * Clear text in this view.
     */
    public void clearText()
    {
        // The cast picks the ScaledSpannableBuilder overload of setText for the null argument.
        textFormatter.setText((ScaledSpannableBuilder) null);
    }

    private void applyShapeLayout()
    {
        // The selection is saved after the update is queued and restored after the new text is
        // set, so the caret survives the rebuild.
        textFormatter.queueTextUpdate();

        selectionState.save();

        // The shape's text scale, as the slide draws it (ap): values above 10 lose 10, anything
        // else becomes 90. Example: 110 gives 100, and with _scale 1.5 the text is at 150 percent.
        int fontScale = shape.sq();
        // Another example: 8 becomes 90, which at _scale 2 gives a textScale of 180.
        if (fontScale > 10)
            fontScale -= 10;
        else 
            fontScale = 90;

        int textScale = (int) (fontScale * _scale);
        // The second size is 100 scaled by _scale, for example 150 at _scale 1.5.
        TextShapeStringBuilder builder = new TextShapeStringBuilder(shape,
            TextShapeStringBuilder.ViewType.SLIDE_EDIT, slideIndex, textScale,
            (int) (100.0f * _scale), PptResources.getInstance());

        int verticalAlign = shape.getVerticalAlignment();

        // Values 0 to 2 keep the text at the left with top, centre or bottom alignment, and 3 to 5
        // centre it horizontally; any other value falls back to top-left.
        switch (verticalAlign)
        {
        case 0:
            setGravity(Gravity.LEFT | Gravity.TOP);
            break;

        case 1:
            setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            break;

        case 2:
            setGravity(Gravity.LEFT | Gravity.BOTTOM);
            break;

        case 3:
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            break;

        case 4:
            setGravity(Gravity.CENTER);
            break;

        case 5:
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            break;
        default:
            setGravity(Gravity.LEFT | Gravity.TOP);
            break;
        }
        
        // The line spacing comes with the text, as the builder's LineSpacingSpan.
        ScaledSpannableBuilder ssb = builder.build();

        textFormatter.setText(ssb);
        selectionState.restore();
    }

    /**
     * Holds the selection across a text rebuild, including whether each end sat at the end of the
     * text.
     */
    class SelectionState
    {
        int _selectionStart;
        int selectionEnd;
        boolean startAtEnd, endAtEnd;
        
        public void save()
        {
            _selectionStart = getSelectionStart();
            selectionEnd = getSelectionEnd();
            
            // Both flags are reset first; a position of 0 never counts as at the end, so empty
            // text sets neither.
            startAtEnd = false;
            endAtEnd = false;
            
            // remember whether the selection was at the end of the text
            if (_selectionStart == getText().length() && _selectionStart != 0)
                startAtEnd = true;
            
            if (selectionEnd == getText().length() && selectionEnd != 0)
                endAtEnd = true;
            
        }
        
        public void restore()
        {
            // Nothing is restored into empty text.
            if (getText().length() == 0)
                return;

            // selection was not saved - ignore it
            if (_selectionStart == -1 || selectionEnd == -1)
                return;

            // clamp selection to the text length
            if (_selectionStart > getText().length())
                _selectionStart = getText().length();
            
            if (selectionEnd > getText().length())
                selectionEnd = getText().length();
            
            // An end saved at the end of the text follows it: when the text grows from 12 to 20
            // characters, a caret saved at 12 moves to 20, while one saved at 5 stays at 5.
            if(startAtEnd)
                _selectionStart = getText().length();
                
            if (endAtEnd)
                selectionEnd = getText().length();
            
            // only apply selection when it actually changed
            if (getSelectionStart() != _selectionStart 
            || getSelectionEnd() != selectionEnd)
                setSelection(_selectionStart, selectionEnd);
        }
    }
}
