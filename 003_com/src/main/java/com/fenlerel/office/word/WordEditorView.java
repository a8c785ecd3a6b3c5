/*
 * Hosts a replaceable word-processing view, either a paged PageView or a reflowing FlowView,
 * inside an Android View, and routes touch, hover, key, focus and size events to it and to an
 * EditorActionHandler. The inner view does the layout, drawing, selection and scrolling. This
 * class draws the selection handles and the caret handle on top of it, along with a fast
 * scrollbar, and adds fling scrolling, zoom and page toasts, spoken announcements, hyperlink and
 * symbol dialogs, and graphic editing through a sibling GraphicEditViewGroup. Input-method changes
 * are only flagged by requestImeUpdate; they are pushed to InputMethodManager at the end of each
 * onDraw. Switching layouts saves the inner view's state, navigation and zoom, builds the other
 * kind, then reapplies the document and listener kept here.
 */
package com.fenlerel.office.word;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.Scroller;
import android.widget.Toast;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.R;
import com.fenlerel.android.ui.FastScrollHost;
import com.fenlerel.android.ui.FastScroller;
import com.fenlerel.android.ui.VersionCompatibilityProvider;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.recentFiles.ThumbnailTarget;
import com.fenlerel.office.ui.PopupWindowHelper;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.implementation.TextDocument;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;
import com.fenlerel.office.word.documentModel.implementation.FlaggedListIterator;
import com.fenlerel.office.word.documentModel.implementation.RangesTree;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.NumberingPropertiesFactory;
import com.fenlerel.office.word.documentModel.properties.PropertyMappings;
import com.fenlerel.office.word.fields.FieldCodeParser;
import com.fenlerel.office.word.spanconvert.SpanPropertyReader;
import com.fenlerel.office.word.store.DocumentOpener;
import com.fenlerel.office.word.view.FlowView;
import com.fenlerel.office.word.view.canvas.RenderContext;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.pageView.PageView;
import com.fenlerel.util.TextSearch;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WordEditorView extends View implements FastScrollHost, com.fenlerel.office.word.view.View.Host {
    /**
     * Created by onCreateInputConnection when this view reports itself as a text editor, and
     * reused on later calls; set back to null together with inputState when it does not.
     */
    EditorInputConnection inputConnection;
    /**
     * Pending IME push for the current connection; a new one replaces it on every
     * onCreateInputConnection, so a flag not yet pushed is dropped by a restart.
     */
    InputState inputState;
    InputMethodManager inputMethodManager;
    private EditorActionHandler callback;
    /**
     * True while the selection start and end handles are drawn; onHandlesShown sets it and
     * onHandlesHidden clears it.
     */
    boolean handlesActive;
    /**
     * True while the single caret handle is drawn; FadeRunnable clears it once the fade animation
     * has ended.
     */
    boolean dragHandleShown;
    Toast toast;
    /**
     * Built on first use by startFadeAnimation and reused; FadeRunnable reads its alpha to fade
     * the caret handle out.
     */
    Animation fadeAnimation;
    View.AccessibilityDelegate accessibilityDelegate;
    /**
     * The current inner layout view, a PageView or a FlowView; it is replaced on each layout
     * switch and is null after clear().
     */
    protected com.fenlerel.office.word.view.View wordView;
    /**
     * Point where the touch went down, used to measure the total travel that turns a touch into a
     * drag.
     */
    private float downX;
    private float downY;
    /**
     * Previous touch point, so that each move event scrolls by the difference from the event
     * before it.
     */
    private float lastX;
    private float lastY;
    public TableResizeView tableResizeView;
    private GraphicEditViewGroup graphicEditGroup;
    private DisplayMetrics displayMetrics;
    private Drawable startHandleDrawable;
    private Drawable endHandleDrawable;
    private Drawable caretDrawable;
    com.fenlerel.office.word.view.View.EditorListener editorListener;
    /**
     * Model-space positions of the start and end selection handles, filled by the inner view in
     * onHandlesShown and converted to view coordinates whenever they are drawn or hit-tested.
     */
    com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit startHandlePos;
    com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit endHandlePos;
    /**
     * Scratch hit that adjustScrollForHandles uses when the handles are hidden, so the stored
     * handle positions are left untouched.
     */
    com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit tempHandlePos;
    /**
     * Model-space position of the caret handle, filled from the cursor box when the caret handle
     * is shown or a pending update finishes.
     */
    com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit caretPos;
    /**
     * Zoom remembered for the flow layout; it is saved when leaving the flow view and restored
     * when switching back to it.
     */
    private float wordZoom = 0.75F;
    /**
     * Zoom remembered for the page layout; -1 is the value formatZoom labels as fit width, and it
     * is what the first switch back to page view restores.
     */
    private float pageZoom = -1.0F;
    private boolean layoutPending;
    /**
     * Bound to the constructing thread's looper and handles no messages. It schedules the timed
     * hide-selection and hide-popup tasks, and its looper thread tells updateDocumentAsync whether
     * it may run inline.
     */
    protected Handler _handler;
    private WordEditor.PageViewController popupHelper;
    private PopupWindowHelper popup;
    private PopupWindow menuPopup;
    private ElementRangeSink _textDocument;
    private DocumentModel _wordDocument;
    /**
     * Reusable out-parameters for coordinate conversions, so that drawing, scrolling and IME
     * pushes allocate no new holders.
     */
    private IntRef cursorX;
    private IntRef cursorY;
    /**
     * Obtained on the first touch of a gesture and recycled on release, so each fling measures
     * only its own gesture.
     */
    private VelocityTracker velocityTracker;
    private Scroller scroller;
    private FastScroller scrollBar;
    private boolean autoCapEnabled;
    private boolean handlesEnabled;
    private boolean pendingUpdate;
    private boolean updatingView;
    private boolean dragging;
    private boolean inGraphicEdit;
    /**
     * Hides the popup; HideTouchListener reposts it 4 seconds after each touch on the popup.
     */
    private Runnable hidePopupTask;
    private Runnable hideSelectionTask;
    /**
     * Bounds of the word last announced by touch exploration. Both start at -1, so the first
     * hovered word is announced if it holds a word character.
     */
    private int lastWordStart;
    private int lastWordEnd;
    FadeRunnable fadeTask;
    HideTouchListener touchListener;

    /**
     * Builds a PageView first, then loads the handle drawables and sets up scrolling and
     * accessibility; the handler can only be attached afterwards, through setCallback.
     */
    public WordEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.handlesEnabled = true;
        this.handlesActive = false;
        this.accessibilityDelegate = null;
        this.tableResizeView = null;
        this.inGraphicEdit = false;
        this.graphicEditGroup = null;
        this.updatingView = false;
        this.displayMetrics = new DisplayMetrics();
        this.autoCapEnabled = true;
        this.pendingUpdate = false;
        this.hidePopupTask = new Runnable() {
            @Override
            public void run() {
                WordEditorView.this.hidePopup();
            }
        };
        this.hideSelectionTask = new Runnable() {
            @Override
            public void run() {
                WordEditorView.this.wordView.clearSelectionState();
            }
        };
        this.lastWordStart = -1;
        this.lastWordEnd = -1;
        this.fadeTask = new FadeRunnable();
        this.touchListener = new HideTouchListener();
        this.menuPopup = null;
        this.cursorX = new IntRef();
        this.cursorY = new IntRef();
        this._handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        // Display metrics are read once here; onSizeChanged reads them again before comparing
        // heights.
        WindowManager wm = (WindowManager)context.getSystemService("window");
        wm.getDefaultDisplay().getMetrics(this.displayMetrics);
        this.inputMethodManager = (InputMethodManager)context.getSystemService("input_method");
        boolean tall = VersionCompatibilityUtils.isLargeScreen(context);
        // Large screens get the tall variant of the inner view; every inner view built here or on
        // a switch shares WordEditor.imageCache.
        this.wordView = new PageView(this, new RenderContext(context, new WordStringResources(context), WordEditor.imageCache), tall);
        this.setDrawingCacheEnabled(false);
        this.setFocusable(true);
        this.setBackgroundColor(-1);
        boolean editMode = true;
        // No handler can be set yet during construction, so editMode stays true here. The viewport
        // width and height are still 0 at this point; onSizeChanged sets the real size.
        if (this.callback != null) {
            editMode = this.callback.isInEditMode();
        }

        this.wordView.setViewport(0, 0, this.getWidth(), this.getHeight(), editMode);
        this.wordView.invalidate();
        this.startHandleDrawable = context.getResources().getDrawable(AppResources.drawable.selection_handle_start);
        this.endHandleDrawable = context.getResources().getDrawable(AppResources.drawable.selection_handle_end);
        this.caretDrawable = context.getResources().getDrawable(AppResources.drawable.cursor_handle);
        this.startHandlePos = new com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit();
        this.endHandlePos = new com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit();
        this.tempHandlePos = new com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit();
        this.caretPos = new com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit();
        this.scroller = new Scroller(context);
        this.scrollBar = new FastScroller(context, this);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(true);
        this.setupAccessibility();
    }

    @SuppressLint({"ShowToast"})
    private Toast getPositionedToast() {
        if (this.toast == null) {
            this.toast = Toast.makeText(this.getContext(), "", Toast.LENGTH_SHORT);
            int[] viewPos = new int[2];
            this.getLocationOnScreen(viewPos);
            Rect frame = new Rect();
            this.getRootView().getWindowVisibleDisplayFrame(frame);
            viewPos[1] -= frame.top;
            this.toast.setGravity(51, viewPos[0], viewPos[1]);
        }

        return this.toast;
    }

    /**
     * Gives a newly built inner view the listener and the two documents kept here, then sizes its
     * viewport. Without a handler the view opens in non-edit mode.
     */
    private void applyDocumentToView() {
        boolean editMode = false;
        if (this.callback != null) {
            editMode = this.callback.isInEditMode();
        }

        this.wordView.setEditorListener(this.editorListener);
        this.wordView.setDocument(this._textDocument, this._wordDocument);
        this.wordView.setViewport(0, 0, this.getWidth(), this.getHeight(), editMode);
        this.wordView.invalidate();
    }

    /**
     * The listener is kept here so that a view made by switching layouts gets it too.
     */
    public void setEditorListener(com.fenlerel.office.word.view.View.EditorListener listener) {
        this.editorListener = listener;
        if (this.wordView != null) {
            this.wordView.setEditorListener(listener);
        }
    }

    /**
     * Re-initialises the model's vector graphics before the old inner view is cleared and dropped;
     * wordView stays null until a new one is built.
     */
    private void releaseView() {
        this.releaseVectorGraphics();
        if (this.wordView != null) {
            this.wordView.clear();
            this.wordView = null;
        }

    }

    /**
     * Pushes a flagged IME update; it is called at the end of onDraw, so several edits within one
     * frame lead to a single push. It runs only when an update is pending, no batch edit is open
     * on the connection and this view is the active IME target; otherwise the flag stays set for a
     * later frame. The order is: extracted text, then selection with the composing span, then the
     * cursor rectangle.
     */
    private void updateInputMethod() {
        if (this.inputState != null && this.inputConnection != null && this.inputState.updatePending && this.inputConnection.batchEditDepth == 0 && this.inputMethodManager != null && this.inputMethodManager.isActive(this)) {
            ExtractedText extractedText = this.inputState.extractedText;
            int token = this.inputState.token;
            EditorInputConnection connection = this.inputConnection;
            if (this.inputState.updatePending) {
                // The flag is cleared before pushing, so a requestImeUpdate raised during the push
                // is kept for the next frame.
                this.inputState.updatePending = false;
                if (extractedText != null) {
                    connection.prepareExtractedText(extractedText);
                    if (DebugFlags.DEBUG) {
                        Log.d("WEVIC", "imm.updateExtractedText " + extractedText.startOffset + " -> " + extractedText.selectionStart + " - " + extractedText.selectionEnd + ", " + extractedText.partialStartOffset + " - " + extractedText.partialEndOffset);
                    }

                    this.inputMethodManager.updateExtractedText(this, token, extractedText);
                }

                int selStart = this.wordView.getSelectionStart();
                int selEnd = this.wordView.getSelectionEnd();
                int candidatesStart = -1;
                int candidatesEnd = -1;
                if (connection != null) {
                    candidatesStart = connection.getComposingStart();
                }

                if (connection != null) {
                    candidatesEnd = connection.getComposingEnd();
                }

                if (DebugFlags.DEBUG) {
                    Log.d("WEVIC", "imm.updateSelection " + selStart + " - " + selEnd + " composing: " + candidatesStart + " - " + candidatesEnd);
                }

                this.inputMethodManager.updateSelection(this, selStart, selEnd, candidatesStart, candidatesEnd);
                if (this.inputMethodManager.isWatchingCursor(this)) {
                    this.wordView.getCursorScreenPos(this.cursorX, this.cursorY);
                    int x = this.cursorX._value;
                    int y = this.cursorY._value;
                    // Reports a box 1 pixel wide and 12 pixels tall at the caret's screen point; a
                    // caret at (200, 340) gives (200, 340, 201, 352).
                    this.inputMethodManager.updateCursor(this, x, y, x + 1, y + 12);
                }
            }

        }
    }

    private void resetCursorState() {
    }

    /**
     * Restarts the caret-handle fade, in which alpha runs from 1 to 0 over 1500 ms after a 3000 ms
     * delay. FadeRunnable is posted 3000 ms later to apply it. A new animation, or one that has
     * ended, gets a new task; a running one is only reset and started again.
     */
    private void startFadeAnimation() {
        boolean schedule = true;
        if (this.fadeAnimation == null) {
            this.fadeAnimation = new AlphaAnimation(1.0F, 0.0F);
            this.fadeAnimation.setDuration(1500L);
            this.fadeAnimation.setStartOffset(3000L);
        } else {
            // a running fade already has its task posted
            schedule = this.fadeAnimation.hasEnded();
            this.fadeAnimation.reset();
        }

        this.fadeAnimation.startNow();
        if (schedule) {
            this.postDelayed(this.fadeTask, 3000L);
        }

    }

    private void showPopupOnHost() {
        if (this.callback != null) {
            this.callback.setupPopupBar(this.popup);
        }

    }

    private void hidePopupOnHost() {
        if (this.callback != null) {
            this.callback.updatePopupBar(this.popup);
        }

    }

    /**
     * Moves the fast scrollbar to the inner view's scroll position against the full scroll range;
     * every scroll also hides the popup.
     */
    private void updateScrollState() {
        if (this.scrollBar != null) {
            this.scrollBar.updateScroll(this, this.wordView.getScrollY(), this.getHeight(), this.computeVerticalScrollRange());
        }

        this.hidePopup();
    }

    /**
     * Turns a zoom factor into toast text. A positive factor becomes a truncated percentage, so
     * 0.75 gives "75 %" and 1.257 gives "125 %". The values -1 and -2 map to the fit-width and
     * fit-page strings, and any other value yields null.
     */
    private String formatZoom(float zoom) {
        String zoomStr = null;
        if (zoom > 0.0F) {
            zoomStr = String.format("%d %%", (int)(100.0F * zoom));
        } else if (zoom == -1.0F) {
            zoomStr = this.getContext().getString(AppResources.string.zoom_fit_width);
        } else if (zoom == -2.0F) {
            zoomStr = this.getContext().getString(AppResources.string.zoom_fit_page);
        }

        return zoomStr;
    }

    /**
     * Tells whether start..end lies inside the paragraph element found at start and contains no
     * special characters, so it can be shown as plain link text. If the paragraph length reported
     * at start 100 is 30, end must be below 130; otherwise, or if any character is special, the
     * result is false.
     */
    private boolean rangeHasNoBreaks(int start, int end) {
        assert start < end;

        ElementRangeSink doc = this.wordView.getTextDocument();
        if (end < start + doc.getElementLength(start, ElementPropertiesType.paragraphProperties)) {
            CharSequence buffer = doc.getText(start, end - start);
            int len = buffer.length();

            for(int i = 0; i < len; ++i) {
                char c = buffer.charAt(i);
                if (CharClassifier.isSpecialChar(c)) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing without a text document. Otherwise it flags an IME update, pushed at the next
     * draw, and then calls the handler's onBeforeMenu.
     */
    private void refreshEditor(boolean scheduleIme) {
        if (this._textDocument != null) {
            if (scheduleIme) {
                this.requestImeUpdate();
            }

            if (this.callback != null) {
                this.callback.onBeforeMenu();
            }
        }

    }

    /**
     * Wraps the zoom text in the spoken zoom announcement string.
     */
    private String formatMessage(String fmt) {
        Resources r = this.getResources();
        String message = r.getString(AppResources.string.zoom_announcement, new Object[]{fmt});
        return message;
    }

    /**
     * Hides the caret handle first. The selection start is read before the insert so that spans
     * from styled text are applied from where the insertion began.
     */
    public void replaceText(CharSequence text) {
        this.stopEditing();
        int start = this.wordView.getSelectionStart();
        this.wordView.insertText(text);
        // Styled text from another application keeps its character formatting and links.
        if (text instanceof Spanned) {
            SpanPropertyReader.applySpans((Spanned) text, this.wordView.getTextDocument(), start);
        }
    }

    public boolean hasSelection() {
        return this.wordView.hasSelection();
    }

    /**
     * Places the popup centred above the selection start handle, above the end handle if there is
     * no room, or centred in the view if neither fits. Without a selection it goes above the
     * caret. The popup's size comes from its content view, which is measured unconstrained when it
     * has not been laid out yet.
     */
    public void positionPopup() {
        if (this.popup != null) {
            this.hidePopupOnHost();
            int w = this.popup.getContentView().getWidth();
            int h = this.popup.getContentView().getHeight();
            if (w == 0 || h == 0) {
                this.popup.getContentView().measure(0, 0);
            }

            if (w == 0) {
                w = this.popup.getContentView().getMeasuredWidth();
            }

            if (h == 0) {
                h = this.popup.getContentView().getMeasuredHeight();
            }

            int x;
            int y;
            if (this.hasSelection()) {
                com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit hit = this.getStartHandlePos();
                x = this.toViewX(hit) + this.getHandleWidth();
                y = this.toViewY(hit.y) - hit.endIndex;
                // not enough room above the selection: try below it, else center
                if (y - h < this.getTop()) {
                    hit = this.getEndHandlePos();
                    x = this.toViewX(hit) + this.getHandleWidth();
                    y = this.toViewY(hit.y) + this.getHandleHeight() + h;
                    if (y > this.getBottom()) {
                        x = (this.getLeft() + this.getRight()) / 2;
                        y = (this.getTop() + this.getBottom()) / 2;
                    }
                }
            } else {
                com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit hit = this.getCaretPos();
                x = this.toViewX(hit);
                y = this.toViewY(hit.y) - hit.endIndex;
            }

            // Converts to screen coordinates, then moves left by half the width and up by the full
            // height, so the popup's bottom centre sits on the anchor. An anchor at (300, 500), a
            // view at screen (0, 100) and a 200×80 popup give a top-left corner of (200, 520).
            int[] viewPos = new int[2];
            this.getLocationOnScreen(viewPos);
            x += viewPos[0];
            y += viewPos[1];
            x -= w / 2;
            y -= h;
            this.popup.showAt(this, x, y, 0);
        }
    }

    public void hidePopup() {
        if (this.popup != null) {
            this.popup.hide();
        }

    }

    public float getZoomFactor() {
        return this.wordView.getZoom();
    }

    public void clearSelectionState() {
        this.wordView.clearSelectionState();
    }

    @Override
    public void invalidateView() {
        this.postInvalidate();
    }

    /**
     * With a WordTouchController2 handler the selected box is cleared first. The popup itself is
     * positioned on a later pass of the UI queue, through post.
     */
    public void showPopupDelayed() {
        if (this.callback instanceof WordTouchController2) {
            this.callback.getEditor().setSelectedBox((com.fenlerel.office.word.view.BoxMaster.LayoutState)null);
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WordEditorView.this.positionPopup();
            }
        });
    }

    @Override
    public void updateDocumentAsync() {
        // Refreshes inline when already on the handler's looper thread; otherwise the refresh is
        // posted to this view's queue.
        if (this._handler.getLooper().getThread() == Thread.currentThread()) {
            this.refreshEditor(true);
        } else {
            this.post(new Runnable() {
                @Override
                public void run() {
                    WordEditorView.this.refreshEditor(true);
                }
            });
        }

    }

    /**
     * Converts a hit's model x to view x; the inner view also uses the hit's startIndex and
     * element for the conversion.
     */
    public int toViewX(com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit boxHit) {
        return this.wordView.modelXToView(boxHit.x, boxHit.startIndex, boxHit.element);
    }

    /**
     * Asks for the soft keyboard, then lets the inner view react to it being shown.
     */
    void showSoftInput(ResultReceiver resultReceiver) {
        this.inputMethodManager.showSoftInput(this, 0, resultReceiver);
        this.wordView.onSoftInputShown();
    }

    public void setRecentFile(ThumbnailTarget recentFile) {
        this.wordView.setThumbnailTarget(recentFile);
    }

    public void loadDocument(DocumentOpener opener, int initialPage, int totalPages) throws IOException {
        this.wordView.loadDocument(opener, initialPage, totalPages);
    }

    public void setCallback(EditorActionHandler handler) {
        this.callback = handler;
    }

    /**
     * A null model releases the spelling helper. A null text document hides the keyboard and the
     * toast and cancels a pending timed selection hide. The inner view gets the pair in every
     * case.
     */
    public void setDocument(ElementRangeSink doc, DocumentModel doc2) {
        if (doc2 == null) {
            this.releaseDocumentHelper();
        }

        this._textDocument = doc;
        this._wordDocument = doc2;
        if (this._textDocument == null) {
            this.resetCursorState();
            this.hideKeyboard();
            this.cancelToast();
            this._handler.removeCallbacks(this.hideSelectionTask);
        }

        this.wordView.setDocument(doc, doc2);
    }

    /**
     * Hides the caret handle, then passes the model's text document and the model itself to the
     * inner view as a model change.
     */
    public void setBookmarks(DocumentModelImpl modelImpl) {
        this.stopEditing();
        this.wordView.onModelChanged(modelImpl.getTextDocument(), modelImpl);
    }

    public void setViewListener(com.fenlerel.office.word.view.View.ChangeListener listener) {
        this.wordView.setChangeListener(listener);
    }

    @Override
    public void postDelayedTask(Runnable runnable, long delay) {
        this.postDelayed(runnable, delay);
    }

    /**
     * Records the touch point, then tests it against the handle rectangle at the hit's view
     * position, with left and top inclusive and right and bottom exclusive. With a 40×50 handle at
     * (100, 200), the point (139, 249) is inside and (140, 249) is not.
     */
    public boolean isInsideHandle(com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit boxHit, int canvasX, int canvasY) {
        this.wordView.setLastTouchPoint(canvasX, canvasY);
        int x0 = this.toViewX(boxHit);
        int y0 = this.toViewY(boxHit.y);
        int x1 = x0 + this.getHandleWidth();
        int y1 = y0 + this.getHandleHeight();
        return !(canvasX < x0) && !(canvasX >= x1) && !(canvasY < y0) && !(canvasY >= y1);
    }

    public void pauseSpellCheck() {
        if (this.popupHelper != null) {
            this.popupHelper.pause();
        }

    }

    public void resumeSpellCheck() {
        if (this.popupHelper != null) {
            this.popupHelper.resume();
        }

    }

    /**
     * Does nothing when a PageView is already shown. Otherwise it ends graphic editing, saves the
     * old view's state, navigation and thumbnail target and stores its zoom in wordZoom, then
     * builds a PageView and reapplies the document. The saved state is restored only when there
     * was an old view and a document is set, and the zoom restored is pageZoom, so each layout
     * keeps its own zoom.
     */
    public void switchToPageView() {
        if (this.wordView == null || !(this.wordView instanceof PageView)) {
            this.resetGraphicEditSafe();
            Serializable state = null;
            com.fenlerel.office.word.view.View.NavigationUnit nav = null;
            ThumbnailTarget recentFile = null;
            if (this.wordView != null) {
                state = this.wordView.saveState();
                this.wordZoom = this.wordView.getZoom();
                nav = this.wordView.getNavigation();
                recentFile = this.wordView.getThumbnailTarget();
            }

            this.releaseView();
            boolean tall = VersionCompatibilityUtils.isLargeScreen(this.getContext());
            this.wordView = new PageView(this, new RenderContext(this.getContext(), new WordStringResources(this.getContext()), WordEditor.imageCache), tall);
            this.applyDocumentToView();
            if (state != null && this._textDocument != null) {
                this.wordView.restoreState(state);
                this.wordView.restoreZoom(this.pageZoom);
                this.wordView.setNavigation(nav);
                this.wordView.setThumbnailTarget(recentFile);
            }

            if (this.callback != null) {
                this.callback.onAfterMenu();
            }

            // The spelling helper is attached again, so that it follows the new inner view.
            this.startSpellCheck();
        }
    }

    /**
     * Mirror of switchToPageView that builds a FlowView. The outgoing zoom goes into pageZoom and
     * wordZoom is restored, so a flow view at 1.2 and a page view at fit width each come back at
     * their own value.
     */
    public void switchToPageLayout() {
        if (this.wordView == null || !(this.wordView instanceof FlowView)) {
            this.resetGraphicEditSafe();
            Serializable state = null;
            com.fenlerel.office.word.view.View.NavigationUnit nav = null;
            ThumbnailTarget recentFile = null;
            if (this.wordView != null) {
                state = this.wordView.saveState();
                this.pageZoom = this.wordView.getZoom();
                nav = this.wordView.getNavigation();
                recentFile = this.wordView.getThumbnailTarget();
            }

            this.releaseView();
            boolean tall = VersionCompatibilityUtils.isLargeScreen(this.getContext());
            this.wordView = new FlowView(this, new RenderContext(this.getContext(), new WordStringResources(this.getContext()), WordEditor.imageCache), tall);
            this.applyDocumentToView();
            if (state != null && this._textDocument != null) {
                this.wordView.restoreState(state);
                this.wordView.restoreZoom(this.wordZoom);
                this.wordView.setNavigation(nav);
                this.wordView.setThumbnailTarget(recentFile);
            }

            if (this.callback != null) {
                this.callback.onAfterMenu();
            }

            this.startSpellCheck();
        }
    }

    public boolean isPageView() {
        return this.wordView != null && this.wordView instanceof PageView;
    }

    /**
     * Releases the spelling helper and forgets it, so startSpellCheck creates a new one the next
     * time.
     */
    public void releaseDocumentHelper() {
        if (this.popupHelper != null) {
            this.popupHelper.release();
            this.popupHelper = null;
        }

    }

    /**
     * Walks every drawing layout of the model and re-initialises the vector ones; it does nothing
     * without a model or a graphics list.
     */
    public void releaseVectorGraphics() {
        if (this._wordDocument != null) {
            ArrayList<DrawingLayout> drawingLayouts = this._wordDocument.getGraphics();
            if (drawingLayouts != null) {
                for (DrawingLayout dw : drawingLayouts) {
                    if (dw instanceof VectorGraphic) {
                        VectorGraphic vectorGraphic = (VectorGraphic)dw;
                        // Drops the graphic's cached outline; it is rebuilt when drawn again.
                        vectorGraphic.init();
                    }
                }
            }
        }
    }

    public EditorActionHandler getCallback() {
        return this.callback;
    }

    public ElementRangeSink getTextDocument() {
        return this._textDocument;
    }

    /**
     * The whole document text, or an empty sequence when no document is set.
     */
    public CharSequence getDocumentText() {
        return this._textDocument == null ? "" : this._textDocument.getText(0, this._textDocument.getLength());
    }

    public int getCursorPosition() {
        return this.wordView.getSelectionStart();
    }

    public void toggleKeyboard() {
        this.inputMethodManager.toggleSoftInput(0, 0);
    }

    /**
     * Only sets the flag; the push happens in updateInputMethod at the end of the next onDraw.
     * Without an input state, that is without a connection, the request is dropped.
     */
    void requestImeUpdate() {
        if (this.inputState != null) {
            this.inputState.updatePending = true;
        }

    }

    /**
     * Goes through a posted UpdateRunnable, so it also calls the handler's onBeforeMenu and can be
     * called from any thread.
     */
    public void scheduleImeUpdate() {
        this.postDocumentUpdate(true);
    }

    public float getPageZoom() {
        return this.wordView.getZoom();
    }

    public void clearSelectionAndHide() {
        this.stopEditing();
        this.wordView.clearSelectionAndHide();
    }

    public void endSelection() {
        this.wordView.endSelection();
    }

    @Override
    public void onHandlesHidden() {
        this.handlesActive = false;
    }

    /**
     * Hides the popup and puts the zoom text in the shared toast. If the toast view is already on
     * screen, the text is refreshed and the spoken announcement is delayed; otherwise the zoom is
     * announced at once. A zoom that formatZoom cannot label cancels the toast instead.
     */
    public void showZoomToast() {
        this.hidePopup();
        Toast toast = this.getPositionedToast();
        String zoomStr = this.formatZoom(this.wordView.getZoom());
        if (zoomStr != null) {
            toast.setText(zoomStr);
            View view = toast.getView();
            if (view.isShown()) {
                toast.show();
                if (this.accessibilityDelegate != null && this.accessibilityDelegate instanceof AccessibilityTextHelper) {
                    ((AccessibilityTextHelper)this.accessibilityDelegate).announceTextDelayed(this.formatMessage(zoomStr));
                }
            } else {
                toast.show();
                this.notifyZoomChanged();
            }
        } else {
            toast.cancel();
        }

    }

    /**
     * Speaks only when the delegate is the AccessibilityTextHelper installed by
     * setupAccessibility.
     */
    public void notifyZoomChanged() {
        if (this.accessibilityDelegate != null && this.accessibilityDelegate instanceof AccessibilityTextHelper) {
            String zoomStr = this.formatZoom(this.wordView.getZoom());
            ((AccessibilityTextHelper)this.accessibilityDelegate).announceTextNow(this.formatMessage(zoomStr));
        }

    }

    public void notifyPageChanged() {
        if (this.accessibilityDelegate != null && this.accessibilityDelegate instanceof AccessibilityTextHelper) {
            ((AccessibilityTextHelper)this.accessibilityDelegate).announceTextNow(this.formatPageInfo());
        }

    }

    /**
     * In page view the text holds the 1-based current page and the page count. In flow view it
     * holds the scroll position as a whole percentage of the maximum; the divisor is at least 1,
     * so a document that cannot scroll reads 0. A scrollY of 300 with a maximum of 1200 reads 25.
     */
    public String formatPageInfo() {
        String msg;
        if (this.isPageView()) {
            PageView pageView = (PageView)this.wordView;
            Resources r = this.getResources();
            msg = String.format(r.getString(AppResources.string.page_announcement), pageView.getCurrentPage() + 1, pageView.getTotalPageCount());
        } else {
            msg = String.format(this.getResources().getString(AppResources.string.scroll_announcement), String.format("%.0f", (float)(this.wordView.getScrollY() * 100) / (float)Math.max(1, this.wordView.getMaxScrollY())));
        }

        return msg;
    }

    /**
     * Page view shows "current / total" in the toast, so page index 2 of 10 shows "3 / 10", and
     * announces it. Flow view shows no toast and only announces the scroll percentage, delayed.
     */
    public void showPageInfo() {
        if (this.isPageView()) {
            PageView pageView = (PageView)this.wordView;
            int pageIndex = pageView.getCurrentPage();
            int pageCount = pageView.getTotalPageCount();
            Toast toast = this.getPositionedToast();
            toast.setText(String.format("%d / %d", pageIndex + 1, pageCount));
            View view = toast.getView();
            if (view.isShown()) {
                toast.show();
                if (this.accessibilityDelegate != null && this.accessibilityDelegate instanceof AccessibilityTextHelper) {
                    ((AccessibilityTextHelper)this.accessibilityDelegate).announceTextDelayed(this.formatPageInfo());
                }
            } else {
                toast.show();
                this.notifyPageChanged();
            }
        } else if (this.accessibilityDelegate != null && this.accessibilityDelegate instanceof AccessibilityTextHelper) {
            ((AccessibilityTextHelper)this.accessibilityDelegate).announceTextDelayed(this.formatPageInfo());
        }

    }

    public void cancelToast() {
        if (this.toast != null) {
            this.toast.cancel();
        }

    }

    public void dismissMenu() {
        if (this.menuPopup != null) {
            this.menuPopup.dismiss();
        }

    }

    /**
     * Finds the edit group among the parent's views and does nothing without it or a handler. It
     * hides the handles, selection and keyboard, moves the cursor to the graphic's text position
     * with layout suppressed around the move, and tells the handler. It then builds a
     * GraphicEditView for the selected graphic and attaches the group.
     */
    public void enterGraphicEdit() {
        this.graphicEditGroup = (GraphicEditViewGroup)((View)this.getParent()).findViewById(AppResources.id.graphic_edit_group);
        if (this.graphicEditGroup != null && this.callback != null) {
            this.inGraphicEdit = true;
            this.setDragHandlesShown(false);
            this.clearSelectionAndHide();
            this.hideKeyboard();

            try {
                // start is the graphic's id, used to fetch it from the model and later compared
                // with the group's graphic index; end is its position in the text.
                int start = this.wordView.getSelectedGraphicId();
                int end = this.wordView.getSelectedGraphicPos();
                if (this.wordView.getCursorPosition() != end) {
                    this.wordView.setLayoutSuppressed(true);
                    this.wordView.setCursorPosition(end);
                    this.wordView.setLayoutSuppressed(false);
                }

                this.callback.onSelectionMoved(start, end);
                DrawingLayout graphic = this._wordDocument.getGraphic(start);
                GraphicEditView graphicView = new GraphicEditView(this.getContext(), this.wordView.getGraphicsContext(), graphic, this._wordDocument, this);
                this.graphicEditGroup.setGraphicView(graphicView);
                this.graphicEditGroup.attach(this.getContext(), this, this.callback, this.wordView, start, end);
                this.graphicEditGroup.setVisibility(View.VISIBLE);
            } catch (Throwable e) {
                // Any failure while building the editor leaves graphic edit again and shows the
                // error through the handler's editor.
                this.resetGraphicEditSafe();
                ErrorDialogs.showError(this.callback.editor, e);
            } finally {
                this.wordView.refreshOverlays();
                // onCheckIsTextEditor answers false while inGraphicEdit is set, so restarting
                // input here leaves the keyboard without a connection.
                this.inputMethodManager.restartInput(this);
            }

        }
    }

    /**
     * Notifies the handler before leaving graphic edit, so the notification happens even when no
     * edit group is open.
     */
    public void resetGraphicEditSafe() {
        if (this.callback != null) {
            this.callback.onSelectionChanged();
        }

        this.exitGraphicEdit();
    }

    /**
     * The flag is always cleared, but the overlay is only undone when a group is attached. In that
     * case the handles come back, the graphic is deselected, the group is emptied and dropped, and
     * input restarts so the keyboard can connect again.
     */
    public void exitGraphicEdit() {
        this.inGraphicEdit = false;
        if (this.graphicEditGroup != null) {
            this.setDragHandlesShown(true);
            this.endSelection();
            this.graphicEditGroup.setVisibility(View.INVISIBLE);
            this.wordView.deselectGraphic();
            this.graphicEditGroup.removeAllViews();
            this.graphicEditGroup = null;
            this.wordView.refreshOverlays();
            this.inputMethodManager.restartInput(this);
        }
    }

    /**
     * Hides the caret handle; it is called before operations that change text, selection or zoom.
     */
    @Override
    public void stopEditing() {
        this.setDragHandlesShown(false);
    }

    /**
     * When the caret handle is shown, scrolls down just enough for its bottom to reach the view's
     * bottom: a caret top of 780, a height of 50 and a bottom of 800 scroll by 30. It never
     * scrolls upward.
     */
    public void keepCaretVisible() {
        if (this.dragHandleShown) {
            int caretHeight = this.getCaretHandleHeight();
            int caretY = this.toViewY(this.caretPos.y) - this.getNoneCaret();
            if (caretY + caretHeight > this.getBottom()) {
                this.scrollBy(0, caretHeight + caretY - this.getBottom());
            }
        }

    }

    /**
     * Height of the cursor box, scaled to view pixels.
     */
    public int getCaretYMax() {
        com.fenlerel.office.word.view.BoxMaster.LayoutState layout = this.wordView.getCursorBox();
        return this.wordView.scaleYToView(layout.getHeight());
    }

    /**
     * Needs a handler whose editor has word preferences enabled, spelling turned on in
     * WordPreferences, and a model. The SpellCheckController is created once and attached to the
     * current inner view each time, which is why both layout switches call this.
     */
    public void startSpellCheck() {
        if (this.callback != null && this.callback.editor.isWordPrefEnabled() && WordPreferences.isSpellcheckEnabled(this.getContext()) && this._wordDocument != null) {
            if (this.popupHelper == null) {
                this.popupHelper = new SpellCheckController();
            }

            if (this.popupHelper != null) {
                this.popupHelper.attach(this.callback.editor, this._wordDocument, this.wordView);
            }
        }

    }

    public WordEditor.PageViewController getHelper() {
        return this.popupHelper;
    }

    public EditorInputConnection getInputConnection() {
        return this.inputConnection;
    }

    /**
     * Opens a new DocumentOpener just for this query and always closes it; an IOException on open
     * yields false.
     */
    public boolean hasDocumentText() {
        DocumentOpener opener = new DocumentOpener(this.getContext());

        try {
            opener.open();
            return opener.hasText();
        } catch (IOException e) {
            if (DebugFlags.DEBUG) {
                e.printStackTrace();
            }

            return false;
        } finally {
            opener.close();
        }
    }

    public com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit getStartHandlePos() {
        return this.startHandlePos;
    }

    public com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit getEndHandlePos() {
        return this.endHandlePos;
    }

    public com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit getCaretPos() {
        return this.caretPos;
    }

    public boolean isInGraphicEdit() {
        return this.inGraphicEdit;
    }

    public boolean isPopupShown() {
        return this.popup != null && this.popup.isShown();
    }

    /**
     * Runs only in edit mode with focus, and not while a selection is incomplete. It hides the
     * caret handle first, so only the selection handles are drawn, then loads both handle
     * positions. If the selection is visible, it pads the overlay by one handle height at both
     * ends.
     */
    @Override
    public void onHandlesShown() {
        if (this.callback != null && this.callback.isInEditMode() && this.hasFocus()) {
            boolean moveable = !this.wordView.hasSelection() || !this.wordView.getBoxSelection().isIncomplete();
            if (moveable) {
                this.setDragHandlesShown(false);
                this.handlesActive = true;
                this.wordView.fillStartHit(this.startHandlePos);
                this.wordView.fillEndHit(this.endHandlePos);
                if (this.wordView.isSelectionVisible()) {
                    int minHeight = this.getHandleHeight();
                    this.wordView.setOverlayPadding(minHeight, minHeight);
                }

                this.invalidateView();
            }
        }

    }

    // Scrolls the document so that the selection and its handles stay on screen.
    @Override
    public void adjustScrollForHandles() {
        // t collects the horizontal scroll and topY ends up as the vertical scroll; both are
        // passed to one scrollBy.
        int t = 0;
        if (this.wordView.isSelectionVisible()) {
            com.fenlerel.office.word.view.BoxMaster.BoxSelection sel = this.wordView.getBoxSelection();
            int handleHeight;
            int handleWidth;
            // With handles disabled their size counts as 0, so only the selection itself is kept
            // in view.
            if (this.handlesEnabled) {
                handleHeight = this.getHandleHeight();
                handleWidth = this.getHandleWidth();
            } else {
                handleWidth = 0;
                handleHeight = 0;
            }

            int startX;
            int topY;
            int endX;
            int bottomY;
            LayoutNode element;
            // Uses the stored handle positions when the handles are shown. Otherwise it fills the
            // scratch hit, first from the start and then from the end, and gives up while the
            // selection is incomplete.
            if (this.handlesActive) {
                startX = this.toViewX(this.startHandlePos) - (handleWidth >> 1);
                topY = this.toViewY(this.startHandlePos.y) - this.startHandlePos.endIndex;
                element = this.startHandlePos.element;
                endX = this.toViewX(this.endHandlePos) + (handleWidth >> 1);
                bottomY = handleHeight + this.toViewY(this.endHandlePos.y);
                if (element == null) {
                    element = this.endHandlePos.element;
                }
            } else {
                if (sel.isIncomplete()) {
                    return;
                }

                this.wordView.fillStartHit(this.tempHandlePos);
                startX = this.toViewX(this.tempHandlePos) - (handleWidth >> 1);
                topY = this.toViewY(this.tempHandlePos.y) - this.tempHandlePos.endIndex;
                element = this.tempHandlePos.element;
                this.wordView.fillEndHit(this.tempHandlePos);
                endX = this.toViewX(this.tempHandlePos) + (handleWidth >> 1);
                bottomY = handleHeight + this.toViewY(this.tempHandlePos.y);
                if (element == null) {
                    element = this.tempHandlePos.element;
                }
            }

            // For a reversed selection whose top is on screen and whose span fits the height, it
            // scrolls so the bottom lands on the view bottom, but never upward. With height 800
            // and top 100, a bottom of 950 scrolls by 150 and a bottom of 700 gives 0. In other
            // cases topY keeps the top offset.
            if (sel.isReversed()) {
                if (topY >= 0 && bottomY - topY <= this.getHeight()) {
                    topY = bottomY - this.getHeight();
                    if (topY <= 0) {
                        topY = 0;
                    }
                }
            } else {
                // Otherwise the bottom is the anchor, and ds is how far it lies below the view. If
                // the bottom is on screen and the span fits, a visible top means no vertical
                // scroll; in any other case it scrolls by ds, so top 500 and bottom 900 with
                // height 800 scroll by 100.
                int ds = bottomY - this.getHeight();
                if (ds <= 0 && bottomY - topY <= this.getHeight()) {
                    if (topY >= 0) {
                        topY = 0;
                    }
                } else {
                    topY = ds;
                }
            }

            // When the whole selection lies in one layout box, that box's view span is kept on
            // screen with scrollMargin added; the left-edge check comes second and wins.
            if (element != null && !sel.isEmpty() && sel.getStartPosition().getBox() == sel.getEndPosition().getBox()) {
                com.fenlerel.office.word.view.BoxMaster.LayoutState layout = sel.getStartPosition();
                this.wordView.modelToView(layout.getX(), layout.getY(), this.cursorX, this.cursorY);
                int x0 = this.cursorX._value;
                int x1 = this.wordView.scaleXToView(layout.getBox().width()) + x0;
                if (x1 > this.getWidth()) {
                    t = x1 - this.getWidth() + this.wordView.scrollMargin;
                }

                if (x0 < t) {
                    t = x0 - this.wordView.scrollMargin;
                }
            }

            // The end x and then the start x are brought inside [t, t + width], each with
            // scrollMargin, so the start decides when they conflict. With width 480, margin 16,
            // end 500 and start 100, t becomes 36 and the start still fits.
            if (endX < t) {
                t = endX - this.wordView.scrollMargin;
            } else if (endX > this.getWidth() + t) {
                t = endX - this.getWidth() + this.wordView.scrollMargin;
            }

            if (startX < t) {
                t = startX - this.wordView.scrollMargin;
            } else if (startX > this.getWidth() + t) {
                t = startX - this.getWidth() + this.wordView.scrollMargin;
            }

            if (t != 0 || topY != 0) {
                this.wordView.scrollBy(t, topY);
            }
        }

    }

    /**
     * Both selection handles are expected to share one size, and the start drawable supplies it;
     * the width below follows the same rule.
     */
    public int getHandleHeight() {
        assert this.startHandleDrawable.getIntrinsicHeight() == this.endHandleDrawable.getIntrinsicHeight();

        return this.startHandleDrawable.getIntrinsicHeight();
    }

    public int getHandleWidth() {
        assert this.startHandleDrawable.getIntrinsicWidth() == this.endHandleDrawable.getIntrinsicWidth();

        return this.startHandleDrawable.getIntrinsicWidth();
    }

    public int getCaretHandleHeight() {
        return this.caretDrawable.getIntrinsicHeight();
    }

    public int getCaretHandleWidth() {
        return this.caretDrawable.getIntrinsicWidth();
    }

    /**
     * Half the handle width, the amount a handle is shifted left to be centred on its hit.
     */
    public int getHandleOffsetX() {
        return this.getHandleWidth() >> 1;
    }

    public int getNoneX() {
        return -1;
    }

    public int getStartOffsetX() {
        return this.getHandleOffsetX();
    }

    public int getNoneY() {
        return -1;
    }

    public int getCaretHandleOffsetX() {
        return this.getCaretHandleWidth() >> 1;
    }

    public int getNoneCaret() {
        return -1;
    }

    /**
     * True while a fling started by fling() is still running.
     */
    public boolean isScrolling() {
        return this.scroller != null && !this.scroller.isFinished();
    }

    void stopCursorBlink() {
        this.wordView.setCursorBlink(false);
    }

    void startCursorBlink() {
        this.wordView.setCursorBlink(true);
    }

    // View.awakenScrollBars(int) is protected, so it is reached through reflection.
    protected boolean awakenScrollBarsCompat() {
        try {
            // The int argument is the start delay, 100 ms here; any reflection failure returns
            // false.
            Method method = View.class.getDeclaredMethod("awakenScrollBars", new Class[]{Integer.TYPE});
            Object obj = method.invoke(this, 100);
            return ((Boolean)obj).booleanValue();
        } catch (Exception e) {
            if (DebugFlags.DEBUG) {
                e.printStackTrace();
            }

            return false;
        }
    }

    @Override
    public long currentTimeMs() {
        // Monotonic time since boot, which changes to the wall clock do not affect.
        return SystemClock.elapsedRealtime();
    }

    public String getSelectedText() {
        return this.wordView.getSelectedText().toString();
    }

    public void copySelection() {
        this.wordView.copySelection();
    }

    public void cutSelection() {
        this.wordView.cutSelection();
    }

    /**
     * Finds the first field at the cursor whose code yields a URL and removes that field's
     * hyperlink range; fields without a URL are skipped.
     */
    public void selectHyperlink() {
        assert this.wordView.isInHyperlink();

        int position = this.wordView.getSelectionStart();
        FlaggedListIterator<ElementProperties> it = this.wordView.getTextDocument().getFieldsCursor(position);
        FieldCodeParser parser = new FieldCodeParser();

        while(it.hasNext()) {
            ElementProperties props = it.next();
            parser.parseProperties(props);
            String url = parser.getURL();
            if (url != null) {
                RangesTree.Range<ElementProperties> range = this.wordView.getTextDocument().findField(props, position);
                this.wordView.removeHyperlink(range);
                break;
            }
        }

    }

    /**
     * Opens the edit dialog for the first URL field at the cursor. The current link text is
     * offered only when it stays within one paragraph with no special characters; otherwise the
     * dialog gets null.
     */
    public void showHyperlinkDialog() {
        assert this.wordView.isInHyperlink();

        int position = this.wordView.getSelectionStart();
        FlaggedListIterator<ElementProperties> it = this.wordView.getTextDocument().getFieldsCursor(position);
        FieldCodeParser parser = new FieldCodeParser();

        while(it.hasNext()) {
            ElementProperties props = it.next();
            parser.parseProperties(props);
            final String queryUrl = parser.getURL();
            if (queryUrl != null) {
                final RangesTree.Range range = this.wordView.getTextDocument().findField(props, position);
                CharSequence s = this.rangeHasNoBreaks(range.getStartPosition(), range.getEndPosition()) ? this.wordView.getTextDocument().getText(range.getStartPosition(), range.getEndPosition() - range.getStartPosition()) : null;
                HyperlinkDialog.HyperlinkDialogListener cb = new HyperlinkDialog.HyperlinkDialogListener() {
                    @Override
                    public void onLinkApplied(CharSequence search, String replace) {
                        // Applying with no text and an unchanged URL changes nothing, so the
                        // update is skipped; new text or a new URL updates the range.
                        if (search != null || !queryUrl.equals(replace)) {
                            WordEditorView.this.wordView.updateHyperlink(range, search, replace);
                        }

                    }

                    @Override
                    public void onRemoveLink() {
                        WordEditorView.this.wordView.removeHyperlink(range);
                    }
                };
                HyperlinkDialog.create(cb, this.getContext(), this.wordView, s, queryUrl, true).show();
                break;
            }
        }
    }

    /**
     * When the inner view will not insert a new link, the existing one is edited instead.
     * Otherwise the selected text seeds the title; it is null when the selection crosses a break,
     * and empty without a selection.
     */
    public void insertHyperlink() {
        if (!this.wordView.canInsertHyperlink()) {
            this.showHyperlinkDialog();
        } else {
            CharSequence s;
            if (this.wordView.hasSelection()) {
                int selStart = this.wordView.getSelectionStart();
                int selEnd = this.wordView.getSelectionEnd();
                s = this.rangeHasNoBreaks(selStart, selEnd) ? this.wordView.getTextDocument().getText(selStart, selEnd - selStart) : null;
            } else {
                s = "";
            }

            HyperlinkDialog.create(new HyperlinkDialog.HyperlinkDialogListener() {
                @Override
                public void onRemoveLink() {
                    assert false;

                }

                @Override
                public void onLinkApplied(CharSequence title, String url) {
                    WordEditorView.this.wordView.insertHyperlink(title, url);
                }
            }, this.getContext(), this.wordView, s, "", false).show();
        }

    }

    /**
     * Posts requestLayout only while layoutPending is set; it runs on a later pass of the UI
     * queue.
     */
    @Override
    public void requestLayoutIfNeeded() {
        if (this.layoutPending) {
            this.post(new Runnable() {
                @Override
                public void run() {
                    WordEditorView.this.requestLayout();
                }
            });
        }

    }

    /**
     * Feeds up to ten characters before and after the cursor to TextKeyListener.shouldCap for
     * sentence capitalisation. Cursor 25 reads from 15 with offset 10 and length 20, and cursor 4
     * reads from 0 with offset 4 and length 14. The length is then cut to what remains, so an
     * 8-character document gives length 8.
     */
    public boolean shouldAutoCapitalize() {
        if (this.wordView != null && this.autoCapEnabled) {
            ElementRangeSink doc = this.wordView.getTextDocument();
            if (doc != null) {
                int selStart = this.wordView.getSelectionStart();
                int offset = 10;
                int bufStart = selStart;
                int bufLen = 20;
                // look at up to 10 characters on each side of the cursor
                if (bufStart >= 10) {
                    bufStart -= 10;
                } else {
                    offset = bufStart;
                    bufLen = 10 + bufStart;
                    bufStart = 0;
                }

                int docRest = doc.getLength() - bufStart;
                bufLen = bufLen > docRest ? docRest : bufLen;
                CharSequence buffer = doc.getText(bufStart, bufLen);
                return TextKeyListener.shouldCap(TextKeyListener.Capitalize.SENTENCES, buffer, offset);
            }
        }

        return false;
    }

    /**
     * Consumes the flag set by setPendingUpdate: it loads the caret position from the cursor box
     * and queues the popup once.
     */
    @Override
    public void finishPendingUpdate() {
        if (this.pendingUpdate) {
            this.wordView.fillHit(this.wordView.getCursorBox(), this.caretPos);
            this.showPopupDelayed();
            this.pendingUpdate = false;
        }

    }

    /**
     * Maps the current input method id through LANGUAGE_IDS, and returns 0 when the id is not
     * reported or not in the map.
     */
    @Override
    public int getImeMode() {
        VersionCompatibilityProvider utils = VersionCompatibilityUtils.getInstance();
        String mode = utils.getCurrentInputMethod(this.inputMethodManager);
        if (mode != null) {
            Integer grav = PropertyMappings.LANGUAGE_IDS.get(mode);
            if (grav != null) {
                return grav;
            }
        }

        return 0;
    }

    /**
     * Resets the connection and posts an IME update; nothing happens before the first connection
     * exists.
     */
    public void resetInputState() {
        if (this.inputConnection != null) {
            this.inputConnection.resetInputConnection();
            this.scheduleImeUpdate();
        }

    }

    /**
     * The same half-open rectangle test as isInsideHandle, using the caret handle's size.
     */
    public boolean isInsideCaret(com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit boxHit, int canvasX, int canvasY) {
        this.wordView.setLastTouchPoint(canvasX, canvasY);
        int x0 = this.toViewX(boxHit);
        int y0 = this.toViewY(boxHit.y);
        int x1 = x0 + this.getCaretHandleWidth();
        int y1 = y0 + this.getCaretHandleHeight();
        return !(canvasX < x0) && !(canvasX >= x1) && !(canvasY < y0) && !(canvasY >= y1);
    }

    public void setSelection(int start, int end) {
        this.wordView.clearSelectionState();
        this.wordView.setSelection(start, end);
    }

    public void selectRange(int x, int y) {
        this.selectTextRange(x, y, false);
    }

    /**
     * True when the inner view finds a layout box at the given point.
     */
    public boolean hitTest(int handle, int offset) {
        return this.wordView.getCursorAt(handle, offset).getBox() != null;
    }

    /**
     * Flings from the inner view's current scroll, bounded by its scroll limits; computeScroll
     * applies each step.
     */
    public void fling(int velocityX, int velocityY) {
        this.scroller.fling(this.wordView.getScrollX(), this.wordView.getScrollY(), velocityX, velocityY, this.wordView.getMinScrollX(), this.wordView.getMaxScrollX(), this.wordView.getMinScrollY(), this.wordView.getMaxScrollY());
    }

    /**
     * Moves a handle hit to a touch point. The touch is recorded on the inner view first, then the
     * model x and y, the hit element and the index are read back from it.
     */
    public void updateHandlePos(com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit boxHit, int canvasX, int canvasY) {
        this.wordView.setLastTouchPoint(canvasX, canvasY);
        boxHit.x = this.wordView.viewXToModel(canvasX);
        boxHit.y = this.wordView.viewYToModel(canvasY);
        boxHit.element = this.wordView.getHitElement();
        boxHit.startIndex = this.wordView.getHitIndex();
    }

    /**
     * Places the caret hit at the layout, then selects the word around its text position. Trailing
     * whitespace is trimmed, so 0..6 over "hello " becomes 0..5. It returns false without
     * selecting for an empty document, an empty range, or a range that starts with a special
     * character.
     */
    public boolean selectWordAt(com.fenlerel.office.word.view.BoxMaster.LayoutState layout) {
        this.wordView.fillHit(layout, this.caretPos);
        int docLength = this.wordView.getTextDocument().getLength();
        if (docLength != 0) {
            CharSequence buffer = this.wordView.getTextDocument().getText(0, docLength);
            int left = TextSearch.findWordStart(buffer, layout._textPos, false);
            int right = TextSearch.findWordEnd(buffer, layout._textPos, false);

            while(right > left && Character.isWhitespace(buffer.charAt(right - 1))) {
                --right;
            }

            if (left < right && !CharClassifier.isSpecialChar(buffer.charAt(left))) {
                this.wordView.setSelection(left, right);
                return true;
            }
        }

        return false;
    }

    /**
     * Always posts, even on the UI thread, so the refresh runs after the current event.
     */
    public void postDocumentUpdate(boolean scheduleIme) {
        this.post(new UpdateRunnable(scheduleIme));
    }

    /**
     * Enabling while the handles are active runs onHandlesShown again, which refreshes their
     * positions and padding; the view is redrawn in every case.
     */
    public void setHandlesEnabled(boolean enabled) {
        this.handlesEnabled = enabled;
        if (enabled && this.handlesActive) {
            this.onHandlesShown();
        }

        this.invalidate();
    }

    /**
     * Enters cursor mode on the inner view; unless keepSelection is set, the selection and handles
     * are also cleared.
     */
    public void enableCursorMode(boolean keepSelection) {
        this.wordView.enterCursorMode();
        if (!keepSelection) {
            this.clearSelectionAndHide();
        }

    }

    public void disableCursorMode(boolean keepSelection) {
        this.wordView.exitCursorMode();
        if (!keepSelection) {
            this.clearSelectionAndHide();
        }

    }

    public void setAutoCapEnabled(boolean enabled) {
        this.autoCapEnabled = enabled;
    }

    public void clear() {
        this.releaseView();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return this.wordView.getScrollX();
    }

    /**
     * Scroll span plus one view width, so min 0, max 600 and width 480 give 1080; the vertical
     * range below follows the same rule with the height.
     */
    @Override
    public int computeHorizontalScrollRange() {
        return this.wordView.getMaxScrollX() - this.wordView.getMinScrollX() + this.getWidth();
    }

    /**
     * The framework calls this while drawing. Each step of a running fling scrolls and refreshes
     * the page info, and the cursor blink resumes once the scroller has stopped.
     */
    @Override
    public void computeScroll() {
        if (this.scroller.computeScrollOffset()) {
            this.scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
            this.showPageInfo();
        }

        if (!this.isScrolling()) {
            this.startCursorBlink();
        }

    }

    @Override
    protected int computeVerticalScrollOffset() {
        return this.wordView.getScrollY();
    }

    @Override
    public int computeVerticalScrollRange() {
        return this.wordView.getMaxScrollY() - this.wordView.getMinScrollY() + this.getHeight();
    }

    /**
     * Runs the handler's notifyEditorVisibility on a later pass of the UI queue.
     */
    public void postEdgeScroll(boolean show) {
        this.post(new ScrollRunnable(show));
    }

    public void setLayoutPending(boolean layoutPending) {
        this.layoutPending = layoutPending;
    }

    /**
     * Showing resets the caret handle to full alpha, since the fade lowers it, places the handle
     * at the cursor box, restarts the fade, pads the overlay by the caret handle's height and
     * scrolls it into view. Hiding removes the padding and gives the caret drawable its unpressed
     * look.
     */
    public void setDragHandlesShown(boolean shown) {
        if (shown) {
            this.caretDrawable.setAlpha(255);
            com.fenlerel.office.word.view.BoxMaster.LayoutState layout = this.wordView.getCursorBox();
            this.wordView.fillHit(layout, this.caretPos);
            this.startFadeAnimation();
            this.wordView.setOverlayPadding(0, this.getCaretHandleHeight());
            this.dragHandleShown = true;
            this.keepCaretVisible();
        } else {
            if (this.dragHandleShown) {
                this.dragHandleShown = false;
                this.wordView.setOverlayPadding(0, 0);
            }

            this.resetCursorState();
            this.setCaretState(false);
        }

        this.postInvalidate();
        this.dragHandleShown = shown;
    }

    /**
     * Pressed look while the handle is held, enabled-and-focused otherwise; the two
     * selection-handle setters below follow the same pattern.
     */
    public void setCaretState(boolean selected) {
        if (selected) {
            this.caretDrawable.setState(PRESSED_ENABLED_FOCUSED_STATE_SET);
        } else {
            this.caretDrawable.setState(ENABLED_FOCUSED_STATE_SET);
        }

        this.postInvalidate();
    }

    public void setStartHandleState(boolean selected) {
        if (selected) {
            this.startHandleDrawable.setState(PRESSED_ENABLED_FOCUSED_STATE_SET);
        } else {
            this.startHandleDrawable.setState(ENABLED_FOCUSED_STATE_SET);
        }

        this.postInvalidate();
    }

    public void setEndHandleState(boolean selected) {
        if (selected) {
            this.endHandleDrawable.setState(PRESSED_ENABLED_FOCUSED_STATE_SET);
        } else {
            this.endHandleDrawable.setState(ENABLED_FOCUSED_STATE_SET);
        }

        this.postInvalidate();
    }

    /**
     * Restarting input makes the keyboard ask onCheckIsTextEditor again, which answers false while
     * in graphic edit.
     */
    public void setInGraphicEdit(boolean inGraphicEdit) {
        this.inGraphicEdit = inGraphicEdit;
        this.inputMethodManager.restartInput(this);
    }

    public void setPendingUpdate(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    /**
     * With timed set, any earlier hide is cancelled and the selection is cleared again after 5000
     * ms.
     */
    public void selectTextTimed(int start, int end, boolean timed) {
        this.wordView.clearSelectionState();
        this.wordView.setSelection(start, end);
        if (timed) {
            this._handler.removeCallbacks(this.hideSelectionTask);
            this._handler.postDelayed(this.hideSelectionTask, 5000L);
        }

    }

    /**
     * Extends or repositions the selection to a view point between beginSelectionChange and
     * endSelection; if the result is empty, the selection and handles are cleared instead.
     */
    public void selectTextRange(int x, int y, boolean reposition) {
        this.wordView.beginSelectionChange();
        this.wordView.updateSelectionAt(x, y, reposition);
        if (this.wordView.hasSelection()) {
            this.wordView.endSelection();
            this.wordView.refreshOverlays();
        } else {
            this.clearSelectionAndHide();
        }

        this.invalidate();
    }

    public ElementProperties getElementPropertiesAt(int[] position) {
        return this.wordView.getElementProperties(position);
    }

    /**
     * Resets the IME state before the inner view loads the file.
     */
    public void loadFile(File file, String ename) throws IOException {
        this.resetInputState();
        this.wordView.loadFile(file, ename);
    }

    @Override
    public void removeTask(Runnable task) {
        this.removeCallbacks(task);
    }

    @Override
    public int getVerticalScrollbarPosition() {
        return this.wordView.getScrollY();
    }

    public ElementProperties getPropertiesAt(int[] position) {
        return this.wordView.getProperties(position);
    }

    public ElementProperties getParagraphPropertiesAt(int[] position) {
        return this.wordView.getParagraphProperties(position);
    }

    /**
     * Keeps the graphic edit overlay in step with the inner view, unless updatingView is set. When
     * invalidated, flow view hides the overlay and deselects, while page view shows it and
     * refreshes it. Otherwise the selected graphic decides: with none, graphic edit ends; a
     * graphic different from the group's rebuilds the overlay; the same one updates its anchor
     * and, with forceReset, reloads from the model.
     */
    @Override
    public void onGraphicEditStateChanged(boolean invalidated, boolean forceReset) {
        assert this.wordView != null;

        if (!this.updatingView && this.wordView != null) {
            if (invalidated) {
                if (this.graphicEditGroup != null) {
                    if (!this.isPageView()) {
                        this.graphicEditGroup.setVisibility(View.INVISIBLE);
                        this.wordView.refreshOverlays();
                        this.wordView.deselectGraphic();
                    } else {
                        // 4 is the value of View.INVISIBLE, the state this method and
                        // exitGraphicEdit give the group.
                        if (this.graphicEditGroup.getVisibility() == 4) {
                            this.graphicEditGroup.setVisibility(View.VISIBLE);
                        }

                        this.graphicEditGroup.refresh();
                    }
                }
            } else {
                int start = this.wordView.getSelectedGraphicId();
                int end = this.wordView.getSelectedGraphicPos();
                if (start != -1 && end != -1) {
                    if (this.graphicEditGroup != null) {
                        if (start != this.graphicEditGroup.getGraphicIndex()) {
                            this.graphicEditGroup.setVisibility(View.INVISIBLE);
                            this.graphicEditGroup.removeAllViews();
                            this.graphicEditGroup = null;
                            if (this.callback != null) {
                                this.callback.onSelectionChanged();
                            }

                            // The group was dropped just above, so enterGraphicEdit builds a new
                            // one for the newly selected graphic.
                            this.enterGraphicEdit();
                        } else {
                            this.graphicEditGroup.anchorPosition = end;
                            if (this.graphicEditGroup.getVisibility() == 4) {
                                this.graphicEditGroup.setVisibility(View.VISIBLE);
                            }

                            this.graphicEditGroup.refresh();
                            if (forceReset) {
                                try {
                                    // A failed reload leaves graphic edit; the error is shown only
                                    // when a handler is set.
                                    this.graphicEditGroup.getGraphicView().reload(this._wordDocument);
                                } catch (Throwable e) {
                                    this.resetGraphicEditSafe();
                                    if (this.callback != null) {
                                        ErrorDialogs.showError(this.callback.editor, e);
                                    }
                                }
                            }
                        }
                    } else {
                        this.enterGraphicEdit();
                    }
                } else {
                    this.resetGraphicEditSafe();
                }

            }
        }
    }

    /**
     * Places a collapsed selection at index; outside edit mode the selection and handles are
     * cleared again right away.
     */
    public void moveCursorTo(int index) {
        this.wordView.setSelection(index, index, true);
        if (!this.callback.isInEditMode()) {
            this.wordView.clearSelectionAndHide();
        }

    }

    public void removeList() {
        this.wordView.removeList();
    }

    /**
     * Scrolls to the document start; outside reading (scrollOnly false) the cursor goes there too.
     */
    public void goToTop(boolean scrollOnly) {
        if (scrollOnly) {
            this.wordView.scrollToTop();
        } else {
            this.wordView.moveToDocumentStart();
        }
    }

    public void goToBottom(boolean scrollOnly) {
        if (scrollOnly) {
            this.wordView.scrollToBottom();
        } else {
            this.wordView.moveToDocumentEnd();
        }
    }

    /**
     * Offers the special symbols (copyright, degree, currency, dashes, arrows...); the chosen one
     * is typed at the cursor, replacing the selection.
     */
    public void insertSpecialSymbol() {
        final String[] symbols = this.getResources().getStringArray(R.array.special_symbols);
        ThemedAlertDialog.createBuilder(this.getContext())
            .setTitle(R.string.special_symbols_title)
            .setItems(symbols, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Inline text in progress is committed before the symbol is inserted.
                    wordView.commitInlineText();
                    wordView.insertText(symbols[which]);
                }
            })
            .show();
    }

    public void changeIndent(int offset) {
        this.wordView.changeListIndent(offset);
    }

    /**
     * Builds list properties for the format code against the current model and applies them at the
     * selection.
     */
    public void applyListFormat(int format) {
        ListProperties lp = NumberingPropertiesFactory.create(format, this.wordView.getDocumentModel());
        this.wordView.applyListProperties(lp);
    }

    public int toViewY(int y) {
        return this.wordView.modelYToView(y);
    }

    /**
     * On API level 14 and up, installs one AccessibilityTextHelper and reuses it on later calls.
     * Below that no delegate exists, and every announcement in this class is skipped.
     */
    @SuppressLint({"NewApi"})
    public void setupAccessibility() {
        if (Build.VERSION.SDK_INT >= 14) {
            if (this.accessibilityDelegate == null) {
                this.accessibilityDelegate = new AccessibilityTextHelper(this);
            }

            this.setAccessibilityDelegate(this.accessibilityDelegate);
        }

    }

    /**
     * Changes only the vertical scroll and keeps the current horizontal one.
     */
    public void setScrollPosition(int pos) {
        this.wordView.scrollTo(this.wordView.getScrollX(), pos);
    }

    /**
     * Dismisses the old popup and builds a new one for the mode; a new popup needs a handler.
     */
    public void showPopupForMode(int mode) {
        if (this.popup != null) {
            this.popup.dismiss();
        }

        if (this.callback != null) {
            this.popup = new PopupWindowHelper(mode, this.callback.getEditor());
        }

        this.showPopupOnHost();
    }

    @Override
    public void invalidateRect(int left, int top, int right, int bottom) {
        this.invalidate(left, top, right, bottom);
    }

    /**
     * Needs a handler, a document and no graphic edit in progress; then edit mode decides.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return this.callback != null && this.wordView.getTextDocument() != null && !this.inGraphicEdit ? this.callback.isInEditMode() : false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        if (this.callback != null) {
            this.callback.createContextMenu(menu);
        }

    }

    /**
     * When this view is not a text editor, the connection and input state are cleared and null is
     * returned, so updateInputMethod stops pushing. Otherwise fixed input type and IME option
     * flags are set, with the SDK level choosing the flag set. The connection is reused and reset,
     * or created, and a new InputState starts. The initial selection comes from the inner view and
     * the caps mode from the connection.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo attrs) {
        if (!this.onCheckIsTextEditor()) {
            this.inputConnection = null;
            this.inputState = null;
            return null;
        } else {
            attrs.inputType = 147537;
            if (VersionCompatibilityUtils.getSdkInt() > 15) {
                attrs.imeOptions = 1107296256;
            } else {
                attrs.imeOptions = -1040187392;
            }

            if (this.inputConnection == null) {
                this.inputConnection = new EditorInputConnection(this);
            } else {
                this.inputConnection.resetInputConnection();
            }

            this.inputState = new InputState();
            attrs.initialSelStart = this.wordView.getSelectionStart();
            attrs.initialSelEnd = this.wordView.getSelectionEnd();
            attrs.initialCapsMode = this.inputConnection.getCursorCapsMode(attrs.inputType);
            return this.inputConnection;
        }
    }

    /**
     * Draws the inner view, then, in view coordinates, the selection handles, the caret handle and
     * the fast scrollbar, and finally pushes any pending IME update. Handles and the scrollbar
     * need a model, and the handles also need (getProtectionFlags() & 2) to be 0.
     */
    @Override
    protected void onDraw(Canvas c) {
        c.save();
        super.onDraw(c);
        boolean requestedOrElapsed = this.wordView.isLayoutBusy();
        // The spelling helper is paused while a draw also lays out (a relayout or pages still
        // loading) and resumed right after it.
        if (requestedOrElapsed) {
            this.pauseSpellCheck();
        }

        this.wordView.draw(c);
        if (requestedOrElapsed) {
            this.resumeSpellCheck();
        }

        c.restore();
        if (this._wordDocument != null) {
            int x0;
            int y0;
            int w;
            int h;
            int x1;
            int y1;
            if (this.handlesEnabled && this.handlesActive && (this._wordDocument.getProtectionFlags() & 2) == 0) {
                h = this.getHandleWidth();
                w = this.getHandleHeight();
                // Here h holds the handle width and w its height. Each handle is centred on its
                // hit x and shifted 2 pixels left, so a 40-pixel handle at x 100 starts at 78.
                x0 = this.toViewX(this.startHandlePos) - (h >> 1) - 1 - 1;
                y0 = this.toViewY(this.startHandlePos.y);
                this.startHandleDrawable.setBounds(x0, y0, x0 + h, y0 + w);
                this.startHandleDrawable.draw(c);
                x1 = this.toViewX(this.endHandlePos) - (h >> 1) - 1 - 1;
                y1 = this.toViewY(this.endHandlePos.y);
                this.endHandleDrawable.setBounds(x1, y1, x1 + h, y1 + w);
                this.endHandleDrawable.draw(c);
            }

            if (this.dragHandleShown && (this._wordDocument.getProtectionFlags() & 2) == 0) {
                w = this.getCaretHandleWidth();
                h = this.getCaretHandleHeight();
                // The caret handle is centred and shifted 1 pixel left, so a 40-pixel handle at x
                // 100 starts at 79.
                x0 = this.toViewX(this.caretPos) - this.getCaretHandleOffsetX() - 1;
                y0 = this.toViewY(this.caretPos.y);
                this.caretDrawable.setBounds(x0, y0, x0 + w, y0 + h);
                this.caretDrawable.draw(c);
            }

            if (this.scrollBar != null) {
                // x0 now holds the View's own scroll y. The framework translates the canvas by
                // -scrollY before onDraw, and translating back keeps the scrollbar fixed on
                // screen.
                x0 = this.getScrollY();
                if (x0 != 0) {
                    x1 = c.save();
                    c.translate(0.0F, (float)x0);
                    this.scrollBar.draw(c);
                    c.restoreToCount(x1);
                } else {
                    this.scrollBar.draw(c);
                }
            }

            // Pushing at the end of the frame batches every IME request made since the last draw.
            this.updateInputMethod();
        }

    }

    /**
     * The handler is told about showing or hiding before the framework's own focus handling runs.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (this.callback != null) {
            if (gainFocus) {
                this.callback.onShow();
            } else {
                this.callback.onHide();
            }
        }

        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * Works only with touch exploration on. A hover within reach of a box announces the whole word
     * around it, once per word: the word's bounds are cached, it is selected for 5 seconds with
     * the cursor at its end, and true consumes the event. Positions inside the cached bounds, ends
     * included, stay silent, so after 10..15 a hover at 15 is not announced again.
     */
    @Override
    @SuppressLint({"NewApi"})
    public boolean onHoverEvent(MotionEvent event) {
        boolean bl = super.onHoverEvent(event);
        if (this.accessibilityDelegate != null && this.wordView != null && this._textDocument != null) {
            if (!(this.accessibilityDelegate instanceof AccessibilityTextHelper) || !((AccessibilityTextHelper)this.accessibilityDelegate).isTouchExplorationEnabled()) {
                return bl;
            }

            int action = event.getAction();
            int y = (int)event.getY();
            int x = (int)event.getX();
            switch(action) {
                // hover move and hover enter
                case 7:
                case 9:
                    com.fenlerel.office.word.view.BoxMaster.LayoutState layout = this.wordView.getCursorAt(x, y);
                    // Hits whose distance from the box origin in x or in y is greater than the box
                    // height are ignored.
                    if (layout == null || Math.abs(x - layout.getX()) > layout.getHeight() || Math.abs(y - layout.getY()) > layout.getHeight()) {
                        break;
                    }

                    int pos = layout._textPos;
                    if (this.lastWordStart > pos || pos > this.lastWordEnd) {
                        AccessibilityEvent aevent = AccessibilityEvent.obtain(8);
                        aevent.setPackageName(this.getContext().getPackageName());
                        aevent.setClassName(this.getClass().getName());
                        CharSequence buffer = this._textDocument.getText(0, this._textDocument.getLength());
                        int begin = TextSearch.findWordStart(buffer, pos, false);
                        int end = TextSearch.findWordEnd(buffer, pos, false);
                        CharSequence word = buffer.subSequence(begin, end);
                        boolean isWord = false;

                        // A range counts as a word when any of its characters is a word character;
                        // pure punctuation or spaces are skipped and the cache keeps the previous
                        // word.
                        for(int i = 0; !isWord && i < word.length(); ++i) {
                            isWord = TextBoundarySelectors.AbstractBoundaryFinder.isWordCharacter(word.charAt(i));
                        }

                        if (isWord) {
                            this.lastWordStart = begin;
                            this.lastWordEnd = end;
                            aevent.getText().add(word.toString());
                            this.moveCursorTo(end);
                            this.selectTextTimed(begin, end, true);
                            this.accessibilityDelegate.sendAccessibilityEventUnchecked(this, aevent);
                            return true;
                        }
                    }
                    break;
                default:
                    break;
            }

            return bl;
        } else {
            return bl;
        }
    }

    /**
     * Keys go to the handler first and to the framework only if the handler leaves them; during
     * graphic edit every key is reported unhandled. onKeyUp below follows the same rule.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        if (!this.inGraphicEdit) {
            if (this.callback != null) {
                res = this.callback.onKeyDown(keyCode, event);
            }

            if (!res) {
                res = super.onKeyDown(keyCode, event);
            }
        }

        return res;
    }

    /**
     * Shortcuts are offered to the handler first, even during graphic edit.
     */
    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        if (this.callback != null) {
            boolean handled = this.callback.onKeyShortcut(keyCode, event);
            if (handled) {
                return true;
            }
        }

        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res = false;
        if (!this.inGraphicEdit) {
            if (this.callback != null) {
                res = this.callback.onKeyUp(keyCode, event);
            }

            if (!res) {
                res = super.onKeyUp(keyCode, event);
            }
        }

        return res;
    }

    /**
     * Width takes the spec size, or Integer.MAX_VALUE when unspecified. Height takes the exact
     * size; under AT_MOST it takes the content height capped by the limit; when unspecified it
     * takes the content height. It is never below the suggested minimum, so a limit of 800 gives
     * 500 for content of 500 and 800 for content of 1200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentHeight = this.wordView.getContentHeight();
        int widthSize;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
            if (Integer.MAX_VALUE <= widthSize) {
                widthSize = Integer.MAX_VALUE;
            }
        } else {
            widthSize = Integer.MAX_VALUE;
        }

        int heightSize;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
            if (contentHeight <= heightSize) {
                heightSize = contentHeight;
            }
        } else {
            heightSize = contentHeight;
        }

        int suggestedMinimumHeight = this.getSuggestedMinimumHeight();
        if (heightSize < suggestedMinimumHeight) {
            heightSize = suggestedMinimumHeight;
        }

        this.setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * With a handler, the new height decides what postEdgeScroll receives when the orientation and
     * screen-layout test passes: under 30% of the screen height posts true, over 60% posts false,
     * and in between nothing is posted. A 1080-pixel screen with height 300 posts true. When the
     * test fails, false is posted. The viewport, caret visibility, overlay scroll and scrollbar
     * then follow the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        boolean editMode = true;
        if (this.callback != null) {
            editMode = this.callback.isInEditMode();
            Configuration conf = this.getResources().getConfiguration();
            boolean small = conf.orientation == 2 && (conf.screenLayout & 15) <= 3;
            if (small) {
                WindowManager wm = (WindowManager)this.getContext().getSystemService("window");
                wm.getDefaultDisplay().getMetrics(this.displayMetrics);
                if ((double)h < (double)this.displayMetrics.heightPixels * 0.3D) {
                    this.postEdgeScroll(true);
                } else if ((double)h > (double)this.displayMetrics.heightPixels * 0.6D) {
                    this.postEdgeScroll(false);
                }
            } else {
                this.postEdgeScroll(false);
            }
        }

        this.wordView.setViewport(0, 0, w, h, editMode);
        this.keepCaretVisible();
        if (this.graphicEditGroup != null) {
            this.graphicEditGroup.syncScroll();
        }

        this.wordView.invalidate();
        if (this.scrollBar != null) {
            this.scrollBar.onSizeChanged(w, h, oldw, oldh);
        }

    }

    /**
     * The touch goes first to the table resize overlay, then to the fast scrollbar, and either one
     * ends it by taking it. Otherwise the handler sees the event; when the handler returns true,
     * scrolling and flinging are skipped for that event, while press and release still update
     * tracking. The event is always consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (this.tableResizeView != null && this.tableResizeView.onTouchEvent(event)) {
            return true;
        } else if (this.scrollBar != null && this.scrollBar.onTouchEvent(event)) {
            this.showPageInfo();
            return true;
        } else {
            // The first press with a handler set takes focus, so the keyboard and handle logic
            // apply to this view.
            if (this.callback != null && event.getAction() == MotionEvent.ACTION_DOWN && !this.hasFocus()) {
                this.requestFocus();
            }

            boolean cancel = false;
            if (this.callback != null) {
                cancel = this.callback.onTouchEvent(event);
            }

            if (this.velocityTracker == null) {
                this.velocityTracker = VelocityTracker.obtain();
            }

            this.velocityTracker.addMovement(event);
            int action = event.getAction();
            float y = event.getY();
            float x = event.getX();
            switch(action) {
                // Press (0) resets the drag state, records the point and stops any running fling,
                // so the finger holds the document.
                case 0:
                    this.dragging = false;
                    this.downX = x;
                    this.downY = y;
                    this.wordView.setLastTouchPoint((int)x, (int)y);
                    this.lastY = y;
                    this.lastX = x;
                    if (!this.scroller.isFinished()) {
                        this.scroller.abortAnimation();
                    }

                    this.stopCursorBlink();
                    break;
                // Release (1) measures velocity in pixels per second. A fling needs a drag and a
                // speed above the platform minimum, and the velocity is negated because content
                // moves against the finger: a finger moving up at 2000 raises the scroll position
                // at 2000.
                case 1:
                    if (!cancel) {
                        VelocityTracker vTracker = this.velocityTracker;
                        vTracker.computeCurrentVelocity(1000);
                        int yVelocity = (int)vTracker.getYVelocity();
                        int xVelocity = (int)vTracker.getXVelocity();
                        if ((Math.abs(xVelocity) > ViewConfiguration.getMinimumFlingVelocity() || Math.abs(yVelocity) > ViewConfiguration.getMinimumFlingVelocity()) && this.dragging) {
                            this.fling(-xVelocity, -yVelocity);
                        }
                    }

                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                    }

                    if (!this.isScrolling()) {
                        this.startCursorBlink();
                    }
                    break;
                // Move (2) scrolls by the difference from the last event, so a finger moving 30
                // pixels up gives dy 30. A drag starts once the summed x and y travel from the
                // press point exceeds the handler's touchSlop.
                case 2:
                    if (!cancel) {
                        int dy = (int)(this.lastY - y);
                        this.lastY = y;
                        int dx = (int)(this.lastX - x);
                        this.lastX = x;
                        this.scrollBy(dx, dy);
                        this.showPageInfo();
                        if (!this.dragging && this.callback != null) {
                            int totalDY = (int)(Math.abs(x - this.downX) + Math.abs(y - this.downY));
                            this.dragging = totalDY > this.callback.touchSlop;
                        }

                        if (this.accessibilityDelegate != null && this.accessibilityDelegate instanceof AccessibilityTextHelper) {
                            ((AccessibilityTextHelper)this.accessibilityDelegate).sendScrollEvent();
                        }
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        this.post(runnable);
    }

    /**
     * All scrolling goes to the inner view. The platform scrollbars are woken, the graphic overlay
     * follows, and updateScrollState moves the fast scrollbar and hides the popup; scrollTo below
     * does the same.
     */
    @Override
    public void scrollBy(int dx, int dy) {
        this.wordView.scrollBy(dx, dy);
        this.awakenScrollBarsCompat();
        if (this.graphicEditGroup != null) {
            this.graphicEditGroup.syncScroll();
        }

        this.updateScrollState();
    }

    @Override
    public void scrollTo(int scrollX, int scrollY) {
        this.wordView.scrollTo(scrollX, scrollY);
        this.awakenScrollBarsCompat();
        if (this.graphicEditGroup != null) {
            this.graphicEditGroup.syncScroll();
        }

        this.updateScrollState();
    }

    public void selectAll() {
        this.wordView.selectAll();
    }

    /**
     * Hides the keyboard for this view's window.
     */
    public void hideKeyboard() {
        this.inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    void showKeyboard() {
        this.showSoftInput((ResultReceiver)null);
    }

    /**
     * Hides the caret handle before the inner view changes zoom.
     */
    public void setZoom(float zoom) {
        this.stopEditing();
        this.wordView.setZoom(zoom);
    }

    /**
     * Pending IME push for one connection: requestImeUpdate raises updatePending and
     * updateInputMethod clears it, then sends extractedText, if present, with token.
     */
    static class InputState {
        public ExtractedText extractedText;
        public int token;
        boolean updatePending;

        InputState() {
        }
    }

    /**
     * Each touch moves the popup hide to 4 seconds later, and the listener returns false so the
     * touch still reaches its target.
     */
    class HideTouchListener implements OnTouchListener {
        HideTouchListener() {
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            WordEditorView.this._handler.removeCallbacks(WordEditorView.this.hidePopupTask);
            WordEditorView.this._handler.postDelayed(WordEditorView.this.hidePopupTask, 4000L);
            return false;
        }
    }

    /**
     * Runs every 30 ms while the fade lasts and sets the caret handle's alpha from the animation;
     * halfway through the 1500 ms fade, alpha is about 127. When the fade ends it hides the caret
     * handle and resets its look. It stops without reposting once the model is gone.
     */
    class FadeRunnable implements Runnable {
        Transformation transformation = new Transformation();

        FadeRunnable() {
        }

        @Override
        public void run() {
            if (WordEditorView.this._wordDocument != null) {
                if (!WordEditorView.this.fadeAnimation.hasEnded()) {
                    WordEditorView.this.fadeAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), this.transformation);
                    int alpha = (int)(this.transformation.getAlpha() * 255.0F);
                    WordEditorView.this.caretDrawable.setAlpha(alpha);
                    WordEditorView.this.postDelayed(this, 30L);
                } else {
                    if (WordEditorView.this.dragHandleShown) {
                        WordEditorView.this.dragHandleShown = false;
                        WordEditorView.this.wordView.setOverlayPadding(0, 0);
                    }

                    WordEditorView.this.setCaretState(false);
                }

                WordEditorView.this.postInvalidate();
            }

        }
    }

    /**
     * Passes the postEdgeScroll flag to the handler's notifyEditorVisibility on the UI queue.
     */
    class ScrollRunnable implements Runnable {
        boolean enabled;

        public ScrollRunnable(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void run() {
            if (WordEditorView.this.callback != null) {
                WordEditorView.this.callback.notifyEditorVisibility(this.enabled);
            }

        }
    }

    /**
     * Runs refreshEditor on the UI queue, with flag deciding whether an IME update is also
     * flagged.
     */
    class UpdateRunnable implements Runnable {
        boolean flag;

        public UpdateRunnable(boolean enabled) {
            this.flag = enabled;
        }

        @Override
        public void run() {
            WordEditorView.this.refreshEditor(this.flag);
        }
    }
}
