/*
 * Draws a horizontally scrolling strip of sheet tabs as overlapping slanted shapes, followed by a
 * trailing "+ " tab, and turns touches into listener calls. A tap selects a tab and reports its
 * id, and a second tap on the selected tab toggles a popup. A press held for 510 ms starts a drag
 * that reorders tabs: a timer animation slides the neighbours aside, and release reports the old
 * index, the new index and the id. After each touch ends, a one-shot timer waits 5.2 s and then
 * starts a repeating timer that scrolls toward the selected tab until drawTabs finds it fully
 * visible. Timers run on background threads and hand their work to the UI thread, so
 * setExcelViewer must be called for auto-scroll and reorder redraws to take effect. Tab widths are
 * measured lazily, cached in each Tab, and cleared when the view changes size.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.ColumnModel;
import com.fenlerel.office.ui.ScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SheetTab extends ScrollView implements GestureDetector.OnGestureListener, SheetTabPopup.SheetTabListener
{
    /**
     * Scheduled by scheduleLongPress with the down coordinates, so that startDrag can hit-test the
     * tab under the finger when the hold completes.
     */
    protected class LongPressTask extends TimerTask
    {
        int _x = 0;
        int _y = 0;

        public LongPressTask(int x, int y)
        {
            _x = x;
            _y = y;
        }

        @Override
        public void run()
        {
            try
            {
                // Runs on the Timer thread: the drag starts on the UI thread, unless the press
                // was released or cancelled meanwhile. An exception escaping a TimerTask would
                // end that Timer's thread, so everything is caught here.
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // cancelLongPress nulls this field, and onTouchEvent also calls it when
                        // the finger moves horizontally past touchSlop, so such a move prevents
                        // the drag too.
                        if (longPressTimer != null)
                            startDrag(_x, _y);
                    }
                });
            }
            catch (Throwable k)
            {
            }
        }
    }

    /**
     * One-shot task that runs 5200 ms after a touch ends. On the UI thread it calls
     * beginAutoScroll, which replaces this timer with a repeating one; the null check drops the
     * start if cancelScrollTimer ran meanwhile, for example because a drag began.
     */
    protected class ScrollStartTask extends TimerTask
    {
        @Override
        public void run()
        {
            try
            {
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (scrollTimer != null)
                            beginAutoScroll();
                    }
                });
            }
            catch (Throwable k)
            {
            }
        }
    }

    /**
     * Repeating 30 ms tick that runs autoScrollStep on the UI thread. If the viewer reference is
     * gone or anything throws, the task cancels its own timer so the ticks stop instead of failing
     * every 30 ms.
     */
    protected class AutoScrollTask extends TimerTask
    {
        @Override
        public void run()
        {
            try
            {
                ExcelViewer excel = getExcelViewer();
                if (excel == null)
                {
                    cancelScrollTimer();
                }
                else
                {
                    excel.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            autoScrollStep();
                        }
                    });

                }
            }
            catch (Throwable k)
            {
                cancelScrollTimer();
            }
        }
    }

    /**
     * Per-tab slide offsets for the reorder animation. Tabs between the drag's origin and its
     * target slide out toward slideWidth, and every other tab that has moved slides back to zero.
     */
    protected static class TabOffsets
    {
        protected static class TabOffsetState
        {
            /**
             * Magnitude in pixels, kept within 0..slideWidth; offsetFor applies the sign.
             */
            protected int offset = 0;
            protected int state = 0; // 0 = at rest, 1 or 2 = direction of the current movement
            /**
             * Pixels added to or removed from offset on the next frame.
             */
            protected int speed = 1;
        }

        /**
         * The dragged tab's advance (width plus gap), so a fully shifted neighbour moves exactly
         * one slot.
         */
        protected int slideWidth = 0;
        protected TabOffsetState[] states = null;

        protected TabOffsets(int n, int width)
        {
            slideWidth = width;

            if (n > 0)
            {
                states = new TabOffsetState[n];
                for (int i = 0; i < n; i++)
                {
                    states[i] = new TabOffsetState();
                }
            }
        }

        /**
         * Advances every tab by one frame. A movement starts at maxSpeed and loses speedUp per
         * frame, but never drops below minSpeed, so it starts fast and eases off. Example with
         * slideWidth 85: maxSpeed 20, speedUp 4, minSpeed 5, giving offsets 20, 36, 48, 56, 61, 66
         * and so on until the clamp at 85.
         */
        protected void animate(int from, int to)
        {
            int maxSpeed = slideWidth * 4 / 17;
            int n = states.length;
            int speedUp = slideWidth / 20;
            int minSpeed = slideWidth / 15;

            // Integer division yields 0 for widths below 20 or 15; forcing 1 keeps offsets moving
            // on very narrow tabs.
            if (speedUp <= 0)
                speedUp = 1;
            if (minSpeed <= 0)
                minSpeed = 1;

            int inc;
            int dec;
            int left;
            int right;

            // inc and dec are the state codes for sliding out and sliding back, and they swap with
            // the drag direction. When the finger crosses back over its origin, tabs still
            // carrying the old code fail the state check and restart at maxSpeed.
            if (to > from)
            {
                inc = 1;
                dec = 2;
                left = from;
                right = to;
            }
            else
            {
                inc = 2;
                dec = 1;
                left = to;
                right = from;
            }

            for (int i = 0; i < n; i++)
            {
                TabOffsetState tab = states[i];
                // The range includes the dragged tab's own index, but drawTab ignores the offset
                // for that index.
                if (i >= left && i <= right)
                {
                    if (tab.state != inc)
                    {
                        tab.state = inc;
                        tab.speed = maxSpeed;
                    }
                    else
                    {
                        tab.speed -= speedUp;
                    }
                    if (tab.speed < minSpeed)
                        tab.speed = minSpeed;

                    tab.offset += tab.speed;
                    if (tab.offset > slideWidth)
                        tab.offset = slideWidth;
                }
                else if (tab.state != 0)
                {
                    if (from != to)
                    {
                        if (tab.state != dec)
                        {
                            tab.state = dec;
                            tab.speed = maxSpeed;
                        }
                        else
                        {
                            tab.speed -= speedUp;
                        }
                    }
                    else
                    {
                        if (tab.state == 2)
                        {
                            tab.state = 1;
                        }
                        else
                        {
                            tab.state = 2;
                        }

                        tab.speed = maxSpeed;
                    }

                    if (tab.speed < minSpeed)
                        tab.speed = minSpeed;

                    tab.offset -= tab.speed;
                    // Reaching zero puts the tab at rest, and offsetFor then returns 0 for it.
                    if (tab.offset <= 0)
                    {
                        tab.offset = 0;
                        tab.state = 0;
                    }
                }
            }
        }

        /**
         * Return a signed offset for the animated tab.
         * 
         * @param idx
         *            Index of the tab.
         * @param from
         *            Start index of the drag.
         * @param to
         *            End index of the drag.
         * @return The signed offset for the tab.
         */
        protected int offsetFor(int idx, int from, int to)
        {
            if (idx < 0 || states == null || states.length <= idx)
                return 0;

            TabOffsetState t = states[idx];
            if (t == null)
                return 0;

            if (t.state == 0)
                return 0;

            // The sign depends only on the drag direction and, when from equals to, on which side
            // of from idx lies. Example: dragging from 1 to 3 gives tabs 1..3 a negative delta, so
            // they shift left into the vacated slot.
            int delta = 0;
            if (from == to)
            {
                // Tabs before the dragged one are shifted right, the others left.

                if (idx < from)
                {
                    delta = t.offset;
                }
                else
                {
                    delta = -t.offset;
                }
            }
            else
            {
                // Dragging right shifts tabs left, dragging left shifts them right.

                if (from < to)
                {
                    delta = -t.offset;
                }
                else
                {
                    delta = t.offset;
                }
            }

            return delta;
        }

    }

    /**
     * Owns a TabOffsets and a Timer that calls step every 22 ms. startReorder sets fromIndex and
     * toIndex, and updateReorderTarget moves toIndex as the finger moves. step runs on the timer
     * thread, so redraws go through invalidateOnUiThread.
     */
    protected class ReorderAnimator
    {
        protected TabOffsets offsets = null;
        protected Timer timer = null;
        protected int fromIndex = 0;
        protected int toIndex = 0;

        protected ReorderAnimator(int n, int width)
        {
            offsets = new TabOffsets(n, width);
            timer = null;
        }

        protected void step()
        {
            if (offsets == null)
                return;

            offsets.animate(fromIndex, toIndex);
            invalidateOnUiThread();
        }

        /**
         * Stopping first keeps at most one frame timer per animator; the first frame runs
         * immediately with delay 0.
         */
        protected void start()
        {
            stop();

            timer = new java.util.Timer();
            timer.schedule(new ReorderFrameTask(), 0, 22);
        }

        /**
         * cancel stops future frames, purge removes the cancelled tasks from the queue, and
         * nulling the field lets start create a fresh Timer.
         */
        protected void stop()
        {
            try
            {
                if (timer != null)
                {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
            catch (Throwable u)
            {
                u.printStackTrace();
            }
        }

        /**
         * A frame that throws is skipped, and the timer keeps ticking.
         */
        protected class ReorderFrameTask extends TimerTask
        {
            @Override
            public void run()
            {
                try
                {
                    step();
                }
                catch (Throwable j)
                {
                }
            }
        }
    }

    /**
     * One sheet tab: its label, the id reported to the listener, and a cached pixel width. A
     * _width of 0 means not yet measured; measureTab and measurePlusTab only compute a width while
     * it is 0.
     */
    static class Tab
    {
        protected int _width = 0;
        protected String _text;
        protected int _id;

        Tab(String text, int id)
        {
            _text = text;
            _id = id;
        }
    }

    /**
     * Trailing tab with id -1. Taps on it reach selectTab as index tabs.size().
     */
    static class PlusTab extends Tab
    {
        PlusTab()
        {
            super("+ ", -1);
        }
    }

    private ArrayList<Tab> tabs = new ArrayList<Tab>();
    /**
     * An index into tabs, not an id; selectTabById converts an id to an index.
     */
    private int selectedTab = 0;
    /**
     * Index under the finger since ACTION_DOWN: tabs.size() for the plus tab, -1 for none. A
     * release selects only if it lands on this same index.
     */
    private int pressedTab = -1;
    private boolean tabPressed = false;
    /**
     * One third of the view width, set in onSizeChanged. The cap in measureTab is this plus
     * slantWidth.
     */
    private int maxTabWidth = 0;
    /**
     * Ink width of "MM" in textPaint. It serves as the width of each tab's slanted right edge, the
     * start of the label's text box, and the unit for auto-scroll speeds.
     */
    private float slantWidth = 0;
    /**
     * A third of slantWidth. A tab's advance is _width + tabGap, which is less than its drawn
     * width of _width + slantWidth, so neighbouring tabs overlap on the slant.
     */
    private float tabGap = 0;
    private final int defaultHeight = 15;

    private TextPaint textPaint = null;
    private TextPaint boldTextPaint = null;
    private TextPaint selectedTextPaint = null;
    private Paint fillPaint = new Paint();
    private Paint tabGradientPaint = null;
    private Paint selectedGradientPaint = null;
    private Paint highlightPaint = null;
    private Paint borderPaint = null;
    private SelectionCallbacks.SelectionListener listener = null;
    /**
     * Recomputed as h / 9 in onSizeChanged; the bottom edge of every tab shape is raised by this
     * much.
     */
    private int cornerOffset = 2;
    private LinearGradient backgroundShader = null;

    private GestureDetector gestureDetector = null;
    private boolean dragStarted = false;
    private boolean dragPending = false;

    private ColumnModel tableSizes = null;
    /**
     * -1 means stale; getMaxScrollX recomputes the value while it is not positive.
     */
    private int cachedMaxScrollX = -1;
    private Rect drawingRect = new Rect();
    private Rect clipRect = new Rect();
    /**
     * Horizontal distance in pixels beyond which a press stops counting as a tap or a long press.
     */
    private int touchSlop = 10;
    private int downX = 0;
    private int downY = 0;
    /**
     * Both timers are created anew on every schedule and nulled on cancel; runnables posted from
     * their tasks test for null to detect a cancellation.
     */
    private Timer scrollTimer = null;
    private Timer longPressTimer = null;

    /**
     * Reset on every drawTabs pass and set there when the selected tab lies fully inside the view.
     * While set, auto-scroll does not start, and a running one cancels itself.
     */
    private boolean scrollAtEdge = false;
    /**
     * Auto-scroll direction chosen by drawTabs; true decreases _scrollX.
     */
    private boolean scrollLeft = false;
    private int scrollStep = 1;
    /**
     * Cleared by slowScrollStep once drawTabs meets the selected tab, so the scroll switches from
     * speeding up to slowing down.
     */
    private boolean scrollAccelerating = true;
    /**
     * Amount added to or subtracted from scrollStep on each tick.
     */
    private int scrollDeceleration = 1;

    private PlusTab plusTab = null;

    private WeakReference<ExcelViewer> _excelRef = null;
    private SheetTabPopup popup = null;
    /**
     * Index the popup was last shown for, or -1 if positionPopup did not show it.
     */
    private int visibleIndex = -1;
    private int[] screenLocation = new int[2];
    /**
     * Index from the last positionPopup call, kept even when the popup was not shown; the popup
     * option callbacks report this value.
     */
    private int pendingIndex = -1;
    private Tab draggedTab = null;
    private int draggedIndex = -1;
    /**
     * Finger x at the moment the drag started; dragOffset is measured from it.
     */
    private int dragStartX = 0;
    private int dragOffset = 0;
    /**
     * Current target index of the drag, reported on release through onRangeSelected.
     */
    private int dropIndex = 0;
    private ReorderAnimator reorderAnimator = null;
    /**
     * When true, every measured tab is widened by the width of "8".
     */
    private boolean reserveDigitWidth = false;

    public SheetTab(Context context)
    {
        super(context);
        init(context);
    }

    public SheetTab(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SheetTab(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Built once and reused until onSizeChanged clears it, because the gradient's coordinates are
     * fixed to the drawing rect at the moment it is created.
     */
    private void createBackgroundShader()
    {
        if (backgroundShader == null)
        {
            Rect r = new Rect();
            getDrawingRect(r);
            int colors[] = new int[3];
            float positions[] = new float[3];
            colors[0] = 0xFFE2E2E2;
            positions[0] = 0.0f;
            colors[1] = 0xFFF3F3F3;
            positions[1] = 0.25f;
            colors[2] = 0xFFDEDEDE;
            positions[2] = 1.0f;
            backgroundShader = new LinearGradient(r.left, r.top, r.left, r.bottom, colors, positions, Shader.TileMode.CLAMP);
        }
    }

    /**
     * Measures only tabs whose cached width is 0. With no tabs it returns early, leaving the plus
     * tab unmeasured.
     */
    private void updateTabWidths()
    {
        int n = tabs.size();
        if (n <= 0)
            return;

        for (int i = 0; i < n; i++)
        {
            Tab tab = tabs.get(i);
            measureTab(tab);
        }

        measurePlusTab(plusTab);
    }

    /**
     * Returns the largest horizontal scroll: the content's right end minus the view width, floored
     * at 0. Example with drawing left 0, three tabs 100 wide, tabGap 10, a plus tab 40 wide and
     * slantWidth 30: 330 + 80 = 410, and a 300-pixel view gives 110.
     */
    private int computeTotalWidth()
    {
        int xi = 0;
        updateTabWidths();

        int n = tabs.size();
        if (n <= 0)
            return 0;

        Rect r = new Rect();
        getDrawingRect(r);
        xi += r.left;

        for (int i = 0; i < n; i++)
        {
            Tab tab = tabs.get(i);
            measureTab(tab);
            xi += (tab._width + tabGap);
        }

        if (n > 0)
        {
            measureTab(plusTab);
            xi += (plusTab._width + tabGap + slantWidth);
        }

        getDrawingRect(drawingRect);

        int maxScrollX = xi - drawingRect.width();
        if (maxScrollX < 0)
            maxScrollX = 0;

        return maxScrollX;
    }

    /**
     * Called by drawTabs when it reaches the selected tab. Deceleration begins, and the step is
     * capped at half of slantWidth: 15 for a slant of 30.
     */
    private void slowScrollStep()
    {
        scrollAccelerating = false;

        int n = (int) slantWidth / 2;
        if (n <= 0)
            n = 1;

        if (scrollStep > n)
            scrollStep = n;
    }

    /**
     * Zeroes the cached widths so the next measure uses the new maxTabWidth. With no tabs it
     * returns before touching plusTab or the cache.
     */
    private void resetTabWidths()
    {
        int n = tabs.size();
        if (n <= 0)
            return;

        for (int i = 0; i < n; i++)
            tabs.get(i)._width = 0;

        plusTab._width = 0;
        cachedMaxScrollX = -1;
    }

    /**
     * Besides the framework's own long-press handling, this stops a pending LongPressTask. Nulling
     * the field is what the task's posted runnable checks.
     */
    @Override
    public void cancelLongPress()
    {
        super.cancelLongPress();
        try
        {
            if (longPressTimer != null)
            {
                longPressTimer.cancel();
                longPressTimer.purge();
                longPressTimer = null;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any running scroll timer with the one-shot 5.2 s start.
     */
    private void scheduleAutoScrollStart()
    {
        cancelScrollTimer();
        scrollTimer = new java.util.Timer();
        scrollTimer.schedule(new ScrollStartTask(), 5200);
    }

    /**
     * Replaces the one-shot timer with repeating 30 ms ticks, the first of which runs immediately.
     */
    private void startScrollTimer()
    {
        cancelScrollTimer();
        scrollTimer = new java.util.Timer();
        scrollTimer.schedule(new AutoScrollTask(), 0, 30);
    }

    /**
     * The slide width is the dragged tab's advance, so neighbours move exactly one slot. If
     * anything throws, no animator is left running.
     */
    private void startReorder()
    {
        try
        {
            stopReorder();
            if (draggedTab != null)
            {
                int w = (int) (draggedTab._width + tabGap);
                reorderAnimator = new ReorderAnimator(tabs.size(), w);
                reorderAnimator.toIndex = dropIndex;
                reorderAnimator.fromIndex = draggedIndex;
                reorderAnimator.start();
            }
        }
        catch (Throwable b)
        {
        }
    }

    private void stopReorder()
    {
        try
        {
            if (reorderAnimator != null)
            {
                reorderAnimator.stop();
                reorderAnimator = null;
                System.gc();
            }
        }
        catch (Throwable t)
        {
            reorderAnimator = null;
        }
    }

    /**
     * Computes the centre of the dragged tab as currently drawn, then walks the slots in the order
     * they take with the dragged tab at dropIndex, and moves dropIndex to the slot whose span
     * strictly contains that centre. Example with tabs 100 wide, gap 0, and tab 1 dragged 120 to
     * the right: the centre is 100 + 120 + 50 = 270, which lies in the slot 200..300, so dropIndex
     * becomes 2.
     */
    private void updateReorderTarget()
    {
        if (reorderAnimator == null)
            return;
        int n = tabs.size();
        if (n <= 0)
            return;

        int left = 0;
        for (int i = 0; i < n; i++)
        {
            if (i == draggedIndex)
                break;
            left += (tabs.get(i)._width + tabGap);
        }
        Tab t = tabs.get(draggedIndex);
        left += dragOffset;
        int target = (int) (left + (t._width + tabGap) / 2);
        boolean skipped = false;
        int from = left;
        // skip goes down by 1 when the walk passes the dragged tab's original place and up by 1
        // when it passes the slot where that tab is inserted, so i + skip is the target slot's
        // index.
        int skip = 0;
        left = 0;
        // Walk the tabs as laid out with the dragged tab moved to dropIndex.
        for (int i = 0; i < n; i++)
        {
            if (skipped)
            {
                skipped = false;
                skip++;
                from = left;
                left += (tabs.get(draggedIndex)._width + tabGap);
                // A centre inside the dragged tab's own inserted slot keeps the current dropIndex.
                if (target > from && target < left)
                    break;
            }

            if (dropIndex != draggedIndex)
            {
                if (draggedIndex == i)
                {
                    skip--;
                    continue;
                }

                if (i == dropIndex)
                {
                    // Dragging left, the dragged tab's slot comes before tab i; dragging right, it
                    // comes after, which the skipped flag applies on the next iteration.
                    if (dropIndex <= draggedIndex)
                    {
                        skip++;
                        from = left;
                        left += (tabs.get(draggedIndex)._width + tabGap);
                        if (target > from && target < left)
                            break;
                    }
                    else
                    {
                        skipped = true;
                    }
                }
            }

            from = left;
            left += (tabs.get(i)._width + tabGap);
            if (target <= from)
                continue;

            if (target >= left)
                continue;

            dropIndex = i + skip;
            reorderAnimator.toIndex = dropIndex;
            break;
        }
    }

    private void cancelScrollTimer()
    {
        try
        {
            if (scrollTimer != null)
            {
                scrollTimer.cancel();
                scrollTimer.purge();
                scrollTimer = null;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Paints one tab whose left edge is at view x left. The slide offset applies to every tab
     * except the dragged one, whose position drawTabs supplies through dragOffset. Tabs lying
     * wholly left of the drawing rect are skipped.
     */
    private void drawTab(Canvas canvas, int idx, float left, TextPaint textPaint, Rect r)
    {
        Tab tab = tabs.get(idx);
        if (reorderAnimator != null)
        {
            if (reorderAnimator.offsets != null)
            {
                int delta = reorderAnimator.offsets.offsetFor(idx, reorderAnimator.fromIndex, reorderAnimator.toIndex);
                if (idx != draggedIndex)
                    left += delta;
            }
        }

        if ((left + tab._width + slantWidth) < r.left)
            return;

        // Outline: a vertical left edge, a one-pixel bevel at the bottom left, the bottom edge
        // across _width, then the slanted right edge back up to the top.
        Path p = new Path();
        p.moveTo(left, r.top);
        p.lineTo(left, r.bottom - 1 - cornerOffset);
        p.lineTo(left + 1, r.bottom - cornerOffset);
        p.lineTo(left + tab._width, r.bottom - cornerOffset);
        p.lineTo(left + tab._width + slantWidth, r.top);
        p.lineTo(left, r.top);

        if (selectedTab != idx)
        {
            canvas.drawPath(p, tabGradientPaint);

            if (pressedTab == idx || draggedIndex == idx)
                canvas.drawPath(p, highlightPaint);

            canvas.drawLine(left, r.top, left, r.bottom - 1 - cornerOffset, borderPaint);
            canvas.drawLine(left, r.bottom - 1 - cornerOffset, left + 1, r.bottom - cornerOffset, borderPaint);
            canvas.drawLine(left + 1, r.bottom - cornerOffset, left + tab._width, r.bottom - cornerOffset, borderPaint);
            canvas.drawLine(left + tab._width, r.bottom - cornerOffset, left + tab._width + slantWidth, r.top, borderPaint);
            canvas.drawLine(left + tab._width + slantWidth, r.top, left, r.top, borderPaint);
        }
        else
        {
            canvas.drawPath(p, selectedGradientPaint);

            if (pressedTab == idx || draggedIndex == idx)
                canvas.drawPath(p, highlightPaint);

            canvas.drawLine(left, r.top, left, r.bottom - 1 - cornerOffset, borderPaint);
            canvas.drawLine(left, r.bottom - 1 - cornerOffset, left + 1, r.bottom - cornerOffset, borderPaint);
            canvas.drawLine(left + 1, r.bottom - cornerOffset, left + tab._width, r.bottom - cornerOffset, borderPaint);
            canvas.drawLine(left + tab._width, r.bottom - cornerOffset, left + tab._width + slantWidth, r.top, borderPaint);
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float ascent = -fm.ascent;
        // Vertically centres the ascent within the area above cornerOffset. Example: height 40,
        // cornerOffset 4 and ascent 14 give (40 - 4 - 14) / 2 = 11.
        int top = (int) ((r.height() - cornerOffset - ascent) / 2.0f);

        Rect tabRect = new Rect();
        tabRect.top = r.top + top;
        // The text box runs from the slant width to _width. When the width is not capped it spans
        // the measured label, plus the reserved digit width if that is on.
        tabRect.left = (int) (left + slantWidth);
        tabRect.bottom = r.bottom - cornerOffset;
        tabRect.right = (int) (left + tab._width);

        drawTextFitted(canvas, tab._text, tabRect, textPaint);
    }

    /**
     * Same shape and outline as an unselected drawTab, with the label in boldTextPaint, and no
     * reorder offset or selected styling.
     */
    private void drawPlusTab(Canvas canvas, PlusTab tab, float left, Rect r, boolean pressed)
    {
        if ((left + tab._width + slantWidth) < r.left)
            return;

        Path p = new Path();
        p.moveTo(left, r.top);
        p.lineTo(left, r.bottom - 1 - cornerOffset);
        p.lineTo(left + 1, r.bottom - cornerOffset);
        p.lineTo(left + tab._width, r.bottom - cornerOffset);
        p.lineTo(left + tab._width + slantWidth, r.top);
        p.lineTo(left, r.top);
        canvas.drawPath(p, tabGradientPaint);

        if (pressed)
            canvas.drawPath(p, highlightPaint);

        canvas.drawLine(left, r.top, left, r.bottom - 1 - cornerOffset, borderPaint);
        canvas.drawLine(left, r.bottom - 1 - cornerOffset, left + 1, r.bottom - cornerOffset, borderPaint);
        canvas.drawLine(left + 1, r.bottom - cornerOffset, left + tab._width, r.bottom - cornerOffset, borderPaint);
        canvas.drawLine(left + tab._width, r.bottom - cornerOffset, left + tab._width + slantWidth, r.top, borderPaint);
        canvas.drawLine(left + tab._width + slantWidth, r.top, left, r.top, borderPaint);

        Paint.FontMetrics fm = boldTextPaint.getFontMetrics();
        float ascent = -fm.ascent;
        int top = (int) ((r.height() - cornerOffset - ascent) / 2.0f);

        Rect tabRect = new Rect();
        tabRect.top = r.top + top;
        tabRect.left = (int) (left + slantWidth);
        tabRect.bottom = r.bottom - cornerOffset;
        tabRect.right = (int) (left + tab._width);

        drawTextFitted(canvas, tab._text, tabRect, boldTextPaint);
    }

    /**
     * Replaces the clip with r so long labels cannot spill into neighbouring tabs, then restores
     * the previous clip bounds. Drawing the baseline at r.top + ascent places the tops of the
     * glyphs at r.top.
     */
    private void drawClippedText(Canvas canvas, String text, Rect r, TextPaint paint)
    {
        Rect cliprect = canvas.getClipBounds();

        canvas.clipRect(r, Region.Op.REPLACE);
        int ascent = (int) (-paint.getFontMetrics().ascent);
        canvas.drawText(text, r.left, r.top + ascent, paint);
        canvas.clipRect(cliprect, Region.Op.REPLACE);
    }

    /**
     * Hit-tests by walking tab advances from the drawing rect's left; adding _scrollX turns the
     * view x into a content x. On press it records pressedTab, and on release it selects only when
     * the same index is hit. Example: widths 100, gap 10, _scrollX 50 and a tap at x 60 give
     * content x 110, and tab 0 ends exactly at 110, so tab 1 is hit.
     */
    private boolean handleTap(float x, float y, boolean press)
    {
        int n = tabs.size();
        boolean handled;

        tabPressed = false;

        if (n <= 0)
        {
            handled = false;
        }
        else
        {
            getDrawingRect(drawingRect);
            if (y < drawingRect.top)
            {
                handled = false;
            }
            else if (y > drawingRect.bottom)
            {
                handled = false;
            }
            else
            {
                int xi = drawingRect.left;
                int x1 = (int) x + _scrollX;
                int x2 = drawingRect.right + _scrollX;
                for (int i = 0; i < n; i++)
                {
                    Tab t = tabs.get(i);
                    xi += (t._width + tabGap);
                    // Because the walk uses advances only, the overlapping slanted part of a tab
                    // counts as part of the tab to its right.
                    if (xi > x1)
                    {
                        if (press)
                        {
                            pressedTab = i;
                            tabPressed = true;
                        }
                        else
                        {
                            if (pressedTab == i)
                            {
                                selectTab(i);
                                playSoundEffect(SoundEffectConstants.CLICK);
                            }
                        }
                        return true;
                    }
                    else if (xi > x2)
                    {
                        return false;
                    }
                }

                if (n > 0 && (int) (xi + (plusTab._width + tabGap)) > x1)
                {
                    if (press)
                    {
                        pressedTab = n;
                        tabPressed = true;
                    }
                    else
                    {
                        if (pressedTab == n)
                        {
                            selectTab(n);
                            playSoundEffect(SoundEffectConstants.CLICK);
                        }
                    }
                    return true;
                }

                // A tap beyond the plus tab counts as handled but marks no index.
                if (press)
                {
                    tabPressed = true;
                }
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Replaces any pending long press; the hold needed is 510 ms.
     */
    private void scheduleLongPress(int x, int y)
    {
        cancelLongPress();
        longPressTimer = new java.util.Timer();
        longPressTimer.schedule(new LongPressTask(x, y), 510);
    }

    /**
     * Decides whether the label fits using selectedTextPaint, the paint measureTab sizes tabs
     * with. Otherwise it counts how many characters of "..." + text fit, subtracts three for the
     * dots, and draws that many characters followed by "...". Example: a 50-pixel box, 8-pixel
     * characters and "Expenses": six characters of "...Expenses" fit, which leaves three, so the
     * result is "Exp...".
     */
    private void drawTextFitted(Canvas canvas, String text, Rect r, TextPaint textPaint)
    {
        if (text == null || text.length() <= 0)
            return;

        float tw = measureText(text, selectedTextPaint);
        if (tw <= r.width())
        {
            drawClippedText(canvas, text, r, textPaint);
        }
        else
        {
            // Count the characters of "..." + text that fit, then keep as many of the text.
            String label = "..." + text;
            float[] widths = new float[label.length()];
            textPaint.getTextWidths(label, widths);

            tw = r.width();
            float w = 0;
            int idx;
            for (idx = 0; idx < widths.length; idx++)
            {
                float cw = widths[idx];
                w += cw;
                if (w > tw)
                    break;
            }

            idx -= 3;
            // When even the dots do not fit, only "..." is drawn, clipped to the box.
            if (idx < 0)
                idx = 0;
            drawClippedText(canvas, text.substring(0, idx) + "...", r, textPaint);
        }
    }

    /**
     * Fills the strip with the vertical gradient and then draws a one-pixel grey line along its
     * top. fillPaint is shared with drawDimOverlay, so it is reset before each use.
     */
    private void drawBackground(Canvas canvas)
    {
        createBackgroundShader();
        getDrawingRect(drawingRect);

        fillPaint.reset();
        fillPaint.setShader(null);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(0xFF000000);
        fillPaint.setShader(backgroundShader);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(drawingRect, fillPaint);

        fillPaint.reset();
        fillPaint.setShader(null);

        fillPaint.setAntiAlias(false);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(0xFFA1A1A1);
        canvas.drawLine(drawingRect.left, drawingRect.top, drawingRect.right, drawingRect.top, fillPaint);
    }

    /**
     * Translucent black over the whole strip. drawTabs paints it after every other tab and before
     * the dragged tab, so during a drag only the dragged tab stays undimmed.
     */
    private void drawDimOverlay(Canvas canvas)
    {
        fillPaint.reset();
        fillPaint.setShader(null);
        fillPaint.setAntiAlias(false);
        fillPaint.setColor(0x6A000000);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(drawingRect, fillPaint);
    }

    /**
     * Same walk as handleTap, but the plus tab is not a target; returns -1 above, below or past
     * the visible tabs.
     */
    private int tabIndexAt(float x, float y)
    {
        int n = tabs.size();
        if (n <= 0)
            return -1;

        getDrawingRect(drawingRect);
        if (y < drawingRect.top)
            return -1;

        if (y > drawingRect.bottom)
            return -1;

        Tab t = null;
        int xi = drawingRect.left;
        int x1 = (int) x + _scrollX;
        int x2 = drawingRect.right + _scrollX;

        for (int i = 0; i < n; i++)
        {
            t = tabs.get(i);
            xi += (t._width + tabGap);
            if (xi > x1)
                return i;

            if (xi > x2)
                return -1;
        }

        return -1;
    }

    /**
     * Finds the last tab that reaches the content position of the view's right edge, then draws
     * tabs from there back toward the left. Drawing right to left lets each tab's slanted right
     * edge lie over its right neighbour. It also records where the selected tab is, so auto-scroll
     * knows its direction and when to stop.
     */
    private void drawTabs(Canvas canvas)
    {
        int n = tabs.size();
        int xi = 0;

        if (n <= 0)
            return;

        getDrawingRect(drawingRect);

        Tab t = null;
        xi += drawingRect.left;

        int limit = drawingRect.right + _scrollX;

        int i = 0;
        boolean end = false;
        for (i = 0; i < n; i++)
        {
            t = tabs.get(i);
            if (xi + t._width >= limit)
                end = true;

            xi += (t._width + tabGap);

            if (end)
                break;
        }

        // Only when every sheet tab ends inside the view is the plus tab drawn, first, at the end
        // of the last advance, so the last sheet tab's slant covers its left side.
        if (!end)
        {
            i = n - 1;
            boolean pressed = (pressedTab == n);
            drawPlusTab(canvas, plusTab, xi - _scrollX, drawingRect, pressed);
        }

        // xi is the end of tab i's advance, so subtracting that advance gives tab i's left edge.
        int xi0 = (int) (xi - (tabs.get(i)._width + tabGap));

        boolean foundSelectedLeft = false;
        boolean foundDraggedLeft = false;
        boolean allToTheRight = false;
        int selectedX = -1;
        int draggedX = -1;

        scrollAtEdge = false;
        // Draw from the last visible tab back to the first; the selected and
        // the dragged tab are drawn afterwards so they stay on top.
        for (int idx = i; idx >= 0; idx--)
        {
            if (draggedTab != null && draggedIndex == idx)
            {
                if (selectedTab == idx)
                {
                    foundSelectedLeft = true;
                    foundDraggedLeft = true;
                    draggedX = xi0;
                    selectedX = xi0;
                }
                else
                {
                    foundDraggedLeft = true;
                    draggedX = xi0;
                }
            }
            else
            {
                if (selectedTab == idx)
                {
                    foundSelectedLeft = true;
                    slowScrollStep();
                    selectedX = xi0;
                }
                else
                {
                    drawTab(canvas, idx, xi0 - _scrollX, textPaint, drawingRect);
                }
            }

            if (allToTheRight)
                break;

            // Once a tab's left edge lies more than one slant width left of the view, one more
            // tab, whose right part can still show, is drawn before the loop stops.
            if (idx > 0)
                xi0 -= (tabs.get(idx - 1)._width + tabGap);

            if (xi0 - _scrollX < drawingRect.left - slantWidth)
            {
                allToTheRight = true;
            }
        }

        // When the selected tab was not reached, it lies right of the last visible tab (scroll
        // right) or left of the drawn ones (scroll left).
        if (foundSelectedLeft == false && foundDraggedLeft == false)
        {
            if (selectedTab > i)
            {
                scrollLeft = false;
            }
            else
            {
                scrollLeft = true;
            }
        }
        else
        {
            if (foundSelectedLeft)
            {
                // The scroll direction comes from the selected tab's position: its left edge
                // outside the view means scroll left, and its slant end past the right edge means
                // scroll right. Fully inside marks the edge, so auto-scroll stops. The exception
                // is a selected tab other than the first whose left edge lies within one slant
                // width of the view's left edge; there the flag stays false and the previous
                // direction is kept.
                int sx = selectedX - _scrollX;
                if (sx < drawingRect.left)
                {
                    scrollLeft = true;
                }
                else if (sx + tabs.get(selectedTab)._width + tabGap + slantWidth > drawingRect.right)
                {
                    scrollLeft = false;
                }
                else
                {
                    if (selectedTab != 0 && sx < drawingRect.left + slantWidth)
                    {
                    }
                    else
                    {
                        scrollAtEdge = true;
                    }
                }

                if (draggedIndex != selectedTab)
                    drawTab(canvas, selectedTab, selectedX - _scrollX, selectedTextPaint, drawingRect);
            }

            if (foundDraggedLeft)
            {
                // Keeps the dragged tab between the content start and xi, the end of the drawn
                // tabs. Example: draggedX 200 and xi 500 allow offsets from -200 to 300.
                if (dragOffset > (-draggedX + xi))
                    dragOffset = xi - draggedX;
                if (dragOffset < -draggedX)
                    dragOffset = -draggedX;

                drawDimOverlay(canvas);
                if (draggedIndex == selectedTab)
                    drawTab(canvas, draggedIndex, draggedX - _scrollX + dragOffset, selectedTextPaint, drawingRect);
                else
                    drawTab(canvas, draggedIndex, draggedX - _scrollX + dragOffset, textPaint, drawingRect);

            }
        }
    }

    /**
     * Returns the index of the first tab with the id, or -1 if there is none.
     */
    private int indexOfId(int id)
    {
        int n = tabs.size();
        for (int i = 0; i < n; i++)
        {
            Tab t = tabs.get(i);
            if (t == null)
                continue;
            if (t._id == id)
                return i;
        }

        return -1;
    }

    /**
     * Toggles the popup for a second tap on the selected tab: it shows the popup when hidden and
     * hides it when shown.
     */
    private void updatePopup(int idx)
    {
        if (popup == null)
            return;
        try
        {
            if (popup.isShown())
            {
                hidePopup();
            }
            else
            {
                positionPopup(idx);
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Shows the popup centred above tab idx in screen coordinates, with the view's right edge on
     * screen passed as the limit. The tab's centre is computed from content x 0, shifted by
     * _scrollX and then by the view's screen position. If the walk passes the visible right edge,
     * visibleIndex becomes -1 and nothing is shown.
     */
    private void positionPopup(int idx)
    {
        visibleIndex = -1;
        pendingIndex = idx;
        if (popup == null)
            return;
        if (idx < 0)
            return;

        try
        {
            int n = tabs.size();
            if (n <= 0)
                return;
            if (idx >= n)
                return;

            visibleIndex = idx;

            getDrawingRect(drawingRect);
            int xi = 0;
            int center = 0;
            int x2 = drawingRect.right + _scrollX;
            for (int i = 0; i < visibleIndex; i++)
            {
                Tab t = tabs.get(i);
                xi += (t._width + tabGap);
                if (xi > x2)
                {
                    visibleIndex = -1;
                    return;
                }
            }

            center = xi + tabs.get(visibleIndex)._width / 2;

            x2 = center - _scrollX;

            screenLocation[0] = 0;
            screenLocation[1] = 0;
            getLocationOnScreen(screenLocation);

            x2 += screenLocation[0];
            int y = screenLocation[1];

            popup.showAtPosition(x2, y, drawingRect.width() + screenLocation[0]);
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * idx == tabs.size() is the plus tab and only calls onSelectionCleared. Reselecting the
     * current tab scrolls it into view and toggles the popup. Any other valid index becomes
     * selected and its id goes to onSheetSelected. Indices beyond the plus tab are ignored after
     * the popup is hidden.
     */
    private void selectTab(int idx)
    {
        if (idx < 0)
            return;

        if (idx == selectedTab)
        {
            scrollToSelected();
            updatePopup(selectedTab);
            invalidate();
            return;
        }

        hidePopup();

        int n = tabs.size();
        if (idx > n)
            return;

        if (idx == n)
        {
            if (listener != null)
                listener.onSelectionCleared();
            postInvalidate();
        }
        else
        {
            selectedTab = idx;
            scrollToSelected();
            invalidate();

            Tab t = tabs.get(idx);
            if (listener != null)
                listener.onSheetSelected(t._id);
        }
    }

    /**
     * Order matters here: tableSizes must exist before initPaints scales the font sizes, and
     * textPaint must exist before initMetrics measures slantWidth with it. touchSlop is 9 units
     * scaled by tableSizes.
     */
    private void init(Context context)
    {
        try
        {
            gestureDetector = new GestureDetector(context, this);
            tableSizes = new ColumnModel(context);
            touchSlop = tableSizes.scaledSize(9);

            plusTab = new PlusTab();

            initPaints();
            initMetrics();
            
            reserveDigitWidth  = ExcelViewer.isAmazonKindle();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * The detector's callbacks in this class all return false, so events fall through to the
     * switch. Returning true keeps the whole gesture coming to this view, and consumed keeps the
     * base class from scrolling while a tab is being dragged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            boolean consumed = false;
            int x1 = 0;
            float x;
            float y;

            int action = event.getAction();
            y = event.getY();
            x = event.getX();

            if (gestureDetector != null && gestureDetector.onTouchEvent(event))
                return true;

            switch (action)
            {
            // Every press starts from a clean drag state, records which tab is under the finger,
            // and arms the long press.
            case MotionEvent.ACTION_DOWN:
                pressedTab = -1;
                dragStarted = false;
                dragPending = false;
                draggedTab = null;
                draggedIndex = -1;
                handleTap(x, y, true);
                downX = (int) x;
                downY = (int) y;
                scheduleLongPress((int) x, (int) y);
                postInvalidate();
                break;

            case MotionEvent.ACTION_UP:
                cancelLongPress();
                // After a drag, the release is not treated as a tap, so the tab under the finger
                // is not selected.
                if (dragStarted)
                {
                    tabPressed = false;
                    dragStarted = false;
                }
                else
                {
                    handleTap(x, y, false);
                }
                // A finished drag reports the original index, the final dropIndex and the dragged
                // tab's id; the listener is called even when the two indices are equal.
                if (draggedTab != null)
                {
                    if (listener != null)
                        listener.onRangeSelected(draggedIndex, dropIndex, draggedTab._id);
                    consumed = true;
                }
                pressedTab = -1;
                draggedTab = null;
                draggedIndex = -1;
                // Every release re-arms the delayed auto-scroll toward the selected tab; a cancel
                // does not.
                scheduleAutoScrollStart();
                if (reorderAnimator != null)
                    stopReorder();
                postInvalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                pressedTab = -1;
                dragStarted = false;
                draggedTab = null;
                draggedIndex = -1;
                if (reorderAnimator != null)
                    stopReorder();
                postInvalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                // Only horizontal movement counts against touchSlop.
                x1 = (int) (downX - x);
                if (x1 < 0)
                    x1 = -x1;

                if (x1 > touchSlop)
                {
                    tabPressed = false;
                    pressedTab = -1;
                    cancelLongPress();
                    hidePopup();
                }

                if (draggedTab != null)
                {
                    // Measured from the x at which the long press fired, which is the down
                    // position passed to startDrag.
                    dragOffset = (int) (x - dragStartX);
                    updateReorderTarget();
                    postInvalidate();
                    consumed = true;
                }

                break;
            }

            if (!consumed)
                super.onTouchEvent(event);
        }
        catch (Throwable t)
        {
        }

        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Losing focus hides the popup.
        if (gainFocus == false)
        {
            hidePopup();
        }
    }

    /**
     * Clears all tabs and the cached scroll limit; selectedTab keeps its value.
     */
    public void removeAll()
    {
        cachedMaxScrollX = -1;
        tabs.clear();
        clampScroll();
        invalidate();
    }

    /**
     * Size drives the metrics: maxTabWidth is a third of the width and cornerOffset a ninth of the
     * height (a height of 45 gives 5). Clearing the cached widths and the shader makes them
     * rebuild for the new size before re-scrolling to the selected tab.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        maxTabWidth = w / 3;
        cornerOffset = h / 9;
        resetTabWidths();
        backgroundShader = null;
        scrollToSelected();

        invalidate();
    }

    public void hidePopup()
    {
        if (popup == null)
            return;
        try
        {
            if (popup.isShown())
                popup.hidePopup();
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Sets _scrollX directly, without animation, when the selected tab is not among the visible
     * ones. minIdx is the first tab whose advance ends at or past the scroll position, and maxIdx
     * is the last whose end is inside the view. Example: view width 300, selX 400, a tab 100 wide
     * and gap 10 give _scrollX = 400 + 110 - 300 = 210.
     */
    public void scrollToSelected()
    {
        try
        {
            int n = tabs.size();
            if (n <= 0)
                return;
            if (selectedTab < 0)
                return;
            if (selectedTab >= n)
                return;

            updateTabWidths();
            getDrawingRect(drawingRect);

            float selX = 0;

            float xi = 0;

            int x3 = drawingRect.right + _scrollX;
            boolean reachedVis2 = false;
            boolean reachedVis3 = false;

            Tab t = null;
            xi += drawingRect.left;

            int minIdx = 0;
            int maxIdx = 0;

            for (int i = 0; i < n; i++)
            {
                if (selectedTab == i)
                {
                    // selX is the tab's left edge in content coordinates relative to the drawing
                    // rect's left.
                    selX = xi - drawingRect.left;
                }

                t = tabs.get(i);
                xi += (t._width + tabGap);

                if (reachedVis2 == false && xi - drawingRect.left >= _scrollX)
                {
                    reachedVis2 = true;
                    minIdx = i;
                }
                if (xi > x3)
                    reachedVis3 = true;
                if (reachedVis3 == false)
                    maxIdx = i;
            }

            if (selectedTab >= minIdx && selectedTab <= maxIdx)
            {

            }
            else if (selectedTab < minIdx)
            {
                // Scrolling left puts the tab at the left edge, leaving a gap's width of the
                // previous tab showing unless it is the first tab.
                _scrollX = (int) selX;

                if (selectedTab > 0)
                {
                    _scrollX -= tabGap;
                }
            }
            else
            {
                _scrollX = (int) (selX + tabs.get(selectedTab)._width + tabGap - drawingRect.width());
                // For the last tab the scroll also covers the plus tab and its slant.
                if (selectedTab == n - 1)
                    _scrollX = (int) (plusTab._width + tabGap + slantWidth + _scrollX);
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Held through a WeakReference, so this view does not keep the viewer reachable.
     */
    protected ExcelViewer getExcelViewer()
    {
        return (_excelRef == null) ? null : _excelRef.get();
    }

    /**
     * Each call builds a new popup with this view as its listener. If anything throws, the
     * reference is cleared, which turns off auto-scroll and reorder redraws.
     */
    public void setExcelViewer(ExcelViewer excel)
    {
        try
        {
            _excelRef = new WeakReference<ExcelViewer>(excel);
            if (excel != null)
            {
                popup = new SheetTabPopup(excel);
                popup.setListener(this);
            }
        }
        catch (Throwable t)
        {
            _excelRef = null;
        }
    }

    /**
     * Nothing is drawn while there are no tabs, not even the background. Drawing is clipped to the
     * drawing rect and the previous clip is restored afterwards; widths are measured before
     * drawTabs uses them.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            int n = tabs.size();
            if (n <= 0)
                return;

            getDrawingRect(clipRect);
            Rect rect = canvas.getClipBounds();
            canvas.clipRect(clipRect, Region.Op.REPLACE);

            initGradients();
            drawBackground(canvas);
            updateTabWidths();
            drawTabs(canvas);
            canvas.clipRect(rect, Region.Op.REPLACE);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * textPaint draws unselected labels, selectedTextPaint draws the selected one and sizes every
     * tab, and boldTextPaint draws and sizes the plus tab at the larger scaled size of 16. The
     * sizes fall back to 15 if scaling throws.
     */
    protected void initPaints()
    {
        int selFontHeight = 15;
        int fontHeight = 15;

        if (tableSizes != null)
        {
            try
            {
                fontHeight = tableSizes.scaledSize(14);
                selFontHeight = tableSizes.scaledSize(16);
            }
            catch (Throwable tt)
            {
                fontHeight = 15;
            }
        }

        textPaint = new TextPaint();
        selectedTextPaint = new TextPaint();
        Typeface f = Typeface.create("Verdana", Typeface.NORMAL);
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xFF222222);
        textPaint.setTextSize(fontHeight);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(f);

        boldTextPaint = new TextPaint();
        f = Typeface.create("Verdana", Typeface.BOLD);
        boldTextPaint.setAntiAlias(true);
        boldTextPaint.setColor(0xFF222222);
        boldTextPaint.setTextSize(selFontHeight);
        boldTextPaint.setTextAlign(Paint.Align.LEFT);
        boldTextPaint.setTypeface(f);

        f = Typeface.create("Verdana", Typeface.BOLD);
        selectedTextPaint.setAntiAlias(true);
        selectedTextPaint.setColor(0xFF000000);
        selectedTextPaint.setTextSize(fontHeight);
        selectedTextPaint.setTextAlign(Paint.Align.LEFT);
        selectedTextPaint.setTypeface(f);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(0xFF6D6D6D);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Rebuilt on every draw from the current drawing rect. The gradients run from bottom to top,
     * lighter for the selected tab, and highlightPaint is the translucent overlay for pressed and
     * dragged tabs.
     */
    protected void initGradients()
    {
        getDrawingRect(drawingRect);

        tabGradientPaint = new Paint();
        tabGradientPaint.setAntiAlias(true);
        LinearGradient gradient = new LinearGradient(drawingRect.left, drawingRect.bottom, drawingRect.left, drawingRect.top, 0xFFC1C1C1, 0xFFDEDEDE, Shader.TileMode.CLAMP);
        tabGradientPaint.setShader(gradient);
        tabGradientPaint.setStyle(Paint.Style.FILL);

        selectedGradientPaint = new Paint();
        selectedGradientPaint.setAntiAlias(true);
        gradient = new LinearGradient(drawingRect.left, drawingRect.bottom, drawingRect.left, drawingRect.top, 0xFFEBEBEB, 0xFFFFFFFF, Shader.TileMode.CLAMP);
        selectedGradientPaint.setShader(gradient);
        selectedGradientPaint.setStyle(Paint.Style.FILL);

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(0xAAC6E5F7);
        highlightPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Runs only once, since slantWidth stays positive after it. Example: a slantWidth of 30 gives
     * a tabGap of 10.
     */
    protected void initMetrics()
    {
        if (slantWidth > 0)
            return;

        slantWidth = measureText("MM", textPaint);
        tabGap = slantWidth / 3;
    }

    /**
     * Does not start when the selected tab is already fully visible. The initial step is a quarter
     * of slantWidth and the per-tick change a seventh of it, each at least 1: a slant of 28 gives
     * 7 and 4.
     */
    protected void beginAutoScroll()
    {
        if (scrollAtEdge)
            return;
        try
        {
            scrollStep = (int) slantWidth / 4;
            if (scrollStep <= 0)
                scrollStep = 1;
            scrollAccelerating = true;
            scrollDeceleration = (int) slantWidth / 7;
            if (scrollDeceleration <= 0)
                scrollDeceleration = 1;
            startScrollTimer();
        }
        catch (Throwable ex)
        {
            cancelScrollTimer();
        }
    }

    /**
     * Moves by scrollStep each tick. While accelerating, the step grows up to the larger of a
     * tenth of the max scroll or three slant widths; after slowScrollStep it shrinks to a floor of
     * three slant widths over 16. Example with a slant of 28: 7, 11, 15 and so on, then after the
     * cap of 14, 10, 6 and finally 5. drawTabs sets scrollAtEdge, which ends the scroll.
     */
    protected void autoScrollStep()
    {
        try
        {
            if (scrollAtEdge)
            {
                cancelScrollTimer();
                return;
            }

            if (scrollLeft)
                _scrollX = _scrollX - scrollStep;
            else
                _scrollX = _scrollX + scrollStep;

            if (scrollAccelerating)
            {
                int maxStep = getMaxScrollX() / 10;
                int minMax = (int) (slantWidth * 3);
                if (maxStep < minMax)
                    maxStep = minMax;

                scrollStep += scrollDeceleration;
                if (scrollStep >= maxStep)
                    scrollStep = maxStep;
            }
            else
            {
                int minStep = (int) (slantWidth * 3) / 16;
                scrollStep -= scrollDeceleration;
                if (scrollStep < minStep)
                    scrollStep = minStep;
            }

            clampScroll();
            postInvalidate();
        }
        catch (Throwable t)
        {
            cancelScrollTimer();
        }
    }

    /**
     * The popup's option callbacks forward pendingIndex, a tab index rather than an id; the first
     * option calls onRowSelected and the second calls onColumnSelected.
     */
    @Override
    public void onFirstOptionSelected()
    {
        try
        {
            if (listener != null)
                listener.onRowSelected(pendingIndex);
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void onSecondOptionSelected()
    {
        try
        {
            if (listener != null)
                listener.onColumnSelected(pendingIndex);
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Used by the reorder timer thread. Nothing is redrawn when no viewer is attached.
     */
    protected void invalidateOnUiThread()
    {
        try
        {
            ExcelViewer excel = getExcelViewer();
            if (excel != null)
            {
                excel.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            invalidate();
                        }
                        catch (Throwable j)
                        {
                        }
                    }
                });
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Returns the ink bounds from getTextBounds, which can differ from the advance width. Returns
     * 0 for an empty string; text must not be null.
     */
    public float measureText(String text, TextPaint paint)
    {
        int n = text.length();
        if (n <= 0)
        {
            return 0;
        }

        Rect r = new Rect();
        paint.getTextBounds(text, 0, n, r);
        return r.width();
    }

    /**
     * The width is slantWidth rounded, plus the bold label, plus a digit when reserved, capped at
     * maxTabWidth + slantWidth. Before onSizeChanged sets maxTabWidth, the cap is about slantWidth
     * alone; the cache is cleared when the size changes.
     */
    protected void measurePlusTab(PlusTab tab)
    {
        if (tab == null)
            return;
        if (tab._width > 0)
            return;
        if (tab._text == null)
        {
            tab._width = (int) (slantWidth + 0.5);
        }
        else
        {
            tab._width = (int) (slantWidth + 0.5);
            tab._width += measureText(tab._text, boldTextPaint);
            if (reserveDigitWidth)
            {
                tab._width += measureText("8", boldTextPaint);
            }
            if (tab._width > maxTabWidth + slantWidth)
                tab._width = (int) (maxTabWidth + slantWidth + 0.5);
        }
    }

    /**
     * Sizes the tab for its label in the selected style. Example: a slant of 30 and a label 72.4
     * wide give 30 + 72.4, stored as 102; a maxTabWidth of 100 caps at 130, so 102 stands.
     */
    protected void measureTab(Tab tab)
    {
        if (tab == null)
            return;
        if (tab._width > 0)
            return;
        if (tab._text == null)
        {
            tab._width = (int) (slantWidth + 0.5);
        }
        else
        {
            tab._width = (int) (slantWidth + 0.5);
            tab._width += measureText(tab._text, selectedTextPaint);
            if (reserveDigitWidth)
            {
                tab._width += measureText("8", selectedTextPaint);
            }
            if (tab._width > maxTabWidth + slantWidth)
                tab._width = (int) (maxTabWidth + slantWidth + 0.5);
        }
    }

    /**
     * The gesture callbacks do nothing and return false; onTouchEvent does all of the touch
     * handling.
     */
    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    public void setListener(SelectionCallbacks.SelectionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Runs on the UI thread from LongPressTask. It stops auto-scroll and sets dragStarted even
     * when no tab is under the finger, so that release is not taken as a tap. With a tab there,
     * the drag starts with its drop target at the tab's own index.
     */
    protected void startDrag(int x, int y)
    {
        try
        {
            cancelScrollTimer();
            dragStarted = true;
            hidePopup();
            int tabIdx = tabIndexAt(x, y);
            if (tabIdx >= 0)
            {
                draggedTab = tabs.get(tabIdx);
                draggedIndex = tabIdx;
                dropIndex = draggedIndex;
                dragOffset = 0;
                dragStartX = x;
                startReorder();
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Programmatic selection: no listener call and no popup toggle. Unknown ids and the already
     * selected tab are ignored.
     */
    public void selectTabById(int id)
    {
        int idx = indexOfId(id);
        if (idx < 0)
            return;
        if (idx == selectedTab)
            return;

        selectedTab = idx;
        scrollToSelected();
        invalidate();
    }

    /**
     * The value is cached only while positive, so a result of 0 is recomputed on every call.
     */
    @Override
    public int getMaxScrollX()
    {
        int maxScrollX = 0;

        if (cachedMaxScrollX > 0)
            maxScrollX = cachedMaxScrollX;
        else
            maxScrollX = cachedMaxScrollX = computeTotalWidth();

        return maxScrollX;
    }

    @Override
    public int getMaxScrollY()
    {
        // The strip never scrolls vertically.
        return 0;
    }

    /**
     * Appends at the end. The width is measured at the next draw, and the cached scroll limit is
     * marked stale because the content grows.
     */
    public void addTab(int id, String text)
    {
        cachedMaxScrollX = -1;

        Tab t = new Tab(text, id);
        tabs.add(t);
        invalidate();
    }
}
