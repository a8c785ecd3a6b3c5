/*
 * Draws a horizontal strip of sheet tabs followed by an add button, and turns touches into tab
 * selection, a preview popup, drag-to-reorder after a long press, and a delayed auto-scroll back
 * to the active tab. Tabs live in an ordered list of TabItem. Their widths are measured lazily
 * from their text and kept until onSizeChanged resets them. Drawing, hit testing, scrolling and
 * drop-slot computation all walk that list from the left, adding width plus overlap for each
 * non-hidden tab. Background Timer tasks for long press, auto-scroll and drag animation hand their
 * work back to the UI thread. A listener receives selection, add, reorder and preview events.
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

import com.fenlerel.office.excel.ExcelConfig;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.ScreenMetrics;
import com.fenlerel.office.ui.BaseSheetView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SheetTab
extends BaseSheetView
implements GestureDetector.OnGestureListener, TabPreview.TabPreviewCallback
{
  /**
   * Ordered tabs. The index fields below (activeTab, pressedTab, dragIndex, dropIndex) are
   * positions in this list, not sheet ids, and an index equal to its size stands for the add
   * button.
   */
  private ArrayList<TabItem> tabs = new ArrayList<>();
  /**
   * Index of the selected tab, not its sheet id; setActiveTab converts an id to this index.
   */
  private int activeTab = 0;
  /**
   * Index under the current touch-down, the tab count when the add button is pressed, or -1 when
   * nothing is pressed. A touch-up selects only if it lands on this same index.
   */
  private int pressedTab = -1;
  private boolean tabPressed = false;
  /**
   * Cap on a tab's text width, set to a third of the view width in onSizeChanged; it is zero until
   * then, so earlier measurements are capped at one slant width.
   */
  private int maxTabWidth = 0;
  /**
   * Width of "MM" in the normal paint. It serves as the width of each tab's slanted right edge,
   * the text inset, and the base unit for auto-scroll speeds.
   */
  private float mmWidth = 0.0F;
  /**
   * Gap added after every visible tab in each layout walk, a third of mmWidth.
   */
  private float overlap = 0.0F;
  private TextPaint normalTextPaint = null;
  private TextPaint activeTextPaint = null;
  private TextPaint boldTextPaint = null;
  private final int defaultPadding = 15;
  private Paint fillPaint = new Paint();
  private Paint inactivePaint = null;
  private Paint activePaint = null;
  private Paint pressedPaint = null;
  private Paint borderPaint = null;
  private SheetTabEvents.TabListener tabListener = null;
  /**
   * Height left free below the tab shapes, reset to a ninth of the view height on every size
   * change.
   */
  private int bottomMargin = 2;
  /**
   * Built lazily once from the drawing rect at that moment; onSizeChanged clears it so it is
   * rebuilt for the new height.
   */
  private LinearGradient gradientShader = null;
  private GestureDetector gestureDetector = null;
  private boolean longPressed = false;
  private boolean touchHandled = false;
  private ScreenMetrics sizeConfig = null;
  /**
   * Cached result of computeMaxScrollX; -1 marks it stale and is written whenever tabs or widths
   * change.
   */
  private int cachedMaxScrollX = -1;
  /**
   * Scratch rect refilled by getDrawingRect before each layout pass, shared by most methods.
   */
  private Rect drawingRect;
  private Rect clipRect;
  /**
   * Horizontal movement in pixels beyond which a touch stops counting as a press or long press.
   */
  private int touchSlop = 10;
  private int downX = 0;
  private int downY = 0;
  private Timer scrollTimer = null;
  private Timer longPressTimer = null;
  private LongPressTask longPressTask = null;
  /**
   * Set by drawTabs when the active tab lies fully inside the view; autoScrollStep cancels its
   * timer once this is true.
   */
  private boolean scrollFinished = false;
  /**
   * Auto-scroll direction, chosen by drawTabs from whether the active tab lies left or right of
   * what was drawn.
   */
  private boolean scrollBackward = false;
  /**
   * Pixels moved per auto-scroll tick; it grows while scrollAccelerating is true and shrinks after
   * drawTabs reaches the active tab.
   */
  private int scrollStep = 1;
  private boolean scrollAccelerating = true;
  private int scrollAcceleration = 1;
  private AddTabItem addButton = null;
  private WeakReference<ExcelViewer> _excelRef = null;
  private TabPreview tabPreview = null;
  /**
   * Index the preview popup was anchored to, or -1 when showPreview did not show it.
   */
  private int visibleTab = -1;
  private int[] locationOnScreen = new int[2];
  /**
   * Index given to the last showPreview call, even when nothing was shown; the preview callbacks
   * pass it to the listener.
   */
  private int pendingTab = -1;
  /**
   * Tab being dragged after a long press, or null when no drag is active; ACTION_UP reports a
   * reorder only while it is set.
   */
  private TabItem draggedTab = null;
  private int dragIndex = -1;
  /**
   * Touch x at drag start. dragOffset is the current touch x minus this value, and drawTabs clamps
   * it.
   */
  private int dragStartX = 0;
  private int dragOffset = 0;
  /**
   * Slot the dragged tab would land in, recomputed by updateDropIndex on every move and also
   * handed to the drag animator.
   */
  private int dropIndex = 0;
  private TabDragAnimator dragAnimator = null;
  /**
   * When true, each tab's width gets the width of an extra "8" added.
   */
  private boolean padTabs = false;
  /**
   * While set, the preview, the add button and dragging are all refused.
   */
  private boolean locked = false;

  public SheetTab(Context context)
  {
    super(context);
    this.drawingRect = new Rect();
    this.clipRect = new Rect();
    init(context);
  }

  public SheetTab(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.drawingRect = new Rect();
    this.clipRect = new Rect();
    init(context);
  }

  /**
   * defStyle is accepted but not passed to the superclass, so this constructor behaves like the
   * two-argument one.
   */
  public SheetTab(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs);
    this.drawingRect = new Rect();
    this.clipRect = new Rect();
    init(context);
  }

  protected ExcelViewer getExcelViewer()
  {
    // Returns null when no viewer was set or the viewer has been collected, since only a weak
    // reference is held.
    return this._excelRef == null ? null : this._excelRef.get();
  }

  public void setExcelViewer(ExcelViewer viewer)
  {
    try
    {
      // The viewer is held weakly. A preview popup is created only for a non-null viewer, and it
      // reports back through the TabPreviewCallback methods of this class.
      this._excelRef = new WeakReference<>(viewer);
      if (viewer != null)
      {
        this.tabPreview = new TabPreview(viewer);
        this.tabPreview.setCallback(this);
      }
    }
    catch (Throwable e)
    {
      // After a failure the reference is dropped, so getExcelViewer returns null and the timer
      // tasks that need the viewer stop themselves.
      this._excelRef = null;
    }
  }

  public void setListener(SheetTabEvents.TabListener listener)
  {
    this.tabListener = listener;
  }

  /**
   * The order matters: sizeConfig must exist before initPaints converts text sizes, and the paints
   * must exist before initMetrics measures "MM" with normalTextPaint. Any failure is only printed,
   * leaving later fields at their defaults.
   */
  private void init(Context context)
  {
    try
    {
      this.gestureDetector = new GestureDetector(context, this);
      this.sizeConfig = new ScreenMetrics(context);
      this.touchSlop = this.sizeConfig.doubleToPixels(9);
      this.addButton = new AddTabItem();
      initPaints();
      initMetrics();
      this.padTabs = ExcelViewer.isTabPaddingEnabled();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Appends at the end with width 0, so the tab is measured on the next draw. Ids are not checked
   * for duplicates, and indexOfTabId returns the first match.
   */
  public void addTab(int id, String text, boolean hidden)
  {
    this.cachedMaxScrollX = -1;
    TabItem tab = new TabItem(text, id, hidden);
    this.tabs.add(tab);
    invalidate();
  }

  /**
   * Linear search returning the first list index whose tab has this id, or -1 when none does.
   */
  private int indexOfTabId(int id)
  {
    int size = this.tabs.size();
    for (int i = 0; i < size; i++)
    {
      TabItem tab = this.tabs.get(i);
      if (tab != null && tab._id == id)
        return i;
    }
    return -1;
  }

  public void removeAll()
  {
    // With the list empty, clampScroll from the base class brings the scroll position back into
    // range.
    this.cachedMaxScrollX = -1;
    this.tabs.clear();
    clampScroll();
    invalidate();
  }

  /**
   * Cancels the long-press, auto-scroll and drag timers before releasing the preview popup.
   */
  public void releaseResources()
  {
    cancelLongPress();
    cancelScrollTimer();
    stopDragAnimation();
    if (this.tabPreview != null)
    {
      this.tabPreview.release();
      System.gc();
    }
  }

  /**
   * Takes a sheet id. Unknown ids and the already active tab are ignored, and unlike a tap no
   * listener is called.
   */
  public void setActiveTab(int id)
  {
    int index = indexOfTabId(id);
    if (index >= 0 && index != this.activeTab)
    {
      this.activeTab = index;
      scrollToActiveTab();
      invalidate();
    }
  }

  public void dismissPreview()
  {
    if (this.tabPreview != null)
    {
      try
      {
        if (this.tabPreview.isShown())
          this.tabPreview.dismiss();
      }
      catch (Throwable e)
      {
      }
    }
  }

  /**
   * Toggles the popup: a tap on the already active tab closes an open preview, otherwise it opens
   * one for that index.
   */
  private void updatePreview(int index)
  {
    if (this.tabPreview != null)
    {
      try
      {
        if (this.tabPreview.isShown())
          dismissPreview();
        else
          showPreview(index);
      }
      catch (Throwable e)
      {
      }
    }
  }

  /**
   * pendingTab is recorded before any check, so the preview callbacks refer to the last request
   * even when the popup is refused.
   */
  private void showPreview(int index)
  {
    this.visibleTab = -1;
    this.pendingTab = index;
    if (!this.locked && !ExcelConfig.readOnlyMode && this.tabPreview != null && index >= 0)
    {
      try
      {
        int size = this.tabs.size();
        if (size > 0 && index < size)
        {
          this.visibleTab = index;
          getDrawingRect(this.drawingRect);
          // Visible right edge in content coordinates, i.e. shifted by the scroll position.
          int rightEdge = this._scrollX + this.drawingRect.right;
          int tabLeft = 0;
          // Sums the visible tabs before the index to find its left edge, and gives up once that
          // passes the visible right edge. Example: tabs 100 wide with overlap 10 put index 2 at
          // tabLeft 220.
          for (int i = 0; i < this.visibleTab; i++)
          {
            TabItem tab = this.tabs.get(i);
            if (!tab.hidden)
              tabLeft = (int)(tab._width + this.overlap + tabLeft);
            // the tab lies beyond the visible area
            if (tabLeft > rightEdge)
            {
              this.visibleTab = -1;
              return;
            }
          }
          // Tab centre in view coordinates. Example: width 100, tabLeft 220, scroll 50 gives 100/2
          // + 220 - 50 = 220.
          int centerX = this.tabs.get(this.visibleTab)._width / 2 + tabLeft - this._scrollX;
          this.locationOnScreen[0] = 0;
          this.locationOnScreen[1] = 0;
          // Adding the view's screen position turns the centre into screen pixels, anchored at the
          // strip's top edge.
          getLocationOnScreen(this.locationOnScreen);
          int screenX = this.locationOnScreen[0] + centerX;
          int screenY = this.locationOnScreen[1];
          int count = this.tabs.size();
          boolean hasHidden;
          boolean multipleVisible;
          // Counts hidden and visible tabs; the results go to show as two flags: whether any sheet
          // is hidden and whether more than one is visible.
          if (count > 0)
          {
            int visibleCount = 0;
            hasHidden = false;
            for (int i = 0; i < count; i++)
            {
              TabItem tab = this.tabs.get(i);
              if (tab != null)
              {
                if (tab.hidden)
                  hasHidden = true;
                else
                  visibleCount++;
              }
            }
            multipleVisible = visibleCount > 1;
          }
          else
          {
            multipleVisible = false;
            hasHidden = false;
          }
          // The third argument is the view's right edge in screen coordinates.
          this.tabPreview.show(screenX, screenY, this.drawingRect.width() + this.locationOnScreen[0], hasHidden, multipleVisible);
          return;
        }
      }
      catch (Throwable e)
      {
      }
    }
  }

  /**
   * Runs on a tap. Tapping the active tab re-scrolls to it and toggles the preview. Tapping
   * another tab closes the preview, selects it and reports its id. An index equal to the tab count
   * reports onAddSelected, but only when not locked or read-only. Negative indexes and indexes
   * above the count do nothing.
   */
  private void setActiveTabIndex(int index)
  {
    if (index >= 0)
    {
      if (index == this.activeTab)
      {
        scrollToActiveTab();
        updatePreview(this.activeTab);
        invalidate();
      }
      else
      {
        dismissPreview();
        int size = this.tabs.size();
        if (index <= size)
        {
          // the index past the last sheet is the "add sheet" button
          if (index == size)
          {
            if (!this.locked && !ExcelConfig.readOnlyMode)
            {
              if (this.tabListener != null)
                this.tabListener.onAddSelected();
              postInvalidate();
            }
          }
          else
          {
            this.activeTab = index;
            scrollToActiveTab();
            invalidate();
            // The listener receives the sheet id, not the list index.
            TabItem tab = this.tabs.get(index);
            if (this.tabListener != null)
              this.tabListener.onTabSelected(tab._id);
          }
        }
      }
    }
  }

  /**
   * Walks the tabs from the left to find the first tab whose right edge reaches the scroll
   * position and the last tab whose right edge stays inside the view. _scrollX changes only when
   * the active tab falls outside that range, and the new value is not clamped here.
   */
  public void scrollToActiveTab()
  {
    try
    {
      int size = this.tabs.size();
      if (size > 0 && this.activeTab >= 0 && this.activeTab < size)
      {
        measureAllTabs();
        getDrawingRect(this.drawingRect);
        float x = this.drawingRect.left;
        int rightEdge = this.drawingRect.right + this._scrollX;
        boolean pastRight = false;
        boolean firstFound = false;
        float activeOffset = 0.0F;
        int lastVisible = 0;
        int firstVisible = 0;
        for (int i = 0; i < size; i++)
        {
          if (this.activeTab == i)
            activeOffset = x - this.drawingRect.left;
          TabItem tab = this.tabs.get(i);
          x += tab.hidden ? 0.0F : tab._width + this.overlap;
          if (!firstFound && x - this.drawingRect.left >= this._scrollX)
          {
            firstFound = true;
            firstVisible = i;
          }
          if (x > rightEdge)
            pastRight = true;
          lastVisible = !pastRight ? i : lastVisible;
        }
        if (this.activeTab < firstVisible || this.activeTab > lastVisible)
        {
          if (this.activeTab < firstVisible)
          {
            // Scrolling left aligns the active tab's left edge with the view, less one overlap for
            // any tab but the first. Example: offset 220 with overlap 10 gives scroll 210.
            this._scrollX = (int)activeOffset;
            if (this.activeTab > 0)
              this._scrollX = (int)(this._scrollX - this.overlap);
          }
          else
          {
            TabItem tab = this.tabs.get(this.activeTab);
            // Scrolling right puts the tab's right edge plus overlap at the view's right edge.
            // Example: offset 220, width 100, overlap 10, view 300 gives 30. For the last tab the
            // add button, one overlap and one slant are also brought into view.
            this._scrollX = (int)((!tab.hidden ? tab._width + this.overlap : 0.0F) + activeOffset - this.drawingRect.width());
            if (this.activeTab == size - 1)
              this._scrollX = (int)(this.addButton._width + this.overlap + this.mmWidth + this._scrollX);
          }
        }
      }
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * Draws nothing at all, background included, while there are no tabs. createPaints builds fresh
   * gradients from the current drawing rect on every frame, and measureAllTabs runs before
   * drawTabs so every width is set.
   */
  @Override
  protected void onDraw(Canvas canvas)
  {
    try
    {
      if (this.tabs.size() > 0)
      {
        getDrawingRect(this.clipRect);
        int saveCount = canvas.save();
        canvas.clipRect(this.clipRect);
        createPaints();
        drawBackground(canvas);
        measureAllTabs();
        drawTabs(canvas);
        canvas.restoreToCount(saveCount);
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Vertical gradient from top to bottom of the drawing rect; it is built only while the field is
   * null, so it keeps the first geometry until onSizeChanged clears it.
   */
  private void createGradient()
  {
    if (this.gradientShader == null)
    {
      Rect rect = new Rect();
      getDrawingRect(rect);
      int[] colors = { -1907998, -789517, -2171170 };
      float[] positions = { 0.0F, 0.25F, 1.0F };
      this.gradientShader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, colors, positions, Shader.TileMode.CLAMP);
    }
  }

  /**
   * Fills the whole rect with the gradient, then resets the paint and draws a single line along
   * the top edge.
   */
  private void drawBackground(Canvas canvas)
  {
    createGradient();
    getDrawingRect(this.drawingRect);
    this.fillPaint.reset();
    this.fillPaint.setShader(null);
    this.fillPaint.setAntiAlias(true);
    this.fillPaint.setColor(-16777216);
    this.fillPaint.setShader(this.gradientShader);
    this.fillPaint.setStyle(Paint.Style.FILL);
    canvas.drawRect(this.drawingRect, this.fillPaint);
    this.fillPaint.reset();
    this.fillPaint.setShader(null);
    this.fillPaint.setAntiAlias(false);
    this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.fillPaint.setColor(-6184543);
    canvas.drawLine(this.drawingRect.left, this.drawingRect.top, this.drawingRect.right, this.drawingRect.top, this.fillPaint);
  }

  /**
   * Fills the strip with one flat colour. drawTabs calls it after the other tabs and before the
   * dragged tab, so only the dragged tab is drawn on top of it.
   */
  private void drawDimmer(Canvas canvas)
  {
    this.fillPaint.reset();
    this.fillPaint.setShader(null);
    this.fillPaint.setAntiAlias(false);
    this.fillPaint.setColor(1778384896);
    this.fillPaint.setStyle(Paint.Style.FILL);
    canvas.drawRect(this.drawingRect, this.fillPaint);
  }

  /**
   * Widths that are already positive are kept, so only new or reset tabs are measured. The add
   * button is measured only when at least one tab exists.
   */
  private void measureAllTabs()
  {
    int size = this.tabs.size();
    if (size > 0)
    {
      for (int i = 0; i < size; i++)
        measureTab(this.tabs.get(i));
      measureAddTab(this.addButton);
    }
  }

  /**
   * Content width is the visible tabs' widths plus overlap each, then the add button, one overlap
   * and one slant; the part exceeding the view width is the limit. Example from left 0: three tabs
   * of 100, overlap 10, add 40, mm 30 give 410, and a 300 view gives 110. A negative excess
   * becomes 0.
   */
  private int computeMaxScrollX()
  {
    int result = 0;
    measureAllTabs();
    int size = this.tabs.size();
    if (size > 0)
    {
      Rect rect = new Rect();
      getDrawingRect(rect);
      int x = rect.left;
      for (int i = 0; i < size; i++)
      {
        TabItem tab = this.tabs.get(i);
        measureTab(tab);
        x = !tab.hidden ? (int)(tab._width + this.overlap + x) : x;
      }
      if (size > 0)
      {
        measureTab(this.addButton);
        x = (int)(x + (this.addButton._width + this.overlap + this.mmWidth));
      }
      getDrawingRect(this.drawingRect);
      int excess = x - this.drawingRect.width();
      result = excess < 0 ? 0 : excess;
    }
    return result;
  }

  /**
   * Works in three steps: find the last tab reaching the right edge, draw tabs from there
   * leftwards, then draw the active tab and any dragged tab on top. It also sets scrollFinished
   * and scrollBackward for the auto-scroll loop.
   */
  private void drawTabs(Canvas canvas)
  {
    int size = this.tabs.size();
    if (size > 0)
    {
      getDrawingRect(this.drawingRect);
      int x = this.drawingRect.left;
      int lastProcessed = 0;
      boolean overflow = false;
      int rightEdge = this._scrollX + this.drawingRect.right;
      int lastIndex = 0;
      // find the last tab that reaches into the visible area
      while (true)
      {
        if (lastIndex >= size)
        {
          lastIndex = lastProcessed;
          break;
        }
        TabItem tab = this.tabs.get(lastIndex);
        if (!tab.hidden)
        {
          if (tab._width + x >= rightEdge)
            overflow = true;
          x = (int)(tab._width + this.overlap + x);
        }
        if (overflow)
          break;
        lastProcessed = lastIndex++;
      }
      // The add button is drawn only when every tab ends before the right edge, starting at x,
      // which is just past the last tab.
      if (!overflow)
      {
        // A pressedTab equal to the tab count means the add button is pressed.
        boolean pressed = this.pressedTab == size;
        drawAddTab(canvas, this.addButton, x - this._scrollX, this.drawingRect, pressed);
      }
      // Left edge of lastIndex in content coordinates: x minus that tab's width and overlap.
      int tabX = (int)(x - (this.tabs.get(lastIndex)._width + this.overlap));
      int activeX = -1;
      boolean activeVisible = false;
      boolean dragVisible = false;
      int dragX = -1;
      this.scrollFinished = false;
      boolean leftReached = false;
      // draw right to left so that each tab overlaps the one to its right
      for (int index = lastIndex; index >= 0; index--)
      {
        if (this.draggedTab != null && this.dragIndex == index)
        {
          if (this.activeTab == index)
          {
            dragX = tabX;
            dragVisible = true;
            activeVisible = true;
            activeX = tabX;
          }
          else
          {
            dragX = tabX;
            dragVisible = true;
          }
        }
        else if (this.activeTab == index)
        {
          // Reaching the active tab switches auto-scroll from accelerating to slowing down.
          updateScrollSpeed();
          activeVisible = true;
          activeX = tabX;
        }
        else
        {
          drawTab(canvas, index, tabX - this._scrollX, this.normalTextPaint, this.drawingRect);
        }
        if (leftReached)
          break;
        if (index > 0)
        {
          TabItem previous = this.tabs.get(index - 1);
          if (!previous.hidden)
            tabX = (int)(tabX - (previous._width + this.overlap));
        }
        // Stops after the first tab whose left edge lies more than one slant left of the view,
        // since tabs further left cannot show.
        if (tabX - this._scrollX < this.drawingRect.left - this.mmWidth)
          leftReached = true;
      }
      // When the active tab was not drawn, scrolling heads towards it: forward if it lies past the
      // last drawn tab, backward otherwise.
      if (!activeVisible && !dragVisible)
      {
        if (this.activeTab > lastIndex)
        {
          this.scrollBackward = false;
          return;
        }
        this.scrollBackward = true;
        return;
      }
      if (activeVisible)
      {
        int activeLeft = activeX - this._scrollX;
        // scrollFinished is set only when the active tab plus overlap and slant fits inside the
        // view and, for any tab but the first, its left edge is at least one slant inside.
        if (activeLeft >= this.drawingRect.left)
        {
          if (this.tabs.get(this.activeTab)._width + activeLeft + this.overlap + this.mmWidth <= this.drawingRect.right)
          {
            if (this.activeTab == 0 || activeLeft >= this.drawingRect.left + this.mmWidth)
              this.scrollFinished = true;
          }
          else
          {
            this.scrollBackward = false;
          }
        }
        else
        {
          this.scrollBackward = true;
        }
        // A dragged active tab is left to the drag branch below, so it is not drawn twice.
        if (this.dragIndex != this.activeTab)
          drawTab(canvas, this.activeTab, activeX - this._scrollX, this.boldTextPaint, this.drawingRect);
      }
      if (dragVisible)
      {
        // Keeps the dragged tab's content left edge between 0 and x. Example: dragX 200 and x 500
        // limit dragOffset to the range -200 to 300.
        if (this.dragOffset > -dragX + x)
          this.dragOffset = x - dragX;
        if (this.dragOffset < -dragX)
          this.dragOffset = -dragX;
        drawDimmer(canvas);
        if (this.dragIndex == this.activeTab)
        {
          drawTab(canvas, this.dragIndex, dragX - this._scrollX + this.dragOffset, this.boldTextPaint, this.drawingRect);
          return;
        }
        drawTab(canvas, this.dragIndex, dragX - this._scrollX + this.dragOffset, this.normalTextPaint, this.drawingRect);
      }
    }
  }

  private void updateScrollSpeed()
  {
    this.scrollAccelerating = false;
    int maxStep = (int)this.mmWidth / 2;
    if (maxStep <= 0)
      maxStep = 1;
    if (this.scrollStep > maxStep)
      this.scrollStep = maxStep;
  }

  /**
   * Each tab is a shape with a vertical left edge, a bottom raised by bottomMargin, and a right
   * side slanting up by mmWidth to the top. While a drag animation runs, every tab except the
   * dragged one shifts by its slot offset.
   */
  private void drawTab(Canvas canvas, int index, float x, TextPaint paint, Rect rect)
  {
    TabItem tab = this.tabs.get(index);
    if (!tab.hidden)
    {
      if (this.dragAnimator != null && this.dragAnimator.animation != null)
      {
        int offset = this.dragAnimator.animation.offsetFor(index, this.dragAnimator.fromIndex, this.dragAnimator.toIndex);
        if (index != this.dragIndex)
          x += (float)offset;
      }
      // Skipped when the tab and its slant end left of the rect.
      if (!(tab._width + x + this.mmWidth < rect.left))
      {
        Path path = new Path();
        path.moveTo(x, rect.top);
        path.lineTo(x, rect.bottom - 1 - this.bottomMargin);
        path.lineTo(1 + x, rect.bottom - this.bottomMargin);
        path.lineTo(tab._width + x, rect.bottom - this.bottomMargin);
        path.lineTo(tab._width + x + this.mmWidth, rect.top);
        path.lineTo(x, rect.top);
        // Inactive tabs get a border on all sides, including the line along the top.
        if (this.activeTab != index)
        {
          canvas.drawPath(path, this.inactivePaint);
          if (this.pressedTab == index || this.dragIndex == index)
            canvas.drawPath(path, this.pressedPaint);
          canvas.drawLine(x, rect.top, x, rect.bottom - 1 - this.bottomMargin, this.borderPaint);
          canvas.drawLine(x, rect.bottom - 1 - this.bottomMargin, x + 1, rect.bottom - this.bottomMargin, this.borderPaint);
          canvas.drawLine(x + 1, rect.bottom - this.bottomMargin, x + tab._width, rect.bottom - this.bottomMargin, this.borderPaint);
          canvas.drawLine(x + tab._width, rect.bottom - this.bottomMargin, tab._width + x + this.mmWidth, rect.top, this.borderPaint);
          canvas.drawLine(tab._width + x + this.mmWidth, rect.top, x, rect.top, this.borderPaint);
        }
        else
        {
          // the active tab is left open at the top
          canvas.drawPath(path, this.activePaint);
          if (this.pressedTab == index || this.dragIndex == index)
            canvas.drawPath(path, this.pressedPaint);
          canvas.drawLine(x, rect.top, x, rect.bottom - 1 - this.bottomMargin, this.borderPaint);
          canvas.drawLine(x, rect.bottom - 1 - this.bottomMargin, x + 1, rect.bottom - this.bottomMargin, this.borderPaint);
          canvas.drawLine(x + 1, rect.bottom - this.bottomMargin, x + tab._width, rect.bottom - this.bottomMargin, this.borderPaint);
          canvas.drawLine(x + tab._width, rect.bottom - this.bottomMargin, tab._width + x + this.mmWidth, rect.top, this.borderPaint);
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Centres the text vertically in the space above bottomMargin. Example: height 36, margin
        // 4, ascent 12 give a top of (36 - 4 - 12) / 2 = 10; drawText then adds the ascent to
        // reach the baseline.
        int textTop = (int)((rect.height() - this.bottomMargin - -fontMetrics.ascent) / 2.0F);
        Rect textRect = new Rect();
        textRect.top = textTop + rect.top;
        // Text starts one slant in from the left edge and is clipped at the tab's right edge.
        textRect.left = (int)(this.mmWidth + x);
        textRect.bottom = rect.bottom - this.bottomMargin;
        textRect.right = (int)(tab._width + x);
        drawFittedText(canvas, tab._text, textRect, paint);
      }
    }
  }

  /**
   * Uses the same shape and inactive fill as a tab, with the larger add-button paint. It is not
   * drawn while locked or read-only; handleTouch still hit-tests its area, but setActiveTabIndex
   * then ignores it.
   */
  private void drawAddTab(Canvas canvas, AddTabItem addTab, float x, Rect rect, boolean pressed)
  {
    if (!this.locked && !ExcelConfig.readOnlyMode && !(addTab._width + x + this.mmWidth < rect.left))
    {
      Path path = new Path();
      path.moveTo(x, rect.top);
      path.lineTo(x, rect.bottom - 1 - this.bottomMargin);
      path.lineTo(1 + x, rect.bottom - this.bottomMargin);
      path.lineTo(addTab._width + x, rect.bottom - this.bottomMargin);
      path.lineTo(addTab._width + x + this.mmWidth, rect.top);
      path.lineTo(x, rect.top);
      canvas.drawPath(path, this.inactivePaint);
      if (pressed)
        canvas.drawPath(path, this.pressedPaint);
      canvas.drawLine(x, rect.top, x, rect.bottom - 1 - this.bottomMargin, this.borderPaint);
      canvas.drawLine(x, rect.bottom - 1 - this.bottomMargin, x + 1, rect.bottom - this.bottomMargin, this.borderPaint);
      canvas.drawLine(x + 1, rect.bottom - this.bottomMargin, x + addTab._width, rect.bottom - this.bottomMargin, this.borderPaint);
      float right = x + addTab._width;
      float bottom = rect.bottom - this.bottomMargin;
      float slopeStart = addTab._width + x;
      canvas.drawLine(right, bottom, this.mmWidth + slopeStart, rect.top, this.borderPaint);
      float topStart = addTab._width + x;
      canvas.drawLine(this.mmWidth + topStart, rect.top, x, rect.top, this.borderPaint);
      Paint.FontMetrics fontMetrics = this.activeTextPaint.getFontMetrics();
      int textTop = (int)((rect.height() - this.bottomMargin - -fontMetrics.ascent) / 2.0F);
      Rect textRect = new Rect();
      textRect.top = textTop + rect.top;
      textRect.left = (int)(this.mmWidth + x);
      textRect.bottom = rect.bottom - this.bottomMargin;
      textRect.right = (int)(addTab._width + x);
      drawFittedText(canvas, addTab._text, textRect, this.activeTextPaint);
    }
  }

  /**
   * Clips to the rect so long text cannot spill onto neighbours. The baseline is rect.top plus the
   * ascent, so rect.top is where the tallest glyphs start.
   */
  private void drawText(Canvas canvas, String text, Rect rect, TextPaint paint)
  {
    int saveCount = canvas.save();
    canvas.clipRect(rect);
    int ascent = (int)-paint.getFontMetrics().ascent;
    canvas.drawText(text, rect.left, ascent + rect.top, paint);
    canvas.restoreToCount(saveCount);
  }

  /**
   * The fit check always measures with boldTextPaint, whatever paint draws the text. Empty or null
   * text draws nothing.
   */
  private void drawFittedText(Canvas canvas, String text, Rect rect, TextPaint paint)
  {
    if (text != null && text.length() > 0)
    {
      if (!(measureText(text, this.boldTextPaint) <= rect.width()))
      {
        // the "..." prefix reserves room for the trailing ellipsis
        String prefixed = "..." + text;
        int length = prefixed.length();
        float[] widths = new float[length];
        paint.getTextWidths(prefixed, widths);
        float available = rect.width();
        float total = 0.0F;
        int count;
        // Counts how many characters of "..." + text fit. Subtracting 3 turns that into how many
        // characters of the text fit before a trailing "...". Example: if 7 characters of
        // "...Summary" fit, "Summ..." is drawn.
        for (count = 0; count < length; count++)
        {
          total += widths[count];
          if (total > available)
            break;
        }
        count -= 3;
        // With fewer than 3 characters fitting, only "..." is drawn, and drawText clips it.
        if (count < 0)
          count = 0;
        drawText(canvas, text.substring(0, count) + "...", rect, paint);
        return;
      }
      drawText(canvas, text, rect, paint);
    }
  }

  /**
   * Text sizes come from ScreenMetrics, falling back to 15 pixels; if the first conversion throws,
   * the add-button size also stays 15. The normal and bold paints share the tab size, and
   * activeTextPaint, used only for the add button, is a larger bold size.
   */
  protected void initPaints()
  {
    int addTextSize = 15;
    int textSize;
    if (this.sizeConfig != null)
    {
      try
      {
        textSize = this.sizeConfig.dpiToPixels(14);
        addTextSize = this.sizeConfig.dpiToPixels(16);
      }
      catch (Throwable e)
      {
        textSize = 15;
      }
    }
    else
    {
      textSize = 15;
    }
    this.normalTextPaint = new TextPaint();
    this.boldTextPaint = new TextPaint();
    // Style 0 is Typeface.NORMAL and 1 is Typeface.BOLD.
    Typeface normalTypeface = Typeface.create("Verdana", 0);
    this.normalTextPaint.setAntiAlias(true);
    this.normalTextPaint.setColor(-14540254);
    this.normalTextPaint.setTextSize(textSize);
    this.normalTextPaint.setTextAlign(Paint.Align.LEFT);
    this.normalTextPaint.setTypeface(normalTypeface);
    this.activeTextPaint = new TextPaint();
    Typeface addTypeface = Typeface.create("Verdana", 1);
    this.activeTextPaint.setAntiAlias(true);
    this.activeTextPaint.setColor(-14540254);
    this.activeTextPaint.setTextSize(addTextSize);
    this.activeTextPaint.setTextAlign(Paint.Align.LEFT);
    this.activeTextPaint.setTypeface(addTypeface);
    Typeface boldTypeface = Typeface.create("Verdana", 1);
    this.boldTextPaint.setAntiAlias(true);
    this.boldTextPaint.setColor(-16777216);
    this.boldTextPaint.setTextSize(textSize);
    this.boldTextPaint.setTextAlign(Paint.Align.LEFT);
    this.boldTextPaint.setTypeface(boldTypeface);
    this.borderPaint = new Paint();
    this.borderPaint.setAntiAlias(true);
    this.borderPaint.setColor(-9605779);
    this.borderPaint.setStyle(Paint.Style.STROKE);
  }

  /**
   * Creates new paint objects on every call. The two fills are vertical gradients spanning the
   * drawing rect from bottom to top, and pressedPaint is a flat layer drawn over a pressed or
   * dragged tab.
   */
  protected void createPaints()
  {
    getDrawingRect(this.drawingRect);
    this.inactivePaint = new Paint();
    this.inactivePaint.setAntiAlias(true);
    LinearGradient gradient = new LinearGradient(this.drawingRect.left, this.drawingRect.bottom, this.drawingRect.left, this.drawingRect.top, -4079167, -2171170, Shader.TileMode.CLAMP);
    this.inactivePaint.setShader(gradient);
    this.inactivePaint.setStyle(Paint.Style.FILL);
    this.activePaint = new Paint();
    this.activePaint.setAntiAlias(true);
    LinearGradient activeGradient = new LinearGradient(this.drawingRect.left, this.drawingRect.bottom, this.drawingRect.left, this.drawingRect.top, -1315861, -1, Shader.TileMode.CLAMP);
    this.activePaint.setShader(activeGradient);
    this.activePaint.setStyle(Paint.Style.FILL);
    this.pressedPaint = new Paint();
    this.pressedPaint.setAntiAlias(true);
    this.pressedPaint.setColor(-1429805577);
    this.pressedPaint.setStyle(Paint.Style.FILL);
  }

  /**
   * Runs only while mmWidth is not positive. Example: "MM" measuring 30 pixels gives an overlap of
   * 10.
   */
  protected void initMetrics()
  {
    if (!(this.mmWidth > 0.0F))
    {
      this.mmWidth = measureText("MM", this.normalTextPaint);
      this.overlap = this.mmWidth / 3.0F;
    }
  }

  /**
   * Width is one slant, plus the bold text width, plus an "8" when padTabs is set, capped at
   * maxTabWidth plus one slant. Hidden tabs get 0 on every call. Example: mm 30, text 80, cap 60
   * give 110, cut to 90. A positive width is kept until resetWidths.
   */
  protected void measureTab(TabItem tab)
  {
    if (tab != null)
    {
      if (tab.hidden)
      {
        tab._width = 0;
      }
      else if (tab._width <= 0)
      {
        if (tab._text == null)
        {
          tab._width = (int)(this.mmWidth + 0.5);
        }
        else
        {
          tab._width = (int)(this.mmWidth + 0.5);
          tab._width = (int)(tab._width + measureText(tab._text, this.boldTextPaint));
          if (this.padTabs)
            tab._width = (int)(tab._width + measureText("8", this.boldTextPaint));
          if (tab._width > this.maxTabWidth + this.mmWidth)
            tab._width = (int)(this.maxTabWidth + this.mmWidth + 0.5);
        }
      }
    }
  }

  /**
   * Same rule as measureTab, but measured with activeTextPaint, the add button's paint.
   */
  protected void measureAddTab(AddTabItem addTab)
  {
    if (addTab != null && addTab._width <= 0)
    {
      if (addTab._text == null)
      {
        addTab._width = (int)(this.mmWidth + 0.5);
      }
      else
      {
        addTab._width = (int)(this.mmWidth + 0.5);
        addTab._width = (int)(addTab._width + measureText(addTab._text, this.activeTextPaint));
        if (this.padTabs)
          addTab._width = (int)(addTab._width + measureText("8", this.activeTextPaint));
        if (addTab._width > this.maxTabWidth + this.mmWidth)
          addTab._width = (int)(this.maxTabWidth + this.mmWidth + 0.5);
      }
    }
  }

  /**
   * Returns the width of the glyphs' ink bounds from getTextBounds, not the advance width; an
   * empty string gives 0.
   */
  public float measureText(String text, TextPaint paint)
  {
    int length = text.length();
    Rect bounds = new Rect();
    float width;
    if (length <= 0)
    {
      width = 0.0F;
    }
    else
    {
      paint.getTextBounds(text, 0, length, bounds);
      width = bounds.width();
    }
    return width;
  }

  /**
   * Zeroed widths make measureAllTabs measure everything again on the next pass. Nothing is reset
   * while the list is empty.
   */
  private void resetWidths()
  {
    int size = this.tabs.size();
    if (size > 0)
    {
      for (int i = 0; i < size; i++)
        this.tabs.get(i)._width = 0;
      this.addButton._width = 0;
      this.cachedMaxScrollX = -1;
    }
  }

  /**
   * Example: a 900 by 36 view caps tab text at 300 and sets bottomMargin to 4. Widths and the
   * gradient are then cleared, so the next layout uses the new values.
   */
  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
  {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    this.maxTabWidth = width / 3;
    this.bottomMargin = height / 9;
    resetWidths();
    this.gradientShader = null;
    scrollToActiveTab();
    invalidate();
  }

  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
  {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    // Losing focus closes any open preview.
    if (!gainFocus)
      dismissPreview();
  }

  /**
   * The gesture listener methods of this class all return false, so events normally fall through
   * to the switch below. The method always returns true so the view keeps receiving the gesture,
   * and exceptions are swallowed.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    try
    {
      boolean handled = false;
      int action = event.getAction();
      float y = event.getY();
      float x = event.getX();
      if (this.gestureDetector == null || !this.gestureDetector.onTouchEvent(event))
      {
        switch (action)
        {
          // A new touch clears press and drag state, records which tab is pressed, and arms the
          // long-press timer at this point.
          case MotionEvent.ACTION_DOWN:
          {
            this.pressedTab = -1;
            this.longPressed = false;
            this.touchHandled = false;
            this.draggedTab = null;
            this.dragIndex = -1;
            handleTouch(x, y, true);
            this.downX = (int)x;
            this.downY = (int)y;
            scheduleLongPress((int)x, (int)y);
            postInvalidate();
            break;
          }
          // After a long press the release does not select anything. Otherwise handleTouch selects
          // if the release lands on the pressed tab. A drag reports the id with the original and
          // the drop index.
          case MotionEvent.ACTION_UP:
            cancelLongPress();
            if (this.longPressed)
            {
              this.tabPressed = false;
              this.longPressed = false;
            }
            else
            {
              handleTouch(x, y, false);
            }
            if (this.draggedTab != null)
            {
              if (this.tabListener != null)
                this.tabListener.onTabReorder(this.draggedTab._id, this.dragIndex, this.dropIndex);
              handled = true;
            }
            this.pressedTab = -1;
            this.draggedTab = null;
            this.dragIndex = -1;
            // Every release re-arms the delayed auto-scroll, so the strip drifts back to the
            // active tab after a pause.
            scheduleAutoScrollStart();
            if (this.dragAnimator != null)
              stopDragAnimation();
            postInvalidate();
            break;
          case MotionEvent.ACTION_MOVE:
          {
            // Only horizontal distance counts. Past touchSlop the press, the pending long press
            // and the preview are all dropped, while a drag already started keeps following.
            int distance = (int)(this.downX - x);
            if ((distance < 0 ? -distance : distance) > this.touchSlop)
            {
              this.tabPressed = false;
              this.pressedTab = -1;
              cancelLongPress();
              dismissPreview();
            }
            if (this.draggedTab != null)
            {
              // Raw offset from the drag start; drawTabs clamps it to the content.
              this.dragOffset = (int)(x - this.dragStartX);
              updateDropIndex();
              postInvalidate();
              handled = true;
            }
            break;
          }
          // Cancel clears the drag without reporting a reorder.
          case MotionEvent.ACTION_CANCEL:
            cancelLongPress();
            this.pressedTab = -1;
            this.longPressed = false;
            this.draggedTab = null;
            this.dragIndex = -1;
            if (this.dragAnimator != null)
              stopDragAnimation();
            postInvalidate();
            break;
          default:
            break;
        }
        // The base class sees the event unless a drag used it.
        if (!handled)
          super.onTouchEvent(event);
      }
    }
    catch (Throwable e)
    {
    }
    return true;
  }

  /**
   * Hit test in content coordinates: each visible tab also owns the overlap gap after it. Example:
   * tabs 100 wide with overlap 10 and scroll 0 map x 150 to index 1. It returns -1 above or below
   * the strip, past the last tab, or once the walk passes the visible right edge.
   */
  private int tabAt(float x, float y)
  {
    int size = this.tabs.size();
    if (size <= 0)
      return -1;
    getDrawingRect(this.drawingRect);
    if (y < this.drawingRect.top)
      return -1;
    if (y > this.drawingRect.bottom)
      return -1;
    int right = this.drawingRect.left;
    int touchX = (int)x + this._scrollX;
    int rightEdge = this._scrollX + this.drawingRect.right;
    for (int i = 0; i < size; i++)
    {
      TabItem tab = this.tabs.get(i);
      if (!tab.hidden)
      {
        right = (int)(tab._width + this.overlap + right);
        if (right > touchX)
          return i;
        if (right > rightEdge)
          return -1;
      }
    }
    return -1;
  }

  /**
   * Same walk as tabAt, extended to the add button. On down it records the pressed index; on up it
   * selects only when that index matches. It returns true for any touch inside the strip, even on
   * empty space.
   */
  private boolean handleTouch(float x, float y, boolean down)
  {
    int size = this.tabs.size();
    this.tabPressed = false;
    if (size <= 0)
      return false;
    getDrawingRect(this.drawingRect);
    if (y < this.drawingRect.top)
      return false;
    if (y > this.drawingRect.bottom)
      return false;
    int right = this.drawingRect.left;
    int touchX = (int)x + this._scrollX;
    int rightEdge = this._scrollX + this.drawingRect.right;
    for (int i = 0; i < size; i++)
    {
      TabItem tab = this.tabs.get(i);
      if (!tab.hidden)
      {
        right = (int)(tab._width + this.overlap + right);
        if (right > touchX)
        {
          if (down)
          {
            this.pressedTab = i;
            this.tabPressed = true;
          }
          else if (this.pressedTab == i)
          {
            setActiveTabIndex(i);
            // 0 is the click constant of SoundEffectConstants.
            playSoundEffect(0);
          }
          return true;
        }
        if (right > rightEdge)
          return false;
      }
    }
    if (size > 0 && (int)(right + (this.addButton._width + this.overlap)) > touchX)
    {
      if (down)
      {
        this.pressedTab = size;
        this.tabPressed = true;
      }
      else if (this.pressedTab == size)
      {
        setActiveTabIndex(size);
        playSoundEffect(0);
      }
      return true;
    }
    // Empty space to the right still counts as a press on touch-down.
    if (down)
      this.tabPressed = true;
    return true;
  }

  @Override
  public boolean onDown(MotionEvent event)
  {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
  {
    return false;
  }

  /**
   * Runs on the UI thread from LongPressTask. longPressed is set even when no tab is under the
   * point, so the following release does not select. A drag starts only over a tab and only when
   * not locked or read-only.
   */
  protected void startDrag(int x, int y)
  {
    try
    {
      cancelScrollTimer();
      this.longPressed = true;
      dismissPreview();
      int index = tabAt(x, y);
      if (index >= 0 && !this.locked && !ExcelConfig.readOnlyMode)
      {
        this.draggedTab = this.tabs.get(index);
        this.dragIndex = index;
        this.dropIndex = this.dragIndex;
        this.dragOffset = 0;
        this.dragStartX = x;
        startDragAnimation();
      }
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * Long presses are handled by scheduleLongPress and LongPressTask, so this callback does
   * nothing.
   */
  @Override
  public void onLongPress(MotionEvent event)
  {
  }

  @Override
  public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
  {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent event)
  {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent event)
  {
    return false;
  }

  /**
   * Because only a positive cache counts as valid, a result of 0 is recomputed on every call.
   */
  public int getMaxScrollX()
  {
    int result;
    if (this.cachedMaxScrollX > 0)
    {
      result = this.cachedMaxScrollX;
    }
    else
    {
      this.cachedMaxScrollX = computeMaxScrollX();
      result = this.cachedMaxScrollX;
    }
    return result;
  }

  /**
   * The strip never scrolls vertically.
   */
  public int getMaxScrollY()
  {
    return 0;
  }

  /**
   * Fires once after 510 ms. Any earlier timer is cancelled first, so only the newest task is
   * current.
   */
  private void scheduleLongPress(int x, int y)
  {
    cancelLongPress();
    this.longPressTimer = new Timer();
    this.longPressTask = new LongPressTask(x, y);
    this.longPressTimer.schedule(this.longPressTask, 510L);
  }

  /**
   * Clearing longPressTask also makes a runnable that was already posted skip startDrag, because
   * that runnable compares its task against this field.
   */
  private void cancelLongPress()
  {
    try
    {
      if (this.longPressTimer != null)
      {
        this.longPressTimer.cancel();
        this.longPressTimer.purge();
        this.longPressTimer = null;
        this.longPressTask = null;
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * One-shot timer firing after 5200 ms; it replaces any scroll timer that is still running.
   */
  private void scheduleAutoScrollStart()
  {
    cancelScrollTimer();
    this.scrollTimer = new Timer();
    this.scrollTimer.schedule(new AutoScrollStartTask(), 5200L);
  }

  /**
   * Runs on the UI thread after the start task fires: the start timer is cancelled, and a 30 ms
   * repeating loop replaces it.
   */
  private void startScrollLoop()
  {
    cancelScrollTimer();
    this.scrollTimer = new Timer();
    this.scrollTimer.schedule(new ScrollAnimationTask(), 0L, 30L);
  }

  /**
   * Does nothing when no timer exists; the field is nulled so the next schedule creates a fresh
   * Timer.
   */
  private void cancelScrollTimer()
  {
    try
    {
      if (this.scrollTimer != null)
      {
        this.scrollTimer.cancel();
        this.scrollTimer.purge();
        this.scrollTimer = null;
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Skipped when the active tab already fits. Example: mmWidth 30 starts with a step of 7 pixels
   * and an acceleration of 4 per tick, each at least 1.
   */
  protected void startAutoScroll()
  {
    if (!this.scrollFinished)
    {
      try
      {
        this.scrollStep = (int)this.mmWidth / 4;
        if (this.scrollStep <= 0)
          this.scrollStep = 1;
        this.scrollAccelerating = true;
        this.scrollAcceleration = (int)this.mmWidth / 7;
        if (this.scrollAcceleration <= 0)
          this.scrollAcceleration = 1;
        startScrollLoop();
      }
      catch (Throwable e)
      {
        cancelScrollTimer();
      }
    }
  }

  /**
   * Moves _scrollX one step in the chosen direction. While accelerating, the step grows up to
   * three slants or a tenth of the maximum scroll, whichever is larger. After drawTabs reaches the
   * active tab, the step shrinks to no less than 3 * mmWidth / 16. Example: mm 30 and max scroll
   * 2000 give a cap of 200 and a floor of 5.
   */
  protected void autoScrollStep()
  {
    try
    {
      if (this.scrollFinished)
      {
        cancelScrollTimer();
      }
      else
      {
        if (this.scrollBackward)
          this._scrollX -= this.scrollStep;
        else
          this._scrollX += this.scrollStep;
        if (this.scrollAccelerating)
        {
          int tenth = getMaxScrollX() / 10;
          int maxStep = (int)(this.mmWidth * 3.0F);
          if (tenth >= maxStep)
            maxStep = tenth;
          this.scrollStep += this.scrollAcceleration;
          if (this.scrollStep >= maxStep)
            this.scrollStep = maxStep;
        }
        else
        {
          int minStep = (int)(this.mmWidth * 3.0F) / 16;
          this.scrollStep -= this.scrollAcceleration;
          if (this.scrollStep < minStep)
            this.scrollStep = minStep;
        }
        // clampScroll keeps the position within range even when a large step overshoots.
        clampScroll();
        postInvalidate();
      }
    }
    catch (Throwable e)
    {
      cancelScrollTimer();
    }
  }

  /**
   * Passes pendingTab, a list index rather than a sheet id, to the listener.
   */
  @Override
  public void notifyPreviousSheet()
  {
    try
    {
      if (this.tabListener != null)
        this.tabListener.onPrevSelected(this.pendingTab);
    }
    catch (Throwable e)
    {
    }
  }

  @Override
  public void notifyNextSheet()
  {
    try
    {
      if (this.tabListener != null)
        this.tabListener.onNextSelected(this.pendingTab);
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * Called from the drag animation's timer thread; the invalidation is routed through the viewer's
   * runOnUiThread, and nothing happens once the viewer is gone.
   */
  protected void invalidateOnUi()
  {
    try
    {
      ExcelViewer viewer = getExcelViewer();
      if (viewer != null)
      {
        viewer.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              SheetTab.this.invalidate();
            }
            catch (Throwable e)
            {
            }
          }
        });
      }
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * Creates one animation slot per tab. The slot width, the dragged tab's width plus overlap, is
   * how far other tabs slide aside.
   */
  private void startDragAnimation()
  {
    try
    {
      stopDragAnimation();
      if (this.draggedTab != null)
      {
        int slotWidth = (int)(this.draggedTab._width + this.overlap);
        this.dragAnimator = new TabDragAnimator(this.tabs.size(), slotWidth);
        this.dragAnimator.toIndex = this.dropIndex;
        this.dragAnimator.fromIndex = this.dragIndex;
        this.dragAnimator.start();
      }
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * Any failure still clears the field, so drawTab stops applying slot offsets.
   */
  private void stopDragAnimation()
  {
    try
    {
      if (this.dragAnimator != null)
      {
        this.dragAnimator.stop();
        this.dragAnimator = null;
        System.gc();
      }
    }
    catch (Throwable e)
    {
      this.dragAnimator = null;
    }
  }

  /**
   * Finds the dragged tab's centre in content coordinates, then walks the slots in the order
   * currently shown: the dragged tab removed and a gap of its width at dropIndex. Example with no
   * move yet, tabs 100 wide and overlap 10: an offset of 160 on tab 0 gives centre 215, which
   * falls in tab 1's span of 110 to 220, so dropIndex becomes 1. A centre inside the gap leaves
   * dropIndex unchanged.
   */
  private void updateDropIndex()
  {
    if (this.dragAnimator != null)
    {
      int size = this.tabs.size();
      if (size > 0)
      {
        // left edge of the dragged tab before it was moved
        int edge = 0;
        // Stops at dragIndex, so edge sums only the visible tabs before the dragged one.
        for (int i = 0; i < size && i != this.dragIndex; i++)
        {
          TabItem tab = this.tabs.get(i);
          edge = !tab.hidden ? (int)(tab._width + this.overlap + edge) : edge;
        }
        TabItem dragged = this.tabs.get(this.dragIndex);
        float draggedLeft = this.dragOffset + edge;
        int center = (int)((dragged._width + this.overlap) / 2.0F + draggedLeft);
        boolean insertPending = false;
        int slotLeft = 0;
        int shift = 0;
        for (int i = 0; i < size; i++)
        {
          if (insertPending)
          {
            // When moving right, the gap comes after the tab at dropIndex, one step later than the
            // tab itself.
            edge = (int)(this.tabs.get(this.dragIndex)._width + slotLeft + this.overlap);
            if (center > slotLeft && center < edge)
              return;
            insertPending = false;
            slotLeft = edge;
            shift++;
          }
          if (this.dropIndex != this.dragIndex)
          {
            if (this.dragIndex == i)
            {
              // The dragged tab's own slot is removed from the shown order, so later list indexes
              // map one slot lower.
              shift--;
              continue;
            }
            if (i == this.dropIndex)
            {
              if (this.dropIndex <= this.dragIndex)
              {
                edge = (int)(this.tabs.get(this.dragIndex)._width + slotLeft + this.overlap);
                if (center > slotLeft && center < edge)
                  return;
                shift++;
                slotLeft = edge;
              }
              else
              {
                insertPending = true;
              }
            }
          }
          TabItem tab = this.tabs.get(i);
          if (!tab.hidden)
            edge = (int)(tab._width + slotLeft + this.overlap);
          if (center <= slotLeft)
          {
            slotLeft = edge;
          }
          else
          {
            if (center < edge)
            {
              // Adding shift converts the list index back into the slot position the centre fell
              // in.
              this.dropIndex = i + shift;
              this.dragAnimator.toIndex = this.dropIndex;
              return;
            }
            slotLeft = edge;
          }
        }
      }
    }
  }

  /**
   * Passes pendingTab to the listener when a sheet is chosen from the preview.
   */
  @Override
  public void notifySheetSelected()
  {
    try
    {
      if (this.tabListener != null)
        this.tabListener.onPreviewSelect(this.pendingTab);
    }
    catch (Throwable e)
    {
    }
  }

  @Override
  public void notifyPreviewDismissed()
  {
    try
    {
      if (this.tabListener != null)
        this.tabListener.onPreviewDismiss();
    }
    catch (Throwable e)
    {
    }
  }

  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }

  /**
   * Fires once on the timer thread and hands startAutoScroll to the UI thread through post.
   */
  protected class AutoScrollStartTask extends TimerTask
  {
    @Override
    public void run()
    {
      try
      {
        SheetTab.this.post(new Runnable()
        {
          @Override
          public void run()
          {
            SheetTab.this.startAutoScroll();
          }
        });
      }
      catch (Throwable e)
      {
      }
    }
  }

  /**
   * Holds the touch-down position; startDrag is posted to the UI thread.
   */
  protected class LongPressTask extends TimerTask
  {
    int _x = 0;
    int _y = 0;

    public LongPressTask(int x, int y)
    {
      this._x = x;
      this._y = y;
    }

    @Override
    public void run()
    {
      try
      {
        final LongPressTask task = this;
        SheetTab.this.post(new Runnable()
        {
          @Override
          public void run()
          {
            // The identity check drops a task that was cancelled or replaced after it had already
            // posted, so a stale long press cannot start a drag.
            if (SheetTab.this.longPressTask == task)
              SheetTab.this.startDrag(task._x, task._y);
          }
        });
      }
      catch (Throwable e)
      {
      }
    }
  }

  /**
   * Each 30 ms tick posts autoScrollStep through the viewer; with no viewer the loop cancels
   * itself.
   */
  protected class ScrollAnimationTask extends TimerTask
  {
    @Override
    public void run()
    {
      try
      {
        ExcelViewer viewer = SheetTab.this.getExcelViewer();
        if (viewer == null)
        {
          SheetTab.this.cancelScrollTimer();
        }
        else
        {
          viewer.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              SheetTab.this.autoScrollStep();
            }
          });
        }
      }
      catch (Throwable e)
      {
        SheetTab.this.cancelScrollTimer();
      }
    }
  }

  /**
   * Drives TabLayoutAnimation on its own 22 ms timer. Each tick advances the slot offsets off the
   * UI thread and requests a redraw through invalidateOnUi, and drawTab reads fromIndex and
   * toIndex to apply the offsets.
   */
  protected class TabDragAnimator
  {
    protected SheetTab.TabLayoutAnimation animation = null;
    protected Timer timer = null;
    protected int fromIndex = 0;
    protected int toIndex = 0;

    protected TabDragAnimator(int count, int maxOffset)
    {
      this.animation = new SheetTab.TabLayoutAnimation(count, maxOffset);
      this.timer = null;
    }

    protected void start()
    {
      stop();
      this.timer = new Timer();
      this.timer.schedule(new DragFrameTask(), 0L, 22L);
    }

    protected void stop()
    {
      try
      {
        if (this.timer != null)
        {
          this.timer.cancel();
          this.timer.purge();
          this.timer = null;
        }
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }

    protected void tick()
    {
      if (this.animation != null)
      {
        this.animation.updateOffsets(this.fromIndex, this.toIndex);
        SheetTab.this.invalidateOnUi();
      }
    }

    protected class DragFrameTask extends TimerTask
    {
      @Override
      public void run()
      {
        try
        {
          TabDragAnimator.this.tick();
        }
        catch (Throwable e)
        {
        }
      }
    }
  }

  /**
   * One slot per tab, each holding an offset between 0 and maxOffset, a state (0 at rest, 1 or 2
   * for the direction it was pushed) and a speed.
   */
  protected static class TabLayoutAnimation
  {
    protected int maxOffset = 0;
    protected TabSlot[] slots = null;

    protected TabLayoutAnimation(int count, int maxOffset)
    {
      this.maxOffset = maxOffset;
      if (count > 0)
      {
        this.slots = new TabSlot[count];
        for (int i = 0; i < count; i++)
          this.slots[i] = new TabSlot();
      }
    }

    /**
     * Slots from from to to inclusive ease towards maxOffset, and other displaced slots ease back
     * to 0 and return to rest. Example with maxOffset 110: the speed starts at 25, drops by 5 per
     * tick and never goes below 7, so offsets run 25, 45, 60, 70, 77 and onward until capped at
     * 110.
     */
    protected void updateOffsets(int from, int to)
    {
      int startSpeed = this.maxOffset * 4 / 17;
      int length = this.slots.length;
      int slowdown = this.maxOffset / 20;
      if (slowdown <= 0)
        slowdown = 1;
      int minSpeed = this.maxOffset / 15;
      if (minSpeed <= 0)
        minSpeed = 1;
      // State records the direction; a change of state restarts the speed at startSpeed.
      int insideState = 2;
      int outsideState = 1;
      if (to > from)
      {
        insideState = 1;
        outsideState = 2;
      }
      else
      {
        int swap = from;
        from = to;
        to = swap;
      }
      for (int i = 0; i < length; i++)
      {
        TabSlot slot = this.slots[i];
        if (i >= from && i <= to)
        {
          // slots between the source and target move aside
          if (slot.state != insideState)
          {
            slot.state = insideState;
            slot.speed = startSpeed;
          }
          else
          {
            slot.speed -= slowdown;
          }
          if (slot.speed < minSpeed)
            slot.speed = minSpeed;
          slot.offset += slot.speed;
          if (slot.offset > this.maxOffset)
            slot.offset = this.maxOffset;
        }
        else if (slot.state != 0)
        {
          // other displaced slots move back into place
          if (from != to)
          {
            if (slot.state != outsideState)
            {
              slot.state = outsideState;
              slot.speed = startSpeed;
            }
            else
            {
              slot.speed -= slowdown;
            }
          }
          else
          {
            // With from equal to to, the state flips on every tick, so the speed resets each time
            // and these slots return at a constant startSpeed.
            if (slot.state == 2)
              slot.state = 1;
            else
              slot.state = 2;
            slot.speed = startSpeed;
          }
          if (slot.speed < minSpeed)
            slot.speed = minSpeed;
          slot.offset -= slot.speed;
          if (slot.offset <= 0)
          {
            slot.offset = 0;
            slot.state = 0;
          }
        }
      }
    }

    /**
     * Gives the signed shift for a tab: when dragging right, displaced tabs shift left, and when
     * dragging left they shift right. With from equal to to, returning tabs left of the index move
     * right and the others move left. Out-of-range indexes and slots at rest give 0.
     */
    protected int offsetFor(int index, int from, int to)
    {
      int offset = 0;
      if (index >= 0 && this.slots != null && this.slots.length > index)
      {
        TabSlot slot = this.slots[index];
        if (slot != null && slot.state != 0)
        {
          if (from == to)
            offset = index < from ? slot.offset : -slot.offset;
          else
            offset = from < to ? -slot.offset : slot.offset;
        }
      }
      return offset;
    }

    protected static class TabSlot
    {
      protected int offset = 0;
      protected int state = 0;
      protected int speed = 1;
    }
  }

  /**
   * Never stored in the tab list. Its id is -1 and its text "+ ", and its width is measured with
   * the add-button paint.
   */
  static class AddTabItem extends TabItem
  {
    AddTabItem()
    {
      super("+ ", -1, false);
    }
  }

  /**
   * _width 0 means not yet measured. Hidden tabs always measure 0 and take no space in any layout
   * walk.
   */
  static class TabItem
  {
    protected int _width = 0;
    protected boolean hidden = false;
    protected String _text;
    protected int _id;

    TabItem(String text, int id, boolean hidden)
    {
      this._text = text;
      this._id = id;
      this.hidden = hidden;
    }
  }
}
